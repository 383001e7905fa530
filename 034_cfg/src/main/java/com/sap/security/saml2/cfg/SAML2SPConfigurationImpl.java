package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;

/**
 * Configuration provider for local service provider.
 *
 */
public class SAML2SPConfigurationImpl implements SAML2SPConfiguration {
	private SAML2Config saml2Config;

	/**
	 * This empty constructor creates the SAML2 configuration object and utilizes
	 * default SAML2 configuration.
	 *
	 * @deprecated {@link #SAML2SPConfigurationImpl(String)} is intended to be used
	 *             with the right SAML2 configuration name
	 */
	@Deprecated
	public SAML2SPConfigurationImpl() throws SAML2ConfigurationException {
		// Unlike the named constructor, this one checks neither for a null configuration nor
		// whether the service provider is enabled.
		saml2Config = SAML2CfgFactory.getSAML2GlobalConfig().getDefaultSAML2Configuration();
	}

	/**
	 * This constructor creates the SAML2 configuration object and utilizes
	 * particular SAML2 configuration
	 *
	 * @param saml2ConfigName The SAML2 configuration name
	 * @throws SAML2ConfigurationException if the configuration could not be loaded
	 *                                     or the local service provider is disabled
	 */
	public SAML2SPConfigurationImpl(String saml2ConfigName) throws SAML2ConfigurationException {
		// A null result for an unknown name is turned into a SAML2ConfigurationException below. It
		// is not passed on to the getters.
		saml2Config = SAML2CfgFactory.getSAML2GlobalConfig().getSAML2Configuration(saml2ConfigName);
		if (saml2Config == null) {
			throw new SAML2ConfigurationException("Service Provider could not load local service provider configuration.");
		}
		// Checked once at construction; later changes to the enabled flag are not re-checked by
		// the getters.
		boolean isSPEnabled = saml2Config.getLocalProvidersConfiguration().isServiceProviderEnabled();
		if (!isSPEnabled) {
			throw new SAML2ConfigurationException("Local Service Provider is disabled.");
		}
	}

	@Override
	public SAML2LocalSP getLocalSP() {
		return saml2Config.getLocalProvidersConfiguration().getLocalSP();
	}

	@Override
	public SAML2TrustedIdP getTrustedIdP(String name) {
		return saml2Config.getTrustedIdPsConfiguration().getTrustedIdP(name);
	}

	@Override
	public SAML2TrustedIdP getTrustedIdP(byte[] id) {
		// Looks up the IdP by its binary ID, as opposed to the name-based lookup above.
		return saml2Config.getTrustedIdPsConfiguration().getTrustedIdPByID(id);
	}

}
