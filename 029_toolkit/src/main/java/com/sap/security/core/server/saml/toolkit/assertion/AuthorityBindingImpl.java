/*
 * Describes an authority binding: its kind as a qualified name, a location URI and a binding URI.
 * validate requires all three.
 */
package com.sap.security.core.server.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.assertion.AuthorityBinding;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.api.saml.toolkit.type.AnyURI;
import com.sap.security.api.saml.toolkit.type.QName;

public class AuthorityBindingImpl implements AuthorityBinding {
  private QName _authorityKind;
  private AnyURI _location;
  private AnyURI _binding;

  public AuthorityBindingImpl() {
  }

  public void setAuthorityKind(QName authorityKind) {
    _authorityKind = authorityKind;
  }

  public QName getAuthorityKind() {
    return _authorityKind;
  }

  public void setLocation(AnyURI location) {
    _location = location;
  }

  public AnyURI getLocation() {
    return _location;
  }

  public void setBinding(AnyURI binding) {
    _binding = binding;
  }

  public AnyURI getBinding() {
    return _binding;
  }

  /**
   * Fields are checked in the order kind, location, binding, and the first null throws, so a fresh
   * object reports AuthorityKind. Any non-null value is accepted whatever it contains.
   */
  public void validate() throws SAMLToolkitValidationException {
    if(_authorityKind == null)
      throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("AuthorityBinding","AuthorityKind"),null);
    if(_location == null)
      throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("AuthorityBinding","Location"),null);
    if(_binding == null)
      throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("AuthorityBinding","Binding"),null);
  }
}
