package com.sap.security.saml2.cfg.security;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.util.SAML2CfgServicesManager;
import com.sap.security.saml2.lib.common.exceptions.SAML2ServiceInstantiationException;

/**
 * Singleton class to check the security permissions for the saml2 configuration object.
 * 
 */
public class SAML2CfgSecurityManager {

	/**
	 * Instance of the SAML2 configuration security manager.
	 */
	private final static SAML2CfgSecurityManager INSTANCE = new SAML2CfgSecurityManager();

	/**
	 * Returns the only instance of the SAML2 configuration security manager.
	 * 
	 * @return the only instance of the SAML2 configuration security manager
	 * @throws SAML2ConfigurationException
	 */
	public static SAML2CfgSecurityManager getInstance() throws SAML2ConfigurationException {
		// The instance is built eagerly during class initialization, so this never creates one and
		// never throws, though the signature allows it.
		return INSTANCE;
	}

	/**
	 * Hidden default constructor.
	 */
	private SAML2CfgSecurityManager() {
	}

	/**
	 * Checks if reading of SAML2 configuration is allowed with current permissions.
	 * 
	 * @throws SAML2ConfigurationException
	 *             if security check fails
	 */
	public void checkReadPermission() throws SAML2ConfigurationException {
		try {
			// The check is handed to whatever checker the services manager supplies; a denial
			// surfaces from that checker, and only a failure to obtain the checker is wrapped
			// here.
			SAML2CfgServicesManager.getInstance().getCfgSecurityCheckerInstance().checkReadPermission();
		} catch (SAML2ServiceInstantiationException e) {
			// Failing to obtain the checker is reported as a configuration error rather than as a
			// permission pass, so reading is never allowed by default.
			throw new SAML2ConfigurationException("Permissions to reading SAML2 configuration could not be checked.", e);
		}
	}

	/**
	 * Checks if writing of SAML2 configuration is allowed with current permissions.
	 * 
	 * @throws SAML2ConfigurationException
	 *             if security check fails
	 */
	public void checkWritePermission() throws SAML2ConfigurationException {
		try {
			// Same delegation as the read check, with the write call on the supplied checker.
			SAML2CfgServicesManager.getInstance().getCfgSecurityCheckerInstance().checkWritePermission();
		} catch (SAML2ServiceInstantiationException e) {
			// As with reads, a checker that cannot be obtained blocks the write with a
			// configuration error.
			throw new SAML2ConfigurationException("Permissions to writing SAML2 configuration could not be checked.", e);
		}
	}

}
