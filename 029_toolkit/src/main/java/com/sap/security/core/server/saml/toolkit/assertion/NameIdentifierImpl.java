/*
 * Holds a name identifier's value, qualifier and format. validate requires only the value, so the
 * qualifier and format may stay null.
 */
package com.sap.security.core.server.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.assertion.NameIdentifier;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.api.saml.toolkit.type.AnyURI;

public class NameIdentifierImpl implements NameIdentifier {

    private String _value = null;
    private String _nameQualifier = null;
    private AnyURI _format = null;

    public NameIdentifierImpl() {
    }

    public void setValue(String value) {
        _value = value;
    }

    public String getValue() {
        return _value;
    }

    public void setNameQualifier(String nameQualifier) {
        _nameQualifier = nameQualifier;
    }

    public String getNameQualifier() {
        return _nameQualifier;
    }

    public void setFormat(AnyURI format) {
        _format = format;
    }

    public AnyURI getFormat() {
        return _format;
    }
    
    public void validate() throws SAMLToolkitValidationException {
        // Only a null value is rejected, and its content is not inspected; the message names the
        // NameIdentifier element.
        if (_value == null)
            throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0016_MISSING_CONTENT.create("NameIdentifier"), null);
    }
}
