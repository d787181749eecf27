/*
 * Edits LTPA login settings: a username, a password and an endpoint picked from those the
 * AuthenticationManager singleton knows, plus a button that tries a login against the chosen
 * endpoint. setValue loads the widgets from an LTPASettings, and getValue builds a fresh one from
 * the current widget state. The endpoint id goes out through resourceId, which the combo model
 * writes on each non-null selection. Every edit of a text field or of the selection fires the
 * CHANGED property change, so an owner can track unsaved edits. The endpoint list is read once,
 * when the panel is built.
 */
package com.talnoro.identity.gui;

import com.talnoro.identity.AuthenticationManager;
import com.talnoro.ltpa.LTPAEndpointResource;
import com.talnoro.ltpa.LTPASettings;
import com.talnoro.security.nls.GHMessages;
import com.talnoro.utils.StringUtils;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataListener;

public class LTPAPanel extends JPanel {
    public static final String CHANGED = "ltpapanelchanged";

    private JTextField        m_username;
    private JPasswordField    m_password;
    private JComboBox         endpoint;
    private JButton           test;

    /**
     * Id of the chosen endpoint as it goes into getValue. EndpointModel.setSelectedItem writes it
     * for a listed endpoint, and setValue writes it directly for an id no endpoint matches; it
     * stays null until either happens.
     */
    private String resourceId;

    public LTPAPanel(AuthenticationManager authenticationManager) {
        X_build();
        X_addListeners();
    }

    public void setValue(LTPASettings value) {
        // setText on these fields fires the document listeners, so loading a value also fires
        // CHANGED.
        m_username.setText(value.getUsername());
        m_password.setText(value.getPassword());
        // Selecting through the combo is what sets resourceId. The selection change also fires
        // CHANGED through the item listener. A null or unknown id selects nothing and is kept.
        LTPAEndpointResource selected = AuthenticationManager.getInstance().getLTPAEndpoint(value.getResourceId());
        if (selected == null) {
            endpoint.setSelectedItem(null);
            resourceId = value.getResourceId();
        } else {
            endpoint.setSelectedItem(new Wrapper(selected));
        }

    }

    public LTPASettings getValue() {
        LTPASettings newValue = new LTPASettings();
        newValue.setUsername(m_username.getText());
        // The password field hands out a char array, which is turned into a String here for the
        // settings object.
        newValue.setPassword(new String(m_password.getPassword()));
        newValue.setResourceId(resourceId);
        return newValue;
    }

    private void X_build() {
        // Columns are label, 5-pixel gap, a filling column, gap and a preferred-width column; rows
        // are four preferred rows split by 5-pixel gaps. Constraints read column,row, and four
        // numbers span a cell range, so 2,0,4,0 stretches a field across columns 2 to 4.
        setLayout(new TableLayout(new double[][] {{TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED}, {TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED}}));

        m_username = new JTextField();
        m_password = new JPasswordField();
        endpoint = new JComboBox();
        endpoint.setModel(new EndpointModel());
        test = new JButton(GHMessages.LTPAPanel_test);

        add(new JLabel(GHMessages.UserPanel_username), "0,0");
        add(m_username, "2,0,4,0");

        add(new JLabel(GHMessages.UserPanel_password), "0,2");
        add(m_password, "2,2,4,2");

        add(new JLabel(GHMessages.LTPAPanel_provider), "0,4");
        add(endpoint, "2,4,4,4");

        // The test button sits alone in the last column of the last row, under the right end of
        // the fields.
        add(test, "4,6");
    }

    private void X_addListeners() {
        DocumentListener dl = new DocumentListener() {

            @Override
            public void removeUpdate(DocumentEvent e) {
                // Old false and new true always differ, so each call reaches the listeners on
                // every edit, including the setText calls in setValue.
                firePropertyChange(CHANGED, false, true);
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                firePropertyChange(CHANGED, false, true);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                firePropertyChange(CHANGED, false, true);
            }
        };
        m_username.getDocument().addDocumentListener(dl);
        m_password.getDocument().addDocumentListener(dl);

        // A JComboBox sends an item event for the deselected item as well as for the selected one,
        // so one change of selection can fire CHANGED twice.
        endpoint.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                firePropertyChange(CHANGED, false, true);
            }
        });

        test.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // An empty selection gives a null endpoint, which showResultDialog reports as
                // having no provider.
                Wrapper wrapper = (Wrapper)endpoint.getSelectedItem();
                LTPAEndpointResource endpoint = wrapper == null ? null : wrapper.endpoint;

                LTPATestUtils.showResultDialog(endpoint, m_username.getText(), String.valueOf(m_password.getPassword()), LTPAPanel.this);
            }

        });
    }

    /**
     * Keeps ids and descs as parallel lists, where entry i of descs wraps the endpoint whose id is
     * entry i of ids. Its listener methods register nothing, so the combo box is never told of
     * list changes; the lists are filled only in the constructor.
     */
    private final class EndpointModel implements ComboBoxModel {

        private EndpointModel() {
            AuthenticationManager am = AuthenticationManager.getInstance();
            // The field initialisers below run before this constructor body, so ids and descs
            // already exist here.
            for (Iterator<String> it = am.getLTPAEndpointIds(); it.hasNext(); ) {
                String id = it.next();
                ids.add(id);
                descs.add(new Wrapper(am.getLTPAEndpoint(id)));
            }
        }

        Wrapper selection = null;
        List<String> ids = new ArrayList<>();
        List<Wrapper> descs = new ArrayList<>();

        /**
         * {@inheritDoc}
         */
        @Override
        public int getSize() {
            return ids.size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getElementAt(int index) {
            return descs.get(index);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addListDataListener(ListDataListener l) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void removeListDataListener(ListDataListener l) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setSelectedItem(Object anItem) {
            selection = (Wrapper)anItem;
            if (anItem != null) {
                // indexOf finds the entry by Wrapper.equals, that is by endpoint, so the new
                // Wrapper built in setValue still maps to its id. A non-null item must equal one
                // of the listed wrappers.
                resourceId = ids.get(descs.indexOf(anItem));
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getSelectedItem() {
            return selection;
        }
    }

    /**
     * Combo item for an endpoint, giving it display text and equality based on the endpoint it
     * wraps.
     */
    class Wrapper {
        final LTPAEndpointResource endpoint;

        Wrapper(LTPAEndpointResource endpoint) {
            this.endpoint = endpoint;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            // A blank or null name shows just the endpoint's own text; a name such as Main shows
            // as Main - followed by that text.
            return (StringUtils.isBlankOrNull(endpoint.getName()) ? "" : (endpoint.getName() + " - ")) + endpoint.toString();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof Wrapper) {
                return endpoint.equals(((Wrapper)o).endpoint);
            } else {
                return super.equals(o);
            }
        }
    }
}
