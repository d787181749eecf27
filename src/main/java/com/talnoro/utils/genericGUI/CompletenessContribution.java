package com.talnoro.utils.genericGUI;

/**
 * A part of a {@link CompletenessDialog} that decides whether the dialog may complete.
 */
public interface CompletenessContribution {

    boolean canComplete();

    /**
     * @return a reason not to complete, shown to the user, or null for none.
     */
    String vetoComplete();

    void addCompleteableListener(CompletenessContributionListener l);

    void removeCompleteableListener(CompletenessContributionListener l);

    /**
     * Called when the dialog closes.
     */
    void dispose();

    void focusContribution();
}
