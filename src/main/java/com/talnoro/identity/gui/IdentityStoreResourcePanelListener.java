package com.talnoro.identity.gui;

/**
 * Identity Store Panel listener - closely mirrors the resource listener.
 * However this is a panel that is closely related to the Identity Resource
 * but for the case of an identity store resource this is a change in panel 
 * that reflects this.  This allows non-Eclipse users to listen for changes 
 * to the identity store and react to this event.
 *
 */
public interface IdentityStoreResourcePanelListener {
    
    /**
     * Called when an event in the Identity Resource is detected.
     * 
     * @param event event associated with the change notification
     */
    public void onIdentityStorePanelEvent(IdentityStoreResourcePanelEvent event);
}
