/*
 * Describes an authentication statement: the instant, session index and expiry, subject locality,
 * and an authentication context given as a class reference, a declaration or a declaration
 * reference. It converts to the JAXB AuthnStatementType.
 */
package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.jaxb.assertion.AuthnStatementType;
import java.util.Date;
import java.util.List;

/**
 * Defines the SAML 2.0 AuthnStatement element.
 */
public interface SAML2AuthnStatement {

    /**
     * This, getAuthnContextDecl and getAuthnContextDeclRef each return one of the three separate
     * context forms.
     */
    public String getAuthnContextClassRef();

    public String getAuthnContextDecl();

    public String getAuthnContextDeclRef();

    /**
     * Has no matching setter in this interface, so the instant must be fixed when the statement is
     * created.
     */
    public Date getAuthnInstant();

    public String getSessionIndex();

    public Date getSessionNotOnOrAfter();

    public String getSubjectLocalityAddress();

    public String getSubjectLocalityDNSName();

    public void setAuthnContextClassRef(String uri);

    /**
     * Returns the list of authority identifiers, paired with the setter below that replaces it.
     */
    public List<String> getAuthenticatingAuthorities();

    public void setAuthenticatingAuthorities(List<String> authenticatingAuthorities);

    public void setAuthnContextDecl(String declaration);

    public void setAuthnContextDeclRef(String uri);

    public void setSessionIndex(String index);

    public void setSessionNotOnOrAfter(Date date);

    public void setSubjectLocalityAddress(String address);

    public void setSubjectLocalityDNSName(String dnsName);

    public AuthnStatementType convertToSAMLGenerator() throws SAML2Exception;

    public String toString();

}
