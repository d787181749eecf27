/*
 * Supplies list cell renderers for key store combo items. The NEW sentinel shows a localized
 * "New…" text, the DEFAULT sentinel shows the text each renderer was built with, and other items
 * show their own render string. The chosen string is then passed to a plain
 * DefaultListCellRenderer for colours and selection display.
 */
package com.talnoro.ssl.gui;

import com.talnoro.security.nls.GHMessages;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class KeyStoreComboBoxRenderers {

  public static final ListCellRenderer<KeyStoreComboBoxItem> SERVER_IDENTITY_RENDERER = new KeyStoreComboBoxRenderer(GHMessages.KeyStoreComboBoxRenderers_Generated);

  /**
   * The client identity and trust-none renderers use the same "None" text but are separate
   * instances.
   */
  public static final ListCellRenderer<KeyStoreComboBoxItem> CLIENT_IDENTITY_RENDERER = new KeyStoreComboBoxRenderer(GHMessages.KeyStoreComboBoxRenderers_None);

  public static final ListCellRenderer<KeyStoreComboBoxItem> TRUST_RENDERER = new KeyStoreComboBoxRenderer(GHMessages.KeyStoreComboBoxRenderers_TrustAll);

  public static final ListCellRenderer<KeyStoreComboBoxItem> TRUST_NONE_RENDERER = new KeyStoreComboBoxRenderer(GHMessages.KeyStoreComboBoxRenderers_None);

  static class KeyStoreComboBoxRenderer implements ListCellRenderer<KeyStoreComboBoxItem> {

    private final String defaultText;
    /**
     * A single delegate is reused for every cell this renderer draws.
     */
    private final DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

    KeyStoreComboBoxRenderer(final String defaultText) {
      this.defaultText = defaultText;
    }

    @Override
    public Component getListCellRendererComponent( final JList<? extends KeyStoreComboBoxItem> list, final KeyStoreComboBoxItem ksValue, final int index, final boolean isSelected, final boolean cellHasFocus )
    {
      String text;
      // A null value, such as an empty selection, is shown as an empty string.
      if( ksValue == null ) {
        text = "";
      } else {
        // The render string is computed first and then replaced for the two sentinel items, which
        // are matched by identity rather than equals.
        text = ksValue.getRenderString();
        if( ksValue == KeyStoreComboBoxItem.NEW ) {
          text = GHMessages.KeyStoreComboBoxRenderers_New_ellipsis;
        } else if( ksValue == KeyStoreComboBoxItem.DEFAULT ) {
          text = defaultText;
        }
      }

      return defaultRenderer.getListCellRendererComponent( list, text, index, isSelected, cellHasFocus );
    }
  }
}
