/*
 * Holds one SAML2 affiliation, with a name, an owner, a set of member names and a user attribute
 * name and namespace, as an anonymous sub configuration node. The reading constructor has the base
 * class fill the fields from stored properties through readConfiguration. An empty instance is
 * filled by the setters and stored under a parent by createAndWriteConfiguration. Writing runs
 * createConfiguration, the setProperty calls and writeConfiguration in that order, and succeeds
 * only once per instance.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.interfaces.read.SAML2Affiliation;
import com.sap.security.saml2.cfg.interfaces.write.SAML2AffiliationSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of {@link SAML2Affiliation} & {@link SAML2AffiliationSetter}
 *
 */
public class SAML2AffiliationImpl extends SAML2AnonymousSubCfgObjectBase implements SAML2Affiliation, SAML2AffiliationSetter {

	private static final String TOSTRING_PATTERN = "Name: {0}\nOwner: {1}\nMembers: {2}\n"
			+ "User attribute name: {3}\nUser attribute namespace: {4}\nCfg path: {5}";

	private static final String KEY_NAME = "name";

	private static final String KEY_OWNER = "owner";

	private static final String KEY_MEMBERS = "members";

	private static final String KEY_USER_ATTRIBUTE_NAME = "user_attr_name";

	private static final String KEY_USER_ATTRIBUTE_NAMESPACE = "user_attr_namespace";

	private String name;

	private String owner;

	private Set<String> members;

	private String userAttributeName;

	private String userAttributeNamespace;

	/**
	 * This constructor is for writing configuration. Name and owner should be set later.
	 */
	public SAML2AffiliationImpl() {
	}

	/**
	 * This constructor is for reading configuration 
	 */
	public SAML2AffiliationImpl(SAML2CfgObject parent, String subPath, String propertySheet) {
		// The base constructor calls readConfiguration(false), so every field is loaded before
		// this constructor returns.
		super(parent, subPath, propertySheet);
	}


	@Override
	public Set<String> getMembers() {
		// A null set, whether never set or never stored, becomes an empty set here, so callers
		// never get null, and the returned view rejects changes.
		if (members == null) {
			members = new HashSet<String>(0);
		}
		return Collections.unmodifiableSet(members);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getOwner() {
		return owner;
	}

	@Override
	public String getUserAttributeName() {
		return userAttributeName;
	}

	@Override
	public String getUserAttributeNamespace() {
		return userAttributeNamespace;
	}

	@Override
	public void setMembers(Set<String> members) {
		// The caller's set is kept by reference, so later changes to it still show in getMembers
		// and in a later write.
		this.members = members;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setOwner(String owner) {
		this.owner = owner;
	}

	@Override
	public void setUserAttributeName(String attrName) {
		this.userAttributeName = attrName;
	}

	@Override
	public void setUserAttributeNamespace(String attrNamespace) {
		this.userAttributeNamespace = attrNamespace;
	}


	@Override
	protected void readConfiguration() {
		readConfiguration(false);
	}
	
	@Override
	protected void readConfiguration(boolean isWriteMode) {

		name = readProperty(KEY_NAME);
		owner = readProperty(KEY_OWNER);

		// If readArrayProperty yields null, members keeps its earlier value; in a stored array,
		// null entries are dropped and duplicates collapse in the set.
		String[] membersArray = readArrayProperty(KEY_MEMBERS);
		if (membersArray != null) {
			members = new HashSet<String>(membersArray.length);
			for (String member : membersArray) {
				if (member != null) {
					members.add(member);
				}
			}
		}

		userAttributeName = readProperty(KEY_USER_ATTRIBUTE_NAME);
		userAttributeNamespace = readProperty(KEY_USER_ATTRIBUTE_NAMESPACE);
	}


	@Override
	protected void createAndWriteConfiguration(SAML2CfgObject parent, String subPath) throws CfgStorageException {

		// This must run first: it binds the path and installs the property setter used below, and
		// it throws IllegalStateException unless the instance is still in writing state.
		super.createConfiguration(parent, subPath);

		setProperty(KEY_NAME, name);

		setProperty(KEY_OWNER, owner);

		// A null or empty member set writes no members property at all.
		if (members != null) {
			if (!members.isEmpty()) {
				String[] membersArray = members.toArray(new String[members.size()]);
				setProperty(KEY_MEMBERS, membersArray);
			}
		}
		
		setProperty(KEY_USER_ATTRIBUTE_NAME, userAttributeName);
		
		setProperty(KEY_USER_ATTRIBUTE_NAMESPACE, userAttributeNamespace);

		// Stores the properties and marks the instance written, so a second
		// createAndWriteConfiguration call fails in createConfiguration.
		super.writeConfiguration();
	}

	@Override
	public String toString() {
		return MessageFormat.format(TOSTRING_PATTERN, name, owner, members, userAttributeName, userAttributeNamespace, super.toString()); 
	}

}
