/*
 * Keeps listeners in the order they were added and relays each change notice to all of them. A
 * listener added twice is notified twice.
 */
package com.talnoro.utils.genericGUI;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CompletenessListenerSupport {

    /**
     * The copy-on-write list lets a listener add or remove listeners during notifyListeners
     * without a ConcurrentModificationException; that pass still sees the old list.
     */
    private final List<CompletenessContributionListener> listeners = new CopyOnWriteArrayList<>();

    public void addCompleteAbleListener(CompletenessContributionListener l) {
        listeners.add(l);
    }

    public void removeComplateableListener(CompletenessContributionListener l) {
        listeners.remove(l);
    }

    public void notifyListeners(CompletenessContribution source) {
        for (CompletenessContributionListener l : listeners) {
            l.contributionChanged(source);
        }
    }

    public void removeAllListeners() {
        listeners.clear();
    }
}
