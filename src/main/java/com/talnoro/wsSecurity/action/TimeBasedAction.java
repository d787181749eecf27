/*
 * Base for time-based actions: it adds a millis flag, defaulting to false, that saveState writes
 * into the config.
 */
package com.talnoro.wsSecurity.action;

import com.talnoro.config.Config;

public abstract class TimeBasedAction extends SecurityAction {

    private boolean millis;

    protected TimeBasedAction(Type type) {
        super(type);
    }
    
    public void setMillis(boolean millis) {
        this.millis = millis;
    }
    
    public boolean isMillis() {
        return millis;
    }

    @Override
    protected Config saveState(Config config) {
        config.set("millis", isMillis());
        return config;
    }
}
