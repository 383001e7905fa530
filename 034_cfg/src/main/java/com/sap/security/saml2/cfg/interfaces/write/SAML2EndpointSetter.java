/*
 * Holds the data of one endpoint; several of these are handed together to
 * SAML2ModifiableTrustedProvider.setEndpoints. The index and default flag are boxed types, so null
 * is a legal argument for them.
 */
package com.sap.security.saml2.cfg.interfaces.write;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2Service;

/**
 * class for writing SAML2 Endpoint data into the configuration<br>
 */
public interface SAML2EndpointSetter
{
    void setService(SAML2Service service);

    void setDefault(Boolean isDefault);

    void setIndex(Integer index);

    void setBinding(SAML2Binding binding);

    void setLocation(String location);

    void setResponseLocation(String responseLocation);

    void setDestinationName(String destinationName);
}
