package com.sap.security.saml2.idp.core.slo;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.exception.IdPFatalException;
import com.sap.security.saml2.idp.api.session.IIdPSession;
import com.sap.security.saml2.idp.api.session.IMutableIdPSession;
import com.sap.security.saml2.idp.core.exception.IdPFatalExceptionImpl;
import com.sap.tc.logging.Location;

import java.util.Collection;

/**
 * This class implements the IdP-initiated Single Logout in which the IdP
 * logs out the service providers over back channel communication.
 */
public class IdPInitiatedBCSLOProcess extends BackChannelSLOProcess {

  /**
   * Reference to the logger.
   */
  private static Location LOC = Location.getLocation(IdPInitiatedBCSLOProcess.class);

  /**
   * @param idpService
   *          The service of this SAML2 identity provider.
   * @param config
   *          The configuration that is valid within the servlet container
   *          context where this logout process' instance receives its
   *          creation request.
   * @param sessions
   *          The sessions to be logged out.
   * @param logoutReason
   *          The logout reason, e.g. one of the constants available in
   *          SAML2LogoutRequest.
   * @param destroyClientContext
   *          Whether the client context shall be destroyed as well.
   * @throws IdPFatalException
   *           If the initialization of the process fails.
   */
  public IdPInitiatedBCSLOProcess(IIdPService idpService, SAML2Config config, Collection<IIdPSession> sessions,
      String logoutReason, boolean destroyClientContext) throws IdPFatalException {
    super(idpService, config);

    // The sessions are converted to mutable instances before init, because the logout process
    // changes them.
    Collection<IMutableIdPSession> mutableSessions = getMutableSessions(sessions);

    try {
      init(mutableSessions, logoutReason, destroyClientContext, null, null, null);
    }
    catch (IdPErrorResponseException ex) {
      // An error response is not meaningful for a process started by the IdP, so it is rethrown as
      // a fatal error from the constructor.
      throw new IdPFatalExceptionImpl(LOC, ex);
    }
  }
}
