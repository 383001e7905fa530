/*
 * Mutable serializable holder for the data of one assertion: partner key, name identifier,
 * authentication method, authentication instant and issue instant. Each value is set and read
 * through its own setter and getter with no checks, and toString joins all five into one line. The
 * shown SAMLService interface takes an instance in createArtifactAssertion.
 */
package com.sap.security.api.saml.service;

import java.io.Serializable;
import java.util.Date;

public class AssertionStoreData implements Serializable {
    /**
     * An explicit serialVersionUID keeps deserialization from failing when a recompile would
     * compute a different default value.
     */
    static final long serialVersionUID = -3070370512611759028L;
    private String _authenticationMethod;
    /**
     * Setters store the caller's Date reference and getters return it, so changing that Date later
     * also changes this holder.
     */
    private Date _authenticationInstant;
    private String _nameIdentifier;
    private Date _issueInstant;
    private String _partnerKey;

    public Date getAuthenticationInstant() {
        return _authenticationInstant;
    }

    public String getAuthenticationMethod() {
        return _authenticationMethod;
    }

    public Date getIssueInstant() {
        return _issueInstant;
    }

    public String getNameIdentifier() {
        return _nameIdentifier;
    }

    public String getPartnerKey() {
        return _partnerKey;
    }

    public void setAuthenticationInstant(Date authenticationInstant) {
        _authenticationInstant = authenticationInstant;
    }

    public void setAuthenticationMethod(String authenticationMethod) {
        _authenticationMethod = authenticationMethod;
    }

    public void setIssueInstant(Date issueInstant) {
        _issueInstant = issueInstant;
    }

    public void setNameIdentifier(String nameIdentifier) {
        _nameIdentifier = nameIdentifier;
    }

    public void setPartnerKey(String partnerKey) {
        _partnerKey = partnerKey;
    }

    /**
     * Unset fields print as "null", e.g. a new instance gives "...[PartnerKey: null,
     * NameIdentifier: null, ...]"; dates use Date.toString.
     */
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append(getClass().getName());
        s.append("[");
        s.append("PartnerKey: ");
        s.append(_partnerKey);
        s.append(", NameIdentifier: ");
        s.append(_nameIdentifier);
        s.append(", AuthenticationMethod: ");
        s.append(_authenticationMethod);
        s.append(", AuthenticationInstant: ");
        s.append(_authenticationInstant);
        s.append(", IssueInstant: ");
        s.append(_issueInstant);
        s.append("]");
        return s.toString();
    }
}
