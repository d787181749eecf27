package com.talnoro.config;

/**
 * An object that writes its state into a {@link Config} and reads it back.
 */
public interface ConfigSerializable {

    void saveState(Config config);

    void restoreState(Config config);
}
