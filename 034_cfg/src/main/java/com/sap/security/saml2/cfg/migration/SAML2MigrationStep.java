package com.sap.security.saml2.cfg.migration;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;

/**
 * Implementations are loaded by name as SAML2MigrationStep plus their version number and run in
 * ascending order.
 */
public interface SAML2MigrationStep {

	/**
	 * @return version that will be migrated to
	 */
	int getTargetVersion();

	/**
	 * Migrates the configuration to version getTargetVersion()
	 * 
	 * @param globalConfig
	 *            global SAML2 configuration
	 * @throws SAML2ConfigurationException
	 *             thrown if an error occurs
	 */
	void migrate(SAML2GlobalConfig globalConfig) throws SAML2ConfigurationException;

}
