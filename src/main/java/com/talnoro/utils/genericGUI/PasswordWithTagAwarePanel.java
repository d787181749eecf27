package com.talnoro.utils.genericGUI;

import com.talnoro.lang.ProviderWithParam;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPasswordField;

/**
 * A password field. Its text may hold a tag reference, which the host resolves. This plain panel
 * takes the host's tag component provider and tag name validator but needs neither.
 */
public class PasswordWithTagAwarePanel extends JComponent {
    private static final long serialVersionUID = 1L;

    /**
     * Implemented by the host: tells whether a name may be used as a tag name.
     */
    public interface TagNameValidator {
        boolean isValidTagName(String name);
    }

    private final JPasswordField passwordField = new JPasswordField();

    public PasswordWithTagAwarePanel(ProviderWithParam<GHTextComponent> tagComponent, TagNameValidator tagNameValidator) {
        setLayout(new BorderLayout());
        add(passwordField, BorderLayout.CENTER);
    }

    public void setText(String text) {
        passwordField.setText(text);
    }

    public char[] getPassword() {
        return passwordField.getPassword();
    }

    public JPasswordField getPasswordField() {
        return passwordField;
    }
}
