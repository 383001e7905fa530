/*
 * Maps the subject of a SAML 2.0 assertion from a trusted identity provider to a local account
 * name and stores it in the login result. mapNameId is the entry point. A persistent name ID
 * carrying an SPProvidedID is resolved directly; otherwise the federation mode selects one of
 * three paths: a simple lookup, an advanced lookup with filtering and optional account update or
 * interactive federation, or a virtual user built from configuration and assertion attributes.
 * Lookups go through the engine's generic user mapping service, while profile, default and
 * authorization attributes are gathered into lists handed to UserMaintenanceService or to a
 * VirtualUserPrincipalData object. The login result is state read and written throughout, and
 * filterSubjectNameId has to run before anything reads the filtered value.
 */
package com.sap.security.saml2.sp;

import com.sap.engine.interfaces.security.auth.vuser.BinaryAttribute;
import com.sap.engine.interfaces.security.auth.vuser.ProfileAttribute;
import com.sap.engine.services.security.authentication.umapping.SearchAttribute;
import com.sap.engine.services.security.authentication.umapping.UserMappingDuplicateUserException;
import com.sap.engine.services.security.authentication.umapping.UserMappingException;
import com.sap.engine.services.security.authentication.umapping.UserMappingNoSuchUserException;
import com.sap.engine.services.security.authentication.umapping.UserMappingServiceFactory;
import com.sap.engine.services.security.authentication.vuser.attributes.BinaryAttributeImpl;
import com.sap.engine.services.security.authentication.vuser.attributes.ProfileAttributeImpl;
import com.sap.engine.services.security.login.optionparser.RegExParser;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.saml2.cfg.enums.SAML2AuthorizationAttributeOption;
import com.sap.security.saml2.cfg.enums.SAML2FederationModeTrustedIdP;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SAML2UserIDMappingMode;
import com.sap.security.saml2.cfg.enums.SAML2UserIDSource;
import com.sap.security.saml2.cfg.enums.SPProvidedIDTrustedIdPOption;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgUMEAttribute;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2AuthorizationAttributeTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2DefaultAttributeTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2ProfileAttributeTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2RuleEntry;
import com.sap.security.saml2.lib.attributes.AttributeValuePair;
import com.sap.security.saml2.lib.attributes.AttributeValues;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.sp.exception.NameIdMappingFailedException;
import com.sap.security.saml2.sp.exception.NameIdMappingNoSuchUserException;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

/**
 * Holds state for one mapping: the configuration manager and login result passed in, the cached
 * trusted IdP federation configuration, and the virtual user built by the virtual-user path. The
 * cache is never reset once filled, so an instance keeps the first configuration it read.
 */
public class UserMappingService{

	/**
	 * Separates domain from login in a Windows domain-qualified name; resolveUserByWDQN splits at
	 * its first occurrence of this single backslash.
	 */
	private static final String WINDOWS_DOMAIN_SEPARATOR = "\\";

	/**
	 * Separates principal from realm in a Kerberos principal name; resolveUserByKPN splits at its
	 * first occurrence.
	 */
	private static final String KERBEROS_REALM_SEPARATOR = "@";

	/**
	 * Account attribute names and namespace searched together in one call by resolveUserByKPN.
	 */
	private static final String UME_ATTRIBUTE_KPN_PRINCIPAL = "principal";
	private static final String UME_ATTRIBUTE_KPN_REALM = "realm";
	private static final String UME_ATTRIBUTE_KPN_NAMESPACE = "com.sap.security.core.authentication";

	/**
	 * Same namespace and principal attribute name as the Kerberos constants; only the second
	 * attribute differs, domain instead of realm.
	 */
	private static final String UME_ATTRIBUTE_WDQN_PRINCIPAL = "principal";
	private static final String UME_ATTRIBUTE_WDQN_DOMAIN = "domain";
	private static final String UME_ATTRIBUTE_WDQN_NAMESPACE = "com.sap.security.core.authentication";

	/**
	 * Trace location for debug, info and warning traces. Many verbose traces are guarded by a
	 * beDebug or beInfo check, so their argument arrays are built only when that level is on.
	 */
	private static final Location LOCATION = Location.getLocation(UserMappingService.class);
	/**
	 * Category for the numbered ASJ.saml20_sp messages written through SimpleLogger. It has no
	 * access modifier, so other classes in the package can log under it too.
	 */
	static final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "Authentication");

	/**
	 * Supplies the trusted IdP, local provider and local SP settings used for log texts, UME alias
	 * lookups and user creation.
	 */
	private ConfigurationManager configManager;
	/**
	 * Carries the assertion input (principal name ID, SPProvidedID, attributes) and receives the
	 * outputs, filtered value and local user. Its throw helpers are how this class reports mapping
	 * failures.
	 */
	private LoginResult loginResult;
	/**
	 * Login module shared state; used only to record the created or updated user through
	 * SAML2LoginModuleUtil.logUserInfo.
	 */
	private Map<String, Object> sharedState;

	/**
	 * Engine user mapping service that performs lookups by logon ID, alias, user attributes and
	 * account attributes. Its type is written fully qualified because it shares this class's
	 * simple name.
	 */
	private com.sap.engine.services.security.authentication.umapping.UserMappingService genericUserMappingService;
	private SAML2IdentityFederationTrustedIdP identityFederationTrustedIdP;

	/**
	 * Loads the trusted IdP federation configuration on first use and returns the cached object
	 * afterwards. Every method here reads configuration through this getter rather than the field.
	 * If the lookup yields null, the next call tries again.
	 */
	private SAML2IdentityFederationTrustedIdP getIdentityFederationTrustedIdP() throws NameIdMappingFailedException{
		if (identityFederationTrustedIdP == null){
			identityFederationTrustedIdP = SAML2LoginModuleUtil.getSAML2IdentityFederationTrustedIdP(loginResult, configManager);
		}
		return identityFederationTrustedIdP;
	}

	/**
	 * Result of the virtual-user path, set by resolveNameIdTransient or by the protected setter;
	 * null until one of them runs.
	 */
	private VirtualUserPrincipalData virtualUser = null;

	/**
	 * Only stores the collaborators; the federation configuration is fetched lazily on first use,
	 * not here.
	 */
	public UserMappingService(ConfigurationManager configManager, LoginResult loginResult, Map<String, Object> sharedState) {
		this.configManager = configManager;
		this.loginResult = loginResult;
		this.sharedState = sharedState;

		// Takes the user mapping service from the factory singleton once, so every lookup in this
		// instance goes through the same service object.
		UserMappingServiceFactory userMappingFactory = UserMappingServiceFactory.getInstance();
		genericUserMappingService = userMappingFactory.getUserMappingService();
	}

	/**
	 * Fails the login when a configured assertion-based attribute is mandatory but absent or has
	 * an empty value; entries without an assertion attribute name are skipped. Unlike
	 * mapProfileAttributes it neither resolves UME aliases nor collects values, so it can check
	 * the assertion cheaply before interactive federation is requested.
	 */
	private void checkMandatoryAttributesReceived() throws NameIdMappingFailedException{

		Collection<SAML2ProfileAttributeTrustedIdP> profileAttributes = getIdentityFederationTrustedIdP().getAssertionBasedAttributes();
		if (profileAttributes != null) {
			for (SAML2ProfileAttributeTrustedIdP profileAttribute : profileAttributes) {

				String attributeName = profileAttribute.getSAML2AttributeName();
				if (attributeName != null) {
					AttributeValuePair assertionProfileAttribute = getAttributeValues(attributeName);

					// Like mapProfileAttributes, this check reads through getAttributeValues, so the
					// "$SubjectNameId" pseudo attributes also satisfy a mandatory attribute
					// here.
					if (profileAttribute.isMandatory() && hasMissingAttributeOrValue(assertionProfileAttribute)) {
						SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000096",
								"Service Provider could not trigger interactive linking of accounts or automatic account creation for Subject Name ID [{0}] received from Identity Provider [{1}] because mandatory profile attribute [{2}] is not found in SAML2Assertion attributes [{3}].",
								new Object[] { loginResult.getPrincipalNameId(), configManager.getTrustedIdP().getName(),  profileAttribute, loginResult.getAssertionAttributes() });
						loginResult.throwNameIDMappingFailedException("Mandatory profile attribute [" + profileAttribute + "] not found in assertion attributes.");
					}
				}
			}
		}
	}

	/**
	 * Computes the local user name and stores it with setLocalUser. The result comes from the
	 * SPProvidedID lookup or from the simple, advanced or virtual mapping. An unsupported
	 * federation mode is logged and handed to the failure helper.
	 */
	public void mapNameId() throws LoginException{
		String localUser = null;
		// A persistent name ID that carries an SPProvidedID bypasses the federation mode, the user
		// ID source, the filter and the mapping mode. Only the SPProvidedID is looked up, under
		// the configured SPProvidedID option, and no success info line is written for this branch.
		if (SAML2NameIdFormat.PERSISTENT.equals(getIdentityFederationTrustedIdP().getNameIdFormat()) && loginResult.getNameIdSPProvidedId() != null){
			localUser = findFederatedUserBySPProvidedID(getIdentityFederationTrustedIdP(), loginResult.getNameIdSPProvidedId()).getLogonUid();
		}else{
			// Without an SPProvidedID, the federation mode picks the strategy.
			// PERSISTENT_USERS_SIMPLE looks up the raw source value. PERSISTENT_USERS_ADVANCED
			// looks up the filtered value. VIRTUAL_USERS searches for no account at all.
			if (SAML2FederationModeTrustedIdP.PERSISTENT_USERS_SIMPLE.equals(getIdentityFederationTrustedIdP().getFederationMode())){
				localUser = mapNameIdFormatPersistentSimple();
			}else if (SAML2FederationModeTrustedIdP.PERSISTENT_USERS_ADVANCED.equals(getIdentityFederationTrustedIdP().getFederationMode())){
				localUser = mapNameIdFormatPersistentAdvanced();
			}else if (SAML2FederationModeTrustedIdP.VIRTUAL_USERS.equals(getIdentityFederationTrustedIdP().getFederationMode())){
				localUser = mapNameIdFormatVirtual();
			} else{
				String idpName = configManager.getTrustedIdP().getName();
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000059",
						"Service Provider has received unsupported federation mode [{0}] from Identity Provider [{1}].",
						new Object[]{getIdentityFederationTrustedIdP().getFederationMode(), idpName});
				loginResult.throwNameIDMappingFailedException("Federation mode [" + getIdentityFederationTrustedIdP().getFederationMode() + "] is not supported.");
			}

			if (LOCATION.beInfo()) {
				String idpName = configManager.getTrustedIdP().getName();
				LOCATION.infoT("Service Provider has successfully mapped the Subject Name ID [{0}] received from Identity Provider [{1}] to user [{2}].",
						new Object[] { loginResult.getPrincipalNameId(), idpName, localUser });
			}
		}
		loginResult.setLocalUser(localUser);
	}

	/**
	 * Virtual users need no existing account: the source value is filtered and the filtered value
	 * itself becomes the user name. Example: source value jdoe with prefix v_ and no regex filter
	 * yields local user v_jdoe.
	 */
	private String mapNameIdFormatVirtual() throws LoginException{
		String sourceValue = extractSourceValue();
		filterSubjectNameId(sourceValue);
		return resolveNameIdTransient();
	}

	/**
	 * Looks up the account by the filtered source value. When it is found and the configuration
	 * asks for updates at login, the account is refreshed from the assertion before its logon ID
	 * is returned.
	 */
	private String mapNameIdFormatPersistentAdvanced() throws LoginException{
		String sourceValue = extractSourceValue();
		filterSubjectNameId(sourceValue);

		try{
			String userId = findUser(loginResult.getFilteredValue());
			// The IUser returned by the update is not used; only the logon ID found by findUser is
			// returned.
			if (getIdentityFederationTrustedIdP().isToUpdateUserDataAtLogin()){
				updatePersistentUser(userId, false);
			}
			return userId;

		} catch (NameIdMappingNoSuchUserException ex){
			// This catch is reached through the no-such-user helper, which only
			// resolveUserByUserId and resolveUserByUmeAttribute call. The alias, Kerberos and
			// Windows lookups report a missing account through the general failure helper instead.
			LOCATION.traceThrowableT(Severity.DEBUG, "Could not find user", ex);

			// Interactive federation is requested when either account linking or automatic account
			// creation is allowed; with both disabled, the no-such-user exception is rethrown
			// unchanged.
			boolean isFederationRequired = getIdentityFederationTrustedIdP().isInteractiveAccountLinkingAllowed() || getIdentityFederationTrustedIdP().isAutomaticAccountCreationAllowed();

			if (isFederationRequired){
				// Runs before the federation request, so a missing mandatory attribute fails the
				// login here instead of starting linking or creation.
				checkMandatoryAttributesReceived();

				if (LOCATION.beInfo()) {
					LOCATION.infoT("Service Provider triggers interactive persistent federation to map persistent opaque-id received from Identity Provider [{0}] to a local user account.",
							new Object[] { configManager.getTrustedIdP().getName()});
				}

				// The return below is reached only if this helper returns; mapNameId would then
				// store a null local user.
				loginResult.throwInteractiveFederationRequired("Interactive Persistent Federation required.");
				return null;
			}
			throw ex;
		}
	}

	/**
	 * Unlike the advanced path, no regex filter, prefix or suffix is applied: the raw source value
	 * goes straight to findUser, and this path does not set the filtered value in the login
	 * result.
	 */
	private String mapNameIdFormatPersistentSimple() throws LoginException{
		String sourceValue = extractSourceValue();
		return findUser(sourceValue);
	}

	/**
	 * Chooses the lookup by the configured user ID mapping mode and returns the matched account's
	 * logon UID. The email, Kerberos and Windows modes search fixed attributes, while
	 * USER_ATTRIBUTE searches the configured UME attribute without case sensitivity. An unknown
	 * mode, including null, goes to the failure helper.
	 */
	private String findUser(String sourceValue) throws NameIdMappingFailedException, LoginException{
		SAML2UserIDMappingMode mappingMode = getIdentityFederationTrustedIdP().getUserIDMappingMode();

		if (SAML2UserIDMappingMode.LOGON_ID.equals(mappingMode)){
			return resolveUserByUserId(sourceValue).getLogonUid();
		} else if (SAML2UserIDMappingMode.LOGON_ALIAS.equals(mappingMode)){
			return resolveUserByAlias(sourceValue).getLogonUid();
		} else if (SAML2UserIDMappingMode.EMAIL.equals(mappingMode)){
			return resolveNameIdEmail(sourceValue).getLogonUid();
		} else if (SAML2UserIDMappingMode.KERBEROS_PRINCIPAL_NAME.equals(mappingMode)){
			return resolveNameIdKerberosPrincipal(sourceValue).getLogonUid();
		} else if (SAML2UserIDMappingMode.WINDOWS_NAME.equals(mappingMode)){
			return resolveNameIdWinDomainQualified(sourceValue).getLogonUid();
		} else if (SAML2UserIDMappingMode.USER_ATTRIBUTE.equals(mappingMode)){
			String umeAttributeName = getIdentityFederationTrustedIdP().getUMEAttributeName();
			// The configured namespace is passed through ServiceProviderUtil.resolveNamespace
			// before it is used in the search.
			String umeAttributeNS = ServiceProviderUtil.resolveNamespace(getIdentityFederationTrustedIdP().getUMEAttributeNamespace());

			// A null or empty attribute name means the mode is selected but not configured. This
			// is logged and reported as a mapping failure before any search.
			if (umeAttributeName == null || umeAttributeName.length() == 0) {
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000076",
						"Service Provider could not map the Subject Name ID [{0}] received from Identity Provider [{1}] to a local user account because it does not have UME attribute configured for Name ID Format [{2}].",
						new Object[] { sourceValue, configManager.getTrustedIdP().getName(),
								getIdentityFederationTrustedIdP().getNameIdFormat() });
				loginResult.throwNameIDMappingFailedException("UME attribute is not configured for Name ID Format: " + getIdentityFederationTrustedIdP().getNameIdFormat());
			}
			return resolveUserByUmeAttribute(umeAttributeName, umeAttributeNS, sourceValue, false).getLogonUid();

		} else {
			loginResult.throwNameIDMappingFailedException("Unknown mapping mode: " + mappingMode);
		}
		// Reached only when a failure helper returns instead of throwing.
		return null;
	}


	/**
	 * Reads the raw identifier to map: either the assertion's subject name ID or one configured
	 * assertion attribute. Each missing piece along the way is reported separately: the attribute
	 * name, the attribute set, the attribute entry and the value.
	 */
	private String extractSourceValue() throws LoginException{
		// get source from configuration
		SAML2UserIDSource mappingSource = getIdentityFederationTrustedIdP().getUserIDSource();

		String sourceValue = null;

		if (SAML2UserIDSource.ASSERTION_SUBJECT_NAME_ID.equals(mappingSource)){
			sourceValue = loginResult.getPrincipalNameId();

		} else if (SAML2UserIDSource.ASSERTION_ATTRIBUTE.equals(mappingSource)){
			String assertionAttributeName = getIdentityFederationTrustedIdP().getAssertionAttributeName();
			if (assertionAttributeName == null){
				loginResult.throwNameIDMappingFailedException("Assertion attribute name is null");
			}
			AttributeValues attributes = loginResult.getAssertionAttributes();
			if (attributes == null){
				loginResult.throwNameIDMappingFailedException("Assertion attributes are null");
			}
			AttributeValuePair attributeValuePair = attributes.get(assertionAttributeName);
			if (attributeValuePair == null){
				loginResult.throwNameIDMappingFailedException("No attribute value for attribute name: " + assertionAttributeName);
			}
			List<String> values = attributeValuePair.getValuesAsStrings();
			// The attribute must carry exactly one value. Example: values [jdoe] give jdoe, while
			// [jdoe, jsmith] or an empty list are rejected, since no single identifier can be
			// chosen.
			if (values.size() != 1){
				loginResult.throwNameIDMappingFailedException("Number of attribute values for attribute name: " + assertionAttributeName + " is not 1: " + values);
			}
			sourceValue = values.get(0);
		} else{
			loginResult.throwNameIDMappingFailedException("Unknown mapping source: " + mappingSource);
		}

		LOCATION.debugT("Mapping source value extracted: {0}", new Object[] { sourceValue });
		// Catches a subject name ID that is null, or a single attribute value that is null.
		if (sourceValue == null){
			loginResult.throwNameIDMappingFailedException("Source value is null");
		}
		return sourceValue;
	}

	/**
	 * Builds the virtual user in a fixed order. Default groups and roles come first, then
	 * assertion-based profile attributes, then default attributes merged over them. Authorization
	 * rules then append groups and roles. Last comes user mapping data copied from a template
	 * chosen by those groups and roles. The filtered value is both the virtual user's name and the
	 * returned local user.
	 */
	private String resolveNameIdTransient() throws LoginException{

		Collection<SAML2AuthorizationAttributeTrustedIdP> authorizationAttributes = getIdentityFederationTrustedIdP().getAssertionBasedAuthorizations();
		Collection<SAML2ProfileAttributeTrustedIdP> profileAttributes = getIdentityFederationTrustedIdP().getAssertionBasedAttributes();
		Collection<SAML2DefaultAttributeTrustedIdP> defaultAttributes = getIdentityFederationTrustedIdP().getDefaultAttributes();

		List<String> groups = new ArrayList<String>();
		List<String> roles = new ArrayList<String>();

		List<ProfileAttribute> profile = new ArrayList<ProfileAttribute>();
		List<ProfileAttribute> defaultUserAttributes = new ArrayList<ProfileAttribute>();
		List<BinaryAttribute> binaryAttributes = new ArrayList<BinaryAttribute>();

		// read default groups
		Collection<String> defaultGroups = getIdentityFederationTrustedIdP().getDefaultGroupsForUserCreation();
		// Null or empty default lists add nothing; the lists start empty, so later steps can
		// append to them unconditionally.
		if (defaultGroups != null && !defaultGroups.isEmpty()) {
			groups.addAll(defaultGroups);
			
			if (LOCATION.beDebug()) {
				LOCATION.debugT("Default groups for virtual user creation: {0}", new Object[] { defaultGroups });
			}
		}

		// read default roles
		Collection<String> defaultRoles = getIdentityFederationTrustedIdP().getDefaultRolesForUserCreation();
		if (defaultRoles != null && !defaultRoles.isEmpty()) {
			roles.addAll(defaultRoles);
			
			if (LOCATION.beDebug()) {
				LOCATION.debugT("Default roles for virtual user creation: {0}", new Object[] { defaultRoles });
			}
		}

		// A mandatory profile attribute that is missing stops the whole virtual-user build here.
		mapProfileAttributes(profileAttributes, profile);
		readDefaultAttributes(defaultAttributes, defaultUserAttributes);
		// Defaults win over assertion values for the same UME attribute. Example: the assertion
		// maps department=Sales and a default sets department=IT; after the merge only
		// department=IT remains, appended after the other profile entries.
		mergeDeafultAndProfileAttributes(profile, defaultUserAttributes);
		// Must run before copyUserMappingInfo, because the template user is selected from the
		// final groups and roles. Its returned attribute set is not used on this path.
		mapAuthorizationAttributes(authorizationAttributes, groups, roles);
		// Copied attributes are appended after the merge, so defaults do not replace them.
		copyUserMappingInfo(profile, binaryAttributes, groups, roles);

		// Kept in the field for getVirtualUserPrincipalData; the binary list can only have been
		// filled by copyUserMappingInfo.
		virtualUser = new VirtualUserPrincipalData(loginResult.getFilteredValue(), groups, roles, profile, binaryAttributes);
		if (LOCATION.beDebug()) {
			LOCATION.debugT("Transient nameid {0} mapped to {1}", new Object[] { loginResult.getFilteredValue(), virtualUser });
		}

		return loginResult.getFilteredValue();
	}

	/**
	 * Copies backend user mapping attributes from a template user into the virtual user's lists
	 * when the federation configuration enables it. A missing template adds nothing. Any exception
	 * during selection or copying is logged as a warning without failing the login, and the
	 * virtual user is then built without these entries.
	 */
	private void copyUserMappingInfo(List<ProfileAttribute> profileAttributes, List<BinaryAttribute> binaryAttributes, List<String> groups, List<String> roles) throws NameIdMappingFailedException{
		
		// When this returns false, no template user is looked up and nothing is copied.
		if (UserMaintenanceService.shouldCopyUserMappingInformation(getIdentityFederationTrustedIdP())){
			try {
				IUser templateUser = UserMaintenanceService.getTemplateUserForUserMapping(getIdentityFederationTrustedIdP().getTemplateUsers(),
						getIdentityFederationTrustedIdP().getDefaultTemplateUser(), groups, roles);

				if (templateUser != null) {
					// The forward and the inverse user mapping namespaces are copied in turn into
					// the same two lists.
					copyAttributes(templateUser, "$usermapping$", profileAttributes, binaryAttributes);
					copyAttributes(templateUser, "$inverse_usermapping$", profileAttributes, binaryAttributes);

					if (LOCATION.beDebug()) {
						LOCATION.debugT("User mapping information successfully copied from template user [{0}] to virtual user [{1}].",
								new Object[] { templateUser.getName(), loginResult.getFilteredValue() });
					}
				}

			} catch (Exception e) {
				LOCATION.traceThrowableT(Severity.WARNING, "Could not get template user for user mapping to backend system access.", e);
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000094",
						"Service Provider could not replicate user mapping information for backend system access from template user. Reason: {0}", new Object[]{e.getMessage()});
			}
		}
	}

	/**
	 * Copies every attribute name the template reports in one namespace. Attributes whose type is
	 * Byte, in any letter case, go to the binary list as raw bytes. All others go to the profile
	 * as their string values, skipping those whose value is null.
	 */
	private void copyAttributes(IUser templateUser, String namespace, List<ProfileAttribute> profile, List<BinaryAttribute> binaryAttributes){
		String[] attributes = templateUser.getAttributeNames(namespace);

		for (String attributeName: attributes){

			String type = templateUser.getAttributeType(namespace, attributeName);

			if ("Byte".equalsIgnoreCase(type)){

				byte[] attributeValue = templateUser.getBinaryAttribute(namespace, attributeName);
				binaryAttributes.add(new BinaryAttributeImpl(namespace, attributeName, attributeValue));
			}else{
				String[] attributeValue = templateUser.getAttribute(namespace, attributeName);

				if (attributeValue != null){
					profile.add(new ProfileAttributeImpl(namespace, attributeName, Arrays.asList(attributeValue)));
				}
			}
		}
	}

	// authorizations - groups & roles
	private AttributeValues mapAuthorizationAttributes(
			Collection<SAML2AuthorizationAttributeTrustedIdP> authorizationAttributes,
			Collection<String> groups,
			Collection<String> roles) throws NameIdMappingFailedException {
		// Applies the configured authorization rules to the assertion. Each configured entry has a
		// list of rules, and every rule must hold for the entry's group or role names to be
		// appended. A rule holds when the assertion has its attribute and the received string
		// values contain all configured values. Example: rules A=[x] and B=[y, z] against received
		// A=[x, w] and B=[y]: A holds, B lacks z, so the count stops at 1 of 2 and nothing is
		// added.
		boolean mappingSuccessfull = false;
		AttributeValues authAttributes = new AttributeValues();

		if (authorizationAttributes != null && !authorizationAttributes.isEmpty()) {

			if (LOCATION.beDebug()) {
				LOCATION.debugT("Authorization attributes configured: \n{0}", new Object[] { authorizationAttributes });
			}

			for (SAML2AuthorizationAttributeTrustedIdP authorizationAttribute : authorizationAttributes) {
				List<SAML2RuleEntry> rules = authorizationAttribute.getRules();

				if (LOCATION.beDebug()) {
					LOCATION.debugT("Processing configured rules: \n{0}", new Object[] { rules });
				}

				if (rules != null && !rules.isEmpty()) {

					int rulesFulfilled = 0;
					// Rules are checked in order; the first failing rule breaks the loop, and the
					// entry's later rules are not examined.
					for (SAML2RuleEntry rule : rules) {

						AttributeValuePair attributes = loginResult.getAssertionAttributes().get(rule.getAttributeName());
						// attribute is not there
						if (attributes == null) {

							if (LOCATION.beDebug()) {
								LOCATION.debugT("Rule [{0}] is not fulfilled because the assertion does not contain such attribute.",
										new Object[] { rule.getAttributeName() });
							}
							break;

						} else if (attributes.getValuesAsStrings().containsAll(rule.getAttributeValues())) {

							if (LOCATION.beDebug()) {
								LOCATION.debugT("Rule [{0}] fulfilled.", new Object[] { rule.getAttributeName() });
							}
							// received values contain all configured rule values
							rulesFulfilled++;
							// The pair is recorded as soon as its own rule holds, before the
							// entry's remaining rules are checked.
							authAttributes .put(attributes);
						} else {

							if (LOCATION.beDebug()) {
								LOCATION.debugT("Rule [{0}] is not fulfilled.\nConfigured rule: {1}\nReceived attribute: \n{2}",
										new Object[] { rule.getAttributeName(), rule, attributes });
							}
							break;
						}
					}

					// The count equals the rule count only when the loop finished without a break,
					// meaning every rule held.
					if (rulesFulfilled == rules.size()) {

						SAML2AuthorizationAttributeOption attributeType = authorizationAttribute.getAuthorizationType();

						// Names are appended to lists that may already hold the default groups and
						// roles; duplicates are not removed.
						if (attributeType == SAML2AuthorizationAttributeOption.GROUP) {
							groups.addAll(authorizationAttribute.getAuthorizationNames());

							if (LOCATION.beDebug()) {
								LOCATION.debugT("Groups [{0}] added to user due to fulfilling rules: \n{1}",
										new Object[] { authorizationAttribute.getAuthorizationNames(), rules });
							}
							mappingSuccessfull = true;

						} else if (attributeType == SAML2AuthorizationAttributeOption.ROLE) {
							roles.addAll(authorizationAttribute.getAuthorizationNames());

							if (LOCATION.beDebug()) {
								LOCATION.debugT("Roles [{0}] added to user due to fulfilling rules: \n{1}",
										new Object[] { authorizationAttribute.getAuthorizationNames(), rules });
							}
							mappingSuccessfull = true;
						} else {
							// An entry with any other type is logged as an error and skipped; it
							// neither fails the login nor counts as a successful mapping.
							SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000069",
									"Service Provider could not update user account authorization attributes for Subject Name ID [{0}] received from Identity Provider [{1}] because trusted Identity Provider configuration specifies invalid authorization attribute type [{2}]. Supported types are: GROUPS and ROLES.",
									new Object[] { loginResult.getFilteredValue(), configManager.getTrustedIdP().getName(), attributeType });
						}
					}
				} else {

					if (LOCATION.beDebug()) {
						LOCATION.debugT("Configuration does not contain any rules for authorization attribute : {0}", new Object[] { authorizationAttribute });
					}

				}
			}

			// The flag only decides which debug line is written.
			if (mappingSuccessfull){
				if (LOCATION.beDebug()) {
					LOCATION.debugT("SAML2Assertion authorization attributes successfully mapped to local user account groups and roles assignments.\n\tGroups = [{0}]\n\tRoles = [{1}]", new Object[] { groups, roles });
				}
			}else{
				LOCATION.debugT("SAML2Assertion authorization attributes could not be used for any group or role assignments to the user.");
			}
		}else{
			LOCATION.debugT("Authorization attributes mappings are not specified in the configuration.");
		}

		return authAttributes;
	}

	// User attributes
	private void mapProfileAttributes(Collection<SAML2ProfileAttributeTrustedIdP> profileAttributes, Collection<ProfileAttribute> profile) throws NameIdMappingFailedException{

		// Turns configured assertion-based attributes into UME profile attributes. For an entry
		// with an assertion attribute name, a mandatory attribute that is missing or has an empty
		// value fails the mapping. A present attribute is stored under the UME attribute its alias
		// resolves to in the local provider. A missing or unresolvable alias only warns unless the
		// entry is mandatory, in which case it fails too. A non-mandatory attribute absent from
		// the assertion is skipped silently.
		if (profileAttributes != null && !profileAttributes.isEmpty()) {

			if (LOCATION.beDebug()) {
				LOCATION.debugT("Profile attributes configured: {0}", new Object[] { profileAttributes });
			}

			for (SAML2ProfileAttributeTrustedIdP profileAttribute : profileAttributes) {

				String attributeName = profileAttribute.getSAML2AttributeName();

				if (attributeName != null) {

					// Reads through getAttributeValues, so the subject name ID pseudo attributes
					// can be mapped like real assertion attributes.
					AttributeValuePair assertionProfileAttribute = getAttributeValues(attributeName);

					if (profileAttribute.isMandatory() && hasMissingAttributeOrValue(assertionProfileAttribute)) {

						SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000068",
								"Service Provider could not update user account attributes for Subject Name ID [{0}] received from Identity Provider [{1}] because mandatory profile attribute [{2}] is not found in SAML2Assertion attributes [{3}].",
									new Object[] { loginResult.getPrincipalNameId(), configManager.getTrustedIdP().getName(), profileAttribute, loginResult.getAssertionAttributes() });
						loginResult.throwNameIDMappingFailedException("Mandatory profile attribute [" + profileAttribute + "] not found in assertion attributes.");

					} else if (assertionProfileAttribute != null) {
						// Also reached for a non-mandatory pair that has an empty value; its
						// values are then copied as received.
						String umeAttributeAlias = profileAttribute.getUMEAttributeAlias();

						if (umeAttributeAlias != null) {
							SAML2LocalProvider localProvider = configManager.getLocalProvider();
							SAML2CfgUMEAttribute umeAttribute = localProvider.getUMEAttributeByAlias(umeAttributeAlias);

							if (umeAttribute != null) {

								// Values are taken as strings, in the order the assertion pair
								// gives them.
								profile.add(new ProfileAttributeImpl(umeAttribute.getNamespace(), umeAttribute.getName(),
										assertionProfileAttribute.getValuesAsStrings()));
							} else {

								if (LOCATION.beWarning()) {
									LOCATION.warningT("The configured assertion-based attribute cannot be applied to the user, because UME attribute that corresponds to the configured alias: {0} could not be found. Assertion-based attribute details: {1}",
											new Object[] { umeAttributeAlias, profileAttribute });
								}

								if (profileAttribute.isMandatory()){
									loginResult.throwNameIDMappingFailedException("The configured assertion-based attribute cannot be applied to the user, because UME attribute that corresponds to the configured alias: " +
																					umeAttributeAlias + " could not be found. Assertion-based attribute details: " + profileAttribute);
								}
							}

						} else {

							if (LOCATION.beWarning()) {
								LOCATION.warningT("The configured assertion-based attribute cannot be applied to the user, because it does not have configured alias for UME attribute. Assertion-based attribute details: {0}",
										new Object[] { profileAttribute });
							}

							if (profileAttribute.isMandatory()){
								loginResult.throwNameIDMappingFailedException("The configured assertion-based attribute cannot be applied to the user, because it does not have configured alias for UME attribute. Assertion-based attribute details: " + profileAttribute);
							}
						}
					}
				}
			}
			if (LOCATION.beDebug()) {
				LOCATION.debugT("SAML2Assertion attributes [{0}] successfully mapped to local user account attributes [{1}].",
						new Object[] { loginResult.getAssertionAttributes(), profile });
			}
		}else{
			LOCATION.debugT("Profile attributes mappings are not specified in the configuration.");
		}
	}

	/**
	 * Returns the assertion attribute with this name. When it is missing or has an empty value and
	 * the name is one of the two pseudo names, a single-value pair is built from the principal
	 * name ID or from the filtered value instead. Any other name returns the assertion entry as
	 * found, possibly null. If building the pair throws SAML2Exception, a trace is written and the
	 * original entry is returned.
	 */
	private AttributeValuePair getAttributeValues(String attributeName){
		AttributeValuePair assertionProfileAttribute = loginResult.getAssertionAttributes().get(attributeName);

		if (hasMissingAttributeOrValue(assertionProfileAttribute)){

			// An assertion attribute with this exact name and usable values takes precedence over
			// the pseudo value.
			if ("$SubjectNameId".equals(attributeName)){
				//adds subject name id as profile attribute
				LOCATION.debugT("Adding subject name id as attribute: {0}", new Object[]{loginResult.getPrincipalNameId()});
				ArrayList<Object> subjectNameIdValue = new ArrayList<Object>();
				subjectNameIdValue.add(loginResult.getPrincipalNameId());
				try {
					assertionProfileAttribute = new AttributeValuePair("$SubjectNameId", subjectNameIdValue);
				} catch (SAML2Exception e) {
					LOCATION.traceThrowableT(Severity.DEBUG, "Wrong subject name id", e);
				}
			}else if ("$SubjectNameIdFiltered".equals(attributeName)){
				//adds filtered subject name id as profile attribute
				LOCATION.debugT("Adding subject name id filtered as attribute: {0}", new Object[]{loginResult.getFilteredValue()});
				ArrayList<Object> subjectNameIdValue = new ArrayList<Object>();
				// The filtered value is whatever filterSubjectNameId last stored in the login
				// result.
				subjectNameIdValue.add(loginResult.getFilteredValue());
				try {
					assertionProfileAttribute = new AttributeValuePair("$SubjectNameIdFiltered", subjectNameIdValue);
				} catch (SAML2Exception e) {
					LOCATION.traceThrowableT(Severity.DEBUG, "Wrong subject name id filtered", e);
				}
			}
		}
		return assertionProfileAttribute;
	}

	/**
	 * Converts each configured default attribute into a single-value profile attribute that holds
	 * the configured default value, under the UME attribute its alias resolves to. Missing or
	 * unresolvable aliases only produce warnings, so default attributes never fail the login.
	 */
	private void readDefaultAttributes(Collection<SAML2DefaultAttributeTrustedIdP> defaultAttributes, Collection<ProfileAttribute> userAttributes) throws NameIdMappingFailedException{
		if (defaultAttributes != null && !defaultAttributes.isEmpty()) {

			if (LOCATION.beDebug()) {
				LOCATION.debugT("Default attributes configured: {0}", new Object[] { defaultAttributes });
			}

			for (SAML2DefaultAttributeTrustedIdP defaultAttribute : defaultAttributes) {
				String umeAttributeAlias = defaultAttribute.getUMEAttributeAlias();

				if (umeAttributeAlias != null) {
					SAML2LocalProvider localProvider = configManager.getLocalProvider();
					SAML2CfgUMEAttribute umeAttribute = localProvider.getUMEAttributeByAlias(umeAttributeAlias);

					if (umeAttribute != null) {
						ArrayList<String> values = new ArrayList<String>();
						// Exactly one value is stored, taken as configured, without checks.
						values.add(defaultAttribute.getDefaultValue());
						userAttributes.add(new ProfileAttributeImpl(umeAttribute.getNamespace(), umeAttribute.getName(), values));
					} else {

						if (LOCATION.beWarning()) {
							LOCATION.warningT("The configured default attribute cannot be applied to the user, because UME attribute that corresponds to the configured alias: {0} could not be found. Default attribute details: {1}",
									new Object[] { umeAttributeAlias, defaultAttribute });
						}
					}

				} else {

					if (LOCATION.beWarning()) {
						LOCATION.warningT("The configured default attribute cannot be applied to the user, because it does not have configured alias for UME attribute. Default attribute details: {0}",
								new Object[] { defaultAttribute });
					}
				}
			}
		}else{
			LOCATION.debugT("Default attributes are not specified in the configuration.");
		}
	}

	/**
	 * Lets default attributes override assertion-based ones. For each default, the first profile
	 * entry with the same name and namespace, compared ignoring case, is removed; after the loop,
	 * all defaults are appended at the end of the profile list. Only the first match per default
	 * is removed.
	 */
	private void mergeDeafultAndProfileAttributes(List<ProfileAttribute> profileAttributes, List<ProfileAttribute> defaultAttributes){
		// rewrite default to profile
		for (ProfileAttribute dattr : defaultAttributes) {
			String namespace = dattr.getNamespace();
			String name = dattr.getName();

			for (ProfileAttribute pattr : profileAttributes) {
				if (name.equalsIgnoreCase(pattr.getName()) && namespace.equalsIgnoreCase(pattr.getNamespace())) {
					profileAttributes.remove(pattr);
					// The break ends the iteration right after the removal, so the for-each does
					// not continue over the list it just changed.
					break;
				}
			}
		}
		profileAttributes.addAll(defaultAttributes);
	}

	/**
	 * True when the pair is null, has a null or empty value list, or contains any null or empty
	 * string value. Example: values [a, b] give false, while [a, ""] give true.
	 */
	private boolean hasMissingAttributeOrValue(AttributeValuePair profileAttribute) {
		if (profileAttribute == null || profileAttribute.getValuesAsStrings() == null || profileAttribute.getValuesAsStrings().isEmpty()) {
			return true;
		}

		List<String> values = profileAttribute.getValuesAsStrings();
		for (String value : values) {
			if (value == null || value.length() == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves the account named by a persistent name ID's SPProvidedID under the configured
	 * option: a UME user attribute, the logon ID or the logon alias. Any other option, including
	 * none, fails the mapping.
	 */
	private IUserAccount findFederatedUserBySPProvidedID(SAML2IdentityFederationTrustedIdP persistentConfig, String spProvidedId) throws NameIdMappingFailedException{
		IUserAccount userAccount = null;

		if (LOCATION.beDebug()) {
			LOCATION.debugT("Searching for federated user by SPProvidedID: {0}", new Object[] { spProvidedId });
		}

		SPProvidedIDTrustedIdPOption option = persistentConfig.getSPProvidedIdSource();

		// if it is attribute
		if (option == SPProvidedIDTrustedIdPOption.USER_ATTRIBUTE) {
			LOCATION.debugT("SPProvidedIDTrustedIdPOption is user attribute.");
			String umeAttributeNS = ServiceProviderUtil.resolveNamespace(persistentConfig.getSPProvidedIdUMEAttributeNamespace());
			String umeAttributeName = persistentConfig.getSPProvidedIdUMEAttributeName();

			// The user-attribute option requires a configured attribute name; the search itself
			// ignores case.
			if (umeAttributeName == null || umeAttributeName.isEmpty()) {
				loginResult.throwNameIDMappingFailedException("Persistent name-id configuration for trusted IdP does not have attribute name configured for SPProvidedID.");
			}

			if (LOCATION.beDebug()) {
				LOCATION.debugT("SPProvidedID user attribute configured in persistent name-id configuration: [{0}:{1}]", new Object[] { umeAttributeNS, umeAttributeName });
			}

			userAccount = resolveUserByUmeAttribute(umeAttributeName, umeAttributeNS, spProvidedId, false);

		} else  if (option == SPProvidedIDTrustedIdPOption.LOGON_ID) {
			LOCATION.debugT("SPProvidedIDTrustedIdPOption is logon id.");
			userAccount = resolveUserByUserId(spProvidedId);

		} else if (option == SPProvidedIDTrustedIdPOption.LOGON_ALIAS) {
			LOCATION.debugT("SPProvidedIDTrustedIdPOption is logon alias.");
			userAccount = resolveUserByAlias(spProvidedId);
		} else {
			loginResult.throwNameIDMappingFailedException("Service Provider has received name-id containing SPProvidedID but MNI configuration does not specify SPProvidedID trusted IdP option.");
		}

		return userAccount;
	}

	/**
	 * Creates a new persistent account from the assertion. Passing no existing user selects the
	 * create branch of automaticUserCreation, and the call is not marked as interactive
	 * federation.
	 */
	protected IUser createPersistentUser() throws NameIdMappingFailedException {
		return automaticUserCreation(null, false);
	}

	/**
	 * Loads the existing account by logon ID and refreshes it from the assertion. A failed lookup,
	 * including a missing account, is logged and reported as a mapping failure with the cause
	 * attached, before any attribute work.
	 */
	protected IUser updatePersistentUser(String userId, boolean isInteractiveFederation) throws NameIdMappingFailedException {
		IUser user = null;
		try{
			// getAssignedUser turns the found account into the user object that the update
			// modifies.
			user = genericUserMappingService.getUserByLogonId(userId).getAssignedUser();
		}catch(Exception e){
			LOCATION.traceThrowableT(Severity.WARNING, "Could not update persistent user account.", e);
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000074",
					"Service Provider could not update persistent user account for Subject Name ID [{0}] received from Identity Provider [{1}]. Reason: {2}",
					new Object[] { loginResult.getPrincipalNameId(), configManager.getTrustedIdP().getName(), e.getMessage() });
			loginResult.throwNameIDMappingFailedException("Could not update persistent user account. " + e.getMessage(), e);
		}
		// Passing the loaded user selects the update branch of automaticUserCreation.
		return automaticUserCreation(user, isInteractiveFederation);
	}

	/**
	 * Returns the virtual user built by resolveNameIdTransient or given to the setter, or null if
	 * neither has happened.
	 */
	protected VirtualUserPrincipalData getVirtualUserPrincipalData(){
		return virtualUser;
	}

	/**
	 * Replaces the stored virtual user data; later getter calls return the new object.
	 */
	protected void setVirtualUserPrincipalData(VirtualUserPrincipalData newUserData){
		virtualUser = newUserData;
	}

	/**
	 * Shared by account creation and update. It collects default groups and roles, assertion-based
	 * profile attributes, default attributes and authorization results, then chooses a template
	 * user from the resulting groups and roles. With an existing user it updates that user; with
	 * null it creates a new one. Unlike the virtual path, defaults and profile values are handed
	 * over as separate lists rather than merged. Any failure in the update or create call is
	 * logged and reported with the cause.
	 */
	private IUser automaticUserCreation(IUser user, boolean isInteractiveFederation) throws NameIdMappingFailedException {
		Collection<SAML2ProfileAttributeTrustedIdP> profileAttributes = getIdentityFederationTrustedIdP().getAssertionBasedAttributes();
		Collection<SAML2DefaultAttributeTrustedIdP> defaultCfgUserAttributes = getIdentityFederationTrustedIdP().getDefaultAttributes();
		Collection<SAML2AuthorizationAttributeTrustedIdP> authorizationAttributes = getIdentityFederationTrustedIdP().getAssertionBasedAuthorizations();

		List<String> groups = new ArrayList<String>();
		List<String> roles = new ArrayList<String>();

		List<ProfileAttribute> profile = new ArrayList<ProfileAttribute>();
		List<ProfileAttribute> defaultUserAttributes = new ArrayList<ProfileAttribute>();

		// read default groups
		Collection<String> defaultGroups = getIdentityFederationTrustedIdP().getDefaultGroupsForUserCreation();
		if (defaultGroups != null && !defaultGroups.isEmpty()) {
			groups.addAll(defaultGroups);

			if (LOCATION.beDebug()) {
				LOCATION.debugT("Default groups for automatic user creation: {0}", new Object[] { defaultGroups });
			}
		}

		// read default roles
		Collection<String> defaultRoles = getIdentityFederationTrustedIdP().getDefaultRolesForUserCreation();
		if (defaultRoles != null && !defaultRoles.isEmpty()) {
			roles.addAll(defaultRoles);

			if (LOCATION.beDebug()) {
				LOCATION.debugT("Default roles for automatic user creation: {0}", new Object[] { defaultRoles });
			}
		}
		// A missing mandatory profile attribute fails here, before any account is touched.
		mapProfileAttributes(profileAttributes, profile);
		readDefaultAttributes(defaultCfgUserAttributes, defaultUserAttributes);
		// Unlike the virtual path, the returned attribute pairs are used: they go to the update or
		// create call.
		AttributeValues authAttributes = mapAuthorizationAttributes(authorizationAttributes, groups, roles);
		// find template user for usermapping propagation
		IUser templateUser = getTemplateUserForUserMapping(groups, roles);

		if (user != null) {
			try {
				UserMaintenanceService.updateUserAttributes(user, groups, roles,
						profile, defaultUserAttributes,
						false,
						authAttributes,
						templateUser, getIdentityFederationTrustedIdP(), isInteractiveFederation);
			} catch (Exception e) {
				LOCATION.traceThrowableT(Severity.ERROR, "Could not update persistent user account.", e);
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000074",
						"Service Provider could not update persistent user account for Subject Name ID [{0}] received from Identity Provider [{1}]. Reason: {2}",
						new Object[] { loginResult.getFilteredValue(), configManager.getTrustedIdP().getName(), e.getMessage() });
				loginResult.throwNameIDMappingFailedException("Could not update persistent user account. " + e.getMessage(), e);
			}
		} else {
			try {
				String spName = configManager.getLocalSP().getName();
				user = UserMaintenanceService.createUser(spName, loginResult, groups, roles, profile, authAttributes, defaultUserAttributes, templateUser, getIdentityFederationTrustedIdP());
			} catch (Exception e) {
				LOCATION.traceThrowableT(Severity.ERROR, "Could not create automatically persistent user account.", e);
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000073",
						"Service Provider could not create persistent user account for Subject Name ID [{0}] received from Identity Provider [{1}]. Reason: {2}",
						new Object[] { loginResult.getFilteredValue(), configManager.getTrustedIdP().getName(), e.getMessage() });
				loginResult.throwNameIDMappingFailedException("Could not create automatically persistent user account. " + e.getMessage(), e);
			}

			// After a creation, the filtered value is stored as this trusted IdP's persistent
			// attribute for the new user's name. This is skipped in LOGON_ID mode, where findUser
			// resolves accounts directly by logon ID.
			if (!SAML2UserIDMappingMode.LOGON_ID.equals(getIdentityFederationTrustedIdP().getUserIDMappingMode())){
				UserMaintenanceService.setPersistentAttribute(configManager.getTrustedIdP(), getIdentityFederationTrustedIdP(), user.getName(), loginResult.getFilteredValue());
			}
		}

		// Records the resulting user's unique ID in the login module shared state; this is the
		// only use of sharedState here.
		SAML2LoginModuleUtil.logUserInfo(user.getUniqueID(), sharedState);
		return user;
	}

	/**
	 * Selects the template user only when copying user mapping information is enabled. Otherwise,
	 * or when the selection throws, null is returned, and a thrown failure is logged as a warning
	 * instead of failing the login.
	 */
	private IUser getTemplateUserForUserMapping(List<String> groups, List<String> roles) throws NameIdMappingFailedException{
		IUser templateUser = null;
		
		if (UserMaintenanceService.shouldCopyUserMappingInformation(getIdentityFederationTrustedIdP())){
			try {
				templateUser = UserMaintenanceService.getTemplateUserForUserMapping(getIdentityFederationTrustedIdP().getTemplateUsers(),
						getIdentityFederationTrustedIdP().getDefaultTemplateUser(), groups, roles);
			} catch (Exception e) {
				LOCATION.traceThrowableT(Severity.WARNING, "Could not get template user for user mapping to backend system access.", e);
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000094",
						"Service Provider could not replicate user mapping information for backend system access from template user. Reason: {0}", new Object[]{e.getMessage()});
			}
		}
		return templateUser;
	}

	/**
	 * Email mode searches the fixed email attribute in the UME user management namespace, ignoring
	 * case.
	 */
	private IUserAccount resolveNameIdEmail(String saml2SubjectNameId) throws LoginException{
		return resolveUserByUmeAttribute("email", "com.sap.security.core.usermanagement", saml2SubjectNameId, false);
	}

	/**
	 * Expects a domain, a backslash and a login; the split and search happen in resolveUserByWDQN.
	 */
	private IUserAccount resolveNameIdWinDomainQualified(String saml2SubjectNameId) throws LoginException{
		return resolveUserByWDQN(saml2SubjectNameId);
	}

	/**
	 * Expects a login, an @ and a realm; the split and search happen in resolveUserByKPN.
	 */
	private IUserAccount resolveNameIdKerberosPrincipal(String saml2SubjectNameId) throws LoginException{
		return resolveUserByKPN(saml2SubjectNameId);
	}

	/**
	 * Derives the filtered value from the source value and stores it in the login result, where
	 * the advanced and virtual paths read it. A configured regex filter runs first on the raw
	 * value, then the prefix and suffix are added. Example: with no filter, prefix ext_ and suffix
	 * _01, the value jdoe becomes ext_jdoe_01.
	 */
	private void filterSubjectNameId(String saml2SubjectNameId) throws NameIdMappingFailedException{
		String user = saml2SubjectNameId;

		// user id filter
		if (getIdentityFederationTrustedIdP().getUserIDFilter() != null && getIdentityFederationTrustedIdP().getUserIDFilter().length() > 0) {
			// A null result from RegExParser.getLogonId is treated as rejection of the name ID.
			// Otherwise its result, not the raw value, is what gets the prefix and suffix.
			user = RegExParser.getInstance().getLogonId(getIdentityFederationTrustedIdP().getUserIDFilter(), saml2SubjectNameId);
			// check if can be parse
			if (user == null) {
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000139",
						"Subject Name Id [{0}] for trusted Identity Provider [{1}]  is rejected by the Service Provider. Currently accepted regex is: {2}",
						new Object[] { saml2SubjectNameId, configManager.getTrustedIdP().getName(), getIdentityFederationTrustedIdP().getUserIDFilter()});
				loginResult.throwNameIDMappingFailedException("Service provider has rejected subject name id [" + saml2SubjectNameId + "]. Currently supported regex is: " + getIdentityFederationTrustedIdP().getUserIDFilter());
			}
		}
		//prefix
		if (getIdentityFederationTrustedIdP().getUserIDPrefix() != null && getIdentityFederationTrustedIdP().getUserIDPrefix().length() > 0) {
			user = getIdentityFederationTrustedIdP().getUserIDPrefix() + user;
		}
		// suffix
		if (getIdentityFederationTrustedIdP().getUserIDSuffix() != null && getIdentityFederationTrustedIdP().getUserIDSuffix().length() > 0) {
			user = user + getIdentityFederationTrustedIdP().getUserIDSuffix();
		}
		LOCATION.exiting("filterSubjectNameId(String saml2SubjectNameId)", user);

		// Stored even when no filter, prefix or suffix is configured; the filtered value then
		// equals the source value.
		loginResult.setFilteredValue(user);
	}

	/**
	 * Searches user attributes for a single account whose attribute in the given namespace has the
	 * given value. No match goes to the no-such-user helper, which the advanced path catches in
	 * order to offer federation. More than one match, or any other exception, is reported as a
	 * general mapping failure, and only the last case attaches the cause.
	 */
	private IUserAccount resolveUserByUmeAttribute(String umeAttributeName, String umeAttributeNS, String attributeValue, boolean caseSensitive) throws NameIdMappingFailedException {

		if (LOCATION.beDebug()) {
			LOCATION.debugT("Searching for user by UME attribute [name: {0}, namespace: {1}] and attribute value: {2}", new Object[] { umeAttributeName, umeAttributeNS, attributeValue });
		}

		// search attribute
		try {
			// caseSensitive is passed through unchanged; every caller in this class passes false.
			SearchAttribute userAttribute = new SearchAttribute(umeAttributeNS, umeAttributeName, attributeValue, caseSensitive);
			IUserAccount userAccount = genericUserMappingService.getUserByUserAttributes(new SearchAttribute[] { userAttribute });
			return userAccount;

		} catch (UserMappingNoSuchUserException e) {

			if (LOCATION.beInfo()){
				LOCATION.infoT("Service Provider could not map the Subject Name ID [{0}] received from Identity Provider [{1}] to local user account because local user account is not found by UME attribute: namespace = [{2}], name = [{3}].",
						new Object[] {attributeValue, configManager.getTrustedIdP().getName(), umeAttributeNS, umeAttributeName});
			}
			loginResult.throwNameIDMappingNoSuchUserException("Could not find user by UME attribute [name: " + umeAttributeName  + ", namespace: " + umeAttributeNS + "] and attribute value: " + attributeValue);

		} catch (UserMappingDuplicateUserException e) {

			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000061",
					"Service Provider could not map the Subject Name ID [{0}] received from Identity Provider [{1}] to local user account because more than one local users are found by UME attribute: namespace = [{2}], name = [{3}].",
					new Object[] {attributeValue, configManager.getTrustedIdP().getName(), umeAttributeNS, umeAttributeName});
			loginResult.throwNameIDMappingFailedException("Found too many users by UME attribute [name: " + umeAttributeName  + ", namespace: " + umeAttributeNS + "] and attribute value: " + attributeValue);

		} catch (Exception e) {
			LOCATION.traceThrowableT(Severity.WARNING, "Could not search user by ume attributes.", e);
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000099",
					"Service Provider could not map the Subject Name ID [{0}] received from Identity Provider [{1}] to a local user account because it cannot execute UME search. Reason: {2}",
					new Object[]{attributeValue, configManager.getTrustedIdP().getName(), e.getMessage()});
			loginResult.throwNameIDMappingFailedException("Could not search user by UME attribute. " + e.getMessage(), e);
		}

		// Reached only when a failure helper returns instead of throwing.
		return null;
	}

	/**
	 * Looks up an account by logon ID. A missing account goes to the no-such-user helper, so the
	 * advanced path can still offer federation in LOGON_ID mode; other user mapping errors become
	 * general failures with the cause attached.
	 */
	private IUserAccount resolveUserByUserId(String userId) throws NameIdMappingFailedException{

		if (LOCATION.beDebug()) {
			LOCATION.debugT("Searching for user by Logon ID: {0}", new Object[] {userId});
		}

		//load by user name
		try{
			IUserAccount userAccount = genericUserMappingService.getUserByLogonId(userId);
			return userAccount;
		} catch (UserMappingNoSuchUserException e) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000071",
					"Service Provider could not map the Subject Name ID [{0}] received from Identity Provider [{1}] to a local user account because it cannot find user by logon id [{2}].",
					new Object[] {userId, configManager.getTrustedIdP().getName(), userId});
			loginResult.throwNameIDMappingNoSuchUserException("Could not find user by logon id: " + userId);
		}catch(UserMappingException e){
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000071",
					"Service Provider could not map the Subject Name ID [{0}] received from Identity Provider [{1}] to a local user account because it cannot find user by logon id [{2}].",
					new Object[] {userId, configManager.getTrustedIdP().getName(), userId});
			loginResult.throwNameIDMappingFailedException("Could not find user by logon id: " + userId, e);
		}
		return null;
	}

	/**
	 * Looks up an account by logon alias. A missing account and other user mapping errors both go
	 * to the general failure helper, and only the latter carries the cause, so a missing alias is
	 * not treated as the no-such-user case.
	 */
	private IUserAccount resolveUserByAlias(String alias) throws NameIdMappingFailedException{

		if (LOCATION.beDebug()) {
			LOCATION.debugT("Searching for user by Alias: {0}", new Object[] {alias});
		}

		//load by alias
		try{
			IUserAccount userAccount = genericUserMappingService.getUserByLogonAlias(alias);
			return userAccount;
		} catch (UserMappingNoSuchUserException e) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000070",
					"Service Provider could not map the Subject Name ID [{0}] received from Identity Provider [{1}] to a local user account because it cannot find user by alias [{2}].",
					new Object[] {alias, configManager.getTrustedIdP().getName(), alias});
			loginResult.throwNameIDMappingFailedException("Could not find user by alias: " + alias);

		}catch(UserMappingException e){
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000070",
					"Service Provider could not map the Subject Name ID [{0}] received from Identity Provider [{1}] to a local user account because it cannot find user by alias [{2}].",
					new Object[] {alias, configManager.getTrustedIdP().getName(), alias});
			loginResult.throwNameIDMappingFailedException("Could not find user by alias: " + alias, e);
		}
		return null;
	}


	/**
	 * Splits a Windows domain-qualified name at its first backslash and searches account
	 * attributes for both parts, ignoring case. Example: SALES\jdoe gives domain SALES and
	 * principal jdoe. A name without a backslash is rejected; not-found, duplicate and other user
	 * mapping errors are each logged and reported as general failures.
	 */
	private IUserAccount resolveUserByWDQN(String wdqn) throws NameIdMappingFailedException{
		if (LOCATION.beDebug()){
			LOCATION.debugT("Searching for user account by Windows Domain Qualified Name: "+ wdqn);
		}

		// <DomainName>\<Login>...
		int index = wdqn.indexOf(WINDOWS_DOMAIN_SEPARATOR);
		if (index == -1){
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000067",
					"Service Provider could not map the Subject Name ID [{0}] received from Identity Provider [{1}] to a local user account because it is invalid Windows Domain Qualified Name.",
					new Object[] {wdqn, configManager.getTrustedIdP().getName()});
			loginResult.throwNameIDMappingFailedException("Invalid Windows Domain Qualified Name received: " + wdqn);
		}

		// For \jdoe the domain is empty, and for SALES\ the principal is empty; both are still
		// searched.
		String domain = wdqn.substring(0, index);
		String principal = wdqn.substring(index + 1);

		try {
			SearchAttribute wdqnPrincipalAttribute = new SearchAttribute(UME_ATTRIBUTE_WDQN_NAMESPACE, UME_ATTRIBUTE_WDQN_PRINCIPAL, principal, false);
			SearchAttribute wdqnDomainAttributes = new SearchAttribute(UME_ATTRIBUTE_WDQN_NAMESPACE, UME_ATTRIBUTE_WDQN_DOMAIN, domain, false);

			// Both search attributes are passed in one call, to the account-attribute search
			// rather than the user-attribute search.
			IUserAccount userAccount = genericUserMappingService.getUserByAccountAttributes(new SearchAttribute[] { wdqnPrincipalAttribute, wdqnDomainAttributes});
			return userAccount;

		} catch (UserMappingNoSuchUserException e) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000062",
					"Service Provider could not map the Subject Name ID [{0}] received from Identity Provider [{1}] to local user account because local user account is not found by Windows Domain Qualified Name [principal: {2}, domain: {3}]",
					new Object[] {wdqn, configManager.getTrustedIdP().getName(), principal, domain});
			loginResult.throwNameIDMappingFailedException("Could not find user account by Windows Domain Qualified Name: " + wdqn);

		} catch (UserMappingDuplicateUserException e) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000063",
					"Service Provider could not map the Subject Name ID [{0}] received from Identity Provider [{1}] to local user account because more than one local user account is found by Windows Domain Qualified Name [principal: {2}, domain: {3}]",
					new Object[] {wdqn, configManager.getTrustedIdP().getName(), principal, domain});
			loginResult.throwNameIDMappingFailedException("Found too many user accounts by Windows Domain Qualified Name: " + wdqn);

		} catch (UserMappingException e) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000100",
					"Service Provider could not map the Subject Name ID [{0}] received from Identity Provider [{1}] to a local user account because it cannot execute user mapping by account attributes[principal: {2}, domain: {3}]. Reason: {4}",
					new Object[]{wdqn, configManager.getTrustedIdP().getName(), principal, domain, e.getMessage() });
			loginResult.throwNameIDMappingFailedException("Could not search user acount by UME attribute. " + e.getMessage(), e);
		}

		return null;
	}

	private IUserAccount resolveUserByKPN(String kpn) throws NameIdMappingFailedException {
		if (LOCATION.beDebug()){
			LOCATION.debugT("Searching for user account by Kerberos Principal Name: [{0}]", new Object[] { kpn });
		}

		// <Login>@...
		int index = kpn.indexOf(KERBEROS_REALM_SEPARATOR);
		if (index == -1){
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000066",
					"Service Provider could not map the Subject Name ID [{0}] received from Identity Provider [{1}] to a local user account because it is invalid Kerberos Principal Name.",
					new Object[] {kpn, configManager.getTrustedIdP().getName()});
			loginResult.throwNameIDMappingFailedException("Invalid Kerberos Principal Name received: " + kpn);
		}

		String principal = kpn.substring(0, index);
		String realm = kpn.substring(index + 1);

		try {
			SearchAttribute kpnPrincipalAttribute = new SearchAttribute(UME_ATTRIBUTE_KPN_NAMESPACE, UME_ATTRIBUTE_KPN_PRINCIPAL, principal, false);
			SearchAttribute kpnRealmAttributes = new SearchAttribute(UME_ATTRIBUTE_KPN_NAMESPACE, UME_ATTRIBUTE_KPN_REALM, realm, false);

			IUserAccount userAccount = genericUserMappingService.getUserByAccountAttributes(new SearchAttribute[] { kpnPrincipalAttribute, kpnRealmAttributes });
			return userAccount;

		} catch (UserMappingNoSuchUserException e) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000064",
					"Service Provider could not map the Subject Name ID [{0}] received from Identity Provider [{1}] to local user account because local user account is not found by Kerberos Principal Name [principal: {2}, domain: {3}]",
					new Object[] {kpn, configManager.getTrustedIdP().getName(), principal, realm});
			loginResult.throwNameIDMappingFailedException("Could not find user account by Kerberos Principal Name: " + kpn);

		} catch (UserMappingDuplicateUserException e) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000065",
					"Service Provider could not map the Subject Name ID [{0}] received from Identity Provider [{1}] to local user account because more than one local user account is found by Kerberos Principal Name [principal: {2}, domain: {3}]",
					new Object[] {kpn, configManager.getTrustedIdP().getName(), principal, realm});
			loginResult.throwNameIDMappingFailedException("Found too many user accounts by Kerberos Principal Name: " + kpn);

		} catch (UserMappingException e) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000100",
					"Service Provider could not map the Subject Name ID [{0}] received from Identity Provider [{1}] to a local user account because it cannot execute user mapping by account attributes [principal: {2}, domain: {3}]. Reason: {4}",
					new Object[]{kpn, configManager.getTrustedIdP().getName(), principal, realm, e.getMessage()});
			loginResult.throwNameIDMappingFailedException("Could not search user acount by UME attribute. " + e.getMessage(), e);
		}

		// Reached only when a failure helper returns instead of throwing.
		return null;
	}
}
