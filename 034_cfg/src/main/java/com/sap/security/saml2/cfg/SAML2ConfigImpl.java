/*
 * Represents one stored SAML2 configuration, kept under a config path with the property sheet
 * "additional_config", that groups four sub-configurations: local providers, trusted IdPs, trusted
 * SPs and policies, each built with this object as its parent. One constructor loads an existing
 * entry and takes the name from its stored "name" property; the other creates a new entry, writes
 * the given name into it, and only then builds the sub-configurations. Lookups by name or by id
 * query both the trusted SP and the trusted IdP collections and prefer the SP when both match.
 * destroy hands cleanup down to the four sub-configurations.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2LocalProvidersConfig;
import com.sap.security.saml2.cfg.interfaces.SAML2PoliciesConfig;
import com.sap.security.saml2.cfg.interfaces.SAML2TrustedIdPsConfig;
import com.sap.security.saml2.cfg.interfaces.SAML2TrustedSPsConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataTrustedIdP;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataTrustedProvider;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataTrustedSP;
import com.sap.security.saml2.cfg.storage.CfgPropertySetter;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SAML2ConfigImpl extends SAML2CfgObject implements SAML2Config {
	
	private static final Logger logger = LoggerFactory.getLogger(SAML2ConfigImpl.class);
	
	/**
	 * Property sheet passed to the superclass by both constructors, so loaded and newly created
	 * configurations use the same sheet.
	 */
	static final String CFG_SHEET_NAME = "additional_config";
	
	private static final String KEY_NAME = "name";
	
	private SAML2LocalProvidersConfigImpl localProvidersConfiguration;
	private SAML2TrustedIdPsConfigImpl trustedIdPsConfiguration;
	private SAML2TrustedSPsConfigImpl trustedSPsConfiguration;
	private SAML2PoliciesConfigImpl policiesConfiguration;
	
	/**
	 * Read from storage when loading, or taken from the argument when creating; it is not re-read
	 * afterwards.
	 */
	private String name;
	private boolean isDefaultSAML2Config;

	/**
	 * Loads an existing configuration: the sub-configurations are built first, then the name is
	 * read from the stored "name" property with a null default.
	 */
	SAML2ConfigImpl(final String cfgPath, final boolean isDefaultSAML2Config) throws SAML2ConfigurationException {
		super(cfgPath, CFG_SHEET_NAME, true);
		this.isDefaultSAML2Config = isDefaultSAML2Config;
		initConfigurationObjects();
		name = getPropertyValue(KEY_NAME, null).getValue();
	}
	
	/**
	 * Creates a new configuration: createAndSetAnonymousSubCfg runs, the name is written and
	 * stored, and any exception in those steps is wrapped in a SAML2ConfigurationException that
	 * carries the name. The sub-configurations are built only after that write has succeeded.
	 */
	SAML2ConfigImpl(final String cfgPath, final String name) throws SAML2ConfigurationException {
		super(cfgPath, CFG_SHEET_NAME, true);
		this.name = name;
		this.isDefaultSAML2Config = false;
		
		try {
			createAndSetAnonymousSubCfg();
		
			final CfgPropertySetter propertySetter = getPropertySetter();
			propertySetter.setProperty(KEY_NAME, name);
			write(propertySetter);
		} catch(Exception e) {
			throw new SAML2ConfigurationException("Could not create additional SAML2 configuration with name: " + name, e);
		}
		
		initConfigurationObjects();
	}
	
	/**
	 * Each sub-configuration receives this object as its parent, and each call replaces all four
	 * fields with new instances.
	 */
	private void initConfigurationObjects() throws SAML2ConfigurationException {
		localProvidersConfiguration = new SAML2LocalProvidersConfigImpl(this);
		trustedIdPsConfiguration = new SAML2TrustedIdPsConfigImpl(this);
		trustedSPsConfiguration = new SAML2TrustedSPsConfigImpl(this);
		policiesConfiguration = new SAML2PoliciesConfigImpl(this);
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public boolean isDefaultSAML2Config() {
		return isDefaultSAML2Config;
	}
	
	/**
	 * Destroys, in order, local providers, trusted IdPs, trusted SPs and policies, skipping any
	 * field that is still null.
	 */
	void destroy() {
		if(localProvidersConfiguration != null) localProvidersConfiguration.destroy();
		if(trustedIdPsConfiguration != null) trustedIdPsConfiguration.destroy();
		if(trustedSPsConfiguration != null) trustedSPsConfiguration.destroy();
		if(policiesConfiguration != null) policiesConfiguration.destroy();
	}

	@Override
	public SAML2LocalProvidersConfig getLocalProvidersConfiguration() {
		return localProvidersConfiguration;
	}

	@Override
	public SAML2TrustedIdPsConfig getTrustedIdPsConfiguration() {
		return trustedIdPsConfiguration;
	}

	@Override
	public SAML2TrustedSPsConfig getTrustedSPsConfiguration() {
		return trustedSPsConfiguration;
	}

	@Override
	public SAML2PoliciesConfig getPoliciesConfiguration() {
		return policiesConfiguration;
	}

	/**
	 * Both lookups always run and the SP is checked first. If name "X" exists as both an SP and an
	 * IdP, a warning is logged and the SP is returned. If it matches neither, null is returned.
	 */
	@Override
	public SAML2TrustedProvider getTrustedProvider(final String name) {
		final SAML2TrustedSP trustedSP = getTrustedSPsConfiguration().getTrustedSP(name);
		final SAML2TrustedIdP trustedIdP = getTrustedIdPsConfiguration().getTrustedIdP(name);
		
		if(trustedSP != null && trustedIdP != null) {
			if(logger.isWarnEnabled()) {
				logger.warn("Found both trusted SP and trusted IdP with the specified name: {}. Will be returned the trusted SP.", name);
			}
			
			return trustedSP;
		}
		
		if(trustedSP != null) {
			if(logger.isDebugEnabled()) {
				logger.debug("Found trusted SP with the specified name: {}", name);
			}
			return trustedSP;
		}
		
		if(trustedIdP != null) {
			if(logger.isDebugEnabled()) {
				logger.debug("Found trusted IdP with the specified name: {}", name);
			}
			return trustedIdP;
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug("Neither trusted SP nor trusted IdP has been found with the specified name: {}", name);
		}
		
		return null;
	}
	
	/**
	 * Resolves by byte-array id with the same precedence as the name lookup: SP over IdP, and null
	 * when neither matches.
	 */
	@Override
	public SAML2TrustedProvider getTrustedProviderByID(final byte[] id) {
		final SAML2TrustedSP trustedSP = getTrustedSPsConfiguration().getTrustedSPByID(id);
		final SAML2TrustedIdP trustedIdP = getTrustedIdPsConfiguration().getTrustedIdPByID(id);
		
		if(trustedSP != null && trustedIdP != null) {
			if(logger.isWarnEnabled()) {
				logger.warn("Found both trusted SP and trusted IdP with the specified id: {}. Will be returned the trusted SP.", id);
			}
			
			return trustedSP;
		}
		
		if(trustedSP != null) {
			if(logger.isDebugEnabled()) {
				logger.debug("Found trusted SP with the specified id: {}", id);
			}
			return trustedSP;
		}
		
		if(trustedIdP != null) {
			if(logger.isDebugEnabled()) {
				logger.debug("Found trusted IdP with the specified id: {}", id);
			}
			return trustedIdP;
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug("Neither trusted SP nor trusted IdP has been found with the specified id: {}", id);
		}
		
		return null;
	}
	
	/**
	 * A null list is a no-op. Each element is routed by its runtime type to the SP or IdP
	 * collection. Any exception from a create call propagates, and later elements are not
	 * processed.
	 */
	@Override
	public void createTrustedProviders(final List<SAML2MetadataTrustedProvider> trustedProviders) throws SAML2ConfigurationException {
		if(trustedProviders == null) return;
		
		for(final SAML2MetadataTrustedProvider trustedProvider : trustedProviders) {
			if(trustedProvider instanceof SAML2MetadataTrustedSP) {
				getTrustedSPsConfiguration().createTrustedSP((SAML2MetadataTrustedSP) trustedProvider);
			} else if(trustedProvider instanceof SAML2MetadataTrustedIdP) {
				getTrustedIdPsConfiguration().createTrustedIdP((SAML2MetadataTrustedIdP) trustedProvider);
			} else {
				if(logger.isDebugEnabled()) {
					// Null elements fail both instanceof checks and reach this branch, so the
					// ternary avoids calling getClass on null.
					logger.debug("Unsupported metadata representation of the trusted provider: {}. Could be either: {} or {}.",
							trustedProvider != null ? trustedProvider.getClass() : null, SAML2MetadataTrustedSP.class, SAML2MetadataTrustedIdP.class);
				}
			}
		}
	}

}
