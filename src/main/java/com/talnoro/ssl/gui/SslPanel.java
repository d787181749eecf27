/*
 * Builds an SSL settings editor whose rows depend on a Visible mode: client trust and identity
 * combos, server identity, key and trust combos, and a protocol override field, all under a "use
 * SSL" checkbox title. setValue copies an SslSettings into the widgets, and getValue builds a new
 * one from the current selections. Choosing a server identity swaps a card between an alias combo
 * and a read-only certificate path. Every widget placed on the panel is recorded in
 * enableComponents so setEnabled can toggle them together, while the checkbox separately enables
 * or disables the rest through setPanelEnabledState.
 */
package com.talnoro.ssl.gui;

import com.talnoro.identity.AuthenticationManager;
import com.talnoro.security.nls.GHMessages;
import com.talnoro.ssl.SslSettings;
import com.talnoro.swing.SwingFactory;
import com.talnoro.utils.EditorLauncher;
import com.talnoro.utils.genericGUI.ButtonTitledPanel;
import com.talnoro.utils.systemproperties.InstallLocation;

import info.clearthought.layout.TableLayout;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoundedRangeModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class SslPanel {

	/**
	 * Picks which sections createEditor builds and which client trust combo getValue reads.
	 */
	public enum Visible {
		/**
		 * Constructor arguments run client, clientNoTrustAll, clientTrustOnly, server, protocol,
		 * clientTrustOnlyTrustAll, which is not field order; ALL therefore turns on client, server
		 * and protocol.
		 */
		ALL(true, false, false, true, true, false),
		CLIENT(true, false, false, false, false, false),
		CLIENT_NO_TRUST_ALL(true, true, false, false, false, false),
		CLIENT_TRUST_ONLY(true, false, true, false, false, false),
		CLIENT_TRUST_ONLY_TRUST_ALL(true, false, false, false, false, true),
		SERVER(false, false, false, true, false, false),
		CLIENT_SERVER(true, false, false, true, false, false),
		CLIENT_PROTOCOL(true, false, false, false, true, false),
		SERVER_PROTOCOL(false, false, false, true, true, false),
		;

		final boolean client;
		final boolean clientNoTrustAll;
		final boolean clientTrustOnly;
		final boolean clientTrustOnlyTrustAll;
		final boolean server;
		final boolean protocol;

		/**
		 * The last parameter feeds clientTrustOnlyTrustAll, so CLIENT_TRUST_ONLY_TRUST_ALL sets
		 * only client and that flag.
		 */
		Visible(boolean client, boolean clientNoTrustAll, boolean clientTrustOnly, boolean server, boolean protocol, boolean clientTrustOnlyTrustAll) {
			this.client = client;
			this.clientNoTrustAll = clientNoTrustAll;
			this.clientTrustOnly = clientTrustOnly;
			this.clientTrustOnlyTrustAll = clientTrustOnlyTrustAll;
			this.server = server;
			this.protocol = protocol;
		}
	}

	/**
	 * Card names in keyPanel: this one shows the read-only certificate path, CARD_KEY_JCB shows
	 * the alias combo.
	 */
	private final static String CARD_GENERATED_USING = "1";  //$NON-NLS-1$
	private final static String CARD_KEY_JCB = "2";          //$NON-NLS-1$

	private final static String CLIENT_TRUST_TOOLTIP                = GHMessages.SslPanel_clientTrustTooltip ;
	private final static String CLIENT_IDENTITY_TOOLTIP             = GHMessages.SslPanel_clientIdentityTooltip ;
	private final static String SERVER_IDENTITY_TOOLTIP             = GHMessages.SslPanel_serverIdentityTooltip ;
	private final static String SERVER_IDENTITY_KEY_TOOLTIP         = GHMessages.SslPanel_serverIdentityKeyTooltip;
	private final static String SERVER_IDENTITY_GENERATED_TOOLTIP   = GHMessages.SslPanel_serverIdentityGeneratedTooltip ;
	private final static String SERVER_TRUST_TOOLTIP                = GHMessages.SslPanel_serverTrustTooltip ;
	private final static String OVERRIDE_PROTOCOL_TOOLTIP           = GHMessages.SslPanel_protocolOverrideTooltip;

	private EditorLauncher editorLauncher;

	/**
	 * Reads editorLauncher when called, not when built, so setEditorLauncher may run after
	 * construction; with no launcher set it returns null.
	 */
	private final IdentityStoreEditorLaucher launcher = new IdentityStoreEditorLaucher() {
		@Override
		public String newIdentityStore() {
			if (editorLauncher != null) {
				return editorLauncher.launchEditor("identity_store_resource"); //$NON-NLS-1$
			}
			return null;
		}
	};

	private final ComboBoxModelFactory factory;

	// Server
	private final JComboBox<KeyStoreComboBoxItem> jcbServerIdentity;
	private final JComboBox<KeyStoreComboBoxItem> jcbServerTrust;

	// Client
	private final JComboBox<KeyStoreComboBoxItem> jcbClientTrust;
	private final JComboBox<KeyStoreComboBoxItem> jcbClientTrustNone;
	private final JComboBox<KeyStoreComboBoxItem> jcbClientIdentity;

	/**
	 * Holds the aliases of whichever key store setServerKeyState last passed in; jcbServerKey
	 * displays it.
	 */
	private final KeyStoreAliasComboBoxModel jcbServerKeyModel;
	private final JComboBox<String>          jcbServerKey;

	private final JLabel                     jlKey;

	/**
	 * Shows the path of the built-in certificate used when the server identity is the default.
	 */
	private final JTextField                 jtfGeneratedFromText;
	private final CardLayout                 keyLayout;
	private final JPanel                     keyPanel;

	private final JCheckBox jcbUseSsl;

	private final JTextField jtfDefaultProtocolOverride;

	private final JPanel editor;
	private final Visible mode;

	/**
	 * Filled while the editor is built, with only the widgets actually placed for this mode.
	 */
	private final List<Component> enableComponents;

	public SslPanel() {
		this(Visible.ALL);
	}

	public SslPanel(Visible mode) {
		this.factory = new ComboBoxModelFactory();

		// Server
		jcbServerIdentity = KeyStoreComboBoxFactory.createServerIdentityComboBox(factory, launcher);
		jcbServerTrust = KeyStoreComboBoxFactory.createTrustComboBox(factory, launcher);

		// Client
		jcbClientTrust = KeyStoreComboBoxFactory.createTrustComboBox(factory, launcher);
		jcbClientTrustNone = KeyStoreComboBoxFactory.createTrustNoneComboBox(factory, launcher);
		jcbClientIdentity = KeyStoreComboBoxFactory.createClientIdentityComboBox(factory, launcher);

		jcbServerKeyModel = factory.createKeyStoreAliasComboBoxModel();
		jcbServerKey = new ExpectedValueComboBox<String>(jcbServerKeyModel, GHMessages.SslPanel_keyNoLongerAvailable );

		jlKey = new JLabel();
		jtfGeneratedFromText = new JTextField( getCertLocation());
		// A zero preferred size keeps a long path from widening the layout; the text is scrolled
		// to its end instead.
		jtfGeneratedFromText.setPreferredSize( new Dimension( 0, 0) );

		keyLayout  = new CardLayout();
		keyPanel = new JPanel( keyLayout );

		keyPanel.add( jcbServerKey, CARD_KEY_JCB);
		keyPanel.add( jtfGeneratedFromText, CARD_GENERATED_USING );
		jtfGeneratedFromText.setEditable( false );
		manageGeneratedFromTextPosition();

		jcbUseSsl = new JCheckBox(GHMessages.SSLConfigPanel_useSSL);
		jtfDefaultProtocolOverride = new JTextField(15);

		// enableComponents and mode must be set before createEditor, which reads mode and appends
		// to the list; listeners are added last, once every widget exists.
		this.enableComponents = new ArrayList<>();
		this.mode = mode;
		this.editor = createEditor();
		setTooltips();
		setupListeners();
	}

	private void setTooltips() {
		this.jcbClientTrust.setToolTipText(CLIENT_TRUST_TOOLTIP);
		this.jcbClientTrustNone.setToolTipText(CLIENT_TRUST_TOOLTIP);
		this.jcbClientIdentity.setToolTipText(CLIENT_IDENTITY_TOOLTIP);
		this.jcbServerTrust.setToolTipText(SERVER_TRUST_TOOLTIP);
		this.jcbServerIdentity.setToolTipText(SERVER_IDENTITY_TOOLTIP);
		this.jtfGeneratedFromText.setToolTipText(SERVER_IDENTITY_GENERATED_TOOLTIP);
		this.jcbServerKey.setToolTipText(SERVER_IDENTITY_KEY_TOOLTIP);
		this.jtfDefaultProtocolOverride.setToolTipText(OVERRIDE_PROTOCOL_TOOLTIP);

		InstallLocation.getConfigDirectory();
	}

	public void setAuthenticationManager( AuthenticationManager authenticationManager ) {
		factory.setAuthenticationManager( authenticationManager );
	}

	public void setEditorLauncher(EditorLauncher editorLauncher) {
		this.editorLauncher = editorLauncher;
	}

	public JPanel getEditor() {
		return editor;
	}

	/**
	 * Both client trust combos get the same id because the mode decides later which one getValue
	 * reads; a null id selects DEFAULT. The alias is set after the server identity, because a
	 * changed identity selection fires setServerKeyState, which reloads the alias model.
	 */
	public void setValue(SslSettings value) throws IllegalStateException {
		selectId(this.jcbClientTrust, value.getClientTrustStoreId());
		selectId(this.jcbClientTrustNone, value.getClientTrustStoreId());
		selectId(this.jcbClientIdentity, value.getClientIdentityStoreId());
		selectId(this.jcbServerIdentity, value.getServerIdentityStoreId());
		selectId(this.jcbServerTrust, value.getServerTrustStoreId());
		this.jcbServerKey.setSelectedItem(value.getServerKeyAlias());
		this.jcbUseSsl.setSelected(value.isUseSsl());
		this.jtfDefaultProtocolOverride.setText(value.getSslProtocolOverride());

		selectServerIdentityCard();
		setPanelEnabledState();
		setGeneratedFromTextPosition();
	}

	/**
	 * Every combo read here must have a selection, since getId is called on the selected item
	 * without a null check.
	 */
	public SslSettings getValue() {
		SslSettings ret = new SslSettings();
		ret.setUseSsl( this.jcbUseSsl.isSelected() );
		ret.setClientIdentityStoreId(((KeyStoreComboBoxItem)this.jcbClientIdentity.getSelectedItem()).getId());

		// These are the same modes in which createClientPanel places jcbClientTrustNone, so the
		// value comes from the combo the user sees.
		if (mode.clientTrustOnly || mode.clientNoTrustAll) {
			ret.setClientTrustStoreId(((KeyStoreComboBoxItem)this.jcbClientTrustNone.getSelectedItem()).getId());
		}
		else {
			ret.setClientTrustStoreId(((KeyStoreComboBoxItem)this.jcbClientTrust.getSelectedItem()).getId());
		}

		ret.setServerIdentityStoreId(((KeyStoreComboBoxItem)this.jcbServerIdentity.getSelectedItem()).getId());
		ret.setServerKeyAlias((String)this.jcbServerKey.getSelectedItem());
		ret.setServerTrustStoreId(((KeyStoreComboBoxItem)this.jcbServerTrust.getSelectedItem()).getId());
		ret.setSslProtocolOverride(this.jtfDefaultProtocolOverride.getText());
		return ret;
	}

	/**
	 * @param selected Selected or not.
	 */
	public void setSSLSelected(boolean selected) {
		// Setting the checkbox in code fires no action event, so the enabled state is refreshed
		// directly.
		this.jcbUseSsl.setSelected(selected);
		setPanelEnabledState();
	}

	public boolean isSSLEnabled() {
		return this.jcbUseSsl.isSelected();
	}

	/**
	 * Add the given <code>actionListener</code> to fire when the selected
	 * state of the SSL checkbox is changed.
	 *
	 * @param actionListener The action listener.
	 */
	public void addActionListener(ActionListener actionListener) {
		jcbUseSsl.addActionListener(actionListener);
	}

	/**
	 * Removes the given <code>actionListener</code> added via {@link
	 * #addActionListener(ActionListener)}.
	 *
	 * @param actionListener The action listener to remove.
	 */
	public void removeActionListener(ActionListener actionListener) {
		jcbUseSsl.removeActionListener(actionListener);
	}

	private void setupListeners() {
		jcbServerIdentity.addItemListener( new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Deselection events come in pairs with the new selection, so only the SELECTED
				// half is handled.
				if( e.getStateChange() != ItemEvent.SELECTED ) {
					return;
				}

				setServerKeyState();
			}
		});

		jcbUseSsl.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setPanelEnabledState();
			}
		});
	}

	/**
	 * A store id loads that store's aliases and enables the alias combo; DEFAULT clears the model
	 * and selection and disables it. Any other item type leaves the alias combo as it was, but the
	 * card and label are still refreshed.
	 */
	private void setServerKeyState() {
		final KeyStoreComboBoxItem item = (KeyStoreComboBoxItem)jcbServerIdentity.getSelectedItem();
		if (item != null && item.getType() == KeyStoreComboBoxItem.Type.ID) {
			jcbServerKeyModel.setKeyStore(item.getId());
			jcbServerKey.setEnabled(true);
		}
		else if (item != null && item == KeyStoreComboBoxItem.DEFAULT ) {
			jcbServerKeyModel.setKeyStore(null);
			jcbServerKey.setEnabled(false);
			jcbServerKey.setSelectedItem(null);
		}

		selectServerIdentityCard();
	}

	/**
	 * Does nothing while the checkbox itself is disabled, so after setEnabled(false) the checkbox
	 * cannot re-enable the panel.
	 */
	private void setPanelEnabledState() {
		if (jcbUseSsl.isEnabled()) {
			ButtonTitledPanel.setEnabled( (ButtonTitledPanel) editor, jcbUseSsl.isSelected() );

			// Runs after the panel-wide enable so the alias combo stays disabled when the default
			// identity is chosen, as it has no store to list.
			if( jcbUseSsl.isSelected() && jcbServerIdentity.getSelectedItem() == KeyStoreComboBoxItem.DEFAULT ) {
				jcbServerKey.setEnabled(false);
			}
		}
	}

	private JPanel createEditor() {
		// In TableLayout, FILL fills the remaining space and PREFERRED takes the preferred size. Client,
		// server and protocol sections go in rows 0, 2 and 4, with 5-pixel gaps between them.
		final JPanel mainPanel = new JPanel(new TableLayout(new double[][] {{ TableLayout.FILL }, {TableLayout.PREFERRED,5,TableLayout.PREFERRED,5,TableLayout.PREFERRED}}));
		// The checkbox serves as the panel's title, and the returned panel is the one
		// setPanelEnabledState casts back to ButtonTitledPanel.
		final ButtonTitledPanel panel = new ButtonTitledPanel(jcbUseSsl, mainPanel);
		this.enableComponents.add(jcbUseSsl);

		// Non-short-circuit | gives the same result as || here; each flag is a plain field.
		if (mode.client | mode.clientTrustOnly | mode.clientTrustOnlyTrustAll) {
			mainPanel.add(createClientPanel(), "0,0");
		}

		if (mode.server) {
			mainPanel.add(createServerPanel(), "0,2");
		}

		if (mode.protocol) {
			mainPanel.add(createSslProtocolPanel(), "0,4");
		}

		return panel;
	}
	
	private JPanel createSslProtocolPanel() {
		final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		final JLabel label = new JLabel(GHMessages.SslPanel_overrideDefaultProtocol);
		panel.add(label);
		panel.add(this.jtfDefaultProtocolOverride);
		
		this.enableComponents.add(label);
		this.enableComponents.add(this.jtfDefaultProtocolOverride);
		
		panel.setBorder(SwingFactory.createTitledBorder(GHMessages.SslPanel_advanced));
		return panel;
	}

	private JPanel createServerPanel() {
		// Three label and control rows: identity source, the key card, and trusted CAs.
		JPanel panel = new JPanel( new TableLayout( new double[][] {{ TableLayout.PREFERRED, 5, TableLayout.FILL }, { TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED}} ));

		JLabel serverIdLab = new JLabel( GHMessages.SslPanel_certificateSource );
		panel.add(serverIdLab, "0,0" );
		panel.add(this.jcbServerIdentity, "2,0" );

		// jlKey's text and keyPanel's visible card are both switched by selectServerIdentityCard.
		panel.add(jlKey, "0,2" );
		panel.add(keyPanel, "2,2" );

		JLabel serverTrustLab = new JLabel( GHMessages.SslPanel_CAsAStubWillTrust );
		panel.add(serverTrustLab, "0,4 " );
		panel.add(this.jcbServerTrust, "2,4" );

		this.enableComponents.add(serverIdLab);
		this.enableComponents.add(jcbServerIdentity);
		this.enableComponents.add(jlKey);
		this.enableComponents.add(jtfGeneratedFromText);
		this.enableComponents.add(jcbServerKey);
		this.enableComponents.add(jtfGeneratedFromText);
		this.enableComponents.add(serverTrustLab);
		this.enableComponents.add(jcbServerTrust);

		// A titled border is added only when a client section also appears, to tell the two
		// sections apart.
		if (mode.client | mode.clientTrustOnly | mode.clientTrustOnlyTrustAll) {
			panel.setBorder(SwingFactory.createTitledBorder(GHMessages.SslPanel_virtualization));
		}

		return panel;
	}

	private JPanel createClientPanel() {
		final JPanel panel;

		// In trust-only modes a single row is built; CLIENT_TRUST_ONLY uses jcbClientTrustNone and
		// CLIENT_TRUST_ONLY_TRUST_ALL uses jcbClientTrust, with no identity row.
		if (mode.clientTrustOnly || mode.clientTrustOnlyTrustAll) {
			JLabel certsToTrustLabel = new JLabel(GHMessages.SslPanel_serverCertificatesToTrust);
			panel = new JPanel( new TableLayout( new double[][] {{ TableLayout.PREFERRED, 5, TableLayout.FILL }, { TableLayout.PREFERRED }} ));

			JComboBox<KeyStoreComboBoxItem> comboBox = mode.clientTrustOnly ? jcbClientTrustNone : jcbClientTrust;
			panel.add(certsToTrustLabel, "0,0");
			panel.add(comboBox, "2,0");

			this.enableComponents.add(certsToTrustLabel);
			this.enableComponents.add(comboBox);
		}
		else {
			panel = new JPanel( new TableLayout( new double[][] {{ TableLayout.PREFERRED, 5, TableLayout.FILL }, { TableLayout.PREFERRED, 5, TableLayout.PREFERRED}} ));

			if (mode.clientNoTrustAll) {
				JLabel certsToTrustLabel = new JLabel(GHMessages.SslPanel_serverCertificatesToTrust);
				panel.add(certsToTrustLabel, "0,0");
				panel.add(jcbClientTrustNone, "2,0" );

				this.enableComponents.add(certsToTrustLabel);
				this.enableComponents.add(jcbClientTrustNone);
			}
			else {
				JLabel certsToTrustLabel = new JLabel(GHMessages.SslPanel_serverCertificatesToTrust);
				panel.add(certsToTrustLabel, "0,0");
				panel.add(jcbClientTrust, "2,0" );

				this.enableComponents.add(certsToTrustLabel);
				this.enableComponents.add(jcbClientTrust);
			}

			JLabel clientIdLab = new JLabel(GHMessages.SslPanel_clientIdentitiesToGiveToServer );
			panel.add(clientIdLab, "0,2");
			panel.add(jcbClientIdentity, "2,2" );

			this.enableComponents.add(clientIdLab);
			this.enableComponents.add(jcbClientIdentity);
		}

		// A title is set only when a server section also appears.
		if (mode.server) {
			panel.setBorder(SwingFactory.createTitledBorder(GHMessages.SslPanel_testing));
		}

		return panel;
	}

	/**
	 * A non-null id is wrapped in a new item with no display name and handed to setSelectedItem.
	 */
	private static void selectId(final JComboBox<KeyStoreComboBoxItem> cb, String id) {
		if (id == null) {
			cb.setSelectedItem(KeyStoreComboBoxItem.DEFAULT);
		} else {
			cb.setSelectedItem(KeyStoreComboBoxItem.create(id, null));
		}
	}

	/**
	 * The default identity shows the generated-certificate path labelled as the signer; any other
	 * selection shows the alias combo labelled as the identity.
	 */
	private void selectServerIdentityCard() {
		if (this.jcbServerIdentity.getSelectedItem() == KeyStoreComboBoxItem.DEFAULT ) {
			keyLayout.show(keyPanel, CARD_GENERATED_USING );
			jlKey.setText(GHMessages.SslPanel_signedBy );
		}
		else {
			keyLayout.show(keyPanel, CARD_KEY_JCB);
			jlKey.setText(GHMessages.SslPanel_Identity );
		}
	}

	/**
	 * Resolves the built-in certificate file inside an ssl folder of the config directory to a
	 * canonical path; on any exception it prints the trace and falls back to the bare file name.
	 */
	private String getCertLocation() {
		try {
			File certLoc = new File(new File(InstallLocation.getConfigDirectory(), "ssl"),//$NON-NLS-1$
					AuthenticationManager.getInbuiltCertificateFileName() );
			return certLoc.getCanonicalPath();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return AuthenticationManager.getInbuiltCertificateFileName();
	}

	/**
	 * Scrolls the path to its end so the file name stays visible: with maximum 300 and extent 120
	 * the value becomes 180, and the last 120 units of text show.
	 */
	private void setGeneratedFromTextPosition() {
		BoundedRangeModel boundedRangeModel = jtfGeneratedFromText.getHorizontalVisibility();
		boundedRangeModel.setValue(boundedRangeModel.getMaximum() - boundedRangeModel.getExtent());
	}

	/**
	 * The visibility range changes whenever the field is shown, moved or resized, so each of those
	 * events scrolls it back to the end.
	 */
	private void manageGeneratedFromTextPosition() {
		jtfGeneratedFromText.addAncestorListener(new AncestorListener() {

			@Override
			public void ancestorAdded(AncestorEvent event) {
				setGeneratedFromTextPosition();
			}

			@Override
			public void ancestorRemoved(AncestorEvent event) {
				setGeneratedFromTextPosition();
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
				setGeneratedFromTextPosition();
			}
		});
		jtfGeneratedFromText.addComponentListener( new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				setGeneratedFromTextPosition();
			}
		});

	}

	/**
	 * Applies the state to every recorded widget, including the checkbox. On enable, the key state
	 * and the checkbox-driven state are reapplied so the alias combo and the unchecked-panel rules
	 * win over the blanket enable.
	 */
	public void setEnabled(boolean state) {
		for (Component component : this.enableComponents) {
			component.setEnabled(state);
		}

		if (state) {
			setServerKeyState();
			setPanelEnabledState();
		}
	}

}
