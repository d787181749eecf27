package com.talnoro.identity.gui;

import com.talnoro.identity.AuthenticationManager;
import com.talnoro.identity.CertificateSettings;
import com.talnoro.identity.IdentityObject;
import com.talnoro.identity.IdentityStoreResource;
import com.talnoro.security.nls.GHMessages;
import com.talnoro.ssl.gui.ResourceListCellRenderer;
import com.talnoro.utils.StringUtils;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * CertificatePanel allows the user to select which Resource (Keys & Certificates),
 * and which alias (unique identifier for that key/certificate) to select.
 */
public class CertificatePanel extends JPanel implements PopupMenuListener {

    /**
     * A placeholder item shown when the selected store has no usable keys; getValue never returns
     * it as a key.
     */
    private static final String NO_VALID_KEYS = GHMessages.CertificatePanel_noValidKeys;

    /** The property that is fired when the state changes. */
    public static final String CHANGED = "certpanelchanged"; //$NON-NLS-1$

    private final JLabel m_idLabel = new JLabel(GHMessages.CertificatePanel_identityStore);
    private final JLabel m_keyLabel = new JLabel(GHMessages.CertificatePanel_key);

    /** The combobox for the certificate stores. */
    private JComboBox m_storeComboBox;
    /** The combobox for the keys. */
    private JComboBox m_keyComboBox;

    /** Create the panel. */
    public CertificatePanel() {
        // The combos must exist before listeners are added. Stores are filled before keys because
        // the key list is read from the selected store.
        super();
        build();
        addListeners();
        buildProvidedStoreState();
        buildProvidedKeyState();
    }

    /**
     * Gets the certificate settings bean using the current state.
     *
     * @return The current certificate bean.
     */
    public CertificateSettings getValue() {
        // The store ID and the key are each left unset when their placeholder is selected, and the
        // key also when the blank entry is.
        final CertificateSettings newValue = new CertificateSettings();
        final String selectedStore = (String) getStoreComboBox().getSelectedItem();
        if(!GHMessages.CertificatePanel_noIdentityStoresWereFoundInTheProject.equals(selectedStore)) {
            newValue.setStoreID(selectedStore);
        }
        final String selectedKey = (String) getKeyComboBox().getSelectedItem();
        if(!NO_VALID_KEYS.equals(selectedKey) && !"".equals(selectedKey)) {
            newValue.setKey(selectedKey);
        }
        return newValue;
    }

    /**
     * Sets the panel state using the bean provided.
     *
     * @param value The certificate bean to take the state from.
     */
    public void setValue(final CertificateSettings value) {
        // The store is selected first and the keys rebuilt, so the key list belongs to that store
        // before a key is chosen.
        getStoreComboBox().setSelectedItem(value.getStoreID());
        buildProvidedKeyState();
        final String key = value.getKey();
        // With no key, a single blank entry is ensured and selected, so the first real key is not
        // shown as chosen.
        if(StringUtils.isBlankOrNull(key)) {
            boolean found = false;
            for (int i = 0; i < getKeyComboBox().getModel().getSize(); i++) {
                Object element = getKeyComboBox().getModel().getElementAt(i);
                if ("".equals(element)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                getKeyComboBox().addItem(""); //$NON-NLS-1$
            }
            getKeyComboBox().setSelectedItem(""); //$NON-NLS-1$
        } else {
            // A non-editable JComboBox ignores items not in its list, so an unknown key leaves the
            // current selection.
            getKeyComboBox().setSelectedItem(key);
        }
    }

    /**
     * Gets the combobox for the stores.
     *
     * @return The combobox for the stores.
     */
    public JComboBox getStoreComboBox() {
        // Created lazily, so build and the other methods can all call the getter regardless of
        // order.
        if (m_storeComboBox == null) {
            m_storeComboBox = new JComboBox();
            m_storeRenderer = new ResourceListCellRenderer();
            m_storeComboBox.setRenderer(m_storeRenderer);
            m_storeComboBox.setPreferredSize(new Dimension(120, 22));
        }

        return m_storeComboBox;
    }

    /**
     * Gets the combobox for the available keys.
     *
     * @return The combobox for the available keys.
     */
    public JComboBox getKeyComboBox() {
        if (m_keyComboBox == null) {
            m_keyComboBox = new JComboBox();
            m_keyComboBox.setPreferredSize(new Dimension(120, 22));
        }

        return m_keyComboBox;
    }

    /** Build the panel contents. */
    private void build() {
        // Column 0 holds labels, column 1 is a 5 px gap, and column 2 fills with the combos; rows
        // 0 and 2 are split the same way.
        setLayout(new TableLayout(new double[][]{ {TableLayout.PREFERRED, 5, TableLayout.FILL}, {TableLayout.PREFERRED, 5, TableLayout.PREFERRED}}));
        add(m_idLabel, "0,0"); //$NON-NLS-1$
        add(getStoreComboBox(), "2,0"); //$NON-NLS-1$
        add(m_keyLabel, "0,2"); //$NON-NLS-1$
        add(getKeyComboBox(), "2,2"); //$NON-NLS-1$
    }

    /** Add the required listeners contents. */
    private void addListeners() {
        // Old and new values differ, so the event is never suppressed as a no-op.
        final ActionListener al = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                firePropertyChange(CHANGED, false, true);
            }
        };
        getStoreComboBox().addActionListener(al);
        getKeyComboBox().addActionListener(al);
        getStoreComboBox().addPopupMenuListener(this);
        getKeyComboBox().addPopupMenuListener(this);
    }

    /** Build the contents for the key combo. */
    private void buildProvidedKeyState() {
        // Rebuilt from scratch each time, keeping the chosen key while it is still listed. Only "Key"
        // entries whose password is correct are listed.
        final Object selectedKey = getKeyComboBox().getSelectedItem();
        getKeyComboBox().removeAllItems();
        final AuthenticationManager am = AuthenticationManager.getInstance();
        final String resourcePath = (String) getStoreComboBox().getSelectedItem();
        IdentityStoreResource store = am.getIdentityStore(resourcePath);
        if (store != null) {
            final Iterator<IdentityObject> it = store.getIdentityObjects();
            while (it.hasNext()) {
                final IdentityObject object = it.next();
                if (object.entryType().equals("Key") && object.isPasswordCorrect())  { //$NON-NLS-1$
                    getKeyComboBox().addItem(object.getAlias());
                }
            }
        }
        // provide a message informing the user that no valid keys were found
        if(getKeyComboBox().getItemCount() == 0) {
            getKeyComboBox().addItem(NO_VALID_KEYS);
        }
        if (selectedKey != null) {
            getKeyComboBox().setSelectedItem(selectedKey);
        }
    }

    /** Build the contents for the store combo. */
    private void buildProvidedStoreState() {
        final Object selectedStore = getStoreComboBox().getSelectedItem();
        getStoreComboBox().removeAllItems();
        final AuthenticationManager am = AuthenticationManager.getInstance();
        final Iterator<IdentityStoreResource> storeIter = am.getIdentityStores();
        // Adding to an empty combo selects the first item; the store chosen before stays selected
        // while it is still listed, and the tooltip describes the selected store.
        if (storeIter != null && storeIter.hasNext()) {
            while (storeIter.hasNext()) {
                final IdentityStoreResource store = storeIter.next();
                final String resourceID = am.getResourceIDForIdentityStore(store);
                getStoreComboBox().addItem(resourceID);
            }
            if (selectedStore != null) {
                getStoreComboBox().setSelectedItem(selectedStore);
            }
            //Sets the tool tip to the selected item
            getStoreComboBox().setToolTipText(am.getRenderingString(getStoreComboBox().getSelectedItem().toString()));
        }

        // With no stores, a message item fills the combo so it is never empty.
        if (getStoreComboBox().getItemCount() < 1) {
            getStoreComboBox().addItem(GHMessages.CertificatePanel_noIdentityStoresWereFoundInTheProject);
        }
    }

    private ResourceListCellRenderer m_storeRenderer;
    /**
     * Disabling a JPanel does not disable its children, so each child is set explicitly.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        m_idLabel.setEnabled(enabled);
        getStoreComboBox().setEnabled(enabled);
        m_keyLabel.setEnabled(enabled);
        getKeyComboBox().setEnabled(enabled);
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {}

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        // Once a store has been picked, the key list is rebuilt for it.
        if(e.getSource() == getStoreComboBox()){
            buildProvidedKeyState();
        }
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // The store list is refilled each time the popup opens, so newly added stores appear.
        if(e.getSource() == getStoreComboBox()){
            buildProvidedStoreState();
        }
    }
}
