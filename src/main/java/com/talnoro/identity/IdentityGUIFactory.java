/*
 * Declares one factory method that builds a panel for an identity store resource from three name
 * strings and two conversion functions.
 */
package com.talnoro.identity;

import com.talnoro.identity.gui.IdentityStoreResourcePanel;
import com.talnoro.lang.Visitor;
import com.google.common.base.Function;

import java.net.URI;

public interface IdentityGUIFactory {
    IdentityStoreResourcePanel createIdentityStorePanel(IdentityStoreResource resource, String targetPanelName, String taggedName, String typeName, Function<String, String> resolver, Function<Visitor<String>, Visitor<URI>> uriResolver);
}
