/*
 * Interface for subject confirmation data of KeyInfoConfirmationDataType. It adds the list of
 * KeyInfo entries and narrows convertToSAMLGenerator to return the JAXB
 * KeyInfoConfirmationDataType.
 */
package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.jaxb.assertion.KeyInfoConfirmationDataType;
import java.util.List;

/**
 * Defines the SAML 2.0 KeyInfoConfirmationDataType subject confirmation data.
 */
public interface SAML2KeyInfoConfirmationData extends SAML2SubjectConfirmationData {

    public KeyInfoConfirmationDataType convertToSAMLGenerator() throws SAML2Exception;

    public List<SAML2KeyInfo> getKeyInfos();

}
