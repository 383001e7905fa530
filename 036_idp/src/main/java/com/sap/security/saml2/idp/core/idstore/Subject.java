/*
 * Represents an identity-store subject by its id and the IdP service it came from. Session lookup
 * is delegated to the service's session management, and the display name to its identity-store
 * service. Equality and hashing use only the id. The commit-related methods do nothing at this
 * level.
 */
package com.sap.security.saml2.idp.core.idstore;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.idstore.ISubject;
import com.sap.security.saml2.idp.api.idstore.IdPIdentityStoreException;
import com.sap.security.saml2.idp.api.session.IIdPSession;
import com.sap.security.saml2.idp.api.session.IdPSessionMgmtException;

import java.util.Collection;

public class Subject implements ISubject {

  private IIdPService _service = null;
  private String _id = null;
  /**
   * Fixed at construction; getMutableInstance is the only path in this class that yields true.
   */
  private boolean _isMutable = false;

  public Subject(final String id, 
                 final IIdPService service, 
                 final boolean isMutable) throws IdPIdentityStoreException {
    super();
    _service = service;
    _id = id;
    _isMutable = isMutable;
  }

  public Subject(final String id, 
                 final IIdPService service) throws IdPIdentityStoreException {
    this(id, service, false);
  }

  /**
   * Passes this subject itself, so the session manager sees the same id-based identity.
   */
  public Collection<IIdPSession> getSessions(final SAML2Config config) throws IdPSessionMgmtException {
    return _service.getSessionManagement().getSessions(config, this);
  }

  public String getID() {
    return _id;
  }

  /**
   * Returns a new Subject with the same id and service, flagged mutable, and leaves the receiver
   * unchanged. The copy is a plain Subject even when the receiver is a subclass.
   */
  public ISubject getMutableInstance() throws IdPIdentityStoreException {
    return new Subject(_id, _service, true);
  }

  /**
   * Has no effect in this class; rollback and beforeCommit are empty as well.
   */
  public void commit() throws IdPIdentityStoreException {

  }

  public boolean isMutable() throws IdPIdentityStoreException {
    return _isMutable;
  }

  public void rollback() throws IdPIdentityStoreException {

  }
  
  protected void beforeCommit() throws IdPIdentityStoreException {

  }
  
  /**
   * Matches any Subject, subclasses included, that has the same id, so an AuthenticatedSubject
   * equals a plain Subject with that id. hashCode agrees with this because it also uses only the
   * id.
   */
  public boolean equals(Object o) {
    if (o instanceof Subject) {
      return this._id.equals(((Subject)o)._id);
    } else {
      return false;
    }
  }
  
  public int hashCode() {
    return this._id.hashCode();
  }

  public String getDisplayName() throws IdPIdentityStoreException, IdPErrorResponseException {
    return _service.getIdentityStoreService().getDisplayName(this);
  }

}
