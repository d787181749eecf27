package com.talnoro.utils.genericGUI;

public interface CompletenessContributionListener {

    /**
     * The result of the contribution's canComplete may have changed.
     */
    void contributionChanged(CompletenessContribution source);
}
