/*
 * Edits an identity resource through a name field, a type combo and a card area that holds one
 * settings panel per IdentityType. getValue builds a new IdentityResource from the name, the
 * selected type and only that type's panel, and setValue works the same way in reverse. Picking a
 * type switches the visible card. Any edit to the name, the type or a child panel is re-fired as
 * the CHANGE property, so a single listener on this panel sees all of them.
 */
package com.talnoro.identity.gui;

import com.talnoro.identity.AuthenticationManager;
import com.talnoro.identity.IdentityResource;
import com.talnoro.identity.IdentityType;
import com.talnoro.lang.ProviderWithParam;
import com.talnoro.lang.Visitor;
import com.talnoro.security.nls.GHMessages;
import com.talnoro.utils.genericGUI.GHTextComponent;
import com.talnoro.utils.genericGUI.PasswordWithTagAwarePanel;
import com.google.common.base.Function;

import info.clearthought.layout.TableLayout;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * IdentityResourcePanel provides a single pane for viewing and editing the configuration state of an
 * IdentityResource.
 */
public class IdentityResourcePanel extends JPanel {

    /** The property that is fired when the state changes. */
    public static final String CHANGE = "idpanelchanged"; //$NON-NLS-1$

    /**
     * Only the LTPA panel receives this, inside buildConfigurationPanel, so it must be assigned
     * before build runs.
     */
    private final AuthenticationManager authenticationManager;

    private JComboBox<IdentityType> types;
    private JTextField name;

    /**
     * The layout and its container are kept as fields so the type listener can switch cards by
     * name.
     */
    private CardLayout configurationCardLayout;
    private JPanel configurationContainerPanel;
    private UserPanel userPanel;
    private CertificatePanel certificatePanel;
    private SshPanel sshPanel;
    private RACFPanel racfPanel;
    private LTPAPanel ltpaPanel;

    /**
     * Constructs the panel.
     *
     * @param am The authentication manager to use. This is used to build a selectable list of available
     * identity stores.
     */
    public IdentityResourcePanel(final AuthenticationManager am, Function<String, String> tagResolver, Function<Visitor<String>, Visitor<URI>> projectRelativizer, ProviderWithParam<GHTextComponent> tagComponent, PasswordWithTagAwarePanel.TagNameValidator tagNameValidator) {
        super();
        authenticationManager = am;
        build(tagResolver, projectRelativizer, tagComponent,tagNameValidator);
        // Listeners are added only after build, because addListeners uses the type combo, name
        // field and child panels that build creates.
        addListeners();
    }

    /**
     * Gets the value of the configuration.
     *
     * @return An IdentityResource storing the configuration.
     */
    public IdentityResource getValue() {
        final IdentityResource newValue = new IdentityResource();

        // A JComboBox built from an array starts with its first entry selected, so the type is
        // USER until the user picks another.
        newValue.setType((IdentityType) types.getSelectedItem());
        newValue.setName(name.getText());

        // Only the selected type's settings are copied; the other panels keep their edits, but
        // those edits are not returned. For example, with SSH selected, only sshPanel.getValue()
        // is stored.
        switch (newValue.getType()) {
            case USER :
                newValue.setUserSettings(userPanel.getValue());
                break;
            case CERTIFICATE :
                newValue.setCertificateSettings(certificatePanel.getValue());
                break;
            case SSH :
                newValue.setSshSettings(sshPanel.getValue());
                break;
            case RACF :
                newValue.setRACFSettings(racfPanel.getValue());
                break;
            case LTPA :
                newValue.setLtpaSettings(ltpaPanel.getValue());
                break;
            default :
                break;
        }

        return newValue;
    }

    /**
     * Sets the value for the panel.
     *
     * @param value The IdentityResource whose state will be used to configure the panel.
     */
    public void setValue(final IdentityResource value) {
        // Setting the type and the name can fire the combo and document listeners, so a call to
        // setValue may itself produce CHANGE events.
        types.setSelectedItem(value.getType());
        name.setText(value.getName());

        // Only the selected type's panel is loaded; the other panels keep whatever they showed
        // before.
        switch ((IdentityType) types.getSelectedItem()) {
            case USER :
                userPanel.setValue(value.getUserSettings());
                break;
            case CERTIFICATE :
                certificatePanel.setValue(value.getCertificateSettings());
                break;
            case SSH :
                sshPanel.setValue(value.getSshSettings());
                break;
            case RACF :
                racfPanel.setValue(value.getRACFSettings());
                break;
            case LTPA :
                ltpaPanel.setValue(value.getLtpaSettings());
                break;

            default :
                break;
        }
    }

    /**
     * Builds the panel.
     */
    private void build(Function<String, String> projectResolver, Function<Visitor<String>, Visitor<URI>> projectRelativizer, ProviderWithParam<GHTextComponent> tagComponent, PasswordWithTagAwarePanel.TagNameValidator tagNameValidator) {
        setLayout(new TableLayout(new double[][] {
                {TableLayout.FILL},
                {TableLayout.PREFERRED, 5, TableLayout.FILL}
            }));

        // The titled border wraps the whole card area, not each card.
        JComponent configurationPanel = buildConfigurationPanel(projectResolver, projectRelativizer, tagComponent,tagNameValidator);
        configurationPanel.setBorder(BorderFactory.createCompoundBorder(
                                           BorderFactory.createTitledBorder(GHMessages.IdentityResourcePanel_configuration),
                                           BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        add(buildTypePanel(), "0,0"); //$NON-NLS-1$
        add(configurationPanel, "0,2"); //$NON-NLS-1$
    }

    /**
     * Builds the panel containing the name and type components.
     */
    private Component buildTypePanel() {
        final JPanel ret = new JPanel(new TableLayout(new double[][] {
                {TableLayout.PREFERRED, 5, TableLayout.FILL},
                {TableLayout.PREFERRED, 20, TableLayout.PREFERRED}
            }));

        name =  new JTextField();
        types = new JComboBox<IdentityType>(IdentityType.values());

        ret.add(new JLabel(GHMessages.IdentityResourcePanel_Name), "0,0"); //$NON-NLS-1$
        ret.add(name, "2,0"); //$NON-NLS-1$
        ret.add(new JLabel(GHMessages.IdentityResourcePanel_type), "0,2"); //$NON-NLS-1$
        ret.add(types, "2,2"); //$NON-NLS-1$

        return ret;
    }

    /**
     * Construct the panel that will configure the identity for the different types.
     *
     * @return The panel that configures the identity details.
     */
    private JComponent buildConfigurationPanel(Function<String, String> projectResolver, Function<Visitor<String>, Visitor<URI>> projectRelativizer, ProviderWithParam<GHTextComponent> tagComponent, PasswordWithTagAwarePanel.TagNameValidator tagNameValidator) {
        this.configurationCardLayout = new CardLayout();
        this.configurationContainerPanel = new JPanel(configurationCardLayout);

        // Constructor arguments go only where they are used: the tag helpers to the user panel,
        // the project functions and tag component to the SSH panel, and the authentication manager
        // to the LTPA panel.
        this.userPanel = new UserPanel(tagComponent,tagNameValidator);
        this.certificatePanel = new CertificatePanel();
        this.racfPanel = new RACFPanel();
        this.ltpaPanel = new LTPAPanel(authenticationManager);
        this.sshPanel = new SshPanel(projectResolver, projectRelativizer, tagComponent);
        // Each card is added under its type's toString label, which is the same key the type
        // listener later passes to show.
        configurationContainerPanel.add(userPanel, IdentityType.USER.toString());
        configurationContainerPanel.add(certificatePanel, IdentityType.CERTIFICATE.toString());
        configurationContainerPanel.add(sshPanel, IdentityType.SSH.toString());
        configurationContainerPanel.add(racfPanel, IdentityType.RACF.toString());
        configurationContainerPanel.add(ltpaPanel, IdentityType.LTPA.toString());

        return configurationContainerPanel;
    }

    private void addListeners() {
        // A type change swaps the visible card and then reports CHANGE.
        types.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final IdentityType selectedType = (IdentityType) types.getSelectedItem();
                configurationCardLayout.show(configurationContainerPanel, selectedType.toString());
                firePropertyChange(IdentityResourcePanel.CHANGE, false, true);
            }
        });

        // One shared listener re-fires each child panel's own change property as this panel's
        // CHANGE. Going from false to true makes the old and new values differ, so every firing is
        // delivered.
        final PropertyChangeListener pcl = new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                firePropertyChange(IdentityResourcePanel.CHANGE, false, true);
            }
        };

        // Insertions and removals are routed into changedUpdate, so every edit of the name,
        // whether typed or set by setText, fires CHANGE.
        name.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(final DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void insertUpdate(final DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                firePropertyChange(IdentityResourcePanel.CHANGE, false, true);
            }
        });

        // Each child panel is subscribed only to its own CHANGED property name, so that panel's
        // other property changes are not forwarded.
        userPanel.addPropertyChangeListener(UserPanel.CHANGED, pcl);
        certificatePanel.addPropertyChangeListener(CertificatePanel.CHANGED, pcl);
        sshPanel.addPropertyChangeListener(SshPanel.CHANGED, pcl);
        racfPanel.addPropertyChangeListener(RACFPanel.CHANGED, pcl);
        ltpaPanel.addPropertyChangeListener(LTPAPanel.CHANGED, pcl);
    }
}
