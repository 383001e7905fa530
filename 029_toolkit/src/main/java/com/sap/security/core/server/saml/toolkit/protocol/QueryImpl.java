/*
 * Abstract query base whose validate accepts every state, so subclasses can call super.validate()
 * first.
 */
package com.sap.security.core.server.saml.toolkit.protocol;

import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.api.saml.toolkit.protocol.Query;

public abstract class QueryImpl implements Query {

    public QueryImpl() {
    }

    public void validate() throws SAMLToolkitValidationException {
    }

}
