/*
 * Serves as the IdP's identity store on top of the UME user API. It reads user attributes, groups
 * and roles, and builds SAML 2.0 subject name identifiers in the supported formats. It stores and
 * deletes persistent name IDs and SP-provided IDs as user attributes, and runs local or proxied
 * authentication through JAAS login module stacks built at runtime. The two
 * getAuthenticatedSubject methods drive the flow: each picks an authentication path (existing
 * session, local login or external IdP login), then turns the logged-in UME user into an
 * AuthenticatedSubject carrying a name ID. Local login passes through obtainAuthnContextClassRefs,
 * which narrows the requested contexts by comparison method, protocol and passivity, and then
 * through doLocalLogin, which validates them and runs the stack from getRuntimeLoginModuleStack.
 * Apart from the IdP service given to every created subject, all state is read from the
 * SAML2Config, the request and the UME on each call.
 */
package com.sap.security.saml2.idp.core.idstore;

import com.sap.engine.frame.core.thread.ThreadContext;
import com.sap.engine.interfaces.security.SecurityContext;
import com.sap.engine.interfaces.security.SecuritySession;
import com.sap.engine.interfaces.security.auth.AbstractWebCallbackHandler;
import com.sap.engine.interfaces.security.auth.WebCallbackHandler;
import com.sap.engine.services.security.SecurityServerFrame;
import com.sap.engine.services.security.login.RuntimeLoginContextConfiguration;
import com.sap.engine.services.security.login.RuntimeLoginContextFactory;
import com.sap.security.api.IGroup;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IRole;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserFactory;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.NoSuchPrincipalException;
import com.sap.security.api.PrincipalIterator;
import com.sap.security.api.PrincipalNotAccessibleException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.saml2.cfg.enums.ComparisonMethod;
import com.sap.security.saml2.cfg.enums.SAML2AuthenticationContext;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Affiliation;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2IdPAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatEmail;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatKerberosTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatUnspecified;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatWindows;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatX509TrustedSP;
import com.sap.security.saml2.commons.AuthnContextsMapping;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.commons.IdPProxyContext;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.commons.SAML2LMProxyingData;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.idstore.IAuthenticatedSubject;
import com.sap.security.saml2.idp.api.idstore.IIdentityStoreService;
import com.sap.security.saml2.idp.api.idstore.ISubject;
import com.sap.security.saml2.idp.api.idstore.IdPIdentityStoreException;
import com.sap.security.saml2.idp.api.persistence.IdPPersistenceException;
import com.sap.security.saml2.idp.api.session.IAuthnContext;
import com.sap.security.saml2.idp.core.endpoints.EndPointUtil;
import com.sap.security.saml2.idp.core.exception.IdPErrorResponseExceptionImpl;
import com.sap.security.saml2.idp.core.jaas.SAML2AuthnContextLoginModule;
import com.sap.security.saml2.idp.core.util.Base64;
import com.sap.security.saml2.idp.core.util.IDGenerator;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.security.saml2.idp.core.util.Util;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPEntry;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPList;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Scoping;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.x500.X500Principal;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Every public method loads the user afresh through getUser, so results reflect the current UME
 * state and no user object is kept between calls. Per-request data arrives only as arguments and
 * request attributes.
 */
public class IdentityStoreService implements IIdentityStoreService {

	private static final Location LOC = Location.getLocation(IdentityStoreService.class);

	/**
	 * Base name of the login module stacks built at runtime. For a non-default IdP, "/" plus the
	 * IdP name is appended, so an IdP named idp2 gets "/saml2/idp/sso/idp2". Both
	 * getRuntimeLoginModuleStack overloads derive the name the same way, so login, external login
	 * and logout all use one stack name per IdP.
	 */
	private static final String IDP_LM_PREFIX = "/saml2/idp/sso";

	/**
	 * Charset for turning binary UME attribute values into strings and back. The byte conversions
	 * that use it declare UnsupportedEncodingException, which callers map to
	 * encoding_not_supported errors.
	 */
	private static final String ENCODING = "UTF-8";

	/**
	 * Path inside the logon application, whose alias comes from
	 * AbstractWebCallbackHandler.getLogonApplicationAlias, that shouldGoToErrorPage includes into
	 * the response after a failed login.
	 */
	private static final String GLOBAL_SAML2_ERROR_PAGE = "/logonServlet?showSAML2ErrorPage";

	/**
	 * JNDI name used to look up the security SecurityContext. getSecuritySession also uses it as
	 * the context object name in the thread context.
	 */
	private static final String SECURITY_SERVICE = "security";

	/**
	 * Policy configuration whose authentication-context properties become the option map of every
	 * runtime login context built here.
	 */
	private static final String IDP_POLICY_CONFIGURATION_NAME = "sap.com/saml2_idp*saml2_idp";

    /**
     * Orders IdP authentication contexts by rank, highest first. processRequestedAuthnContexts
     * sorts the eligible contexts with it, so its result list starts with the highest-ranked
     * class.
     */
    private static final Comparator<SAML2IdPAuthenticationContext> IDP_AUTHN_CONTEXT_COMPARATOR = new SAML2IdPAuthenticationContextComparator();

	/**
	 * IdP service handed to every Subject and AuthenticatedSubject created here. Only the
	 * constructor sets it.
	 */
	private IIdPService _service = null;

	public IdentityStoreService(IIdPService service) {
		_service = service;
	}

    /**
     * Carries the outcome of doLocalLogin or doExternalIdPLogin back to getAuthenticatedSubject.
     * Fields are assigned directly, and any field left unset stays null; for example, the proxy
     * fields are null after a local login.
     */
    private static class AuthenticationResult {

        /**
         * Class reference of the context that completed the login. It comes from a
         * SAML2Principal's last context, or else from a Password / PasswordProtectedTransport
         * default chosen by the request protocol.
         */
        private String successFullAuthnContextClass;

        /**
         * JAAS subject of the login context. getKerberosNameID and getX509SubjectName read
         * Kerberos principals and certificates from it.
         */
        private javax.security.auth.Subject subject;

        /**
         * Authenticating authorities reported by the external IdP through its IdPProxyContext; set
         * only by doExternalIdPLogin.
         */
        private List<String> authenticatingAuthorities ;

		/**
		 * Proxy audience restriction taken from the external IdP's proxy context; stays null when
		 * the SAML2Principal has no such context.
		 */
		private List<String> proxyAudienceRestriction;

		/**
		 * Proxy count restriction taken from the external IdP's proxy context; an Integer so that
		 * "not given" (null) differs from 0.
		 */
		private Integer proxyCountRestriction;
    }

	/**
	 * Returns the UME e-mail value as stored, which may be null. getEmailNameID turns a null into
	 * a no_email error response.
	 */
	@Override
	public String getEmailAddress(ISubject subject) throws IdPIdentityStoreException {
		IUser u = getUser(subject.getID());
		return u.getEmail();
	}

	/**
	 * Single UME lookup used by every method that takes an ISubject; the subject's ID is passed as
	 * the UME unique ID. A missing or inaccessible user becomes a user.not_accessible identity
	 * store error naming that ID, and any other failure is wrapped as is.
	 */
	private IUser getUser(String uniqueID) throws IdPIdentityStoreException {
		try {
			IUser u = UMFactory.getUserFactory().getUser(uniqueID);
			return u;
		} catch (NoSuchPrincipalException nspex) {
			throw new IdPIdentityStoreExceptionImpl(LOC, "identity_store.user.not_accessible", new Object[] { uniqueID }, nspex);
		} catch (PrincipalNotAccessibleException pnaex) {
			throw new IdPIdentityStoreExceptionImpl(LOC, "identity_store.user.not_accessible", new Object[] { uniqueID }, pnaex);
		} catch (Exception e) {
			throw new IdPIdentityStoreExceptionImpl(LOC, e);
		}
	}

	/**
	 * The runtime type of the result follows the UME attribute type: String[] for "String", byte[]
	 * for "Byte", and null when the type is null or not supported. Callers must check the type
	 * before casting. A null namespace falls back to the UME default namespace.
	 */
	@Override
	public Object getUserAttribute(ISubject subject, String namespace, String attribute) throws IdPIdentityStoreException {
		IUser u = getUser(subject.getID());
		if (namespace == null) {
			if (LOC.beDebug()) {
				LOC.debugT("Name space is null. Defaulting to UME default name space IPrincipal.DEFAULT_NAMESPACE: {0}",
						new Object[] { IPrincipal.DEFAULT_NAMESPACE });
			}
			namespace = IPrincipal.DEFAULT_NAMESPACE;
		}

		String type = u.getAttributeType(namespace, attribute);
		if (type == null) {
			// no attribute null is returned
			return null;
		} else if ("String".equals(type)) {
			String[] values = u.getAttribute(namespace, attribute);
			return values;
		} else if ("Byte".equals(type)) {
			byte[] value = u.getBinaryAttribute(namespace, attribute);
			return value;
		} else {
			if (LOC.beWarning()) {
				LOC.warningT(
						"Could not read user attribute with namespace: {0} and name: {1} of user: {2} because the type of the attribute is not supported: {3}",
						new Object[] { namespace, attribute, u.getUniqueID(), type });
			}
			return null;
		}
	}

	/**
	 * Unlike getUserAttribute, asks UME for String values whatever the stored type is, and passes
	 * the result through unchanged, including null.
	 */
	@Override
	public String[] getUserPlainAttribute(ISubject subject, String namespace, String attribute) throws IdPIdentityStoreException {
		IUser u = getUser(subject.getID());
		String _namespace;
		if (namespace == null) {
			if (LOC.beDebug()) {
				LOC.debugT("Name space is null. Defaulting to UME default name space IPrincipal.DEFAULT_NAMESPACE: {0}",
						new Object[] { IPrincipal.DEFAULT_NAMESPACE });
			}
			_namespace = IPrincipal.DEFAULT_NAMESPACE;
		} else {
			_namespace = namespace;
		}
		return u.getAttribute(_namespace, attribute);
	}

	/**
	 * Collects one attribute's values from the user and then from each of the user's accounts into
	 * one list. Duplicates are kept: "a" on the user and "a" on one account give ["a", "a"]. Both
	 * sources are read with the same namespace, defaulted when null.
	 */
	@Override
	public List<Object> getAllSubjectAttributes(ISubject subject, String namespace, String attributeName)
			throws IdPIdentityStoreException {
		List<Object> result = new ArrayList<Object>();
		IUser u = getUser(subject.getID());

		// Step 1 - read user's attributes
		// Namespace
		String persistenceAttributeNamespace = namespace;
		if (namespace == null) {
			if (LOC.beDebug()) {
				LOC.debugT("Namespace is null. Defaulting to UME default namespaces for persistence attributes IPrincipal.DEFAULT_NAMESPACE: {0}",
						new Object[] { IPrincipal.DEFAULT_NAMESPACE });
			}
			persistenceAttributeNamespace = IPrincipal.DEFAULT_NAMESPACE;
		}
		String[] plainAttributeValues = u.getAttribute(persistenceAttributeNamespace, attributeName);
		if (plainAttributeValues != null) {
			for (String value : plainAttributeValues) {
				result.add(value);
			}
			if (LOC.beDebug()) {
				LOC.debugT("Persistent user attribute {0}:{1} has value(s): {2}",
						new Object[] { persistenceAttributeNamespace, attributeName, Arrays.asList(plainAttributeValues) });
			}
		}

		// Step 2 - read user account attributes
		try {
			// If the accounts cannot be read, the values already gathered from the user are still
			// returned; the failure is only traced as a warning.
			IUserAccount[] userAccounts = u.getUserAccounts();
			for (IUserAccount userAccount : userAccounts) {
				String[] accountAttributeValues = userAccount.getAttribute(persistenceAttributeNamespace, attributeName);
				if (accountAttributeValues != null) {
					for (String value : accountAttributeValues) {
						result.add(value);
					}
					if (LOC.beDebug()) {
						LOC.debugT("Account attribute {0}:{1} has value(s): {2}",
								new Object[] { persistenceAttributeNamespace, attributeName, Arrays.asList(accountAttributeValues) });
					}
				}
			}
		} catch (UMException e) {
			if (LOC.beWarning()) {
				LOC.traceThrowableT(Severity.WARNING,
						"Could not obtain accounts associated with user: {0}. Account attributes will not be read",
						new Object[] { u.getUniqueID() }, e);
			}
		}
		// An empty result becomes null, so callers test for null and never get an empty list.
		if (result.size() < 1) {
			result = null;
		}

		return result;
	}

	/**
	 * Returns the unique names of the user's parent groups, indirect memberships included. A
	 * non-empty filter limits the result to the groups named in it; a null or empty filter returns
	 * all of them. The result is null, not an empty list, when no group matches.
	 */
	@Override
	public List<Object> getGroups(ISubject subject, List<String> groupFilter, int identifierType) throws IdPIdentityStoreException {
		IUser u = getUser(subject.getID());
		Map<String, String> groupIDs = null;
		// Maps each filter entry's unique ID to its unique name, resolving the entry by unique
		// name or unique ID according to identifierType. Entries that cannot be resolved are
		// skipped quietly, so a filter made only of unknown groups yields null rather than an
		// error.
		if (groupFilter != null && groupFilter.size() > 0) {
			groupIDs = new HashMap<String, String>(groupFilter.size());
			for (String groupID : groupFilter) {
				try {
					if (IDENTIFIER_TYPE_UNIQUE_NAME == identifierType) {
						IGroup g = UMFactory.getGroupFactory().getGroupByUniqueName(groupID);
						groupIDs.put(g.getUniqueID(), g.getUniqueName());
					} else {
						IGroup g = UMFactory.getGroupFactory().getGroup(groupID);
						groupIDs.put(g.getUniqueID(), g.getUniqueName());
					}
				} catch (Exception e) {
					// group not available
					if (LOC.beDebug()) {
						LOC.traceThrowableT(Severity.DEBUG, "Group \"" + groupID + "\" not available.", e);
					}
				}
			}
		}
		List<Object> result = null;

		// all groups are indirect for the time being
		Iterator<String> iter = u.getParentGroups(true);
		if (groupIDs != null) {
			// With a filter, the iterator yields raw unique IDs, which are looked up in the map.
			// For example, filter ["Admins"] resolved to ID g1 keeps only parent g1 and returns
			// ["Admins"].
			PrincipalIterator pi = new PrincipalIterator(iter, PrincipalIterator.ITERATOR_TYPE_UNIQUEIDS_NOT_CHECKED);
			while (pi.hasNext()) {
				String groupName = groupIDs.get(pi.next());
				if (groupName != null) {
					if (result == null) {
						result = new ArrayList<Object>();
					}
					result.add(groupName);
				}
			}
		} else {
			// Without a filter, the iterator yields principals, and each is cast to IGroup to read
			// its unique name.
			PrincipalIterator pi = new PrincipalIterator(iter, PrincipalIterator.ITERATOR_TYPE_PRINCIPALS);
			while (pi.hasNext()) {
				if (result == null) {
					result = new ArrayList<Object>();
				}
				result.add(((IGroup) pi.next()).getUniqueName());
			}
		}
		return result;
	}

	/**
	 * Same algorithm as getGroups, applied to the user's roles with indirect assignments included.
	 * The optional filter becomes an ID-to-name map, filter entries that cannot be resolved are
	 * skipped, unique names are returned, and the result is null when nothing matches.
	 */
	@Override
	public List<Object> getRoles(ISubject subject, List<String> roleFilter, int identifierType) throws IdPIdentityStoreException {
		IUser u = getUser(subject.getID());
		Map<String, String> roleIDs = null;
		if (roleFilter != null && roleFilter.size() > 0) {
			roleIDs = new HashMap<String, String>();
			for (String roleID : roleFilter) {
				try {
					if (IDENTIFIER_TYPE_UNIQUE_NAME == identifierType) {
						IRole r = UMFactory.getRoleFactory().getRoleByUniqueName(roleID);
						roleIDs.put(r.getUniqueID(), r.getUniqueName());
					} else {
						IRole r = UMFactory.getRoleFactory().getRole(roleID);
						roleIDs.put(r.getUniqueID(), r.getUniqueName());
					}
				} catch (Exception e) {
					// role not available
					if (LOC.beDebug()) {
						LOC.traceThrowableT(Severity.DEBUG, "Role \"" + roleID + "\" not available.", e);
					}
				}
			}
		}
		List<Object> result = null;

		// all roles are indirect for the time being
		Iterator<String> iter = u.getRoles(true);
		if (roleIDs != null) {
			PrincipalIterator pi = new PrincipalIterator(iter, PrincipalIterator.ITERATOR_TYPE_UNIQUEIDS_NOT_CHECKED);
			while (pi.hasNext()) {
				String roleName = roleIDs.get(pi.next());
				if (roleName != null) {
					if (result == null) {
						result = new ArrayList<Object>();
					}
					result.add(roleName);
				}
			}
		} else {
			PrincipalIterator pi = new PrincipalIterator(iter, PrincipalIterator.ITERATOR_TYPE_PRINCIPALS);
			while (pi.hasNext()) {
				if (result == null) {
					result = new ArrayList<Object>();
				}
				result.add(((IRole) pi.next()).getUniqueName());
			}
		}
		return result;
	}

	/*
	 * groupID is either unique name or unique id
	 */
	@Override
	public boolean isMemberOfGroup(ISubject subject, String groupID, int identifierType) throws IdPIdentityStoreException {
		// The group is resolved first. If it cannot be found under the given identifier, false is
		// returned without loading the user, so a missing group and a non-member look the same to
		// the caller. Membership includes indirect memberships.
		IGroup g = null;
		try {
			if (IDENTIFIER_TYPE_UNIQUE_NAME == identifierType) {
				g = UMFactory.getGroupFactory().getGroupByUniqueName(groupID);
			} else {
				g = UMFactory.getGroupFactory().getGroup(groupID);
			}
		} catch (Exception e) {
			// group not available
			if (LOC.beDebug()) {
				LOC.traceThrowableT(Severity.DEBUG, "Group \"" + groupID + "\" not available.", e);
			}
		}
		if (g != null) {
			IUser u = getUser(subject.getID());
			// all groups are indirect for the time being
			return u.isMemberOfGroup(g.getUniqueID(), true);
		}
		return false;
	}

	/*
	 * roleID is either unique name or unique id
	 */
	@Override
	public boolean isMemberOfRole(ISubject subject, String roleID, int identifierType) throws IdPIdentityStoreException {
		// The role is resolved first. An unknown role returns false without loading the user, so a
		// missing role and a role the user lacks look the same. The check includes indirect
		// assignments.
		IRole r = null;
		try {
			if (IDENTIFIER_TYPE_UNIQUE_NAME == identifierType) {
				r = UMFactory.getRoleFactory().getRoleByUniqueName(roleID);
			} else {
				r = UMFactory.getRoleFactory().getRole(roleID);
			}
		} catch (Exception e) {
			// role not available
			if (LOC.beDebug()) {
				LOC.traceThrowableT(Severity.DEBUG, "Role \"" + roleID + "\" not available.", e);
			}
		}
		if (r != null) {
			IUser u = getUser(subject.getID());
			// all roles are indirect for the time being
			return u.isMemberOfRole(r.getUniqueID(), true);
		}
		return false;
	}

	/**
	 * Returns the UME display name unchanged, which may be null; a missing user raises the getUser
	 * error instead.
	 */
	@Override
	public String getDisplayName(ISubject subject) throws IdPIdentityStoreException {
		IUser u = getUser(subject.getID());
		return u.getDisplayName();
	}

	/**
	 * Returns null when the SP config names no attribute for the SP-provided ID, or when no value
	 * is stored. Only the first String value is used, and a null namespace falls back to the UME
	 * default namespace.
	 */
	@Override
	public String getSPProvidedID(ISubject subject, SAML2TrustedSP spConfig) throws IdPIdentityStoreException {
		try {
			String spProvideID = null;
			SAML2NameIdFormatPersistentTrustedSP persistentNameIDFormat = spConfig.getNameIdFormatPersistent();
			String namespace = persistentNameIDFormat.getSPProvidedIdUMEAttributeNamespace();
			String attribute = persistentNameIDFormat.getSPProvidedIdUMEAttributeName();
			if (namespace == null) {
				if (LOC.beDebug()) {
					LOC.debugT("Name space for SP provided ID is null. Defaulting to UME default name space IPrincipal.DEFAULT_NAMESPACE: {0}",
							new Object[] { IPrincipal.DEFAULT_NAMESPACE });
				}
				namespace = IPrincipal.DEFAULT_NAMESPACE;
			}
			if (attribute != null) {
				IUser u = getUser(subject.getID());
				// The stored type decides: a String value (as the ManageNameID service writes it) is
				// read as such, a binary one (as setSPProvidedID writes it) is decoded as UTF-8.
				String type = u.getAttributeType(namespace, attribute);
				if (type == null || "String".equalsIgnoreCase(type)) {
					String[] values = u.getAttribute(namespace, attribute);
					if (values != null && values.length > 0) {
						spProvideID = values[0];
					}
				} else {
					byte[] value = u.getBinaryAttribute(namespace, attribute);
					if (value != null) {
						spProvideID = new String(value, ENCODING);
					}
				}
			}
			return spProvideID;
		} catch (UnsupportedEncodingException e) {
			throw new IdPIdentityStoreExceptionImpl(LOC, "identity_store.encoding_not_supported", new Object[] { ENCODING }, e);
		}
	}

	/**
	 * Resolves where a user's persistent name ID is stored and returns {namespace, attribute,
	 * affiliation}; the third element is non-null only when an affiliation's settings were used.
	 * The caller's name, or else the SPNameQualifier, must be either a configured affiliation that
	 * contains the requesting SP or the SP's own name; anything else is a Requester error. For
	 * example, qualifier aff1 with members {sp1} and requester sp1 gives aff1's namespace and
	 * attribute, while requester sp2 fails with 000061.
	 */
	private String[] getUMENamespaceAndAttributeNameForPersistentNameID(SAML2Config config,
			SAML2TrustedSP spConfig, SAML2NameID spNameID, String affiliationName) throws IdPErrorResponseException {	

		// if affiliationName is not passed as parameter (for example from Login Module)
		// use SPNameQualifier to determine the affiliation name
		String localAffiliationName = affiliationName;
		if (localAffiliationName == null) {
			localAffiliationName = spNameID.getSPNameQualifier();
			if (LOC.beDebug()) {
				LOC.debugT("No affiliation name or service provider name provided in authentication request. Read affiliation name or service provider name from issuer name identifier \""+ localAffiliationName + "\"");
			}
		}

		String namespace = null;
		String attribute = null;
		String usedAffiliation = null;

		if (localAffiliationName !=  null) {
			if (LOC.beDebug()) {
				LOC.debugT("Affiliation name or service provider name \"" + localAffiliationName + "\" found in SPNameQualifier.");
			}

			SAML2Affiliation affiliation = config.getLocalProvidersConfiguration().getLocalIdP().getAffiliation(localAffiliationName);
			if (affiliation != null) {
				// Check if SP is affiliation member
				boolean isSPMemberOfAffiliation = false;
				Set<String> members = affiliation.getMembers();
				String spName = spNameID.getName();

				if (members != null) {
					isSPMemberOfAffiliation = members.contains(spName);
				}

				// A members set that is null or lacks the requesting SP's name rejects the
				// request, so only listed SPs receive the identifier stored for the affiliation.
				if (!isSPMemberOfAffiliation) {
					throw new IdPErrorResponseExceptionImpl(
						LOC,
						"urn:oasis:names:tc:SAML:2.0:status:Requester",
						"ASJ.saml20_idp.000061",
						new Object[]{ spNameID, localAffiliationName });
				}

				// Affiliation was found by name and the SP is a member
				namespace = affiliation.getUserAttributeNamespace();
				attribute = affiliation.getUserAttributeName();
				usedAffiliation = localAffiliationName;
			}
			else {
				if (LOC.beDebug()) {
	 				LOC.debugT("No affiliation found for name \""+ localAffiliationName + "\". Checking whether it is the name of the requesting service provider.");
				}

				// This may be a name of a service different from the requesting one. Do not allow it!
				if (localAffiliationName.equals(spNameID.getName())) {
					// localAffiliationName is the requesting SP name - continue with the UME attributes configured for it
				}
				else {
					// Return an error response
					if (LOC.beDebug()) {
		 				LOC.debugT("Provided name \""+ localAffiliationName + "\" is different from the requesting service provider \"" + spNameID.getName() + "\". Returning an error response.");
					}
					throw new IdPErrorResponseExceptionImpl(
							LOC,
							"urn:oasis:names:tc:SAML:2.0:status:Requester",
							"ASJ.saml20_idp.000060",
							new Object[]{ spNameID, localAffiliationName });
				}
			}
		}
		else {
			if (LOC.beDebug()) {
 				LOC.debugT("No affiliation name or service provider name found in SPNameQualifier.");
			}
		}

		// Fall back to the namespace and attribute configured for the service provider
		if (namespace == null && attribute == null) {
			// The SP's own persistent-format settings apply only when both values are still null,
			// which means no affiliation supplied them. An affiliation with an attribute but no
			// namespace keeps its attribute and gets the default namespace below.
			SAML2NameIdFormatPersistentTrustedSP nidFormatPersistent = spConfig.getNameIdFormatPersistent();
			namespace = nidFormatPersistent.getUMEAttributeNamespace();
			attribute = nidFormatPersistent.getUMEAttributeName();
			if (LOC.beDebug()) {
	 			LOC.debugT("Using name space and attribute configured for service provider {0}: namespace={1}, attribute={2}", new Object[]{ spNameID.getName(), namespace, attribute });
			}
		}
		// The attribute may still be null at this point. getPersistentNameID then returns null,
		// and setPersistentNameID raises cannot_store_persistent_id.
		if (namespace == null) {
			if (LOC.beDebug()) {
				LOC.debugT("Name space for persistent name ID is null. Defaulting to UME default name space IPrincipal.DEFAULT_NAMESPACE: {0}",
						new Object[] { IPrincipal.DEFAULT_NAMESPACE });
			}
			namespace = IPrincipal.DEFAULT_NAMESPACE;
		}

		return new String[] { namespace, attribute, usedAffiliation };
	}

	/**
	 * Reads the user's persistent name ID for the SP or affiliation. When none is stored and
	 * creationAllowed is true, it generates a new one and stores it at once. It returns null when
	 * nothing is stored and creation is not allowed, when no storage attribute is configured, or
	 * when the stored type is neither String nor Byte. The persistent format must be enabled for
	 * the SP, or the request fails with InvalidNameIDPolicy.
	 */
	@Override
	public SAML2NameID getPersistentNameID(SAML2Config config, ISubject subject, SAML2TrustedSP spConfig, SAML2NameID spNameID, String affiliationName, boolean creationAllowed)
			throws IdPIdentityStoreException, IdPErrorResponseException {
		try {
			SAML2NameIdFormatPersistentTrustedSP nameIdFormat = spConfig.getNameIdFormatPersistent();
			if (!nameIdFormat.isSupported()) {
				throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:oasis:names:tc:SAML:2.0:status:InvalidNameIDPolicy", "ASJ.saml20_idp.000057", new Object[] {
						"urn:oasis:names:tc:SAML:2.0:nameid-format:persistent", spConfig.getName() }, null);
			}

			SAML2NameID persistentNameID = null;
			String[] nsattraff = getUMENamespaceAndAttributeNameForPersistentNameID(config, spConfig, spNameID, affiliationName);
			String namespace = nsattraff[0];
			String attribute = nsattraff[1];
			String usedAffiliation = nsattraff[2];

			if (LOC.beDebug()) {
	 			LOC.debugT("Using UME name space \""+namespace+"\" and attribute \""+attribute+"\".");
			}

			if (namespace != null && attribute != null) {
				IUser u = getUser(subject.getID());
				String type = u.getAttributeType(namespace, attribute);
				// A null attribute type is taken to mean that no value has been stored yet for
				// this user.
				if (type == null) {
					// create a persistent nameId if allowed
					if (creationAllowed) {
						// The new value is stored under the affiliation that was actually used, so
						// setPersistentNameID resolves the same affiliation settings again when it
						// writes.
						persistentNameID = SAML2DataFactory.getInstance().createSAML2NameID(IDGenerator.generatePersistentNameID());
						persistentNameID.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
						// save it directly as attribute value
						setPersistentNameID(config, subject, spConfig, spNameID, usedAffiliation, persistentNameID.getName());
					}
				} else if ("String".equals(type)) {
					String[] values = u.getAttribute(namespace, attribute);
					if (values != null && values.length > 0) {
						persistentNameID = SAML2DataFactory.getInstance().createSAML2NameID(values[0]);
						persistentNameID.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
					}
				} else if ("Byte".equals(type)) {
					byte[] value = u.getBinaryAttribute(namespace, attribute);
					if (value != null) {
						persistentNameID = SAML2DataFactory.getInstance().createSAML2NameID(new String(value, ENCODING));
						persistentNameID.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
					}
				}
			}

			// When an affiliation supplied the storage location, its name is set as
			// SPNameQualifier, so the issued identifier names the affiliation rather than the
			// single SP.
			if (persistentNameID != null) {
				if (usedAffiliation != null) {
		 			if (LOC.beDebug()) {
			 			LOC.debugT("Setting affiliation name \""+usedAffiliation+"\" in persistent subject name identifier \""+persistentNameID.getName()+"\"");
					}
					persistentNameID.setSPNameQualifier(usedAffiliation);
				}
			}

			return persistentNameID;
		} catch (UnsupportedEncodingException e) {
			// Decoding a Byte attribute as UTF-8 is the only source of this exception here. It
			// becomes a Responder error response rather than an identity store error.
			throw new IdPErrorResponseExceptionImpl(LOC,
								"urn:oasis:names:tc:SAML:2.0:status:Responder",
								null,
								"identity_store.encoding_not_supported",
								new Object[] { ENCODING },
								null,
								e);
		}
	}

	/**
	 * Lists, as name IDs built from the SP name, the trusted SPs for which the user already has a
	 * persistent name ID. Creation is disabled, so the check writes nothing. Any failure aborts
	 * the whole call as one identity store error; this includes an SP whose persistent format is
	 * not enabled, for which getPersistentNameID throws.
	 */
	@Override
	public Collection<SAML2NameID> getServiceProvidersWithGeneratedPersistentNameID(SAML2Config config, ISubject subject) throws IdPIdentityStoreException{
		try {
			Collection<SAML2NameID> result = new HashSet<SAML2NameID>();
			Collection<SAML2TrustedSP> sps = config.getTrustedSPsConfiguration().getAllTrustedSPs();
			for (SAML2TrustedSP spConfig : sps) {
				String spName = spConfig.getName();
				SAML2NameID spNameID = SAML2DataFactory.getInstance().createSAML2NameID(spName);
				if (getPersistentNameID(config, subject, spConfig, spNameID, null, false) != null) {
					result.add(spNameID);
				}
			}
			return result;
		}catch (Exception e) {
			throw new IdPIdentityStoreExceptionImpl(LOC,e);
		}
	}

	/**
	 * Replaces the SP-provided ID stored for the user; a null value only clears it, which is how
	 * deleteSPProvidedID works. The write happens in two commits: first the old value and its hash
	 * are cleared, then the new value is written on a new mutable copy of the user. Without a
	 * configured attribute nothing is stored and cannot_store_sp_provided_id is raised.
	 */
	@Override
	public void setSPProvidedID(ISubject subject, SAML2TrustedSP spConfig,
			SAML2NameID spNameID, String spProvidedID) throws IdPIdentityStoreException, IdPErrorResponseException {
		SAML2NameIdFormatPersistentTrustedSP persistentNameIDFormat = spConfig.getNameIdFormatPersistent();
		String namespace = persistentNameIDFormat.getSPProvidedIdUMEAttributeNamespace();
		String attribute = persistentNameIDFormat.getSPProvidedIdUMEAttributeName();
		if (namespace == null) {
			if (LOC.beDebug()) {
				LOC.debugT("Name space for SP provided ID is null. Defaulting to UME default name space IPrincipal.DEFAULT_NAMESPACE: {0}", new Object[]{IPrincipal.DEFAULT_NAMESPACE} );
			}
			namespace = IPrincipal.DEFAULT_NAMESPACE;
		}
		// The type is fixed to binary here. The value is therefore stored as UTF-8 bytes, with a
		// Base64 SHA hash under the sp_provided namespace, and getSPProvidedID reads it back by
		// decoding those bytes.
		String type = "binary"; // default for now
		if (attribute != null) {
			IUser u = getUser(subject.getID());
			try {
				IUserFactory uf = UMFactory.getUserFactory();
				IUserMaint um = uf.getMutableUser(u.getUniqueID());
				// in UME attribute values can not be overwritten, they must be first deleted
				um.setAttribute(namespace,attribute,null);
				um.setAttribute("com.sap.security.saml2.idp.ume_attribute_namespace.sp_provided",
						"name_hash_for_binary_attribute",
						null);

				um.save();
				um.commit();
				if(spProvidedID!=null){
					// A new mutable copy is taken for the second save, because the first one has
					// already been saved and committed.
					um = uf.getMutableUser(u.getUniqueID());
					if (type == null || "String".equalsIgnoreCase(type)) {
						um.setAttribute(namespace,attribute,new String[]{spProvidedID});
					}
					else {
						um.setBinaryAttribute(namespace,attribute,spProvidedID.getBytes(ENCODING));	
						// store also the hash of the SP-provided ID under a separate name space
						um.setAttribute("com.sap.security.saml2.idp.ume_attribute_namespace.sp_provided",
								"name_hash_for_binary_attribute",
								new String[] {Base64.encode(Util.getSHAHash(spProvidedID))});
					}

					um.save();
					um.commit();
				}
			} catch (UMException e) {
				// Storage failures are raised as Responder error responses naming the user, not as
				// identity store errors. A failed hash calculation maps to
				// util.error_in_sha_hash_calculation.
				throw new IdPErrorResponseExceptionImpl(
						LOC, 
						"urn:oasis:names:tc:SAML:2.0:status:Responder", 
						null,
						"identity_store.user.not_accessible",
						new Object[] { u.getUniqueID() },
						null,
						e);
			} catch (PrincipalNotAccessibleException e) {
				throw new IdPErrorResponseExceptionImpl(
						LOC, 
						"urn:oasis:names:tc:SAML:2.0:status:Responder", 
						null,
						"identity_store.user.not_accessible",
						new Object[] { u.getUniqueID() },
						null,
						e);
			} catch (UnsupportedEncodingException e) {
				throw new IdPErrorResponseExceptionImpl(
						LOC, 
						"urn:oasis:names:tc:SAML:2.0:status:Responder", 
						null,
						"identity_store.encoding_not_supported",
						new Object[] { ENCODING },
						null,
						e);
			} catch (IdPPersistenceException e) {
				throw new IdPErrorResponseExceptionImpl(
						LOC, 
						"urn:oasis:names:tc:SAML:2.0:status:Responder", 
						null,
						"util.error_in_sha_hash_calculation",null,null,e);
			} 
		}
		else {
			throw new IdPIdentityStoreExceptionImpl(LOC, "identity_store.cannot_store_sp_provided_id", new Object[] { subject.getID(), spNameID.getName() });
		}
	}

	/**
	 * Clears the stored persistent name ID, together with both its SP and affiliation hash
	 * entries, by writing null. The storage location is resolved exactly as when reading.
	 */
	@Override
	public void deletePersistentNameID(SAML2Config config, ISubject subject, SAML2TrustedSP spConfig, SAML2NameID spNameID, String affiliationName) throws IdPIdentityStoreException, IdPErrorResponseException {
		setPersistentNameID(config, subject, spConfig, spNameID, affiliationName, null);
	}

	/**
	 * Clears the stored SP-provided ID and its hash by writing null through setSPProvidedID.
	 */
	@Override
	public void deleteSPProvidedID(ISubject subject, SAML2TrustedSP spConfig,
			SAML2NameID spNameID) throws IdPIdentityStoreException, IdPErrorResponseException {
		setSPProvidedID(subject, spConfig, spNameID, null);
	}

	/**
	 * Writes the persistent name ID, or clears it when given null, at the location resolved for
	 * the SP or affiliation. Like setSPProvidedID, it first clears the value and both hash entries
	 * in one commit, then writes the new value in a second commit on a new mutable user. A missing
	 * namespace or attribute raises cannot_store_persistent_id.
	 */
	private void setPersistentNameID(SAML2Config config, ISubject subject, SAML2TrustedSP spConfig, SAML2NameID spNameID, String affiliationName,
			String persistentNameID) throws IdPIdentityStoreException, IdPErrorResponseException {
		String[] nsattraff = getUMENamespaceAndAttributeNameForPersistentNameID(config, spConfig, spNameID, affiliationName);
		String namespace = nsattraff[0];
		String attribute = nsattraff[1];
		String usedAffiliation = nsattraff[2];

		// With the type fixed to "String", the value is stored as a one-element String array,
		// which getPersistentNameID reads back through its "String" branch.
		String type = "String"; // default for now
		if (namespace != null && attribute != null) {
			IUser u = getUser(subject.getID());
			try {
				IUserFactory uf = UMFactory.getUserFactory();
				IUserMaint um = uf.getMutableUser(u.getUniqueID());
				// in UME attribute values can not be overwritten, they must be first deleted
				um.setAttribute(namespace,attribute,null);

				// delete hash values for persistent name ID
				um.setAttribute("com.sap.security.saml2.idp.ume_attribute_namespace.persistent.sp",
						"name_hash_for_binary_attribute",
						null);

				um.setAttribute("com.sap.security.saml2.idp.ume_attribute_namespace.persistent.affiliation",
						"name_hash_for_binary_attribute",
						null);

				um.save();
				um.commit();
				if (persistentNameID != null){
					um = uf.getMutableUser(u.getUniqueID());
					if (type == null || "String".equalsIgnoreCase(type)) {
						um.setAttribute(namespace,attribute,new String[]{persistentNameID});
					}
					else {
						um.setBinaryAttribute(namespace,attribute,persistentNameID.getBytes(ENCODING));
						// store also the hash of the persistent name ID for lookup
						if (usedAffiliation == null) {
							um.setAttribute("com.sap.security.saml2.idp.ume_attribute_namespace.persistent.sp",
									"name_hash_for_binary_attribute",
									new String[] {Base64.encode(Util.getSHAHash(persistentNameID))});
						} else {
							um.setAttribute("com.sap.security.saml2.idp.ume_attribute_namespace.persistent.affiliation",
									"name_hash_for_binary_attribute",
									new String[] {Base64.encode(Util.getSHAHash(persistentNameID))});
						}
					}

					um.save();
					um.commit();
				}
			} catch (UMException e) {
				throw new IdPErrorResponseExceptionImpl(
						LOC, 
						"urn:oasis:names:tc:SAML:2.0:status:Responder", 
						null,
						"identity_store.user.not_accessible",
						new Object[] { u.getUniqueID() },
						null,
						e);
			} catch (PrincipalNotAccessibleException e) {
				throw new IdPErrorResponseExceptionImpl(
						LOC, 
						"urn:oasis:names:tc:SAML:2.0:status:Responder", 
						null,
						"identity_store.user.not_accessible",
						new Object[] { u.getUniqueID() },
						null,
						e);
			} catch (UnsupportedEncodingException e) {
				throw new IdPErrorResponseExceptionImpl(
						LOC, 
						"urn:oasis:names:tc:SAML:2.0:status:Responder", 
						null,
						"identity_store.encoding_not_supported",
						new Object[] { ENCODING },
						null,
						e);
			} catch (IdPPersistenceException e) {
				throw new IdPErrorResponseExceptionImpl(
						LOC, 
						"urn:oasis:names:tc:SAML:2.0:status:Responder", 
						null,
						"util.error_in_sha_hash_calculation",null,null,e);
			} 
		}
		else {
			throw new IdPIdentityStoreExceptionImpl(LOC, "identity_store.cannot_store_persistent_id", new Object[] { subject.getID(), spNameID.getName() });
		}
	}

	/**
	 * Authenticates without an AuthnRequest. The given context classes, or else the IdP's HTTPS or
	 * HTTP defaults chosen by request.isSecure(), feed doLocalLogin. The logged-in UME user
	 * becomes an AuthenticatedSubject whose name ID is built in the unspecified format. A
	 * LoginException yields null rather than an error, since the login may still need further
	 * requests.
	 */
	@Override
	public IAuthenticatedSubject getAuthenticatedSubject(SAML2Config config, HttpServletRequest request, HttpServletResponse response, List<String> authenticationContexts) throws IdPIdentityStoreException {
		try {
			List<String> classRefs = null;
			SAML2LocalIdP idpConfig = config.getLocalProvidersConfiguration().getLocalIdP();
			if (authenticationContexts != null && !authenticationContexts.isEmpty()) {
				// given authentication classes
				classRefs = authenticationContexts;
			}
			else {
				// default authentication classes for service
				List<SAML2IdPAuthenticationContext> defaultAuthnContexts = null;
				if (request.isSecure()) {
					defaultAuthnContexts = idpConfig.getDefaultIdPAuthnContextsHTTPS();
				} else {
					defaultAuthnContexts = idpConfig.getDefaultIdPAuthnContextsHTTP();
				}
				classRefs = new ArrayList<String>(defaultAuthnContexts.size());
				for(SAML2IdPAuthenticationContext ctx : defaultAuthnContexts) {
					classRefs.add(ctx.getSAML2AuthenticationContextName());
				}
				if (LOC.beDebug()) {
					StringBuilder strB = new StringBuilder();
					for(SAML2IdPAuthenticationContext ctx : defaultAuthnContexts) {
						strB.append("\n");
						strB.append(ctx.getSAML2AuthenticationContextName());
					}
					LOC.debugT("Authentication IdP {0} access with authentication context classes:{1}", new Object[] {idpConfig.getName(), strB.toString()});
				}
				
			}
			AuthenticationResult authnResult = doLocalLogin(config, classRefs, null, request, response, false);
			// The subject is built from the logged-in user reported by the UME authenticator after
			// the login context has run.
			IUser user = UMFactory.getAuthenticator().getLoggedInUser();

			AuthenticatedSubject subject = new AuthenticatedSubject(user.getUniqueID(), _service);
			// Passing no SP config selects the IdP-initiated default, which is the logon ID of the
			// user's first account.
			SAML2NameID nameID = getUnspecifiedSubjectNameID(subject, null);
			subject.setAuthenticatedSubjectNameID(nameID);
			subject.setSuccessfulAuthnContextClassRef(authnResult.successFullAuthnContextClass);
			return subject;
		} catch (LoginException le) {
			// mark the request so that monitoring skips it
			request.setAttribute("SAML2PMonitoring", "skipCurrentRequest");
			// The error page check gets the caller's list, which is null when defaults were used.
			// isAnyAuthnContextPassive returns false for null, so no page is included in that
			// case.
			shouldGoToErrorPage(config,request, response, authenticationContexts);
			if (LOC.beDebug()) {
				LOC.traceThrowableT(Severity.DEBUG, "Login of dynamically created login module stack failed.", le);
			}
			if (LOC.beDebug()) {
				LOC.debugT("This could be the first request therefore return control to callback handler.");
			}
			return null;
		} catch (IdPIdentityStoreException e) {
			throw e;
		} catch (Exception e) {
			throw new IdPIdentityStoreExceptionImpl(LOC, e);
		}
	}
	
	/**
	 * Builds an unspecified-format name ID from one user value chosen by the SP's configuration:
	 * the logon ID or logon alias of the user's first account, or a configured user attribute.
	 * Without an SP config the logon ID is used. If the chosen value is missing, a Responder error
	 * names what was absent.
	 */
	@Override
	public SAML2NameID getUnspecifiedSubjectNameID(ISubject subject,
			SAML2TrustedSP spConfig) throws IdPIdentityStoreException, IdPErrorResponseException {
		SAML2NameID result = null;
		String namespace = null; 
		String attribute = null;
		if (spConfig != null) {
			SAML2NameIdFormatUnspecified nameIdFormat = spConfig.getNameIdFormatUnspecified();
			if (!nameIdFormat.isSupported()) {
				throw new IdPErrorResponseExceptionImpl(LOC, 
						"urn:oasis:names:tc:SAML:2.0:status:Requester",
						"urn:oasis:names:tc:SAML:2.0:status:InvalidNameIDPolicy",
						"ASJ.saml20_idp.000052",
						new Object[] { spConfig.getName() },
						null);
			}
			// Maps the configured source to a namespace and attribute. "j_user" and "logonalias"
			// in the default namespace are markers handled below through the user's first account,
			// not read as user attributes.
			switch (nameIdFormat.getType()) {
				case LOGON_ID:
					namespace = IPrincipal.DEFAULT_NAMESPACE;
					attribute = "j_user";
					break;
				case LOGON_ALIAS:
					namespace = IPrincipal.DEFAULT_NAMESPACE;
					attribute = "logonalias";
					break;
				case USER_ATTRIBUTE:
					namespace = nameIdFormat.getUMEAttributeNamespace();
					if (namespace == null) {
						if (LOC.beInfo()) {
							LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.service.identity_store.no_namepace_for_unspecified_name_id"));
						}
						namespace = IPrincipal.DEFAULT_NAMESPACE;
					}
					attribute = nameIdFormat.getUMEAttributeName();
					break;
				default:
					throw new IdPErrorResponseExceptionImpl(LOC, 
							"urn:oasis:names:tc:SAML:2.0:status:Responder",
							"identity_store.name_id_format_unspecified.unsupported_type",
							new Object[] { nameIdFormat.getType(), spConfig.getName() });
			}
		}
		else {
			// IdP initiated use default j_user
			if (LOC.beDebug()) {
				LOC.debugT("Using logon ID as value for unspecified name ID in IdP initiated scenario.");
			}
			namespace = IPrincipal.DEFAULT_NAMESPACE;
			attribute = "j_user";
		}

		// A USER_ATTRIBUTE configuration without an attribute name leaves attribute null, and the
		// method then returns null instead of a name ID.
		if (namespace != null && attribute != null) {
			String value = null;
			IUser u = getUser(subject.getID());
			try {
				if (IPrincipal.DEFAULT_NAMESPACE.equals(namespace)) {
					if ("j_user".equals(attribute)) {
						// Only the first account is consulted; for a user with accounts [a1, a2],
						// a1's logon UID is used.
						IUserAccount[] accs = u.getUserAccounts();
						if (accs != null && accs.length > 0) {
							value = accs[0].getLogonUid();
						}
						if (value == null) {
							throw new IdPErrorResponseExceptionImpl(
									LOC, 
									"urn:oasis:names:tc:SAML:2.0:status:Responder", 
									"identity_store.user.no_account_or_no_logonid",
									new Object[] { u.getUniqueID() });
						}
					}
					if ("logonalias".equals(attribute)) {
						IUserAccount[] accs = u.getUserAccounts();
						if (accs != null && accs.length > 0) {
							String[] values = accs[0].getAttribute(IUser.DEFAULT_NAMESPACE, "logonalias");
							if (values != null && values.length > 0) {
								value = values[0];
							}
						}
						if (value == null) {
							throw new IdPErrorResponseExceptionImpl(
									LOC, 
									"urn:oasis:names:tc:SAML:2.0:status:Responder", 
									"identity_store.user.no_account_or_no_alias",
									new Object[] { u.getUniqueID() });
						}					
					}
				}
			} catch (UMException umex) {
				throw new IdPErrorResponseExceptionImpl(LOC, 
						"urn:oasis:names:tc:SAML:2.0:status:Responder", 
						null,
						"identity_store.user.not_accessible",
						new Object[] { u.getUniqueID() },
						null, 
						umex);
			} catch (PrincipalNotAccessibleException pnaex) {
				throw new IdPErrorResponseExceptionImpl(LOC, 
						"urn:oasis:names:tc:SAML:2.0:status:Responder", 
						null,
						"identity_store.user.not_accessible",
						new Object[] { u.getUniqueID() },
						null, 
						pnaex);
			}



			// Reached for configured user attributes, where value is still null after the account
			// branches; only the first stored value is used.
			if (value == null) {
				String[] values = u.getAttribute(namespace, attribute);
				if (values != null && values.length > 0) {
					value = values[0];
				}
				if (value == null) {
					throw new IdPErrorResponseExceptionImpl(LOC, 
							"urn:oasis:names:tc:SAML:2.0:status:Responder", 
							"identity_store.user.no_such_attribute",
							new Object[] { u.getUniqueID(), attribute,
							namespace });
				}
			}

			result = SAML2DataFactory.getInstance().createSAML2NameID(value);
			result.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
		}
		return result;
	}	

	/**
	 * Requires the e-mail format to be enabled for the SP and a non-null e-mail on the user.
	 * Otherwise a Responder error is raised; no null is returned.
	 */
	@Override
	public SAML2NameID getEmailNameID(ISubject subject, SAML2TrustedSP spConfig) throws IdPIdentityStoreException,
			IdPErrorResponseException {
		SAML2NameIdFormatEmail nameIdFormat = spConfig.getNameIdFormatEmail();
		if (!nameIdFormat.isSupported()) {
			throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:oasis:names:tc:SAML:2.0:status:InvalidNameIDPolicy",
					"ASJ.saml20_idp.000057", new Object[] { "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress", spConfig.getName() }, null);
		}

		// The same UME lookup as the public getEmailAddress, so a missing user fails with the
		// getUser error before the format error can occur.
		String email = getEmailAddress(subject);
		if (email != null) {
			SAML2NameID result = SAML2DataFactory.getInstance().createSAML2NameID(email);
			result.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
			return result;
		}
		throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "identity_store.user.no_email",
				new Object[] { subject.getID() });
	}

	/**
	 * Builds a Kerberos-format name ID from one of three configured sources: a KerberosPrincipal
	 * in the JAAS subject, the principal and realm attributes of the user's first account, or a
	 * user attribute. Each branch either returns a name ID or throws a Responder error, so null is
	 * never returned.
	 */
	@Override
	public SAML2NameID getKerberosNameID(ISubject subject, javax.security.auth.Subject authSubject, SAML2TrustedSP spConfig) throws IdPIdentityStoreException, IdPErrorResponseException {
		SAML2NameIdFormatKerberosTrustedSP nameIdFormat = spConfig.getNameIdFormatKerberos();
		if (!nameIdFormat.isSupported()) {
			throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:InvalidNameIDPolicy",
					"ASJ.saml20_idp.000053", new Object[] { spConfig.getName() }, null);
		}
		// The user is loaded before the switch, so even the JAAS-subject branch fails when the
		// user is not found in UME.
		IUser u = getUser(subject.getID());
		switch (nameIdFormat.getType()) {
			case JAAS_SUBJECT:
				// authSubject comes from the login that just ran or from the existing security
				// session. The first KerberosPrincipal met while iterating its principals is used.
				Set<Principal> principals = authSubject.getPrincipals();
				if (principals != null) {
					for (Principal p : principals) {
						if (p instanceof KerberosPrincipal) {
							SAML2NameID nameID = SAML2DataFactory.getInstance().createSAML2NameID(p.getName());
							nameID.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos");
							return nameID;
						}
					}
				}
				throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "identity_store.name_id_format_kerberos.no_kerberos_principal", new Object[] { subject
						.getID() });
			case ADS_DATA_SOURCE:
				try {
					IUserAccount[] uaccs = u.getUserAccounts();
					// Only the first account is read. Principal and realm come from the
					// com.sap.security.core.authentication namespace, and only the first value of
					// each is used.
					if (uaccs != null && uaccs.length > 0) {
						String[] _principals = uaccs[0].getAttribute("com.sap.security.core.authentication", "principal");
						String[] _realms = uaccs[0].getAttribute("com.sap.security.core.authentication", "realm");
						if (_principals != null && _principals.length > 0 && _realms != null && _realms.length > 0) {
							StringBuilder value = new StringBuilder(_principals[0].length() + 1 + _realms[0].length());
							value.append(_principals[0]);
							value.append("@");
							value.append(_realms[0].toUpperCase(Locale.ENGLISH));
							SAML2NameID nameID = SAML2DataFactory.getInstance().createSAML2NameID(value.toString());
							nameID.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos");
							return nameID;
						}
						throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "identity_store.account.no_principal_or_realm",
								new Object[] { uaccs[0].getUniqueID() });
					}
					throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "identity_store.user.no_account",
							new Object[] { subject.getID() });
				} catch (UMException umex) {
					throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", null, "identity_store.user.not_accessible",
							new Object[] { u.getUniqueID() }, null, umex);
				} catch (PrincipalNotAccessibleException pnaex) {
					throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", null, "identity_store.user.not_accessible",
							new Object[] { u.getUniqueID() }, null, pnaex);
				}
			case USER_ATTRIBUTE:
				String namespace = nameIdFormat.getUMEAttributeNamespace();
				if (namespace == null) {
					if (LOC.beInfo()) {
						LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.service.identity_store.no_namepace_for_kerberos_name_id"));
					}
					namespace = IPrincipal.DEFAULT_NAMESPACE;
				}
				String attribute = nameIdFormat.getUMEAttributeName();
				String[] values = u.getAttribute(namespace, attribute);
				if (values != null && values.length > 0) {
					SAML2NameID nameID = SAML2DataFactory.getInstance().createSAML2NameID(values[0]);
					nameID.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos");
					return nameID;
				}
				throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "identity_store.user.no_such_attribute", new Object[] {
						u.getUniqueID(), attribute, namespace });
			default:
				throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder",
						"identity_store.name_id_format_kerberos.unsupported_type",
						new Object[] { nameIdFormat.getType(), spConfig.getName() });
		}

	}

	/**
	 * Builds a WindowsDomainQualifiedName name ID from the first account's domain and principal
	 * attributes, or from a configured user attribute. The format must be enabled for the SP, and
	 * every failure is a Requester or Responder error rather than a null result.
	 */
	@Override
	public SAML2NameID getWindowsDomainQualifiedName(ISubject subject, SAML2TrustedSP spConfig) throws IdPIdentityStoreException,
			IdPErrorResponseException {
		SAML2NameIdFormatWindows nameIdFormat = spConfig.getNameIdFormatWindows();
		if (!nameIdFormat.isSupported()) {
			throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:InvalidNameIDPolicy",
					"ASJ.saml20_idp.000054", new Object[] { spConfig.getName() }, null);
		}
		// Loading the user before the switch makes a missing user fail with the getUser error
		// whichever source is configured.
		IUser u = getUser(subject.getID());
		switch (nameIdFormat.getType()) {
			case ADS_DATA_SOURCE:
				try {
					IUserAccount[] uaccs = u.getUserAccounts();
					if (uaccs != null && uaccs.length > 0) {
						String[] _principals = uaccs[0].getAttribute("com.sap.security.core.authentication", "principal");
						String[] _domains = uaccs[0].getAttribute("com.sap.security.core.authentication", "domain");
						if (_principals != null && _principals.length > 0 && _domains != null && _domains.length > 0) {
							StringBuilder value = new StringBuilder(_domains[0].length() + 1 + _principals[0].length());
							value.append(_domains[0].toUpperCase(Locale.ENGLISH));
							value.append("\\");
							value.append(_principals[0]);
							SAML2NameID nameID = SAML2DataFactory.getInstance().createSAML2NameID(value.toString());
							nameID.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName");
							return nameID;
						}
						throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "identity_store.account.no_principal_or_realm",
								new Object[] { uaccs[0].getUniqueID() });
					}
				} catch (UMException umex) {
					throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", null, "identity_store.user.not_accessible",
							new Object[] { u.getUniqueID() }, null, umex);
				} catch (PrincipalNotAccessibleException pnaex) {
					throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", null, "identity_store.user.not_accessible",
							new Object[] { u.getUniqueID() }, null, pnaex);
				}
				// Reached only when the user has no account, since every other path through the
				// try returns or throws.
				throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "identity_store.user.no_account",
						new Object[] { subject.getID() });
			case USER_ATTRIBUTE:
				String namespace = nameIdFormat.getUMEAttributeNamespace();
				if (namespace == null) {
					if (LOC.beInfo()) {
						LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.service.identity_store.no_namepace_for_windows_qualified_name_id"));
					}
					namespace = IPrincipal.DEFAULT_NAMESPACE;
				}
				String attribute = nameIdFormat.getUMEAttributeName();
				String[] values = u.getAttribute(namespace, attribute);
				if (values != null && values.length > 0) {
					SAML2NameID nameID = SAML2DataFactory.getInstance().createSAML2NameID(values[0]);
					nameID.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName");
					return nameID;
				}
				throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "identity_store.user.no_such_attribute", new Object[] {
						u.getUniqueID(), attribute, namespace });
			default:
				throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder",
						"identity_store.name_id_format_windows_name.unsupported_type",
						new Object[] { nameIdFormat.getType(), spConfig.getName() });
		}
	}

	/**
	 * Builds an X509SubjectName name ID either from a certificate in the login's JAAS subject or
	 * from a user attribute. Single certificates are searched before certificate chains, and for a
	 * chain only its first element is used. Exceptions other than the two IdP types are wrapped as
	 * identity store errors.
	 */
	@Override
	public SAML2NameID getX509SubjectName(ISubject subject, javax.security.auth.Subject authSubject, SAML2TrustedSP spConfig) throws IdPIdentityStoreException,
			IdPErrorResponseException {
		try {
			SAML2NameIdFormatX509TrustedSP nameIdFormat = spConfig.getNameIdFormatX509();
			if (!nameIdFormat.isSupported()) {
				throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:InvalidNameIDPolicy",
						"ASJ.saml20_idp.000055", new Object[] { spConfig.getName() }, null);
			}
			switch (nameIdFormat.getType()) {
				case JAAS_SUBJECT:
					for (X509Certificate cert : authSubject.getPublicCredentials(X509Certificate.class)) {
						SAML2NameID result = getSubjectNameIDFromX509Certificate(cert);
						if (result != null) {
							return result;
						}
					}
					// Certificates stored as arrays are checked only after no single
					// X509Certificate credential produced a name. An empty chain is skipped.
					for (X509Certificate[] certChain : authSubject.getPublicCredentials(X509Certificate[].class)) {
						if (certChain != null && certChain.length > 0) {
							SAML2NameID result = getSubjectNameIDFromX509Certificate(certChain[0]);
							if (result != null) {
								return result;
							}
						}
					}
					throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "identity_store.name_id_format_x509.no_subject",
							new Object[] { subject.getID() });
				case USER_ATTRIBUTE:
					IUser u = getUser(subject.getID());

					String namespace = nameIdFormat.getUMEAttributeNamespace();
					if (namespace == null) {
						if (LOC.beInfo()) {
							LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.service.identity_store.no_namepace_for_x509_subject_name"));
						}
						namespace = IPrincipal.DEFAULT_NAMESPACE;
					}
					String attribute = nameIdFormat.getUMEAttributeName();
					String[] values = u.getAttribute(namespace, attribute);
					if (values != null && values.length > 0) {
						SAML2NameID nameID = SAML2DataFactory.getInstance().createSAML2NameID(values[0]);
						nameID.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName");
						return nameID;
					}
					throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "identity_store.user.no_such_attribute", new Object[] {
							u.getUniqueID(), attribute, namespace });
				default:
					throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "identity_store.name_id_format_x509.unsupported_type",
							new Object[] { nameIdFormat.getType(), spConfig.getName() });
			}
		} catch (Exception e) {
			if (e instanceof IdPIdentityStoreException) {
				throw (IdPIdentityStoreException) e;
			} else if (e instanceof IdPErrorResponseException) {
				throw (IdPErrorResponseException) e;
			} else {
				throw new IdPIdentityStoreExceptionImpl(LOC, e);
			}
		}
	}

	/**
	 * Returns the certificate subject as the distinguished name string from
	 * X500Principal.getName(), in RFC 2253 form such as "CN=user1,O=Example". Returns null when
	 * the certificate has no subject principal.
	 */
	private SAML2NameID getSubjectNameIDFromX509Certificate(X509Certificate cert) throws Exception {
		X500Principal p = cert.getSubjectX500Principal();
		if (p != null) {
			String name = p.getName();
			if (name != null) {
				SAML2NameID nameID = SAML2DataFactory.getInstance().createSAML2NameID(p.getName());
				nameID.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName");
				return nameID;
			}
		}
		return null;
	}

	/**
	 * Reads the requested context classes from the saml2authncontexts parameter, used when there
	 * is no AuthnRequest. Returns null when the parameter is absent, which
	 * obtainAuthnContextClassRefs treats like an empty request.
	 */
	private List<String> getAuthnContextNames(SAML2LocalIdP idpConfig, HttpServletRequest request) {
		String authncontextnames = request.getParameter("saml2authncontexts");
		if (authncontextnames == null) {
			return null;
		}
		return AuthnContextsMapping.parseAuthnContextString(idpConfig, authncontextnames);
	}

	/**
	 * SP-initiated entry point: checks that the requested name ID format is enabled for the SP,
	 * authenticates the user and returns an AuthenticatedSubject with a name ID in that format.
	 * Authentication is skipped when reauthentication is not forced and the request already has a
	 * non-anonymous principal. Otherwise external IdP login is used when the client context holds
	 * another IdP's SAML2Principal or proxying is required, and local login in all other cases. A
	 * LoginException returns null, and the two IdP exception types pass through unchanged.
	 */
	@Override
	public IAuthenticatedSubject getAuthenticatedSubject(SAML2Config config, SAML2AuthRequest authnRequest, SAML2TrustedSP spConfig, SAML2NameID spNameID,
			String nameIDFormat, boolean creationAllowed, HttpServletRequest request, HttpServletResponse response,
			boolean forceReauthentication, boolean sessionAlreadyExists) throws IdPIdentityStoreException, IdPErrorResponseException {
		// Declared outside the try so the LoginException handler can pass the computed contexts to
		// shouldGoToErrorPage. It stays null on the existing-session and external-login paths.
		List<String> classRefs = null;
		try {
			// A format string not listed here leaves formatSupported false and is rejected with
			// InvalidNameIDPolicy before any authentication. A null format skips the check and is
			// later treated as unspecified.
			if (nameIDFormat != null) {
				boolean formatSupported = false;
				if ("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified".equals(nameIDFormat)) {
					formatSupported = spConfig.getNameIdFormatUnspecified().isSupported();
				} else if ("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent".equals(nameIDFormat)) {
					formatSupported = spConfig.getNameIdFormatPersistent().isSupported();
				} else if ("urn:oasis:names:tc:SAML:2.0:nameid-format:transient".equals(nameIDFormat)) {
					formatSupported = spConfig.getNameIdFormatTransient().isSupported();
				} else if ("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(nameIDFormat)) {
					formatSupported = spConfig.getNameIdFormatEmail().isSupported();
				} else if ("urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos".equals(nameIDFormat)) {
					formatSupported = spConfig.getNameIdFormatKerberos().isSupported();
				} else if ("urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName".equals(nameIDFormat)) {
					formatSupported = spConfig.getNameIdFormatWindows().isSupported();
				} else if ("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName".equals(nameIDFormat)) {
					formatSupported = spConfig.getNameIdFormatX509().isSupported();
				}
				if (!formatSupported) {
					throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:oasis:names:tc:SAML:2.0:status:InvalidNameIDPolicy",
							"ASJ.saml20_idp.000057", new Object[] { nameIDFormat, spConfig.getName() }, null);
				}
			}
			Principal p = null;
			SAML2Principal clientContextSAML2Principal = null;

			SAML2LocalIdP idpConfig = config.getLocalProvidersConfiguration().getLocalIdP();
			AuthenticationResult authnResult = null;
			javax.security.auth.Subject subject = null;
			if (!forceReauthentication) {
				if (LOC.beDebug()) {
					LOC.debugT("Re-authentication not requested. Therefore check for existing IdP security contexts.");
				}
				p = request.getUserPrincipal();
				if (p != null) {
					if (LOC.beDebug()) {
						LOC.debugT("Principal found:" + p);
					}
					// Principal is found. It can be among Anonymous or
					// Authenticated user in which case we can relay on an
					// existing security context
					if (UMFactory.getAnonymousUserFactory().isAnonymousUser(p.getName())) {
						if (LOC.beDebug()) {
							LOC.debugT("Principal is anonymous user. Therefore request authentication");
						}
						// Clearing p sends the request through the authentication branch below,
						// exactly as if no principal existed.
						p = null;
					}
				}
			}
			if (p == null) {
				// A SAML2Principal whose IdP name differs from this IdP selects external login
				// even when no proxying rule applies. One naming this IdP, or none at all, falls
				// through to the proxying check.
				clientContextSAML2Principal = CommonSAML2Utils.obtainSAML2Principal();
				if (clientContextSAML2Principal != null && !idpConfig.getName().equals(clientContextSAML2Principal.getIdPName())) {
					authnResult = doExternalIdPLogin(config, authnRequest, request, response, sessionAlreadyExists);
				} else {
					//check if proxying is required
					if (isAuthnRequestProxyingRequired(authnRequest, config)) {
						authnResult = doExternalIdPLogin(config, authnRequest, request, response, sessionAlreadyExists);
					} else {
						classRefs = obtainAuthnContextClassRefs(idpConfig, spConfig, authnRequest, request);
						authnResult = doLocalLogin(config, classRefs, authnRequest, request, response, sessionAlreadyExists);
					}
				}
			} else {
				// With an existing session no login runs. authnResult stays null, no successful
				// context class ref is set, and the JAAS subject comes from the thread's security
				// session.
				SecuritySession securitySession = getSecuritySession();
				subject = securitySession.getSubject();
			}
			// On every path, the UME authenticator supplies the user whose unique ID identifies
			// the returned subject.
			IUser u = UMFactory.getAuthenticator().getLoggedInUser();
			AuthenticatedSubject authenticatedSubject = new AuthenticatedSubject(u.getUniqueID(), _service);
			if (authnResult != null) {
				authenticatedSubject.setSuccessfulAuthnContextClassRef(authnResult.successFullAuthnContextClass);

				subject = authnResult.subject;
			}
			SAML2NameID nameID = null;
			if (nameIDFormat == null || "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified".equals(nameIDFormat)) {
				nameID = getUnspecifiedSubjectNameID(authenticatedSubject, spConfig);
			} else if ("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent".equals(nameIDFormat)) {
				// The affiliation comes from the AuthnRequest's NameIDPolicy SPNameQualifier, or,
				// without a request, from the saml2affiliation parameter. A null value lets the
				// resolver fall back to the SP name ID's own qualifier.
				String affiliationOrSP = null;
				if (authnRequest != null) {
					affiliationOrSP = authnRequest.getNameIDPolicySPNameQualifier();
					if (LOC.beDebug()) {
						if(affiliationOrSP != null) {
							LOC.debugT("Affiliation name or service provider name \""+affiliationOrSP+"\" found in authentication request.");
						}
						else {
							LOC.debugT("No affiliation name found in authentication request.");
						}
					}
				} else {
					// read from request parameters
					affiliationOrSP = request.getParameter("saml2affiliation");
					if (LOC.beDebug()) {
						if(affiliationOrSP != null) {
							LOC.debugT("Affiliation name \""+affiliationOrSP+"\" found in http request.");
						}
						else {
							LOC.debugT("No affiliation name found in http request.");
						}
					}
				}
				nameID = getPersistentNameID(config, authenticatedSubject, spConfig, spNameID, affiliationOrSP, creationAllowed);
				// A null here means nothing was stored and creation was not allowed, or no storage
				// attribute was configured. It is turned into a Responder error, so the subject
				// never carries a missing persistent ID.
				if (nameID == null) {
					LOC.warningT(IdPResourceAccessor.getTraceMessage("identity_store.name_id_format_persistent.not_found.internal"), new Object[]{ authenticatedSubject.getID() });
					throw new IdPErrorResponseExceptionImpl(
							LOC,
							"urn:oasis:names:tc:SAML:2.0:status:Responder",
							"identity_store.name_id_format_persistent.not_found");
				}
			} else if ("urn:oasis:names:tc:SAML:2.0:nameid-format:transient".equals(nameIDFormat)) {
				// no name ID is created here for the transient format
				nameID = null;
			} else if ("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(nameIDFormat)) {
				nameID = getEmailNameID(authenticatedSubject, spConfig);
			} else if ("urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos".equals(nameIDFormat)) {
				nameID = getKerberosNameID(authenticatedSubject, subject, spConfig);
			} else if ("urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName".equals(nameIDFormat)) {
				nameID = getWindowsDomainQualifiedName(authenticatedSubject, spConfig);
			} else if ("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName".equals(nameIDFormat)) {
				nameID = getX509SubjectName(authenticatedSubject, subject, spConfig);
			} else {
				throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:InvalidNameIDPolicy",
						"ASJ.saml20_idp.000056", new Object[] { nameIDFormat, spConfig.getName() }, null);
			}
			// A configured SP-provided ID is attached to the name ID whenever one was created.
			String spProvidedID = getSPProvidedID(authenticatedSubject, spConfig);
			// For the transient format nameID is null. The SP-provided ID is still looked up but
			// not attached, and the subject's name ID is set to null.
			if (spProvidedID != null && nameID != null) {
				nameID.setSPProvidedID(spProvidedID);
			}
			authenticatedSubject.setAuthenticatedSubjectNameID(nameID);
			return authenticatedSubject;
		} catch (LoginException le) {
			// mark the request so that monitoring skips it
			request.setAttribute("SAML2PMonitoring", "skipCurrentRequest");
			// classRefs is non-null only when local login computed it. Otherwise
			// isAnyAuthnContextPassive gets null and no error page is included.
			shouldGoToErrorPage(config, request, response, classRefs);
			if (LOC.beDebug()) {
				LOC.traceThrowableT(Severity.DEBUG, "Login of dynamically created login module stack failed.", le);
			}
			if (LOC.beDebug()) {
				LOC.debugT("This could be the first request therefore return control to callback handler.");
			}
			return null;
		} catch (Exception e) {
			if (e instanceof IdPIdentityStoreException) {
				throw (IdPIdentityStoreException) e;
			} else if (e instanceof IdPErrorResponseException) {
				throw (IdPErrorResponseException) e;
			} else {
				throw new IdPIdentityStoreExceptionImpl(LOC, e);
			}
		}
	}

	/**
	 * Includes the global SAML2 error page from the logon application after a failed login. It
	 * does so only when the IdP enables it, the response is not yet committed, and at least one
	 * context is non-interactive. Any failure, including an unknown context name, is traced at
	 * debug level and ignored, so the caller still returns null.
	 */
	private void shouldGoToErrorPage(SAML2Config config, HttpServletRequest request, HttpServletResponse response, List<String> classRefs) {
		try {
			if (config.getLocalProvidersConfiguration().getLocalIdP().isDisplaySAML2ErrorPageEnabled() && !response.isCommitted()) {
				if (isAnyAuthnContextPassive(config, classRefs)) {
					ServletContext servletContext = request.getSession().getServletContext().getContext(AbstractWebCallbackHandler.getLogonApplicationAlias());
					RequestDispatcher dispatcher = servletContext.getRequestDispatcher(GLOBAL_SAML2_ERROR_PAGE);
					dispatcher.include(request, response);
				}
			}
		} catch (Exception e) {
			if (LOC.beDebug()) {
				LOC.traceThrowableT(Severity.DEBUG, "Forward to errorPage failed.", e);
			}
		}
	}

	/**
     * Indicates whether the IdP will pass the AuthnRequest to another IdP.
     * This is the case when the Scoping element of the AuthnRequest lists IdPs
     * that do not include the local IdP, or when proxying is enforced in the IdP
     * configuration and the Scoping element contains no IdP entries.
     * @param authnRequest may be null
     * @param config
     * @return true if the AuthnRequest will be proxied false otherwise.
     * @throws IdPErrorResponseExceptionImpl if proxying is enforced but no default
     * trusted IdP is configured.
     */
    private boolean isAuthnRequestProxyingRequired(SAML2AuthRequest authnRequest, SAML2Config config)
			throws IdPErrorResponseExceptionImpl {
		SAML2LocalIdP idpConfig = config.getLocalProvidersConfiguration().getLocalIdP();
        if(authnRequest == null) {
            return false;
        }
        boolean proxyEnforced = false;
        if (idpConfig.isProxyingEnforced()) {
            proxyEnforced = true;
        }
        // Decision: a non-empty IDPList proxies exactly when the local IdP is not listed, whatever
        // the enforcement setting. A missing Scoping, a missing IDPList or an empty IDPList
        // proxies only when proxying is enforced, and then a default trusted IdP must exist. For
        // example, IDPList [idpA, idpB] at an IdP named idpC gives true.
        SAML2Scoping scoping = authnRequest.getScoping();
        if (scoping != null) {
            SAML2IDPList idpList = scoping.getIDPList();
            if (idpList != null) {
                List<SAML2IDPEntry> idpEntries = idpList.getIdPEntries();
                if (idpEntries != null && !idpEntries.isEmpty()) {
                    boolean isLocalIdPFound = false;
                    for (SAML2IDPEntry entry : idpEntries) {
                        if (!isLocalIdPFound) {
                            if (idpConfig.getName().equals(entry.getProviderID())) {
                                isLocalIdPFound = true;
                            }
                        }                                                
                    }
                    if (!isLocalIdPFound) {
                        if (LOC.beInfo()) {
                            LOC.infoT("SAML2 AuthnRequest with id: [{0}] will be proxied, because it contains Scoping element with IDPList, but the local IdP is not among them.", new Object[]{authnRequest.getID()});
                        }
                        return true;
                    } else {
                        if (LOC.beInfo()) {
                            LOC.infoT("Identity Provider will trigger local authentication, because the Scoping element of the received SAML2 AuthnRequest with id: [{0}] contains its IdP name: [{1}]", new Object[]{authnRequest.getID(), idpConfig.getName()});
                        }
                    }
                } else {
                    if (proxyEnforced) {
                        ensureDefaultTrustedIDPPresent(authnRequest, config);
                        return true;
                    } else {
                        if (LOC.beInfo()) {
                            LOC.infoT("Identity Provider will trigger local authentication, because the Scoping element of the received SAML2 AuthnRequest with id: [{0}] does not contains any IDP Entries inside the IDPList", new Object[]{authnRequest.getID()});
                        }
                    }
                }
            } else {
                if (proxyEnforced) {
                    ensureDefaultTrustedIDPPresent(authnRequest, config);
                    return true;
                } else {
                    if (LOC.beInfo()) {
                        LOC.infoT("Identity Provider will trigger local authentication, because the Scoping element of the received SAML2 AuthnRequest with id: [{0}] does not contains IDPList", new Object[]{authnRequest.getID()});
                    }
                }
            }
        } else {
            if (proxyEnforced) {
                ensureDefaultTrustedIDPPresent(authnRequest, config);
                return true;
            }
        }
        return false;
    }

    /**
     * Precondition for enforced proxying: returns normally when a default trusted IdP is
     * configured. Otherwise it logs an error and raises NoAvailableIDP naming the local provider.
     */
    private void ensureDefaultTrustedIDPPresent(SAML2AuthRequest authnRequest, SAML2Config config)
			throws IdPErrorResponseExceptionImpl {
		if (config.getTrustedIdPsConfiguration().getDefaultTrustedIdP() != null) {
            if (LOC.beInfo()) {
                LOC.infoT("SAML2 AuthnRequest with id: [{0}] will be proxied, because IdP is configured to enforce proxying.", new Object[]{authnRequest.getID()});
            }
            return;
        } else {
            LOC.errorT("SAML2 AuthnRequest with id: [{0}] can not be serviced, because IdP is setup to enforce proxying but there is not default trusted IDP configured.", new Object[]{authnRequest.getID()});
            throw new IdPErrorResponseExceptionImpl(LOC,
                    "urn:oasis:names:tc:SAML:2.0:status:Responder",
                    "urn:oasis:names:tc:SAML:2.0:status:NoAvailableIDP",
                    "identity_store.proxy.enforced.no.default.idp", new Object[]{
                            config.getLocalProvidersConfiguration().getLocalProvider().getName()},
                    null);
        }
    }

    /**
     * Computes the ordered context classes for local login. An empty request uses the protocol
     * defaults. Classes from the request parameter keep only supported ones, falling back to the
     * defaults if none remain. AuthnRequest classes go through comparison-method processing, and
     * non-default lists are then filtered by request protocol. Passive AuthnRequests finally lose
     * their interactive contexts; an empty result at either filter is an error.
     */
    private List<String> obtainAuthnContextClassRefs(SAML2LocalIdP idpConfig,
			SAML2TrustedSP trustedSPConfig, SAML2AuthRequest authnRequest,
			HttpServletRequest request) throws IdPErrorResponseException {
		List<String> classRefs;
		if (authnRequest != null) {
			classRefs = authnRequest.getRequestedAuthnContextClassRefs();
		} else {
			classRefs = getAuthnContextNames(idpConfig, request);
		}
		// A missing list is handled as an empty request, which leads to the default stack.
		if (classRefs == null) {
			classRefs = new ArrayList<String>();
		}
		
		// No authentication contexts requested- defaults are used
		if (classRefs.isEmpty()) {
			classRefs = getDefaultAuthenticationStack(idpConfig, request);
			if (LOC.beDebug()) {
				LOC.debugT("No authentication context requested. Therefore reading classes from IdP configuration ({0}):{1}", new Object[] {idpConfig.getName(), getContextListForTrace(classRefs, true)});
			}
		} else {
		// Process the requested contexts according to the requester and their comparison method			
			if (LOC.beDebug()) {
				LOC.debugT("Requested authentication contexts found in request: {0}", new Object[] {getContextListForTrace(classRefs, true) });
			}
			if (authnRequest == null) {
				List<String> requestedClassRefsForTrace = new ArrayList<String>(classRefs);
				// only classes configured as supported are retained
				Set<String> supportedAuthnContextNames = idpConfig.getSupportedIdPAuthnContextNames();
				// retainAll keeps the requested order: requested [A, X, B] with supported {A, B}
				// gives [A, B].
				classRefs.retainAll(supportedAuthnContextNames);
				if (classRefs.isEmpty()) {
					if (LOC.beDebug()) {
						LOC.debugT("The requested authentication contexts: {0} are unsupported. Use the default configuration", new Object[] {requestedClassRefsForTrace});
					}
					classRefs = getDefaultAuthenticationStack(idpConfig, request);								
				}
			} else {
				String requestedAuthnContextComparison = authnRequest.getRequestedAuthnContextComparison();
				classRefs = processRequestedAuthnContexts(idpConfig, trustedSPConfig, request, classRefs, requestedAuthnContextComparison);
			}
			// only contexts supported for the request protocol (HTTP or HTTPS) are retained
			classRefs = filterAuthnContextsByRequestProtocol(classRefs, request, idpConfig);
			if (LOC.beDebug()) {
				LOC.debugT("Remaining supported authentication contexts corresponding to the request protocol: {0}", new Object[] {getContextListForTrace(classRefs, true)});
			}									
		} // else (!classRefs.isEmpty())
		
		// remove interactive authentication contexts for passive authentication
		if (authnRequest != null && authnRequest.isPassive()) {
			// Also applies to the default stack, so a passive request whose defaults are all
			// interactive fails with NoAuthnContext.
			classRefs = filterInteractiveAuthnContexts(classRefs, idpConfig);
			if (LOC.beDebug()) {
				LOC.debugT("Remaining interactive supported authentication contexts: {0}", new Object[] {getContextListForTrace(classRefs, true)});
			}									
		}
		return classRefs;
	}

    /**
     * Retrieves the authentication stack which is used when the request doesn't
     * contain requested authentication contexts information.
     * @param idpConfig
     * @param request
     * @return a list containing the goal stack. The list's size is the same as
     * the number of authentication contexts configured as default in the IdP.
     */
	private List<String> getDefaultAuthenticationStack(SAML2LocalIdP idpConfig, HttpServletRequest request) {
        List<String> result = new ArrayList<String>();
        List<SAML2IdPAuthenticationContext> defaultAuthnContexts = null;
        // request.isSecure() picks the HTTPS or HTTP default list, and the configured order is
        // kept.
        if (request.isSecure()) {
            defaultAuthnContexts = idpConfig.getDefaultIdPAuthnContextsHTTPS();
        } else {
            defaultAuthnContexts = idpConfig.getDefaultIdPAuthnContextsHTTP();
        }
        for(SAML2IdPAuthenticationContext ctx : defaultAuthnContexts) {
            result.add(ctx.getSAML2AuthenticationContextName());
        }
        return result;
    }

    /**
     * Builds the stack which the IdP will use to match the requested authentication
     * contexts and according to the applicable rules.
     * @param idpConfig
     * @param spConfig
     * @param request
     * @param requestedAuthnContexts
     * @param requestedComparisonValue
     * @return a list containing the goal stack. The list's size depends on the
     * requested authentication contexts and the comparison method.
     * @throws IdPErrorResponseException if the comparison method is unknown, if no requested
     * context is supported, or if the comparison method is not 'exact' and an authentication
     * context has no rank
     */
	private List<String> processRequestedAuthnContexts(
			SAML2LocalIdP idpConfig, SAML2TrustedSP spConfig, HttpServletRequest request,
			List<String> requestedAuthnContexts, String requestedComparisonValue)
			throws IdPErrorResponseException {
        List<String> result = new ArrayList<String>();
        ComparisonMethod requestedComparison;
        // A missing Comparison attribute means exact, the SAML default. An unrecognised value is
        // rejected with 000083.
        if (requestedComparisonValue == null) {
            requestedComparison = ComparisonMethod.EXACT;
        } else {
            requestedComparison = ComparisonMethod.getComparisonMethod(requestedComparisonValue);
            if (requestedComparison == null) {
                throw new IdPErrorResponseExceptionImpl(
                        LOC,
                        "urn:oasis:names:tc:SAML:2.0:status:Requester",
                        "urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext",
                        "ASJ.saml20_idp.000083",
                        new Object[] { requestedComparisonValue });
            }
        }
        if (requestedComparison == ComparisonMethod.EXACT) {
        	// Exact comparison
            if (requestedAuthnContexts.contains("urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified")) {
                // unspecified cannot be combined with other classes. On its own it selects the
                // protocol defaults, which are returned without the supported-name filter.
                if (requestedAuthnContexts.size() > 1) {
                    throw new IdPErrorResponseExceptionImpl(
                            LOC,
                            "urn:oasis:names:tc:SAML:2.0:status:Requester",
                            "urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext",
                            "ASJ.saml20_idp.000059",
                            new Object[] {getContextListForTrace(requestedAuthnContexts, false), spConfig.getName() });
                }

                // - The IdP may use the IdP-wide default list of authentication contexts like in the case when no
                // authentication contexts are requested.
                result = getDefaultAuthenticationStack(idpConfig, request);
                if (LOC.beInfo()) {
                    LOC.infoT("Service Provider requested authentication context: {0} and comparison method: {1}. "
                            + "Use default authentication stack: {2}",
                            new Object[] { "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified", requestedComparison, result });
                }
            } else {
				// - Only the requested contexts configured as supported are kept.
                result = new ArrayList<String>(requestedAuthnContexts); //now retain only supported authn contexts
                // Keeps the requested order of the classes that are configured as supported.
                // Requested [A, X] with only A supported gives [A]; nothing left is an error.
                Set<String> supportedAuthnContextNames = idpConfig.getSupportedIdPAuthnContextNames();
                result.retainAll(supportedAuthnContextNames);
                if (LOC.beDebug()) {
                    LOC.debugT(
                            "Remaining authentication contexts configured as supported in the IdP configuration: {0}",
                            new Object[] { getContextListForTrace(result, true) });
                }

                if (result.isEmpty()) {
                    throw new IdPErrorResponseExceptionImpl(
                            LOC,
                            "urn:oasis:names:tc:SAML:2.0:status:Requester",
                            "urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext",
                            "ASJ.saml20_idp.000058",
                            new Object[] {getContextListForTrace(requestedAuthnContexts, false), spConfig.getName() });
                }
            } // else (contains unspecified)
        } else {		
        // minimum, maximum or better
        // - Calculate the rank range of the requested contexts and select the supported contexts matching it.
            List<SAML2IdPAuthenticationContext> eligibleContexts = new ArrayList<SAML2IdPAuthenticationContext>();
            // Finds the rank range of the requested contexts; ranks 2 and 4 give minRank 2 and
            // maxRank 4. Then minimum keeps supported contexts with rank >= 2, maximum keeps rank
            // <= 4, and better keeps rank > 2. Every requested context must be configured and
            // ranked.
            int minRank = Integer.MAX_VALUE;
            int maxRank = Integer.MIN_VALUE;
            SAML2CfgAuthenticationContext cfgAuthnContext = null;
            Integer contextRank = null;
            for (String requestedContext : requestedAuthnContexts) {
                cfgAuthnContext = idpConfig.getAuthenticationContextByName(requestedContext);
                if (cfgAuthnContext == null) {
                    throw new IdPErrorResponseExceptionImpl(
                            LOC,
                            "urn:oasis:names:tc:SAML:2.0:status:Requester",
                            "urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext",
                            "ASJ.saml20_idp.000084",
                            new Object[] { requestedContext });
                }

                contextRank = cfgAuthnContext.getRank();
                if (contextRank == null) {
                    throw new IdPErrorResponseExceptionImpl(
                            LOC,
                            "urn:oasis:names:tc:SAML:2.0:status:Requester",
                            "urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext",
                            "ASJ.saml20_idp.000085",
                            new Object[] { requestedContext, requestedComparison });
                }

                if(contextRank.intValue() < minRank) {
                    minRank = contextRank.intValue();
                }
                if(contextRank.intValue() > maxRank) {
                    maxRank = contextRank.intValue();
                }
            }
            if (LOC.beDebug()) {
                LOC.debugT(
                        "Calculated minimum rank: {0} and maximum rank: {1} of the requested authentication contexts.",
                        new Object[] { minRank, maxRank });
            }
            // All IdP authentication contexts are candidates, not just the requested ones, and
            // each must have a rank or the request fails with 000086.
            Collection<SAML2IdPAuthenticationContext> supportedContexts = idpConfig.getIdPAuthnContexts();
            for(SAML2IdPAuthenticationContext supportedContext : supportedContexts) {
                SAML2CfgAuthenticationContext cfgContext = supportedContext.getSAML2CfgAuthenticationContext();
                contextRank = cfgContext.getRank();
    				// Rank must be set at this point.
                if (contextRank == null) {
                    throw new IdPErrorResponseExceptionImpl(
                            LOC,
                            "urn:oasis:names:tc:SAML:2.0:status:Requester",
                            "urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext",
                            "ASJ.saml20_idp.000086",
                            new Object[] {
                            requestedComparison, supportedContext.getSAML2AuthenticationContextName() });
                }

                if (requestedComparison == ComparisonMethod.MINIMUM) {
                    if (contextRank.intValue() >= minRank) {
                        eligibleContexts.add(supportedContext);
                    }
                } else if (requestedComparison == ComparisonMethod.MAXIMUM) {
                    if (contextRank.intValue() <= maxRank) {
                        eligibleContexts.add(supportedContext);
                    }
                } else if (requestedComparison == ComparisonMethod.BETTER) {
                    if (contextRank.intValue() > minRank) {
                        eligibleContexts.add(supportedContext);
                    }
                } else {
                    // unknown comparison method
                    throw new IdPErrorResponseExceptionImpl(
                            LOC,
                            "urn:oasis:names:tc:SAML:2.0:status:Requester",
                            "urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext",
                            "ASJ.saml20_idp.000083",
                            new Object[] { requestedComparison });
                }
            }
            if (eligibleContexts.isEmpty()) {
                throw new IdPErrorResponseExceptionImpl(
                        LOC,
                        "urn:oasis:names:tc:SAML:2.0:status:Requester",
                        "urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext",
                        "ASJ.saml20_idp.000087",
                        new Object[] {
                        requestedAuthnContexts, requestedComparison });
            }
            // - The eligible contexts are sorted by their rank in descending order.
            Collections.sort(eligibleContexts, IDP_AUTHN_CONTEXT_COMPARATOR);
            for(SAML2IdPAuthenticationContext eligibleContext : eligibleContexts) {
                result.add(eligibleContext.getSAML2AuthenticationContextName());
            }

            if (LOC.beInfo()) {
                LOC.infoT(
                        "Authentication contexts eligible for authentication are: {0}. "
                        + "They are matching requested authentication contexts: {1} with comparison method: {2}",
                        new Object[] { result, requestedAuthnContexts, requestedComparison });
            }
        }
        return result;
    }

    /**
     * Sorts by rank, highest first: ranks [1, 3, 2] become [3, 2, 1]. Equal ranks compare as 0,
     * and since Collections.sort is stable they keep their configured order. Ranks must be
     * non-null, which processRequestedAuthnContexts checks before sorting.
     */
    private static final class SAML2IdPAuthenticationContextComparator implements Comparator<SAML2IdPAuthenticationContext> {

        public int compare(SAML2IdPAuthenticationContext o1, SAML2IdPAuthenticationContext o2) {
            SAML2CfgAuthenticationContext cfgAuthnContext1 = o1.getSAML2CfgAuthenticationContext();
            SAML2CfgAuthenticationContext cfgAuthnContext2 = o2.getSAML2CfgAuthenticationContext();
            int firstRank = cfgAuthnContext1.getRank().intValue();
            int secondRank = cfgAuthnContext2.getRank().intValue();
            if (firstRank > secondRank) {
                return -1;
            } else if (firstRank < secondRank) {
                return 1;
            }
            return 0;
    }
		
	}

	/**
	 * Formats a list for trace output: [A, B] gives "\nA\nB" with new lines and "A, B" without.
	 * Returns null for a null list and an empty string for an empty one.
	 */
	private String getContextListForTrace(List<String> classRefs, boolean useNewLines){
		if(classRefs == null){
			return null;
		}
		StringBuilder contextList = new StringBuilder();
        for(String classRef : classRefs) {
            if (useNewLines) {
                contextList.append("\n");
            } else if (contextList.length() > 0) {
                contextList.append(", ");
            }
            contextList.append(classRef);
        }
		return contextList.toString();
	}
		
	/** Filters out the authentication contexts that the IdP does not support for the request's transport protocol.
     * Authentication mechanisms are configured to run under HTTPS, HTTP or both.
     * @param classRefs - authentication contexts list
     * @param request - current request in order to identify if HTTP or HTTPS
     * @param idpConfig - IdP configuration
     * @return - list with supported contexts within the request protocol
     * @throws IdPErrorResponseExceptionImpl if no authentication context is left
     *  */
	private List<String> filterAuthnContextsByRequestProtocol(List<String> classRefs,  HttpServletRequest request, SAML2LocalIdP idpConfig)
			throws IdPErrorResponseException {
		if (classRefs == null) {
			return null;
		}
		List<String> result = new ArrayList<String>();
		for(String classRef : classRefs) {
			// Names unknown to the IdP are dropped with a warning instead of failing. The
			// empty-result check below covers the case where nothing is left.
			SAML2IdPAuthenticationContext idpAuthnContext = idpConfig.getIdPAuthnContextByName(classRef);
			if(idpAuthnContext ==null) {
                if (LOC.beWarning()) {
                    LOC.warningT(IdPResourceAccessor.getTraceMessage("trc.sso.omit_unsupported_authn_context"), new Object[] { classRef });
                }
				continue;
			}
			SAML2CfgAuthenticationContext cfgAuthnConntext = idpAuthnContext.getSAML2CfgAuthenticationContext();
            // A context enabled only for HTTPS is dropped on a plain HTTP request, and the reverse
            // holds for HTTP-only contexts.
            if (request.isSecure()) {
                if (cfgAuthnConntext.isHTTPS()) {
                    result.add(classRef);
                } else {
                    if (LOC.beWarning()) {
						LOC.warningT(IdPResourceAccessor.getTraceMessage(
								"trc.sso.omit_authn_context_unsupported_protocol"), new Object[] { classRef, "HTTPS" });
					}
                }
            } else {
                if (cfgAuthnConntext.isHTTP()) {
                    result.add(classRef);
                } else {
                	if (LOC.beWarning()) {
                		LOC.warningT(IdPResourceAccessor.getTraceMessage(
                				"trc.sso.omit_authn_context_unsupported_protocol"), new Object[] { classRef, "HTTP" });
                	}
                }
            }
		}
		// The error names the original list and the request protocol string, such as "HTTP/1.1".
		if (result.isEmpty()) {
			throw new IdPErrorResponseExceptionImpl(
					LOC,
					"urn:oasis:names:tc:SAML:2.0:status:Requester",
					"urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext",
					"ASJ.saml20_idp.000088",
					new Object[] {
							getContextListForTrace(classRefs, false), request.getProtocol() });
		}
		return result;
	}

    /** Filters out interactive authentication contexts if SAML2 Request is passive 
     * @param classRefs - authentication contexts list
     * @param idpConfig - IdP configuration
     * @return - list with the supported non-interactive contexts
     * @throws IdPErrorResponseExceptionImpl if there is no authentication left - all are interactive
     *  */
    private List<String> filterInteractiveAuthnContexts(List<String> classRefs,  SAML2LocalIdP idpConfig)
			throws IdPErrorResponseException {
		if (classRefs == null) {
			return null;
		}
		List<String> result = new ArrayList<String>();
        List<String> omitedAuthnContexts = new ArrayList<String>();
		for(String classRef : classRefs) {
			SAML2IdPAuthenticationContext idpAuthnContext = idpConfig.getIdPAuthnContextByName(classRef);
			if(idpAuthnContext ==null) {
                if (LOC.beWarning()) {
                    LOC.warningT(IdPResourceAccessor.getTraceMessage("trc.sso.omit_unsupported_authn_context"), new Object[] { classRef });
                }
				continue;
			}
			SAML2CfgAuthenticationContext cfgAuthnConntext = idpAuthnContext.getSAML2CfgAuthenticationContext();
			// [A (interactive), B (non-interactive)] becomes [B], and A is reported in a single
			// info trace.
			if(cfgAuthnConntext.isInteractive()) {
                omitedAuthnContexts.add(classRef);
			} else {
                result.add(classRef);
            }
		}
        if (LOC.beInfo() && !omitedAuthnContexts.isEmpty()) {
            LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.sso.omit_interactive_authn_contexts"), new Object[] { omitedAuthnContexts });
        }
		if (result.isEmpty()) {
			throw new IdPErrorResponseExceptionImpl(
					LOC,
					"urn:oasis:names:tc:SAML:2.0:status:Requester",
					"urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext",
					"ASJ.saml20_idp.000079",
					new Object[] {
							getContextListForTrace(classRefs, false)});
		}
		return result;
	}

	/**
	 * Logs the user out of the login modules behind the session's authentication contexts by
	 * rebuilding the runtime stack for them and calling logout on it. Contexts no longer
	 * configured are skipped; with none left, the stack holds only the authn-context login module.
	 * Entries are ordered by LoginModuleSortEntryComparator, and that order becomes the stack
	 * order. Any failure is wrapped as an identity store error.
	 */
	@Override
	public void logout(SAML2Config config, Collection<IAuthnContext> authnContexts, HttpServletRequest request, HttpServletResponse response) throws IdPIdentityStoreException {
		try {
			SAML2LocalIdP idpConfig = config.getLocalProvidersConfiguration().getLocalIdP();
			List<LoginModuleSortEntry> lmEntries = new ArrayList<LoginModuleSortEntry>();
			if (authnContexts != null && !authnContexts.isEmpty()) {
				for (IAuthnContext ac : authnContexts) {
					SAML2IdPAuthenticationContext context = idpConfig.getIdPAuthnContextByName(ac.getName());
					if (context != null) {
						// local ac
						LoginModuleSortEntry entry = new LoginModuleSortEntry();
						entry.LOGIN_MODULE = context.getLoginModuleName();
						entry.AUTHN_CTX_CLASS_REF = ac.getName();
						entry.TIMESTAMP = ac.getCreationDate().getTime();
						lmEntries.add(entry);
					} else {
						if (LOC.beDebug()) {
							LOC.debugT(
									"Current IdP Session has authentication context \"{0}\" assigned that is not configured. This authentication context will be ignored in the logout.",
									new Object[] { ac.getName() });
						}
					}
				}
				Collections.sort(lmEntries, LoginModuleSortEntryComparator.getInstance());
			} else {
				if (LOC.beDebug()) {
					LOC.debugT("Current IdP Session has no authentication contexts assigned.");
				}
			}

			List<String> authenticationContextClasses = new ArrayList<String>(lmEntries.size());
			for (LoginModuleSortEntry entry : lmEntries) {
				authenticationContextClasses.add(entry.AUTHN_CTX_CLASS_REF);
			}
			LoginContext loginContext = getRuntimeLoginModuleStack(config, authenticationContextClasses, false, request, response);
			loginContext.logout();
		} catch (Exception e) {
			throw new IdPIdentityStoreExceptionImpl(LOC, e);
		}
	}

	/**
	 * Builds a login context over a runtime configuration: one SUFFICIENT entry for each class
	 * mapped to a login module, then an OPTIONAL SAML2AuthnContextLoginModule. The last module's
	 * options carry the provider name and the classes as authn.context.0, authn.context.1 and so
	 * on; [A, B] gives provider=<IdP>, authn.context.0=A, authn.context.1=B. isLogin decides which
	 * condition adds the create_ticket option.
	 */
	private LoginContext getRuntimeLoginModuleStack(SAML2Config config, List<String> authenticationContextClasses, boolean isLogin, HttpServletRequest request,
			HttpServletResponse response) throws SAML2ConfigurationException {
		SAML2LocalIdP idpConfig = config.getLocalProvidersConfiguration().getLocalIdP();	
		// Sets the logon form action attribute to "_self" for any form the login modules render in
		// this request.
		request.setAttribute("sap.com/logon_form_action", "_self");

		String lmStackName = IDP_LM_PREFIX;
		if (!EndPointUtil.isDefaultIdP(idpConfig.getName())) {
			lmStackName += "/"+idpConfig.getName();
		}
		List<AppConfigurationEntry> configEntries = new ArrayList<AppConfigurationEntry>(authenticationContextClasses.size() + 2);
		int counter = 0;
		Map<String, String> authnContextLMOption = new HashMap<String, String>(authenticationContextClasses.size() + 1);
		authnContextLMOption.put("provider", idpConfig.getName());
		for (String authnContextClass : authenticationContextClasses) {
			AppConfigurationEntry.LoginModuleControlFlag flag = AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
			SAML2IdPAuthenticationContext ctx = idpConfig.getIdPAuthnContextByName(authnContextClass);
			String loginModuleName = ctx.getLoginModuleName();
			if (loginModuleName != null && flag != null) {
				if (LOC.beDebug()) {
					LOC.debugT("Adding login module \"" + loginModuleName + "\" with flag \"" + flag + "\" to dynamically built login module stack \"" + lmStackName + "\"");
				}
				configEntries.add(new AppConfigurationEntry(loginModuleName, flag, new HashMap<String, String>(0)));
				// counter advances only when a module is added, so the indices stay without gaps
				// even when a context has no login module name.
				authnContextLMOption.put("authn.context." + counter, authnContextClass);
				counter++;
			}
		}

		// Appended after all context modules, and added even when none was, with the provider and
		// class options built above.
		configEntries.add(new AppConfigurationEntry(SAML2AuthnContextLoginModule.class.getName(), AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL, authnContextLMOption));

		Map<String, AppConfigurationEntry[]> configMap = new HashMap<String, AppConfigurationEntry[]>(1);
		configMap.put(lmStackName, configEntries.toArray(new AppConfigurationEntry[configEntries.size()]));
		Configuration runtimeConfig = new RuntimeLoginContextConfiguration(configMap);
		CallbackHandler callbackHandler = new WebCallbackHandler(request, response);
		javax.security.auth.Subject subject = new javax.security.auth.Subject();
		// The option map comes from the IdP policy configuration. create_ticket is put into it at
		// login when the IdP issues logon tickets, and at logout when the SSO2 service reports a
		// logon ticket in the subject.
		Map optionMap = getIdPPolicyConfigurationProperties();
		if (isLogin) {
			// login now
			if (config.getLocalProvidersConfiguration().getLocalIdP().issueSAPLogonTickets()) {
				if (LOC.beDebug()) {
					LOC.debugT("Requested logon ticket creation from FastLoginContext via shared state");
				}
				optionMap.put("create_ticket", "true");
			}
		} else {
			// logout now
			if (SAML2CommonServicesManager.getInstance().getSSO2ServiceInstance().isLogonTicketInSubject()) {
				if (LOC.beDebug()) {
					LOC.debugT("Requested logon ticket removal from FastLoginContext via shared state");
				}
				optionMap.put("create_ticket", "true");
			}
		}
		LoginContext loginContext = RuntimeLoginContextFactory.getRuntimeLoginContext(lmStackName, subject, callbackHandler, runtimeConfig, optionMap);
		return loginContext;
	}

	/**
	 * Validates the requested contexts, handles the user cancelling the IdP logon, runs the
	 * runtime login stack and reports which context succeeded. Each class must be configured,
	 * allowed for the request protocol and, for passive requests, non-interactive; otherwise a
	 * Requester error is raised before any login module runs. A LoginException from the stack
	 * propagates to the caller.
	 */
	private AuthenticationResult doLocalLogin(SAML2Config config, List<String> authenticationContextClasses, SAML2AuthRequest authnRequest, HttpServletRequest request,
			HttpServletResponse response, boolean sessionAlreadyExists) throws LoginException, IdPErrorResponseException, SAML2ConfigurationException {
		SAML2LocalIdP idpConfig = config.getLocalProvidersConfiguration().getLocalIdP();
		boolean isRequestProtected = request.isSecure();
		boolean isPassive = false;
		if (authnRequest != null) {
			isPassive = authnRequest.isPassive();
		}
		// Validation covers the whole list before any stack is built, so one bad class rejects the
		// request even when an earlier class would have worked.
		for (String authnContext : authenticationContextClasses) {
			SAML2CfgAuthenticationContext ctx = idpConfig.getAuthenticationContextByName(authnContext);
			if (ctx == null) {
				// this is the case when authncontextclasses are send as
				// request parameters
				throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext", "ASJ.saml20_idp.000051",
						new Object[] { authnContext }, null);
			}
			if (isRequestProtected) {
				if (!ctx.isHTTPS()) {
					throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", "ASJ.saml20_idp.000048", new Object[] { ctx.getName() });
				}
			} else {
				if (!ctx.isHTTP()) {
					throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", "ASJ.saml20_idp.000049", new Object[] { ctx.getName() });
				}
			}
			if (isPassive && ctx.isInteractive()) {
				String responseMessage = "ASJ.saml20_idp.000050";
				// The message depends on whether an IdP session already exists: 000050 with a
				// session, and 000071 plus a warning without one.
				if (!sessionAlreadyExists) {
					responseMessage = "ASJ.saml20_idp.000071";
					if (LOC.beWarning()) {
						LOC.warningT(IdPResourceAccessor.getTraceMessage("trc.sso.no_session.passive_authn"), new Object[] { ctx.getName() });
					}
				}
				throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:NoPassive", responseMessage,
						new Object[] { ctx.getName() }, null);
			}
		}
		String cancelIdpLogonAction = request.getParameter("cancelIdPLogon");
		// A cancel is honoured only when the salt check passes. The login then ends with
		// AuthnFailed, using the cancel message for Cancel and 000078 for saml2_return=yes. If the
		// salt check fails, the cancel is ignored with a warning and the login proceeds.
		if ("Cancel".equalsIgnoreCase(cancelIdpLogonAction) || "yes".equalsIgnoreCase(request.getParameter("saml2_return"))) {
			// if IdP logon appears upon an explicit confirmation by the user (optional), then it depends on Cancel or Login buttons.
			new WebCallbackHandler(request, response); // created only for its side effects on the request
			boolean saltCheckResult = CommonSAML2Utils.checkSalt(request);
			if (saltCheckResult) {
				if ("Cancel".equalsIgnoreCase(cancelIdpLogonAction)) {
					if (SimpleLogger.isWritable(Severity.INFO, LOC) && authnRequest != null && authnRequest.getIssuer() != null) {
						String issuerName = authnRequest.getIssuer().getName();
						String logMessageKey = "ASJ.saml20_idp.000077";
						SimpleLogger.log(Severity.INFO, IdPResourceAccessor.CATEGORY, LOC, logMessageKey, IdPResourceAccessor.getTraceMessage(logMessageKey),
								new Object[] { authnRequest.getID(), issuerName });
					}
					throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:oasis:names:tc:SAML:2.0:status:AuthnFailed",
							"identity_store.authentication.canceled.by.user");
				} else {
					throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:oasis:names:tc:SAML:2.0:status:AuthnFailed", "ASJ.saml20_idp.000078");
				}
			} else {
				LOC.warningT("Salt check failed. Authentication cannot be canceled. See SAP Note 1441999 for more details.");
			}
		}

		LoginContext loginContext = getRuntimeLoginModuleStack(config, authenticationContextClasses, true, request, response);
		// The marker attribute exists only while login() runs; the finally removes it even when
		// login throws, so later processing of the request never sees it.
		try {
			// flag the login as initiated by the IdP
			request.setAttribute("sap.com/idp_initiated_login", true);
			loginContext.login();
		} finally {
			request.removeAttribute("sap.com/idp_initiated_login");
		}
		// The authentication is finished at this point without any exception.

		mapCertificateToUser(request);

		javax.security.auth.Subject subj = loginContext.getSubject();
		Set<Principal> principals = subj.getPrincipals();
		// The first SAML2Principal supplies the completed context. Without one,
		// PasswordProtectedTransport is assumed on HTTPS and Password on HTTP.
		String successfulAuthenticationContext = null;
		if (principals != null) {
			for (Principal princ : principals) {
				if (princ instanceof SAML2Principal) {
					successfulAuthenticationContext = ((SAML2Principal) princ).getLastAuthnContext();
					break;
				}
			}

			if (successfulAuthenticationContext == null) {
				successfulAuthenticationContext = request.isSecure() ? "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport" : "urn:oasis:names:tc:SAML:2.0:ac:classes:Password";
				if (LOC.beDebug()) {
					LOC.debugT("No AuthenticationSummaryPrincipal found in principals. Setting successful authentication context to " + successfulAuthenticationContext);
				}
			}
		}

		AuthenticationResult result = new AuthenticationResult();
		result.successFullAuthnContextClass = successfulAuthenticationContext;
		result.subject = subj;
		return result;
	}

	/**
	 * Binds the TLS client certificates to the logged-in user's account, but only when the salt
	 * check passes and map_cert_to_user is "true". A missing piece (no certificates, no principal
	 * or no account) ends the method with a trace. The account is made mutable when needed, then
	 * the certificates are set, saved and committed, and a failure there rolls the change back.
	 */
	private void mapCertificateToUser(HttpServletRequest request) {
		if (LOC.bePath()) {
			LOC.pathT("mapCertificateToUser(..) {");
		}
		try {
			if (!CommonSAML2Utils.checkSalt(request)) {
				// salt check failed - do not map
				if (LOC.beWarning()) {
					LOC.warningT("Salt check failed. Mapping canceled. See SAP Note 1441999 for more details.");
				}
				return;
			}

			String param = request.getParameter("map_cert_to_user");

			if (CommonSAML2Utils.checkSalt(request) && "true".equalsIgnoreCase(param)) {
				// The servlet container exposes the client certificate chain under this standard
				// attribute; it is null when the request carried no client certificate.
				X509Certificate[] clientCerts = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
				if (clientCerts == null) {
					if (LOC.beInfo()) {
						LOC.infoT("Mapping impossible - no client certificate");
					}
					return;
				}
				Principal loggedInUser = request.getUserPrincipal();
				if (loggedInUser == null) {
					if (LOC.beInfo()) {
						LOC.infoT("Mapping impossible - no user given");
					}
					return;
				}

				IUserAccount uacc = null;
				// The principal's name is used as the logon ID to look up the account.
				String userLogonID = loggedInUser.getName();
				try {
					uacc = UMFactory.getUserAccountFactory().getUserAccountByLogonId(userLogonID);
				} catch (UMException e) {
					// no user account - do not map the certificate
					if (LOC.beWarning()) {
						LOC.traceThrowableT(Severity.WARNING, "Failed to map the logged in user to the received client certificates - no user account", e);
						LOC.warningT("User        : " + userLogonID);
					}
				}
				if (uacc == null) {
					return;
				}

				try {
					// Certificates are set on a mutable account, so a read-only account is first
					// replaced by its mutable version fetched by unique ID.
					if (!uacc.isMutable()) {
						uacc = UMFactory.getUserAccountFactory().getMutableUserAccount(uacc.getUniqueID());
					}
				} catch (UMException e) {
					if (LOC.beWarning()) {
						LOC.traceThrowableT(Severity.WARNING, "Failed to map the logged in user to the received client certificates - no mutable user account", e);
					}
				}

				try {
					uacc.setCertificates(clientCerts);
					uacc.save();
					uacc.commit();
					if (LOC.beInfo()) {
						LOC.infoT("Certificate [" + clientCerts[0] + "] has been mapped to user [" + userLogonID + "].");
					}
				} catch (Exception e) {
					if (LOC.beWarning()) {
						LOC.traceThrowableT(Severity.WARNING, "Failed to map the logged in user to the received client certificates", e);
						LOC.warningT("User: " + userLogonID);
						LOC.warningT("Certificates: " + Arrays.toString(clientCerts));
					}
					uacc.rollback();
				}
			} else {
				if (LOC.beInfo()) {
					LOC.infoT("Mapping canceled by user");
				}
			}
		} finally {
			if (LOC.bePath()) {
				LOC.pathT("mapCertificateToUser(..) }");
			}
		}
	}

	/**
	 * Let the SAML2 LoginModule do all the necessary work for doing an external
	 * IdP login. We just need to call it with the correct options.
	 * 
	 * @param authnRequest
	 *            the authentication request to be proxied.
	 * @throws LoginException
	 * @throws IdPErrorResponseException
	 * @throws SAML2ConfigurationException
	 */
	private AuthenticationResult doExternalIdPLogin(SAML2Config config, SAML2AuthRequest authnRequest, HttpServletRequest request,
			HttpServletResponse response, boolean sessionAlreadyExists) throws LoginException, IdPErrorResponseException, SAML2ConfigurationException {

		SAML2LocalIdP idpConfig = config.getLocalProvidersConfiguration().getLocalIdP();
		boolean isPassive = false;
		if (authnRequest != null) {
			isPassive = authnRequest.isPassive();
		}

		// A ProxyCount of 0 forbids further proxying, so the request fails with ProxyCountExceeded
		// before the SAML2 login module is called. A null ProxyCount or a missing Scoping sets no
		// limit here.
		SAML2Scoping scoping = authnRequest != null ? authnRequest.getScoping() : null;
		if (scoping != null) {
			//check if the ProxyCount parameter is set to zero
			Integer proxyCount = scoping.getProxyCount();
			if (proxyCount != null && proxyCount.intValue() == 0) {
				throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:oasis:names:tc:SAML:2.0:status:ProxyCountExceeded", "ASJ.saml20_idp.000073",
						new Object[] { authnRequest.getIssuer().getName() });
			}
		}

		// Do not let SAML2 LM do proxying for us, if there is no SP!
		if (!config.getLocalProvidersConfiguration().isServiceProviderEnabled()) {
			throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "ASJ.saml20_idp.000072", new Object[] { authnRequest.getIssuer().getName() });
		}

		// build up the Login Options
		String providerName = null;
		// The provider name stays null for the default SAML2 configuration and is the IdP name
		// otherwise. Together with the request and the enforcement flag, it becomes the SAML2
		// login module's options.
		if (!config.isDefaultSAML2Config()) {
			providerName = idpConfig.getName();
		}

		SAML2LMProxyingData proxyingData = new SAML2LMProxyingData(providerName, authnRequest, idpConfig.isProxyingEnforced());

		Map<String, String> saml2LMOptions = proxyingData.convertToLoginModuleOptions();

		javax.security.auth.Subject subj = doLogin(request, response, saml2LMOptions, idpConfig);

		AuthenticationResult result = new AuthenticationResult();
		result.subject = subj;
		Set<Principal> principals = null;
		if (subj != null) {
			principals = subj.getPrincipals();
		} else {
			return result;
		}
		if (principals != null) {
			// Only the first SAML2Principal is used. It supplies the context class and, when
			// present, the external IdP's proxy context; other principal types are skipped.
			for (Principal princ : principals) {
				if (!(princ instanceof SAML2Principal)) {
					continue;
				}
				SAML2Principal saml2Principal = (SAML2Principal) princ;
				// The AuthenticationSummaryPrinipcipal should be returned by the SAML2-LoginModule. Still there is a
				// fallback for safety.
				result.successFullAuthnContextClass = saml2Principal.getLastAuthnContext();

				// keep the proxying information returned by the external IdP
				IdPProxyContext idpProxyContext = saml2Principal.getIdPProxyContext();
				if (idpProxyContext != null) {
					result.authenticatingAuthorities = idpProxyContext.getAuthenticatingAuthorities();
					result.proxyCountRestriction = idpProxyContext.getProxyCountRestriction();
					result.proxyAudienceRestriction = idpProxyContext.getProxyAudienceRestriction();
				}
				break;
			}
			// The protocol-based default also applies when no SAML2Principal is among the
			// principals or its last context is null.
			if (result.successFullAuthnContextClass == null) {
				result.successFullAuthnContextClass = request.isSecure() ? "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport" : "urn:oasis:names:tc:SAML:2.0:ac:classes:Password";
				if (LOC.beDebug()) {
					LOC.debugT("No AuthenticationSummaryPrincipal found in principals. Setting successful authentication context to " + result.successFullAuthnContextClass);
				}
			}
		}
		return result;
	}

	/**
	 * Runs the external-login stack, with the password login module included, and returns its JAAS
	 * subject. A failed or unfinished login throws LoginException to the caller.
	 */
	private javax.security.auth.Subject doLogin(HttpServletRequest request, HttpServletResponse response, Map<String, String> saml2LMOptions, SAML2LocalIdP idpConfig) throws LoginException,
			SAML2ConfigurationException {
		LoginContext loginContext = null;
		javax.security.auth.Subject subject = null;
		loginContext = getRuntimeLoginModuleStack(idpConfig, saml2LMOptions, request, response, true);
		// The authentication may be directed to the external IdP.
		loginContext.login();

		if (loginContext != null) {
			subject = loginContext.getSubject();
		}
		return subject;
	}

	/**
	 * Construct a LoginContext with the SAML2 LoginModule. The
	 * configuration passed via options is used, to configure the LoginModule.
	 * Optionally the login module mapped to the password authentication context
	 * is added in order to capture the IdP's internal authentication.
	 * 
	 * @param idpConfig
	 * @param options
	 * @return the runtime login context
	 * @throws SAML2ConfigurationException
	 */
	private LoginContext getRuntimeLoginModuleStack(SAML2LocalIdP idpConfig, Map<String, String> options, HttpServletRequest request, HttpServletResponse response,
			boolean addBasicPasswordLoginModule) throws SAML2ConfigurationException {
		request.setAttribute("sap.com/logon_form_action", "_self");

		String lmStackName = IDP_LM_PREFIX;
		if (!EndPointUtil.isDefaultIdP(idpConfig.getName())) {
			lmStackName += "/"+idpConfig.getName();
		}
		AppConfigurationEntry.LoginModuleControlFlag flag = AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;

		String loginModuleName = "com.sap.security.saml2.sp.SAML2LoginModule";
		if (LOC.beDebug()) {
			LOC.debugT("Adding login module \"{0}\" with flag \"{1}\" and options: {2} "
					+ "to dynamically built login module stack \"{3}\"",
					new Object[] { loginModuleName, flag, options, lmStackName });
		}
		List<AppConfigurationEntry> configEntries = new ArrayList<AppConfigurationEntry>();
		configEntries.add(new AppConfigurationEntry(loginModuleName, flag, options));
		// The extra module is the one mapped to PasswordProtectedTransport on HTTPS or to Password
		// on HTTP. If that context is not configured, the stack holds only the SAML2 login module.
		if (addBasicPasswordLoginModule) {
			boolean isRequestProtected = request.isSecure();
			String authnContextName;
			if (isRequestProtected) {
				authnContextName = SAML2AuthenticationContext.PASSWORD_PROTECTED.getName();
			} else {
				authnContextName = SAML2AuthenticationContext.PASSWORD.getName();
			}
			SAML2IdPAuthenticationContext ctx = idpConfig.getIdPAuthnContextByName(authnContextName);
			if (ctx != null) {
				String bplmName = ctx.getLoginModuleName();
				AppConfigurationEntry.LoginModuleControlFlag bplmFlag = AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
				if (LOC.beDebug()) {
					LOC.debugT("Adding login module \"{0}\" with flag \"{1}\" to dynamically built login module stack \"{2}\"",
							new Object[] { bplmName, bplmFlag, lmStackName });
				}
				configEntries.add(new AppConfigurationEntry(bplmName, bplmFlag, new HashMap<String, String>(0)));
			} else {
				if (LOC.beWarning()) {
					LOC.warningT("Authentication context with class ref: {0} is not mapped to Login Module in the list of IdP supported authentication contexts."
							+ " Interactive federation with local authentication will not be possible.", new Object[] { authnContextName });
				}
			}
		}
		Map<String, AppConfigurationEntry[]> configMap = new HashMap<String, AppConfigurationEntry[]>(2);
		configMap.put(lmStackName, configEntries.toArray(new AppConfigurationEntry[configEntries.size()]));

		Configuration runtimeConfig = new RuntimeLoginContextConfiguration(configMap);

		CallbackHandler callbackHandler = new WebCallbackHandler(request, response);

		javax.security.auth.Subject subject = new javax.security.auth.Subject();

		// Unlike the overload built from context classes, this one adds no create_ticket option to
		// the policy properties.
		Map optionMap = getIdPPolicyConfigurationProperties();

		LoginContext loginContext = RuntimeLoginContextFactory.getRuntimeLoginContext(lmStackName, subject, callbackHandler, runtimeConfig, optionMap);

		return loginContext;
	}

	/**
	 * Returns the authentication-context properties of the IdP policy configuration, found through
	 * JNDI. When the policy configuration is absent or the JNDI lookup fails, an empty HashMap is
	 * returned and login proceeds with default options.
	 */
	private Map getIdPPolicyConfigurationProperties() {
		Map optionMap = new HashMap();
		try {
			InitialContext initialContext = new InitialContext();

			SecurityContext securityContext = (SecurityContext) initialContext.lookup(SECURITY_SERVICE);

			SecurityContext policyConfiguration = securityContext.getPolicyConfigurationContext(IDP_POLICY_CONFIGURATION_NAME);

			if (policyConfiguration != null) {
				optionMap = policyConfiguration.getAuthenticationContext().getProperties();
			} else {
				if (LOC.beWarning()) {
					LOC.warningT("Could not take policy configuration {0} to get properties.Only default properties will be taken.", new Object[] { IDP_POLICY_CONFIGURATION_NAME });
				}
			}
		} catch (NamingException nex) {
			if (LOC.beDebug()) {
				LOC.traceThrowableT(Severity.WARNING,
						"Could not take initial context to get properties from policy configuration {0}.Only default properties will be taken.",
						new Object[] { IDP_POLICY_CONFIGURATION_NAME }, nex);
			}
		}
		return optionMap;
	}

	/**
	 * No UME lookup is done here; the ID is only wrapped in a Subject bound to the IdP service,
	 * and any construction failure becomes an identity store error.
	 */
	@Override
	public ISubject getSubject(String id) throws IdPIdentityStoreException {
		try {
			return new Subject(id, _service);
		} catch (Exception e) {
			throw new IdPIdentityStoreExceptionImpl(LOC, e);
		}
	}

	/**
	 * Reads the current thread's security session from the security service's context object.
	 * getAuthenticatedSubject uses it to get the JAAS subject of an already authenticated request.
	 */
	private SecuritySession getSecuritySession() {

		ThreadContext currentThreadContext = SecurityServerFrame.threadContext.getThreadContext();
		int threadContextId = currentThreadContext.getContextObjectId(SECURITY_SERVICE);
		com.sap.engine.services.security.login.SecurityContext context = (com.sap.engine.services.security.login.SecurityContext) currentThreadContext.getContextObject(threadContextId);
		SecuritySession session = context.getSession();
		return session;
	}

	/**
	 * Returns true as soon as one listed context is non-interactive, and false for null or when
	 * all are interactive; [A (interactive), B (non-interactive)] gives true. An unconfigured
	 * class name raises a NoAuthnContext error instead.
	 */
	protected boolean isAnyAuthnContextPassive(SAML2Config config, List<String> authenticationContextClasses) throws IdPErrorResponseExceptionImpl {
		SAML2LocalIdP idpConfig = config.getLocalProvidersConfiguration().getLocalIdP();
		if (authenticationContextClasses != null) {
			for (String authnContext : authenticationContextClasses) {
				SAML2CfgAuthenticationContext ctx = idpConfig.getAuthenticationContextByName(authnContext);
				if (ctx == null) {
					// this is the case when authncontextclasses are send as
					// request parameters
					throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext", "ASJ.saml20_idp.000051",
							new Object[] { authnContext }, null);
				}

				if (!ctx.isInteractive())
					return true;
			}
		}
		return false;
	}

}
