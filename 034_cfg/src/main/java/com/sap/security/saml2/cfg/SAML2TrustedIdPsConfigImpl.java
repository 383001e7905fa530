/*
 * Keeps an in-memory index of the trusted identity providers stored under the parent
 * configuration's path and keeps it in step with storage. The constructor registers for storage
 * change events and then loads every named provider. Four maps index each provider by name, by the
 * hex form of its ID and by configuration path, and each add or remove touches them together.
 * Creates and deletes go through modifiable provider objects that write to storage, and
 * storageChanged routes later events to handlers that add, remove or refresh entries. The default
 * provider name is a property in this node's own sheet, cached until a write or sheet event clears
 * it.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.exceptions.SAML2ProviderAlreadyExistsException;
import com.sap.security.saml2.cfg.interfaces.SAML2CfgDeletionReport;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2TrustedIdPsConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedIdP;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataTrustedIdP;
import com.sap.security.saml2.cfg.security.SAML2CfgSecurityManager;
import com.sap.security.saml2.cfg.storage.CfgChangeEvent;
import com.sap.security.saml2.cfg.storage.CfgPropertySetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.storage.StorageChangedListener;
import com.sap.security.saml2.cfg.util.CfgUtils;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SAML2TrustedIdPsConfigImpl extends SAML2TrustedProvidersConfigBase implements SAML2TrustedIdPsConfig, StorageChangedListener {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Serves as this node's property sheet name and also marks sheet paths, which are skipped when
	 * loading providers and which trigger cache clearing in storageChanged.
	 */
	private static final String CFG_SHEET_NAME = "trusted_idps_config";

	/**
	 * Appended to the parent's configuration path to form this object's own path.
	 */
	static final String CFG_NODE_TRUSTED_IDPS_REL_PATH = "/trusted_providers/trusted_idps";

	private static final Logger logger = LoggerFactory.getLogger(SAML2TrustedIdPsConfigImpl.class);
	
	private SAML2ConfigImpl parent;

	/**
	 * Name to provider; the main lookup and the source for the name listings and the default
	 * provider.
	 */
	private Map<String, SAML2TrustedIdP> trustedIdPsByName = new HashMap<String, SAML2TrustedIdP>();

	/**
	 * Keyed by the hex string of the provider ID, because byte arrays used directly as HashMap
	 * keys would only match the same array instance.
	 */
	private Map<String, SAML2TrustedIdP> trustedIdPsByID = new HashMap<String, SAML2TrustedIdP>();
	
	/**
	 * Configuration path to provider, used to route storage update events and to detect
	 * already-known providers.
	 */
	private Map<String, SAML2UpdateableProviderBase> updateableProviders = new HashMap<String, SAML2UpdateableProviderBase>();
	
	/**
	 * Configuration path to name, so a deletion event that carries only a path can still find the
	 * name-keyed entry.
	 */
	private Map<String, String> trustedIdPNames = new HashMap<String, String>();
	
	private static final String KEY_DEFAULT_TRUSTED_IDP_NAME = "default_trusted_idp";
	
	/**
	 * Cached default provider name; null means it is not yet read or was cleared, and the next
	 * read goes to storage.
	 */
	private String defaultTrustedIdPName;

	public SAML2TrustedIdPsConfigImpl(SAML2ConfigImpl parent) throws SAML2ConfigurationException {
		// The final false is passed to the base as isComplexCfg.
		super(parent.getCfgPath() + CFG_NODE_TRUSTED_IDPS_REL_PATH, CFG_SHEET_NAME, false);
		this.parent = parent;
		try {
			// A registration failure is only logged, so the object still loads but does not get
			// later storage events.
			this.registerAsStorageListener(this);
		} catch (CfgStorageException e) {
			logger.error("Could not register storage listener for trusted Identity Providers with path: {}", getCfgPath(), e);
		}
		// Load failures propagate as SAML2ConfigurationException, so construction fails when
		// storage cannot be read.
		loadAllTrustedIdPs();
	}
	
	/**
	 * Puts the provider into all four maps; callers pass only providers with a non-empty name.
	 */
	private void addTrustedIdP(String name, byte[] id, String cfgPath, SAML2TrustedIdPImpl trustedIdP) {
		this.trustedIdPsByName.put(name, trustedIdP);
		String key = SAML2Utils.byteArrayToHEXString(id);
		this.trustedIdPsByID.put(key, trustedIdP);
		this.updateableProviders.put(cfgPath, trustedIdP);
		this.trustedIdPNames.put(cfgPath, name);
	}
	
	/**
	 * Path-only removal used for storage deletion events, where the provider object is no longer
	 * at hand.
	 */
	private void removeTrustedIdP(String cfgPath) {
		this.updateableProviders.remove(cfgPath);
		String trustedIdPName = this.trustedIdPNames.remove(cfgPath);
		if (trustedIdPName != null) {
			this.trustedIdPsByName.remove(trustedIdPName);
			try {
				// The ID key is rebuilt as the SHA-1 hash of the name in hex; if hashing fails,
				// the ID-map entry remains and only a warning is logged.
				byte[] id = SAML2Utils.calculateSha1Hash(trustedIdPName);
				String key = SAML2Utils.byteArrayToHEXString(id);
				this.trustedIdPsByID.remove(key);
			} catch (SAML2Exception e) {
				if (logger.isWarnEnabled()) {
					logger.warn("Could not calculate the ID of the trusted IdP. It could not be cleaned now.", e);
				}
			}
		}
	}
	
	/**
	 * Removal when the ID is already known, so no hash is recomputed.
	 */
	private void removeTrustedIdP(String name, byte[] id, String cfgPath) {
		this.trustedIdPsByName.remove(name);
		this.trustedIdPNames.remove(cfgPath);
		this.updateableProviders.remove(cfgPath);
		String key = SAML2Utils.byteArrayToHEXString(id);
		this.trustedIdPsByID.remove(key);
	}
	
	private synchronized void loadAllTrustedIdPs() throws SAML2ConfigurationException {
		try {
			SAML2LocalProvider localProvider = getParent().getLocalProvidersConfiguration().getLocalProvider();
			String[] trustedIdPPaths = getSubCfgPaths();
			if (trustedIdPPaths != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Trusted Identity Providers paths are: {}", Arrays.asList(trustedIdPPaths));
				}
				for (String trustedIdPPath : trustedIdPPaths) {
					// Skips null or empty paths and the node's own sheet path, so only provider
					// sub-nodes are built; unnamed providers are left out.
					if (trustedIdPPath != null && trustedIdPPath.length() > 0 && !trustedIdPPath.endsWith(CFG_SHEET_NAME)) {
						SAML2TrustedIdPImpl trustedIdP = new SAML2TrustedIdPImpl(trustedIdPPath, localProvider);
						String trustedIdPName = trustedIdP.getName();
						byte[] trustedIdPId = trustedIdP.getID();
						if (trustedIdPName != null && trustedIdPName.length() > 0) {
							addTrustedIdP(trustedIdPName, trustedIdPId, trustedIdPPath, trustedIdP);
						}
						else {
							if (logger.isDebugEnabled()) {
								logger.debug("Trusted Identity Provider with path: {} does not have a name. It cannot be added to the trusted providers list", trustedIdPPath);
							}
						}
					}
				}
			}
			else {
				if (logger.isDebugEnabled()) {
					logger.debug("There are not any trusted Identity Providers to load");
				}
			}
		} catch (CfgStorageException e) {
			throw new SAML2ConfigurationException("Could not load trusted Identity Providers", e);
		}
	}
	
	/**
	 * Only unregisters the listener; the cached maps are left as they are.
	 */
	void destroy() {
		try {
			this.unregisterAsStorageListener(this);
		} catch (CfgStorageException e) {
			logger.error("Could not unregister storage listener for trusted SAML2 identity providers with path: {}", getCfgPath(), e);
		}
	}
	
	@Override
	public synchronized SAML2TrustedIdP getTrustedIdP(String name) {
		return trustedIdPsByName.get(name);
	}

	@Override
	public synchronized SAML2TrustedIdP getTrustedIdPByID(byte[] id) {
		String key = SAML2Utils.byteArrayToHEXString(id);
		return trustedIdPsByID.get(key);
	}

	@Override
	public synchronized SAML2ModifiableTrustedIdP createTrustedIdP(String name) throws SAML2ProviderAlreadyExistsException, SAML2ConfigurationException {
		return getModifiableTrustedIdP(name, false);
	}
	
	/**
	 * With couldUseExisting true, an existing provider yields its modifiable form; with false it
	 * raises SAML2ProviderAlreadyExistsException. A new modifiable provider is not added to the
	 * maps here.
	 */
	private synchronized SAML2ModifiableTrustedIdP getModifiableTrustedIdP(String name, boolean couldUseExisting)
			throws SAML2ProviderAlreadyExistsException, SAML2ConfigurationException {
		if (name == null || name.length() < 1) {
			throw new SAML2ConfigurationException("Provider name cannot be empty");
		}
		if (trustedIdPsByName.containsKey(name)) {
			if (couldUseExisting) {
				SAML2TrustedIdP trustedIdP = trustedIdPsByName.get(name);
				SAML2ModifiableTrustedIdP modifiableTrustedIdP = trustedIdP.getModifiableTrustedIdP();
				return modifiableTrustedIdP;
			}
			else {
				throw new SAML2ProviderAlreadyExistsException("Trusted Identity Provider with name: " + name + " already exists");
			}
		}
		// the provider is not present in the cached map, so create new modifiable provider
		SAML2ModifiableTrustedIdP modifiableTrustedIdP = new SAML2ModifiableTrustedIdPImpl(this);
		modifiableTrustedIdP.setName(name);
		return modifiableTrustedIdP;
	}

	@Override
	public void createTrustedIdP(SAML2MetadataTrustedIdP trustedIdP) throws SAML2ProviderAlreadyExistsException, SAML2ConfigurationException {
		createTrustedIdP(trustedIdP, false, false);
	}
	
	@Override
	public synchronized void createTrustedIdP(SAML2MetadataTrustedIdP trustedIdP, boolean automatic, boolean overwrite) throws SAML2ProviderAlreadyExistsException,
			SAML2ConfigurationException {
		String providerName = trustedIdP.getName();
		if (providerName == null || providerName.length() < 1) {
			throw new SAML2ConfigurationException("Trusted provider name cannot be empty");
		}
		SAML2ModifiableTrustedIdP modifiableTrustedIdP = getModifiableTrustedIdP(providerName, overwrite);
		if (automatic) {
			modifiableTrustedIdP.setEnabled(true);
		}
		else {
			modifiableTrustedIdP.setEnabled(false);
		}
		// the trusted provider is written only when everything is filled in the modifiable provider
		String keystoreView = getParent().getLocalProvidersConfiguration().getLocalProvider().getKeyStoreViewName();
		trustedIdP.fillInModifiableCfg(modifiableTrustedIdP, keystoreView, automatic);
		modifiableTrustedIdP.writeProvider();
		// An automatic import sets the default only if none exists: the first automatic import
		// into an empty default becomes default, and later ones leave it unchanged.
		if (automatic) {
			// check if the default IdP name is empty
			String defaultIdPName = getDefaultTrustedIdPName();
			if(CfgUtils.isEmpty(defaultIdPName)) {
				setDefaultTrustedIdPName(providerName);
			}
		}
	}
	
	@Override
	public synchronized void deleteTrustedIdP(String name) throws SAML2ConfigurationException {
		// The cast holds because addTrustedIdP only stores SAML2TrustedIdPImpl instances.
		SAML2TrustedIdPImpl trustedIdP = (SAML2TrustedIdPImpl) trustedIdPsByName.get(name);
		if (trustedIdP != null) {
			String trustedIdPForTrace = null;
			if(logger.isDebugEnabled()) {
				// The text is captured before deletion so the debug line can still describe the
				// removed provider.
				trustedIdPForTrace = trustedIdP.toString();
			}
			String cfgPath = trustedIdP.getCfgPath();
			
			byte[] id = trustedIdP.getID();
			
			SAML2ModifiableTrustedIdPImpl modifiableTrustedIdP = (SAML2ModifiableTrustedIdPImpl) trustedIdP.getModifiableTrustedIdP();
			// Storage is changed first; the maps are cleared only if deleteProvider returns
			// without throwing.
			modifiableTrustedIdP.deleteProvider();
			removeTrustedIdP(name, id, cfgPath);
			if(logger.isDebugEnabled()) {
				logger.debug("Deleted trusted IdP: {}",trustedIdPForTrace);
			}
			logger.info("ASJ.saml20_cfg.001007#SAML2 trusted identity provider with name: [{}] was deleted.", name);
		} else {
			// An unknown name is an error, not a no-op.
			throw new SAML2ConfigurationException("Trusted IdP with name: " + name + " does not exists");
		}
	}
	
	@Override
	public synchronized SAML2CfgDeletionReport deleteTrustedIdP(String name, boolean deleteCertificates, boolean deleteDestinations) throws SAML2ConfigurationException {
		// Used certificates and destinations are collected before deletion, because the provider
		// is gone from the maps afterwards.
		Set<String> usedCertificates = null;
		Set<String> usedDestinations = null;
		SAML2TrustedIdP trustedIdP = trustedIdPsByName.get(name);
		if(trustedIdP != null) {
			if (deleteCertificates) {
				// collect used certificate view entries within the trusted IdP
				usedCertificates = SAML2CfgInternalUtils.getUsedCertificates(trustedIdP);
			}
			if (deleteDestinations) {
				// collect used destinations within the trusted IdP
				usedDestinations = SAML2CfgInternalUtils.getUsedDestinations(trustedIdP);
			}
		}
		// perform deletion. If an error occurs here, the further code is not proceeded
		deleteTrustedIdP(name);
		SAML2CfgDeletionReportImpl result = new SAML2CfgDeletionReportImpl();
		// Certificates are removed only when the local provider has a non-empty keystore view;
		// otherwise a warning is logged and the report gets no certificate entries.
		if (deleteCertificates) {
			String keystoreView = getParent().getLocalProvidersConfiguration().getLocalProvider().getKeyStoreViewName();
			if(keystoreView != null && keystoreView.length() > 0) {
				if(logger.isDebugEnabled()) {
					logger.debug("Used certificate(s): {} for trusted IdP: {} will be deleted", usedCertificates, name);
				}
				SAML2CfgInternalUtils.deleteCertificates(keystoreView, usedCertificates, result);
			}
			else {
				if(logger.isWarnEnabled()) {
					logger.warn("Could not delete the used certificates for trusted IdP: {}, because there is not configured keystore view: {}", name, keystoreView);
				}
			}
		}
		if (deleteDestinations) {
			if(logger.isDebugEnabled()) {
				logger.debug("Used destination(s): {} for trusted IdP: {} will be deleted", usedDestinations, name);
			}
			// With the flag set, destinations are always passed on, and the report object collects
			// the outcomes.
			SAML2CfgInternalUtils.deleteDestinations(usedDestinations, result);
		}
		return result;
	}

	@Override
	public synchronized Collection<SAML2TrustedIdP> getAllTrustedIdPs() {
		// Returns copies of the map contents, not live views. Later creates and deletes do not show through them.
		return new ArrayList<SAML2TrustedIdP>(trustedIdPsByName.values());
	}
	
	@Override
	public synchronized Collection<String> getAllTrustedIdPNames() {
		// Name snapshot from a HashMap, so the order is not defined.
		return new ArrayList<String>(trustedIdPsByName.keySet());
	}

	@Override
	public synchronized SAML2TrustedIdP getDefaultTrustedIdP() {
		String defaultIdPName = getDefaultTrustedIdPName();
		// Returns null when no default is set or no cached provider has that name.
		SAML2TrustedIdP result = this.trustedIdPsByName.get(defaultIdPName);
		return result;
	}

	@Override
	public String getDefaultTrustedIdPName() {
		// Not synchronized itself; the synchronized read method guards the cache.
		return readDefaultTrustedIdPName();
	}

	@Override
	public synchronized void setDefaultTrustedIdPName(String name) throws SAML2ConfigurationException {
		// The permission check runs before anything is read or written.
		SAML2CfgSecurityManager.getInstance().checkWritePermission();
		String changeLogOldValue = getDefaultTrustedIdPName();
		try {
			CfgPropertySetter propertySetter = getPropertySetter();
			propertySetter.setProperty(KEY_DEFAULT_TRUSTED_IDP_NAME, name);
			// The name is not checked against known providers, so getDefaultTrustedIdP returns
			// null for an unknown one. Any failure here is wrapped and the cache stays as it was.
			write(propertySetter);
			if(logger.isDebugEnabled()) {
				logger.debug("Default trusted IdP is changed to: {}", name);
			}
		} catch (Exception e) {
			throw new SAML2ConfigurationException("Could not write default trusted IdP name", e);
		}
		// Clearing the cache makes the log line below read the new value back from storage.
		cleanCachedObjects();
		logger.info("ASJ.saml20_cfg.001012#Property [SAML2 default trusted identity provider] was changed. Old version: [{}], new version: [{}].", changeLogOldValue, getDefaultTrustedIdPName());
	}
	
	@Override
	public void storageChanged(CfgChangeEvent event) {
		CfgChangeEvent[] detailedEvents = event.getDetailedChangeEvents();
		if (logger.isDebugEnabled()) {
			logger.debug("Received detailed change events: {}", Arrays.asList(detailedEvents));
		}
		// Only the last detailed event decides the action; earlier ones are only logged.
		CfgChangeEvent lastEvent = detailedEvents[detailedEvents.length - 1];
		String lastEventPath = lastEvent.getPath();
		int action = lastEvent.getAction();
		// The provider's path relative to the first sub-node is the key for the path-keyed maps.
		String pathToTrustedIdP = CfgUtils.extractRelativePathToFirstSubNode(lastEventPath, getCfgPath());
		// Branches are tested in order: a sheet change clears the cached default, a one-level
		// deletion removes the provider, creating a path ending in trusted_idp adds it, and
		// anything else refreshes it.
		if (lastEventPath.endsWith(CFG_SHEET_NAME)) {
			cleanCachedObjects();
		}
		else if (CfgUtils.isOneSubNode(lastEventPath, getCfgPath()) && action == CfgChangeEvent.ACTION_DELETED) {
			// updates the mapping for the deleted trusted Identity Provider
			handleEventForDeletedTrustedIdP(pathToTrustedIdP);
		}
		else if (lastEventPath.endsWith("trusted_idp") && action == CfgChangeEvent.ACTION_CREATED) {
			// updates the trusted Identity Provider mapping
			handleEventForCreatedTrustedIdP(pathToTrustedIdP);
		}
		else {
			// updates the mapping for the modified trusted Identity Provider
			handleEventForUpdatedTrustedIdP(pathToTrustedIdP);
		}
	}
	
	/**
	 * Only the default name is cached here; the provider maps are not touched.
	 */
	private synchronized void cleanCachedObjects() {
		defaultTrustedIdPName = null;
	}
	
	/**
	 * Adds a provider built elsewhere to all maps; an unnamed one is only warned about.
	 */
	protected synchronized void createdNewTrustedIdP(SAML2TrustedIdPImpl trustedIdP) {
		String name = trustedIdP.getName();
		byte[] id = trustedIdP.getID();
		if (name != null && name.length() > 0) {
			addTrustedIdP(name, id, trustedIdP.getCfgPath(), trustedIdP);
			if(logger.isDebugEnabled()) {
				logger.debug("Created trusted IdP: {}", trustedIdP);
			}
		}
		else {
			if (logger.isWarnEnabled()) {
				logger.warn("Identity Provider does not have a name. Could not be added to the trusted Identity Providers list");
			}
		}
	}
	
	private synchronized void handleEventForCreatedTrustedIdP(String cfgPath) {
		// A path already in the maps means the provider is already indexed, so the event is
		// dropped rather than replacing the cached instance.
		if (updateableProviders.containsKey(cfgPath)) {
			// the created provider is already there -> ignore the event
			return;
		}
		if(logger.isDebugEnabled()) {
			logger.debug("Received event for created trusted IdP with path: {}", cfgPath);
		}
		// the created IdP is not part of the cached map -> create it
		SAML2LocalProvider localProvider = getParent().getLocalProvidersConfiguration().getLocalProvider();
		// Builds the provider from storage at that path; an empty name keeps it out of the maps.
		SAML2TrustedIdPImpl trustedIdP = new SAML2TrustedIdPImpl(cfgPath, localProvider);
		String name = trustedIdP.getName();
		byte[] id = trustedIdP.getID();
		if (name != null && name.length() > 0) {
			addTrustedIdP(name, id, trustedIdP.getCfgPath(), trustedIdP);
		} else {
			if (logger.isWarnEnabled()) {
				logger.warn("Identity provider does not have a name. Could not be added to the trusted Identity Providers list");
			}
		}
	}
	
	private synchronized void handleEventForDeletedTrustedIdP(String cfgPath) {
		if(logger.isDebugEnabled()) {
			logger.debug("Received event for deleted trusted IdP with path: {}", cfgPath);
		}
		removeTrustedIdP(cfgPath);
	}
	
	private synchronized void handleEventForUpdatedTrustedIdP(String cfgPath) {
		SAML2UpdateableProviderBase updateableObject = updateableProviders.get(cfgPath);
		if (updateableObject != null) {
			// The cached object refreshes itself in place; its map keys are not changed here.
			updateableObject.update();
		}
		else {
			if(logger.isDebugEnabled()) {
				logger.debug("There is not trusted IdP to update with path: {}", cfgPath);
			}
		}
	}

	protected SAML2Config getParent() {
		return parent;
	}
	
	private synchronized String readDefaultTrustedIdPName() {
		// A cached non-null value avoids a storage read.
		if (defaultTrustedIdPName != null) {
			return defaultTrustedIdPName;
		}
		String dbTrustedIdPName = getPropertyValue(KEY_DEFAULT_TRUSTED_IDP_NAME, null).getValue();
		// An empty or missing stored value is not cached, so each call reads storage again until a
		// name is set.
		if (dbTrustedIdPName != null && dbTrustedIdPName.length() > 0) {
			defaultTrustedIdPName = dbTrustedIdPName;
			return dbTrustedIdPName;
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("There is not configured default trusted IdP");
			}
			return null;
		}
	}
}
