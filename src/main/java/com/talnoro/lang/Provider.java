/*
 * Supplies a value of T on each request.
 */
package com.talnoro.lang;

public interface Provider<T> {
    T get();
}
