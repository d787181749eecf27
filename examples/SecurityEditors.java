import com.talnoro.identity.AuthenticationManager;
import com.talnoro.identity.IdentityStoreResource;
import com.talnoro.identity.IdentityTemplate;
import com.talnoro.identity.gui.IdentityStoreResourcePanel;
import com.talnoro.lang.Visitor;
import com.talnoro.ssl.gui.KeyIdTemplate;
import com.google.common.base.Function;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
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

    static final String PROJECT_ROOT = new File("").getAbsolutePath();

    /** What OK does, one entry per editor. */
    static final List<Runnable> ON_OK = new ArrayList<>();

    public static void main(String[] args) {
        SwingUtilities.invokeLater(SecurityEditors::show);
    }

    static void show() {
        JTabbedPane tabs = new JTabbedPane();
        addKeyStoreEditor(tabs);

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
}
