/*
 * Subject query with a required authentication method URI. validate applies the parent's checks
 * first, so a subject-query failure is reported before a missing method.
 */
package com.sap.security.core.server.saml.toolkit.protocol;

import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.api.saml.toolkit.protocol.AuthenticationQuery;
import com.sap.security.api.saml.toolkit.type.AnyURI;

public class AuthenticationQueryImpl extends SubjectQueryImpl implements AuthenticationQuery {

	private AnyURI _authenticationMethod = null;

    public AuthenticationQueryImpl() {
        super();
    }

    public void setAuthenticationMethod(AnyURI authenticationMethod) {
        _authenticationMethod = authenticationMethod;
    }

    public AnyURI getAuthenticationMethod() {
        return _authenticationMethod;
    }

    public void validate() throws SAMLToolkitValidationException {
        super.validate();
        // A null method fails, naming the AuthenticationQuery element and its AuthenticationMethod
        // field.
        if (_authenticationMethod == null)
            throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("AuthenticationQuery", "AuthenticationMethod"), null);
    }
}
