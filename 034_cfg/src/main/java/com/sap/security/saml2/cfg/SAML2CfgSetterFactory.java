package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.interfaces.write.SAML2AffiliationSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2BackChannelSecurityPolicySetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2CfgAuthenticationContextSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2CfgUMEAttributeSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2EndpointSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ExtensionSupplierSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2IdPAuthenticationContextSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2MetadataSettingsSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2PolicyIdPCustomizedDataSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2RedirectApplicationConfigurationSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2AuthorizationAttributeTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2AuthorizationAttributeTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2ConstantAttributeTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2DefaultAttributeTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatEmailSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatEmailTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatEmailTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatKerberosTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatKerberosTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatPersistentTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatPersistentTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatTransientTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatTransientTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatUnspecifiedSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatUnspecifiedTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatUnspecifiedTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatWindowsSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatWindowsTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatWindowsTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatX509TrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatX509TrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2ProfileAttributeTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2ProfileAttributeTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2RuleEntrySetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2TemplateUserSetter;
import com.sap.security.saml2.cfg.nameidformat.SAML2AuthorizationAttributeTrustedIdPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2AuthorizationAttributeTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2ConstantAttributeTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2DefaultAttributeTrustedIdPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2IdentityFederationTrustedIdPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatEmailImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatEmailTrustedIdPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatEmailTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatKerberosTrustedIdPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatKerberosTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatPersistentTrustedIdPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatPersistentTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatTransientTrustedIdPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatTransientTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatUnspecifiedImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatUnspecifiedTrustedIdPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatUnspecifiedTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatWindowsImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatWindowsTrustedIdPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatWindowsTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatX509TrustedIdPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatX509TrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2ProfileAttributeTrustedIdPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2ProfileAttributeTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2RuleEntryImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2TemplateUserImpl;

/**
 * Single entry point for building new, empty configuration objects behind their setter interfaces.
 * Callers see only the setter type, so the concrete class behind any method can change without
 * touching callers.
 */
final public class SAML2CfgSetterFactory {
	
	/**
	 * Created eagerly during class initialization, so getInstance needs no locking and every
	 * caller gets the same factory.
	 */
	private static final SAML2CfgSetterFactory INSTANCE = new SAML2CfgSetterFactory();
	
	/**
	 * Private so that INSTANCE stays the only factory object. The factory keeps no state, and all
	 * shared behaviour lives in the objects it returns.
	 */
	private SAML2CfgSetterFactory() {};
	
	/**
	 * Get an instance
	 * @return Returns an instance of the {@link SAML2CfgSetterFactory}.
	 */
	public static SAML2CfgSetterFactory getInstance() {
		// Always the same object. The factory holds no fields, so sharing it between threads
		// cannot mix up results.
		return INSTANCE;
	}
	
	/**
	 * Create affiliation.
	 * @return See description of interface {@link SAML2AffiliationSetter}.
	 */
	public SAML2AffiliationSetter createSAML2Affiliation() {
		// Every create method returns a new object on each call. Two calls never share state, so
		// filling in one result does not affect another.
		return new SAML2AffiliationImpl();
	}
	
	/**
	 * Create identity provider policy authentication context
	 * @return See description of interface {@link SAML2IdPAuthenticationContextSetter}.
	 */
	public SAML2IdPAuthenticationContextSetter createSAML2IdPAuthenticationContext() {
		// The result is a fresh object built with its no-argument constructor, with nothing set.
		// Values stay unset until the caller fills them in through the setter interface.
		return new SAML2IdPAuthenticationContextImpl();
	}
	
	/**
	 * Create endpoint.
	 * @return See description of interface {@link SAML2EndpointSetter}.
	 */
	public SAML2EndpointSetter createSAML2Endpoint() {
		return new SAML2EndpointImpl();
	}
	
	/**
	 * Create TrustedIdP for Identity Federation
	 * @return See description of interface {@link SAML2IdentityFederationTrustedIdPSetter}.
	 */
	public SAML2IdentityFederationTrustedIdPSetter createSAML2IdentityFederationTrustedIdP() {
		// Identity federation has its own trusted IdP type, separate from the name ID format
		// entries below. Pick the method that matches the kind of entry being configured.
		return new SAML2IdentityFederationTrustedIdPImpl();
	}
	
	/**
	 * Create NameIdFormat Email.
	 * @return See description of interface {@link SAML2NameIdFormatEmailSetter}.
	 */
	public SAML2NameIdFormatEmailSetter createSAML2NameIdFormatEmail() {
		// The formats come in up to three variants: the base format, a trusted SP entry and a
		// trusted IdP entry. Email, unspecified and Windows have all three; Kerberos, X.509,
		// persistent and transient have only the trusted SP and trusted IdP variants.
		return new SAML2NameIdFormatEmailImpl();
	}
	
	/**
	 * Create TrustedSP for NameIdFormat Email.
	 * @return See description of interface {@link SAML2NameIdFormatEmailTrustedSPSetter}.
	 */
	public SAML2NameIdFormatEmailTrustedSPSetter createSAML2NameIdFormatEmailTrustedSP() {
		return new SAML2NameIdFormatEmailTrustedSPImpl();
	}
	
	/**
	 * Create trustedIdP for NameIdFormat Email.
	 * @return See description of interface {@link SAML2NameIdFormatEmailTrustedIdPSetter}.
	 */
	public SAML2NameIdFormatEmailTrustedIdPSetter createSAML2NameIdFormatEmailTrustedIdP() {
		return new SAML2NameIdFormatEmailTrustedIdPImpl();
	}
	
	/**
	 * Create trustedIdP for Kerberos.
	 * @return See description of interface {@link SAML2NameIdFormatKerberosTrustedIdPSetter}.
	 */
	public SAML2NameIdFormatKerberosTrustedIdPSetter createSAML2NameIdFormatKerberosTrustedIdP() {
		return new SAML2NameIdFormatKerberosTrustedIdPImpl();
	}
	
	/**
	 * Create trustedSP for Kerberos.
	 * @return See description of interface {@link SAML2NameIdFormatKerberosTrustedSPSetter}.
	 */
	public SAML2NameIdFormatKerberosTrustedSPSetter createSAML2NameIdFormatKerberosTrustedSP() {
		return new SAML2NameIdFormatKerberosTrustedSPImpl();
	}
	
	/**
	 * Create NameIdFormat unspecified.
	 * @return See description of interface {@link SAML2NameIdFormatUnspecifiedSetter}.
	 */
	public SAML2NameIdFormatUnspecifiedSetter createSAML2NameIdFormatUnspecified() {
		// Returns the base object for the unspecified format. The trusted SP and trusted IdP
		// variants below are separate types and are not interchangeable with it.
		return new SAML2NameIdFormatUnspecifiedImpl();
	}
	
	/**
	 * Create trustedSP for NameIdFormat unspecified.
	 * @return See description of interface {@link SAML2NameIdFormatUnspecifiedTrustedSPSetter}.
	 */
	public SAML2NameIdFormatUnspecifiedTrustedSPSetter createSAML2NameIdFormatUnspecifiedTrustedSP() {
		return new SAML2NameIdFormatUnspecifiedTrustedSPImpl();
	}
	
	/**
	 * Create trustedIdP for NameIdFormat unspecified.
	 * @return See description of interface {@link SAML2NameIdFormatUnspecifiedTrustedIdPSetter}.
	 */
	public SAML2NameIdFormatUnspecifiedTrustedIdPSetter createSAML2NameIdFormatUnspecifiedTrustedIdP() {
		return new SAML2NameIdFormatUnspecifiedTrustedIdPImpl();
	}
	
	/**
	 * Create NameIdFormat Windows.
	 * @return See description of interface {@link SAML2NameIdFormatWindowsSetter}.
	 */
	public SAML2NameIdFormatWindowsSetter createSAML2NameIdFormatWindows() {
		return new SAML2NameIdFormatWindowsImpl();
	}
	
	/**
	 * Create trustedSP for NameIdFormat Windows.
	 * @return See description of interface {@link SAML2NameIdFormatWindowsTrustedSPSetter}.
	 */
	public SAML2NameIdFormatWindowsTrustedSPSetter createSAML2NameIdFormatWindowsTrustedSP() {
		return new SAML2NameIdFormatWindowsTrustedSPImpl();
	}
	
	/**
	 * Create trustedIdP for NameIdFormat Windows.
	 * @return See description of interface {@link SAML2NameIdFormatWindowsTrustedIdPSetter}.
	 */
	public SAML2NameIdFormatWindowsTrustedIdPSetter createSAML2NameIdFormatWindowsTrustedIdP() {
		return new SAML2NameIdFormatWindowsTrustedIdPImpl();
	}
	
	/**
	 * Create trustedIdP for NameIdFormat X.509.
	 * @return See description of interface {@link SAML2NameIdFormatX509TrustedIdPSetter}.
	 */
	public SAML2NameIdFormatX509TrustedIdPSetter createSAML2NameIdFormatX509TrustedIdP() {
		// X.509 has no base format method in this factory, only the trusted IdP and trusted SP
		// variants.
		return new SAML2NameIdFormatX509TrustedIdPImpl();
	}
	
	/**
	 * Create trustedSP for NameIdFormat X.509.
	 * @return See description of interface {@link SAML2NameIdFormatX509TrustedSPSetter}.
	 */
	public SAML2NameIdFormatX509TrustedSPSetter createSAML2NameIdFormatX509TrustedSP() {
		return new SAML2NameIdFormatX509TrustedSPImpl();
	}
	
	/**
	 * Create trustedIdP for NameIdFormat persistent.
	 * @return See description of interface {@link SAML2NameIdFormatPersistentTrustedIdPSetter}.
	 */
	public SAML2NameIdFormatPersistentTrustedIdPSetter createSAML2NameIdFormatPersistentTrustedIdP() {
		// Persistent and transient also have only trusted IdP and trusted SP variants here.
		return new SAML2NameIdFormatPersistentTrustedIdPImpl();
	}
	
	/**
	 * Create trustedSP for NameIdFormat persistent.
	 * @return See description of interface{@link SAML2NameIdFormatPersistentTrustedSPSetter}.
	 */
	public SAML2NameIdFormatPersistentTrustedSPSetter createSAML2NameIdFormatPersistentTrustedSP() {
		return new SAML2NameIdFormatPersistentTrustedSPImpl();
	}
	
	/**
	 * Create trustedIdP for NameIdFormat transient.
	 * @return See description of interface {@link SAML2NameIdFormatTransientTrustedIdPSetter}.
	 */
	public SAML2NameIdFormatTransientTrustedIdPSetter createSAML2NameIdFormatTransientTrustedIdP() {
		return new SAML2NameIdFormatTransientTrustedIdPImpl();
	}
	
	/**
	 * Create trustedSP for NameIdFormat transient.
	 * @return See description of interface {@link SAML2NameIdFormatTransientTrustedSPSetter}.
	 */
	public SAML2NameIdFormatTransientTrustedSPSetter createSAML2NameIdFormatTransientTrustedSP() {
		return new SAML2NameIdFormatTransientTrustedSPImpl();
	}
	
	/**
	 * Create profile attribute trusted IdP.
	 * @return See description of interface {@link SAML2ProfileAttributeTrustedIdPSetter}.
	 */
	public SAML2ProfileAttributeTrustedIdPSetter createSAML2ProfileAttributeTrustedIdP() {
		// Profile attributes exist for both trusted IdP and trusted SP, while default attributes
		// exist for trusted IdP only.
		return new SAML2ProfileAttributeTrustedIdPImpl();
	}
	
	/**
	 * Create default attribute trusted IdP.
	 * @return See description of interface {@link SAML2DefaultAttributeTrustedIdPSetter}.
	 */
	public SAML2DefaultAttributeTrustedIdPSetter createSAML2DefaultAttributeTrustedIdP() {
		return new SAML2DefaultAttributeTrustedIdPImpl();
	}
	
	/**
	 * Create profile attribute trusted SP.
	 * @return See description of interface {@link SAML2ProfileAttributeTrustedSPSetter}.
	 */
	public SAML2ProfileAttributeTrustedSPSetter createSAML2ProfileAttributeTrustedSP() {
		return new SAML2ProfileAttributeTrustedSPImpl();
	}
	
	/**
	 * Create authorization attribute trusted IdP.
	 * @return See description of interface {@link SAML2AuthorizationAttributeTrustedIdPSetter}.
	 */
	public SAML2AuthorizationAttributeTrustedIdPSetter createSAML2AuthorizationAttributeTrustedIdP() {
		return new SAML2AuthorizationAttributeTrustedIdPImpl();
	}
	
	/**
	 * Create authorization attribute trusted SP.
	 * @return See description of interface {@link SAML2AuthorizationAttributeTrustedSPSetter}.
	 */
	public SAML2AuthorizationAttributeTrustedSPSetter createSAML2AuthorizationAttributeTrustedSP() {
		// Authorization attributes have one setter per side. Use the IdP or SP variant to match
		// the trust entry that will own the object.
		return new SAML2AuthorizationAttributeTrustedSPImpl();
	}
	
	/**
	 * Create rule entry.
	 * @return See description of interface {@link SAML2RuleEntrySetter}.
	 */
	public SAML2RuleEntrySetter createSAML2RuleEntry() {
		// A rule entry is a standalone element. Nothing here links it to a parent; the caller
		// attaches it wherever it is needed.
		return new SAML2RuleEntryImpl();
	}
	
	/**
	 * Create back channel security policy
	 * @return See description of interface {@link SAML2BackChannelSecurityPolicySetter}.
	 */
	public SAML2BackChannelSecurityPolicySetter createSAML2BackChannelSecurityPolicy() {
		return new SAML2BackChannelSecurityPolicyImpl();
	}
	
	/**
	 * Create SAML2 metadata settings
	 * @return See description of interface {@link SAML2MetadataSettingsSetter}.
	 */
	public SAML2MetadataSettingsSetter createSAML2MetadataSettings() {
		return new SAML2MetadataSettingsImpl();
	}
	
	/**
	 * Create SAML2 policy authentication context
	 * @return See description of interface {@link SAML2CfgAuthenticationContextSetter}.
	 */
	public SAML2CfgAuthenticationContextSetter createSAML2CfgAuthenticationContext() {
		return new SAML2CfgAuthenticationContextImpl();
	}
	
	/**
	 * Create SAML2 config UME attribute
	 * @return See description of interface {@link SAML2CfgUMEAttributeSetter}.
	 */
	public SAML2CfgUMEAttributeSetter createSAML2CfgUMEAttribute() {
		// The new UME attribute object has no parent and no storage path. The isCustom flag is
		// worked out only when the object is written, not here.
		return new SAML2CfgUMEAttributeImpl();
	}
	
	/**
	 * Create SAML2 template user 
	 * @return See description of interface {@link SAML2TemplateUserSetter}.
	 */
	public SAML2TemplateUserSetter createSAML2TemplateUser() {
		return new SAML2TemplateUserImpl();
	}
	
	/**
	 * Create SAML2 policy IdP customized data.
	 * @return See description of interface {@link SAML2PolicyIdPCustomizedDataSetter}.
	 */	
	public SAML2PolicyIdPCustomizedDataSetter createSAML2PolicyIdPCustomizedData() {
		return new SAML2PolicyIdPCustomizedDataImpl();
	}	
	
	/**
	 * Create SAML2 extension supplier descriptor.
	 * @return See description of interface {@link SAML2ExtensionSupplierSetter}.
	 */	
	public SAML2ExtensionSupplierSetter createSAML2ExtensionSupplierDescriptor() {
		// The method name says descriptor, the returned type is SAML2ExtensionSupplierSetter, and
		// the implementation is SAML2ExtensionSupplierDescriptorImpl.
		return new SAML2ExtensionSupplierDescriptorImpl();
	}		
	
	/**
	 * Create SAML2 constant attribute for trusted SP.
	 * @return See description of interface. {@link SAML2ConstantAttributeTrustedSPSetter}.
	 */
	public SAML2ConstantAttributeTrustedSPSetter createSAML2ConstantAttributeTrustedSP() {
		// Constant attributes exist for trusted SP only. There is no trusted IdP counterpart in
		// this factory.
		return new SAML2ConstantAttributeTrustedSPImpl();
	}
	
	/**
	 * Create SAML2 redirect application configuration.
	 * @return See description of interface {@link SAML2RedirectApplicationConfigurationSetter}.
	 */
	public SAML2RedirectApplicationConfigurationSetter createSAML2ApplicationConfiguration() {
		// The method name omits "Redirect", but it returns a redirect application configuration.
		return new SAML2RedirectApplicationConfigurationImpl();
	}
}
