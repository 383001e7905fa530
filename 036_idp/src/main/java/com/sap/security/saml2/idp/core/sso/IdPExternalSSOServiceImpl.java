/*
 * Issues SAML 2.0 responses and assertions for the currently logged-in, non-anonymous user,
 * addressed to one named trusted service provider. createSAML2Response is the core path. It loads
 * the default configuration and requires the local identity provider to be enabled. It then
 * resolves the enabled trusted SP and builds an authenticated subject whose name ID uses the
 * requested format or the SP's default. Finally it hands both, with fresh in-memory IdP and SP
 * sessions, to the SSO service to generate the response. The assertion and XML methods each call
 * it and then unwrap or serialize its result.
 */
package com.sap.security.saml2.idp.core.sso;

import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.idp.api.IdPServiceAccessor;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.idstore.IAuthenticatedSubject;
import com.sap.security.saml2.idp.api.idstore.IIdentityStoreService;
import com.sap.security.saml2.idp.api.idstore.ISubject;
import com.sap.security.saml2.idp.api.idstore.IdPIdentityStoreException;
import com.sap.security.saml2.idp.api.services.IdPExternalSSOService;
import com.sap.security.saml2.idp.api.services.SAML2AssertionRequirements;
import com.sap.security.saml2.idp.api.session.IAuthnContext;
import com.sap.security.saml2.idp.api.session.IIdPSession;
import com.sap.security.saml2.idp.api.session.IMutableIdPSession;
import com.sap.security.saml2.idp.api.session.ISPSession;
import com.sap.security.saml2.idp.api.session.IdPSessionMgmtException;
import com.sap.security.saml2.idp.api.session.SessionStatus;
import com.sap.security.saml2.idp.core.exception.IdPErrorResponseExceptionImpl;
import com.sap.security.saml2.idp.core.util.IDGenerator;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAssertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.tc.logging.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class IdPExternalSSOServiceImpl implements IdPExternalSSOService {

    private static final Location LOCATION = Location
        .getLocation(IdPExternalSSOServiceImpl.class);

    /**
     * Returns the first plain assertion of a freshly generated response or, if there is none, the
     * first encrypted one, so callers must check the runtime type. Any further assertions in the
     * response are dropped. A response with neither kind is reported as a SAML2Exception whose
     * message includes the response's string form.
     */
    public Object createSAML2Assertion(final String recipientSPName,
                                       final SAML2AssertionRequirements requirements)
                                                                                     throws SAML2Exception,
                                                                                     SAML2ConfigurationException {

        SAML2Response response = createSAML2Response(recipientSPName,
            requirements);

        List<SAML2Assertion> plainAssertions = response.getAssertions();
        if (plainAssertions != null && plainAssertions.size() > 0) {
            return plainAssertions.get(0);
        }

        List<SAML2EncryptedAssertion> encryptedAssertions = response
            .getEncryptedAssertions();
        if (encryptedAssertions != null && encryptedAssertions.size() > 0) {
            return encryptedAssertions.get(0);
        }

        throw new SAML2Exception(
            "Neither plain assertion nor encrypted assertion is available in the generated SAML2 Response: "
                + response);
    }

    /**
     * Serializes whichever of the two assertion kinds createSAML2Assertion returned; the final
     * throw covers any other type.
     */
    public String createSAML2AssertionAsXML(String recipientSPName,
                                            SAML2AssertionRequirements requirements)
                                                                                    throws SAML2Exception,
                                                                                    SAML2ConfigurationException {
        Object assertion = createSAML2Assertion(recipientSPName, requirements);

        if (assertion instanceof SAML2Assertion) {
            return ((SAML2Assertion) assertion).generate();
        } else if (assertion instanceof SAML2EncryptedAssertion) {
            return ((SAML2EncryptedAssertion) assertion).generate();
        }

        throw new SAML2Exception("Unknown SAML2 assertion type: " + assertion);
    }

    /**
     * recipientSPName must name an enabled trusted SP. requirements may be null, in which case the
     * SP's default name ID format and default assertion consumer endpoint are used. Configuration
     * and SP checks run before the user lookup, so a disabled IdP or an unknown SP fails before
     * the logged-in user is examined.
     */
    public SAML2Response createSAML2Response(final String recipientSPName,
                                             final SAML2AssertionRequirements requirements)
                                                                                           throws SAML2Exception,
                                                                                           SAML2ConfigurationException {

        // The guard avoids building the argument array when info tracing is off.
        if (LOCATION.beInfo()) {
            LOCATION.infoT("Creation of SAML2Response invoked for service provider: {0} "
                           + "with requirements: {1}", new Object[] {
                recipientSPName, requirements });
        }

        // Get the local identity provider specific configuration
        SAML2Config config = getSAML2Config();

        // Get the trusted service provider specific configuration
        SAML2TrustedSP trustedSP = getTrustedSP(recipientSPName, config);

        // The cast requires the registered SSO service to be this package's SSOService, whose
        // generateResponse is used below; any other implementation fails here with a
        // ClassCastException.
        SSOService ssoService = (SSOService) IdPServiceAccessor.getIdPService().getSSOService();

        IAuthenticatedSubject subject = getAuthenticatedSubject(config,
            trustedSP,
            requirements);

        // A new IdP session is made on every call and never stored; its ID is fixed text, so
        // sessions from different calls differ only in their timestamps.
        IIdPSession idpSession = new IdPSession();

        // The SP session copies the name ID already set on the subject, so getAuthenticatedSubject
        // must run first. Linking it back to the IdP session gives generateResponse both sides of
        // the session pair.
        SPSession spSession = new SPSession(recipientSPName,
            subject.getAuthenticatedSubjectNameID());
        spSession.setRelatedIdPSession(idpSession);

        // recipient URI and binding
        String recipient = null;
        // HTTP-POST is kept whenever the caller supplies a recipient location, because
        // requirements carry no binding; only the default-endpoint branch below replaces it.
        SAML2Binding raBinding = SAML2Binding.HTTP_POST_BINDING;
        if (requirements != null) {
            recipient = requirements.getRecipientLocation();
        }

        // Example: requirements are null or give no location, and the SP's default endpoint has
        // both a response location and a location. The response location becomes the recipient;
        // the plain location is used only when the response location is null, and in both cases
        // the endpoint's own binding replaces POST.
        if (recipient == null) {
            SAML2Endpoint defaultACS = trustedSP
                .getDefaultAssertionConsumerEndpoint();
            if (defaultACS == null) {
                throw new SAML2ConfigurationException(
                    "There is no default assertion consumer service");
            }

            recipient = defaultACS.getResponseLocation();
            if (recipient == null) {
                recipient = defaultACS.getLocation();
            }
            raBinding = defaultACS.getBinding();
        }

        try {
            // The status code is always Success; the nulls and the trailing false are passed as
            // given.
            return ssoService.generateResponse(config, subject, null,
                trustedSP, null, idpSession, spSession, null,
                                               "urn:oasis:names:tc:SAML:2.0:status:Success", null,
                recipient, raBinding, false);
        } catch (SAML2ConfigurationException e) {
            throw e;
        } catch (SAML2Exception e) {
            throw e;
        } catch (Exception e) {
            // Known SAML exceptions are rethrown above unchanged; any other exception, checked or
            // runtime, is wrapped here, so callers only see the two declared types.
            throw new SAML2Exception(
                "Could not generate SAML2 Response message", e);
        }
    }

    /**
     * Builds the subject from the logged-in user's unique ID and display name, then picks one name
     * ID format and obtains a matching name ID. A non-blank requested format takes precedence over
     * the SP default, and an unknown requested name fails instead of falling back. Identity store
     * and error-response failures are both rewrapped as SAML2Exception with the subject in the
     * message.
     */
    private AuthenticatedSubject getAuthenticatedSubject(final SAML2Config config,
                                                         final SAML2TrustedSP trustedSP,
                                                         final SAML2AssertionRequirements requirements)
                                                                                                       throws SAML2ConfigurationException,
                                                                                                       SAML2Exception {

        IUser loggedInUser = getAuthenticatedUser();
        AuthenticatedSubject authenticatedSubject = new AuthenticatedSubject(
            loggedInUser.getUniqueID(), loggedInUser.getDisplayName());

        IIdentityStoreService idStoreSrv = IdPServiceAccessor.getIdPService()
            .getIdentityStoreService();

        SAML2NameIdFormat defaultNameIdFormat = null;

        if (requirements != null) {
            String reqNameIdFormatStr = requirements.getNameIdFormat();

            // Blank or whitespace-only formats count as absent, and the value is trimmed before
            // lookup, so a padded format name resolves like the unpadded one.
            if ((reqNameIdFormatStr != null)
                && (reqNameIdFormatStr.trim().length() > 0)) {

                defaultNameIdFormat = SAML2NameIdFormat
                    .getNameIdFormatByName(reqNameIdFormatStr.trim());

                if (defaultNameIdFormat == null) {
                    throw new SAML2ConfigurationException(
                        "Requested name id format: '" + reqNameIdFormatStr
                            + "' is unknown");
                }
            }
        }

        // Reached when requirements are null or give no format or a blank one.
        if (defaultNameIdFormat == null) {
            // get the default nameid format supported by trusted sp
            defaultNameIdFormat = trustedSP.getDefaultNameIdFormat();

            if (defaultNameIdFormat == null) {
                throw new SAML2ConfigurationException(
                    "Default nameId format is not configured for trusted service provider"
                        + " with name: " + trustedSP.getName());
            }
        }

        SAML2NameID subjectNameID = null;
        try {
            if (defaultNameIdFormat == SAML2NameIdFormat.UNSPECIFIED) {

                subjectNameID = idStoreSrv.getUnspecifiedSubjectNameID(
                    authenticatedSubject, trustedSP);
            } else if (defaultNameIdFormat == SAML2NameIdFormat.E_MAIL) {

                subjectNameID = idStoreSrv.getEmailNameID(authenticatedSubject,
                    trustedSP);
            } else if (defaultNameIdFormat == SAML2NameIdFormat.KERBEROS) {

                subjectNameID = idStoreSrv.getKerberosNameID(
                    authenticatedSubject, null, trustedSP);
            } else if (defaultNameIdFormat == SAML2NameIdFormat.X509_SUBJECT_NAME) {

                subjectNameID = idStoreSrv.getX509SubjectName(
                    authenticatedSubject, null, trustedSP);
            } else if (defaultNameIdFormat == SAML2NameIdFormat.WINDOWS_DOMAIN_QUALIFIED_NAME) {

                subjectNameID = idStoreSrv.getWindowsDomainQualifiedName(
                    authenticatedSubject, trustedSP);
            } else if (defaultNameIdFormat == SAML2NameIdFormat.PERSISTENT) {

                final SAML2NameID spNameID = SAML2DataFactory.getInstance()
                    .createSAML2NameID(trustedSP.getName());

                subjectNameID = idStoreSrv.getPersistentNameID(config,
                    authenticatedSubject, trustedSP, spNameID, null, true);
            } else if (defaultNameIdFormat == SAML2NameIdFormat.TRANSIENT) {

                // The transient format can still arrive here by explicit request, so SP support is
                // checked. The error carries the InvalidNameIDPolicy status, with the format and
                // the SP name as message arguments.
                if (!trustedSP.getNameIdFormatTransient().isSupported()) {
                    // error where the trusted sp does not support
                    // the transient NameIdFormat
                    throw new IdPErrorResponseExceptionImpl(
                        LOCATION,
                        "urn:oasis:names:tc:SAML:2.0:status:Responder",
                        "urn:oasis:names:tc:SAML:2.0:status:InvalidNameIDPolicy",
                        "ASJ.saml20_idp.000057",
                        new Object[] {
                            "urn:oasis:names:tc:SAML:2.0:nameid-format:transient",
                            trustedSP.getName() }, null);
                }

                // generate the new transient NameIdentifier
                final String trValue = IDGenerator.generateTransientNameID();

                // Transient values come from the generator rather than the identity store, so
                // every call yields a new value.
                subjectNameID = SAML2DataFactory.getInstance()
                    .createSAML2NameID(trValue);
                // Only this branch sets the format on the name ID itself; the other branches use
                // whatever the identity store returns.
                subjectNameID.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");

            } else {
                // Reached for any format value not handled by the branches above.
                throw new SAML2ConfigurationException(
                    "Configured default nameId format: " + defaultNameIdFormat
                        + " is unknown");
            }
        } catch (IdPIdentityStoreException e) {
            throw new SAML2Exception(
                "Could not generate SAML2 Name ID for subject: "
                    + authenticatedSubject, e);
        } catch (IdPErrorResponseException e) {
            throw new SAML2Exception(
                "Could not generate SAML2 Name ID for subject: "
                    + authenticatedSubject, e);
        }

        // Must be set before createSAML2Response reads it to build the SP session.
        authenticatedSubject.setAuthenticatedSubjectNameID(subjectNameID);

        return authenticatedSubject;
    }

    /**
     * Rejects both a name missing from the given configuration and a disabled entry with a
     * SAML2Exception, so a returned SP is always present and enabled.
     */
    private SAML2TrustedSP getTrustedSP(final String spName,
                                        final SAML2Config config)
                                                                 throws SAML2Exception {

        SAML2TrustedSP trustedSP = config.getTrustedSPsConfiguration()
            .getTrustedSP(spName);
        if (trustedSP == null) {
            throw new SAML2Exception(
                "SAML2 trusted service provider with name '" + spName
                    + "' is not available in the configuration");
        }

        if (!trustedSP.isEnabled()) {
            throw new SAML2Exception("SAML2 trusted service provider with name "
                + "'" + spName + "' is not enabled");
        }

        if (LOCATION.beInfo()) {
            LOCATION.infoT("Trusted Service Provider configuration:\n{0}",
                new Object[] { trustedSP });
        }

        return trustedSP;
    }

    /**
     * Refuses anonymous users by two checks: the user's unique ID, and the logon ID of the user's
     * first account. Accounts beyond the first are not examined. A user with no accounts, or whose
     * accounts cannot be read, is also refused.
     */
    private IUser getAuthenticatedUser() throws SAML2Exception {
        IUser loggedInUser = UMFactory.getAuthenticator().getLoggedInUser();

        if ((loggedInUser == null)
            || UMFactory.getAnonymousUserFactory().isAnonymousUser(
                loggedInUser.getUniqueID())) {

            throw new SAML2Exception(
                "Could not issue SAML2 message for anonymous session");
        }

        IUserAccount[] accounts;
        try {
            accounts = loggedInUser.getUserAccounts();
        } catch (UMException e) {
            throw new SAML2Exception(
                "Could not get user accounts of user: " + loggedInUser.getUniqueID());
        }
        if ((accounts == null) || (accounts.length < 1)) {
            throw new SAML2Exception(
                "Currently logged in user does not have user account");
        }

        boolean isAnonymous = UMFactory.getAnonymousUserFactory().isAnonymousUser(accounts[0].getLogonUid());
        if (isAnonymous)
            throw new SAML2Exception("Could not issue SAML2 message for anonymous session");

        return loggedInUser;
    }

    /**
     * Returns the same response as createSAML2Response, serialized with all of its assertions,
     * whereas the assertion methods keep only the first.
     */
    public String createSAML2ResponseAsXML(final String recipientSPName,
                                           final SAML2AssertionRequirements requirements)
                                                                                         throws SAML2Exception,
                                                                                         SAML2ConfigurationException {

        SAML2Response response = createSAML2Response(recipientSPName,
                                                     requirements);

        return response.generate();
    }

    /**
     * Always uses the global default configuration and rejects it when the local IdP is disabled;
     * the local IdP settings are logged only at info level.
     */
    private SAML2Config getSAML2Config() throws SAML2ConfigurationException {

        SAML2GlobalConfig globalCfg = SAML2CfgFactory.getSAML2GlobalConfig();

        SAML2Config config = globalCfg.getDefaultSAML2Configuration();

        if (!config.getLocalProvidersConfiguration()
                   .isIdentityProviderEnabled()) {

            throw new SAML2ConfigurationException(
                "Local Identity Provider is not enabled!");
        }

        if (LOCATION.beInfo()) {
            LOCATION.infoT("Local Identity Provider configuration:\n{0}",
                new Object[] { config.getLocalProvidersConfiguration()
                    .getLocalIdP() });
        }

        return config;
    }

    /**
     * Holds the user ID, display name, and the name ID set after construction. It reports no
     * sessions, a fixed PreviousSession authentication context class and no mutable form, which is
     * why commit and rollback have nothing to do.
     */
    private class AuthenticatedSubject implements IAuthenticatedSubject {

        private String id;

        private String displayName;

        private SAML2NameID subjectNameID;

        public AuthenticatedSubject(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public String getID() {
            return this.id;
        }

        public String getDisplayName() throws IdPIdentityStoreException,
                                      IdPErrorResponseException {
            return this.displayName;
        }

        public SAML2NameID getAuthenticatedSubjectNameID() {
            return this.subjectNameID;
        }

        public void setAuthenticatedSubjectNameID(SAML2NameID subjectNameID) {
            this.subjectNameID = subjectNameID;
        }

        public Collection<IIdPSession> getSessions(SAML2Config config)
                                                                      throws IdPSessionMgmtException {
            return new ArrayList<IIdPSession>(0);
        }

        public String getSuccessfulAuthnContextClassRef() {
            return "urn:oasis:names:tc:SAML:2.0:ac:classes:PreviousSession";
        }

        public void rollback() throws IdPIdentityStoreException {
            // Nothing to do                
        }

        public void commit() throws IdPIdentityStoreException {
            // Nothing to do                
        }

        public boolean isMutable() throws IdPIdentityStoreException {
            return false;
        }

        public ISubject getMutableInstance() throws IdPIdentityStoreException {
            return null;
        }

        @Override
        public String toString() {
            // Null fields are omitted; with only id "u1" set, the result is "AuthenticatedSubject
            // [id=u1, ]".
            return "AuthenticatedSubject ["
                   + (this.id != null ? "id=" + this.id + ", " : "")
                   + (this.displayName != null ? "displayName="
                                                 + this.displayName + ", " : "")
                   + (this.subjectNameID != null ? "subjectNameID="
                                                   + this.subjectNameID : "")
                   + "]";
        }
    }

    /**
     * Holds only an ID, a creation time and an expiry. Every date getter except getExpirationDate
     * and getNotOnOrAfter returns the creation time. Lookups report no SP sessions or contexts,
     * and the status is always active and new.
     */
    private class IdPSession implements IIdPSession {

        private String id;

        private Date now;

        private Date notOnOrAfter;

        public IdPSession() {
            this.id = "Runtime session for external IdP services";
            // The time is read once and reused for the creation, modification and last-assertion
            // dates and as the base of notOnOrAfter, so all of them agree.
            this.now = new Date();
            // valid for 30 minutes
            this.notOnOrAfter = new Date(
                this.now.getTime() + 1800000L);
        }

        public boolean existsActiveSPSession(String spName)
                                                           throws IdPSessionMgmtException {
            return false;
        }

        public Collection<ISPSession> getAllSPSessions()
                                                        throws IdPSessionMgmtException {
            // These collection lookups return null rather than an empty collection, so their
            // callers must handle null.
            return null;
        }

        public Collection<String> getAllSPsWithSessionStatus(SessionStatus status)
                                                                                 throws IdPSessionMgmtException {
            return null;
        }

        public Collection<IAuthnContext> getAuthnContexts()
                                                           throws IdPSessionMgmtException {
            return null;
        }

        public String getClientIPAddress() {
            return null;
        }

        public Date getCreationDate() {
            return this.now;
        }

        public Date getExpirationDate() {
            return null;
        }

        public String getFirstMatchingAuthnContextClassRef(List<String> requestedAuthnCtxClassRefNames)
                                                                                                       throws IdPSessionMgmtException {
            return null;
        }

        public String getID() {
            return this.id;
        }

        public Date getLastAssertionDate() {
            return this.now;
        }

        public Date getLastAuthnContextDate() throws IdPSessionMgmtException {
            return this.now;
        }

        public Date getModificationDate() {
            return this.now;
        }

        public IMutableIdPSession getMutableInstance() {
            return null;
        }

        public Date getNotOnOrAfter() {
            return this.notOnOrAfter;
        }

        public String getSessionAlias() {
            return null;
        }

        public ISPSession getSPSession(String spName)
                                                     throws IdPSessionMgmtException {
            return null;
        }

        public SessionStatus getStatus() {
            return SessionStatus.SESSION_STATUS_ACTIVE;
        }

        public String getSubjectID() {
            return null;
        }

        public boolean hasAuthnContext(Collection<String> names)
                                                                throws IdPSessionMgmtException {
            return false;
        }

        public boolean isMutable() {
            return false;
        }

        public boolean isNew() {
            return true;
        }
    }

    /**
     * Holds the SP name and subject name ID for one response. Creation and modification dates are
     * both the construction time, there is no session index, and both name ID getters return the
     * same stored value.
     */
    private class SPSession implements ISPSession {

        private Date now;

        private String spName;
        
        private SAML2NameID subjectNameID;

        private IIdPSession relatedIdpSession;

        public SPSession(String spName, SAML2NameID subjectNameID) {
            this.now = new Date();
            this.spName = spName;
            this.subjectNameID = subjectNameID;
        }

        public Date getCreationDate() {
            return this.now;
        }

        public Date getModificationDate() {
            return this.now;
        }

        /**
         * Set in createSAML2Response right after construction; until then getRelatedIdPSession
         * returns null.
         */
        public void setRelatedIdPSession(IIdPSession idpSession) {
            this.relatedIdpSession = idpSession;
        }

        public IIdPSession getRelatedIdPSession() {
            return this.relatedIdpSession;
        }

        public String getSessionIndex() {
            return null;
        }

        public String getSPName() {
            return this.spName;
        }

        public SessionStatus getStatus() {
            return SessionStatus.SESSION_STATUS_ACTIVE;
        }

        public SAML2NameID getSubjectNameID() throws IdPIdentityStoreException {
            return this.subjectNameID;
        }

        public SAML2NameID getSubjectNameIDInternal()
                                                     throws IdPIdentityStoreException {
            return this.subjectNameID;
        }

        public boolean isMutable() {
            return false;
        }

        @Override
        public String toString() {
            return "Runtime session for IdP external services [spName=" + spName + ", subjectNameID="
                   + subjectNameID + "]";
        }
    }
}
