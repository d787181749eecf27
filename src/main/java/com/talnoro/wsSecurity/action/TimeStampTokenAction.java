/*
 * Describes a timestamp action: a time-to-live read from the "timeToLive" attribute and written
 * back by saveState after the millis flag from TimeBasedAction, plus a generated element id that
 * is neither loaded nor saved.
 */
package com.talnoro.wsSecurity.action;

import com.talnoro.config.Config;

import org.jdom2.Attribute;

public class TimeStampTokenAction extends TimeBasedAction implements ElementGenerator {

    private String generatedElementId;
    private int ttl;
    public static final String TYPE = "timeStamp";

    public int getTtl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public TimeStampTokenAction() {
        super(Type.TimeStamp);
    }
    
    @Override
    public String getGeneratedElementId() {
        return generatedElementId;
    }

    @Override
    public void setGeneratedElementId(String generatedElementId) {
        this.generatedElementId = generatedElementId;
    }

    @Override
    public boolean setFromAttribute(Attribute attr) throws Exception {
        // Integer.valueOf throws NumberFormatException on non-numeric text. Any other attribute
        // name returns false, so fromElement rejects it.
        if (attr.getName().equals("timeToLive")) {
            setTtl(Integer.valueOf(attr.getValue()));
        } else {
            return false;
        }
        
        return true;
    }
    
    @Override
    public String getType() {
        return TYPE;
    }
    
    @Override
    protected Config saveState(Config config) {
        // The superclass writes millis first.
        config = super.saveState(config);
        config.set("timeToLive", getTtl());
        return config;
    }
}
