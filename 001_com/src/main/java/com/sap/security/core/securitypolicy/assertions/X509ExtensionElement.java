/*
 * Policy element describing an X.509 certificate extension by OID, critical flag, match type and
 * value, all kept as uncaught strings. Its element type name "X509ExtensionElement" is available
 * from both the instance getter and the static getTYPE.
 */
package com.sap.security.core.securitypolicy.assertions;

import com.sap.security.core.ws.mapping.AnyElement;

public class X509ExtensionElement extends AnyElement {
    static final String TYPE = "X509ExtensionElement";
    
    /**
     * Kept as plain text; the shown code does not parse or check the OID.
     */
    private String OID;
    private String critical;
    private String matchType;
    
    private String value;
    
    public String getElementType() {
        return "X509ExtensionElement";
    }
    
    public static String getTYPE() {
        return "X509ExtensionElement";
    }
    
    public String getCritical() {
        return this.critical;
    }
    
    public String getMatchType() {
        return this.matchType;
    }
    
    public String getOID() {
        return this.OID;
    }
    
    public void setCritical(final String critical) {
        this.critical = critical;
    }
    
    public void setMatchType(final String matchType) {
        this.matchType = matchType;
    }
    
    public void setOID(final String oID) {
        this.OID = oID;
    }
    
    public String getValue() {
        return this.value;
    }
    
    public void setValue(final String value) {
        this.value = value;
    }
}
