package com.talnoro.wsSecurity.action;

/**
 * Lets an action store an element id and a reference index.
 */
public interface ElementReference {
	
	String getElementId();
	void setElementId(String elementId);

	int getElementReferenceIndex();
	void setElementReferenceIndex(int index);
	
}
