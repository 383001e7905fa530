package com.sap.security.saml2.cfg.util;

import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.EncryptionAlgorithm;
import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.ResponseRequirementType;
import com.sap.security.saml2.cfg.enums.SAML2BindingDirection;
import com.sap.security.saml2.cfg.enums.SAML2IdPSelectionMode;
import com.sap.security.saml2.cfg.enums.SAML2OperationalMode;
import com.sap.security.saml2.cfg.enums.SignatureOption;

/**
 * The Constants for the IdP configuration subsystem.
 * 
 */
public interface CfgConstants {

	/** Separator for SAML2 configuration nodes in IdP/SP configuration tree. */
	String CFG_SEPARATOR = "/";

	/**
	 * Character set name used when configuration values are turned into or read from bytes.
	 */
	String ENCODING = "UTF-8";

	String UME_DEFAULT_NAMESPACE = "com.sap.security.core.usermanagement";
	/**
	 * Namespace used for user mapping entries, as distinct from the default user management
	 * namespace above.
	 */
	String USER_MAPPING_NAMESPACE = "$usermapping$";

	/**
	 * Endpoint paths relative to the server root; the IdP and SP each use their own set, so a path
	 * change must match what was published to partners.
	 */
	String ARTIFACT_RESOLUTION_RELATIVE_LOCATION = "/saml2/ars";
	String ASSERTION_CONSUMER_RELATIVE_LOCATION = "/saml2/sp/acs";
	String SINGLE_LOGOUT_RELATIVE_LOCATION_SP = "/saml2/sp/slo";
	String SINGLE_LOGOUT_SOAP_RELATIVE_LOCATION_SP = "/soap/saml2/sp/slo";
	String MANAGE_NAME_ID_RELATIVE_LOCATION_SP = "/saml2/sp/mni";
	String SINGLE_SIGN_ON_RELATIVE_LOCATION = "/saml2/idp/sso";
	String SINGLE_LOGOUT_RELATIVE_LOCATION_IdP = "/saml2/idp/slo";
	String MANAGE_NAME_ID_RELATIVE_LOCATION_IdP = "/saml2/idp/mni";

	/**
	 * Default artifact validity period; the shown code gives no unit.
	 */
	int DEFAULT_ARTIFACT_VALIDITY_PERIOD = 60;

	//default clock skew in seconds for a case time in AuthnConditions is not set
	int DEFAULT_CLOCK_SKEW = 120; 
	
	//default assertion validity in minutes before the time of response creation
	int DEFAULT_ASSERTION_VALIDITY_NOT_BEFORE = 5;

	//default assertion validity in minutes after the time of response creation
	int DEFAULT_ASSERTION_VALIDITY_NOT_AFTER = 10;

	//default issue instant validity in minutes before the time of response creation
	int DEFAULT_ISSUE_INSTANT_VALIDITY_NOT_BEFORE = 5;

	//default issue instant validity in minutes after the time of response creation
	int DEFAULT_ISSUE_INSTANT_VALIDITY_NOT_AFTER = 10;

	int DEFAULT_CDC_RELAXATION_LEVEL = 1;

	/**
	 * A negative value is used as the default for the CDC max age.
	 */
	int DEFAULT_CDC_MAX_AGE = -1;
	
	/**
	 * A negative value is used as the default relaxation level, unlike the CDC relaxation level of
	 * 1 above.
	 */
	int DEFAULT_RELAXATION_LEVEL = -1;

	//in seconds
	int DEFAULT_GLOBAL_SESSION_LIFETIME = 3600;
	String DEFAULT_TRUSTED_CA_VIEW_NAME = "TrustedCAs";

	/**
	 * String form of a boolean flag, compared against stored text values.
	 */
	String TRUE = "true";

	SAML2IdPSelectionMode DEFAULT_IDP_SELECTION_MODE = SAML2IdPSelectionMode.MANUAL;
	SignatureOption DEFAULT_SIGN_OR_REQUIRE_ASSERTIONS = SignatureOption.ALWAYS;
	SignatureOption DEFAULT_SIGN_OR_REQUIRE_AUTHN_REQUESTS = SignatureOption.ALWAYS;
	/**
	 * Authentication responses are not signed by default, while assertions and the other message
	 * kinds are always signed.
	 */
	SignatureOption DEFAULT_SIGN_OR_REQUIRE_AUTHN_RESPONSES = SignatureOption.NEVER;
	SignatureOption DEFAULT_SIGN_OR_REQUIRE_SLO_MESSAGES = SignatureOption.ALWAYS;
	SignatureOption DEFAULT_SIGN_OR_REQUIRE_ARS_MESSAGES = SignatureOption.ALWAYS;
	SignatureOption DEFAULT_SIGN_OR_REQUIRE_MNI_MESSAGES = SignatureOption.ALWAYS;
	EncryptionOption DEFAULT_AUTHN_RESPONSE_ENCRYPT_ELEMENTS = EncryptionOption.NONE;
	/**
	 * Encryption defaults for subjects and new IDs are kept as the strings "true" or "false", not
	 * as enum values.
	 */
	String DEFAULT_ENCRYPT_OR_REQUIRE_SLO_SUBJECT = "false";
	String DEFAULT_ENCRYPT_OR_REQUIRE_MNI_SUBJECT = "false";
	String DEFAULT_ENCRYPT_OR_REQUIRE_MNI_NEW_ID = "false";
	EncryptionAlgorithm DEFAULT_ENCRYPTION_ALGORITHM = EncryptionAlgorithm.AES_128;
	/**
	 * No operational mode is set by default, so code reading this value must handle null.
	 */
	SAML2OperationalMode DEFAULT_SAML2_OPERATIONAL_MODE = null;
	Integer DEFAULT_CONTROL_FLAG = Integer.valueOf(0);
	String DEFAULT_EMAIL_UME_ATTRIBUTE_NAME = "email";
	/**
	 * The email attribute lives in the default user management namespace.
	 */
	String DEFAULT_EMAIL_UME_ATTRIBUTE_NAMESPACE = UME_DEFAULT_NAMESPACE;
	SAML2BindingDirection DEFAULT_IDP_INITIATED_SLO_DIRECTION = SAML2BindingDirection.FRONT_CHANNEL;

	// Default artifact clean up timeout in minutes. 
	int DEFAULT_EXPIRED_ARTIFACTS_CLEAN_TIMEOUT = 5; 
	
	// Default assertion clean up timeout in minutes. 
	int DEFAULT_EXPIRED_ASSERTIONS_CLEAN_TIMEOUT = 5; 
	
	// Default IdP session clean up timeout in minutes. 
	int DEFAULT_EXPIRED_IDP_SESSIONS_CLEAN_TIMEOUT = 360; 

	// Default value for the obtaining timeout of the synchronization locks in seconds. 
	int DEFAULT_LOCK_OBTAINING_TIMEOUT = 30;

	// Default value, indicating whether the IdP should sign/verify the SAML2 responses.
	ResponseRequirementType DEFAULT_RESPONSE_REQUIREMENT_VALUE = ResponseRequirementType.IDP_DEFAULT;
               	
	// Default value for IdP-initiated proxying restrictions for the SP which is provided by the IdP
	int DEFAULT_SP_PROXY_COUNT_RESTRICTION = 1;

	// Default value for SP-initiated proxying restrictions of the IdP
	int DEFAULT_IDP_PROXY_COUNT_RESTRICTION = 1;
	
	// Default value for the rank of the "Password" authentication context
	int DEFAULT_RANK_PASSWORD = 10;

	// Default value for the rank of the "PasswordProtectedTransport" authentication context
	int DEFAULT_RANK_PASSWORD_PROTECTED_TRANSPORT = 20;

	// Default value for the rank of the "SAP Logon Ticket" authentication context
	int DEFAULT_RANK_SAP_LOGON_TICKET = 30;

	// Default value for the rank of the "Kerberos" authentication context
	int DEFAULT_RANK_KERBEROS = 40;

	// Default value for the rank of the "TLS Client" authentication context
	int DEFAULT_RANK_TLS_CLIENT = 50;
	
	// Default value for the digest algorithm param
	DigestAlgorithm DEFAULT_DIGEST = DigestAlgorithm.SHA256;

	
}
