/*
 * Extends the subject statement with an optional subject locality, any number of authority
 * bindings, and a required authentication method URI and instant. validate runs the inherited
 * checks first, then the nested locality and bindings, and only then this class's own required
 * fields.
 */
package com.sap.security.core.server.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.assertion.AuthenticationStatement;
import com.sap.security.api.saml.toolkit.assertion.AuthorityBinding;
import com.sap.security.api.saml.toolkit.assertion.SubjectLocality;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.api.saml.toolkit.type.AnyURI;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AuthenticationStatementImpl extends SubjectStatementImpl implements AuthenticationStatement {
  private SubjectLocality _subjectLocality;
  /**
   * May stay empty: validate accepts zero bindings and checks each binding that is present.
   */
  private List _authorityBinding = new LinkedList();
  private AnyURI _authenticationMethod;
  private Date _authenticationInstant;

  public AuthenticationStatementImpl() {
  }

  public void setSubjectLocality(SubjectLocality subjectLocality) {
    _subjectLocality = subjectLocality;
  }

  public SubjectLocality getSubjectLocality() {
    return _subjectLocality;
  }

  public void addAuthorityBinding(AuthorityBinding authorityBinding) {
    _authorityBinding.add(authorityBinding);
  }

  public Iterator getAuthorityBindingIterator() {
    return _authorityBinding.iterator();
  }

  public void setAuthenticationMethod(AnyURI authenticationMethod) {
    _authenticationMethod = authenticationMethod;
  }

  public AnyURI getAuthenticationMethod() {
    return _authenticationMethod;
  }

  public void setAuthenticationInstant(Date authenticationInstant) {
    _authenticationInstant = authenticationInstant;
  }

  public Date getAuthenticationInstant() {
    return _authenticationInstant;
  }

  public void validate() throws SAMLToolkitValidationException {
    // The inherited subject checks come first, so their errors take precedence over everything
    // below.
    super.validate();
    // SubjectLocality kann null sein, daher wird validate
    // nur bei nicht-null aufgerufen
    if(_subjectLocality != null)
      ((SubjectLocalityImpl)_subjectLocality).validate();
    // Each binding must be an AuthorityBindingImpl for the cast. Because this loop runs before the
    // checks below, an invalid binding is reported even when the authentication method is also
    // missing.
    Iterator it = _authorityBinding.iterator();
    while(it.hasNext())
      ((AuthorityBindingImpl)it.next()).validate();
    // Only null fails; neither the method URI nor the instant's value is compared against
    // anything.
    if(_authenticationMethod == null)
      throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("AuthenticationStatement","AuthenticationMethod"),null);
    if(_authenticationInstant == null)
      throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("AuthenticationStatement","AuthenticationInstant"),null);
  }
}
