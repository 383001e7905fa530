/*
 * Describes a SAML attribute with its name, format, friendly name, values and extra XML
 * attributes; it converts to the JAXB AttributeType and can encrypt itself.
 */
package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.jaxb.assertion.AttributeType;
import java.security.Key;
import java.util.List;
import java.util.Map;
import javax.xml.namespace.QName;

/**
 * Defines the SAML 2.0 Attribute element.
 */
public interface SAML2Attribute extends SAML2EncryptableToken {

    public AttributeType convertToSAMLGenerator() throws SAML2Exception;

    public void addOtherXMLAttribute(QName name, String value);

    /**
     * Narrows the return type of SAML2EncryptableToken.encrypt, so callers get a
     * SAML2EncryptedAttribute without a cast.
     */
    public SAML2EncryptedAttribute encrypt(Key recepientPublicKey, String algorithmURI) throws SAML2Exception;

    /**
     * The values are plain Objects, so their element types are up to the implementation.
     */
    public List<Object> getAttributeValues();

    public String getFriendlyName();

    public String getName();

    public String getNameFormat();

    public Map<QName, String> getOtherXMLAttributes();

    public void setAttributeValues(List<Object> values);

    public void setFriendlyName(String friendlyName);

    public void setNameFormat(String uri);

    public String getX509Encoding();

    public void setX509Encoding(String encoding);

}
