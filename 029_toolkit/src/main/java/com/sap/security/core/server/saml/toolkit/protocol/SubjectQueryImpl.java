/*
 * Adds a required subject to the generic query, so concrete subject-based queries get both the
 * inherited query checks and the subject check.
 */
package com.sap.security.core.server.saml.toolkit.protocol;

import com.sap.security.api.saml.toolkit.assertion.Subject;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.api.saml.toolkit.protocol.SubjectQuery;
import com.sap.security.core.server.saml.toolkit.assertion.SubjectImpl;

public abstract class SubjectQueryImpl extends QueryImpl implements SubjectQuery {
  private Subject _subject;

  public void setSubject(Subject subject){
    _subject = subject;
  }

  public Subject getSubject(){
    return _subject;
  }

  /**
   * The inherited query checks run first. Then a missing subject fails, and a present one must be
   * a SubjectImpl to be validated.
   */
  public void validate() throws SAMLToolkitValidationException {
    super.validate();
    if(_subject == null) {
        throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("SubjectQuery","Subject"),null);
    }
    ((SubjectImpl)_subject).validate();
  }
}
