/*
 * Pairs an optional name identifier with an optional subject confirmation. validate requires at
 * least one of the two, then delegates to each present part's own validate.
 */
package com.sap.security.core.server.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.assertion.NameIdentifier;
import com.sap.security.api.saml.toolkit.assertion.Subject;
import com.sap.security.api.saml.toolkit.assertion.SubjectConfirmation;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;

public class SubjectImpl implements Subject {

	private NameIdentifier _nameIdentifier = null;
    private SubjectConfirmation _subjectConfirmation = null;

    public SubjectImpl() {
    }

    public void setNameIdentifier(NameIdentifier nameIdentifier) {
        // Because of the cast, only NameIdentifierImpl instances can be set; any other
        // NameIdentifier implementation raises ClassCastException here, while null passes.
        this._nameIdentifier = (NameIdentifierImpl) nameIdentifier;
    }

    public NameIdentifier getNameIdentifier() {
        return _nameIdentifier;
    }

    public void setSubjectConfirmation(SubjectConfirmation subjectConfirmation) {
        this._subjectConfirmation = subjectConfirmation;
    }

    public SubjectConfirmation getSubjectConfirmation() {
        return _subjectConfirmation;
    }
    
    public void validate() throws SAMLToolkitValidationException {
         // Either part alone is enough; for example, a name identifier with no confirmation passes
         // this check.
         if (_nameIdentifier == null && _subjectConfirmation == null)
            throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0020_SUBJECT_STRUCTURE.create(), null);
        
        if (_nameIdentifier != null)
            ((NameIdentifierImpl) _nameIdentifier).validate();
                
        // The setter does not check the confirmation's type, so a SubjectConfirmation that is not
        // a SubjectConfirmationImpl fails with ClassCastException at this cast.
        if (_subjectConfirmation != null)
            ((SubjectConfirmationImpl) _subjectConfirmation).validate();
    }
}
