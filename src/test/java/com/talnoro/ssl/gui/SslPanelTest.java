/*
 * Tests the SSL settings editor on a live frame against an AuthenticationManager obtained once.
 * Key stores are registered once for the class and removed after it. Each test builds a panel,
 * works its check box, combo boxes and text fields, and compares the SslSettings that getValue
 * returns. Components are found only while showing, so which combo box sits at which index depends
 * on SSL being on and on a server store being chosen. One test passes a stub editor launcher that
 * registers a prepared store, to check the New... entry in a store box.
 */
package com.talnoro.ssl.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.identity.AuthenticationManager;
import com.talnoro.security.nls.GHMessages;
import com.talnoro.ssl.CertificateKeyStoreGenerator;
import com.talnoro.ssl.KeyIdStore;
import com.talnoro.ssl.SslSettings;
import com.talnoro.utils.EditorLauncher;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the SSL settings editor in a window, as a user would (run under Xvfb). */
public class SslPanelTest {

    /**
     * The manager every panel here is given; stores added to it stay until unregisterStores
     * removes them.
     */
    public static final AuthenticationManager AM = AuthenticationManager.getInstance();
    /**
     * Used as both the store password and every key's password.
     */
    static final String PW = "passphrase";
    /**
     * Static and shared by all tests, since the stores are written and registered once in
     * register.
     */
    @TempDir
    static Path dir;
    /**
     * Loaded in registerStores but not registered; the launcher stub adds it as "ssl.new" only
     * when called.
     */
    private static KeyIdStore created;
    private JFrame frame;

    /** Writes a JKS file and loads it as a KeyIdStore whose keys open with the store password. */
    static KeyIdStore store(Path dir, String name, KeyStore ks) throws Exception {
        File file = dir.resolve(name).toFile();
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, PW.toCharArray());
        }
        KeyIdStore store = new KeyIdStore(file.getPath(), PW, false, null);
        store.initialiseIdentityObjects();
        // Each identity object gets PW as its password, the same password its key was stored with.
        store.getIdentityObjects().forEachRemaining(io -> io.setPassword(PW));
        return store;
    }

    /**
     * Registers "ssl.server" (keys "pk", "second" and the certificate "cert") and "ssl.trust" (the
     * certificate); loads "new.jks" for the test launcher to register as "ssl.new".
     */
    public static void registerStores(Path dir) throws Exception {
        // getKey and getCertificateChain below rely on the generated store having a key entry "pk"
        // with password PW.
        KeyStore server = CertificateKeyStoreGenerator.generate(AM.getCertificateGenerator(), PW.toCharArray());
        // Copies pk's key and chain under a second alias, so the server store has two keys to
        // choose from.
        server.setKeyEntry("second", server.getKey("pk", PW.toCharArray()), PW.toCharArray(), server.getCertificateChain("pk"));
        AM.addIdentityStore("ssl.server", store(dir, "server.jks", server), "server.jks");
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry("cert", server.getCertificate("cert"));
        AM.addIdentityStore("ssl.trust", store(dir, "trust.jks", trust), "trust.jks");
        // new.jks holds the same single certificate as trust.jks.
        created = store(dir, "new.jks", trust);
    }

    public static void unregisterStores() {
        // Also removes "ssl.new", which only the New... test registers.
        for (String id : List.of("ssl.server", "ssl.trust", "ssl.new")) {
            AM.removeIdentityStore(id);
        }
    }

    @BeforeAll
    static void register() throws Exception {
        registerStores(dir);
    }

    @AfterAll
    static void unregister() {
        unregisterStores();
    }

    @AfterEach
    void close() {
        frame.dispose();
    }

    /**
     * Builds a panel with the shared manager and the given launcher (null where New... is not
     * used) and shows it, so the showing-only lookups find its parts; close disposes the frame.
     */
    private SslPanel show(EditorLauncher launcher) {
        SslPanel panel = new SslPanel();
        panel.setAuthenticationManager(AM);
        panel.setEditorLauncher(launcher);
        frame = new JFrame();
        frame.add(panel.getEditor());
        frame.pack();
        frame.setVisible(true);
        return panel;
    }

    /** Client trust, client identity, server identity, server key (once a store is chosen), server trust. */
    @SuppressWarnings("unchecked")
    private static List<JComboBox<Object>> boxes(SslPanel panel) {
        // A double cast, because a class literal cannot carry the generic element type.
        return (List<JComboBox<Object>>) (List<?>) showing(panel.getEditor(), JComboBox.class);
    }

    @Test
    void choicesComeBackAndRestoreIntoTheSameChoices() {
        SslPanel panel = show(null);
        List<JTextField> texts = showing(panel.getEditor(), JTextField.class);
        // With SSL off, the first showing text field holds the inbuilt certificate file's path.
        assertTrue(texts.get(0).getText().endsWith(AuthenticationManager.getInbuiltCertificateFileName()), "Generated shows the CA's path");

        // Turning SSL on makes the store combo boxes show, in the order listed above boxes.
        button(panel.getEditor(), GHMessages.SSLConfigPanel_useSSL).doClick();
        // Selection is by value, so the created item must equal the one already in the box.
        boxes(panel).get(0).setSelectedItem(KeyStoreComboBoxItem.create("ssl.trust", null));
        boxes(panel).get(2).setSelectedItem(KeyStoreComboBoxItem.create("ssl.server", null));
        // Index 3 exists only now that a server store is chosen.
        JComboBox<Object> keys = boxes(panel).get(3);
        List<Object> aliases = items(keys);
        // Sorted so the check does not depend on the order the store lists its aliases.
        aliases.sort(null);
        assertEquals(List.of("pk", "second"), aliases, "the store's keys, not its certificate");
        keys.setSelectedItem("second");
        texts.get(1).setText("TLSv1.2");

        // Fields left unset keep their SslSettings defaults, so equality also proves the client
        // identity and server trust boxes were left untouched.
        SslSettings expected = new SslSettings();
        expected.setUseSsl(true);
        expected.setClientTrustStoreId("ssl.trust");
        expected.setServerIdentityStoreId("ssl.server");
        expected.setServerKeyAlias("second");
        expected.setSslProtocolOverride("TLSv1.2");
        SslSettings value = panel.getValue();
        assertEquals(expected, value);

        // A round trip through an XML config into a panel that is never shown, checking that
        // setValue restores the same choices.
        Config config = new SimpleXMLConfig();
        value.saveState(config);
        SslPanel reopened = new SslPanel();
        reopened.setAuthenticationManager(AM);
        reopened.setValue(SslSettings.fromConfig(config));
        assertEquals(expected, reopened.getValue());
    }

    @Test
    void newInAStoreBoxCallsTheLauncherAndSelectsTheNewStore() throws Exception {
        List<String> asked = new ArrayList<>();
        // An array, so the test can change the stub's result between steps; null stands for a
        // cancelled editor.
        String[] result = { "ssl.new" };
        SslPanel panel = show(type -> {
            asked.add(type);
            if (result[0] != null) {
                AM.addIdentityStore(result[0], created, "new.jks");
            }
            return result[0];
        });
        SslSettings value = new SslSettings();
        value.setUseSsl(true);
        value.setClientTrustStoreId("ssl.new");
        value.setServerIdentityStoreId("ssl.server");
        value.setServerKeyAlias("second");
        // The client trust id names "ssl.new" before it is registered, so that box starts on a
        // missing store.
        panel.setValue(value);

        // New... in the client identity box calls the launcher once with this store type; the stub
        // registers "ssl.new" and returns its id.
        pickNew(boxes(panel).get(1));
        assertEquals(List.of("identity_store_resource"), asked);
        assertEquals("ssl.new", panel.getValue().getClientIdentityStoreId());
        // After registration the client trust box shows the name given to the store, "new.jks".
        assertEquals("new.jks", shown(boxes(panel).get(0)), "the store that was missing is shown now");
        assertEquals("second", panel.getValue().getServerKeyAlias(), "the other boxes keep their choices");

        // the editor was cancelled: the box goes back to its choice
        result[0] = null;
        // The launcher is called again but returns null, and the server identity box goes back to
        // "ssl.server".
        pickNew(boxes(panel).get(2));
        assertEquals(2, asked.size());
        assertEquals("ssl.server", panel.getValue().getServerIdentityStoreId());
    }

    @Test
    void aStoreOrKeyNoLongerRegisteredIsShownAsNoLongerAvailable() {
        SslPanel panel = show(null);
        SslSettings value = new SslSettings();
        value.setUseSsl(true);
        // "ssl.gone" is never registered, and "gone" is not an alias in "ssl.server".
        value.setClientTrustStoreId("ssl.gone");
        value.setServerIdentityStoreId("ssl.server");
        value.setServerKeyAlias("gone");
        value.setSslProtocolOverride("");
        panel.setValue(value);
        assertEquals(GHMessages.KeyStoreComboBoxFactory_storeNoLongerAvailable, shown(boxes(panel).get(0)));
        assertEquals(GHMessages.SslPanel_keyNoLongerAvailable, shown(boxes(panel).get(3)));
        // getValue keeps the unavailable ids as they were set.
        assertEquals(value, panel.getValue(), "the ids are kept");
    }

    /** Opens the popup, picks New... and closes it, then lets the deferred New... run. */
    private static void pickNew(JComboBox<Object> box) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            box.showPopup();
            box.setSelectedItem(KeyStoreComboBoxItem.NEW);
            box.hidePopup();
        });
        // An empty task queued behind the deferred one; once it has run, the deferred New... has
        // run too.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** The text the closed box shows. */
    private static String shown(JComboBox<Object> box) {
        // Index -1 is what a combo box passes when painting its closed display; the cast requires
        // the renderer to return a JLabel.
        return ((JLabel) box.getRenderer().getListCellRendererComponent(new JList<>(), box.getSelectedItem(), -1, false, false)).getText();
    }

    /**
     * Items in model order, as a new list the caller may sort.
     */
    static List<Object> items(JComboBox<?> combo) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < combo.getItemCount(); i++) {
            items.add(combo.getItemAt(i));
        }
        return items;
    }

    private static AbstractButton button(Container c, String text) {
        // Throws NoSuchElementException when no showing button has the text.
        return showing(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    /**
     * Depth first: each child is checked, then its own children, before the next sibling; only
     * components that are showing are kept, and c itself is not checked.
     */
    static <T> List<T> showing(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && child.isShowing()) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(showing((Container) child, type));
            }
        }
        return found;
    }
}
