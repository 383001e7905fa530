/*
 * Collects the fallback values that the custom SAML2 configuration classes use when no explicit
 * value is set: relative endpoint paths, supported binding sets, validity periods, and signature
 * and encryption defaults. Several defaults are taken from CfgConstants rather than repeated, so
 * they follow any change made there. SAML2LocalIdPCustomImpl reads the binding sets, the IdP
 * relative locations, the assertion validity values and the session lifetime from here.
 */
package com.sap.security.saml2.cfg.custom;

import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.EncryptionAlgorithm;
import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.ResponseRequirementType;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2IdPSelectionMode;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.util.CfgConstants;

import java.util.HashSet;
import java.util.Set;

/**
 * This is a SAML 2.0 configuration constants interface.
 * 
 * Default "out of the box" values for configuration properties are defined here,
 * together with some constants used by the SAML2 custom configuration classes.
 */
public interface SAML2ConfigurationCustomConstants
{
	/**
	 * The five binding sets start empty and are shared by every user of the interface. A custom
	 * IdP without its own set returns these same instances, so adding to one changes the result
	 * for all such IdPs.
	 */
	public static final Set<SAML2Binding> SUPPORTED_BINDINGS_ARTIFACT_RESOLUTION = new HashSet<SAML2Binding>(0);

	public static final Set<SAML2Binding> SUPPORTED_BINDINGS_ASSERTION_CONSUMER = new HashSet<SAML2Binding>(0);

	public static final Set<SAML2Binding> SUPPORTED_BINDINGS_SINGLE_LOGOUT = new HashSet<SAML2Binding>(0);

	public static final Set<SAML2Binding> SUPPORTED_BINDINGS_SINGLE_SIGN_ON = new HashSet<SAML2Binding>(0);

	public static final Set<SAML2Binding> SUPPORTED_BINDINGS_MANAGE_NAME_ID = new HashSet<SAML2Binding>(0);

	public static final boolean DEFAULT_IS_PLAIN_HTTP_CONNECTIONS_ENABLED = true;

	public static final boolean DEFAULT_IS_TO_INCLUDE_CERTIFICATE_IN_XML_SIGNATURE = false;

	public static final boolean DEFAULT_IS_TO_SIGN_METADATA = false;

	public static final SAML2IdPSelectionMode DEFAULT_IDP_SELECTION_MODE = SAML2IdPSelectionMode.AUTOMATIC;

	public static final ResponseRequirementType DEFAULT_RESPONSE_REQUIREMENT_VALUE = ResponseRequirementType.ASSERTION_CONSUMER_URL;

	public static final SignatureOption DEFAULT_SIGN_OR_REQUIRE_AUTHN_REQUESTS = SignatureOption.NEVER;

	/**
	 * SAML2LocalIdPCustomImpl converts this to seconds, giving 60 * 60 = 3600 when no positive
	 * lifetime is set.
	 */
	public static final int DEFAULT_GLOBAL_SESSION_LIFETIME_IN_MINUTES = 60;

	/**
	 * These are relative paths, not full URLs. The IdP and SP variants of single logout and manage
	 * name ID differ only in the idp or sp path segment. The SOAP single logout path adds a
	 * leading soap segment.
	 */
	public static final String ARTIFACT_RESOLUTION_RELATIVE_LOCATION = "/saml2/ars"; //$NON-NLS-1$

	public static final String ASSERTION_CONSUMER_RELATIVE_LOCATION = "/saml2/sp/acs"; //$NON-NLS-1$

	public static final String SINGLE_LOGOUT_RELATIVE_LOCATION_SP = "/saml2/sp/slo"; //$NON-NLS-1$

	public static final String SINGLE_LOGOUT_SOAP_RELATIVE_LOCATION_SP = "/soap/saml2/sp/slo"; //$NON-NLS-1$

	public static final String SINGLE_LOGOUT_RELATIVE_LOCATION_IdP = "/saml2/idp/slo"; //$NON-NLS-1$

	public static final String MANAGE_NAME_ID_RELATIVE_LOCATION_SP = "/saml2/sp/mni"; //$NON-NLS-1$

	public static final String MANAGE_NAME_ID_RELATIVE_LOCATION_IdP = "/saml2/idp/mni"; //$NON-NLS-1$

	public static final String SINGLE_SIGN_ON_RELATIVE_LOCATION = "/saml2/idp/sso"; //$NON-NLS-1$

	public static final int DEFAULT_ARTIFACT_VALIDITY_PERIOD = 60;

	public static final int DEFAULT_RELAXATION_LEVEL = -1;

	public static final int DEFAULT_CLOCK_SKEW = 120;

	/**
	 * SAML2LocalIdPCustomImpl returns these as minutes when its own not-before or not-after value
	 * is zero or negative, giving 5 and 10.
	 */
	public static final int DEFAULT_ASSERTION_VALIDITY_NOT_BEFORE = 5;

	public static final int DEFAULT_ASSERTION_VALIDITY_NOT_AFTER = 10;

	public static final int DEFAULT_ISSUE_INSTANT_VALIDITY_NOT_BEFORE = 5;

	public static final int DEFAULT_ISSUE_INSTANT_VALIDITY_NOT_AFTER = 10;

	public static final SignatureOption DEFAULT_SIGN_OR_REQUIRE_ASSERTIONS = CfgConstants.DEFAULT_SIGN_OR_REQUIRE_ASSERTIONS;

	public static final SignatureOption DEFAULT_SIGN_OR_REQUIRE_AUTHN_RESPONSES = CfgConstants.DEFAULT_SIGN_OR_REQUIRE_AUTHN_RESPONSES;

	public static final SignatureOption DEFAULT_SIGN_OR_REQUIRE_SLO_MESSAGES = CfgConstants.DEFAULT_SIGN_OR_REQUIRE_SLO_MESSAGES;

	public static final SignatureOption DEFAULT_SIGN_OR_REQUIRE_ARS_MESSAGES = CfgConstants.DEFAULT_SIGN_OR_REQUIRE_ARS_MESSAGES;

	/**
	 * Boolean.parseBoolean("false") evaluates to false, so these three flags default to false.
	 */
	public static final boolean DEFAULT_ENCRYPT_OR_REQUIRE_SLO_SUBJECT = Boolean.parseBoolean("false"); //$NON-NLS-1$

	public static final EncryptionOption DEFAULT_AUTHN_RESPONSE_ENCRYPT_ELEMENTS = CfgConstants.DEFAULT_AUTHN_RESPONSE_ENCRYPT_ELEMENTS;

	public static final boolean DEFAULT_ENCRYPT_OR_REQUIRE_MNI_SUBJECT = Boolean.parseBoolean("false"); //$NON-NLS-1$

	public static final boolean DEFAULT_ENCRYPT_OR_REQUIRE_MNI_NEW_ID = Boolean.parseBoolean("false"); //$NON-NLS-1$

	public static final EncryptionAlgorithm DEFAULT_ENCRYPTION_ALGORITHM = CfgConstants.DEFAULT_ENCRYPTION_ALGORITHM;

	public static final int DEFAULT_SP_PROXY_COUNT_RESTRICTION = 1;

	public static final int DEFAULT_IDP_PROXY_COUNT_RESTRICTION = 1;

	public static final String DEFAULT_ORGANIZATION_LANGUAGE = "en"; //$NON-NLS-1$

	public static final DigestAlgorithm DEFAULT_SIGNATURE_ALGORITHM = CfgConstants.DEFAULT_DIGEST;
}
