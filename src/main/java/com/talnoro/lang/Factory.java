/*
 * A no-argument maker of new instances of T.
 */
package com.talnoro.lang;

public interface Factory<T> {
    T newInstance();
}
