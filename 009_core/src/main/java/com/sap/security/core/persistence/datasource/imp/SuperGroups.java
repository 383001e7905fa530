package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.logon.imp.AnonymousUser;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.ISearchCriteria;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.imp.Util;

import java.util.Collection;
import java.util.Properties;

/**
 * This is an implementation for the "virtual" Super Groups like "Everyone" or
 * "Authenticated Users" This class is used internally and is defined in the
 * config file for the identity management core. IMPORTANT: this implementation
 * of a virtual datasource is to be used only for the creation of virtual
 * PrinicpalDatabags This means, that we support only read operations, no
 * save, create or delete operations.
 */
public class SuperGroups extends VirtualDataSourceBaseImplementation implements IDataSource {

	/**
	 * The version string.
	 */
	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/SuperGroups.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

	/**
	 * The trace object.
	 */
	private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

	/**
	 * Property keys read in the constructor; each one overrides the matching built-in description,
	 * display name or unique name.
	 */
	public static final String SUPERGROUPS_ACTIVATED = "ume.supergroups.activated";
	public static final String propEveryoneDesc = "ume.supergroups.everyone.description";
	public static final String propEveryoneDisplayName = "ume.supergroups.everyone.displayname";
	public static final String propEveryoneUniqueName = "ume.supergroups.everyone.uniquename";
	public static final String propAuthDesc = "ume.supergroups.authenticated_group.description";
	public static final String propAuthDisplayName = "ume.supergroups.authenticated_group.displayname";
	public static final String propAuthUniqueName = "ume.supergroups.authenticated_group.uniquename";
	public static final String propAnonymDesc = "ume.supergroups.anonymous_group.description";
	public static final String propAnonymDisplayName = "ume.supergroups.anonymous_group.displayname";
	public static final String propAnonymUniqueName = "ume.supergroups.anonymous_group.uniquename";

	private static final String IMPLEMENTATION_CLASS = "com.sap.security.core.persistence.datasource.imp.SuperGroups";

	/**
	 * Data source id; it is the second ID part of every super group unique ID, such as
	 * GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE.
	 */
	private static final String mID = "SUPER_GROUPS_DATASOURCE";

	private static final String mDisplayName = null;

	// Entry for group Everyone
	private static final String mEveryoneDescription = "Built-in Group Everyone";

	private static final String mEveryoneDisplayName = "Everyone";

	private static final String mEveryoneUniqueName = "Everyone";

	private static final String mEveryonePrivateIDPart = "EVERYONE";

	private static final String mEveryoneID = "GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE";

	public static final String GROUP_EVERYONE_UNIQUEID = "GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE";

	// Entry for group Authenticated Users
	private static final String mAuthUserDescription = "Built-in Group Authenticated Users";

	private static final String mAuthUserDisplayName = "Authenticated Users";

	private static final String mAuthUserUniqueName = "Authenticated Users";

	private static final String mAuthUserID = "GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS";

	public static final String GROUP_AUTHENTICATED_USERS_UNIQUEID = "GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS";

	// Entry for group Anonymous Users
	private static final String mGuestsDescription = "Built-in Group Anonymous Users";

	private static final String mGuestsDisplayName = "Anonymous Users";

	private static final String mGuestsUniqueName = "Anonymous Users";

	/**
	 * Unlike the other two, this ID ends in the unique name with a space, not in an upper-case
	 * key.
	 */
	private static final String mGuestsID = "GRUP.SUPER_GROUPS_DATASOURCE.Anonymous Users";

	public static final String GROUP_ANONYMOUS_USERS_UNIQUEID = "GRUP.SUPER_GROUPS_DATASOURCE.Anonymous Users";

	/**
	 * Not final, so it can be reassigned, and the ID constants above would then no longer start
	 * with it.
	 */
	public static String IDPREFIX = "GRUP.SUPER_GROUPS_DATASOURCE";

	// List of super groups to treat.
	private static final String[] mSuperGroups = { mEveryoneID, mAuthUserID, mGuestsID };

	// List of super groups descriptions.
	private static final String[] mSuperGroupsDescription = { mEveryoneDescription, mAuthUserDescription, mGuestsDescription };

	// List of super groups display names.
	private static final String[] mSuperGroupsDisplayName = { mEveryoneDisplayName, mAuthUserDisplayName, mGuestsDisplayName };

	// List of super groups unique names.
	private static final String[] mSuperGroupsUniqueName = { mEveryoneUniqueName, mAuthUserUniqueName, mGuestsUniqueName };

	/**
	 * Default constructor
	 */
	public SuperGroups() {
		// The arrays are static and each instance writes into them, so the most recently
		// constructed instance sets the names for all instances.
		super();
		// get configurable names for the groups
		mSuperGroupsDescription[0] = UMFactory.getProperties().get(propEveryoneDesc, mEveryoneDescription);
		mSuperGroupsDisplayName[0] = UMFactory.getProperties().get(propEveryoneDisplayName, mEveryoneDisplayName);
		mSuperGroupsUniqueName[0] = UMFactory.getProperties().get(propEveryoneUniqueName, mEveryoneUniqueName);
		mSuperGroupsDescription[1] = UMFactory.getProperties().get(propAuthDesc, mAuthUserDescription);
		mSuperGroupsDisplayName[1] = UMFactory.getProperties().get(propAuthDisplayName, mAuthUserDisplayName);
		mSuperGroupsUniqueName[1] = UMFactory.getProperties().get(propAuthUniqueName, mAuthUserUniqueName);
		mSuperGroupsDescription[2] = UMFactory.getProperties().get(propAnonymDesc, mGuestsDescription);
		mSuperGroupsDisplayName[2] = UMFactory.getProperties().get(propAnonymDisplayName, mGuestsDisplayName);
		mSuperGroupsUniqueName[2] = UMFactory.getProperties().get(propAnonymUniqueName, mGuestsUniqueName);

	}

	/**
	 * 
	 * @see com.sap.security.core.persistence.datasource.IDataSource#getId()
	 */
	public String getId() {
		return mID;
	}

	/**
	 * 
	 * @see com.sap.security.core.persistence.datasource.IDataSource#init(com.sap.security.core.persistence.datasource.DSConfigurationModel)
	 */
	public void init(DSConfigurationModel dsConf) throws PersistenceException {
		// Any configuration passed in is ignored; this source always describes itself with a fixed
		// model of GRUP principals with three attributes in the usermanagement namespace and the
		// member attribute in the relation namespace.
		DSConfigurationModel newConfig = new DSConfigurationModel(mID, IMPLEMENTATION_CLASS, true, true, mDisplayName, true, false);
		DSPrincipalModel principalModel = new DSPrincipalModel("GRUP");
		DSNameSpaceModel nsModel1 = new DSNameSpaceModel("com.sap.security.core.usermanagement");
		DSNameSpaceModel nsModel2 = new DSNameSpaceModel("com.sap.security.core.usermanagement.relation");
		DSAttributeModel attrModel1 = new DSAttributeModel("displayname", DSAttributeModel.TYPE_STRING, true);
		DSAttributeModel attrModel2 = new DSAttributeModel("description", DSAttributeModel.TYPE_STRING, true);
		DSAttributeModel attrModel3 = new DSAttributeModel("uniquename", DSAttributeModel.TYPE_STRING, true);
		DSAttributeModel attrModel4 = new DSAttributeModel("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", DSAttributeModel.TYPE_STRING, true);
		nsModel1.setAttribute(attrModel1);
		nsModel1.setAttribute(attrModel2);
		nsModel1.setAttribute(attrModel3);
		nsModel2.setAttribute(attrModel4);
		principalModel.setNameSpace(nsModel1);
		principalModel.setNameSpace(nsModel2);
		newConfig.setResponsibleFor(principalModel);
		super.init(newConfig);
		// Set only after super.init returns, so if it throws, the source stays uninitialized.
		isInitialized = true;
	}

	/**
	 * 
	 * @see com.sap.security.core.persistence.datasource.IDataSource#checkCredentials(com.sap.security.core.persistence.IPersistenceMap)
	 */
	public boolean checkCredentials(IPersistenceMap credentials) {
		// Super groups have no credentials, so every check fails.
		return false; // No way to authenticate super groups
	}

	/**
	 * Every principal gets the same private ID part, whichever super group it stands for.
	 */
	protected String getPrivateIDPart(IPrincipalDatabag principal) throws PersistenceException {
		// this is a special, to mini data sources in one, we use
		// mEveryonePrivateIDPart
		// - it is not allowed to have Anon User in Everyone in the same user
		// management instance
		return mEveryonePrivateIDPart;
	}

	/**
	 * This method is called by the business object manager directly after an
	 * identity has been instantiate and put into the cache. The task of this
	 * method is to prepare the given identity for later population with
	 * attribute values.
	 * 
	 * @param principals
	 *            All objects, which must be initialized.
	 * 
	 * @return The initialized objects, same as the input objects.
	 * 
	 * @exception PersistenceException
	 */
	public IInternalPrincipalDatabag[] initPrincipalDatabags(IInternalPrincipalDatabag[] principals) throws PersistenceException {
		// A null array throws NullPointerException; null entries are skipped.
		int len = principals.length;
		for (int i = 0; i < len; i++) {
			if (principals[i] != null)
				populatePrincipalDatabag(principals[i], (AttributeList) null); // this
																				// is
																				// fast,
																				// no
																				// DB-access
		}
		return principals;
	}

	/**
	 * 
	 * @see com.sap.security.core.persistence.datasource.imp.VirtualDataSourceBaseImplementation#populatePrincipalDatabags(com.sap.security.core.persistence.IInternalPrincipalDatabag[],
	 *      com.sap.security.api.AttributeList)
	 */
	public void populatePrincipalDatabags(IInternalPrincipalDatabag[] principals, AttributeList populateAttributes) throws PersistenceException {
		// The attribute list is not used; every databag is filled with the fixed attribute set.
		principals = initPrincipalDatabags(principals);
	}

	/**
	 * Returns null when there is no AnonymousUser instance or reading its guest list fails; the
	 * failure is only traced.
	 */
	private Collection getGuestUsers() {
		Collection col = null;
		try {
			AnonymousUser anonym = AnonymousUser.getInstance();
			if (anonym != null)
				col = anonym.getGuestUserUniqueIds();
		} catch (UMException umex) {
			mTrace.infoT("getGuestList", "Can't receive Guest List from AnonymousUserFactory.", umex);
		}

		return col;
	}

	/**
	 * 
	 * @see com.sap.security.core.persistence.datasource.IDataSource#populatePrincipalDatabag(com.sap.security.core.persistence.IInternalPrincipalDatabag,
	 *      java.lang.String, java.lang.String)
	 */
	public boolean populatePrincipalDatabag(IInternalPrincipalDatabag principal, String nameSpace, String attribute) throws PersistenceException {
		// nameSpace and attribute must not be null, because equalsIgnoreCase is called on them.
		boolean found = false;
		if (principal != null) {
			// first entry created.
			populatePrincipalDatabag(principal, (AttributeList) null); // this
																		// is
																		// fast,
																		// no
																		// DB-access
			// check for special attribute
			if (nameSpace.equalsIgnoreCase("com.sap.security.core.usermanagement.relation") && attribute.equalsIgnoreCase("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") && (principal.getUniqueID().equalsIgnoreCase(mGuestsID))) {
				IPersistenceCollection vec = new PersistenceCollection();
				Collection col = getGuestUsers();
				if (col != null) {
					vec.addAll(col);
				}
				// the guest users are the members of the anonymous users group
				principal.setAttributeValues("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", vec);
				// Index 1 of the ID parts is the data source id; the databag is marked as existing
				// only if it belongs to this source.
				if (principal.getIDParts()[1].equals(getId())) {
					principal.setExists(true);
				}
			}

			// check mSuperGroups to verify if this is a super group and
			// populate principal with identifier
			for (int i = 0; i < mSuperGroups.length; i++) {
				// This check is case sensitive, while the fill above is not, so a unique ID
				// differing only in case gets attributes but returns false.
				if (principal.getUniqueID().equals(mSuperGroups[i])) {
					if (principal.getIDParts()[1].equals(getId())) {
						principal.setExists(true);
					}
					found = true;
					return found;
				}
			}
		}
		return found;
	}

	/**
	 * 
	 * @see com.sap.security.core.persistence.datasource.IDataSource#beginTransaction()
	 */
	public IDataSourceTransaction beginTransaction() {
		// Returns a new transaction on each call.
		return new SuperGroupsTransaction();
	}

	/**
	 * 
	 * @see com.sap.security.core.persistence.datasource.IDataSource#principalDatabagExists(com.sap.security.core.persistence.IPrincipalDatabag)
	 */
	public boolean principalDatabagExists(IPrincipalDatabag principal) throws PersistenceException {
		boolean found = false;
		if (principal != null) {
			// check mSuperGroups to verify if this is a super group
			for (int i = 0; i < mSuperGroups.length; i++) {
				if (principal.getUniqueID().equals(mSuperGroups[i])) {
					found = true;
					return found;
				}
			}
		}
		return found;
	}

	/**
	 * Entries in the supergroups can be searched for in different namespaces
	 * and attributes. THe following is supported: uniquename, description,
	 * displayname for the usermanagement namespace and the member attribute
	 * for the relation namespace.
	 * 
	 * @param criteria
	 *            The searchcriteria.
	 * @return IPersistenceCollection A collection with the search results.
	 */
	public IPersistenceCollection searchPrincipalDatabags(ISearchCriteria criteria) throws PersistenceException {
		// Criteria in the usermanagement namespace are copied into newSc only for GRUP and for
		// description, displayname or uniquename; any other attribute is left out.
		String type = criteria.getPrincipalType();
		ISearchCriteria newSc = new SearchCriteria(criteria.isOrMode(), type);
		int size = criteria.getElementSize();
		// go through all entries in the search criteria and adapt namespaces
		// where necessary
		for (int i = 0; i < size; i++) {
			ISearchAttribute se = criteria.getAttribute(i);
			String namespace = se.getAttributeNameSpace();
			String attribute = se.getAttributeName();
			if (namespace.equals("com.sap.security.core.usermanagement")) {
				// only for GRUP the following searchpattern should work
				if (type.equals("GRUP") && (attribute.equals("description") || attribute.equals("displayname") || attribute.equals("uniquename"))) {
					int operatore = se.getOperator();
					// Operators 0 to 3 map to equals, like, greater than and less than; any other
					// value throws.
					switch (operatore) {
					case ISearchAttribute.EQUALS_OPERATOR:
						newSc.addEqualsElement(namespace, attribute, se.getAttributeValue(), se.isCaseSensitive());
						break;
					case ISearchAttribute.LIKE_OPERATOR:
						newSc.addLikeElement(namespace, attribute, se.getAttributeValue(), se.isCaseSensitive());
						break;
					case ISearchAttribute.GREATER_THAN_OPERATOR:
						newSc.addGreaterThanElement(namespace, attribute, se.getAttributeValue(), se.isCaseSensitive());
						break;
					case ISearchAttribute.LESS_THAN_OPERATOR:
						newSc.addLessThanElement(namespace, attribute, se.getAttributeValue(), se.isCaseSensitive());
						break;
					default:
						throw new PersistenceException("Unknown search operator!");
					}
				}
			} // only for GRUP the following searchpattern should work - search
			// case 2
			else if (type.equals("GRUP") && namespace.equals("com.sap.security.core.usermanagement.relation") && attribute.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")) {
				// A member search returns at once, and any criteria after it are never looked at.
				IPersistenceCollection res = new PersistenceCollection();
				// only one userid is allowed - everything else will be
				// negnored later on
				String attributeValue = (String) se.getAttributeValue();
				if (attributeValue != null) {
					// this also catches entries starting with USERS - which is
					// correct
					if (attributeValue.startsWith("USER")) {
						// Everyone and authenticated always contain all the
						// current users, also guests
						res.add(mSuperGroups[0]); // add Everyone
													// in the result set (OR)
						Collection guestUsers = getGuestUsers();
						// If the guest list cannot be read, only Everyone is returned.
						if (guestUsers != null) {
							if (guestUsers.contains(attributeValue)) {
								res.add(mSuperGroups[2]); // add Anonymous
															// Users in the
															// result set (OR)
							} else {
								res.add(mSuperGroups[1]); // add authenticated
															// in the result set
															// (OR)
							}
						}
					}
					return res;
				}
				return res; // no relation defined, the two behave the same way
			}
		}
		// i.e. we had search arguments only on other than usmgmt namespace --
		// search supergroup base attributes if grup
		IPersistenceCollection result = new PersistenceCollection();
		if (type.equals("GRUP")) {
			// If exactly one criterion was copied, the search returns null instead of an empty
			// collection.
			if (newSc.getElementSize() == 1) // search only for the one and
												// unsupported entry
				return null;
			// do the search only for the "new" searchcriteria based on
			// usermgmt namespace
			Properties p = new Properties();
			// p is reused, and all three keys are overwritten each round, so no value from the
			// previous group remains.
			for (int i = 0; i < mSuperGroups.length; i++) {
				p.put("com.sap.security.core.usermanagement.description", new String[] { mSuperGroupsDescription[i] });
				p.put("com.sap.security.core.usermanagement.displayname", new String[] { mSuperGroupsDisplayName[i] });
				p.put("com.sap.security.core.usermanagement.uniquename", new String[] { mSuperGroupsUniqueName[i] });
				if (objectMatchesSearch(p, newSc)) {
					result.add(mSuperGroups[i]);
				}
			}
			return result;
		}
		// no search for other principaltypes supported
		return null;
	}

	/**
	 * 
	 * @see com.sap.security.core.persistence.datasource.IDataSource#populatePrincipalDatabag(com.sap.security.core.persistence.IInternalPrincipalDatabag,
	 *      com.sap.security.api.AttributeList)
	 */
	public void populatePrincipalDatabag(IInternalPrincipalDatabag principal, AttributeList populateAttributes) throws PersistenceException {
		if (principal != null) {
			// check mSuperGroups to verify if this is a super group and
			// populate principal with attributes
			for (int i = 0; i < mSuperGroups.length; i++) {
				// Matched case insensitively, so any case of a super group ID gets the attributes.
				if (principal.getUniqueID().equalsIgnoreCase(mSuperGroups[i])) {
					principal.setAttributeValues("com.sap.security.core.usermanagement", "description", convertToVector(mSuperGroupsDescription[i]));
					principal.setAttributeValues("com.sap.security.core.usermanagement", "displayname", convertToVector(mSuperGroupsDisplayName[i]));
					// The creation and modify dates are the time of this call, so they change each
					// time the databag is filled.
					String now = Util.getTimeStamp();
					principal.setAttributeValues("com.sap.security.core.usermanagement", "PRINCIPAL_CREATION_DATE", convertToVector(now));
					principal.setAttributeValues("com.sap.security.core.usermanagement", "PRINCIPAL_MODIFY_DATE", convertToVector(now));
					principal.setAttributeValues("com.sap.security.core.usermanagement", "uniquename", convertToVector(mSuperGroupsUniqueName[i]));
					if (populateAttributes != null) {
						// for all attributes in the given list which are not
						// part of the above list, put an empty vector
						int size = populateAttributes.getSize();
						String attributeName = null;
						String nameSpace = null;
						for (int j = 0; j < size; j++) {
							attributeName = populateAttributes.getAttributeNameOfAttributeAt(j);
							nameSpace = populateAttributes.getNameSpaceOfAttributeAt(j);
							// Only attributes still unset get an empty collection, so values set
							// above are kept.
							if (principal.getValues(nameSpace, attributeName) == null) {
								principal.setAttributeValues(nameSpace, attributeName, new PersistenceCollection());
							}
						}
					}
					if (principal.getIDParts()[1].equals(getId())) {
						principal.setExists(true);
					}

				}
			}
		}
	}

	/**
	 * This method must be implemented to return all namespace names for which
	 * attribute names are available for the ispecififed principal type. The
	 * underlying implementation should take care that the result of this method
	 * does not change very often.
	 * 
	 * @param principal
	 *            The current principal.
	 * @return Collection The collection with all available namespaces or
	 *         <code>null</code> if currently to namespaces are available for
	 *         this type.
	 * @exception PersistenceException
	 */
	public IPersistenceCollection getAllNamespaces(IPrincipalDatabag principal) throws PersistenceException {
		// Returns null for a principal that is not a super group; the match is case sensitive.
		IPersistenceCollection namespaces = null;
		if (principal != null) {
			// check mSuperGroups to verify if this is a super group
			for (int i = 0; i < mSuperGroups.length; i++) {
				if (principal.getUniqueID().equals(mSuperGroups[i])) {
					if (namespaces == null) {
						namespaces = new PersistenceCollection();
					}
					namespaces.add("com.sap.security.core.usermanagement");
				}
			}
		}
		return namespaces;
	}

	/**
	 * This method must be implemented to return all attribute names for a
	 * namespace and a given principal.
	 * 
	 * @param principal
	 *            The current principal.
	 * @param nameSpace
	 *            The current namespace.
	 * @return Collection The collection with all available attributes or
	 *         <code>null</code> if currently to attributes are available for
	 *         this type.
	 * @exception PersistenceException
	 */
	public IPersistenceCollection getAllAttributes(IPrincipalDatabag principal, String nameSpace) throws PersistenceException {
		IPersistenceCollection attributes = null;
		if (principal != null) {
			// check mSuperGroups to verify if this is a super group
			for (int i = 0; i < mSuperGroups.length; i++) {
				if (principal.getUniqueID().equals(mSuperGroups[i])) {
					// Only the usermanagement namespace has attributes here; the relation
					// namespace returns null even for the Anonymous Users group.
					if (nameSpace.equals("com.sap.security.core.usermanagement")) {
						if (attributes == null) {
							attributes = new PersistenceCollection();
						}
						attributes.add("description");
						attributes.add("displayname");
						attributes.add("PRINCIPAL_CREATION_DATE");
						attributes.add("PRINCIPAL_MODIFY_DATE");
						attributes.add("uniquename");
					}
				}
			}
		}
		return attributes;
	}
}
