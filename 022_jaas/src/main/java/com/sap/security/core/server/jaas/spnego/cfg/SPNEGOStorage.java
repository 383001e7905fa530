package com.sap.security.core.server.jaas.spnego.cfg;

import com.sap.engine.frame.ServiceContext;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.services.security.SecurityServerFrame;
import com.sap.tc.logging.Location;

import java.util.Map;

import javax.naming.Context;

/**
 * This class is a proxy for the Frame Configuration API.
 * <p>
 * All configurations are stored in the default subconfiguration under the root configuration.
 */
public class SPNEGOStorage {
	private static final Location LOCATION = Location.getLocation(SPNEGOStorage.class);

	/**
	 * Singleton instance.
	 */
	private static SPNEGOStorage storage = new SPNEGOStorage();

	/**
	 * Cache for the loaded configuration.
	 */
	private Map configuration;

	private Context ctx;
    
    
	/**
	 * Private default constructor. Initialization is not allowed, use {@link #getInstance()}
	 * method instead.
	 */
	private SPNEGOStorage() {
	}

	/**
	 * Returns the singleton instance of this class.
	 * 
	 * @return {@link SPNEGOStorage} - the singleton instance
	 */
	static SPNEGOStorage getInstance() {
		return storage;
	}

	/**
	 * Checks whether the root configuration exists.
	 * 
	 * @return true if the root configuration exists
	 * @throws ConfigurationException
	 */
	public boolean existRootConfiguration() throws ConfigurationException {
		// This calls the static handler getter, so it needs the security service context to be
		// available like every other storage access.
		return SPNEGOUtil.existRootConfiguration(getRealConfigurationHandler());
	}

	/**
	 * Saves the given configuration into storage, i.e. the configuration API.
	 * <p>
	 * 
	 * @param config -
	 *            the configuration to be saved
	 * @throws ConfigurationException
	 *             - in case the configuration could not be saved
	 */
	void saveConfiguration(final Map config) throws ConfigurationException {

		// 1. Obtain a ConfigurationHandler.
		ConfigurationHandler configHandler = getRealConfigurationHandler();
		// Stays false if any step throws, so the finally block closes the handler without the
		// success flag. The cache is updated only after savePropertySheet returns.
		boolean success = false;
		try {

			// 2. Get the root configuration (write access).
			Configuration rootCfg = SPNEGOUtil.getRootConfiguration(configHandler, 1);

			// 3. Construct the target cfg.
			Configuration defaultCfg = SPNEGOUtil.getDefaultSubconfiguration(rootCfg);
			// 4. Fill-in the actual property sheet values.
			SPNEGOUtil.savePropertySheet(defaultCfg, config);
			// 5. Cache the saved configuration.
			configuration = config;
			// 6. Flag success.
			success = true;
			LOCATION.debugT("SPNego configuration successfully saved: {0}", new Object[]{configuration});
		} finally {
			// 7. Cleanup
			SPNEGOUtil.close(configHandler, success);
		}
	}

	/**
	 * Returns a {@link Map} containing the saved configuration.
	 * <p>
	 * 
	 * @return - the saved configuration
	 * @throws ConfigurationException -
	 *             in case the configuration cannot be read from the configuration
	 */
	Map getConfiguration() throws ConfigurationException {
		// Every call re-reads from persistence and replaces the cache, so it never returns stale
		// data from an earlier save.
		readConfiguration();
		return configuration;
	}

	/**
	 * Reads the configuration from the configuration storage into the cache.
	 * <p>
	 * 
	 * @throws ConfigurationException -
	 *             in case the configuration cannot be read from the configuration persistency
	 */
	void readConfiguration() throws ConfigurationException {

		// 1. Obtain a ConfigurationHandler.
		ConfigurationHandler configHandler = getRealConfigurationHandler();
		// Read access (0) only, so close is always called with false.
		try {

			// 2. Get the root configuration (read access).
			Configuration rootCfg = SPNEGOUtil.getRootConfiguration(configHandler, 0);

			// 3. Construct the target cfg.
			Configuration defaultCfg = SPNEGOUtil.getDefaultSubconfiguration(rootCfg);

			// 4. Fill-in the actual property sheet values.
			configuration = SPNEGOUtil.readPropertySheet(defaultCfg);
			LOCATION.debugT("SPNego configuration successfully read: {0}", new Object[]{configuration});

		} finally {
			// 5. Cleanup
			SPNEGOUtil.close(configHandler, false);
		}
	}

	/**
	 * Gets a new {@link ConfigurationHandler} from the service context.
	 * <p>
	 * 
	 * @return {@link ConfigurationHandler} - the configuration handler
	 * @throws ConfigurationException -
	 *             if the configuration handler cannot be obtained.
	 */
	private static ConfigurationHandler getRealConfigurationHandler() throws ConfigurationException {
		// Each call obtains its own handler, so concurrent callers never close or commit a
		// handler that another caller is still using.
		return ((ServiceContext) SecurityServerFrame.getServiceContext())
				.getCoreContext().getConfigurationHandlerFactory().getConfigurationHandler();
	}

}
