/*
 * Drives SSLConfigPanel in a visible JFrame by clicking its checkboxes and picking combo-box
 * items, then checks what getSslConfig returns. The identity stores the combos list come from
 * SslPanelTest.registerStores, which runs once for the class into a shared temporary directory;
 * they are removed after all tests, and SslPanelTest.AM is given to every panel before use. The
 * first test round-trips the edited SSLConfig through a SimpleXMLConfig into a fresh panel. The
 * second checks that opening a combo's popup, which refills its list, keeps the chosen item, and
 * that an empty store list yields no store id.
 */
package com.talnoro.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.identity.IdentityStoreResource;
import com.talnoro.ssl.gui.SslPanelTest;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the legacy SSL editor in a window, as a user would (run under Xvfb). */
class SSLConfigPanelTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void register() throws Exception {
        SslPanelTest.registerStores(dir);
    }

    @AfterAll
    static void unregister() {
        SslPanelTest.unregisterStores();
    }

    @Test
    void editsAnSslConfigThatRestoresIntoTheSameChoices() throws Exception {
        SSLConfigPanel panel = new SSLConfigPanel();
        JFrame frame = show(panel);
        try {
            // The expected values are all true, so each box must start unchecked. A click on a
            // disabled box does nothing, so SSL is switched on before the boxes that depend on it.
            panel.getJcbEnableSSL().doClick();
            panel.getjchSpecifyProvided().doClick();
            panel.getjchPerformAuthentication().doClick();
            panel.getjchSpecifyTrusted().doClick();
            panel.getjchVerifyCertificates().doClick();
            // choose opens the popup first, so the combo lists the registered stores before the
            // item is selected.
            choose(panel.getProvidedCertPanel().getStoreComboBox(), "ssl.server");
            JComboBox<?> keys = panel.getProvidedCertPanel().getKeyComboBox();
            // The key combo lists only the key entries of ssl.server, two here, and not its
            // certificate entry.
            assertEquals(2, keys.getItemCount(), "the store's keys, not its certificate");
            keys.setSelectedItem("second");
            choose(panel.getJcbTrustedStore(), "ssl.trust");

            // Order matches fields(): five flags, then the provided store id, the key alias and
            // the trusted store id.
            List<Object> expected = List.of(true, true, true, true, true, "ssl.server", "second", "ssl.trust");
            SSLConfig value = panel.getSslConfig();
            assertEquals(expected, fields(value));
            // saveState, then restoreState through a SimpleXMLConfig, then setSslConfig on a new
            // panel must give back the same eight values, so the panel can reopen what it saved.
            Config config = new SimpleXMLConfig();
            value.saveState(config);
            SSLConfig restored = new SSLConfig();
            restored.restoreState(config);
            SSLConfigPanel reopened = new SSLConfigPanel();
            reopened.setAuthenticationManager(SslPanelTest.AM);
            reopened.setSslConfig(restored);
            assertEquals(expected, fields(reopened.getSslConfig()));

            // the trusted store and certificate check apply only while authenticating
            assertTrue(panel.getJcbTrustedStore().isEnabled());
            panel.getjchPerformAuthentication().doClick();
            assertFalse(panel.getJcbTrustedStore().isEnabled() || panel.getjchVerifyCertificates().isEnabled());
        } finally {
            // Disposed in finally so a failed assertion leaves no window open for later tests.
            frame.dispose();
        }
    }

    @Test
    void keepsTheChosenStoresWhenTheirPopupsOpenAndSavesNoPlaceholder() throws Exception {
        SSLConfigPanel panel = new SSLConfigPanel();
        JFrame frame = show(panel);
        Map<String, IdentityStoreResource> stores = new LinkedHashMap<>();
        Map<String, String> renders = new LinkedHashMap<>();
        try {
            JComboBox<?> trusted = panel.getJcbTrustedStore();
            // Takes whichever store is at index 1 rather than a fixed id.
            String second = (String) trusted.getItemAt(1);
            SSLConfig loaded = new SSLConfig();
            loaded.setUseSsl(true);
            loaded.setPerformAuthentication(true);
            loaded.setTrustedCertificate(true);
            loaded.setTrustedIdentityStore(second);
            panel.setSslConfig(loaded);
            // Opening the popup refills the list; the check below shows that the refill keeps the
            // store loaded through setSslConfig.
            trusted.showPopup();
            trusted.hidePopup();
            assertEquals(second, panel.getSslConfig().getTrustedIdentityStore());
            // so do the provided store and its key when the store popup opens
            JComboBox<?> provided = panel.getProvidedCertPanel().getStoreComboBox();
            JComboBox<?> keys = panel.getProvidedCertPanel().getKeyComboBox();
            choose(provided, "ssl.server");
            // Index 1 is the second key, so the check also fails if refilling resets the key combo
            // to its first entry.
            keys.setSelectedIndex(1);
            Object key = keys.getSelectedItem();
            provided.showPopup();
            provided.hidePopup();
            assertEquals(List.of("ssl.server", key), List.of(provided.getSelectedItem(), keys.getSelectedItem()));

            // with no identity stores the combo shows its message, which is no store id
            SslPanelTest.AM.getIdentityStoreIds().forEachRemaining(id -> stores.put(id, SslPanelTest.AM.getIdentityStore(id)));
            stores.keySet().forEach(id -> renders.put(id, SslPanelTest.AM.getRenderingString(id)));
            stores.keySet().forEach(SslPanelTest.AM::removeIdentityStore);
            SSLConfigPanel empty = new SSLConfigPanel();
            empty.setAuthenticationManager(SslPanelTest.AM);
            empty.setUseSSL(true);
            // With no stores the trusted combo shows only its message, and getSslConfig must give
            // null rather than that message as a store id.
            assertNull(empty.getSslConfig().getTrustedIdentityStore());
        } finally {
            // Puts the stores back under their old ids and rendering strings even if an assertion
            // failed.
            stores.forEach((id, store) -> SslPanelTest.AM.addIdentityStore(id, store, renders.get(id)));
            frame.dispose();
        }
    }

    /** Gives the panel the manager with the test stores and shows it in a window. */
    private static JFrame show(SSLConfigPanel panel) {
        panel.setAuthenticationManager(SslPanelTest.AM);
        JFrame frame = new JFrame();
        frame.add(panel);
        frame.pack();
        frame.setVisible(true);
        return frame;
    }

    /** Opens the popup, which refills the list, picks the item and closes it. */
    private static void choose(JComboBox<?> box, String item) {
        box.showPopup();
        box.setSelectedItem(item);
        box.hidePopup();
    }

    /**
     * Arrays.asList is used because List.of rejects null, and any of the three ids may be null;
     * one list comparison then reports every differing value at once.
     */
    private static List<Object> fields(SSLConfig c) {
        return Arrays.asList(c.isUseSsl(), c.isProvidedCertificate(), c.isPerformAuthentication(), c.isTrustedCertificate(), c.isVerifyCerts(),
                c.getCertificateSettings().getStoreID(), c.getCertificateSettings().getKey(), c.getTrustedIdentityStore());
    }
}
