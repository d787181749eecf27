/*
 * Swing panel that edits an SSLConfig: setSslConfig copies a config into its checkboxes,
 * certificate panel and trusted-store combo, and getSslConfig builds a new SSLConfig from them.
 * The enable-SSL checkbox sits in the header of a titled panel. Clearing it disables every
 * control; setting it enables them and then reapplies the dependencies between them. Those
 * dependencies are rebuilt from the current selections whenever a watched checkbox changes. The
 * trusted combo is refilled from the AuthenticationManager when a manager is set and each time its
 * popup opens, so a manager must be set before the popup can open.
 */
package com.talnoro.ssl;

import com.talnoro.identity.AuthenticationManager;
import com.talnoro.identity.IdentityStoreResource;
import com.talnoro.identity.gui.CertificatePanel;
import com.talnoro.security.nls.GHMessages;
import com.talnoro.ssl.gui.ResourceListCellRenderer;
import com.talnoro.utils.genericGUI.ButtonTitledPanel;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class SSLConfigPanel extends JPanel implements ItemListener,PopupMenuListener {

	/**
	 * Source of the trusted store list; updateTrustedStoreState dereferences it with no null
	 * check.
	 */
	private AuthenticationManager m_authManager = null;

	private static final String PROVIDED_STORE_TT = GHMessages.SSLConfigPanel_specifyAKeyFromAKey;
	private static final String TRUSTED_STORE_TT = GHMessages.SSLConfigPanel_specifyATruststoreThatUsedToRemotePeerProvided;
	private static final String PERFORM_AUTH_TT = GHMessages.SSLConfigPanel_authenticateTheRemotePeer;
	private static final String VERTIFIY_CERTS_TT = GHMessages.SSLConfigPanel_verifiesTheDateValidity;

	private JCheckBox m_jchSpecifyProvided;
	private JCheckBox m_jchSpecifyTrusted;
	private JCheckBox m_performAuthentication;
	private JCheckBox m_verifyCertificates;
	/**
	 * Built at construction; enableComponents and buildSpecifyTrustedState use this field
	 * directly, with no lazy getter.
	 */
	private final JLabel m_jlTrustedStore = new JLabel(GHMessages.SSLConfigPanel_identityStore);
	private JComboBox m_jcbTrustedStore;
	private CertificatePanel m_certPanel;

	private JCheckBox m_jcbEnableSSL;

	private ResourceListCellRenderer m_trustedComboRenderer;

	public SSLConfigPanel() {
		super();

		// buildComponents creates m_certPanel, which setupListeners and setUseSSL both
		// dereference, so it must run first. SSL starts off, so every control starts disabled.
		buildComponents();
		setupListeners();
		setUseSSL(false);
	}

	/**
	 * Selections are set before setUseSSL, so buildState reads the new values when enabling. While
	 * SSL is already on, each setSelected also fires itemStateChanged and adjusts the dependants
	 * one by one; the final setUseSSL then settles them all.
	 */
	public void setSslConfig(SSLConfig ssl) {
		getjchSpecifyTrusted().setSelected(ssl.isTrustedCertificate());
		getjchSpecifyProvided().setSelected(ssl.isProvidedCertificate());
		getjchVerifyCertificates().setSelected(ssl.isVerifyCerts());
		getjchPerformAuthentication().setSelected(ssl.isPerformAuthentication());
		m_certPanel.setValue(ssl.getCertificateSettings());
		// On this non-editable combo, an id that is not among its items is ignored and the current
		// selection stays, while a null id clears the selection.
		getJcbTrustedStore().setSelectedItem(ssl.getTrustedIdentityStore());
		setUseSSL(ssl.isUseSsl());
	}

	/**
	 * Every flag is copied as currently selected, whether or not its checkbox is enabled.
	 */
	public SSLConfig getSslConfig() {
		SSLConfig ssl = new SSLConfig();
		ssl.setUseSsl(getJcbEnableSSL().isSelected());
		ssl.setProvidedCertificate(getjchSpecifyProvided().isSelected());
		ssl.setTrustedCertificate(getjchSpecifyTrusted().isSelected());
		ssl.setPerformAuthentication(getjchPerformAuthentication().isSelected());
		ssl.setVerifyCerts(getjchVerifyCertificates().isSelected());
		ssl.setCertificateSettings(m_certPanel.getValue());
		// Null when the combo has no items or shows its no-stores message, which is no store id.
		String trustedStore = (String)getJcbTrustedStore().getSelectedItem();
		ssl.setTrustedIdentityStore(GHMessages.SSLConfigPanel_noIdentityStoresFound.equals(trustedStore) ? null : trustedStore);
		return ssl;
	}

	/**
	 * Lets a caller hear every edit. Item events come from the four checkboxes, both certificate
	 * panel combos and the trusted combo, and action events from the enable checkbox, which fires
	 * none on a programmatic setSelected.
	 */
	public void addSSLListeners(ItemListener il, ActionListener al) {
		getjchVerifyCertificates().addItemListener(il);
		getjchPerformAuthentication().addItemListener(il);
		getjchSpecifyProvided().addItemListener(il);
		getjchSpecifyTrusted().addItemListener(il);
		getProvidedCertPanel().getKeyComboBox().addItemListener(il);
		getProvidedCertPanel().getStoreComboBox().addItemListener(il);
		getJcbTrustedStore().addItemListener(il);
		getJcbEnableSSL().addActionListener(al);
	}

    public AuthenticationManager getAuthenticationManager() {
		return m_authManager;
	}

	/**
	 * The combo is refilled from the manager immediately, so the manager must be non-null.
	 */
	public void setAuthenticationManager(AuthenticationManager manager) {
        m_authManager = manager;
        updateTrustedStoreState();
	}

	/**
	 * enableComponents switches every control, and buildState then disables the dependants whose
	 * controlling checkbox is clear; in the reverse order the blanket enable would undo that.
	 * setSelected fires no action event here, so the enable checkbox listener does not call back
	 * in.
	 */
	public void setUseSSL(boolean useSSL) {
		getJcbEnableSSL().setSelected(useSSL);
		enableComponents(useSSL);
		if (useSSL) {
			buildState();
		}
	}

	/**
	 * Built on first call and cached. buildComponents and setupListeners reach the control through
	 * this getter, and the other checkbox and combo getters follow the same pattern.
	 */
	public JCheckBox getjchSpecifyProvided() {
		if (m_jchSpecifyProvided == null) {
			m_jchSpecifyProvided = new JCheckBox(GHMessages.SSLConfigPanel_specifyProvidedCertificate);
			m_jchSpecifyProvided.setToolTipText(PROVIDED_STORE_TT);
		}
		return m_jchSpecifyProvided;
	}

	public JCheckBox getjchSpecifyTrusted() {
		if (m_jchSpecifyTrusted == null) {
			m_jchSpecifyTrusted = new JCheckBox(GHMessages.SSLConfigPanel_specifyTrustedCertificates);
			m_jchSpecifyTrusted.setToolTipText(TRUSTED_STORE_TT);
		}
		return m_jchSpecifyTrusted;
	}

	public JCheckBox getjchPerformAuthentication() {
		if (m_performAuthentication == null) {
			m_performAuthentication = new JCheckBox(GHMessages.SSLConfigPanel_performAuthentication);
			m_performAuthentication.setToolTipText(PERFORM_AUTH_TT);
		}
		return m_performAuthentication;
	}

	public JCheckBox getjchVerifyCertificates() {
		if (m_verifyCertificates == null) {
			m_verifyCertificates = new JCheckBox(GHMessages.SSLConfigPanel_verifyCertificateChain);
			m_verifyCertificates.setToolTipText(VERTIFIY_CERTS_TT);
		}
		return m_verifyCertificates;
	}

	/**
	 * The combo holds resource id strings from updateTrustedStoreState, or the no-stores message,
	 * drawn by ResourceListCellRenderer, and has a fixed 120x22 preferred size.
	 */
	public JComboBox getJcbTrustedStore() {
		if (m_jcbTrustedStore == null) {
            m_jcbTrustedStore = new JComboBox();
            m_trustedComboRenderer = new ResourceListCellRenderer();
            m_jcbTrustedStore.setRenderer(m_trustedComboRenderer);
            m_jcbTrustedStore.setPreferredSize(new Dimension(120,22));
		}
		return m_jcbTrustedStore;
	}

	private void buildComponents() {
		JPanel mainPanel = buildMainPanel();
		// The enable checkbox becomes the header of a ButtonTitledPanel, whose content pane holds
		// the provided and trusted sections inside an 8px margin.
		ButtonTitledPanel sslButtonTitledPanel = new ButtonTitledPanel(getJcbEnableSSL());

		JComponent sslInternalPanel = sslButtonTitledPanel.getContentPane();
		sslInternalPanel.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
		sslInternalPanel.setLayout(new BorderLayout());
		sslInternalPanel.add(mainPanel,BorderLayout.CENTER);

		setLayout(new BorderLayout());
		add(sslButtonTitledPanel, BorderLayout.CENTER);

	}

	private JPanel buildMainPanel() {
		// TableLayout sizes: FILL fills the space and PREFERRED uses the preferred size. The rows are
		// preferred, a 5px gap, then preferred. Cells are addressed as "column,row".
		final JPanel ret = new JPanel(new TableLayout(
				new double[][] { { TableLayout.FILL }, { TableLayout.PREFERRED, 5, TableLayout.PREFERRED } }));

		JPanel provideredCertsPanel = buildProvidedCertsPanel();
		JPanel trustedCertsPanel = buildTrustedCertsPanel();
		provideredCertsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createTitledBorder(GHMessages.SSLConfigPanel_providedCertificates),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		trustedCertsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createTitledBorder(GHMessages.SSLConfigPanel_trustedCertificates),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		ret.add(provideredCertsPanel, "0,0");
		ret.add(trustedCertsPanel, "0,2");

		return ret;
	}

	private JPanel buildProvidedCertsPanel() {
		// Creating m_certPanel here is why buildComponents must run before setupListeners.
		m_certPanel = new CertificatePanel();

		final JPanel ret = new JPanel(new TableLayout(
				new double[][] { { TableLayout.FILL }, { TableLayout.PREFERRED, 5, TableLayout.PREFERRED } }));

		ret.add(getjchSpecifyProvided(), "0,0");
		ret.add(m_certPanel, "0,2");

		return ret;
	}

	private JPanel buildTrustedCertsPanel() {
		JPanel trustedCertsPanel = new JPanel(new TableLayout(
				new double[][] { { TableLayout.FILL }, { TableLayout.PREFERRED, 5, TableLayout.PREFERRED } }));
		JPanel trustedButtons = buildTrustedButtonsPanel();
		JPanel trustedCombo = buildTrustedComboPanel();
		trustedCertsPanel.add(trustedButtons, "0,0");
		trustedCertsPanel.add(trustedCombo, "0,2");
		return trustedCertsPanel;
	}

	private JPanel buildTrustedButtonsPanel() {
		// Two preferred columns and two preferred rows with 5px gaps: perform authentication sits
		// at top left, specify trusted below it at "0,2", and verify certificates beside that at
		// "2,2", the third column after the gap.
		JPanel trustedCertsPanel = new JPanel(new TableLayout(
				new double[][] { { TableLayout.PREFERRED, 5, TableLayout.PREFERRED }, { TableLayout.PREFERRED, 5, TableLayout.PREFERRED } }));
		trustedCertsPanel.add(getjchPerformAuthentication(), "0,0");
		trustedCertsPanel.add(getjchSpecifyTrusted(), "0,2");
		trustedCertsPanel.add(getjchVerifyCertificates(), "2,2");
		return trustedCertsPanel;
	}

	private JPanel buildTrustedComboPanel() {
		// The label keeps its preferred width, and the combo fills the rest of the row after a 5px
		// gap.
		JPanel bottomPanel = new JPanel(new TableLayout(
				new double[][] { { TableLayout.PREFERRED, 5, TableLayout.FILL }, { TableLayout.PREFERRED } }));
		bottomPanel.add(m_jlTrustedStore, "0,0");
		bottomPanel.add(getJcbTrustedStore(), "2,0");
		return bottomPanel;
	}

	protected void setupListeners() {
		// Only the three checkboxes that have dependants are watched; verify certificates has
		// none. The certificate panel's store combo also reports popups here, but
		// popupMenuWillBecomeVisible acts only on the trusted combo.
		getjchPerformAuthentication().addItemListener(this);
		getjchSpecifyProvided().addItemListener(this);
		getjchSpecifyTrusted().addItemListener(this);
		getJcbTrustedStore().addPopupMenuListener(this);

		getJcbEnableSSL().addActionListener(new ActionListener(){
			@Override
            public void actionPerformed(ActionEvent e){
				// Reapplies the enable state from the checkbox the user just toggled; selecting it
				// again inside setUseSSL changes nothing.
				setUseSSL(getJcbEnableSSL().isSelected());
			}
		});

		m_certPanel.getStoreComboBox().addPopupMenuListener(this);

    }

	/**
	 * Applies one flag to every control regardless of dependencies; setUseSSL follows this with
	 * buildState when enabling.
	 */
	protected void enableComponents(boolean enable) {
		m_jlTrustedStore.setEnabled(enable);
		getjchSpecifyProvided().setEnabled(enable);
		getjchSpecifyTrusted().setEnabled(enable);
		getJcbTrustedStore().setEnabled(enable);
		getjchVerifyCertificates().setEnabled(enable);
		getjchPerformAuthentication().setEnabled(enable);
		m_certPanel.setEnabled(enable);
	}

	/**
	 * Rebuilds the trusted combo from the manager's identity stores each time, keeping the chosen
	 * store while it is still listed. A null iterator is treated as no stores.
	 */
	private void updateTrustedStoreState() {
		// Read before removeAllItems, which clears the selection.
		Object selected = getJcbTrustedStore().getSelectedItem();
		getJcbTrustedStore().removeAllItems();
		Iterator<IdentityStoreResource> storeIter = m_authManager.getIdentityStores();
		if (storeIter != null) {
			if (storeIter.hasNext()) {
				while (storeIter.hasNext()) {
					IdentityStoreResource store = storeIter.next();
					// The combo stores resource id strings, not the store objects; getSslConfig
					// casts the selection to String on that basis.
					String resourceID = m_authManager.getResourceIDForIdentityStore(store);
					getJcbTrustedStore().addItem(resourceID);
				}
				// Adding to the emptied combo selects the first item; the store chosen before stays
				// selected when it is still listed. Either way getSelectedItem is non-null here.
				if (selected != null) {
					// For a previous choice B and stores A then B, adding selects A and this call
					// moves the selection to B. If the previous choice was the no-stores message,
					// it is not listed, so A stays selected.
					getJcbTrustedStore().setSelectedItem(selected);
				}
                // The tooltip is set only here, from the manager's rendering string for the id
                // selected after the rebuild.
                getJcbTrustedStore().setToolTipText(m_authManager.getRenderingString(getJcbTrustedStore().getSelectedItem().toString()));
			}
		}
		// A null iterator and an empty one both end here, leaving the message as the only item,
		// selected. getSslConfig maps it back to a null store id.
		if (getJcbTrustedStore().getItemCount() < 1) {
			getJcbTrustedStore().addItem(GHMessages.SSLConfigPanel_noIdentityStoresFound);
		}
	}

    private void buildState() {
        // Sets each dependant from the current selections. The provided certificate panel follows
        // specify provided; verify and specify trusted follow perform authentication; the trusted
        // store label and combo need both perform authentication and specify trusted.
        buildSpecifyProvidedState();
        buildSpecifyTrustedState();
        buildPerformAuthenticationState();
    }

	public CertificatePanel getProvidedCertPanel() {
		return m_certPanel;
	}
	private void buildSpecifyProvidedState() {

		m_certPanel.setEnabled(getjchSpecifyProvided().isSelected());
	}

	private void buildSpecifyTrustedState() {
		// With perform authentication off, specify trusted is disabled but may stay selected; the
		// AND then keeps the combo disabled.
		boolean enabled = getjchPerformAuthentication().isSelected()
			&& getjchSpecifyTrusted().isSelected();
		getJcbTrustedStore().setEnabled(enabled);
		m_jlTrustedStore.setEnabled(enabled);
	}

	private void buildPerformAuthenticationState() {
		boolean enabled = getjchPerformAuthentication().isSelected();
		getjchVerifyCertificates().setEnabled(enabled);
		getjchSpecifyTrusted().setEnabled(enabled);
		// The trusted combo also depends on perform authentication, so its rule is reapplied here.
		buildSpecifyTrustedState();
	}

	public JCheckBox getJcbEnableSSL() {
		if(m_jcbEnableSSL == null){
			m_jcbEnableSSL = new JCheckBox(GHMessages.SSLConfigPanel_useSSL);
		}
		return m_jcbEnableSSL;
	}

    public boolean isUseSSL() {
		// Reads the checkbox itself, so the result reflects the last setUseSSL call or user click.
		return getJcbEnableSSL().isSelected();
	}

	@Override
    public void itemStateChanged(ItemEvent e){

		// While SSL is off every control must stay disabled; rebuilding here would enable
		// dependants, for example when setSslConfig sets selections before turning SSL on.
		if(!isUseSSL()){
			return;
		}

		Object source = e.getSource();

		// Selection and deselection events are handled alike, since each build method reads the
		// current selection.
		if (source == getjchSpecifyProvided()) {
			buildSpecifyProvidedState();
		}
		else if (source == getjchSpecifyTrusted()) {
			buildSpecifyTrustedState();
		}
		else if (source == getjchPerformAuthentication()) {
			buildPerformAuthenticationState();
		}
	}

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { }

	@Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // Refills the trusted combo just before its list shows, so stores added to the manager
        // since the last refresh appear.
        if (e.getSource() == getJcbTrustedStore()) {
            updateTrustedStoreState();
        }
    }
}
