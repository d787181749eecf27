/*
 * Tests the key-store editor panel end to end on a live Swing frame. Each test clicks buttons by
 * their message text on the event thread, and a 50 ms timer answers each modal dialog as it
 * appears. Answers are queued before a click and used in dialog order: a File for a file chooser,
 * a String array for the password fields. Option panes take no answer; their message is recorded
 * and they are approved. After applying, the tests reload the written file with the JDK KeyStore
 * API to check aliases and keys, and one test reads /proc/self/fd to check that no handle on the
 * file stays open.
 */
package com.talnoro.ssl.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talnoro.identity.IdentityTemplate;
import com.talnoro.identity.PasswordException;
import com.talnoro.identity.gui.IdentityStoreResourcePanel;
import com.talnoro.security.nls.GHMessages;
import com.talnoro.ssl.KeyIdStore;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the key-store editor as the host builds it, in a window (run under Xvfb). The modal
 * dialogs it opens are answered in turn from {@link #answers}: a File for a file chooser, the
 * passwords for a password dialog; message boxes are recorded in {@link #messages} and answered Yes/OK.
 */
@Timeout(60)
public class KeyIdStorePanelTest {

    /**
     * A fresh directory for each test, holding the key stores, PEM, DER and PKCS#12 files and
     * exported certificates.
     */
    @TempDir
    Path dir;
    /**
     * Answers for the next non-message dialogs, taken front first by answer; if a test queues too
     * few, remove throws NoSuchElementException on the event thread.
     */
    private final Deque<Object> answers = new ArrayDeque<>();
    /**
     * Text of every option pane shown, in order; tests compare the whole list, so they clear it
     * between phases.
     */
    private final List<String> messages = new ArrayList<>();
    /**
     * Dialogs already handed to answer, compared by identity, so a dialog still showing on a later
     * tick is not answered twice.
     */
    private final Set<Window> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * A javax.swing.Timer fires on the event thread, and a modal dialog runs a nested event loop,
     * so the timer keeps ticking while a click is blocked by a dialog; the answer is posted as its
     * own event with invokeLater.
     */
    private final Timer answerer = new Timer(50, e -> {
        for (Window w : Window.getWindows()) {
            // add returns false for a dialog seen before, so only newly showing dialogs are
            // answered.
            if (w instanceof Dialog && w.isShowing() && answered.add(w)) {
                SwingUtilities.invokeLater(() -> answer(w));
            }
        }
    });
    /**
     * Built on the event thread in open; the frame holds the panel so that its components are
     * realised on screen.
     */
    private IdentityStoreResourcePanel panel;
    private JFrame frame;
    /**
     * Static, so the 2048-bit RSA pair is generated on the first test only; it signs every
     * self-signed test certificate and is the private key written to the PEM and PKCS#12 files.
     */
    private static KeyPair pair;

    @BeforeEach
    void open() throws Exception {
        if (pair == null) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            pair = gen.generateKeyPair();
        }
        // Swing components are built on the event thread, and invokeAndWait makes panel and frame
        // set before the timer starts and the test body runs.
        SwingUtilities.invokeAndWait(() -> {
            IdentityTemplate template = new KeyIdTemplate();
            // Gets the panel through the template's GUI factory, with a new store and the temp
            // directory path; the two lambdas pass text through unchanged and turn each uri into a
            // File path handed to the visitor.
            panel = template.createIdentityGUIFactory().createIdentityStorePanel(template.createIdentityStore(), null,
                    dir.toString(), null, text -> text, onPath -> uri -> onPath.visit(new File(uri).getPath()));
            frame = new JFrame();
            frame.add(panel.getPanel());
            frame.pack();
            frame.setVisible(true);
        });
        answerer.start();
    }

    @AfterEach
    void close() {
        // The timer stops first, so no late tick answers a dialog while the frame is disposed or
        // after the test ends.
        answerer.stop();
        frame.dispose();
    }

    @Test
    void newImportRenameExportDeleteApply() throws Exception {
        File jks = dir.resolve("new.jks").toFile();
        // Answers for New, in order: the file to create, then three password pairs. "abc" is too
        // short and "secret12"/"secret13" do not match, each giving one message, so only the third
        // pair is accepted.
        answers.addAll(List.of(jks, new String[] {"abc", "abc"}, new String[] {"secret12", "secret13"},
                new String[] {"secret12", "secret12"}));
        click(GHMessages.KeyIdStorePanel_new);
        assertEquals(List.of(GHMessages.KeyIdStorePanel_keystorePasswordsLessThan6Chars,
                GHMessages.KeyIdStorePanel_passwordDoNotMatch), messages);
        assertEquals(jks.getPath(), panel.getKeyStoreField().getText());

        // Kept because its encoding is compared with the exported file below.
        X509Certificate server = cert("server");
        File pem = pem("pem.crt", cert("pem"), false);
        File der = dir.resolve("der.cer").toFile();
        Files.write(der.toPath(), cert("der").getEncoded());
        // The private key, PEM-encrypted with "keypass", which the import asks for before asking
        // for the matching certificate file.
        File key = pem("server.key", pair.getPrivate(), true);
        File serverCrt = pem("server.crt", server, false);
        File p12 = dir.resolve("client.p12").toFile();
        KeyStore client = KeyStore.getInstance("PKCS12");
        client.load(null, null);
        // A PKCS#12 store with one key entry, "client", whose key password is the same as the
        // store password.
        client.setKeyEntry("client", pair.getPrivate(), "p12pass".toCharArray(), new Certificate[] {cert("client")});
        try (OutputStream out = new FileOutputStream(p12)) {
            client.store(out, "p12pass".toCharArray());
        }
        messages.clear();
        answers.add(pem);
        click(GHMessages.KeyIdStorePanel_importKeyCertificates);
        answers.add(der);
        click(GHMessages.KeyIdStorePanel_importKeyCertificates);
        // The key import takes three dialogs: the key file, its password in a one-field dialog,
        // then the certificate file to pair with it.
        answers.addAll(List.of(key, new String[] {"keypass"}, serverCrt));
        click(GHMessages.KeyIdStorePanel_importKeyCertificates);
        answers.addAll(List.of(p12, new String[] {"p12pass"}));
        click(GHMessages.KeyIdStorePanel_importKeyCertificates);
        // One message per import: a count of 1 certificate for the PEM and DER files, alias
        // "server" for the key pair, and the counts 0 and 1 for the PKCS#12 file.
        assertEquals(List.of(MessageFormat.format(GHMessages.KeyIdStorePanel_importedCertificatesFrom, 1, pem),
                MessageFormat.format(GHMessages.KeyIdStorePanel_importedCertificatesFrom, 1, der),
                MessageFormat.format(GHMessages.KeyIdStorePanel_importedKeyAndCorrespondingCertificateWithAliasFromName, "server", key),
                MessageFormat.format(GHMessages.KeyIdStorePanel_importedCertificatesAndKeys, 0, 1, p12)), messages);

        // The first JTable found lists the store's entries, one row per alias in column 0.
        JTable table = find(panel.getPanel(), JTable.class).get(0);
        // Rows are in import order here (PEM certificate, DER certificate, server, client). Row 1
        // is renamed to "der" through its cell editor, then row 2, the server key, is selected for
        // export.
        SwingUtilities.invokeAndWait(() -> {
            table.setRowSelectionInterval(1, 1);
            table.editCellAt(1, 0);
            ((JTextField) table.getEditorComponent()).setText("der");
            table.getCellEditor().stopCellEditing();
            table.setRowSelectionInterval(2, 2);
        });
        // The path has no extension, yet the assertion reads server.cer, so the export adds ".cer"
        // and writes the certificate's DER bytes.
        answers.add(dir.resolve("server").toFile());
        click(GHMessages.KeyIdStorePanel_exportCertificate);
        assertArrayEquals(server.getEncoded(), Files.readAllBytes(dir.resolve("server.cer")));

        // Row 0, the PEM certificate, is deleted; any confirmation box is answered Yes by the
        // timer.
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
        click(GHMessages.KeyIdStorePanel_delete);
        assertEquals(List.of("der", "server", "client"), List.of(table.getValueAt(0, 0), table.getValueAt(1, 0), table.getValueAt(2, 0)));
        // applyChanges writes the store to the jks file and is run on the event thread, as a
        // button action would be.
        SwingUtilities.invokeAndWait(panel::applyChanges);

        // Reloading with the JDK JKS loader checks that the file is a JKS store under password
        // "secret12" and holds the three remaining aliases.
        KeyStore saved = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(jks)) {
            saved.load(in, "secret12".toCharArray());
        }
        assertEquals(new TreeSet<>(List.of("client", "der", "server")), new TreeSet<>(Collections.list(saved.aliases())));
        // Both imported keys open with the store password, not with "keypass" or "p12pass", their
        // source passwords.
        assertNotNull(saved.getKey("server", "secret12".toCharArray()));
        assertNotNull(saved.getKey("client", "secret12".toCharArray()));
    }

    @Test
    void selectRefusesWrongPasswordAndImportRefusesOtherFiles() throws Exception {
        File jks = keyStore("old.jks", "JKS");
        // The file, then a wrong password (reported, then asked again), then the right one.
        answers.addAll(List.of(jks, new String[] {"wrong12"}, new String[] {"secret12"}));
        click(GHMessages.KeyIdStorePanel_selectBtn);
        // The recorded message is the JDK JKS loader's exception text, shown unchanged.
        assertEquals(List.of("Keystore was tampered with, or password was incorrect"), messages);
        JTable table = find(panel.getPanel(), JTable.class).get(0);
        // After the correct password, the store's one trusted entry "ca" is listed.
        assertEquals(1, table.getRowCount());
        assertEquals("ca", table.getValueAt(0, 0));

        File text = dir.resolve("notes.txt").toFile();
        Files.writeString(text.toPath(), "no key here");
        messages.clear();
        answers.add(text);
        click(GHMessages.KeyIdStorePanel_importKeyCertificates);
        // A plain text file is refused with exactly one message naming the file.
        assertEquals(List.of(MessageFormat.format(GHMessages.KeyIdStorePanel_unableToImport, text)), messages);
    }

    @Test
    void selectAndApplyLeaveNoFileOpenAndApplyReportsAFailedWrite() throws Exception {
        File jks = keyStore("old.jks", "JKS");
        answers.addAll(List.of(jks, new String[] {"secret12"}));
        click(GHMessages.KeyIdStorePanel_selectBtn);
        // No descriptor of this process points at the store file after select, nor after apply
        // below.
        assertEquals(List.of(), openDescriptors(jks));
        SwingUtilities.invokeAndWait(panel::applyChanges);
        assertEquals(List.of(), openDescriptors(jks));

        // Replacing the file with a directory of the same name makes the write in apply fail.
        Files.delete(jks.toPath());
        Files.createDirectory(jks.toPath());
        // invokeAndWait wraps what the event thread threw in InvocationTargetException. That cause
        // wraps in turn the FileNotFoundException raised when a directory is opened for writing.
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> SwingUtilities.invokeAndWait(panel::applyChanges));
        assertInstanceOf(FileNotFoundException.class, e.getCause().getCause());
    }

    /**
     * The store is read as PKCS#12 although its name ends in .jks.
     */
    @Test
    void pkcs12KeyStoreWithWrongPasswordIsAskedAgainAndMissingFileRefused() throws Exception {
        // keytool writes PKCS#12 by default, whatever the file is called.
        File jks = keyStore("keytool.jks", "PKCS12");
        answers.addAll(List.of(jks, new String[] {"wrong12"}, new String[] {"secret12"}));
        click(GHMessages.KeyIdStorePanel_selectBtn);
        // This is the PKCS#12 loader's wording, unlike the JKS message in the earlier test, so the
        // content decided the type.
        assertEquals(List.of("keystore password was incorrect"), messages);
        JTable table = find(panel.getPanel(), JTable.class).get(0);
        assertEquals(1, table.getRowCount());
        assertEquals("ca", table.getValueAt(0, 0));

        // Building a KeyIdStore directly on a missing file fails with PasswordException.
        assertThrows(PasswordException.class, () -> new KeyIdStore(dir.resolve("gone.jks").toString(), "secret12", false, null));
    }

    /** A key store of the given type holding one trusted certificate "ca", password "secret12". */
    private File keyStore(String name, String type) throws Exception {
        File f = dir.resolve(name).toFile();
        KeyStore ks = KeyStore.getInstance(type);
        // load(null, null) starts an empty store, which must happen before entries can be set.
        ks.load(null, null);
        ks.setCertificateEntry("ca", cert("ca"));
        try (OutputStream out = new FileOutputStream(f)) {
            ks.store(out, "secret12".toCharArray());
        }
        return f;
    }

    /** The descriptors this process holds open on the file, as Linux lists them. */
    private static List<Path> openDescriptors(File f) throws IOException {
        // The real path matches the absolute, resolved targets that the /proc links point to.
        Path file = f.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.map(fd -> {
                try {
                    // Each entry in /proc/self/fd is a symbolic link to whatever that descriptor
                    // refers to.
                    return Files.readSymbolicLink(fd);
                } catch (IOException e) {
                    // A link that cannot be read, such as a descriptor closed after listing, falls
                    // back to its own path, which never equals the file.
                    return fd;
                }
            }).filter(file::equals).collect(Collectors.toList());
        }
    }

    @Test
    void renamingToAnAliasInUseKeepsBothEntries() throws Exception {
        File jks = dir.resolve("two.jks").toFile();
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        ks.setCertificateEntry("one", cert("one"));
        ks.setCertificateEntry("two", cert("two"));
        try (OutputStream out = new FileOutputStream(jks)) {
            ks.store(out, "secret12".toCharArray());
        }
        answers.addAll(List.of(jks, new String[] {"secret12"}));
        click(GHMessages.KeyIdStorePanel_selectBtn);
        JTable table = find(panel.getPanel(), JTable.class).get(0);
        // Whichever alias the panel lists first; row 1 is renamed to it.
        String other = (String) table.getValueAt(0, 0);
        SwingUtilities.invokeAndWait(() -> {
            table.setRowSelectionInterval(1, 1);
            table.editCellAt(1, 0);
            ((JTextField) table.getEditorComponent()).setText(other);
            // committed as a click on another row does, not by Enter
            table.getCellEditor().stopCellEditing();
        });
        SwingUtilities.invokeAndWait(panel::applyChanges);
        KeyStore saved = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(jks)) {
            saved.load(in, "secret12".toCharArray());
        }
        assertEquals(new TreeSet<>(List.of("one", "two")), new TreeSet<>(Collections.list(saved.aliases())));
        // Exactly one message, naming the alias that was already in use.
        assertEquals(List.of(MessageFormat.format(GHMessages.KeyIdStorePanel_keyEntryWithAliasExists, other)), messages);
        assertEquals(new TreeSet<>(List.of("one", "two")), new TreeSet<>(List.of(table.getValueAt(0, 0), table.getValueAt(1, 0))));
    }

    /**
     * Clicks, on the event thread, the first JButton in the panel whose text is exactly this, and
     * throws if none is found. A modal dialog opened by the action blocks the click until the
     * timer answers it.
     */
    private void click(String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(panel.getPanel(), JButton.class).stream()
                .filter(b -> text.equals(b.getText())).findFirst().orElseThrow().doClick());
    }

    /**
     * Option panes are recorded and approved without using the queue. Any other dialog takes the
     * next answer, used as a chooser's file or as the password fields' texts, and then OK is
     * clicked.
     */
    private void answer(Window w) {
        List<JOptionPane> panes = find(w, JOptionPane.class);
        if (!panes.isEmpty()) {
            messages.add(String.valueOf(panes.get(0).getMessage()));
            // YES_OPTION and OK_OPTION are both 0, so this approves confirmations and plain
            // messages alike; setting the value closes the pane's dialog.
            panes.get(0).setValue(JOptionPane.YES_OPTION);
            return;
        }
        // Taken before the type checks, so each non-message dialog uses exactly one answer.
        Object answer = answers.remove();
        List<JFileChooser> choosers = find(w, JFileChooser.class);
        if (!choosers.isEmpty()) {
            choosers.get(0).setSelectedFile((File) answer);
            choosers.get(0).approveSelection();
            return;
        }
        List<JPasswordField> fields = find(w, JPasswordField.class);
        for (int i = 0; i < fields.size(); i++) {
            // Field i gets element i, so the array needs at least as many strings as the dialog
            // has password fields.
            fields.get(i).setText(((String[]) answer)[i]);
        }
        // The OK button is matched by the look-and-feel's OK label, so the match follows the
        // current locale's text.
        find(w, JButton.class).stream().filter(b -> UIManager.getString("OptionPane.okButtonText").equals(b.getText()))
                .findFirst().orElseThrow().doClick();
    }

    /**
     * Collects c and every descendant of the given type depth first, in component order, showing
     * or not; index 0 is the first match in that order.
     */
    private static <T> List<T> find(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c)) {
            found.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    /**
     * Self-signed, with subject and issuer CN=cn, signed with the shared pair, valid from one day
     * before now to one day after (86400000 ms is 24 hours); the current time in milliseconds is
     * the serial number.
     */
    private static X509Certificate cert(String cn) throws Exception {
        X500Name dn = new X500Name("CN=" + cn);
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 86400000L), dn, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
    }

    /** Writes a certificate, or a private key as PKCS#1 PEM, encrypted with "keypass" when asked. */
    private File pem(String name, Object o, boolean encrypt) throws Exception {
        File f = dir.resolve(name).toFile();
        try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(f))) {
            // JcaPEMWriter chooses the PEM block type from the object, and a null encryptor writes
            // it unencrypted.
            w.writeObject(o, encrypt ? new JcePEMEncryptorBuilder("AES-128-CBC").build("keypass".toCharArray()) : null);
        }
        return f;
    }
}
