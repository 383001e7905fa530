/*
 * Extends the plain subject with two values recorded for a successful login: the SAML NameID the
 * subject was authenticated under and the authentication context class reference. Both start null
 * and change only through the setters. The id, session lookup and equality come from the base
 * class, which compares ids only, so these two values play no part in equals or hashCode.
 */
package com.sap.security.saml2.idp.core.idstore;

import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.idstore.IAuthenticatedSubject;
import com.sap.security.saml2.idp.api.idstore.IdPIdentityStoreException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

public class AuthenticatedSubject extends Subject implements IAuthenticatedSubject {
  
  private SAML2NameID _authenticatedSubjectNameID = null;
  private String _authenticationContextClassRef = null;
  
  /**
   * The mutable flag is always false here, because the two-argument base constructor is used.
   */
  public AuthenticatedSubject(String id, IIdPService service) throws IdPIdentityStoreException {
    super(id, service);
  }

  public SAML2NameID getAuthenticatedSubjectNameID() {
    return _authenticatedSubjectNameID;
  }
  
  public void setAuthenticatedSubjectNameID(SAML2NameID authenticatedSubjectNameID) {
    this._authenticatedSubjectNameID = authenticatedSubjectNameID;
  }

  public String getSuccessfulAuthnContextClassRef() {
    return _authenticationContextClassRef;
  }
  
  public void setSuccessfulAuthnContextClassRef(String authnContextClassRef) {
    this._authenticationContextClassRef = authnContextClassRef;
  }
  
}
