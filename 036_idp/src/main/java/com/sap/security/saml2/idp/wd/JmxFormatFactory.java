package com.sap.security.saml2.idp.wd;

import com.sap.security.saml2.idp.api.IdPServiceAccessor;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.idstore.IdPIdentityStoreException;
import com.sap.security.saml2.idp.api.session.IIdPSession;
import com.sap.security.saml2.idp.api.session.ISPSession;
import com.sap.security.saml2.idp.core.session.SessionUtils;

/**
 * <code>JmxFormatFactory</code> is a factory used to instantiate JMX objects (from monitoring library Mbeans).
 */
public class JmxFormatFactory
{

  /**
   * Converts an internal IdPSession object to monitoring library MBeans objects (
   * <code>SAP_ITSAM_IDPSession</code>).
   * 
   * @param session
   *          Internal IdP Session object.
   * @return <code>SAP_ITSAM_IDPSession</code> object.
   * @throws IdPIdentityStoreException
   */
  public static SAP_ITSAM_IDPSession convertISession(final IIdPSession session) throws IdPIdentityStoreException, IdPErrorResponseException
  {
    // The return value is discarded, so this call only has an effect if getting the service throws
    // or has side effects.
    IdPServiceAccessor.getIdPService().getIdentityStoreService();
    SAP_ITSAM_IDPSession jmxSession = new SAP_ITSAM_IDPSession();
    jmxSession.setSessionID(session.getID());
    jmxSession.setSubjectName(session.getSubjectID());
    jmxSession.setIPAddress(session.getClientIPAddress());
    // The creation and modification dates must not be null, or this throws NullPointerException.
    // Only the expiration date is checked.
    jmxSession.setCreated((session.getCreationDate()).getTime());
    jmxSession.setModified(session.getModificationDate().getTime());
    if (session.getExpirationDate() != null)
    {
      jmxSession.setExpires(session.getExpirationDate().getTime());
    }
    else
    {
      // -1 marks a session that never expires
      jmxSession.setExpires(-1L);
    }

    // The internal status is converted to an int through SessionUtils.mapStatus.
    jmxSession.setStatus(SessionUtils.mapStatus(session.getStatus()));

    return jmxSession;
  }

  /**
   * Converts an internal ISPSession object to monitoring library MBeans objects (<code>SAP_ITSAM_SPSession</code>).
   * 
   * @param spSession
   *          internal ISPSession object
   * @return <code>SAP_ITSAM_SPSession</code> object.
   * @throws IdPIdentityStoreException
   */
  public static SAP_ITSAM_SPSession convertISPSession(final ISPSession spSession) throws IdPIdentityStoreException
  {
    SAP_ITSAM_SPSession jmxSpSession = new SAP_ITSAM_SPSession();
    jmxSpSession.setServProvider(spSession.getSPName());
    jmxSpSession.setSessionID(spSession.getSessionIndex());
    // The NameID format and value are left null when the SP session has no subject NameID.
    if (spSession.getSubjectNameIDInternal() != null)
    {
      jmxSpSession.setNameIDFormat(spSession.getSubjectNameIDInternal().getFormat());
      jmxSpSession.setNameIDFormatValue(spSession.getSubjectNameIDInternal().getName());
    }
    // The dates are stored as epoch milliseconds.
    jmxSpSession.setCreated(spSession.getCreationDate().getTime());
    jmxSpSession.setModified(spSession.getModificationDate().getTime());
    jmxSpSession.setStatus(SessionUtils.mapStatus(spSession.getStatus()));

    return jmxSpSession;
  }

}
