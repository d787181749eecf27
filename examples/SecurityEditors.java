import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.identity.AuthenticationManager;
import com.talnoro.identity.IdentityResource;
import com.talnoro.identity.IdentityStoreResource;
import com.talnoro.identity.IdentityTemplate;
import com.talnoro.identity.gui.IdentityResourcePanel;
import com.talnoro.identity.gui.IdentityStoreResourcePanel;
import com.talnoro.lang.ProviderWithParam;
import com.talnoro.lang.Visitor;
import com.talnoro.ltpa.LTPAEndpointResource;
import com.talnoro.ssl.SslSettings;
import com.talnoro.ssl.gui.SslPanel;
import com.talnoro.ssl.gui.KeyIdTemplate;
import com.talnoro.utils.genericGUI.GHTextComponent;
import com.talnoro.utils.genericGUI.PasswordWithTagAwarePanel;
import com.google.common.base.Function;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The host's part of the library's editors: one window, one tab per editor, and an OK button
 * that applies every editor. Start it as the README says.
 */
public class SecurityEditors {

    /** Resolves the tags in a path; this host has none. */
    static final Function<String, String> TAG_RESOLVER = text -> text;

    /** Hands the path of a chosen file to the editor; this host keeps it as it is. */
    static final Function<Visitor<String>, Visitor<URI>> PROJECT_RELATIVIZER = onPath -> uri -> onPath.visit(new File(uri).getPath());

    /** The text fields the editors ask for: plain text fields, as this host has no tags. */
    static class TextField extends JTextField implements GHTextComponent {
        @Override
        public Component asComponent() {
            return this;
        }
    }

    static final ProviderWithParam<GHTextComponent> TEXT_COMPONENT = TextField::new;

    /** This host has no tags, so any tag name will do. */
    static final PasswordWithTagAwarePanel.TagNameValidator TAG_NAME_VALIDATOR = name -> true;

    static final String PROJECT_ROOT = new File("").getAbsolutePath();

    /** What OK does, one entry per editor. */
    static final List<Runnable> ON_OK = new ArrayList<>();

    public static void main(String[] args) {
        SwingUtilities.invokeLater(SecurityEditors::show);
    }

    static void show() {
        JTabbedPane tabs = new JTabbedPane();
        addKeyStoreEditor(tabs);
        addIdentityEditor(tabs);
        addSslEditor(tabs);

        JFrame frame = new JFrame("Security editors");
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            ON_OK.forEach(Runnable::run);
            frame.dispose();
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        frame.getContentPane().add(tabs, BorderLayout.CENTER);
        frame.getContentPane().add(buttons, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setSize(800, 450);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /** The key-store editor, loaded as the host loads an identity template. */
    static void addKeyStoreEditor(JTabbedPane tabs) {
        IdentityTemplate template = new KeyIdTemplate();
        IdentityStoreResource store = template.createIdentityStore();
        IdentityStoreResourcePanel editor = template.createIdentityGUIFactory().createIdentityStorePanel(
                store, null, PROJECT_ROOT, null, TAG_RESOLVER, PROJECT_RELATIVIZER);
        tabs.addTab("Key store", editor.getPanel());
        ON_OK.add(() -> {
            // Nothing to write until a key store was created or selected.
            if (!editor.getKeyStoreField().getText().isEmpty()) {
                IdentityStoreResource applied = editor.applyChanges();
                AuthenticationManager.getInstance().addIdentityStore(applied.getName(), applied, applied.toString());
                System.out.println("Saved and registered key store " + applied.getName());
            }
        });
    }

    /**
     * The identity editor. With -Dltpa.endpoint=HOST:PORT it first registers that LTPA login
     * server, which its LTPA card lists and tests.
     */
    static void addIdentityEditor(JTabbedPane tabs) {
        String ltpa = System.getProperty("ltpa.endpoint");
        if (ltpa != null) {
            String[] hostPort = ltpa.split(":");
            AuthenticationManager.getInstance().addLTPAEndpoint("ltpa", new LTPAEndpointResource("LTPA",
                    hostPort[0], Integer.parseInt(hostPort[1]), new SslSettings()), "LTPA " + ltpa);
        }
        IdentityResourcePanel editor = new IdentityResourcePanel(AuthenticationManager.getInstance(), TAG_RESOLVER,
                PROJECT_RELATIVIZER, TEXT_COMPONENT, TAG_NAME_VALIDATOR);
        tabs.addTab("Identity", editor);
        ON_OK.add(() -> {
            IdentityResource identity = editor.getValue();
            SimpleXMLConfig saved = new SimpleXMLConfig();
            identity.saveState(saved);
            System.out.println("Identity: " + identity);
            System.out.println(saved);
        });
    }

    /**
     * The SSL settings editor. New... in a store box opens the key-store editor in a dialog; its
     * OK saves and registers the store, and the box then selects it.
     */
    static void addSslEditor(JTabbedPane tabs) {
        SslPanel editor = new SslPanel();
        editor.setAuthenticationManager(AuthenticationManager.getInstance());
        editor.setValue(new SslSettings());
        editor.setEditorLauncher(resourceType -> {
            IdentityTemplate template = new KeyIdTemplate();
            IdentityStoreResourcePanel storeEditor = template.createIdentityGUIFactory().createIdentityStorePanel(
                    template.createIdentityStore(), null, PROJECT_ROOT, null, TAG_RESOLVER, PROJECT_RELATIVIZER);
            if (JOptionPane.showConfirmDialog(tabs, storeEditor.getPanel(), "New key store", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION || storeEditor.getKeyStoreField().getText().isEmpty()) {
                return null;
            }
            IdentityStoreResource store = storeEditor.applyChanges();
            AuthenticationManager.getInstance().addIdentityStore(store.getName(), store, store.toString());
            return store.getName();
        });
        tabs.addTab("SSL", editor.getEditor());
        ON_OK.add(() -> {
            SimpleXMLConfig saved = new SimpleXMLConfig();
            editor.getValue().saveState(saved);
            System.out.println("SSL settings:");
            System.out.println(saved);
        });
    }
}
