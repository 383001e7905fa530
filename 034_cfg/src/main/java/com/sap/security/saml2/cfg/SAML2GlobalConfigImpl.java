/*
 * Keeps the node-wide SAML2 configuration state in memory: one default configuration, any number
 * of named additional configurations, and the global settings and external CDC writer and reader
 * objects. A lazily created singleton builds this state from storage, prepares the keystore views
 * the local providers name, and registers itself for storage changes under the
 * additional-configurations node. Later changes arrive through three paths: local create and
 * delete calls, storage change events for nodes created or deleted elsewhere, and a full import
 * that wipes and rebuilds everything while the other cluster nodes are notified. The three
 * additional-configuration maps are always updated together, under this object's lock.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2CfgDeletionReport;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2ExternalCDCReader;
import com.sap.security.saml2.cfg.interfaces.read.SAML2ExternalCDCWriter;
import com.sap.security.saml2.cfg.interfaces.read.SAML2GlobalSettings;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedProvider;
import com.sap.security.saml2.cfg.security.SAML2CfgSecurityManager;
import com.sap.security.saml2.cfg.storage.CfgChangeEvent;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.storage.StorageChangedListener;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SAML2GlobalConfigImpl extends SAML2CfgObject implements SAML2GlobalConfig, StorageChangedListener {

	private static final String DEFAULT_SAML2_CONFIG = "default";
	private static final String ADDITIONAL_SAML2_CONFIG = "additional";

	private static final Logger logger = LoggerFactory.getLogger(SAML2GlobalConfigImpl.class);

	/**
	 * Lazily created singleton; it stays null if construction throws, so the next getInstance call
	 * tries again.
	 */
	private static SAML2GlobalConfigImpl instance;

	private SAML2ConfigImpl defaultSAML2Configuration;

	/**
	 * Additional configurations keyed by their name; the default configuration is never stored
	 * here.
	 */
	private Map<String, SAML2Config> additionalSAML2Configurations = new HashMap<String, SAML2Config>();

	/**
	 * The same additional configurations keyed by storage path, which is what storage change
	 * events carry.
	 */
	private Map<String, SAML2ConfigImpl> updateableSAML2Configurations = new HashMap<String, SAML2ConfigImpl>();
	/**
	 * Reverse lookup from storage path to name, so a deletion event that only knows a path can
	 * also remove the by-name entry.
	 */
	private Map<String, String> saml2ConfigurationNames = new HashMap<String, String>();

	private SAML2GlobalSettingsImpl globalSettings;

	private SAML2ExternalCDCWriterImpl externalCDCWriterSettings;

	private SAML2ExternalCDCReaderImpl externalCDCReaderSettings;

	/**
	 * Any failure in initGlobalConfiguration, checked or unchecked, is logged and rethrown as
	 * SAML2ConfigurationException. In that case no instance is published.
	 */
	private SAML2GlobalConfigImpl() throws SAML2ConfigurationException {
		super();
		try {
			initGlobalConfiguration();
			// this node's management MBean, which the other nodes notify around a mass configuration;
			// without the engine's MBean server (standalone use) the configuration works alone
			try {
				SAML2CfgClusterNotificator.registerSAML2CfgManagementMBean();
			} catch (RuntimeException e) {
				logger.warn("SAML2 configuration MBean not registered: other cluster nodes cannot notify this one", e);
			}
		} catch (Exception e) {
			logger.error("Could not initialize SAML2 global configuration", e);
			throw new SAML2ConfigurationException("Could not initialize SAML2 global configuration", e);
		}
	}

	/**
	 * The unlocked null check skips the lock once the instance exists. The check is repeated
	 * inside the synchronized createInstance, so concurrent first callers build only one instance.
	 */
	static SAML2GlobalConfigImpl getInstance() throws SAML2ConfigurationException {
		if (instance == null) {
			createInstance();
		}
		return instance;
	}

	private static synchronized void createInstance() throws SAML2ConfigurationException {
		if (instance == null) {
			instance = new SAML2GlobalConfigImpl();
		}
	}

	/**
	 * Holding the lock across destroy and init means callers of the synchronized getters see
	 * either the old state or the fully reloaded one, never the cleared maps in between.
	 */
	public synchronized void refresh() throws SAML2ConfigurationException {

		if (logger.isInfoEnabled()) {
			logger.info("SAML2 configuration reload process is triggered");
		}

		destroyGlobalConfiguration();
		initGlobalConfiguration();

	}

	/**
	 * Replaces every in-memory object with a fresh one read from storage. Both the constructor and
	 * refresh call this, and so does the finally block of an import. A failing listener
	 * registration is only logged, so the node keeps working but will miss remote create and
	 * delete events until the next init.
	 */
	synchronized void initGlobalConfiguration() throws SAML2ConfigurationException {

		defaultSAML2Configuration = new SAML2ConfigImpl(DEFAULT_SAML2_CONFIG, true);

		globalSettings = new SAML2GlobalSettingsImpl();

		externalCDCWriterSettings = new SAML2ExternalCDCWriterImpl();

		externalCDCReaderSettings = new SAML2ExternalCDCReaderImpl();

		loadAllAdditionalSAML2Configurations();

		try {
			registerAsStorageListenerForSubPath(this, ADDITIONAL_SAML2_CONFIG);
		} catch (CfgStorageException e) {
			logger.error("Could not register storage listener for Global SAML2 configurations", e);
		}

		// A set is used so a view shared by several providers is prepared once. For example, if
		// the default uses view A for both keys and CAs and one additional configuration uses A
		// and B, the set is {A, B} and gives two prepare calls. Null names may enter the set;
		// prepareKeystoreViewForSAML2Usage skips them.
		Set<String> saml2KeystoreViews = new HashSet<String>();
		saml2KeystoreViews.add(defaultSAML2Configuration.getLocalProvidersConfiguration()
				.getLocalProvider().getKeyStoreViewName());
		saml2KeystoreViews.add(defaultSAML2Configuration.getLocalProvidersConfiguration()
				.getLocalProvider().getTrustedCAsViewName());

		for (SAML2Config saml2Config : additionalSAML2Configurations.values()) {
			saml2KeystoreViews.add(saml2Config.getLocalProvidersConfiguration().getLocalProvider()
					.getKeyStoreViewName());
			saml2KeystoreViews.add(saml2Config.getLocalProvidersConfiguration().getLocalProvider()
					.getTrustedCAsViewName());
		}

		for (String saml2KeystoreView : saml2KeystoreViews) {
			prepareKeystoreViewForSAML2Usage(saml2KeystoreView);
		}

	}

	/**
	 * Null or empty view names are ignored. The two try blocks are independent: failing to grant
	 * permissions does not stop the existence check and creation, and neither failure is thrown to
	 * the caller; each is only logged as a warning.
	 */
	private void prepareKeystoreViewForSAML2Usage(String keystoreView) {
		if (keystoreView != null && keystoreView.length() > 0) {
			try {
				SAML2KeystoreWrapper.getInstance().grantKeystorePermissions(keystoreView);
			} catch (Exception e) {
				if (logger.isWarnEnabled()) {
					logger.warn(
							"Could not grant permissions for keystore view: {}. SAML2 Components might not be able to access it.",
							keystoreView, e);
				}
			}
			try {
				if (!SAML2KeystoreWrapper.getInstance().existKeystoreView(keystoreView)) {
					SAML2KeystoreWrapper.getInstance().createView(keystoreView);
				}
			} catch (Exception e) {
				if (logger.isWarnEnabled()) {
					logger.warn("Could not ensure existence of the keystore view: {}", keystoreView, e);
				}
			}
		}
	}

	/**
	 * If unregistering the listeners fails, the exception is thrown before the maps are cleared,
	 * so they keep their entries. The default configuration and the settings objects are not reset
	 * here; initGlobalConfiguration replaces them.
	 */
	synchronized void destroyGlobalConfiguration() throws SAML2ConfigurationException {
		try {
			unregisterAllConfigurationChangedListener();
		} catch (CfgStorageException e) {
			throw new SAML2ConfigurationException("Could not unregister all configuration changed listeners", e);
		}
		additionalSAML2Configurations.clear();
		updateableSAML2Configurations.clear();
		saml2ConfigurationNames.clear();
	}

	/**
	 * The single place that inserts into all three maps, keeping them in step. A second call with
	 * the same path or name overwrites the earlier entry.
	 */
	private synchronized void addAdditionalSAML2Configuration(String name, String cfgPath, SAML2ConfigImpl saml2Config) {
			additionalSAML2Configurations.put(name, saml2Config);
			updateableSAML2Configurations.put(cfgPath, saml2Config);
			saml2ConfigurationNames.put(cfgPath, name);
	}

	public synchronized SAML2Config getDefaultSAML2Configuration() {
		return defaultSAML2Configuration;
	}

	public synchronized SAML2Config getSAML2Configuration(String name) {
		return additionalSAML2Configurations.get(name);
	}

	/**
	 * A new list is returned with the default first and the additional ones after it, in HashMap
	 * order; changing the list does not change this object's maps.
	 */
	public synchronized Collection<SAML2Config> getSAML2Configurations() {
		Collection<SAML2Config> configs = new ArrayList<SAML2Config>();
		configs.add(defaultSAML2Configuration);
		configs.addAll(additionalSAML2Configurations.values());
		return configs;
	}

	public synchronized Collection<String> getSAML2ConfigurationNames() {
		// This is the map's live key set view, so later additions and removals show through it
		// after the lock is released.
		return additionalSAML2Configurations.keySet();
	}

	public SAML2GlobalSettings getGlobalSettings() {
		return globalSettings;
	}

	public SAML2ExternalCDCWriter getExternalCDCWriterSettings() {
		return externalCDCWriterSettings;
	}

	public SAML2ExternalCDCReader getExternalCDCReaderSettings() {
		return externalCDCReaderSettings;
	}

	/**
	 * Destroys the object, then deletes it from storage. The three maps are changed only after the
	 * storage delete succeeds, so on CfgStorageException the destroyed entry stays registered. An
	 * unknown name throws instead of being ignored.
	 */
	public synchronized void deleteSAML2Configuration(String name) throws SAML2ConfigurationException {
		SAML2CfgSecurityManager.getInstance().checkWritePermission();
		SAML2ConfigImpl saml2Config = (SAML2ConfigImpl)additionalSAML2Configurations.get(name);

		if (saml2Config != null){
			try {
				saml2Config.destroy();
				deleteCfgObject(saml2Config);
				additionalSAML2Configurations.remove(name);
				updateableSAML2Configurations.remove(saml2Config.getCfgPath());
				saml2ConfigurationNames.remove(saml2Config.getCfgPath());
				logger.info("ASJ.saml20_cfg.001018#Additional SAML2 configuration with name: [{}] was entirely deleted.", name);
				if (logger.isDebugEnabled()) {
					logger.debug("SAML2 configuration with name: {} and cfg path: {} is deleted.", name, saml2Config.getCfgPath());
				}
			} catch (CfgStorageException e) {
				throw new SAML2ConfigurationException("Could not delete SAML2 configuration with name: " + name, e);
			}
		} else {
			throw new SAML2ConfigurationException("SAML2 configuration with name: " + name
					+ " does not exists");
		}
	}

	public synchronized void exportSAML2Configuration(String destinationFilePath) throws SAML2ConfigurationException {
		try {
			exportConfiguration(destinationFilePath);
		} catch (Exception e) {
			throw new SAML2ConfigurationException("Could not export SAML2 configuration to file: "
					+ destinationFilePath, e);
		}
	}

	/**
	 * Replaces the whole stored configuration with the file content. Listeners are dropped first
	 * so that the node deletions below are not echoed back through storageChanged. Cluster
	 * notification is optional: if it cannot be created, the import still runs and only the other
	 * nodes are left out. If importConfiguration throws, initGlobalConfiguration and
	 * finishedMassConfiguration are still called before the exception leaves the method.
	 */
	public synchronized void importSAML2Configuration(String sourceFilePath) throws SAML2ConfigurationException {
		SAML2CfgSecurityManager.getInstance().checkWritePermission();

		// the file is checked before the stored configuration is deleted
		if (sourceFilePath == null || !new java.io.File(sourceFilePath).isFile() || !new java.io.File(sourceFilePath).canRead()) {
			throw new SAML2ConfigurationException("Could not import SAML2 configuration from file: "
					+ sourceFilePath + " (no readable file)");
		}

		SAML2CfgClusterNotificator clusterNotificator = null;

		try {
			clusterNotificator = new SAML2CfgClusterNotificator();
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger
						.error(
								"Could not initialize the cluster notificator. SAML2 configuration on the other cluster nodes will be outdated",
								e);
			}
		}

		// Dropping the listeners first keeps the node deletions below from reaching storageChanged
		// while the maps are being replaced.
		destroyGlobalConfiguration();

		if (clusterNotificator != null) {
			clusterNotificator.prepareForMassConfiguration();
		}

		// Removes both stored subtrees before the file is read, so anything missing from the file
		// no longer exists after the import.
		deleteCfgPath(DEFAULT_SAML2_CONFIG);
		deleteCfgPath(ADDITIONAL_SAML2_CONFIG);

		if (globalSettings != null) {
			globalSettings.deleteGlobalSettings();
		}

		if (externalCDCWriterSettings != null) {
			externalCDCWriterSettings.deleteExternalCDCWriterSettings();
		}

		try {
			importConfiguration(sourceFilePath);
		} catch (Exception e) {
			throw new SAML2ConfigurationException("Could not import SAML2 configuration from file: "
					+ sourceFilePath, e);
		} finally {
			// The nested finally makes sure finishedMassConfiguration still runs when
			// initGlobalConfiguration itself throws.
			try {
				// Rebuilds the in-memory objects and re-registers the listener from the stored
				// data.
				initGlobalConfiguration();
			} finally {
				if (clusterNotificator != null) {
					clusterNotificator.finishedMassConfiguration();
				}
			}
		}

	}

	/**
	 * An anonymous SAML2CfgObject is created only to address the node at the given path, so that
	 * the inherited deleteCfgObject can remove it. A storage failure is wrapped with the path in
	 * the message.
	 */
	private void deleteCfgPath(String path) throws SAML2ConfigurationException {
		try {
			SAML2CfgObject forDelete = new SAML2CfgObject(path, null, true) {
			};
			deleteCfgObject(forDelete);
		} catch (CfgStorageException e) {
			throw new SAML2ConfigurationException("Could not delete configuration node: " + path, e);
		}
	}

	/**
	 * Each step checks write permission again. A failure while deleting the default throws before
	 * any additional configuration or settings are touched.
	 */
	public synchronized void deleteAllSAML2Configurations() throws SAML2ConfigurationException {
		SAML2CfgSecurityManager.getInstance().checkWritePermission();

		deleteDefaultSAML2Configuration();

		deleteAllAdditionalSAML2Configurations();

		if (globalSettings != null) {
			globalSettings.deleteGlobalSettings();
		}

		if (externalCDCWriterSettings != null) {
			externalCDCWriterSettings.deleteExternalCDCWriterSettings();
		}
	}

	/**
	 * After the storage delete, the field gets a new SAML2ConfigImpl on the same default path, so
	 * getDefaultSAML2Configuration returns a fresh object and not the destroyed one. If the
	 * storage delete throws, the field still holds the destroyed object.
	 */
	public synchronized void deleteDefaultSAML2Configuration() throws SAML2ConfigurationException {
		SAML2CfgSecurityManager.getInstance().checkWritePermission();

		defaultSAML2Configuration.destroy();

		if (logger.isDebugEnabled()) {
			logger.debug("Configuration changed listeners for default configuration are unregistered");
		}
		try {
			deleteCfgObject(defaultSAML2Configuration);
		} catch (CfgStorageException e) {
			throw new SAML2ConfigurationException(
					"Could not delete the default SAML2 configuration from the DB", e);
		}
		logger.info("ASJ.saml20_cfg.001017#Default SAML2 configuration was entirely deleted.");
		defaultSAML2Configuration = new SAML2ConfigImpl(DEFAULT_SAML2_CONFIG, true);
	}

	public SAML2CfgDeletionReport deleteDefaultSAML2Configuration(boolean deleteLocalProviderKeypairs,
			boolean deleteTrustedProvidersCertificates, boolean deleteDestinations)
			throws SAML2ConfigurationException {
		if (logger.isInfoEnabled()) {
			logger
					.info(
							"Triggered deletion of the default SAML2 configuration with options: delete local provider keypairs: {}; delete certificates of all trusted providers: {}; delete destinations of all trusted providers: {}",
							new Object[] { deleteLocalProviderKeypairs, deleteTrustedProvidersCertificates,
									deleteDestinations });
		}

		// A null name is passed because the private overload chooses its branch from
		// isDefaultSAML2Config and does not use the name for the default.
		return deleteSAML2Configuration(defaultSAML2Configuration, null,
				deleteLocalProviderKeypairs, deleteTrustedProvidersCertificates, deleteDestinations);
	}

	public SAML2CfgDeletionReport deleteSAML2Configuration(String name, boolean deleteLocalProviderKeypairs,
			boolean deleteTrustedProvidersCertificates, boolean deleteDestinations)
			throws SAML2ConfigurationException {
		if (logger.isInfoEnabled()) {
			logger
					.info(
							"Triggered deletion of the additional SAML2 configuration with name: {} and options: delete local provider keypairs: {}; delete certificates of all trusted providers: {}; delete destinations of all trusted providers: {}",
							new Object[] { name, deleteLocalProviderKeypairs,
									deleteTrustedProvidersCertificates, deleteDestinations });
		}

		// The existence check comes first, so an unknown name throws before any keypair,
		// certificate or destination names are collected.
		SAML2Config config = additionalSAML2Configurations.get(name);
		if (config == null) {
			throw new SAML2ConfigurationException("SAML2 configuration with name: " + name
					+ " does not exists");
		}

		return deleteSAML2Configuration(config, name, deleteLocalProviderKeypairs,
				deleteTrustedProvidersCertificates, deleteDestinations);

	}

	/**
	 * The names of used keypairs, certificates and destinations are read while the configuration
	 * still exists. The keystore and destination cleanup runs only after the configuration delete
	 * has returned, so a failing delete throws before any of them is removed. Results of each
	 * removal are gathered in the returned report.
	 */
	private SAML2CfgDeletionReport deleteSAML2Configuration(SAML2Config config, String saml2ConfigName, boolean deleteLocalProviderKeypairs,
			boolean deleteTrustedProvidersCertificates, boolean deleteDestinations)
			throws SAML2ConfigurationException {

		SAML2LocalProvider localProvider = config.getLocalProvidersConfiguration()
				.getLocalProvider();

		String keystoreView = localProvider.getKeyStoreViewName();

		Set<String> usedKeypairs = new HashSet<String>();
		Set<String> usedCertificates = new HashSet<String>();
		Set<String> usedDestinations = new HashSet<String>();

		if (deleteLocalProviderKeypairs) {
			usedKeypairs = SAML2CfgInternalUtils.getUsedKeypairs(localProvider);
		}

		// Certificates and destinations are both collected when either flag is set. Only the sets
		// whose flag is true are actually deleted below.
		if (deleteTrustedProvidersCertificates || deleteDestinations) {
			Collection<SAML2TrustedProvider> trustedProviders = new ArrayList<SAML2TrustedProvider>();
			trustedProviders.addAll(config.getTrustedIdPsConfiguration().getAllTrustedIdPs());
			trustedProviders.addAll(config.getTrustedSPsConfiguration().getAllTrustedSPs());

			for (SAML2TrustedProvider trustedProvider : trustedProviders) {
				usedCertificates.addAll(SAML2CfgInternalUtils.getUsedCertificates(trustedProvider));
				usedDestinations.addAll(SAML2CfgInternalUtils.getUsedDestinations(trustedProvider));
			}
		}

		if (config.isDefaultSAML2Config()) {
			deleteDefaultSAML2Configuration();
		} else {
			deleteSAML2Configuration(saml2ConfigName);
		}

		SAML2CfgDeletionReportImpl result = new SAML2CfgDeletionReportImpl();

		// With no keystore view, keypair and certificate deletion are skipped with a warning, but
		// destinations are still deleted if requested.
		if (!CfgUtils.isEmpty(keystoreView)) {
			if (deleteLocalProviderKeypairs) {
				SAML2CfgInternalUtils.deleteKeypairs(keystoreView, usedKeypairs, result);
			}

			if (deleteTrustedProvidersCertificates) {
				SAML2CfgInternalUtils.deleteCertificates(keystoreView, usedCertificates, result);
			}
		} else if (logger.isWarnEnabled()) {
			logger
					.warn("Could not delete the keypairs of the local provider and the certificates of the trusted providers, because there is not configured keystore view in the default SAML2 configuration");
		}

		if (deleteDestinations) {
			SAML2CfgInternalUtils.deleteDestinations(usedDestinations, result);
		}

		return result;
	}

	public synchronized void deleteAllAdditionalSAML2Configurations() throws SAML2ConfigurationException {
		SAML2CfgSecurityManager.getInstance().checkWritePermission();
		// A failed entry is logged and skipped, so the loop goes on with the rest. Only after all
		// entries have been tried is one exception thrown for the whole batch.
		boolean isPartialyDeleted = false;
		Set<String> keys = additionalSAML2Configurations.keySet();
		for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
			String saml2ConfigurationName = iterator.next();
			SAML2ConfigImpl saml2Config = (SAML2ConfigImpl)additionalSAML2Configurations.get(saml2ConfigurationName);
	        if (saml2Config != null){
	        	try {
		        	saml2Config.destroy();
					deleteCfgObject(saml2Config);
					// Removing through the key set iterator removes the entry from the map without
					// a ConcurrentModificationException. A failed entry is not removed and stays
					// in all three maps.
					iterator.remove();
					updateableSAML2Configurations.remove(saml2Config.getCfgPath());
					saml2ConfigurationNames.remove(saml2Config.getCfgPath());
				} catch (CfgStorageException e) {
					logger.error("Could not delete SAML2 configuration with name: "
									+ saml2ConfigurationName, e);
					isPartialyDeleted = true;
				}
	        }
		}

		if (isPartialyDeleted) {
			throw new SAML2ConfigurationException("Could not delete some of the SAML2 configurations.");
		}
	}

	public synchronized SAML2Config createNewSAML2Configuration(String name) throws SAML2ConfigurationException {
		SAML2CfgSecurityManager.getInstance().checkWritePermission();
		if (name == null || name.length() < 1) {
			throw new SAML2ConfigurationException("Name of the new SAML2 configuration cannot be empty");
		}
		if (additionalSAML2Configurations.containsKey(name)) {
			throw new SAML2ConfigurationException("SAML2 configuration with name: " + name
					+ " already exists");
		}
		// The new object is registered under its own cfg path. When the create event for that same
		// path arrives later, storageChanged finds the path already known and does not add a
		// second object.
		SAML2ConfigImpl newConfig = new SAML2ConfigImpl(ADDITIONAL_SAML2_CONFIG, name);
		addAdditionalSAML2Configuration(name, newConfig.getCfgPath(), newConfig);
		return newConfig;

	}

	/**
	 * The method is not synchronized as a whole; each branch takes the lock only around its map
	 * updates. Only the last detailed event decides which branch runs, and any other path or
	 * action is ignored.
	 */
	public void storageChanged(CfgChangeEvent event) {
		CfgChangeEvent[] detailedEvents = event.getDetailedChangeEvents();
		if (logger.isDebugEnabled()) {
			logger.debug("Received detailed change events: {}", Arrays.asList(detailedEvents));
		}

		CfgChangeEvent lastEvent = detailedEvents[detailedEvents.length - 1];
		String lastEventPath = lastEvent.getPath();
		int action = lastEvent.getAction();

		// action 1: an additional configuration node was created
		if (lastEventPath.endsWith("additional_config")
				&& action == CfgChangeEvent.ACTION_CREATED) {
			String pathToAdditionalConfiguration = CfgUtils.extractRelativePathToFirstSubNode(lastEventPath,
					ADDITIONAL_SAML2_CONFIG);
			synchronized (this) {
				// A path that is already known, for example one registered by
				// createNewSAML2Configuration, is left alone. A configuration that fails to load
				// is logged and left out of the maps.
				if (!updateableSAML2Configurations.containsKey(pathToAdditionalConfiguration)) {
					if (logger.isDebugEnabled()) {
						logger.debug("New SAML2 additional configuration with path: {} is created",
								pathToAdditionalConfiguration);
					}
					try {
						SAML2ConfigImpl saml2Configuration = new SAML2ConfigImpl(
								pathToAdditionalConfiguration, false);
						String name = saml2Configuration.getName();
						addAdditionalSAML2Configuration(name, pathToAdditionalConfiguration, saml2Configuration);
					} catch (SAML2ConfigurationException e) {
						logger.error("Could not initialize SAML2 configuration with path: "
								+ pathToAdditionalConfiguration, e);
					}
				}

			}
		// action 2: an additional configuration node was removed
		} else if (CfgUtils.isOneSubNode(lastEventPath, ADDITIONAL_SAML2_CONFIG)
				&& action == CfgChangeEvent.ACTION_DELETED) {
			String pathToAdditionalConfiguration = CfgUtils.extractRelativePathToFirstSubNode(lastEventPath,
					ADDITIONAL_SAML2_CONFIG);
			synchronized (this) {
				// The name is taken from the path-to-name map, since the by-name map cannot be
				// searched by path. The object is destroyed only after it is out of all three
				// maps. Paths that are not known, such as ones already removed by a local delete,
				// are ignored.
				if (updateableSAML2Configurations.containsKey(pathToAdditionalConfiguration)) {
					String name = saml2ConfigurationNames.remove(pathToAdditionalConfiguration);
					additionalSAML2Configurations.remove(name);
					SAML2ConfigImpl saml2Config = updateableSAML2Configurations
							.remove(pathToAdditionalConfiguration);
					saml2Config.destroy();
				}
			}
		}
	}

	/**
	 * A null result from storage means there are no additional configurations. Empty path entries
	 * are skipped, and an object whose stored name is null or empty is built but never registered;
	 * for instance, of paths p1 and p2 where only p1 has a name, only p1 appears in the maps. Only
	 * the by-name map is cleared here, while the path maps are cleared by
	 * destroyGlobalConfiguration.
	 */
	private synchronized void loadAllAdditionalSAML2Configurations() throws SAML2ConfigurationException {
		additionalSAML2Configurations.clear();
		String[] additionalSAML2ConfigurationPaths;
		try {
			additionalSAML2ConfigurationPaths = getSubCfgPaths(ADDITIONAL_SAML2_CONFIG);
		} catch (CfgStorageException e) {
			throw new SAML2ConfigurationException("Could not read additional SAML2 configurations", e);
		}
		if (additionalSAML2ConfigurationPaths != null) {
			for (String additionalSAML2ConfigPath : additionalSAML2ConfigurationPaths) {
				if (additionalSAML2ConfigPath != null && additionalSAML2ConfigPath.length() > 0) {
					SAML2ConfigImpl saml2Config = new SAML2ConfigImpl(additionalSAML2ConfigPath, false);
					String configName = saml2Config.getName();
					if (configName != null && configName.length() > 0) {
						addAdditionalSAML2Configuration(configName, additionalSAML2ConfigPath, saml2Config);
					} else {
						if (logger.isDebugEnabled()) {
							logger
									.debug(
											"The additional SAML2 configuration with path: {} does not have name. It cannot be added to the list of additional SAML2 configurations",
											additionalSAML2ConfigPath);
						}
					}
				}
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("There are not any additional SAML2 configurations");
			}
		}

	}


}
