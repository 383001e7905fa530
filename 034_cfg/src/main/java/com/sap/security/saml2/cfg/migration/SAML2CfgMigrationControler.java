/*
 * Brings the stored SAML2 configuration up to target version 1 by running numbered migration steps
 * that are loaded by class name. One shared instance reads the stored version from the global
 * settings. For each version above it, up to the target, it loads that step class, runs migrate,
 * and then writes that version number. Because the version is written after each step, a failure
 * leaves the stored version at the last completed step.
 */
package com.sap.security.saml2.cfg.migration;

import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2GlobalSettings;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableGlobalSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2CfgMigrationControler {
	/**
	 * The step number is appended to this name. For example, step 1 loads SAML2MigrationStep1,
	 * which must implement SAML2MigrationStep and have a no-argument constructor usable by
	 * newInstance.
	 */
	private static final String SAML2_MIGRATION_STEP_CLASS_NAME = "com.sap.security.saml2.cfg.migration.SAML2MigrationStep";
	private static final int TARGET_CONFIGURATION_VERSION = 1;
	private static final Logger logger = LoggerFactory.getLogger(SAML2CfgMigrationControler.class);
	private static final SAML2CfgMigrationControler INSTANCE = new SAML2CfgMigrationControler();

	private SAML2CfgMigrationControler() {
	}

	public static SAML2CfgMigrationControler getInstance() {
		return INSTANCE;
	}

	/**
	 * Migrates the SAML2 configuration if necessary.
	 * 
	 * @throws SAML2ConfigurationException
	 *             thrown if an error occurs
	 */
	public void migrateConfiguration() throws SAML2ConfigurationException {
		SAML2GlobalConfig globalConfig = SAML2CfgFactory.getSAML2GlobalConfig();
		SAML2GlobalSettings globalSettings = globalConfig.getGlobalSettings();
		int storedConfigurationVersion = globalSettings.getVersion();

		// A stored version equal to or above the target leaves the configuration unchanged.
		if (storedConfigurationVersion < TARGET_CONFIGURATION_VERSION) {
			if (logger.isInfoEnabled()) {
				logger.info("SAML2 configuration will be migrated from version: {} to version: {}",
						storedConfigurationVersion, TARGET_CONFIGURATION_VERSION);
			}
			// Steps run in ascending order, one per missing version. A stored version of 0 gives
			// exactly one pass, with i = 1.
			for (int i = storedConfigurationVersion + 1; i <= TARGET_CONFIGURATION_VERSION; i++) {
				try {
					SAML2MigrationStep migrationStep = (SAML2MigrationStep) Class
							.forName(new StringBuilder(SAML2_MIGRATION_STEP_CLASS_NAME).append(i).toString())
							.newInstance();
					migrationStep.migrate(globalConfig);
					SAML2ModifiableGlobalSettings modifiableGlobalSettings = globalSettings
							.getModifiableGlobalSettings();
					modifiableGlobalSettings.setVersion(i);
					modifiableGlobalSettings.write();
				} catch (Exception e) {
					throw new SAML2ConfigurationException(
							new StringBuilder("SAML2 configuration could not be migrated to version: ").append(i)
									.toString(),
							e);
				}
			}
		}
	}
}
