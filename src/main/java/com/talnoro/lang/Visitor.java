/*
 * Receives one value of T per call and returns nothing.
 */
package com.talnoro.lang;

public interface Visitor<T> {
    void visit(T t);
}
