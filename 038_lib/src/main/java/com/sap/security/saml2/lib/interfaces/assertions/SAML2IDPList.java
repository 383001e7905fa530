/*
 * Interface for an IDPList: the GetComplete URI and a list of SAML2IDPEntry objects, with a
 * conversion to the JAXB IDPListType for generation.
 */
package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.jaxb.protocol.IDPListType;
import java.util.List;

/**
 * Defines the SAML 2.0 IDPList element.
 */
public interface SAML2IDPList {

    public String getGetComplete();

    public List<SAML2IDPEntry> getIdPEntries();

    public void setGetComplete(String getCompleteURI);

    public void setIdPEntries(List<SAML2IDPEntry> idpEntries);

    public IDPListType convertToSAMLGenerator();

}
