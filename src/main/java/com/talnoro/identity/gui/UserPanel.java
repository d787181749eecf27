/*
 * Edits a username and password for UserSettings. The password is held in a
 * PasswordWithTagAwarePanel built from the supplied tag component provider and tag name validator.
 * setValue and getValue copy values between the settings and the widgets. Edits to the username
 * field or to the wrapper's inner password field fire CHANGED.
 */
package com.talnoro.identity.gui;

import com.talnoro.identity.UserSettings;
import com.talnoro.lang.ProviderWithParam;
import com.talnoro.security.nls.GHMessages;
import com.talnoro.utils.genericGUI.GHTextComponent;
import com.talnoro.utils.genericGUI.PasswordWithTagAwarePanel;

import info.clearthought.layout.TableLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class UserPanel extends JPanel {
    public static final String CHANGED = "userpanelchanged";

    private JTextField        m_username;
    private PasswordWithTagAwarePanel passwordPanel;

    public UserPanel(ProviderWithParam<GHTextComponent> tagComponent, PasswordWithTagAwarePanel.TagNameValidator tagNameValidator) {
        X_build(tagComponent, tagNameValidator);
        X_addListeners();
    }

    public void setValue(UserSettings value) {
        m_username.setText(value.getUsername());
        // The password is set and read through the wrapper panel rather than through a field of
        // this class.
        passwordPanel.setText(value.getPassword());
    }

    public UserSettings getValue() {
        UserSettings newValue = new UserSettings();
        newValue.setUsername(m_username.getText());
        newValue.setPassword(new String(passwordPanel.getPassword()));
        return(newValue);
    }

    private void X_build(ProviderWithParam<GHTextComponent> tagComponent, PasswordWithTagAwarePanel.TagNameValidator tagNameValidator) {
        // Two rows, each a label and a field, with 5-pixel gaps between the columns and between
        // the rows.
        setLayout(new TableLayout(new double[][] { { TableLayout.PREFERRED, 5, TableLayout.FILL }, { TableLayout.PREFERRED, 5,
                TableLayout.PREFERRED } }));

        m_username = new JTextField();
        passwordPanel = new PasswordWithTagAwarePanel(tagComponent, tagNameValidator);

        add(new JLabel(GHMessages.UserPanel_username), "0,0");
        add(m_username, "2,0");

        add(new JLabel(GHMessages.UserPanel_password), "0,2");
        add(passwordPanel, "2,2");
    }

    private void X_addListeners() {
        DocumentListener dl = new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                // Old false and new true differ, so every edit reaches the listeners, including
                // setText on the username during setValue.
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
        // Only the document of the wrapper's inner password field is watched, so CHANGED follows
        // edits made in that field.
        passwordPanel.getPasswordField().getDocument().addDocumentListener(dl);
    }
}
