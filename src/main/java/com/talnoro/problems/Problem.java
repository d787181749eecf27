/*
 * Carries a failure's report text; toString returns that same text, so a Problem prints as its
 * report.
 */
package com.talnoro.problems;

/**
 * A failure described for the user.
 */
public class Problem {

    private final String report;

    public Problem(String report) {
        this.report = report;
    }

    public String getReport() {
        return report;
    }

    @Override
    public String toString() {
        return report;
    }
}
