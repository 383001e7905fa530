/*
 * Interface for one identity provider entry of an IDPList. It holds a location, a name and a
 * provider ID that can only be read, and converts to JAXB IDPEntryType.
 */
package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.jaxb.protocol.IDPEntryType;

/**
 * Defines the SAML 2.0 IDPEntry element.
 */
public interface SAML2IDPEntry {

    public String getLocation();

    public String getName();

    public String getProviderID();

    public void setLocation(String location);

    public void setName(String name);

    public IDPEntryType convertToSAMLGenerator();

}
