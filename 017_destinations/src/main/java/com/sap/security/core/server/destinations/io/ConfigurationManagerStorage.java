/*
 * Stores destination property sets through a DestinationServiceConnector built over the engine's
 * configuration handler. init must run first: it reads the sub context name and a list of secure
 * property names from the init properties, then creates the connector that every other method
 * delegates to. Each data method turns a ConfigurationException into an IOException so callers
 * handle one failure type. get also reports a missing entry as an IOException instead of returning
 * null.
 */
package com.sap.security.core.server.destinations.io;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ServiceContext;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.exception.BaseException;
import com.sap.exception.io.SAPIOException;
import com.sap.security.core.server.destinations.lib.DestinationServiceConnector;
import com.sap.security.core.server.util0.IDMessage;
import com.sap.security.core.server.util0.LogUtil;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This implementation of StorageInterface class stores destinations in Configuration Adapter.
 */
public class ConfigurationManagerStorage implements StorageInterface {
    private static final Location LOCATION = Location.getLocation(ConfigurationManagerStorage.class);
    
    /**
     * Null until init runs, and every storage method dereferences it, so calling add, get or the
     * others before init throws a NullPointerException.
     */
    private DestinationServiceConnector _connector;
    
	/**
	 * Sub context of the configuration adapter. This property
	 * is taken from the init properties.
	 */
	String context = null;

	public void init(ApplicationServiceContext ctx, Properties initProperties) {
		String METHOD ="init()";

		try {
			LOCATION.entering(METHOD, new Object[] { initProperties });

			// Falls back to "Untitled" when storage.context is absent, so the connector always
			// gets a non-null context.
			context = initProperties.getProperty("storage.context", "Untitled");

			String secureProps = initProperties.getProperty("secure.properties", "");
			Set secureProperties = new HashSet();
			// For "pwd, user" the tokens are trimmed to "pwd" and "user". Consecutive commas yield
			// no empty token, and a missing setting leaves the set empty.
			StringTokenizer st = new StringTokenizer(secureProps, ",");
			while(st.hasMoreElements()) {
				String token = st.nextToken().trim();
				secureProperties.add(token);
			}
			// The cast requires the application context to also be a ServiceContext. The handler
			// is passed to the connector and not kept by this class.
			ConfigurationHandler handler = ((ServiceContext) ctx).getCoreContext().getConfigurationHandlerFactory().getConfigurationHandler();
      _connector = new DestinationServiceConnector(handler, context, secureProperties);
		} catch (ConfigurationException e) {
			// init declares no checked exception, so the failure is rethrown unchecked with the
			// stack trace text in its message, and _connector stays null.
			LogUtil.exitMethodWithException(LOCATION, METHOD, e);
			throw new RuntimeException("Error during initialization of ConfigurationManagerStorage" + ((BaseException)e).getStackTraceString());
		} finally {
			// Runs on success and on failure, pairing the entering trace above.
			LOCATION.exiting();
		}
	}

	public void add(String name, Properties p) throws IOException {
		try {
			_connector.add(name, p);
		} catch (ConfigurationException e) {
			throw new SAPIOException(LOCATION, e);
		}
	}

	public void update(String name, Properties p) throws IOException {
		try {
			_connector.update(name, p);
		} catch (ConfigurationException e) {
			throw new SAPIOException(LOCATION, e);
		}
	}

	public String[] list() throws IOException {
		try {
			return _connector.list();
		} catch (ConfigurationException e) {
			throw new SAPIOException(LOCATION, e);
		}
	}

	public Properties get(String name) throws IOException {
		try {
			Properties result = _connector.get(name);
			// A null from the connector means nothing is stored under that name. The message names
			// both the destination and the storage context.
			if (result == null) {
				IDMessage message = 
			    ConfigurationManagerStorageMessage.ID0100_ERROR_CONFIGURATION_MANAGER.create(name, context);
				throw new IOException(message.formatNonLocalized());
			}
		    return result;
		} catch (ConfigurationException e) {
			throw new SAPIOException(LOCATION, e);
		}
	}

	public void remove(String name) throws IOException {
		try {
			_connector.remove(name);
		} catch (ConfigurationException e) {
			throw new SAPIOException(LOCATION, e);
		}
	}

  /**
   * Reports true for every destination name without consulting the connector.
   */
  public boolean isStoredEncrypted(String destinationName) {
    return true;
  }

}
