package com.sap.security.saml2.cfg.ljsadapters;

import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.io.File;

/**
 * The Class {@code SAML2LJSAdapters} represents the common functionality associated with provisioning
 * of SAML 2.0 services.
 */
public class SAML2LJSAdapters { 
	/**
	 * The location of the root configuration folder
	 */
	private final static String GLOBAL_CONFIGURATION_FOLDER = System.getProperty("sys.global.dir"); //$NON-NLS-1$

	/**
	 * The preferred location of the root configuration folder
	 */
	private final static String DEFAULT_CONFIGURATION_FOLDER  = new StringBuilder(System.getProperty("server.config.home", ".")) //$NON-NLS-1$ //$NON-NLS-2$
	        .append(File.separator).append("config_master").append(File.separator) //$NON-NLS-1$
	        .append("com.sap.security.saml2.cfg").toString(); //$NON-NLS-1$

	/**
	 * The fallback location of the root configuration folder
	 */
	private final static String ALTERNATIVE_CONFIGURATION_FOLDER  = new StringBuilder(System.getProperty("server.config.home", ".")) //$NON-NLS-1$ //$NON-NLS-2$
	        .append(File.separator).append("configuration").append(File.separator) //$NON-NLS-1$
	        .append("com.sap.security.auth.integration.ljs").toString(); //$NON-NLS-1$

	/**
	 * The real configuration folder after analysis.
	 */
	private static File configuration = null;

	/* initializes the configuration file */
	static {
		File folder = null;
		// An explicit, non-blank sys.global.dir always wins and is never replaced by the
		// fallbacks, even when it does not exist.
		if (GLOBAL_CONFIGURATION_FOLDER != null && GLOBAL_CONFIGURATION_FOLDER.trim().length() > 0) {
			folder = new File(GLOBAL_CONFIGURATION_FOLDER);
		} else {
			folder = new File(DEFAULT_CONFIGURATION_FOLDER);
			// The alternative folder is tried only when the preferred one is missing or is not a
			// directory; it too is accepted only if it exists.
			if (!folder.exists() || !folder.isDirectory()) {
				folder = new File(ALTERNATIVE_CONFIGURATION_FOLDER);
			}
		}
		// The check runs once at class load; a folder created later is not picked up, and
		// configuration stays null until restart.
		if (folder.exists() && folder.isDirectory()) {
			configuration = folder;
		}
	}
	
	/**
	 * Obtains the global configuration folder
	 * 
	 * @return the configuration folder
	 * @throws CfgStorageException
	 *             if the configuration folder is not set
	 */
	public static File getConfigurationRoot() throws CfgStorageException {
		// The message always names sys.global.dir, which is null when the failure came from the
		// two fallback folders.
		if (configuration == null) {
			throw new CfgStorageException("SAML 2 configuration directory (set to \"" + //$NON-NLS-1$
					GLOBAL_CONFIGURATION_FOLDER + "\") is incorrect! Use system property \"sys.global.dir\" to specify it the correct one!"); //$NON-NLS-1$
		}
		return configuration;
	}
}
