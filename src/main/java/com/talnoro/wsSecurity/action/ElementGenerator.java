package com.talnoro.wsSecurity.action;

/**
 * Lets an action store and report the id of an element it generates.
 */
public interface ElementGenerator {
	String getGeneratedElementId();
	void setGeneratedElementId(String elementId);
}
