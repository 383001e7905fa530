/*
 * Implements the identity provider side of SAML 2.0 Manage Name ID for requests from trusted
 * service providers, locally started changes, and service provider responses. An incoming request
 * is handled in four steps. First the subject NameID is read or decrypted and must use the
 * persistent format. Next the single user store (UME) user whose configured persistent attribute
 * equals that value is looked up. Then the request either clears the user's attributes and marks
 * that provider's sessions MNI-terminated, or stores the new ID in the SP-provided-ID attribute.
 * On the front channel the new ID is stored only after the current session's NameID is matched.
 * Local requests reuse the same user lookup, but a change rewrites the session NameIDs and the
 * persistent attribute instead. The only instance state is the IdP service, which supplies session
 * management, while user data is read and written through UMFactory's user factory.
 */
package com.sap.security.saml2.idp.core.nameid;

import com.sap.security.api.ISearchResult;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserFactory;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.IUserSearchFilter;
import com.sap.security.api.UMFactory;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedSP;
import com.sap.security.saml2.commons.AuditData;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.commons.MNIStatusUtils;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.exception.IdPFatalException;
import com.sap.security.saml2.idp.api.idstore.IdPIdentityStoreException;
import com.sap.security.saml2.idp.api.nameid.IManageNameIDService;
import com.sap.security.saml2.idp.api.nameid.IdPManageNameIDServiceException;
import com.sap.security.saml2.idp.api.session.IIdPSession;
import com.sap.security.saml2.idp.api.session.IMutableIdPSession;
import com.sap.security.saml2.idp.api.session.IMutableSPSession;
import com.sap.security.saml2.idp.api.session.ISPSession;
import com.sap.security.saml2.idp.api.session.IdPSessionMgmtException;
import com.sap.security.saml2.idp.api.session.SessionStatus;
import com.sap.security.saml2.idp.core.exception.IdPErrorResponseExceptionImpl;
import com.sap.security.saml2.idp.core.exception.IdPFatalExceptionImpl;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2IDGenerator;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNewID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NewID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ManageNameIDRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ManageNameIDResponse;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.security.PrivateKey;
import java.util.Collection;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ManageNameIDService implements IManageNameIDService
{

    private static final long serialVersionUID = 1L;

    /**
     * Supplies the session management that every session lookup and update in this class goes
     * through. It is set once by the constructor.
     */
    private IIdPService idpService;

    /**
     * Logging location shared by the trace calls and passed into every exception this class
     * builds.
     */
    private static final Location LOC = Location.getLocation(ManageNameIDService.class);

    public ManageNameIDService(IIdPService idpService)
    {
        this.idpService = idpService;
    }

    /**
     * Processes a request received from a trusted service provider and returns a Success response.
     * Any rule violation is raised as an IdPErrorResponseException carrying SAML status codes, so
     * no partial response is returned. For example, a front-channel request with subject NameID
     * "u1" and NewID "n1" stores ["n1"] in the SP-provided-ID attribute of the user whose
     * persistent attribute is "u1", but only if the current session also holds "u1".
     */
    @Override
    public SAML2ManageNameIDResponse handleManageNameIDRequest(SAML2ManageNameIDRequest mniRequest, SAML2Config config,
                                                               SAML2TrustedSP spConfig, boolean isBackChannel)
            throws SAML2Exception, IdPErrorResponseException
    {
        // extract subject
        SAML2NameID saml2NameID = extractSubjectNameID(config, spConfig, mniRequest);
        // The SAML format URI is mapped to the enum here. An unrecognised URI yields null, which
        // the next check turns into an UnknownPrincipal error before any user lookup happens.
        SAML2NameIdFormat nameIdFormat = SAML2NameIdFormat.getNameIdFormatByName(saml2NameID.getFormat());
        SAML2NewID newNameId = null;

        // error out in case the received format is unknown
        if (nameIdFormat == null) {
            String msgKey = "No such nameID format";
            throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder",
                    "urn:oasis:names:tc:SAML:2.0:status:UnknownPrincipal", msgKey);
        }

        // only a persistent name ID is accepted, and the persistent format must be supported for the SP
        if (SAML2NameIdFormat.PERSISTENT != nameIdFormat || !spConfig.getNameIdFormatPersistent().isSupported()) {
            String message = "The name ID format {0} is not supported for ManageNameIDRequest. The only one supported is: {1}";
            throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder",
                    "urn:oasis:names:tc:SAML:2.0:status:UnknownPrincipal", message, new Object[] { nameIdFormat.getName(),
                            SAML2NameIdFormat.PERSISTENT.getName() });

        }

        // The local IdP configuration is needed later for decrypting an EncryptedNewID and for the
        // response issuer.
        SAML2LocalIdP idpConfig = config.getLocalProvidersConfiguration().getLocalIdP();

        // resolve the user from the NameID format
        IUser user = findUserByNameId(saml2NameID, spConfig);

        // check for terminate element
        boolean isTerminate = mniRequest.isTerminate();
        // Terminate and NewID are mutually exclusive in this request, so the two branches are
        // chosen by this flag alone.
        if (isTerminate) {
            // there must be neither new or enc new id elements
            if (mniRequest.getNewID() != null || mniRequest.getEncryptedNewID() != null) {

                // A terminate request that also carries a plain or encrypted new ID is rejected
                // before anything is written.
                throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder",
                        "urn:oasis:names:tc:SAML:2.0:status:UnknownPrincipal",
                        "The received ManageNameIDRequest have both \"Terminate\" and \"NewID\" elements");
            }

            // clean up all attributes associated with the nameID format and mark the relevant sessions with MNI_TERMINATED status
            setPersistentNameIdValue(spConfig, user, null);
            // Both attributes are cleared by writing a one-element array holding null. The
            // sessions are marked only after both writes succeed, because a failed write throws
            // and skips the marking.
            setSPProvidedIdValue(spConfig, user, null);
            markSPSessionsAsMNITerminated(config, spConfig, saml2NameID);
        } else {
            // Returns the decrypted EncryptedNewID when one is present, otherwise the plain NewID.
            // It throws if this provider requires the new ID to be encrypted.
            newNameId = extractNewId(mniRequest, spConfig, idpConfig);
            String newNameIdValue = newNameId.getNewID();

            // check the received nameId against the one from user session
            if (!isBackChannel) {
                // The session comparison runs only on the front channel, where the browser's
                // current IdP session is available. Back-channel requests skip it and rely on the
                // user lookup alone.
                checkNameIdInSPSession(saml2NameID, config, spConfig);
            }

            // A non-terminate request updates only the SP-provided-ID attribute. The persistent
            // attribute used for user lookup keeps its old value.
            setSPProvidedIdValue(spConfig, user, newNameIdValue);
        }

        // build the response
        String responseID = SAML2IDGenerator.generateMNIResponseID();
        // The response always carries Success status. Every failure path before this point has
        // already left the method by throwing.
        SAML2ManageNameIDResponse mniResponse = SAML2ProtocolFactory.getInstance().createManageNameIDResponse(
                responseID, "urn:oasis:names:tc:SAML:2.0:status:Success", new Date());

        // The issuer of the response is a NameID holding the local IdP's configured name, and
        // InResponseTo ties the response to the request ID.
        String idpName = idpConfig.getName();
        SAML2NameID idpNameID = SAML2DataFactory.getInstance().createSAML2NameID(idpName);
        mniResponse.setIssuer(idpNameID);
        mniResponse.setInResponseTo(mniRequest.getID());

        // audit log
        if (LOC.beInfo()) {
            // The audit record is built only when info logging is on. For a terminate request,
            // newNameId is still null here.
            AuditData auditData = new AuditData();
            auditData.setMNIRequest(mniRequest);
            auditData.setSignedOnBindingLevel(mniRequest.isSignedOnBindingLevel());
            auditData.setNameID(saml2NameID);
            auditData.setNewNameID(newNameId);
            CommonSAML2Utils.getAuthenticationCategory().logT(Severity.INFO, LOC, "{0}",
                    new Object[] { CommonSAML2Utils.getReceivedMNIRequestAuditString(auditData) });
        }

        return mniResponse;
    }

    /**
     * Finds every IdP session that holds a session for this provider with the given NameID value
     * and format, and sets that provider's session status to MNI-terminated. Failures are only
     * logged and never thrown, so the termination that called this method still succeeds.
     */
    private void markSPSessionsAsMNITerminated(SAML2Config config, SAML2TrustedSP spConfig, SAML2NameID saml2NameID)
    {
        // name of the SP whose sessions are affected
        String spName = spConfig.getName();

        Collection<IIdPSession> idpSessions = null;
        try {
            // get the idpSession as there may be multiple idpSessions in which the spSessions are kept
            idpSessions = idpService.getSessionManagement().getSessions(config, spName, saml2NameID.getName(),
                    saml2NameID.getFormat());
        } catch (IdPSessionMgmtException e) {
            // If the session lookup fails, no session is changed and the method returns quietly
            // after the warning.
            if (LOC.beWarning()) {
                LOC.traceThrowableT(Severity.WARNING,
                        "Could not mark the relevant SP session with status MNI terminated. SP name: {0}, nameID: {1}, nameID format: {2}.",
                        new Object[] { spName, saml2NameID.getName(), saml2NameID.getFormat() }, e);
            }
            return;
        }

        for (IIdPSession idpSession : idpSessions) {
            // Each IdP session is changed and committed separately. A failure in one session is
            // logged, and the loop continues with the next session.
            try {
                // mark the SP session in every IdP session of that user as MNI terminated
                IMutableIdPSession mutableSession = idpSession.getMutableInstance();
                IMutableSPSession spSession = mutableSession.getMutableSPSession(spName);
                if (spSession != null) {
                    spSession.setStatus(SessionStatus.SESSION_STATUS_MNI_TERMINATED);
                }
                // The modification date is updated and committed even when this IdP session has no
                // provider session under the given name.
                mutableSession.updateModificationDate();
                mutableSession.commit();
                if (LOC.beDebug()) {
                    LOC.debugT("Status of the session for SP: {0} in IdP session with id: {1} was changed to: {2}",
                            new Object[] { spName, idpSession.getID(), SessionStatus.SESSION_STATUS_MNI_TERMINATED });
                }
            } catch (IdPSessionMgmtException e) {
                if (LOC.beWarning()) {
                    LOC.traceThrowableT(
                            Severity.WARNING,
                            "Could not mark the relevant SP session with status MNI terminated in IdP session with id: {0}. SP name: {1}, nameID: {2}, nameID format: {3}.",
                            new Object[] { idpSession.getID(), spName, saml2NameID.getName(), saml2NameID.getFormat() },
                            e);
                }
            }
        }

    }

    /**
     * Handles a provider's response to a Manage Name ID request that this IdP sent over the front
     * channel. The handling ends by forwarding the browser to the status page.
     */
    @Override
    public void handleManageNameIDResponse(ServletContext servletContext, SAML2ManageNameIDResponse mniResponse,
                                           SAML2Config config, boolean responseIsValid, HttpServletRequest httpRequest,
                                           HttpServletResponse httpResponse, String relayState,
                                           SAML2TrustedSP spConfig) throws IdPManageNameIDServiceException, IdPFatalException
    {
        IIdPSession session = null;
        try {
            session = idpService.getSessionManagement().getCurrentSession(config);
        } catch (IdPSessionMgmtException e) {
            throw new IdPFatalExceptionImpl(LOC, "exc.slo.got_response_but_error_getting_session", e);
        }

        // A response that arrives without a current IdP session is treated as fatal, and nothing
        // is forwarded.
        if (session == null) {
            throw new IdPFatalExceptionImpl(LOC, "exc.slo.got_response_but_no_session");
        }

        // An invalid response is only debug-logged. It is still forwarded to the status page
        // together with the relay state.
        if (!responseIsValid && LOC.beDebug()) {
            LOC.debugT("Received invalid MNI response from another SAML2 entity (SP) over front-channel.");
        }

        SAML2LocalIdP idpConfig = config.getLocalProvidersConfiguration().getLocalIdP();
        MNIStatusUtils.forwardToStatusPage(servletContext, httpRequest, httpResponse, mniResponse, idpConfig,
                                           spConfig, relayState);
    }

    /**
     * Applies a Manage Name ID change started on the IdP side. Any error-response failure from the
     * user lookup or attribute writes is converted into a fatal exception, since there is no
     * requester to send a SAML error back to.
     */
    @Override
    public void handleLocalManageNameIDRequest(SAML2TrustedSP spConfig, SAML2NameID saml2NameID, boolean terminate,
                                               String newId, SAML2Config config) throws IdPFatalException
    {
        try {
            // The user is looked up by the old NameID before any attribute changes, because the
            // persistent attribute it searches is overwritten below in the change branch.
            IUser user = findUserByNameId(saml2NameID, spConfig);
            if (terminate) {
                setPersistentNameIdValue(spConfig, user, null);
                setSPProvidedIdValue(spConfig, user, null);
                markSPSessionsAsMNITerminated(config, spConfig, saml2NameID);
            } else {
                // The sessions are rewritten before the persistent attribute is set. If the
                // session update throws, the user store keeps the old value and the sessions still
                // match it. For example, changing "u1" to "u2" first gives every matching session
                // NameID "u2", then writes ["u2"] to the persistent attribute.
                updateSPSessionsSubjectNameID(config, spConfig.getName(), saml2NameID, newId);
                setPersistentNameIdValue(spConfig, user, newId);
            }
        } catch (IdPErrorResponseException e) {
            throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.0000100", e);
        }
    }

    /**
     * Replaces the subject NameID of this provider's session in every IdP session found by the
     * current NameID value and format, and commits each one. Unlike termination marking, any
     * session-management or identity-store failure aborts the loop with a fatal exception, so
     * sessions committed earlier keep the new value.
     */
    private void updateSPSessionsSubjectNameID(SAML2Config config, String spName, SAML2NameID currentNameID, String newID)
            throws IdPFatalException
    {
        try {
            // get the idpSession as there may be multiple idpSessions in which the spSessions are kept
            Collection<IIdPSession> idpSessions = idpService.getSessionManagement().getSessions(config, spName,
                    currentNameID.getName(), currentNameID.getFormat());
            for (IIdPSession idpSession : idpSessions) {
                // replace the subject nameID in every session of that user for that SP
                IMutableIdPSession mutableSession = idpSession.getMutableInstance();
                IMutableSPSession spSession = mutableSession.getMutableSPSession(spName);
                if (spSession != null) {
                    SAML2NameID nameID = spSession.getSubjectNameID();
                    // The new NameID copies the format and both qualifiers from the stored one, so
                    // only the value changes.
                    SAML2NameID newNameID = SAML2DataFactory.getInstance().createSAML2NameID(newID);
                    newNameID.setFormat(nameID.getFormat());
                    newNameID.setNameQualifier(nameID.getNameQualifier());
                    newNameID.setSPNameQualifier(nameID.getSPNameQualifier());

                    spSession.setSubjectNameID(newNameID);
                    mutableSession.updateModificationDate();
                    mutableSession.commit();
                    if (LOC.beDebug()) {
                        LOC.debugT("NameID in the IdP session ({0}) for SP: {1} was changed from: {2} to: {3}",
                                new Object[] { idpSession.getID(), spName, nameID.getName(), newID });
                    }
                }
            }
        } catch (IdPSessionMgmtException e) {
            throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000099", new Object[] { spName }, e);
        } catch (IdPIdentityStoreException e) {
            throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000099", new Object[] { spName }, e);
        }
    }

    /**
     * Sets attribute for configured SP provided ID in user store.
     *
     * @param user
     *            - user in scope
     * @param newValue
     *            - new value
     * @throws IdPErrorResponseExceptionImpl
     */
    private static void setSPProvidedIdValue(SAML2TrustedSP spConfig, IUser user, String newValue)
            throws IdPErrorResponseExceptionImpl
    {

        // Writes the user attribute configured to hold the provider-supplied ID. A null value
        // clears it.
        SAML2NameIdFormatPersistentTrustedSP persistentNameIDFormat = spConfig.getNameIdFormatPersistent();
        String umeAttributeNS = persistentNameIDFormat.getSPProvidedIdUMEAttributeNamespace();
        String umeAttributeName = persistentNameIDFormat.getSPProvidedIdUMEAttributeName();

        // A missing attribute name is a configuration error that is answered with a Responder
        // error. Nothing is written in that case.
        if (umeAttributeName == null || umeAttributeName.length() == 0) {
            LOC.errorT("No UME attribute for SP provided ID is configured for persistent Name ID Format.");
            throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder",
                    "ASJ.saml20_idp.000082");
        } else {
            if (LOC.beDebug()) {
                LOC.debugT(
                        "UME attribute configured for SP provided in Name ID Format Persistent. Attribute name: {0}. Attribute namespace: {1}",
                        new Object[] { umeAttributeName, umeAttributeNS });
            }
            updateUMEUserAttribute(user, umeAttributeNS, umeAttributeName, newValue);
        }

    }

    /**
     * Sets attribute for persistent name id in user store.
     *
     * @param user
     *            - user in scope
     * @param newNameIdValue
     *            - new persistent name id value
     * @throws IdPErrorResponseExceptionImpl
     */
    private static void setPersistentNameIdValue(SAML2TrustedSP spConfig, IUser user, String newNameIdValue)
            throws IdPErrorResponseExceptionImpl
    {
        // Writes the user attribute configured for the persistent NameID, which is the same
        // attribute that resolveUserByPersistentNameId searches. Changing it changes which NameID
        // finds this user.
        SAML2NameIdFormatPersistentTrustedSP persistentConfig = spConfig.getNameIdFormatPersistent();
        String umePersistentAttributeName = persistentConfig.getUMEAttributeName();
        String umePersistentAttributeNS = persistentConfig.getUMEAttributeNamespace();

        if (umePersistentAttributeName == null || umePersistentAttributeName.length() == 0) {
            LOC.errorT("No UME attribute for persistent Name ID Format.");
            throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder",
                    "ASJ.saml20_idp.000082");
        } else {
            if (LOC.beDebug()) {
                LOC.debugT("UME attribute configured for Name ID Format Persistent. Attribute name: {0}. Attribute namespace: {1}",
                        new Object[] { umePersistentAttributeName, umePersistentAttributeNS });
            }
            updateUMEUserAttribute(user, umePersistentAttributeNS, umePersistentAttributeName, newNameIdValue);
        }

    }

    /**
     * Loads a mutable copy of the user by unique ID and replaces the attribute with a
     * single-element array holding the new value. It then saves and commits. Any exception from
     * these steps, including a runtime one, is logged and rethrown as a Responder error.
     */
    private static void updateUMEUserAttribute(IUser user, String umeAttributeNS, String umeAttributeName,
                                               String umeAttributeNewValue) throws IdPErrorResponseExceptionImpl
    {

        try {
            // An empty or null namespace falls back to the default user-management namespace. This
            // is the same default that the user search applies, so writes and lookups use the same
            // attribute.
            if (umeAttributeNS == null || umeAttributeNS.length() == 0) {
                umeAttributeNS = "com.sap.security.core.usermanagement"; // set to default ns
                if (LOC.beDebug()) {
                    LOC.debugT("The search will execute with the default namespace: {0}",
                            new Object[] { umeAttributeNS });
                }
            }

            IUserMaint um = UMFactory.getUserFactory().getMutableUser(user.getUniqueID());
            um.setAttribute(umeAttributeNS, umeAttributeName, new String[] { umeAttributeNewValue });

            // save is called before commit, as the user-maintenance API requires, to persist the
            // change.
            um.save();
            um.commit();

            if (LOC.beDebug()) {
                LOC.debugT(
                        "Attribute [{0}] successfully updated with new value [{1}] persisted in the UME as attribute of user [{2}].",
                        new Object[] { umeAttributeName, umeAttributeNewValue, user.getName() });
            }
        } catch (Exception e) {
            LOC.traceThrowableT(Severity.ERROR, "Could not update attribute [{0}] for user [{1}].", new Object[] {
                    umeAttributeName, user.getName() }, e);
            throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder",
                    "Could not update user data", e);
        }

    }

    /**
     * Retrieves the local IdP user after resolving it by name ID and name ID
     * format.
     */
    private IUser findUserByNameId(SAML2NameID nameId, SAML2TrustedSP spConfig) throws IdPErrorResponseExceptionImpl
    {
        // Throws a Responder error naming the NameID value whenever no single user can be
        // resolved. A non-persistent format is included, because it never sets user.
        IUser user = null;

        // Only the persistent format resolves a user. For any other format no user is found, which
        // is reported like an unknown persistent name ID.
        if (SAML2NameIdFormat.PERSISTENT.getName().equals(nameId.getFormat())) {
            // Returns null on every failure, including a missing configuration, a search error, no
            // match, several matches, or a failed user load. Those cases all reach the single
            // error below.
            user = resolveUserByPersistentNameId(spConfig, nameId.getName());
        }

        if (user == null) {
            throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder",
                    "ASJ.saml20_idp.000098", new Object[] { nameId.getName() });
        }

        return user;
    }

    /**
     * Resolves the user for which the MNI request is related to. The user is
     * searched in the UME by the attribute configured for the persistent name
     * ID format.
     *
     * @param spConfig
     *            trusted SP config
     * @param saml2NameId
     *            nameID value from the MNI request
     * @return the single matching user or null
     */
    private IUser resolveUserByPersistentNameId(SAML2TrustedSP spConfig, String saml2NameId)
    {
        // Searches the user store for users whose configured persistent attribute equals the
        // NameID value. Only an exactly-one result resolves a user, and the reasons for a null
        // result are logged but not returned.
        SAML2NameIdFormatPersistentTrustedSP persistentConfig = spConfig.getNameIdFormatPersistent();
        String umeAttributeName = persistentConfig.getUMEAttributeName();
        String umeAttributeNS = persistentConfig.getUMEAttributeNamespace();

        // Without a configured attribute name there is nothing to search by, so resolution fails
        // at once.
        if (umeAttributeName == null || umeAttributeName.length() == 0) {
            LOC.errorT("There is not configured UME attribute for persistent nameId format");
            return null;
        } else {
            if (umeAttributeNS == null || umeAttributeNS.length() == 0) {
                umeAttributeNS = "com.sap.security.core.usermanagement"; // set to default ns
                if (LOC.beDebug()) {
                    LOC.debugT(
                            "UME attribute namespace not configured for persistent Name ID Format. The search will execute with the default namespace: {0}",
                            new Object[] { umeAttributeNS });
                }
            }

            if (LOC.beDebug()) {
                LOC.debugT("Searching for user by UME attribute [name: {0}, namespace: {1}] and attribute value: {2}",
                        new Object[] { umeAttributeName, umeAttributeNS, saml2NameId });
            }

            ISearchResult searchResult = null;
            IUserFactory userFactory = null;

            // The search filter is set with the namespace, attribute name and value. Any exception
            // in building or running the search leaves searchResult null, which is then treated as
            // no match.
            try {
                userFactory = UMFactory.getUserFactory();
                IUserSearchFilter searchFilter = userFactory.getUserSearchFilter();
                searchFilter.setSearchAttribute(umeAttributeNS, umeAttributeName, saml2NameId,
                        0, false);
                searchResult = userFactory.searchUsers(searchFilter);
            } catch (Exception e) {
                LOC.traceThrowableT(Severity.ERROR, "Could not search user by ume attributes.", e);
            }

            if (searchResult == null || searchResult.size() < 1) {
                LOC.errorT("Could not find user user by ume attribute.");
            } else {
                // Several matches are treated as failure rather than picking one. For example, two
                // users sharing the value "u1" make the request fail as an unknown NameID.
                if (searchResult.size() > 1) {
                    LOC.errorT("More than one local users are found by UME attribute.");
                } else {
                    // The single search result is read as a unique ID string and then loaded as a
                    // full user. A load failure falls through to the final null.
                    String uniqueid = (String) searchResult.next();
                    if (LOC.beDebug()) {
                        LOC.debugT("User found by the attribute search is: {0}", new Object[] { uniqueid });
                    }
                    try {
                        IUser user = userFactory.getUser(uniqueid);
                        return user;
                    } catch (Exception e) {
                        LOC.traceThrowableT(Severity.ERROR, "Could not obtain user by uniqueId: " + uniqueid, e);
                    }

                }
            }
        }

        return null;
    }

    /**
     * Confirms that the current IdP session's session for this provider holds exactly the received
     * NameID. Value and format are compared by exact string equality. For example, session "u1"
     * with the persistent format against request "u2" fails.
     */
    private void checkNameIdInSPSession(SAML2NameID receivedNameId, SAML2Config config, SAML2TrustedSP spConfig)
            throws IdPErrorResponseExceptionImpl
    {
        ISPSession spSession = null;
        SAML2NameID saml2NameID = null;

        try {
            // A missing provider session and a provider session without a NameID are each raised
            // as a distinct SAML2Exception.
            spSession = idpService.getSessionManagement().getCurrentSession(config).getSPSession(spConfig.getName());
            if (spSession != null) {
                saml2NameID = spSession.getSubjectNameID();
                if (saml2NameID != null) {
                    String name = saml2NameID.getName();
                    String format = saml2NameID.getFormat();
                    if (!name.equals(receivedNameId.getName()) || !format.equals(receivedNameId.getFormat())) {

                        throw new SAML2Exception(
                                "The current principal in the session is different from the name id in the MNI request. "
                                        + "Session nameId: " + name + ", format: " + format
                                        + ". MNI request nameId: " + receivedNameId.getName() + ", format: "
                                        + receivedNameId.getFormat());
                    }
                } else {
                    throw new SAML2Exception(
                            "The current principal does not have name id. Probably it has been already terminated. ");
                }
            } else {
                throw new SAML2Exception(
                        "There is no SP session. The scenario with missing SP session is not implemented yet!");
            }

        } catch (Exception e) {
            throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder",
                    "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
                    "Checking of the received nameID against "
                            + "the current session failed", e);

        }

    }

    /**
     * Gets the name ID for the subject of the ManageNameIDRequest (and extracts
     * it from the encrypted value if necessary)
     *
     * @param config
     *            SAML Settings
     * @param mniRequest
     *            ManageNameIDRequest
     * @return extracted name ID
     * @throws IdPErrorResponseException
     */
    private static SAML2NameID extractSubjectNameID(SAML2Config config, SAML2TrustedSP spConfig,
                                                    SAML2ManageNameIDRequest mniRequest) throws IdPErrorResponseException
    {
        // When an EncryptedID is present it takes precedence over any plain NameID, and it is
        // decrypted with the IdP's encryption private key.
        SAML2NameID subjectNameIDFromRequest;
        SAML2EncryptedNameID encryptedSubjectNameID = mniRequest.getEncryptedNameID();
        if (encryptedSubjectNameID != null) {
            SAML2LocalIdP idp = config.getLocalProvidersConfiguration().getLocalIdP();
            try {
                // A failed key lookup throws its own Responder error from inside
                // getPrivateKeyForEncryption. Only a decryption failure reaches this catch and is
                // reported as a Requester error.
                subjectNameIDFromRequest = encryptedSubjectNameID.decrypt(getPrivateKeyForEncryption(idp));
            } catch (SAML2Exception e) {
                throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester",
                        "urn:oasis:names:tc:SAML:2.0:status:UnknownPrincipal", "ASJ.saml20_idp.000028", e);
            }
        } else {
            subjectNameIDFromRequest = mniRequest.getNameID();
            // If the provider is configured to require an encrypted subject, a plain NameID is
            // rejected even though it could be read.
            if (spConfig.isToRequireEncryptedManageNameIDSubject()) {
                throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder",
                        "ASJ.saml20_idp.000096",
                        new Object[] { subjectNameIDFromRequest.getName(), spConfig.getName() });
            }
        }
        // A request carrying neither form of subject is rejected as Requester / UnknownPrincipal.
        if (subjectNameIDFromRequest == null) {
            throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester",
                    "urn:oasis:names:tc:SAML:2.0:status:UnknownPrincipal", "ASJ.saml20_idp.000029");
        }

        return subjectNameIDFromRequest;
    }

    /**
     * Gets the new name ID from the ManageNameIDRequest (and extracts it from
     * the encrypted value if necessary)
     *
     * @param mniRequest
     *            ManageNameIDRequest
     * @param spConfig
     *            trusted SP config
     * @param idpConfig
     *            local IdP config
     * @return extracted new name ID.
     * @throws IdPErrorResponseExceptionImpl
     */
    private static SAML2NewID extractNewId(SAML2ManageNameIDRequest mniRequest, SAML2TrustedSP spConfig,
                                           SAML2LocalIdP idpConfig)
            throws IdPErrorResponseExceptionImpl
    {

        // Called only for non-terminate requests. The encrypted form wins when both new ID
        // elements are present.
        SAML2NewID newId = null;

        // MNI request may contain either NewID element or EncryptedNewID
        // element
        SAML2EncryptedNewID encryptedNewNameId = mniRequest.getEncryptedNewID();
        if (encryptedNewNameId != null) {
            // if the MNI request contains EncryptedNewID element
            // then the idp private key must be used to decrypt it
            PrivateKey privateKey = getPrivateKeyForEncryption(idpConfig);
            try {
                newId = encryptedNewNameId.decrypt(privateKey);
                if (LOC.beDebug()) {
                    LOC.debugT("Encrypted New ID in ManageNameIDRequest successfully decrypted: {0}",
                            new Object[] { newId });
                }
            } catch (SAML2Exception e) {
                throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder",
                        "ASJ.saml20_idp.000095", e);
            }
        } else {
            newId = mniRequest.getNewID();
            // If the provider requires encrypted new IDs, a plain NewID is rejected, and its value
            // is named in the error.
            if (spConfig.isToRequireEncryptedManageNameIDNewID()) {
                throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder",
                        "ASJ.saml20_idp.000097",
                        new Object[] { newId.getNewID(), spConfig.getName() });
            }
        }
        return newId;
    }

    /**
     * Reads the private key available for decryption from the provided local
     * IdP configuration
     *
     * @param idpConfig
     *            local IdP configuration
     * @return the private key or throw exception
     * @throws IdPErrorResponseExceptionImpl
     */
    private static PrivateKey getPrivateKeyForEncryption(SAML2LocalIdP idpConfig)
            throws IdPErrorResponseExceptionImpl
    {
        // A configuration exception and a null key are distinguished by different message keys,
        // but both produce the same Responder / UnknownPrincipal status pair. Callers therefore
        // receive either a key or an exception, never null.
        PrivateKey privateKey;
        try {
            privateKey = idpConfig.getPrivateKeyForEncryption();
        } catch (SAML2ConfigurationException e) {
            throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder",
                    "urn:oasis:names:tc:SAML:2.0:status:UnknownPrincipal",
                    "ASJ.saml20_idp.000081", e);
        }

        if (privateKey == null) {
            throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder",
                    "urn:oasis:names:tc:SAML:2.0:status:UnknownPrincipal",
                    "ASJ.saml20_idp.000080");
        }
        return privateKey;
    }

}
