/*
 * Immutable pair of two values, either of which may be null, whose equality and hash both depend
 * on both values together.
 */
package com.talnoro.utils;

import java.util.Objects;

public class PairValue<A, B> {

    private final A first;
    private final B second;

    public PairValue(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        // Any PairValue with equal elements is equal, whatever its type arguments, because
        // generics are erased at run time.
        if (!(o instanceof PairValue)) {
            return false;
        }
        PairValue<?, ?> other = (PairValue<?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
