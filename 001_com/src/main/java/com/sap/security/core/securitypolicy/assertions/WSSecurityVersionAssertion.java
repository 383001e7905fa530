/*
 * Policy assertion that selects the WS-Security constants set for a message. apply looks up
 * SecurityPolicyConstants for the configured version string and stores them in the document's
 * security context. Assertions such as UsernameAssertion.apply read their type URIs from there.
 * Objects that are not WSSecurityDocuments are ignored, and verify does nothing.
 */
package com.sap.security.core.securitypolicy.assertions;

import com.sap.security.core.policy.assertions.BaseAssertion;
import com.sap.security.core.policy.exceptions.ProcessException;
import com.sap.security.core.policy.exceptions.VerifyException;
import com.sap.security.core.ws.wss.WSSecurityDocument;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

/**
 * Implementation of the wssec:WSSecurityVersionAssertion assertion.
 * Used for specifying WS-Security version used.
 *
 */
public class WSSecurityVersionAssertion extends BaseAssertion {
    /** Type of this assertion. */
    public static final String TYPE = "WSSecurityVersionAssertion";    
    /**
     * Stored and returned only; apply and verify do not read it.
     */
    String preference;
    private String version;
    /** Role of WS-Security document, to which assertion is applied. */
    private String role;
    /**
     * Never read or written in the shown code apart from its declaration.
     */
    private String usage;
    
    static final Location LOCATION;
    final Category CATEGORY;
    static Class wsSecurityVersionAssertionClass;
    
    /**
     * Creates a new instance of WSSecurityVersionAssertion.
     */
    public WSSecurityVersionAssertion() {
        this.preference = null;
        this.role = "soap:finalActor";
        // Default version key passed to SecurityPolicyConstants.getInstance when setVersion is not
        // called.
        this.version = "WS Security SAP NW 04 Stack 04";
        this.CATEGORY = Category.getCategory(Category.SYS_SECURITY, "WS/Policy");
    }

    /**
     * Getter for property type.
     * @return Value of property type.
     */
    public java.lang.String getType() {
        // Returns the constant type name, independent of the version field.
        return "WSSecurityVersionAssertion";
    }
    
    public void apply(final Object object, final String pid) throws ProcessException {
        if (!(object instanceof WSSecurityDocument) || object == null) {
            return;
        }
        final WSSecurityDocument security = (WSSecurityDocument)object;
        // The constants replace whatever the security context held before, so the last applied
        // version wins.
        final SecurityPolicyConstants constants = SecurityPolicyConstants.getInstance(this.version);
        security.getSecurityContext().setConstants(constants);
    }
    
    /** Nothing to verify for this assertion. */
    public void verify(final Object object, final String pid) throws VerifyException {
    }
    
    public String getVersion() {
        return this.version;
    }
    
    public void setVersion(final String version) {
        this.version = version;
    }
    
    static Class classForName(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    static {
        // Loads this class by name once and caches it in wsSecurityVersionAssertionClass to obtain
        // the shared logging location.
        LOCATION = Location.getLocation((WSSecurityVersionAssertion.wsSecurityVersionAssertionClass == null) ? (WSSecurityVersionAssertion.wsSecurityVersionAssertionClass = classForName("com.sap.security.core.securitypolicy.assertions.WSSecurityVersionAssertion")) : WSSecurityVersionAssertion.wsSecurityVersionAssertionClass);
    }
}
