package com.talnoro.problems;

/**
 * Marks a class whose work can end in a {@link Problem}.
 */
public interface ProblemSource {
}
