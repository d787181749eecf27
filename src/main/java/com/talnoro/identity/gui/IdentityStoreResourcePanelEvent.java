package com.talnoro.identity.gui;

/**
 * Event for a change in an IdentityStoreResourcePanelEditor - e.g. when a user
 * has changed the panel but not yet closed it.
 *
 *
 */
public class IdentityStoreResourcePanelEvent {

	/** The contents of the panel have changed, but not the underlying resource definition */
	public static final int CONTENTS_CHANGED = 2;

	/**
	 * Default Constructor
	 *
	 * @param source The source object for the event.
	 * @param identifier One of these event types:
	 * <P>
	 * <ul>
	 * <li> IdentityStoreResourcePanelEvent#CONTENTS_CHANGED - when the panel contents have changed,
	 *         but not the underlying identity store resource definition.
	 * </ul>
	 */
	public IdentityStoreResourcePanelEvent(final Object source, final int identifier) {
	}

}
