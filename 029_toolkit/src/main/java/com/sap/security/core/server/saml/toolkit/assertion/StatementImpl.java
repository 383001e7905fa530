/*
 * Abstract base for statements whose validate accepts every state, giving subclasses a
 * super.validate() to call first.
 */
package com.sap.security.core.server.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.assertion.Statement;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;

public abstract class StatementImpl implements Statement {

    public StatementImpl() {
    }

    public void validate() throws SAMLToolkitValidationException {
    }
}
