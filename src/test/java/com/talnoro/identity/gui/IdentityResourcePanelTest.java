/*
 * Drives IdentityResourcePanel in a real window. For every identity type, it selects the card,
 * fills its text fields and picks a store and key, a file or an endpoint. It then checks that
 * getValue, a saveState and restoreState round trip, and setValue on a fresh panel all give the
 * same field values. A key store and an LTPA HTTP server are registered with the shared
 * AuthenticationManager before all tests and removed after them. Modal dialogs are answered by
 * onDialog from a background thread, while the button click that opened them stays blocked.
 */
package com.talnoro.identity.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.identity.AuthenticationManager;
import com.talnoro.identity.IdentityResource;
import com.talnoro.identity.IdentityType;
import com.talnoro.ltpa.LTPAEndpointResource;
import com.talnoro.ltpa.LTPASettings;
import com.talnoro.ltpa.LtpaStub;
import com.talnoro.security.nls.GHMessages;
import com.talnoro.ssl.CertificateKeyStoreGenerator;
import com.talnoro.ssl.KeyIdStore;
import com.talnoro.ssl.SslSettings;
import com.talnoro.utils.genericGUI.GHTextComponent;
import com.talnoro.wsSecurity.CryptUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the identity editor's cards as a user would, in a window (run under Xvfb). */
class IdentityResourcePanelTest {

    /** The host's text component: a plain text field. */
    static class TextField extends JTextField implements GHTextComponent {
        /**
         * JTextField already provides getText, setText and getDocument, so only asComponent needs
         * adding.
         */
        @Override
        public Component asComponent() {
            return this;
        }
    }

    /**
     * Shared singleton, so everything registered here is visible to every test until unregister
     * removes it.
     */
    private static final AuthenticationManager AM = AuthenticationManager.getInstance();
    /**
     * Password of the generated key store and of its pk entry. It is also given to every identity
     * object of the registered store.
     */
    private static final String PW = "passphrase";
    private static HttpServer server;
    private static LTPAEndpointResource endpoint;
    /**
     * Set by show and disposed after each test, so windows from one test do not stay open into the
     * next.
     */
    private JFrame frame;

    @BeforeAll
    static void register() throws Exception {
        // "pk" opens with the store's password, "other" does not, "cert" is no key
        KeyStore ks = CertificateKeyStoreGenerator.generate(AM.getCertificateGenerator(), PW.toCharArray());
        // other reuses pk's key and certificate chain, so the two entries differ only in their
        // password.
        ks.setKeyEntry("other", ks.getKey("pk", PW.toCharArray()), "different".toCharArray(), ks.getCertificateChain("pk"));
        KeyIdStore store = new KeyIdStore();
        store.setKeyStore(ks);
        store.initialiseIdentityObjects();
        // Each identity object gets PW, and the certificate card is expected to list only pk, the
        // one key that PW opens.
        store.getIdentityObjects().forEachRemaining(io -> io.setPassword(PW));
        AM.addIdentityStore("id.keys", store, "Keys");
        // Starts the local LTPA HTTP server whose endpoint is registered as id.ltpa. It is stopped
        // in unregister.
        server = LtpaStub.start(null, null);
        endpoint = LtpaStub.endpoint(server, new SslSettings());
        AM.addLTPAEndpoint("id.ltpa", endpoint, "LTPA stand-in");
    }

    @AfterAll
    static void unregister() {
        AM.removeIdentityStore("id.keys");
        AM.removeLTPAEndpoint("id.ltpa");
        server.stop(0);
    }

    @AfterEach
    void close() {
        if (frame != null) {
            frame.dispose();
        }
    }

    private IdentityResourcePanel show() {
        // The browse lambda turns the chosen file URI into a platform path before passing it on,
        // which is why the SSH card expects key.getPath(). The tag name validator accepts every
        // name.
        IdentityResourcePanel panel = new IdentityResourcePanel(AM, s -> s, v -> uri -> v.visit(new File(uri).getPath()), TextField::new, name -> true);
        frame = new JFrame();
        frame.add(panel);
        frame.pack();
        // The frame must be visible because showing keeps only showing components, and that is how
        // the current card's fields are told from hidden cards.
        frame.setVisible(true);
        return panel;
    }

    @Test
    void eachCardsFieldsComeBackAndSurviveSaveAndRestore(@TempDir Path dir) throws Exception {
        File key = dir.resolve("id_rsa").toFile();
        IdentityResourcePanel panel = show();
        // Per type, the first showing text field is the identity name. The fields after it get u,
        // p, g and a in order.
        for (IdentityType type : IdentityType.values()) {
            // Index 0 is the type selector; combos at later indices belong to the selected card.
            showing(panel, JComboBox.class).get(0).setSelectedItem(type);
            List<JTextComponent> texts = showing(panel, JTextComponent.class);
            texts.get(0).setText("id " + type.name());
            List<String> fill = List.of("u", "p", "g", "a");
            // RACF has four text fields after the name, so its expected values are the fill list
            // itself.
            for (int i = 1; i < texts.size(); i++) {
                texts.get(i).setText(fill.get(i - 1));
            }
            List<String> expected;
            String pwKey;
            switch (type) {
            case CERTIFICATE:
                // Index 1 is the store combo; selecting a store should fill the key combo.
                JComboBox<?> stores = showing(panel, JComboBox.class).get(1);
                stores.showPopup();
                stores.setSelectedItem("id.keys");
                stores.hidePopup();
                // The key combo is looked up only after the store has been selected, so it
                // reflects that store's keys.
                JComboBox<?> keys = showing(panel, JComboBox.class).get(2);
                assertEquals(List.of("pk"), items(keys), "only the key whose password opens it");
                keys.setSelectedItem("pk");
                expected = List.of("id.keys", "pk");
                // Certificate identities carry no password of their own, so there is nothing to
                // check for encryption.
                pwKey = null;
                break;
            case SSH:
                // the key path comes from Browse...
                CompletableFuture<Object> chosen = onDialog(d -> {
                    JFileChooser chooser = all(d, JFileChooser.class).get(0);
                    chooser.setSelectedFile(key);
                    chooser.approveSelection();
                    return null;
                });
                button(panel, GHMessages.SshPanel_browse).doClick();
                // Rethrows any failure from the handler, and fails the test if the chooser is not
                // handled within 20 seconds.
                chosen.get(20, TimeUnit.SECONDS);
                expected = List.of("u", key.getPath(), "g");
                // Each card saves its password under its own key; pp, ltpaPassword, password and
                // pw are the keys whose saved text must be encrypted.
                pwKey = "pp";
                break;
            case LTPA:
                JComboBox<?> endpoints = showing(panel, JComboBox.class).get(1);
                // The combo holds wrapper objects, so the one wrapping the registered endpoint is
                // found by reference.
                endpoints.setSelectedItem(items(endpoints).stream().filter(w -> ((LTPAPanel.Wrapper) w).endpoint == endpoint).findFirst().get());
                expected = List.of("u", "p", "id.ltpa");
                pwKey = "ltpaPassword";
                break;
            case RACF:
                expected = fill;
                pwKey = "password";
                break;
            // Any other type is checked as a username and password, saved under pw.
            default:
                expected = List.of("u", "p");
                pwKey = "pw";
            }
            // getValue must reflect the card's fields directly, before any save.
            IdentityResource value = panel.getValue();
            assertEquals(type, value.getType());
            assertEquals("id " + type.name(), value.getName());
            assertEquals(expected, fields(value), type.name());

            Config config = new SimpleXMLConfig();
            value.saveState(config);
            // The password must be saved encrypted, not as typed; the config text is printed if
            // this fails.
            if (pwKey != null) {
                assertTrue(CryptUtils.isEncrypted(config.getString(pwKey)), config.toString());
            }
            // A fresh resource restored from the saved config must give back the same name and
            // fields.
            IdentityResource restored = new IdentityResource();
            restored.restoreState(config);
            assertEquals("id " + type.name(), restored.getName());
            assertEquals(expected, fields(restored), type.name());

            // A second panel, never shown, checks that setValue followed by getValue keeps every
            // field. Its browse action is never used.
            IdentityResourcePanel reopened = new IdentityResourcePanel(AM, s -> s, v -> u -> { }, TextField::new, name -> true);
            reopened.setValue(restored);
            assertEquals(expected, fields(reopened.getValue()), type.name());
        }
    }

    @Test
    void ltpaTestSaysSuccessOrShowsTheProblemAndDiagnostics() throws Exception {
        IdentityResourcePanel panel = show();
        IdentityResource value = new IdentityResource();
        value.setType(IdentityType.LTPA);
        value.getLtpaSettings().setUsername(LtpaStub.USER);
        value.getLtpaSettings().setPassword(LtpaStub.PASSWORD);
        value.getLtpaSettings().setResourceId("id.ltpa");
        panel.setValue(value);
        // The panel is loaded with the server's own user and password, so pressing Test must
        // report success.
        assertEquals(GHMessages.LTPAPanel_testSuccess, pressTest(panel));

        // Text index 2, after the name and the username, is the password field; a wrong value
        // makes the login fail.
        showing(panel, JTextComponent.class).get(2).setText("wrong");
        String message = pressTest(panel);
        // A failure message must name the missing cookie and also carry the endpoint diagnostics,
        // including the no-SSL note for this server.
        assertTrue(message.contains(GHMessages.LTPAAction_cookieNotFound), message);
        assertTrue(message.contains(GHMessages.AnalyzeEndpoint_Diagnostics), message);
        assertTrue(message.contains(GHMessages.AnalyzeEndpoint_NoSSL), message);
    }

    @Test
    void ltpaCardKeepsANullOrUnknownEndpointId() {
        // Used without a window; id.ltpa is already registered with the manager.
        LTPAPanel panel = new LTPAPanel(AM);
        LTPASettings settings = new LTPASettings();
        panel.setValue(settings);
        // A null resource id must stay null and not be replaced by an endpoint from the list.
        assertNull(panel.getValue().getResourceId());

        settings.setResourceId("id.ltpa");
        panel.setValue(settings);
        // Loading a known id and then an unknown one must keep the unknown id in getValue while
        // the combo shows no selection.
        settings.setResourceId("id.gone");
        panel.setValue(settings);
        assertEquals("id.gone", panel.getValue().getResourceId());
        assertNull(all(panel, JComboBox.class).get(0).getSelectedItem());
    }

    private static String pressTest(Container panel) throws Exception {
        // Registered before the click for the same reason as Browse: the message dialog is modal
        // and doClick blocks until it is closed.
        CompletableFuture<Object> shown = onDialog(d -> {
            Object message = all(d, JOptionPane.class).get(0).getMessage();
            // Disposing the dialog releases the blocked click.
            d.dispose();
            return message;
        });
        button(panel, GHMessages.LTPAPanel_test).doClick();
        // The message must be a String; the 60 seconds also cover the network round trip of the
        // test.
        return (String) shown.get(60, TimeUnit.SECONDS);
    }

    /** From another thread, waits for a modal dialog to show and runs the action on it on the event thread. */
    private static CompletableFuture<Object> onDialog(Function<JDialog, Object> action) {
        return CompletableFuture.supplyAsync(() -> {
            Object[] result = new Object[1];
            try {
                // Polls every 100 ms for up to 60 seconds. The first showing JDialog found is
                // handled, so only one dialog should be open at a time.
                for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JDialog && w.isShowing()) {
                            // invokeAndWait runs the action on the event thread, where Swing
                            // components must be used. It waits so that the result can be returned
                            // from this thread.
                            SwingUtilities.invokeAndWait(() -> result[0] = action.apply((JDialog) w));
                            return result[0];
                        }
                    }
                }
            } catch (Exception e) {
                // Interruption or a failure in the action completes the future exceptionally, so
                // get in the test throws ExecutionException.
                throw new IllegalStateException(e);
            }
            // Reached only when 60 seconds pass with no dialog showing.
            throw new IllegalStateException("no dialog");
        });
    }

    private static List<String> fields(IdentityResource r) {
        // Gives the fields each type's card edits, in the order the expected lists use; the
        // default branch serves LTPA.
        switch (r.getType()) {
        case USER:
            return List.of(r.getUserSettings().getUsername(), r.getUserSettings().getPassword());
        case CERTIFICATE:
            return List.of(r.getCertificateSettings().getStoreID(), r.getCertificateSettings().getKey());
        case SSH:
            return List.of(r.getSshSettings().getUsername(), r.getSshSettings().getPrivateKeyPath(), r.getSshSettings().getPassphrase());
        case RACF:
            return List.of(r.getRACFSettings().getUsername(), r.getRACFSettings().getPassword(), r.getRACFSettings().getGroupName(),
                    r.getRACFSettings().getApplName());
        default:
            return List.of(r.getLtpaSettings().getUsername(), r.getLtpaSettings().getPassword(), r.getLtpaSettings().getResourceId());
        }
    }

    /**
     * JComboBox exposes its items only by index, so they are copied one at a time.
     */
    private static List<Object> items(JComboBox<?> combo) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < combo.getItemCount(); i++) {
            items.add(combo.getItemAt(i));
        }
        return items;
    }

    private static AbstractButton button(Container c, String text) {
        // Takes the first button anywhere under the container whose text matches exactly; get
        // throws when there is none.
        return all(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    /**
     * Drops components of hidden cards, so list indices count only the current card's components.
     */
    private static <T> List<T> showing(Container c, Class<T> type) {
        List<T> found = all(c, type);
        found.removeIf(t -> !((Component) t).isShowing());
        return found;
    }

    /**
     * Walks the tree depth first, with each parent before its children, so indices follow the
     * order in which components were added.
     */
    private static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }
}
