package com.talnoro.lang;

/**
 * A {@link Provider} that a host hands in; it serves wherever a plain provider is expected.
 */
public interface ProviderWithParam<T> extends Provider<T> {
}
