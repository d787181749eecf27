package com.talnoro.wsSecurity.action.saml;

/**
 * Exception thrown when an attempt is made to serialise a SAML object that 
 * is missing some required attributes.
 */
public class InvalidObjectException extends Exception {
    
    /**
     * This shares its simple name with java.io.InvalidObjectException. An explicit import of that
     * class in this package would shadow this one.
     */
    static final long serialVersionUID = -1;
    
    /**
     * The constructors call reason.getMessage() first, so a null reason throws
     * NullPointerException there and this field is never null.
     */
    private Reason reason;
    
    /**
     * Enum representing the reasons that validation failed.
     */
    public static enum Reason {
        /**
         * Each constant's text becomes the exception message through the constructors. getReason
         * hands back the constant itself.
         */
        ISSUER("An issuer must be specified."),
        NO_STATEMENTS("An assertion requires one or more statements."),
        AUTH_METHOD("An authentication method must be specified."),
        LOCATION("A location must be specified."),
        PROTOCOL_BINDING("A protocol binding must be specified."),
        AUTHORITY_KIND("An authority kind must be specified."),
        RESOURCE("A resource value must be specified."),
        DECISION("A decision value must be specified."),
        NO_ACTIONS("An authorization decision statement requires one or more actions."),
        ACTION_DATA("An action requires data."),
        NO_ATTRIBUTES("An attribute statement requires one or more attribute "
                                                    + "values."),
        NAME("A name is required for the name identifier."),
        NO_AUDIENCE("A audience restriction condition requires one or more audience members."),
        ATTRIBUTE_NAME("A name is required for the attribute"),        
        ATTRIBUTE_NAMESPACE("A namespace is requried for the attribute"),
        ATTRIBUTE_VALUES("An attribute requires one or more values"),
        KEYSTORE_ALIAS_PASSWORD("Certificate Keystore password must be specified."),
        KEYSTORE_ALIAS_PASSWORD_INCORRECT("The specified Certificate Keystore password is incorrect."),
        KEYSTORE_BAD_INFO("Unable to verify KeyStore properties."),
        TIME_TO_LIVE_NEGATIVE("The Time To Live must be 0 or greater");
        
        String msg;
        Reason(String message) {
            this.msg = message;
        }
        
        /**
         * @return The message associated with this reason.
         */
        public String getMessage() {
            return msg;
        }
    }
    
    /**
     * Constructs a new instance based on a given reason.
     * @param reason
     */
    public InvalidObjectException(Reason reason) {
        super(reason.getMessage());
        this.reason = reason;
    }
    
    /**
     * Constructs a new instance with the specified detail message and cause.
     * @param reason
     * @param cause the cause
     */
    public InvalidObjectException(Reason reason, Throwable cause) {
        super (reason.getMessage(), cause);
        this.reason = reason;
    }
    
    /**
     * 
     * @return The {@link InvalidObjectException.Reason} for the failure.
     */
    public Reason getReason() {
        return reason;
    }
    
}
