/*
 * Serves one fixed user and its account without any storage: every attribute value is built from
 * constants when a databag is populated, and only the two unique IDs are recognised. Searches
 * compare the criteria against those same constants, so they agree with what populating reports.
 * The credential check reads the configured password on each call. init must run first, since it
 * registers the user and account types this source answers for.
 */
package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.UMFactory;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.ISearchCriteria;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.util.imp.Util;
import java.util.regex.Pattern;

/**
 * Data source of the emergency user SAP*: one user (USER.SUPERUSER_DATASOURCE.SAPASTERISK) with
 * one account (logon ID "SAP*"), whose password is the property "ume.superadmin.password". It
 * is used only while "ume.superadmin.activated" is true.
 */
public class SuperUser extends VirtualDataSourceBaseImplementation implements IDataSource {

	public static final String VERSIONSTRING = "SuperUser";

	/** Set when a principal databag factory switched the emergency user on. */
	public static boolean SUPERUSER_IS_ACTIVE = false;

	public static final String SUPERUSER_PASSWORD = "ume.superadmin.password";

	private static final String IMPLEMENTATION_CLASS = "com.sap.security.core.persistence.datasource.imp.SuperUser";

	private static final String mID = "SUPERUSER_DATASOURCE";

	private static final String LOGON_ID = "SAP*";

	private static final String USER_ID = "USER.SUPERUSER_DATASOURCE.SAPASTERISK";

	private static final String ACCOUNT_ID = "UACC.SUPERUSER_DATASOURCE.SAPASTERISK";

	private static final String NS = "com.sap.security.core.usermanagement";

	public SuperUser() {
		super();
	}

	public String getId() {
		return mID;
	}

	/**
	 * The passed configuration is ignored and a fixed one with this source's ID and implementation
	 * class is built instead, so SAP* looks the same whatever was configured.
	 */
	public void init(DSConfigurationModel dsConf) throws PersistenceException {
		DSConfigurationModel newConfig = new DSConfigurationModel(mID, IMPLEMENTATION_CLASS, true, true, null, true, false);
		// every attribute of SAP*'s user and account (the ones it has no value for are empty), the
		// password included: SAP*'s password is checked here
		DSPrincipalModel user = new DSPrincipalModel("USER");
		user.setNameSpace(new DSNameSpaceModel(NS));
		newConfig.setResponsibleFor(user);
		DSPrincipalModel account = new DSPrincipalModel("UACC");
		account.setNameSpace(new DSNameSpaceModel(NS));
		newConfig.setResponsibleFor(account);
		super.init(newConfig);
		isInitialized = true;
	}

	/**
	 * True for the logon ID "SAP*" (any case) with the configured password; false without a
	 * configured password.
	 */
	public boolean checkCredentials(IPersistenceMap credentials) {
		// A user value that is not a String, null included, fails at once; "sap*" is accepted as
		// the logon ID because case is ignored.
		Object user = credentials.get("j_user");
		Object password = credentials.get("j_password");
		if (!(user instanceof String) || !LOGON_ID.equalsIgnoreCase((String) user) || password == null) {
			return false;
		}
		// Read anew on every call, so a changed property applies at the next check; an empty value
		// counts as no password, so an empty password never passes.
		String configured = UMFactory.getProperties().getPassword(SUPERUSER_PASSWORD);
		if (configured == null || configured.length() == 0) {
			return false;
		}
		// A char[] password becomes a String so both forms compare by content; any other object
		// compares by its toString.
		String given = password instanceof char[] ? new String((char[]) password) : password.toString();
		return configured.equals(given);
	}

	/**
	 * Every principal of this source gets the same private ID part, the last segment of both
	 * unique IDs.
	 */
	protected String getPrivateIDPart(IPrincipalDatabag principal) throws PersistenceException {
		return "SAPASTERISK";
	}

	/**
	 * Nothing is set to null here: foreign databags pass through unchanged because populating
	 * skips them, and the own ones always exist.
	 */
	public IInternalPrincipalDatabag[] initPrincipalDatabags(IInternalPrincipalDatabag[] principals) throws PersistenceException {
		for (int i = 0; i < principals.length; i++) {
			if (principals[i] != null) {
				populatePrincipalDatabag(principals[i], (AttributeList) null);
			}
		}
		return principals;
	}

	/**
	 * The requested attribute list is not passed on, so each own databag gets its full fixed
	 * attribute set and no empty placeholders.
	 */
	public void populatePrincipalDatabags(IInternalPrincipalDatabag[] principals, AttributeList populateAttributes) throws PersistenceException {
		initPrincipalDatabags(principals);
	}

	/**
	 * Returns true for either own principal even when the attribute has no value; a missing
	 * attribute is stored as an empty collection so later reads find it present.
	 */
	public boolean populatePrincipalDatabag(IInternalPrincipalDatabag principal, String nameSpace, String attribute) throws PersistenceException {
		if (principal == null || !isOwn(principal.getUniqueID())) {
			return false;
		}
		populatePrincipalDatabag(principal, (AttributeList) null);
		if (principal.getValues(nameSpace, attribute) == null) {
			principal.setAttributeValues(nameSpace, attribute, new PersistenceCollection());
		}
		return true;
	}

	public void populatePrincipalDatabag(IInternalPrincipalDatabag principal, AttributeList populateAttributes) throws PersistenceException {
		if (principal == null || !isOwn(principal.getUniqueID())) {
			return;
		}
		// Both dates take the current timestamp on every populate, so they change between calls.
		String now = Util.getTimeStamp();
		principal.setAttributeValues(NS, "PRINCIPAL_CREATION_DATE", convertToVector(now));
		principal.setAttributeValues(NS, "PRINCIPAL_MODIFY_DATE", convertToVector(now));
		// The user gets the name attributes; the account gets the logon ID plus the user's unique
		// ID, which links the two.
		if (USER_ID.equals(principal.getUniqueID())) {
			principal.setAttributeValues(NS, "uniquename", convertToVector(LOGON_ID));
			principal.setAttributeValues(NS, "displayname", convertToVector(LOGON_ID));
			principal.setAttributeValues(NS, "lastname", convertToVector(LOGON_ID));
		} else {
			principal.setAttributeValues(NS, "j_user", convertToVector(LOGON_ID));
			principal.setAttributeValues(NS, "userid", convertToVector(USER_ID));
		}
		// Requested attributes this source has no value for become empty collections, so a caller
		// asking for, say, email sees it populated but empty.
		if (populateAttributes != null) {
			for (int j = 0; j < populateAttributes.getSize(); j++) {
				String ns = populateAttributes.getNameSpaceOfAttributeAt(j);
				String name = populateAttributes.getAttributeNameOfAttributeAt(j);
				if (principal.getValues(ns, name) == null) {
					principal.setAttributeValues(ns, name, new PersistenceCollection());
				}
			}
		}
		// Existence is set only when the second ID part equals this source's ID.
		if (principal.getIDParts()[1].equals(getId())) {
			principal.setExists(true);
		}
	}

	/**
	 * Exact, case-sensitive comparison with the two unique IDs; the populate, existence and
	 * attribute-listing methods use it to skip principals of other sources.
	 */
	private static boolean isOwn(String uniqueID) {
		return USER_ID.equals(uniqueID) || ACCOUNT_ID.equals(uniqueID);
	}

	public IDataSourceTransaction beginTransaction() {
		return new SuperUserTransaction();
	}

	public boolean principalDatabagExists(IPrincipalDatabag principal) throws PersistenceException {
		return principal != null && isOwn(principal.getUniqueID());
	}

	/**
	 * Finds SAP*: the user by unique name or display name, the account by logon ID or assigned
	 * user; other attributes find nothing here.
	 */
	public IPersistenceCollection searchPrincipalDatabags(ISearchCriteria criteria) throws PersistenceException {
		String type = criteria.getPrincipalType();
		if (!"USER".equals(type) && !"UACC".equals(type)) {
			return null;
		}
		// Starts true only when there is at least one criterion, so an empty criteria list finds
		// nothing in either mode.
		boolean matches = criteria.getElementSize() > 0;
		boolean any = false;
		for (int i = 0; i < criteria.getElementSize(); i++) {
			ISearchAttribute se = criteria.getAttribute(i);
			boolean m = false;
			// A criterion in another namespace or on another attribute never matches, so in AND
			// mode it rules SAP* out; e.g. USER, uniquename EQUALS "sap*" without case sensitivity
			// matches and returns the user's ID.
			if (NS.equals(se.getAttributeNameSpace())) {
				String attribute = se.getAttributeName();
				Object value = se.getAttributeValue();
				if ("USER".equals(type) && ("uniquename".equals(attribute) || "displayname".equals(attribute) || "lastname".equals(attribute))) {
					m = valueMatches(LOGON_ID, value, se);
				} else if ("UACC".equals(type) && "j_user".equals(attribute)) {
					m = valueMatches(LOGON_ID, value, se);
				} else if ("UACC".equals(type) && "userid".equals(attribute)) {
					m = valueMatches(USER_ID, value, se);
				}
			}
			any |= m;
			matches &= m;
		}
		IPersistenceCollection result = new PersistenceCollection();
		// OR mode needs any criterion to match, AND mode all of them; at most one ID is returned.
		if (criteria.isOrMode() ? any : matches) {
			result.add("USER".equals(type) ? USER_ID : ACCOUNT_ID);
		}
		return result;
	}

	private static boolean valueMatches(String own, Object value, ISearchAttribute se) {
		if (!(value instanceof String)) {
			return false;
		}
		String v = (String) value;
		// The pattern is quoted literally and the quote is reopened around each "*" as ".*": "SA*"
		// becomes \QSA\E.*\Q\E, which matches "SAP*"; case-insensitive matching upper-cases both
		// sides.
		if (se.getOperator() == ISearchAttribute.LIKE_OPERATOR) {
			String regex = Pattern.quote(v).replace("*", "\\E.*\\Q");
			return se.isCaseSensitive() ? own.matches(regex) : own.toUpperCase().matches(regex.toUpperCase());
		}
		// Operators other than LIKE and EQUALS never match.
		return se.getOperator() == ISearchAttribute.EQUALS_OPERATOR && (se.isCaseSensitive() ? own.equals(v) : own.equalsIgnoreCase(v));
	}

	public IPersistenceCollection getAllNamespaces(IPrincipalDatabag principal) throws PersistenceException {
		if (principal == null || !isOwn(principal.getUniqueID())) {
			return null;
		}
		IPersistenceCollection namespaces = new PersistenceCollection();
		namespaces.add(NS);
		return namespaces;
	}

	/**
	 * Lists the same attribute names that populating sets for that principal, so the two must be
	 * kept in step.
	 */
	public IPersistenceCollection getAllAttributes(IPrincipalDatabag principal, String nameSpace) throws PersistenceException {
		if (principal == null || !isOwn(principal.getUniqueID()) || !NS.equals(nameSpace)) {
			return null;
		}
		IPersistenceCollection attributes = new PersistenceCollection();
		attributes.add("PRINCIPAL_CREATION_DATE");
		attributes.add("PRINCIPAL_MODIFY_DATE");
		if (USER_ID.equals(principal.getUniqueID())) {
			attributes.add("uniquename");
			attributes.add("displayname");
			attributes.add("lastname");
		} else {
			attributes.add("j_user");
			attributes.add("userid");
		}
		return attributes;
	}
}
