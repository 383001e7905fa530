/*
 * Converts one old per-format name ID configuration of a trusted identity provider into the
 * identity federation view that the read interface expects. The constructor records the supported
 * flag and the format name, then picks exactly one populate method by format; that method casts
 * the old object to its format-specific interface and fills the federation fields, and an unknown
 * format throws. For e-mail, Kerberos and Windows formats, a restricted list of domains or realms
 * becomes a regular-expression user ID filter through the three converter helpers. No shown method
 * changes state after construction, so the getters only hand back what the constructor set.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.enums.NameIdFormatKerberosTrustedIdPOption;
import com.sap.security.saml2.cfg.enums.NameIdFormatUnspecifiedOption;
import com.sap.security.saml2.cfg.enums.NameIdFormatWindowsOption;
import com.sap.security.saml2.cfg.enums.SAML2FederationModeTrustedIdP;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SAML2UserIDMappingMode;
import com.sap.security.saml2.cfg.enums.SAML2UserIDSource;
import com.sap.security.saml2.cfg.enums.SPProvidedIDTrustedIdPOption;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2AuthorizationAttributeTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2DefaultAttributeTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatEmailTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatKerberosTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatTransientTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatUnspecifiedTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatWindowsTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatX509TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2ProfileAttributeTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2TemplateUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Class describing the identity federation settings for a trusted identity
 * provider derived from the old configuration data
 * for the single name id formats.
 */
public class SAML2IdentityFederationTrustedIdPOldDataImpl implements SAML2IdentityFederationTrustedIdP, Serializable {

	private static final long serialVersionUID = 1L;

	// old format
	private boolean isSupported;
	/**
	 * Holds the enum's name string rather than the enum itself, and toString prints this same
	 * string.
	 */
	private String nameIdFormat;

	// new format
	private SAML2UserIDSource userIDSource = SAML2UserIDSource.ASSERTION_SUBJECT_NAME_ID;
	/**
	 * Every populate branch assigns this, so a constructed object never has a null federation
	 * mode.
	 */
	private SAML2FederationModeTrustedIdP federationMode;
	/**
	 * Stays null when the old configuration's type option matches none of the branches in the
	 * unspecified, Kerberos or Windows populate methods.
	 */
	private SAML2UserIDMappingMode userIDMappingMode;
	/**
	 * Set only for the transient format, where it becomes "@" followed by the trusted IdP name.
	 */
	private String userIDSuffix;
	/**
	 * Set only when an e-mail, Kerberos or Windows configuration restricts accepted domains or
	 * realms; it then holds the regex built by one of the converter helpers.
	 */
	private String userIDFilter;
	private String umeAttributeNamespace;
	private String umeAttributeName;
	/**
	 * Only the unspecified and persistent populate methods read this from the old data; for other
	 * formats it stays false.
	 */
	private boolean isAllowCreate;
	private boolean isAutomaticAccountCreationAllowed;
	private boolean isInteractiveAccountLinkingAllowed;
	private boolean updateUserDataAtLogin;
	private boolean lockUpdatedUsers;
	/**
	 * These collections start empty so that formats other than persistent and transient return
	 * empty collections. Those two formats replace them with whatever the old configuration
	 * returns.
	 */
	private Collection<SAML2DefaultAttributeTrustedIdP> defaultAttributes
		= new ArrayList<SAML2DefaultAttributeTrustedIdP>(0);
	private Collection<String> defaultGroups = new ArrayList<String>(0);
	private Collection<String> defaultRoles = new ArrayList<String>(0);
	private Collection<SAML2ProfileAttributeTrustedIdP> assertionBasedAttributes
		= new ArrayList<SAML2ProfileAttributeTrustedIdP>(0);
	private Collection<SAML2AuthorizationAttributeTrustedIdP> assertionBasedAuthorizations
		= new ArrayList<SAML2AuthorizationAttributeTrustedIdP>(0);
	private List<SAML2TemplateUser> templateUsers = new ArrayList<SAML2TemplateUser>(0);
	private String defaultTemplateUser;
	private SPProvidedIDTrustedIdPOption spProvidedIdSource;
	private String spProvidedIdUMEAttributeName;
	private String spProvidedIdUMEAttributeNamespace;


	/**
	 * Constructor retrieving the necessary data from the old configuration.
	 *
	 * @param oldNameIdFormatConfiguration the old configuration data for the name id format
	 * @param trustedIdPName the name of the IdP this name id format is specified for
	 */
	public SAML2IdentityFederationTrustedIdPOldDataImpl(SAML2NameIdFormatCfgObjectBaseTrustedIdP oldNameIdFormatConfiguration,
			String trustedIdPName) {

		// The format name is stored before dispatching, so the exception message for an unknown
		// format can include it.
		isSupported = oldNameIdFormatConfiguration.isSupported();
		SAML2NameIdFormat nameIdFormatType = oldNameIdFormatConfiguration.getNameIdFormat();
		nameIdFormat = nameIdFormatType.getName();

		// Comparing enum constants with == is enough here, because each constant has a single
		// instance. Each branch casts the argument to the matching format interface, so the object
		// passed in must implement the interface that matches its own getNameIdFormat result.
		if (nameIdFormatType == SAML2NameIdFormat.UNSPECIFIED) {
			populateUnspecifiedNameIdFormat(oldNameIdFormatConfiguration);
		} else if (nameIdFormatType == SAML2NameIdFormat.E_MAIL) {
			populateEmailNameIdFormat(oldNameIdFormatConfiguration);
		} else if (nameIdFormatType == SAML2NameIdFormat.KERBEROS) {
			populateKerberosNameIdFormat(oldNameIdFormatConfiguration);
		} else if (nameIdFormatType == SAML2NameIdFormat.WINDOWS_DOMAIN_QUALIFIED_NAME) {
			populateWindowsNameIdFormat(oldNameIdFormatConfiguration);
		} else if (nameIdFormatType == SAML2NameIdFormat.X509_SUBJECT_NAME) {
			populateX509NameIdFormat(oldNameIdFormatConfiguration);
		} else if (nameIdFormatType == SAML2NameIdFormat.PERSISTENT) {
			populatePersistentNameIdFormat(oldNameIdFormatConfiguration);
		} else if (nameIdFormatType == SAML2NameIdFormat.TRANSIENT) {
			populateTransientNameIdFormat(oldNameIdFormatConfiguration, trustedIdPName);
		} else {
			// Any format without a branch, including one added to the enum later, stops
			// construction here instead of leaving a half-filled object.
			throw new IllegalStateException("Unknown nameId format: " + nameIdFormat);
		}
	}

	private void populateUnspecifiedNameIdFormat(SAML2NameIdFormatCfgObjectBaseTrustedIdP oldNameIdFormatConfiguration) {

		SAML2NameIdFormatUnspecifiedTrustedIdP nameIdFormatUnspecified
			= (SAML2NameIdFormatUnspecifiedTrustedIdP) oldNameIdFormatConfiguration;
		isAllowCreate = nameIdFormatUnspecified.isAllowCreate();

		// The allow-create flag alone picks the mode. When it is true, mode is
		// PERSISTENT_USERS_ADVANCED; when it is false, mode is PERSISTENT_USERS_SIMPLE.
		if (isAllowCreate) {
			federationMode = SAML2FederationModeTrustedIdP.PERSISTENT_USERS_ADVANCED;
		} else {
			federationMode = SAML2FederationModeTrustedIdP.PERSISTENT_USERS_SIMPLE;
		}

		// If the type matches none of the three options, the mapping mode and both UME attribute
		// fields stay null.
		NameIdFormatUnspecifiedOption type = nameIdFormatUnspecified.getType();
		if (type == NameIdFormatUnspecifiedOption.LOGON_ID) {
			userIDMappingMode = SAML2UserIDMappingMode.LOGON_ID;
		} else if (type == NameIdFormatUnspecifiedOption.LOGON_ALIAS) {
			userIDMappingMode = SAML2UserIDMappingMode.LOGON_ALIAS;
		} else if (type == NameIdFormatUnspecifiedOption.USER_ATTRIBUTE) {
			userIDMappingMode = SAML2UserIDMappingMode.USER_ATTRIBUTE;
			umeAttributeNamespace = nameIdFormatUnspecified.getUMEAttributeNamespace();
			umeAttributeName = nameIdFormatUnspecified.getUMEAttributeName();
		}
	}

	private void populateEmailNameIdFormat(SAML2NameIdFormatCfgObjectBaseTrustedIdP oldNameIdFormatConfiguration) {

		SAML2NameIdFormatEmailTrustedIdP nameIdFormatEmail
			= (SAML2NameIdFormatEmailTrustedIdP) oldNameIdFormatConfiguration;
		// The e-mail mapping mode is fixed, and the UME attribute is copied whether or not domains
		// are restricted.
		userIDMappingMode = SAML2UserIDMappingMode.EMAIL;
		umeAttributeNamespace = nameIdFormatEmail.getUMEAttributeNamespace();
		umeAttributeName = nameIdFormatEmail.getUMEAttributeName();

		if (nameIdFormatEmail.areAllDomainsAccepted()) {
			federationMode = SAML2FederationModeTrustedIdP.PERSISTENT_USERS_SIMPLE;
		} else {
			// set user id filter
			federationMode = SAML2FederationModeTrustedIdP.PERSISTENT_USERS_ADVANCED;
			Set<String> acceptedDomains = nameIdFormatEmail.getAcceptedDomains();
			userIDFilter = convertEmailDomainsToRegularExpression(acceptedDomains);
		}
	}

	private void populateKerberosNameIdFormat(SAML2NameIdFormatCfgObjectBaseTrustedIdP oldNameIdFormatConfiguration) {

		SAML2NameIdFormatKerberosTrustedIdP nameIdFormatKerberos
			= (SAML2NameIdFormatKerberosTrustedIdP) oldNameIdFormatConfiguration;

		// set accepted realms
		if (nameIdFormatKerberos.areAllRealmsAccepted()) {
			federationMode = SAML2FederationModeTrustedIdP.PERSISTENT_USERS_SIMPLE;
		} else {
			federationMode = SAML2FederationModeTrustedIdP.PERSISTENT_USERS_ADVANCED;
			Set<String> acceptedRealms = nameIdFormatKerberos.getAcceptedRealms();
			// Unlike e-mail domains, realms go into the filter with their case unchanged.
			userIDFilter = convertKerberosRealmsToRegularExpression(acceptedRealms);
		}

		// set user id mapping mode
		if (nameIdFormatKerberos.getType() == NameIdFormatKerberosTrustedIdPOption.ADS_DATA_SOURCE) {
			userIDMappingMode = SAML2UserIDMappingMode.KERBEROS_PRINCIPAL_NAME;
		} else if (nameIdFormatKerberos.getType() == NameIdFormatKerberosTrustedIdPOption.USER_ATTRIBUTE) {
			userIDMappingMode = SAML2UserIDMappingMode.USER_ATTRIBUTE;
			umeAttributeNamespace = nameIdFormatKerberos.getUMEAttributeNamespace();
			umeAttributeName = nameIdFormatKerberos.getUMEAttributeName();
		}
	}

	private void populateWindowsNameIdFormat(SAML2NameIdFormatCfgObjectBaseTrustedIdP oldNameIdFormatConfiguration) {

		SAML2NameIdFormatWindowsTrustedIdP nameIdFormatWindows
			= (SAML2NameIdFormatWindowsTrustedIdP) oldNameIdFormatConfiguration;

		// set accepted domains
		if (nameIdFormatWindows.areAllDomainsAccepted()) {
			federationMode = SAML2FederationModeTrustedIdP.PERSISTENT_USERS_SIMPLE;
		} else {
			federationMode = SAML2FederationModeTrustedIdP.PERSISTENT_USERS_ADVANCED;
			Set<String> acceptedDomains = nameIdFormatWindows.getAcceptedDomains();
			// The Windows filter puts the domain in front of a backslash, not after an @ as the
			// e-mail and Kerberos filters do.
			userIDFilter = convertWindowsDomainsToRegularExpression(acceptedDomains);
		}

		// set user id mapping mode
		if (nameIdFormatWindows.getType() == NameIdFormatWindowsOption.ADS_DATA_SOURCE) {
			userIDMappingMode = SAML2UserIDMappingMode.WINDOWS_NAME;
		} else if (nameIdFormatWindows.getType() == NameIdFormatWindowsOption.USER_ATTRIBUTE) {
			userIDMappingMode = SAML2UserIDMappingMode.USER_ATTRIBUTE;
			umeAttributeNamespace = nameIdFormatWindows.getUMEAttributeNamespace();
			umeAttributeName = nameIdFormatWindows.getUMEAttributeName();
		}
	}

	private void populateX509NameIdFormat(SAML2NameIdFormatCfgObjectBaseTrustedIdP oldNameIdFormatConfiguration) {

		SAML2NameIdFormatX509TrustedIdP nameIdFormatX509
			= (SAML2NameIdFormatX509TrustedIdP) oldNameIdFormatConfiguration;

		// The X.509 subject name always maps through a UME attribute, and it never sets a user ID
		// filter.
		federationMode = SAML2FederationModeTrustedIdP.PERSISTENT_USERS_SIMPLE;
		userIDMappingMode = SAML2UserIDMappingMode.USER_ATTRIBUTE;
		umeAttributeNamespace = nameIdFormatX509.getUMEAttributeNamespace();
		umeAttributeName = nameIdFormatX509.getUMEAttributeName();
	}

	private void populatePersistentNameIdFormat(SAML2NameIdFormatCfgObjectBaseTrustedIdP oldNameIdFormatConfiguration) {

		SAML2NameIdFormatPersistentTrustedIdP nameIdFormatPersistent
			= (SAML2NameIdFormatPersistentTrustedIdP) oldNameIdFormatConfiguration;

		// The persistent format is always the advanced mode, whatever its allow-create flag says.
		// It is also the only format that copies the account-linking, account-creation, update and
		// lock flags and the SP-provided ID settings.
		federationMode = SAML2FederationModeTrustedIdP.PERSISTENT_USERS_ADVANCED;
		userIDMappingMode = SAML2UserIDMappingMode.USER_ATTRIBUTE;
		umeAttributeNamespace = nameIdFormatPersistent.getUMEAttributeNamespace();
		umeAttributeName = nameIdFormatPersistent.getUMEAttributeName();
		isAllowCreate = nameIdFormatPersistent.isAllowCreate();
		isInteractiveAccountLinkingAllowed = nameIdFormatPersistent.isInteractiveAccountLinking();
		isAutomaticAccountCreationAllowed = nameIdFormatPersistent.isAutomaticAccountCreation();
		updateUserDataAtLogin = nameIdFormatPersistent.isToUpdateUserAttributesAtLogin();
		lockUpdatedUsers = nameIdFormatPersistent.isToLockUpdatedUsers();
		defaultAttributes = nameIdFormatPersistent.getDefaultAttributes();
		assertionBasedAttributes = nameIdFormatPersistent.getProfileAttributes();
		defaultGroups = nameIdFormatPersistent.getDefaultGroupsForAutomaticUserCreation();
		defaultRoles = nameIdFormatPersistent.getDefaultRolesForAutomaticUserCreation();
		assertionBasedAuthorizations = nameIdFormatPersistent.getAuthorizationAttributes();
		templateUsers = nameIdFormatPersistent.getTemplateUsers();
		defaultTemplateUser = nameIdFormatPersistent.getDefaultTemplateUser();
		spProvidedIdSource = nameIdFormatPersistent.getSPProvidedIdSource();
		spProvidedIdUMEAttributeName = nameIdFormatPersistent.getSPProvidedIdUMEAttributeName();
		spProvidedIdUMEAttributeNamespace = nameIdFormatPersistent.getSPProvidedIdUMEAttributeNamespace();
	}

	private void populateTransientNameIdFormat(SAML2NameIdFormatCfgObjectBaseTrustedIdP oldNameIdFormatConfiguration,
			String trustedIdPName) {

		SAML2NameIdFormatTransientTrustedIdP nameIdFormatTransient
			= (SAML2NameIdFormatTransientTrustedIdP) oldNameIdFormatConfiguration;

		// Transient users are virtual users mapped by logon ID. The allow-create and other boolean
		// flags stay false, and the SP-provided ID fields stay null.
		federationMode = SAML2FederationModeTrustedIdP.VIRTUAL_USERS;
		userIDMappingMode = SAML2UserIDMappingMode.LOGON_ID;

		// With the IdP name "idp1", the suffix becomes "@idp1". A null name is appended as the
		// text "null".
		StringBuilder suffixBuilder = new StringBuilder();
		suffixBuilder.append("@").append(trustedIdPName);
		userIDSuffix = suffixBuilder.toString();
		defaultAttributes = nameIdFormatTransient.getDefaultAttributes();
		assertionBasedAttributes = nameIdFormatTransient.getProfileAttributes();
		defaultGroups = nameIdFormatTransient.getDefaultGroupsForVirtualUserCreation();
		defaultRoles = nameIdFormatTransient.getDefaultRolesForVirtualUserCreation();
		assertionBasedAuthorizations = nameIdFormatTransient.getAuthorizationAttributes();
		templateUsers = nameIdFormatTransient.getTemplateUsers();
		defaultTemplateUser = nameIdFormatTransient.getDefaultTemplateUser();
	}

	@Override
	public String getAssertionAttributeName() {
		// The old data has no assertion attribute, so this always returns null.
		return null;
	}

	@Override
	public Collection<SAML2ProfileAttributeTrustedIdP> getAssertionBasedAttributes() {
		return assertionBasedAttributes;
	}

	@Override
	public Collection<SAML2AuthorizationAttributeTrustedIdP> getAssertionBasedAuthorizations() {
		return assertionBasedAuthorizations;
	}

	@Override
	public Collection<SAML2DefaultAttributeTrustedIdP> getDefaultAttributes() {
		return defaultAttributes;
	}

	@Override
	public Collection<String> getDefaultGroupsForUserCreation() {
		return defaultGroups;
	}

	@Override
	public Collection<String> getDefaultRolesForUserCreation() {
		return defaultRoles;
	}

	@Override
	public String getDefaultTemplateUser() {
		return defaultTemplateUser;
	}

	@Override
	public SAML2FederationModeTrustedIdP getFederationMode() {
		return federationMode;
	}

	@Override
	public SPProvidedIDTrustedIdPOption getSPProvidedIdSource() {
		return spProvidedIdSource;
	}

	@Override
	public String getSPProvidedIdUMEAttributeName() {
		return spProvidedIdUMEAttributeName;
	}

	@Override
	public String getSPProvidedIdUMEAttributeNamespace() {
		return spProvidedIdUMEAttributeNamespace;
	}

	@Override
	public List<SAML2TemplateUser> getTemplateUsers() {
		return templateUsers;
	}

	@Override
	public String getUMEAttributeName() {
		return umeAttributeName;
	}

	@Override
	public String getUMEAttributeNamespace() {
		return umeAttributeNamespace;
	}

	@Override
	public String getUserIDFilter() {
		return userIDFilter;
	}

	@Override
	public SAML2UserIDMappingMode getUserIDMappingMode() {
		return userIDMappingMode;
	}

	@Override
	public String getUserIDPrefix() {
		// No old format defines a prefix, so this always returns null.
		return null;
	}

	@Override
	public SAML2UserIDSource getUserIDSource() {
		// Nothing reassigns userIDSource, so this always returns ASSERTION_SUBJECT_NAME_ID.
		return userIDSource;
	}

	@Override
	public String getUserIDSuffix() {
		return userIDSuffix;
	}

	@Override
	public boolean isAllowCreate() {
		return isAllowCreate;
	}

	@Override
	public boolean isAutomaticAccountCreationAllowed() {
		return isAutomaticAccountCreationAllowed;
	}

	@Override
	public boolean isInteractiveAccountLinkingAllowed() {
		return isInteractiveAccountLinkingAllowed;
	}

	@Override
	public boolean isToLockUpdatedUsers() {
		return lockUpdatedUsers;
	}

	@Override
	public boolean isToUpdateUserDataAtLogin() {
		return updateUserDataAtLogin;
	}

	@Override
	public String getNameIdFormat() {
		return nameIdFormat;
	}
	
	@Override
	public boolean isSupported() {
		return isSupported;
	}


	/**
	 * Converts the list of accepted email domains given into a regular expression. All domains are
	 * converted into lower case characters.
	 *
	 * @param acceptedValues the list of accepted values
	 *
	 * @return the regular expression matching all values
	 */
	private String convertEmailDomainsToRegularExpression(Set<String> acceptedValues) {

		// A null set leaves the filter null, while an empty set produces an empty string.
		if (acceptedValues == null) {
			return null;
		}

		StringBuilder result = new StringBuilder();
		// The counter only decides whether a "|" separator comes before the next alternative.
		int index = 0;
		for (String acceptedValue : acceptedValues) {
			if (index > 0) {
				result.append("|");
			}
			index++;

			// The \Q...\E quoting makes dots and other characters in the domain literal. The
			// leading .+ requires at least one character before the @.
			result.append(".+\\Q@");
			// Lowercasing with the English locale keeps the result independent of the default
			// locale, for example of Turkish dotless-i rules.
			result.append(acceptedValue.toLowerCase(Locale.ENGLISH));
			result.append("\\E");
		}

		return result.toString();
	}


	/**
	 * Converts the list of accepted kerberos realms given into a regular expression.
	 *
	 * @param acceptedValues the list of accepted values
	 *
	 * @return the regular expression matching all values
	 */
	private String convertKerberosRealmsToRegularExpression(Set<String> acceptedValues) {

		// As with e-mail domains, null gives null and an empty set gives an empty string.
		if (acceptedValues == null) {
			return null;
		}

		StringBuilder result = new StringBuilder();
		int index = 0;
		for (String acceptedValue : acceptedValues) {
			if (index > 0) {
				result.append("|");
			}
			index++;

			result.append(".+\\Q@");
			result.append(acceptedValue);
			result.append("\\E");
		}

		return result.toString();
	}


	/**
	 * Converts the list of accepted windows domains given into a regular expression.
	 *
	 * @param acceptedValues the list of accepted values
	 *
	 * @return the regular expression matching all values
	 */
	private String convertWindowsDomainsToRegularExpression(Set<String> acceptedValues) {

		// As with the other converters, null gives null and an empty set gives an empty string.
		if (acceptedValues == null) {
			return null;
		}

		StringBuilder result = new StringBuilder();
		int index = 0;
		for (String acceptedValue : acceptedValues) {
			if (index > 0) {
				result.append("|");
			}
			index++;

			// For the domain "CORP", the alternative is \QCORP\E\\.+. It matches "CORP", then a
			// literal backslash, then at least one more character, as in CORP\jdoe.
			result.append("\\Q");
			result.append(acceptedValue);
			result.append("\\E\\\\.+");
		}

		return result.toString();
	}

	@Override
	public String toString() {

		// Scalar settings go on one line. Each collection-valued section, and the template users,
		// starts on its own indented line so the long lists stay readable.
		StringBuilder builder = new StringBuilder();

		builder.append("is supported: ").append(isSupported);
		builder.append(", nameId format: ").append(nameIdFormat);
		builder.append(", federation mode: ").append(federationMode);
		builder.append(", user id source: ").append(userIDSource);
		// The getter is used here and for the prefix, so these two entries always print as "null".
		builder.append(", assertion attribute name: ").append(getAssertionAttributeName());
		builder.append(", user id filter: ").append(userIDFilter);
		builder.append(", user id prefix: ").append(getUserIDPrefix());
		builder.append(", user id suffix: ").append(userIDSuffix);
		builder.append(", user id mapping mode: ").append(userIDMappingMode);
		builder.append(", UME attribute namespace: ").append(umeAttributeNamespace);
		builder.append(", UME attribute name: ").append(umeAttributeName);
		builder.append(", allow create: ").append(isAllowCreate);
		builder.append(", automatic account creation allowed: ").append(isAutomaticAccountCreationAllowed);
		builder.append(", interactive account linking allowed: ").append(isInteractiveAccountLinkingAllowed);
		builder.append(", update user data at login: ").append(updateUserDataAtLogin);
		builder.append(", lock updated users: ").append(lockUpdatedUsers);
		builder.append(", SPProvidedId source: ").append(spProvidedIdSource);
		builder.append(", SPProvidedId UME attribute namespace: ").append(spProvidedIdUMEAttributeNamespace);
		builder.append(", SPProvidedId UME attribute name: ").append(spProvidedIdUMEAttributeName);
		builder.append(", default groups: ").append(defaultGroups);
		builder.append(", default roles: ").append(defaultRoles);
		builder.append("\n  default user attributes: ").append(defaultAttributes);
		builder.append("\n  assertion-based user attributes: ").append(assertionBasedAttributes);
		builder.append("\n  assertion-based authorizations: ").append(assertionBasedAuthorizations);
		builder.append("\n  default template user: ").append(defaultTemplateUser);
		builder.append("\n  template users: ").append(templateUsers);

		return builder.toString();
	}
}
