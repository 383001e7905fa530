package com.sap.security.saml2.idp.api.idstore;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.session.IAuthnContext;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;

import java.util.Collection;
import java.util.List;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class for retrieval of user identity
 * 
 */

public interface IIdentityStoreService {

	/**
	 * The logout result value that means success.
	 */
	public static final int LOGOUT_RESULT_SUCCESS = 0;

	/**
	 * The identifierType value meaning a group or role is given by its unique id. It is used by
	 * isMemberOfGroup, isMemberOfRole, getGroups and getRoles.
	 */
	public static final int IDENTIFIER_TYPE_UNIQUE_ID = 0;
	/**
	 * The identifierType value meaning a group or role is given by its unique name. identifierType
	 * must be one of these two constants.
	 */
	public static final int IDENTIFIER_TYPE_UNIQUE_NAME = 1;

	/**
	 * Clears session in the identity store.
	 * 
	 * @param idpCfg
	 * @param authCtxs
	 * @param request
	 * @param response
	 * 
	 * @throws IdPIdentityStoreException
	 */
	public void logout(SAML2Config idpCfg, Collection<IAuthnContext> authCtxs, HttpServletRequest request, HttpServletResponse response)
			throws IdPIdentityStoreException;

	/**
	 * Authenticates the user.
	 * 
	 * @param authRequest
	 *            the request that initiated the authentication
	 * @param trustedSP
	 * @param relayState
	 *            the relay state
	 * @param isIdPInitSSO
	 * @param request
	 * @param consentRequired
	 * @return the subject.
	 * @throws IdPIdentityStoreException
	 * @throws IdPErrorResponseException
	 */
	public IAuthenticatedSubject getAuthenticatedSubject(SAML2Config idpCfg, SAML2AuthRequest authRequest, SAML2TrustedSP trustedSP,
			SAML2NameID spOrDigestedIdpNameQualifier, String relayState, boolean isIdPInitSSO, HttpServletRequest request,
			HttpServletResponse response, boolean consentRequired, boolean selectIdentity) throws IdPIdentityStoreException,
			IdPErrorResponseException;

	/**
	 * Polls the user for authentication.
	 * 
	 * @param authnCtxs
	 *            the authentication context class references
	 * @return the authenticated subject.
	 * @throws IdPIdentityStoreException
	 */
	public IAuthenticatedSubject getAuthenticatedSubject(SAML2Config idpCfg, HttpServletRequest request, HttpServletResponse response, List<String> authnCtxs)
			throws IdPIdentityStoreException;

	/**
	 * Retrieves a handle to the subject identified via a user id.
	 * <p>
	 * The contract for this method is as follows:
	 * <ul>
	 * <li>The method returns a non-null subject if the user identified via the
	 * user id exists in the store (null otherwise).</li>
	 * <li>The returned subject object is not separated from the underlying
	 * store, i.e., changes made to the subject are reflected in the underlying
	 * store directly. In particular, changes have to be committed with respect
	 * to the underlying store. However, the call does not imply locking of the
	 * subject, i.e., other clients can update the subject in the store.</li>
	 * <li>A caller of this method can not assume that the subject object is
	 * different from the object returned for another user id (even if the user
	 * ids differ). It can also not be assumed that the object is the same as
	 * for another user id (even if the user ids are the same).</li>
	 * <li>The returned subject object may reflect certain transactions made to
	 * store. It may or may not reflect other transactions made to the store,
	 * even by the same client.</li>
	 * </ul>
	 * <p>
	 * The purpose of the contract above is to allow for cross-references and
	 * caching.
	 * 
	 * @param userID
	 *            the user id identifying the subject.
	 * 
	 * @return a handle to the subject. The return value may be null if the user
	 *         is not found.
	 * @throws IdPIdentityStoreException
	 *             if the subject cannot be obtained for any reason.
	 */
	public ISubject getSubject(String userID) throws IdPIdentityStoreException;

	/**
	 * Retrieves the v-cards email address.
	 * 
	 * @param subject
	 *            the subject to get the email address for
	 * @return the first of the e-mail adresses or null, if there is no adress
	 * @exception IdPIdentityStoreException
	 *                is thrown if there is an error while retrieving the
	 *                attribute.
	 */
	public String getEmailAddress(ISubject subject) throws IdPIdentityStoreException;

	/**
	 * Retrieves the plain values of the given user attribute from the
	 * user.
	 * 
	 * @param subject
	 *            the subject to get the attribute for
	 * @param userPlainAttributeName
	 *            the name of the attribute
	 * @param userAttributeNameSpacePrefix
	 *            the name space prefix of the attribute
	 * @return the attribute values (or null, if the requested
	 *         attribute does not exist)
	 * @exception IdPIdentityStoreException
	 *                is thrown if there is an error while retrieving the
	 *                attribute.
	 */
	public String[] getUserPlainAttribute(ISubject subject, String userPlainAttributeName, String userAttributeNameSpacePrefix) throws IdPIdentityStoreException;

	/**
	 * Retrieves value of the user attribute attributeName from the user.
	 * 
	 * @param subject
	 *            the subject to get the attribute for
	 * @param userAttributeName
	 *            the name of the attribute
	 * @param userAttributeNameSpacePrefix
	 *            optional, disambiguates the null return cases between absent
	 *            attributes, null userAttributeName and null
	 *            userAttributeNameSpacePrefix.
	 * @return the object with the attribute value or null
	 * @throws IdPIdentityStoreException
	 *             is thrown if there is an error while retrieving the
	 *             attribute.
	 */
	public Object getUserAttribute(ISubject subject, String userAttributeName, String userAttributeNameSpacePrefix) throws IdPIdentityStoreException;

	/**
	 * Retrieves values of the user attribute attributeName from the user and
	 * all of its groups.
	 * 
	 * @param subject
	 *            the subject to get the attribute for
	 * @param userAttributeName
	 *            the name of the attribute
	 * @param userAttributeNameSpacePrefix
	 *            the name space prefix of the attribute
	 * @return the objects with the attribute values (or null, if the requested
	 *         attribute does not exist)
	 * @throws IdPIdentityStoreException
	 *             is thrown if there is an error while retrieving the
	 *             attribute.
	 */
	public List<Object> getAllSubjectAttributes(ISubject subject, String userAttributeName, String userAttributeNameSpacePrefix)
			throws IdPIdentityStoreException;

	/**
	 * Verifies if this user is a member of the group with the given name or id.
	 * 
	 * @param subject
	 *            the subject to check the membership for. Must not be changed!
	 * @param qualifiedGroupNameOrId
	 *            the qualified name or id of the group.
	 * @param identifierType
	 *            IDENTIFIER_TYPE_UNIQUE_NAME or IDENTIFIER_TYPE_UNIQUE_ID.
	 * @return true, if the user is a member of the group, and false otherwise.
	 * @exception IdPIdentityStoreException
	 *                is thrown if there is an error while retrieving the
	 *                attribute.
	 */
	public boolean isMemberOfGroup(ISubject subject, String qualifiedGroupNameOrId, int identifierType) throws IdPIdentityStoreException;

	/**
	 * Returns the groups of the user.
	 * 
	 * @param subject
	 *            the subject to get the groups for
	 * @param returnGroups
	 *            the names or IDs of the groups to return. If the list is not
	 *            null, only these groups will be returned (if the user is a
	 *            member of the group).
	 * @param identifierType
	 *            indicates whether the return groups are specified via their
	 *            name or id. Must be either IDENTIFIER_TYPE_UNIQUE_NAME or
	 *            IDENTIFIER_TYPE_UNIQUE_ID.
	 * @return the group names of the user
	 * @exception IdPIdentityStoreException
	 *                is thrown if there is an error while retrieving the
	 *                attribute.
	 */
	public List<Object> getGroups(ISubject subject, List<String> returnGroups, int identifierType) throws IdPIdentityStoreException;

	/**
	 * Returns the roles the user belongs to.
	 * 
	 * @param subject
	 *            the subject to get the roles for
	 * @param returnRoles
	 *            the names or IDs of the roles to return. If the list is not
	 *            null, only these roles will be returned (if the user is a
	 *            member of the role).
	 * @param identifierType
	 *            indicates whether the return roles are specified via their
	 *            name or id. Must be either IDENTIFIER_TYPE_UNIQUE_NAME or
	 *            IDENTIFIER_TYPE_UNIQUE_ID.
	 * @return the roles the user belongs to.
	 * @exception IdPIdentityStoreException
	 *                is thrown if there is an error while retrieving the
	 *                attribute.
	 */
	public List<Object> getRoles(ISubject subject, List<String> returnRoles, int identifierType) throws IdPIdentityStoreException;

	/**
	 * Verifies if this user is a member of the role with the given name or id.
	 * 
	 * @param qualifiedRoleNameOrId
	 *            the qualified name or id of the role.
	 * @param identifierType
	 *            IDENTIFIER_TYPE_UNIQUE_NAME or IDENTIFIER_TYPE_UNIQUE_ID.
	 * @return true, if the user is a member of the role, and false otherwise.
	 * @exception IdPIdentityStoreException
	 *                is thrown if there is an error while retrieving the
	 *                attribute.
	 */
	public boolean isMemberOfRole(ISubject subject, String qualifiedRoleNameOrId, int identifierType) throws IdPIdentityStoreException;

	/**
	 * Returns a human-readable name of the user identified.
	 * 
	 * @param subject
	 * 
	 * @return a human-readable name of the user (or null, if no name is
	 *         available).
	 * @throws IdPIdentityStoreException
	 *             is thrown if there is an error while retrieving the name.
	 */
	public String getDisplayName(ISubject subject) throws IdPIdentityStoreException;

	/**
	 * Returns the 'unspecified' SAML 2.0 name id of the user for the given SP.
	 * 
	 * @param subject
	 * @param trustedSP
	 * @throws IdPIdentityStoreException
	 * @throws IdPErrorResponseException
	 */
	public SAML2NameID getUnspecifiedSubjectNameID(ISubject subject, SAML2TrustedSP trustedSP) throws IdPIdentityStoreException,
			IdPErrorResponseException;

	/**
	 * Returns the pre-defined SAML 2.0 e-mail name id of the user.
	 * 
	 * @param subject
	 * @param trustedSP
	 * @throws IdPIdentityStoreException
	 * @throws IdPErrorResponseException
	 */
	public SAML2NameID getEmailNameID(ISubject subject, SAML2TrustedSP trustedSP) throws IdPIdentityStoreException, IdPErrorResponseException;

	/**
	 * Returns the pre-defined SAML 2.0 kerberos name id of the user.
	 * 
	 * @param subject
	 * @param kerberosSubject
	 * @param trustedSP
	 * @throws IdPIdentityStoreException
	 * @throws IdPErrorResponseException
	 */
	public SAML2NameID getKerberosNameID(ISubject subject, Subject kerberosSubject, SAML2TrustedSP trustedSP) throws IdPIdentityStoreException,
			IdPErrorResponseException;

	/**
	 * Returns the pre-defined SAML 2.0 windows domain qualified name of the
	 * user.
	 * 
	 * @param subject
	 * @param trustedSP
	 * @throws IdPIdentityStoreException
	 * @throws IdPErrorResponseException
	 */
	public SAML2NameID getWindowsDomainQualifiedName(ISubject subject, SAML2TrustedSP trustedSP) throws IdPIdentityStoreException,
			IdPErrorResponseException;

	/**
	 * Returns the SAML 2.0 X.509 subject name of the user.
	 * 
	 * @param subject
	 * @param x509Subject
	 * @param trustedServiceProvider
	 * @throws IdPIdentityStoreException
	 * @throws IdPErrorResponseException
	 */
	public SAML2NameID getX509SubjectName(ISubject subject, Subject x509Subject, SAML2TrustedSP trustedServiceProvider)
			throws IdPIdentityStoreException, IdPErrorResponseException;

	/**
	 * Returns a name id with format 'persistent' mapped to the referenced user
	 * for the given name qualifier. If generate = true and no mapped id exists, then it
	 * is generated and stored.
	 * 
	 * @param idpCfg
	 * @param subject
	 * @param trustedSP
	 * @param spOrDigestedIdpNameQualifier
	 * @param idpInitSSORelayState
	 * @param generate
	 *            true = generate if non-existent
	 * @throws IdPIdentityStoreException
	 * @throws IdPErrorResponseException
	 */
	public SAML2NameID getPersistentNameID(SAML2Config idpCfg, ISubject subject, SAML2TrustedSP trustedSP, SAML2NameID spOrDigestedIdpNameQualifier,
			String idpInitSSORelayState, boolean generate) throws IdPIdentityStoreException, IdPErrorResponseException;

	/**
	 * Sets the SPProvidedID for the SP with trustedSP. That is, a wrapping
	 * peristent name id with SPProvidedId is generated. Both the SPProvidedID
	 * nameid and the wrapped persistent nameid are stored for the user.
	 * 
	 * @param subject
	 * @param trustedSP
	 * @param idpPersistentNameID
	 * @param spProvidedID
	 * @throws IdPIdentityStoreException
	 * @throws IdPErrorResponseException
	 */
	public void setSPProvidedID(ISubject subject, SAML2TrustedSP trustedSP, SAML2NameID idpPersistentNameID, String spProvidedID)
			throws IdPIdentityStoreException, IdPErrorResponseException;

	/**
	 * Removes the SPProvidedID for the SP with trustedSP. However, the wrapped
	 * persistent name id stays in the store.
	 * 
	 * @param subject
	 * @param trustedSP
	 * @param spnameQualifier
	 * @throws IdPIdentityStoreException
	 * @throws IdPErrorResponseException
	 */
	public void deleteSPProvidedID(ISubject subject, SAML2TrustedSP trustedSP, SAML2NameID spnameQualifier) throws IdPIdentityStoreException,
			IdPErrorResponseException;

	/**
	 * Removes the persistent name id from the store that wraps a SPProvidedID.
	 * 
	 * @param idpCfg
	 * @param subject
	 * @param trustedSP
	 * @param nameIDPolicy
	 * @param idpInitSSORelayState
	 * @throws IdPIdentityStoreException
	 * @throws IdPErrorResponseException
	 */
	public void deletePersistentNameID(SAML2Config idpCfg, ISubject subject, SAML2TrustedSP trustedSP, SAML2NameID nameIDPolicy,
			String idpInitSSORelayState) throws IdPIdentityStoreException, IdPErrorResponseException;

	/**
	 * Returns a collection of name ids mapped to the
	 * referenced user for this IdP
	 * 
	 * @param idpCfg
	 * @param subject
	 * @throws IdPIdentityStoreException
	 */
	public Collection<SAML2NameID> getServiceProvidersWithGeneratedPersistentNameID(SAML2Config idpCfg, ISubject subject)
			throws IdPIdentityStoreException;

	/**
	 * Returns the SPProvidedId mapped to the referenced user for the SP with
	 * trustedSP (if a SPProvidedId exists for the SP).
	 * 
	 * @param subject
	 * @param trustedSP
	 * @throws IdPIdentityStoreException
	 */
	public String getSPProvidedID(ISubject subject, SAML2TrustedSP trustedSP) throws IdPIdentityStoreException;
}
