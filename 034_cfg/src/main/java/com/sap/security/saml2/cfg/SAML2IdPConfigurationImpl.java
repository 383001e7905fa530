/*
 * Gives the identity-provider side access to one SAML2 configuration. Each constructor resolves
 * that configuration through SAML2CfgFactory, either the default one or one picked by name. It
 * refuses to construct when the configuration is missing or its local IdP is disabled. After
 * construction, the getters hand lookups of the local IdP and trusted service providers to the
 * held configuration.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2IdPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;

public class SAML2IdPConfigurationImpl implements SAML2IdPConfiguration {

	/**
	 * Assigned once in a constructor, and it is non-null in any instance whose construction
	 * succeeded.
	 */
	private SAML2Config saml2Config;
	
	
	@Deprecated
	public SAML2IdPConfigurationImpl() throws SAML2ConfigurationException {
		// Uses the default configuration, not a named one, but applies the same two checks as the
		// named constructor.
		saml2Config = SAML2CfgFactory.getSAML2GlobalConfig().getDefaultSAML2Configuration();
		if(saml2Config == null) {
			throw new SAML2ConfigurationException("Identity Provider could not load default local idnetity provider configuration.");
		}
		boolean isIdPEnabled = saml2Config.getLocalProvidersConfiguration().isIdentityProviderEnabled();
		if(isIdPEnabled == false) {
			throw new SAML2ConfigurationException("Local default Identity Provider is disabled.");
		}
	}

	public SAML2IdPConfigurationImpl(String saml2ConfigName) throws SAML2ConfigurationException {
		saml2Config = SAML2CfgFactory.getSAML2GlobalConfig().getSAML2Configuration(saml2ConfigName);
		if(saml2Config == null) {
			throw new SAML2ConfigurationException("Identity Provider could not load local idnetity provider configuration.");
		}
		boolean isIdPEnabled = saml2Config.getLocalProvidersConfiguration().isIdentityProviderEnabled();
		// The enabled flag is checked only here, at construction; the getters do not check it
		// again.
		if(isIdPEnabled == false) {
			throw new SAML2ConfigurationException("Local Identity Provider is disabled.");
		}
	}
	@Override
	public SAML2LocalIdP getLocalIdP() {
		return saml2Config.getLocalProvidersConfiguration().getLocalIdP();
	}

	@Override
	public SAML2TrustedSP getTrustedSP(String name) {
		// Looks up a trusted service provider by name, while the overload below looks it up by a
		// byte ID through getTrustedSPByID.
		return saml2Config.getTrustedSPsConfiguration().getTrustedSP(name);
	}

	@Override
	public SAML2TrustedSP getTrustedSP(byte[] id) {
		return saml2Config.getTrustedSPsConfiguration().getTrustedSPByID(id);
	}

}
