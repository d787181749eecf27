/*
 * Builds Swing combo boxes that list key stores, each backed by a model from the supplied factory
 * and drawn by a renderer picked by the caller. Every public method goes through create, which
 * wraps the model in an ExpectedValueComboBox along with a message for a store that is no longer
 * available. It also attaches a popup listener. That listener records the selection when the popup
 * opens. After the popup closes, if the NEW item is selected, it asks the editor launcher for a
 * new identity store. On success it refreshes every key store model through the factory and
 * selects the new id; otherwise it puts back the selection it recorded.
 */
package com.talnoro.ssl.gui;

import com.talnoro.security.nls.GHMessages;

import java.awt.Component;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.commons.lang.StringUtils;

public class KeyStoreComboBoxFactory
{

  /**
   * The trust, trust-none, server identity and client identity variants all show both the default
   * and the new item. They differ only in the shared renderer, which decides the label of the
   * default item.
   */
  public static JComboBox<KeyStoreComboBoxItem> createTrustComboBox( final ComboBoxModelFactory factory, final IdentityStoreEditorLaucher editorManager )
  {
    final JComboBox<KeyStoreComboBoxItem> ret = create(factory, editorManager, true, true );
    ret.setRenderer( KeyStoreComboBoxRenderers.TRUST_RENDERER );
    return ret;
  }

  public static JComboBox<KeyStoreComboBoxItem> createTrustNoneComboBox( final ComboBoxModelFactory factory, final IdentityStoreEditorLaucher editorManager )
  {
    final JComboBox<KeyStoreComboBoxItem> ret = create(factory, editorManager, true, true );
    ret.setRenderer( KeyStoreComboBoxRenderers.TRUST_NONE_RENDERER );
    return ret;
  }
  
  public static JComboBox<KeyStoreComboBoxItem> createServerIdentityComboBox( final ComboBoxModelFactory factory, final IdentityStoreEditorLaucher editorManager )
  {
    final JComboBox<KeyStoreComboBoxItem> ret = create(factory, editorManager, true, true );
    ret.setRenderer( KeyStoreComboBoxRenderers.SERVER_IDENTITY_RENDERER );
    return ret;
  }
  
  public static JComboBox<KeyStoreComboBoxItem> createClientIdentityComboBox( final ComboBoxModelFactory factory, final IdentityStoreEditorLaucher editorManager )
  {
    final JComboBox<KeyStoreComboBoxItem> ret = create(factory, editorManager, true, true );
    ret.setRenderer( KeyStoreComboBoxRenderers.CLIENT_IDENTITY_RENDERER );
    return ret;
  }

  
  /**
   * The default item is shown only when defaultText is not blank, so null, empty or
   * whitespace-only text hides it; the same text labels that item in the renderer.
   */
  public static JComboBox<KeyStoreComboBoxItem> createComboBox( final ComboBoxModelFactory factory, final IdentityStoreEditorLaucher editorManager, final String defaultText, final boolean showNew )
  {
    final JComboBox<KeyStoreComboBoxItem> ret = create(factory, editorManager, StringUtils.isNotBlank( defaultText ), showNew );
    ret.setRenderer(new KeyStoreComboBoxRenderers.KeyStoreComboBoxRenderer( defaultText ) );
    return ret;
  }

  private static JComboBox<KeyStoreComboBoxItem> create( final ComboBoxModelFactory factory, 
      final IdentityStoreEditorLaucher editorManager, boolean showDefault, boolean showNew )
  {
    final ComboBoxModel<KeyStoreComboBoxItem> model = factory.createKeyStoreComboBoxModel(showDefault, showNew);
    
    final JComboBox<KeyStoreComboBoxItem> ret = new ExpectedValueComboBox<>(model, GHMessages.KeyStoreComboBoxFactory_storeNoLongerAvailable);
    
    ret.addPopupMenuListener( new PopupMenuListener()
    {
      // The selection as it was when the popup opened; it is restored if creating a new store
      // yields no id.
      private KeyStoreComboBoxItem currentItem;

      @Override
      public void popupMenuWillBecomeVisible( PopupMenuEvent e )
      {
        currentItem = (KeyStoreComboBoxItem) ret.getSelectedItem();
      }

      @Override
      public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
      {
        // defer until the popup has closed, and only act while the window is still showing
        SwingUtilities.invokeLater( new Runnable()
        {
          @Override
          public void run()
          {
            // This runs on the event thread after the popup has closed, so the selection read in
            // doNew is the final choice.
            final Component c = SwingUtilities.getRoot( ret );
            if (c != null && c.isVisible())
            {
              doNew();
            }
          }

        } );

      }

      // Acts only when the sentinel NEW item, compared by identity, is the current selection.
      final void doNew()
      {
        if( ret.getSelectedItem() == KeyStoreComboBoxItem.NEW )
        {
          final String newId = editorManager.newIdentityStore();
          if( newId != null )
          {
            // The models are refreshed first so that this box's model holds the new store before
            // it is selected by its id.
            factory.updateAllKeyStoreModels();
            ret.setSelectedItem( KeyStoreComboBoxItem.create( newId, null));
          }
          else
          {
            // A null id from the launcher means no store was created, so the NEW item is replaced
            // by the earlier choice.
            ret.setSelectedItem( currentItem );
          }
        }
      }

      @Override
      public void popupMenuCanceled( PopupMenuEvent e )
      {
         // do nothing
      }
      
    });
    return ret;
  }
 
}
