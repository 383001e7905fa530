/*
 * Groups the plain and encrypted attributes of one statement and converts them to the JAXB
 * AttributeStatementType.
 */
package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.jaxb.assertion.AttributeStatementType;
import java.util.List;

/**
 * Defines the SAML 2.0 AttributeStatement element.
 */
public interface SAML2AttributeStatement {

    public AttributeStatementType convertToSAMLGenerator() throws SAML2Exception;

    public List<SAML2Attribute> getAttributes();

    public List<SAML2EncryptedAttribute> getEncryptedAttributes();

}
