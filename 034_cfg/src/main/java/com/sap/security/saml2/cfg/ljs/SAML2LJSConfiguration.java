package com.sap.security.saml2.cfg.ljs;

import com.sap.security.saml2.cfg.interfaces.services.SAML2CfgKeystoreService;
import com.sap.security.saml2.cfg.util.SAML2CfgServicesManager;
import com.sap.security.saml2.lib.common.exceptions.SAML2ServiceInstantiationException;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class {@code SAML2LJSConfiguration} represents the LJS configuration manager for SAML 2.0 module. This manager is
 * built on LJS principles to respond to various configuration events
 */
public class SAML2LJSConfiguration implements ManagedService {

	/**
	 * The class's logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger(SAML2LJSConfiguration.class);

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.service.cm.ManagedService#updated(java.util.Dictionary)
	 */
	public synchronized void updated(Dictionary properties) throws ConfigurationException {
		// Called with the new properties, but they are never read; every update only drops cached
		// keystores so the next access reloads them from disk. The method is synchronized, so
		// overlapping updates refresh one at a time.
		try {
			/* obtain cached configuration services */
			SAML2CfgKeystoreService cfgKeystoreService = SAML2CfgServicesManager.getInstance()
					.getCfgKeystoreServiceInstance();
			/* refresh all cached resources of the cfg interface */
			cfgKeystoreService.refresh();
		} catch (SAML2ServiceInstantiationException e) {
			/* failed to obtain services - can't notify them */
			if (logger.isDebugEnabled()) {
				// The warning is only written when debug logging is on, so at normal levels a
				// missing keystore service passes silently and the cache stays as it was.
				logger.warn("The service is not available. The bundle providing the service is unavailable or not started yet:\n", e);
			}
		}
	}
}
