/*
 * Interface for the Scoping of an AuthnRequest: a ProxyCount held as Integer, so it may be null, a
 * list of RequesterIDs and a nested SAML2IDPList. It has a conversion to JAXB ScopingType.
 */
package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.jaxb.protocol.ScopingType;
import java.util.List;

/**
 * Defines the SAML 2.0 Scoping element of an AuthnRequest.
 */
public interface SAML2Scoping {

    public SAML2IDPList getIDPList();

    public Integer getProxyCount();

    public List<String> getRequesterIDs();

    public void setIDPList(SAML2IDPList idpList);

    public void setProxyCount(Integer proxyCount);

    public void setRequesterIDs(List<String> requesterURIs);

    public ScopingType convertToSAMLGenerator();

}
