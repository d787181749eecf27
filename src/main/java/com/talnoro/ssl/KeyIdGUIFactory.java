/*
 * Supplies the GUI panel for key identity stores by passing every argument unchanged to a new
 * KeyIdStorePanel.
 */
package com.talnoro.ssl;

import com.talnoro.identity.IdentityGUIFactory;
import com.talnoro.identity.IdentityStoreResource;
import com.talnoro.identity.gui.IdentityStoreResourcePanel;
import com.talnoro.lang.Visitor;
import com.google.common.base.Function;

import java.net.URI;

public class KeyIdGUIFactory implements IdentityGUIFactory {

	public IdentityStoreResourcePanel createIdentityStorePanel(IdentityStoreResource identityStore, String url, String projectRootPath, String password, Function<String, String> tagResolver, Function<Visitor<String>, Visitor<URI>> projectRelativizer) {
		// The cast requires a KeyIdStore; any other IdentityStoreResource throws
		// ClassCastException.
		return new KeyIdStorePanel((KeyIdStore) identityStore, url, projectRootPath, password, tagResolver, projectRelativizer);
	}

}
