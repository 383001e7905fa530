/*
 * Abstract statement base that adds a required subject. validate runs the base check, rejects a
 * missing subject, then delegates to the subject's own validation.
 */
package com.sap.security.core.server.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.assertion.Subject;
import com.sap.security.api.saml.toolkit.assertion.SubjectStatement;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;

public abstract class SubjectStatementImpl extends StatementImpl implements SubjectStatement {

    private Subject _subject;

    public SubjectStatementImpl() {
        super();
    }

    public void setSubject(Subject subject) {
        this._subject = subject;
    }

    public Subject getSubject() {
        return _subject;
    }
    
    /**
     * Checks that a subject was set and validates the subject's own structure.
     */
    public void validate() throws SAMLToolkitValidationException {
        // The base check runs first, so the parent's rules apply ahead of the subject check.
        super.validate();
        // Beyond being non-null, the subject must be a SubjectImpl, because the cast after this
        // check throws ClassCastException for any other Subject implementation.
        if (_subject == null)
            throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("SubjectStatement", "Subject"), null);
        ((SubjectImpl) _subject).validate();
    }
}
