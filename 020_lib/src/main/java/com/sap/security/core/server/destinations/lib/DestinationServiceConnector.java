package com.sap.security.core.server.destinations.lib;

import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.security.core.server.securestorage.SecureStorageObject;
import com.sap.security.core.server.securestorage.SecureStorageRuntimeInterface;
import com.sap.security.core.server.securestorage.SecureStorageServiceFrame;
import com.sap.security.core.server.securestorage.remote.RemoteSecureStorageClientContextInterface;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.InitialContext;

/**
 * Keeps destinations in the configuration manager: below the root configuration
 * "destinations", one sub configuration per storage context, and in it one sub configuration per
 * destination whose config entries are the destination's properties. The properties named secure
 * are kept apart, in the sub configuration "secure" of the destination, encrypted by the secure
 * storage service (its client "destinations"); without that service they are not stored.
 * Every change is committed at once.
 */
public class DestinationServiceConnector {

	static final String ROOT = "destinations";
	static final String SECURE = "secure";
	static final String SECURE_STORAGE_CLIENT = "destinations";

	/**
	 * All connectors of the server share the one root configuration, which a handler locks while it
	 * writes; their calls therefore run one after another.
	 */
	private static final Object LOCK = new Object();

	private final ConfigurationHandler handler;
	private final String context;
	private final Set secureProperties;
	private RemoteSecureStorageClientContextInterface secureStorage;

	public DestinationServiceConnector(ConfigurationHandler handler, String context, Set secureProperties) throws ConfigurationException {
		this.handler = handler;
		this.context = context;
		this.secureProperties = secureProperties;
		// Makes sure the root and this context exist before any other call. openContext(true)
		// creates and commits what is missing.
		synchronized (LOCK) {
			Configuration root = openContext(true);
			try {
				handler.commit();
			} finally {
				handler.closeConfiguration(root);
			}
		}
	}

	/**
	 * Stores a new destination; one with this name must not exist.
	 */
	public void add(String name, Properties p) throws ConfigurationException {
		synchronized (LOCK) {
			Configuration contextConfig = openContext(true);
			try {
				// On any failure the rollback below drops the half-written destination, so a
				// destination is never stored in part.
				Configuration dst = contextConfig.createSubConfiguration(key(name));
				write(dst, p);
				handler.commit();
			} catch (ConfigurationException e) {
				handler.rollback();
				throw e;
			} finally {
				handler.closeConfiguration(contextConfig);
			}
		}
	}

	/**
	 * Replaces all properties of an existing destination.
	 */
	public void update(String name, Properties p) throws ConfigurationException {
		synchronized (LOCK) {
			Configuration contextConfig = openContext(true);
			try {
				Configuration dst = contextConfig.getSubConfiguration(key(name));
				// Old entries and the secure sub configuration are deleted first. write() creates
				// SECURE anew, and a property left out of p must disappear.
				dst.deleteAllConfigEntries();
				dst.deleteAllSubConfigurations();
				write(dst, p);
				handler.commit();
			} catch (ConfigurationException e) {
				handler.rollback();
				throw e;
			} finally {
				handler.closeConfiguration(contextConfig);
			}
		}
	}

	/**
	 * The configuration name of a destination: a name may hold '/' (a deployed proxy's destination
	 * "vendor/application/proxy/port"), which configuration names cannot.
	 */
	private static String key(String name) {
		// '%' is escaped first so that a literal "%2F" in a name stays apart from an escaped '/'.
		// For example, "a/b" gives "a%2Fb" and "a%2Fb" gives "a%252Fb".
		return name.replace("%", "%25").replace("/", "%2F");
	}

	public String[] list() throws ConfigurationException {
		synchronized (LOCK) {
			Configuration contextConfig = openContext(false);
			try {
				String[] names = contextConfig.getAllSubConfigurationNames();
				for (int i = 0; i < names.length; i++) {
					// Undoes key() in reverse order, "%2F" before "%25". So "a%252Fb" gives back
					// "a%2Fb" and not "a/b".
					names[i] = names[i].replace("%2F", "/").replace("%25", "%");
				}
				return names;
			} finally {
				handler.closeConfiguration(contextConfig);
			}
		}
	}

	/**
	 * @return the properties of the destination, or null if there is none of this name.
	 */
	public Properties get(String name) throws ConfigurationException {
		synchronized (LOCK) {
			Configuration contextConfig = openContext(false);
			try {
				// An unknown name gives null here, not an exception.
				if (!contextConfig.existsSubConfiguration(key(name))) {
					return null;
				}
				Configuration dst = contextConfig.getSubConfiguration(key(name));
				Properties p = new Properties();
				read(dst, p);
				// A destination with no secure properties has no SECURE sub configuration. Secure
				// values are put last, so they win over a plain entry of the same name.
				if (dst.existsSubConfiguration(SECURE)) {
					Map entries = dst.getSubConfiguration(SECURE).getAllConfigEntries();
					for (Iterator i = entries.entrySet().iterator(); i.hasNext();) {
						Map.Entry e = (Map.Entry) i.next();
						p.put(e.getKey(), decrypt((SecureStorageObject) e.getValue()));
					}
				}
				return p;
			} finally {
				handler.closeConfiguration(contextConfig);
			}
		}
	}

	public void remove(String name) throws ConfigurationException {
		synchronized (LOCK) {
			Configuration contextConfig = openContext(true);
			try {
				contextConfig.deleteSubConfigurations(new String[] {key(name)});
				handler.commit();
			} catch (ConfigurationException e) {
				handler.rollback();
				throw e;
			} finally {
				handler.closeConfiguration(contextConfig);
			}
		}
	}

	/**
	 * Opens the configuration of this context, creating the root and the context when writing.
	 * Reading a context that was never written gives the (then created) empty one.
	 */
	private Configuration openContext(boolean write) throws ConfigurationException {
		String path = ROOT + "/" + context;
		if (!write) {
			try {
				return handler.openConfiguration(path, Configuration.READ_ACCESS);
			} catch (NameNotFoundException e) {
				// A context that is missing is created and committed even when reading. So list()
				// on a new context gives an empty array.
				return openContext(true);
			}
		}
		Configuration root;
		try {
			root = handler.openConfiguration(ROOT, Configuration.WRITE_ACCESS);
		} catch (NameNotFoundException e) {
			// The first write on this server creates the root.
			root = handler.createRootConfiguration(ROOT);
		}
		try {
			if (!root.existsSubConfiguration(context)) {
				root.createSubConfiguration(context);
				// The new context is committed, and the root closed, before the context is opened
				// for writing below.
				handler.commit();
			}
		} finally {
			handler.closeConfiguration(root);
		}
		// The caller closes the returned configuration and commits or rolls back its own changes.
		return handler.openConfiguration(path, Configuration.WRITE_ACCESS);
	}

	private void write(Configuration dst, Properties p) throws ConfigurationException {
		Configuration secure = null;
		for (Iterator i = p.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			String key = (String) e.getKey();
			// Only the listed names go to SECURE, encrypted; all others are stored as given.
			// SECURE is created on the first secure value, so a destination without one has no
			// SECURE.
			if (secureProperties.contains(key)) {
				if (secure == null) {
					secure = dst.createSubConfiguration(SECURE);
				}
				// Values of secure properties must be Strings.
				secure.addConfigEntry(key, encrypt((String) e.getValue()));
			} else {
				dst.addConfigEntry(key, e.getValue());
			}
		}
	}

	private void read(Configuration config, Properties p) throws ConfigurationException {
		Map entries = config.getAllConfigEntries();
		for (Iterator i = entries.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			// Values come back as strings, whatever type the entry was stored with.
			p.put(e.getKey(), String.valueOf(e.getValue()));
		}
	}

	private SecureStorageObject encrypt(String value) throws ConfigurationException {
		try {
			SecureStorageObject encrypted = getSecureStorage().encrypt(value);
			// A value the secure storage could not encrypt is refused rather than stored.
			if (!encrypted.isSecure()) {
				throw new ConfigurationException("The secure storage has no key to encrypt the secure destination properties");
			}
			return encrypted;
		} catch (ConfigurationException e) {
			throw e;
		} catch (Exception e) {
			throw new ConfigurationException("Cannot encrypt a secure destination property", e);
		}
	}

	private String decrypt(SecureStorageObject value) throws ConfigurationException {
		try {
			return (String) getSecureStorage().decrypt(value);
		} catch (ConfigurationException e) {
			throw e;
		} catch (Exception e) {
			throw new ConfigurationException("Cannot decrypt a secure destination property", e);
		}
	}

	private RemoteSecureStorageClientContextInterface getSecureStorage() throws ConfigurationException {
		// Looked up over JNDI on first use. After a failed lookup nothing is kept, so the next
		// call tries again.
		if (secureStorage == null) {
			try {
				SecureStorageRuntimeInterface service =
					(SecureStorageRuntimeInterface) new InitialContext().lookup(SecureStorageServiceFrame.JNDI_NAME);
				secureStorage = service.getSecureStorageClientContext(SECURE_STORAGE_CLIENT);
			} catch (Exception e) {
				throw new ConfigurationException("The secure storage service " + SecureStorageServiceFrame.JNDI_NAME
					+ " for the secure destination properties is not available", e);
			}
		}
		return secureStorage;
	}
}
