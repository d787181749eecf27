package com.talnoro.identity.gui;

import com.talnoro.identity.IdentityStoreResource;

import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * An interface to represent the graphical configuration panel from which the user can configure an identity
 * store resource.  This will have:
 * <ul>
 * 	<li>A panel with identity store details entry fields</li>
 *  <li>References to the Password and Key store fields in the panel</li>
 * </ul>
 *
 */
public interface IdentityStoreResourcePanel {

	/**
	 * Adds an IdentityStoreResourcePanelListener to this IdentityStoreResourcePanel.
	 *
	 * @param  panelListener The IdentityStoreResourcePanelListener to add as a listener.
	 *
	 */
	public void addIdentityStorePanelListener(IdentityStoreResourcePanelListener panelListener);

	/**
	 * Removes an IdentityStoreResourcePanelListener from this IdentityStoreResourcePanel.
	 *
	 * @param  panelListener The IdentityStoreResourcePanelListener to remove.
	 *
	 */
	public void removeIdentityStorePanelListener(IdentityStoreResourcePanelListener panelListener);

	/**
	 * Returns the panel itself.
	 *
	 * @return JPanel which represents the GUI.
	 */
	public JPanel getPanel();

	/**
	 * Sets up the panel.
	 *
	 * @param storeResource The identity store resource configuration.
	 */
	public void setUpPanel(IdentityStoreResource storeResource);

	/**
	 * Apply the changes made in the panel directly to the underlying
	 * identity store resource resource.
	 *
	 * @return The updated Identity Store Resource
	 */
	public IdentityStoreResource applyChanges();

	/**
	 * Gets the Password Field contained within the Panel for use by listeners should they require
	 * either to listen and react to the field, or to get the text value.
	 *
	 * @return JPasswordField Returns the password field which allows a listener to acquire the value
	 * and to react to changes in it.
	 */
	public JPasswordField getPasswordField();

	/**
	 * Gets the Key Store field contained within the Panel for use by listeners should they require
	 * either to listen and react to the field, or to get the text value.
	 *
	 * @return JTextField The key store field which allows a listener to acquire the value
	 * and react to change in it.
	 */
	public JTextField getKeyStoreField();
}
