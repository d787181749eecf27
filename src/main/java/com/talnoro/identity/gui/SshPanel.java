/*
 * Edits SSH login settings: a username, a private key path and its passphrase. The key path widget
 * comes from the supplied provider. Its browse button passes the current path through tagResolver,
 * then writes the chosen text back through a visitor that projectRelativizer wraps. setValue and
 * getValue move values between SshSettings and the widgets, and any document edit fires CHANGED.
 */
package com.talnoro.identity.gui;

import com.talnoro.identity.SshSettings;
import com.talnoro.lang.Provider;
import com.talnoro.lang.Visitor;
import com.talnoro.security.nls.GHMessages;
import com.talnoro.utils.genericGUI.GHTextComponent;
import com.talnoro.utils.genericGUI.GeneralGUIUtils;
import com.google.common.base.Function;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.net.URI;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SshPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public static final String CHANGED = "sshpanelchanged";

	private JTextField    m_username;
	private GHTextComponent    m_keyPath;
	private JPasswordField    m_passphrase;

	public SshPanel(final Function<String, String> tagResolver, final Function<Visitor<String>, Visitor<URI>> projectRelativizer, Provider<GHTextComponent> tagComponent) {
		X_build(tagResolver, projectRelativizer, tagComponent);
		X_addListeners();
	}

	public void setValue(SshSettings value) {
		m_username.setText(value.getUsername());
		m_keyPath.setText(value.getPrivateKeyPath());
		m_passphrase.setText(value.getPassphrase());
	}

	public SshSettings getValue() {
		SshSettings newValue = new SshSettings();
		newValue.setUsername(m_username.getText());
		newValue.setPrivateKeyPath(m_keyPath.getText());
		// The passphrase char array becomes a String for the settings object.
		newValue.setPassphrase(new String(m_passphrase.getPassword()));
		return(newValue);
	}

	private void X_build(final Function<String, String> tagResolver,
			               final Function<Visitor<String>, Visitor<URI>> projectRelativizer,
			               Provider<GHTextComponent> tagComponent) {
		setLayout(new TableLayout(new double[][] { { TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED }, { TableLayout.PREFERRED, 5,
				TableLayout.PREFERRED, 5, TableLayout.PREFERRED } }));

		m_username = new JTextField();
		// The provider supplies the key path component; it is placed through asComponent and
		// watched through its document.
		m_keyPath = tagComponent.get();
		m_passphrase = new JPasswordField();

		add(new JLabel(GHMessages.SshPanel_username), "0,0");
		add(m_username, "2,0,4,0");

		add(new JLabel(GHMessages.SshPanel_privateKey), "0,2");
		// The key path takes only column 2, so the browse button fits in column 4, while the other
		// fields span columns 2 to 4.
		add(m_keyPath.asComponent(), "2,2");
		add(new JButton(new AbstractAction(GHMessages.SshPanel_browse) {
            private static final long serialVersionUID = 1L;

            @Override
			public void actionPerformed(ActionEvent e) {
				// The field text, passed through tagResolver, goes to GeneralGUIUtils.browse. The
				// visitor, wrapped by projectRelativizer, puts any text it is handed into the key
				// path field, and that edit in turn fires CHANGED.
				GeneralGUIUtils.browse(SshPanel.this,  tagResolver.apply(m_keyPath.getText()), projectRelativizer.apply(new Visitor<String>(){
				    @Override
				    public void visit(String text) {
				        m_keyPath.setText(text);

				    }
				}));
			}
		}), "4,2");

		add(new JLabel(GHMessages.SshPanel_passphrase), "0,4");
		add(m_passphrase, "2,4,4,4");
	}

	private void X_addListeners() {
		DocumentListener dl = new DocumentListener() {
			public void removeUpdate(DocumentEvent e) {
				// Old false and new true differ, so each edit reaches the listeners, including
				// setText on the username and passphrase during setValue.
				firePropertyChange(CHANGED, false, true);
			}

			public void insertUpdate(DocumentEvent e) {
				firePropertyChange(CHANGED, false, true);
			}

			public void changedUpdate(DocumentEvent e) {
				firePropertyChange(CHANGED, false, true);
			}
		};
		m_username.getDocument().addDocumentListener(dl);
		m_keyPath.getDocument().addDocumentListener(dl);
		m_passphrase.getDocument().addDocumentListener(dl);
	}
}
