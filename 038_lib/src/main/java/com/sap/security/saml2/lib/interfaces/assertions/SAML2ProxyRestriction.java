/*
 * Interface for the ProxyRestriction condition: a list of audience URIs and a Count held as
 * Integer, so it may be null. It converts to JAXB ProxyRestrictionType and can throw
 * SAML2Exception.
 */
package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.jaxb.assertion.ProxyRestrictionType;
import java.util.List;

/**
 * Defines the SAML 2.0 ProxyRestriction condition.
 */
public interface SAML2ProxyRestriction {

    public ProxyRestrictionType convertToSAMLGenerator() throws SAML2Exception;

    public List<String> getAudience();

    public Integer getCount();

    public void setAudience(List<String> audience);

    public void setCount(Integer count);

}
