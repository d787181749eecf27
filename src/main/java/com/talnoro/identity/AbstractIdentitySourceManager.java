/*
 * Keeps identity sources and their rendering strings in two maps that share the same ids. Every
 * method locks identitySources, so the two maps change together. Readers receive unmodifiable
 * copies, so later changes do not show through them and callers cannot alter the stored data.
 */
package com.talnoro.identity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractIdentitySourceManager<T> implements IdentitySourceManager<T> {
	/**
	 * This map is also the lock that guards renderingStrings.
	 */
	private final Map<String, T> identitySources = new HashMap<String, T>();
	private final Map<String, String> renderingStrings = new HashMap<String, String>();

	@Override
	public final Iterator<T> getIdentitySources() {
		synchronized (identitySources) {
			// Copying inside the lock lets the caller iterate outside it without risking
			// ConcurrentModificationException.
			Collection<T> ret = new ArrayList<T>(identitySources.size());
			ret.addAll(identitySources.values());
			return Collections.unmodifiableCollection(ret).iterator();
		}
	}

	@Override
	public final T getIdentitySource( String id ) {
		synchronized (identitySources) {
			return identitySources.get(id);
		}
	}

	@Override
	public final void removeIdentitySource( String id ) {
		synchronized (identitySources) {
			identitySources.remove(id);
			renderingStrings.remove(id);
		}
	}

	@Override
	public final void setIdentitySource( String id, String renderingString, T authenticationSource ) {
		synchronized (identitySources) {
			// Only the first source stored under an id is kept, while the rendering string is
			// always overwritten. For example, set("a","A",s1) followed by set("a","B",s2) leaves
			// source s1 with text "B". To replace the source, call removeIdentitySource first.
			if (!identitySources.containsKey(id)) {
				identitySources.put(id, authenticationSource);
			}
			renderingStrings.put(id, renderingString);
		}
	}

	@Override
	public final String getRenderingString( String id ) {
		synchronized (identitySources) {
			return renderingStrings.get(id);
		}
	}

	@Override
	public final Iterator<String> getResourceIDs() {
		synchronized (identitySources) {
			Collection<String> ret = new ArrayList<String>(identitySources.size());
			ret.addAll(identitySources.keySet());
			return Collections.unmodifiableCollection(ret).iterator();
		}
	}

	@Override
	public final Map<String, String> getIdsToRenderText() {
		synchronized (identitySources) {
			Map<String, String> ret = new HashMap<String, String>();
			ret.putAll(renderingStrings);
			return Collections.unmodifiableMap(ret);
		}

	}

}
