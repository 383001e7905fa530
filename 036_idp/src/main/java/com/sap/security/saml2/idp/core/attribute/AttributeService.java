/*
 * Builds the SAML 2.0 attribute statements that go into an assertion for a trusted service
 * provider. The provider's settings for the requested name ID format are turned into attribute
 * configurations of three kinds: constant, user-profile (UME), and group/role condition
 * attributes. For each configuration, its conditions are checked against the subject, and then its
 * readers produce the attributes. Attributes from registered external suppliers are appended next.
 * The combined list is recorded in the audit data, encrypted with the provider's public key and
 * algorithm when the provider asks for it, and wrapped into one attribute statement. The only
 * state kept between calls is the identity store service and the two factories built from it in
 * the constructor.
 */
package com.sap.security.saml2.idp.core.attribute;

import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.UMFactory;
import com.sap.security.saml2.cfg.enums.EncryptionAlgorithm;
import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgUMEAttribute;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2AuthorizationAttributeTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2ConstantAttributeTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatEmailTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatKerberosTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatTransientTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatUnspecifiedTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatWindowsTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatX509TrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2ProfileAttributeTrustedSP;
import com.sap.security.saml2.commons.AuditData;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.attribute.IAttributeReader;
import com.sap.security.saml2.idp.api.attribute.IAttributeReaderFactory;
import com.sap.security.saml2.idp.api.attribute.IAttributeService;
import com.sap.security.saml2.idp.api.attribute.ICondition;
import com.sap.security.saml2.idp.api.attribute.IConditionFactory;
import com.sap.security.saml2.idp.api.attribute.IdPAttributeServiceException;
import com.sap.security.saml2.idp.api.idstore.IIdentityStoreService;
import com.sap.security.saml2.idp.api.idstore.ISubject;
import com.sap.security.saml2.idp.config.condition.ConfiguratonBuilderImpl;
import com.sap.security.saml2.idp.config.condition.IConfigurationBuilder;
import com.sap.security.saml2.idp.config.interfaces.IAttributeConfiguration;
import com.sap.security.saml2.idp.config.interfaces.IConditionDescriptor;
import com.sap.security.saml2.idp.config.interfaces.IUserAttribute;
import com.sap.security.saml2.idp.core.exception.IdPErrorResponseExceptionImpl;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.security.saml2.lib.attributes.AttributeValues;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.extensions.SAML2AssertionDetailsImpl;
import com.sap.security.saml2.lib.extensions.SAML2ExtensionService;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Attribute;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AttributeStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.extensions.SAML2ExternalAttribute;
import com.sap.security.saml2.lib.interfaces.extensions.SAML2ExternalAttributesSupplier;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * None of the fields is reassigned after the constructor, so repeated calls to
 * getAttributeStatements all use the same factories and identity store.
 */
public class AttributeService implements IAttributeService {

	private static final Location LOC = Location.getLocation(AttributeService.class);
	private IIdentityStoreService _identityStoreService = null;
	private IConditionFactory _conditionFactory;
	private IAttributeReaderFactory _attributeReaderFactory;

	/**
	 * Creates a new instance of this class. The identity store service of the
	 * given IDP Service is used to create the condition and attribute reader
	 * factories.
	 *
	 * @param idpService
	 *            - a reference to service structure.
	 */
	public AttributeService(IIdPService idpService) {
		super();
		// The identity store is fetched once, and both factories get the same reference, so the
		// conditions and readers created later all consult the same store.
		this._identityStoreService = idpService.getIdentityStoreService();
		this._conditionFactory = new SetConditionFactoryImpl(this._identityStoreService);
		_attributeReaderFactory = new AttributeReaderFactoryImpl(_identityStoreService);
	}

	@Override
	public List<SAML2AttributeStatement> getAttributeStatements(SAML2Config config, ISubject user,
			SAML2TrustedSP spConfig, SAML2NameID nameID, AuditData auditData) throws IdPAttributeServiceException {
		// Delegates with readEmptyValueAttributes set to true. Attributes with no non-null value
		// are kept, and the caller gets an empty list rather than null when nothing is produced.
		return getAttributeStatements(config, user, spConfig, nameID, auditData, true);
	}

	@Override
	public List<SAML2AttributeStatement> getAttributeStatements(SAML2Config config, ISubject user,
			SAML2TrustedSP spConfig, SAML2NameID nameID, AuditData auditData, boolean readEmptyValueAttributes)
			throws IdPAttributeServiceException {
		List<SAML2AttributeStatement> result = new ArrayList<SAML2AttributeStatement>();
		// Holds SAML2Attribute objects from the configured readers and the external suppliers.
		// When encryption is on, the encryption step replaces each entry in place with the result
		// of encrypt. The whole list is then handed to createSAML2AttributeStatement.
		List<Object> attributeList = new ArrayList<Object>();

		// The name ID's format decides which per-format block of the provider settings supplies
		// the configured attributes. A format that no branch knows yields an empty list, and only
		// external attributes can then appear.
		List<IAttributeConfiguration> configurations = getAttributeConfigurations(config, spConfig,
				nameID.getFormat());
		if (configurations != null && (!configurations.isEmpty())) {
			// Any exception while reading configured attributes, including a runtime one from a
			// reader or condition, aborts the whole call wrapped in
			// IdPAttributeServiceExceptionImpl. Failures of external suppliers further down are
			// only logged.
			try {
				for (IAttributeConfiguration next : configurations) {
					if (LOC.beInfo()) {
						// Exceptions thrown while building the trace text, for example by
						// getDisplayName, are swallowed, so tracing cannot abort attribute
						// reading.
						try {
							LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.service.attribute.begin"),
									new Object[] { spConfig.getName(), user.getDisplayName() });
						} catch (Exception e) {
							if (LOC.beDebug()) {
								LOC.traceThrowableT(Severity.DEBUG, "Failed to retrieve a subject's display name", e);
							}
						}
					}
					// Returns null when the conditions do not match or when no attribute survived
					// the empty-value filter, hence the null check before adding.
					List<SAML2Attribute> nextAttributeList = readAttributes(next, user,
							readEmptyValueAttributes);
					if (nextAttributeList != null) {
						attributeList.addAll(nextAttributeList);
					}
					if (LOC.beInfo()) {
						try {
							LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.service.attribute.complete"),
									new Object[] { spConfig.getName(), user.getDisplayName() });
						} catch (Exception e) {
							if (LOC.beDebug()) {
								LOC.traceThrowableT(Severity.DEBUG, "Failed to retrieve a subject's display name", e);
							}
						}
					}
				}
			} catch (Exception e) {
				throw new IdPAttributeServiceExceptionImpl(LOC, e);
			}
		}

		// Get and append external attributes
		Collection<SAML2ExternalAttributesSupplier> allAttributeSuppliers = SAML2ExtensionService.getInstance()
                                											.getAllAttributeSuppliers();
		if (LOC.beDebug()) {
			LOC.debugT("Found {0} registered external attribute suppliers: {1}",
			       new Object[] {allAttributeSuppliers.size(), allAttributeSuppliers});
		}
		if (!allAttributeSuppliers.isEmpty()) {
			// Everything in this block is best effort. A failure while preparing the assertion
			// details, for example a user with no accounts (where index 0 throws), is logged as a
			// warning and every supplier is skipped. The configured attributes already collected
			// are still sent.
			try {
				SAML2AssertionDetailsImpl assertionDetails = new SAML2AssertionDetailsImpl();
				
				// The user is looked up by the subject ID, and only the logon ID of the first
				// account is given to the suppliers.
				final IUser iUser = UMFactory.getUserFactory().getUser(user.getID());
				IUserAccount[] userAccounts = iUser.getUserAccounts();
				IUserAccount iUserAccount = userAccounts[0];
				String logonId = iUserAccount.getLogonUid();
				assertionDetails.setAuthenticatedUserLogonId(logonId);
				assertionDetails.setSubjectNameId(nameID.getName());
				assertionDetails.setSubjectNameIdFormat(nameID.getFormat());
				assertionDetails.setIssuerIdPName(config.getLocalProvidersConfiguration().getLocalProvider().getName());
				assertionDetails.setRecipientSPName(spConfig.getName());
	        	// All suppliers receive the same details object. A failure in one supplier, or in
	        	// converting its attributes, is logged, and the loop moves on, so the attributes
	        	// of the other suppliers are still added.
	        	for (SAML2ExternalAttributesSupplier attributesSupplier : allAttributeSuppliers) {
					try {
		            	Collection<SAML2ExternalAttribute> extAttributes = attributesSupplier.getAttributes(assertionDetails);
		            	List<SAML2Attribute> attributes = convertToSAML2Attributes(extAttributes);
		            	attributeList.addAll(attributes);	
					} catch (Exception e) {
						if (LOC.beWarning()) {
							LOC.traceThrowableT(Severity.WARNING, "Could not get SAML2 attributes from external attribute supplier {0}",
									new Object[] {attributesSupplier.getName()}, e);
						}						
					}
				}
			} catch (Exception e) {
				if (LOC.beWarning()) {
					LOC.traceThrowableT(Severity.WARNING, "Could not invoke external attribute suppliers", e);
				}
			}
		}
		
		// With no attributes at all, no statement is built, the audit data is left untouched, and
		// no encryption check takes place.
		if (attributeList.size() > 0) {

			try {

				EncryptionOption encOpt = spConfig.getAuthnResponseElementsToEncrypt();
				// Encryption applies only for the two options that include attributes. Any other
				// option, or null, sends them unencrypted.
				boolean encryptAttributes = EncryptionOption.ATTRIBUTES.equals(encOpt)
						|| EncryptionOption.SUBJECT_NAME_ID_AND_ATTRIBUTES.equals(encOpt);
				// The audit values are gathered from the plain attributes before encryption. The
				// flag tells updateAttributeValues whether the attributes will be encrypted.
				AttributeValues attrValues = new AttributeValues();
				for (Object object : attributeList) {
					SAML2Utils.updateAttributeValues(attrValues, (SAML2Attribute) object, encryptAttributes);
				}

				auditData.setAttrValues(attrValues);

				if (encryptAttributes) {
					PublicKey pubKey = spConfig.getPublicKeyForEncryption();
					if (LOC.beDebug()) {
						if (pubKey != null) {
							LOC.debugT("Found public key for encryption for service provider {0}",
									new Object[] { spConfig.getName() });
						} else {
							LOC.debugT("No public key found for encryption for service provider {0}",
									new Object[] { spConfig.getName() });
						}
					}

					EncryptionAlgorithm encryptionAlgorithm = spConfig.getEncryptionAlgorithm();
					String encrAlgorythm = encryptionAlgorithm == null ? null : encryptionAlgorithm.getName();
					if (LOC.beDebug()) {
						LOC.debugT("Encryption algorithm found {0} for service provider {1}",
								new Object[] { encrAlgorythm, spConfig.getName() });
					}

					// If encryption is required but the key or algorithm is missing, this is
					// reported as a SAML Responder status error. Because it is raised inside the
					// surrounding try, it reaches the caller wrapped like any other exception in
					// this block. No attribute has been encrypted at that point.
					if (pubKey == null || encrAlgorythm == null) {
						throw new IdPErrorResponseExceptionImpl(LOC,
								"urn:oasis:names:tc:SAML:2.0:status:Responder",
								"ASJ.saml20_idp.000033",
								new Object[] { spConfig.getName() });
					}

					// An index loop is used so each element can be replaced in place, which keeps
					// the attribute order unchanged.
					for (int i = 0; i < attributeList.size(); i++) {
						SAML2Attribute attribute = (SAML2Attribute) attributeList.get(i);
						attributeList.set(i, attribute.encrypt(pubKey, encrAlgorythm));
						if (LOC.beDebug()) {
							LOC.debugT("SAML2 attribute {0} encrypted.", new Object[] { attribute });
						}
					}
				}
				// A failure to build the statement is only traced at debug level. The result then
				// stays empty, so the caller gets an empty list, or null when
				// readEmptyValueAttributes is false.
				try {
					SAML2AttributeStatement newAttStatement = SAML2DataFactory.getInstance()
							.createSAML2AttributeStatement(attributeList);
					result.add(newAttStatement);
				} catch (SAML2Exception e) {
					if (LOC.beDebug()) {
						LOC.traceThrowableT(Severity.DEBUG, "Failed to create attribute statement for service provider {0}",
								new Object[] { spConfig.getName() }, e);
					}
				}

			} catch (Exception e) {
				throw new IdPAttributeServiceExceptionImpl(LOC, e);
			}

		}

		// At most one statement is ever added. Example: with no attributes, the default overload
		// returns an empty list, while a call passing false returns null.
		if (!readEmptyValueAttributes && result.isEmpty()) {
			return null;
		}
		return result;
	}

	/**
	 * Turns the provider settings into configurations in a fixed order: all constant attributes,
	 * then profile attributes, then authorization attributes. getAttributeStatements walks this
	 * list in order, so the same order carries into the statement.
	 */
	private List<IAttributeConfiguration> getAttributeConfigurations(SAML2Config config, SAML2TrustedSP spConfig,
			String nameIDFormat) throws IdPAttributeServiceException {
		List<IAttributeConfiguration> result = new ArrayList<IAttributeConfiguration>();
		List<SAML2ConstantAttributeTrustedSP> defaultAttributes = new ArrayList<SAML2ConstantAttributeTrustedSP>();
		List<SAML2ProfileAttributeTrustedSP> profileAttrs = new ArrayList<SAML2ProfileAttributeTrustedSP>();
		List<SAML2AuthorizationAttributeTrustedSP> authAtrs = new ArrayList<SAML2AuthorizationAttributeTrustedSP>();
		// The three lists are filled by reference. For an unsupported or null format they stay
		// empty, and the method returns an empty list.
		readAttributes(spConfig, nameIDFormat, defaultAttributes, profileAttrs, authAtrs);

		// One builder is reused for every entry. For each one the code calls buildConfiguration
		// first, then the build calls for that entry, and getConfiguration last before adding it.
		IConfigurationBuilder configBuilder = new ConfiguratonBuilderImpl();
		if (defaultAttributes != null) {
			for (SAML2ConstantAttributeTrustedSP next : defaultAttributes) {
				configBuilder.buildConfiguration();
				String attributeFormat = (next.getSAML2AttributeFormat() != null) ? next.getSAML2AttributeFormat()
						.getName() : null;
				// A constant attribute carries its single configured value as a one-element list
				// and has no UME name or namespace.
				configBuilder.buildUserAttribute(IUserAttribute.Type.CONSTANT, next.getSAML2AttributeName(),
						attributeFormat, null, null, Arrays.asList(next.getSAML2AttributeValue()));
				result.add(configBuilder.getConfiguration());
			}
		}

		if (profileAttrs != null) {

			for (SAML2ProfileAttributeTrustedSP next : profileAttrs) {
				configBuilder.buildConfiguration();
				String attributeFormat = (next.getSAML2AttributeFormat() != null) ? next.getSAML2AttributeFormat()
						.getName() : null;
				// A profile attribute is added only if its alias resolves to a UME attribute of
				// the local provider. If the alias is missing or unknown, a warning is logged and
				// nothing is added for that entry.
				String umeAttributeAlias = next.getUMEAttributeAlias();
				if (umeAttributeAlias != null) {
					String umeAttributeName = null;
					String umeAttributeNamespace = null;
					SAML2LocalProvider localProvider = config.getLocalProvidersConfiguration().getLocalProvider();
					SAML2CfgUMEAttribute umeAttribute = localProvider.getUMEAttributeByAlias(umeAttributeAlias);
					if (umeAttribute != null) {
						umeAttributeName = umeAttribute.getName();
						umeAttributeNamespace = umeAttribute.getNamespace();
						configBuilder.buildUserAttribute(IUserAttribute.Type.UME, next.getSAML2AttributeName(),
								attributeFormat, umeAttributeName, umeAttributeNamespace, null);
						result.add(configBuilder.getConfiguration());
					} else {
						if (LOC.beWarning()) {
							LOC.warningT(
									"The configured user-based assertion attribute cannot be used, because UME attribute that corresponds to the configured alias: {0} could not be found. User-based assertion attribute details: {1}",
									new Object[] { umeAttributeAlias, next });
						}
					}
				} else {
					if (LOC.beWarning()) {
						LOC.warningT(
								"The configured user-based assertion attribute cannot be used, because it does not have configured alias for UME attribute. User-based assertion attribute details: {0}",
								new Object[] { next });
					}
				}
			}
		}

		if (authAtrs != null) {
			for (SAML2AuthorizationAttributeTrustedSP next : authAtrs) {
				configBuilder.buildConfiguration();
				// An authorization attribute has no format, source or values of its own. What it
				// yields depends on the condition descriptor built below from its filter list.
				configBuilder.buildUserAttribute(IUserAttribute.Type.CONDITION, next.getSAML2AttributeName(), null,
						null, null, null);
				List<String> filter = next.getFilter();

				// Only GROUP and ROLE add a descriptor, each with the filter entries and the OR
				// operator. A configuration is still added for any other type, with no descriptor.
				switch (next.getAuthorizationType()) {
				case GROUP:
					configBuilder.buildConditionDescriptor(IConditionDescriptor.Type.GROUP, false, filter,
							IConditionDescriptor.Operator.OR);
					break;
				case ROLE:
					configBuilder.buildConditionDescriptor(IConditionDescriptor.Type.ROLE, false, filter,
							IConditionDescriptor.Operator.OR);
					break;
				}

				result.add(configBuilder.getConfiguration());
			}
		}

		return result;
	}

	/**
	 * Compares nameIDFormat to the names of the supported formats and takes the three lists from
	 * the matching block of the provider settings. A null or unknown format matches no branch, so
	 * the caller's lists stay unchanged.
	 */
	private void readAttributes(SAML2TrustedSP spConfig, String nameIDFormat,
			List<SAML2ConstantAttributeTrustedSP> defaultAttrsByRef,
			List<SAML2ProfileAttributeTrustedSP> profileAttrsByRef,
			List<SAML2AuthorizationAttributeTrustedSP> authAttrsByRef) {

		List<SAML2ConstantAttributeTrustedSP> defaultAttributes = null;

		List<SAML2ProfileAttributeTrustedSP> profileAttrs = null;

		List<SAML2AuthorizationAttributeTrustedSP> authAttrs = null;

		if (SAML2NameIdFormat.E_MAIL.getName().equals(nameIDFormat)) {

			SAML2NameIdFormatEmailTrustedSP nameidFormat = (SAML2NameIdFormatEmailTrustedSP) spConfig.getNameIdFormatEmail();
			defaultAttributes = nameidFormat.getConstantAttributes();
			profileAttrs = nameidFormat.getProfileAttributes();
			authAttrs = nameidFormat.getAuthorizationAttributes();
		} else if (SAML2NameIdFormat.KERBEROS.getName().equals(nameIDFormat)) {

			SAML2NameIdFormatKerberosTrustedSP nameidFormat = spConfig.getNameIdFormatKerberos();
			defaultAttributes = nameidFormat.getConstantAttributes();
			profileAttrs = nameidFormat.getProfileAttributes();
			authAttrs = nameidFormat.getAuthorizationAttributes();
		} else if (SAML2NameIdFormat.PERSISTENT.getName().equals(nameIDFormat)) {

			SAML2NameIdFormatPersistentTrustedSP nameidFormat = spConfig.getNameIdFormatPersistent();
			defaultAttributes = nameidFormat.getConstantAttributes();
			profileAttrs = nameidFormat.getProfileAttributes();
			authAttrs = nameidFormat.getAuthorizationAttributes();
		} else if (SAML2NameIdFormat.TRANSIENT.getName().equals(nameIDFormat)) {

			SAML2NameIdFormatTransientTrustedSP nameidFormat = spConfig.getNameIdFormatTransient();
			defaultAttributes = nameidFormat.getConstantAttributes();
			profileAttrs = nameidFormat.getProfileAttributes();
			authAttrs = nameidFormat.getAuthorizationAttributes();
		} else if (SAML2NameIdFormat.UNSPECIFIED.getName().equals(nameIDFormat)) {

			SAML2NameIdFormatUnspecifiedTrustedSP nameidFormat = (SAML2NameIdFormatUnspecifiedTrustedSP) spConfig.getNameIdFormatUnspecified();
			defaultAttributes = nameidFormat.getConstantAttributes();
			profileAttrs = nameidFormat.getProfileAttributes();
			authAttrs = nameidFormat.getAuthorizationAttributes();
		} else if (SAML2NameIdFormat.WINDOWS_DOMAIN_QUALIFIED_NAME.getName().equals(nameIDFormat)) {

			SAML2NameIdFormatWindowsTrustedSP nameidFormat = (SAML2NameIdFormatWindowsTrustedSP) spConfig.getNameIdFormatWindows();
			defaultAttributes = nameidFormat.getConstantAttributes();
			profileAttrs = nameidFormat.getProfileAttributes();
			authAttrs = nameidFormat.getAuthorizationAttributes();
		} else if (SAML2NameIdFormat.X509_SUBJECT_NAME.getName().equals(nameIDFormat)) {

			SAML2NameIdFormatX509TrustedSP nameidFormat = spConfig.getNameIdFormatX509();
			defaultAttributes = nameidFormat.getConstantAttributes();
			profileAttrs = nameidFormat.getProfileAttributes();
			authAttrs = nameidFormat.getAuthorizationAttributes();
		} else {
			if (LOC.beDebug()) {
				LOC.debugT("Name ID format {0} which is requested by service provider {1} is not supported", new Object[] {
						nameIDFormat, spConfig.getName() });
			}
		}

		if (LOC.beDebug()) {
			LOC.debugT(
					"Default attributes for name ID format: {0} returned from trusted service provider {1}:\n{2}",
					new Object[] { nameIDFormat, spConfig.getName(),
							defaultAttributes });
		}

		if (LOC.beDebug()) {
			LOC.debugT(
					"User-based attributes for name ID format: {0} returned from trusted service provider {1}:\n{2}",
					new Object[] { nameIDFormat, spConfig.getName(), profileAttrs });
		}

		if (LOC.beDebug()) {
			LOC.debugT(
					"Authorization-based attributes for name ID format: {0}  returned from trusted service provider {1}:\n{2}",
					new Object[] { nameIDFormat, spConfig.getName(), authAttrs });
		}

		// Null lists from the settings are skipped, so the caller's lists are never replaced, only
		// appended to.
		if (defaultAttributes != null) {
			defaultAttrsByRef.addAll(defaultAttributes);
		}
		if (profileAttrs != null) {
			profileAttrsByRef.addAll(profileAttrs);
		}
		if (authAttrs != null) {
			authAttrsByRef.addAll(authAttrs);
		}

	}

	/**
	 * Evaluates all of the configuration's conditions against the subject. On a match, it asks one
	 * reader per user attribute to build a SAML2Attribute, passing the same condition list to each
	 * reader.
	 */
	private List<SAML2Attribute> readAttributes(IAttributeConfiguration attributeConfig, ISubject user,
			boolean readEmptyAttributes) {
		List<SAML2Attribute> result = null;

		List<ICondition> conditions = createConditions(attributeConfig.getConditionDescriptors());
		// match returns true for a null or empty list, so configurations without descriptors, such
		// as constant and profile attributes, always pass.
		if (match(conditions, user)) {
			List<IUserAttribute> userAttributes = attributeConfig.getUserAttributes();
			if (userAttributes != null) {
				result = new ArrayList<SAML2Attribute>(userAttributes.size());
				List<IAttributeReader> readers = createReaders(userAttributes, conditions);
				for (IAttributeReader next : readers) {
					SAML2Attribute nextAttribute = next.createSAML2Attribute(user, conditions);
					if (LOC.beInfo()) {
						try {
							List<Object> attributeValues = nextAttribute.getAttributeValues();
							if (attributeValues != null && attributeValues.size() > 0) {
								LOC.infoT(IdPResourceAccessor
										.getTraceMessage("trc.service.attribute.created_assertion_att"), new Object[] {
										nextAttribute.getName(), nextAttribute.getAttributeValues(), user.getDisplayName() });
							} else {
								LOC.infoT(IdPResourceAccessor
										.getTraceMessage("trc.service.attribute.skipped_assertion_att"), new Object[] {
										nextAttribute.getName(), nextAttribute.getAttributeValues(), user.getDisplayName() });
							}
						} catch (Exception e) {
							if (LOC.beDebug()) {
								LOC.traceThrowableT(Severity.DEBUG, "Failed to retrieve a subject's display name", e);
							}
						}
					}

					// Example: when empty attributes are not wanted, values [null, "x"] keep the
					// attribute, while [null] or [] drop it. The break ensures an attribute is
					// added only once, however many non-null values it has.
					if (readEmptyAttributes) {
						result.add(nextAttribute);
					} else {
						List<Object> attributeValues = nextAttribute.getAttributeValues();
						if (attributeValues != null && attributeValues.size() > 0) {
							for (Object object : attributeValues) {
								if (object != null) {
									result.add(nextAttribute);
									break;
								}
							}
						}
					}
				}
			}
		}

		// An empty list is turned into null, so the caller sees the same null for "nothing kept"
		// as for "conditions not met".
		if (result != null && result.isEmpty()) {
			return null;
		}
		return result;
	}

	/**
	 * Null descriptors give null, which match treats as no conditions. A descriptor for which the
	 * factory returns null is dropped, so it never blocks a match.
	 */
	private List<ICondition> createConditions(List<IConditionDescriptor> descriptors) {
		List<ICondition> result = null;
		if (descriptors != null) {
			result = new ArrayList<ICondition>(descriptors.size());
			for (IConditionDescriptor next : descriptors) {
				ICondition nextCondition = _conditionFactory.createCondition(next);
				if (nextCondition != null) {
					result.add(nextCondition);
				}
			}
		}
		return result;
	}

	/**
	 * All conditions must hold (AND); the loop stops at the first condition the subject fails.
	 */
	private boolean match(List<ICondition> conditions, ISubject user) {
		boolean result = true;
		if (conditions != null) {
			for (ICondition next : conditions) {
				if (!next.isMatch(user)) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * A user attribute for which the factory returns no reader is skipped, so it adds nothing to
	 * the statement.
	 */
	private List<IAttributeReader> createReaders(List<IUserAttribute> userAttributes, List<ICondition> conditions) {
		List<IAttributeReader> result = null;
		if (userAttributes != null) {
			result = new ArrayList<IAttributeReader>(userAttributes.size());
			for (IUserAttribute next : userAttributes) {
				IAttributeReader nextReader = _attributeReaderFactory.createIAttributeReader(next, conditions);
				if (nextReader != null) {
					result.add(nextReader);
				}
			}
		}
		return result;
	}
	
	/**
	 * Copies the name, name format, friendly name, values and extra XML attributes of each
	 * external attribute. A SAML2Exception drops only that attribute with a warning. Other
	 * exceptions propagate to the supplier loop, which drops all of that supplier's attributes. A
	 * null collection gives an empty list.
	 */
	private List<SAML2Attribute> convertToSAML2Attributes(Collection<SAML2ExternalAttribute> extAttributes) {
    	List<SAML2Attribute> attributes = new ArrayList<SAML2Attribute>();
    	if (extAttributes != null) {
    		for (SAML2ExternalAttribute extAttribute : extAttributes) {
				try {
					SAML2Attribute attribute = SAML2DataFactory.getInstance().createSAML2Attribute(extAttribute.getName());
					attribute.setNameFormat(extAttribute.getNameFormat());
					attribute.setFriendlyName(extAttribute.getFriendlyName());
					attribute.setAttributeValues(extAttribute.getAttributeValues());
					Map<QName, String> otherXMLAttributes = extAttribute.getOtherXMLAttributes();
					if (otherXMLAttributes != null) {
						// The extra XML attributes are added in the key iteration order of the
						// supplier's map.
						for (QName qName : otherXMLAttributes.keySet()) {
							attribute.addOtherXMLAttribute(qName, otherXMLAttributes.get(qName));
						}
					}
					attributes.add(attribute);
				} catch (SAML2Exception e) {
					if (LOC.beWarning()) {
						LOC.traceThrowableT(Severity.WARNING, "Cannot convert SAML2ExternalAttribute with name \"{0}\" to SAML2Attribute", 
								new Object[] {extAttribute.getName()}, e);
					}					
				}
    		}
    	}
    	return attributes;
    }
}
