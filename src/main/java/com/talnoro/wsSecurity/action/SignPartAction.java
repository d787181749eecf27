/*
 * Signs one referenced element, reusing all of SignBodyAction under Type.SignPart. It adds an
 * element id and a reference index that default to null and -1, and a generated element id. The
 * elementId and elementRefIndex attributes are parsed here and everything else goes to
 * SignBodyAction. saveState appends both values after the superclass keys.
 */
package com.talnoro.wsSecurity.action;

import com.talnoro.config.Config;

import org.jdom2.Attribute;

public class SignPartAction extends SignBodyAction implements ElementReference, ElementGenerator {

    private String generatedElementId;
    private String elementId;
    /**
     * Stays -1 unless an elementRefIndex attribute is parsed.
     */
    private int elementReferenceIndex = -1;
    
    public SignPartAction() {
        super(Type.SignPart);
    }

    @Override
    public String getElementId() {
        return elementId;
    }

    @Override
    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    @Override
    public int getElementReferenceIndex() {
        return elementReferenceIndex;
    }

    @Override
    public void setElementReferenceIndex(int elementReferenceIndex) {
        this.elementReferenceIndex = elementReferenceIndex;
    }

    @Override
    public String getGeneratedElementId() {
        return generatedElementId;
    }

    @Override
    public void setGeneratedElementId(String generatedElementId) {
        this.generatedElementId = generatedElementId;
    }

    /**
     * A non-integer elementRefIndex is rethrown with its text; names not matched here pass to
     * SignBodyAction.
     */
    @Override
    public boolean setFromAttribute(Attribute attr) throws Exception {
        if (attr.getName().equals("elementId")) {
            setElementId(attr.getValue());
        } else if (attr.getName().equals("elementRefIndex")) {
            try {
                setElementReferenceIndex(attr.getIntValue());
            } catch (org.jdom2.DataConversionException de) {
                throw new Exception("elementRefIndex should be an integer; was '" + attr.getValue() + "'");
            }
        } else {
            return super.setFromAttribute(attr);
        }
        
        return true;
    }
    
    @Override
    protected Config saveState(Config config) {
        config = super.saveState(config);
        config.set("elementId", getElementId());
        // Written as an int under the same name setFromAttribute reads.
        config.set("elementRefIndex", getElementReferenceIndex());
        return config;
    }

}
