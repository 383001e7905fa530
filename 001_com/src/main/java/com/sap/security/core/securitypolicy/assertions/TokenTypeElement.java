package com.sap.security.core.securitypolicy.assertions;

import com.sap.security.core.ws.mapping.AnyElement;

/**
 * Element representing the wsp:TokenType element.
 */
public class TokenTypeElement extends AnyElement {
    
    /**
     * Element type name returned by getElementType for every instance.
     */
    public static final String TOKEN_TYPE = "wsp:TokenType";
    
    String type;
    
    public TokenTypeElement() {
    }  
    
    public String getElementType() {
        return TOKEN_TYPE;
    }    
    
    /**
     * Getter for property type.
     * @return Value of property type.
     */
    public java.lang.String getType() {
        return this.type;
    }
    
    /**
     * Setter for property type.
     * @param type New value of property type.
     */
    public void setType(java.lang.String type) {
         this.type = type;
    }    
}
