package com.talnoro.wsSecurity.action.saml;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.security.nls.GHMessages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jdom2.Element;

/**
 * Authorization form of a SubjectStatement: a decision on a resource for one or more actions, with
 * optional evidence. Evidence entries are either Assertion objects or plain text.
 */
public class AuthorizationDecisionStatement extends SubjectStatement {

    //the actions for this statement
    private Collection<Action> actions;
    
    //the decision made by this statement
    private Decision decision;
    
    //the evidence for this decision statement
    private Collection<Object> evidence;
    
    //the resource for this statement
    private String resourceURI;

    //the name of the AuthorizationDecisionStatement element within XML
    public static final String XML_ELEMENT_NAME = "SAMLAuthorizationDecisionStatement"; //$NON-NLS-1$

    //config string keys
    private static final String VALUE = "value"; //$NON-NLS-1$
    private static final String ASSERTION = "assertion"; //$NON-NLS-1$
    private static final String TYPE = "type"; //$NON-NLS-1$
    private static final String EVIDENCE = "evidence"; //$NON-NLS-1$
    private static final String ACTION = "action"; //$NON-NLS-1$
    private static final String RESOURCEURI = "uri"; //$NON-NLS-1$
    private static final String DECISION = "decision";//$NON-NLS-1$
    
    /**
     * Stored by name() in XML and Config and read back with valueOf, so constant names are part of
     * the stored format. toString is the translated label.
     */
    public enum Decision {
        DENY(GHMessages.AuthorizationDecisionStatement_deny), 
        INDETERMINATE(GHMessages.AuthorizationDecisionStatement_indeterminate), 
        PERMIT(GHMessages.AuthorizationDecisionStatement_permit);
        
        private final String translatedName;

        private Decision(String translatedName) { 
            this.translatedName = translatedName;
        }

        public String toString() {
        	return translatedName;
        }
    }
    
    /**
     * Gets the actions for this Authorization Decision statement
     * @return the actions
     */
    public Collection<Action> getActions() {
        return actions;
    }
    
    /**
     * Sets the actions for this Authorization Decision statement
     * @param actions the actions to set
     */
    public void setActions(Collection<Action> actions) {
        this.actions = actions;
    }
    
    /**
     * Gets the SAML decision for this Authorization statement
     * @return the decision made by this authorization statement
     */
    public Decision getDecision() {
        return decision;
    }
    
    /**
     * Sets the decision made for this authorization statement
     * @param decision the decision to set
     */
    public void setDecision(Decision decision) {
        this.decision = decision;
    }
    
    /**
     * Gets the evidence for this authorization statement
     * @return the evidence for this authorization statement
     */
    public Collection<Object> getEvidence() {
        return evidence;
    }
    
    /**
     * Sets the evidence for this authorization statement
     * @param evidence the evidence to set
     */
    public void setEvidence(Collection<Object> evidence) {
        this.evidence = evidence;
    }
    
    /**
     * Gets the resource for this authorization statement
     * @return the resource for this statement
     */
    public String getResourceURI() {
        return resourceURI;
    }
    
    /**
     * Sets the resource for this statement
     * @param resource the resource for this statement to set
     */
    public void setResourceURI(String resource) {
        this.resourceURI = resource;
    }
    
    public void initFromXML(Element e) {
        if( !e.getName().equals(XML_ELEMENT_NAME)) {
        	String message = MessageFormat.format(GHMessages.AuthorizationDecisionStatement_wrongName, e.getName() );
            throw new IllegalArgumentException(message);
        }

        if( e.getChild("SAMLSubject") != null ) //$NON-NLS-1$
            super.initFromXML(e.getChild("SAMLSubject")); //$NON-NLS-1$
        
        // The attribute must match a constant name exactly, such as PERMIT, or valueOf throws
        // IllegalArgumentException. An absent attribute keeps the current decision.
        if( e.getAttribute("decision") != null  ) //$NON-NLS-1$
            this.setDecision(Decision.valueOf(e.getAttributeValue("decision"))); //$NON-NLS-1$
        
        this.setResourceURI(e.getAttributeValue("resourceURI")); //may be null //$NON-NLS-1$
        
        // Reset before reading, so that null means no SAMLAction children. toXML rejects that
        // state.
        actions = null;
        
        Iterator i = e.getChildren("SAMLAction").iterator(); //$NON-NLS-1$
        while( i.hasNext() ) {
            if( actions == null )
                actions = new ArrayList<Action>();
            actions.add(Action.fromXML((Element)i.next()));
        }
        
        evidence = null;
        i = e.getChildren("Evidence").iterator(); //$NON-NLS-1$
        while( i.hasNext() ) {
            if( evidence == null )
                evidence = new ArrayList<Object>();
            Element ev = (Element)i.next();
            // Every Evidence element must carry a type attribute. "SAMLAssertion" reads the nested
            // assertion. Any other type takes the element text as a String.
            if (ev.getAttributeValue("type").equals("SAMLAssertion")) { //$NON-NLS-1$ //$NON-NLS-2$
            	evidence.add(Assertion.fromXML(ev.getChild("SAMLAssertion"))); //$NON-NLS-1$
            } else {
            	evidence.add(ev.getText());
            }
            
        }    
    }
    
    public Element toXML() throws InvalidObjectException {        
        Element e = new Element(XML_ELEMENT_NAME);
        
        //if there is some Statement information in the subject statement, it should be added as an attribute
        e.addContent(super.toXML());

        // Decision, resource URI and at least one action are required, and they are checked in
        // that order. The subject content has already been added at this point, but the element is
        // discarded on failure.
        if( decision == null )
            throw new InvalidObjectException(InvalidObjectException.Reason.DECISION );
	    
        e.setAttribute("decision", decision.name()); //$NON-NLS-1$
        
        if( resourceURI == null ) {
            throw new InvalidObjectException(InvalidObjectException.Reason.RESOURCE);
        }

        e.setAttribute("resourceURI", resourceURI); //$NON-NLS-1$

        //actions 1...n
        if( actions != null && actions.size() > 0 ) {
            Iterator i = actions.iterator();
            while( i.hasNext() ) {
                e.addContent(((Action)i.next()).toXML());
            }
        } else
            throw new InvalidObjectException(InvalidObjectException.Reason.NO_ACTIONS);
        
        //evidence 0...n
        if( evidence != null ) {
            Iterator i = evidence.iterator();
            while( i.hasNext() ) {
                Element ev = new Element("Evidence"); //$NON-NLS-1$
                Object obj = i.next();
                // The type attribute tells initFromXML how to read each entry back. Any
                // non-Assertion object is written with toString and comes back as a String, not as
                // its original type.
                if (obj instanceof Assertion) {
                	ev.setAttribute("type", "SAMLAssertion"); //$NON-NLS-1$ //$NON-NLS-2$
                	ev.addContent(((Assertion)obj).toXML());
                } else { 
                	ev.setAttribute("type", "String"); //$NON-NLS-1$ //$NON-NLS-2$
                	ev.setText(obj.toString());
                }
                e.addContent(ev);
            }
        }
        
        return e;
    }
    
    public String toString() {
        // A missing decision or resource is shown as an empty string rather than "null".
        String message = MessageFormat.format(GHMessages.AuthorizationDecisionStatement_authDecisionStatement, ( decision == null ? "" : decision) , //$NON-NLS-1$
        		(resourceURI == null ? "" : resourceURI));//$NON-NLS-1$
        return message;
    }
    

    public void saveState(Config config) {
        super.saveState(config);
        // Distinguishes this statement kind from the "authentication" marker used by
        // AuthenticationStatement.
        config.set("type", "authorization"); //$NON-NLS-1$ //$NON-NLS-2$
        if( decision != null )
            config.set(DECISION, decision.name());
        
        if( resourceURI != null )
            config.set(RESOURCEURI, resourceURI);
        
        // Actions and evidence are written as separate child Configs, named "action" and
        // "evidence".
        if( actions != null && actions.size() > 0 ) {
            Iterator i = actions.iterator();
            while( i.hasNext() ) {
                Config actionCfg = new SimpleXMLConfig(ACTION);
                ((Action)i.next()).saveState(actionCfg);
                config.addChild(actionCfg);
            }
        }
        
        if( evidence != null ) {
            Iterator i = evidence.iterator();
            while( i.hasNext() ) {
                Config evidenceConfig = new SimpleXMLConfig(EVIDENCE);
                Object ev = i.next();
                if( ev instanceof Assertion ) {
                    ((Assertion)ev).saveState(evidenceConfig);
                    // Set after Assertion.saveState, so this marker takes precedence over anything
                    // that call writes under the same key.
                    evidenceConfig.set(TYPE, ASSERTION);
                } else {
                    evidenceConfig.set(VALUE, ev.toString());
                    evidenceConfig.set(TYPE, VALUE);
                }
                config.addChild(evidenceConfig);
            }
        }
    }

	public void restoreState(Config config) {
	    super.restoreState(config);
	    // A missing decision key keeps the current decision. The resource URI is always
	    // overwritten and becomes null when absent.
	    String decisionStr = config.getString(DECISION, null);
	    if( decisionStr != null )
	        this.setDecision(Decision.valueOf(decisionStr));
	    this.setResourceURI(config.getString(RESOURCEURI, null));

	    actions = null;
	    Iterator iter = config.getChildrenCalled(ACTION).iterator();
	    while( iter.hasNext() ) {
	        Config ac = (Config)iter.next();
	        if( actions == null )
	            actions = new ArrayList<Action>();
	        Action action = new Action();
	        action.restoreState(ac);
	        actions.add(action);
	    }
	    
	    evidence = null;
	    iter = config.getChildrenCalled(EVIDENCE).iterator();
	    while( iter.hasNext() ) {
	        Config ec = (Config)iter.next();
	        if( evidence == null )
	            evidence = new ArrayList<Object>();
	        // Entries with no type are skipped. Any type other than "assertion" is restored as the
	        // stored text, which is null if no value key was saved.
	        String type = ec.getString(TYPE, null);
	        if( type != null ) {
	            if (type.equals(ASSERTION)) {
	                Assertion assertion = new Assertion();
	                assertion.restoreState(ec);
	                evidence.add(assertion);
	            } else {
	                evidence.add(ec.getString(VALUE, null));
	            }
	        }
	    }
	}
}
