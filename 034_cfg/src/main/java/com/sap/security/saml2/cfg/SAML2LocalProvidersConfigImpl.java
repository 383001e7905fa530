/*
 * Holds the local SAML2 provider configuration stored under the parent's path plus
 * "/local_providers": a common provider, a service provider and an identity provider, plus two
 * values from the "state" property sheet, which are the operational mode and the functionality
 * switch. Those two values are loaded lazily into fields and cleared whenever storage reports a
 * change to the sheet or a setter writes it. Changes to a child node are routed through a
 * path-keyed map to that child's update method. The enabled checks combine the functionality
 * switch, the stored mode and a global control flag. Metadata generation resolves an optional
 * signing key pair from the keystore before handing off to the generator.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.SAML2MetadataMode;
import com.sap.security.saml2.cfg.enums.SAML2OperationalMode;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2LocalProvidersConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2GlobalSettings;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.metadata.SAML2EndpointURL;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataGenerator;
import com.sap.security.saml2.cfg.security.SAML2CfgSecurityManager;
import com.sap.security.saml2.cfg.storage.CfgChangeEvent;
import com.sap.security.saml2.cfg.storage.CfgPropertySetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.storage.StorageChangedListener;
import com.sap.security.saml2.cfg.util.CfgConstants;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Implementation of {@link SAML2LocalProvidersConfig}.
 * </p>
 */
public final class SAML2LocalProvidersConfigImpl extends SAML2CfgObject implements SAML2LocalProvidersConfig, StorageChangedListener {
	private static final long serialVersionUID = 1L;

	private static final String CFG_NODE_LOCAL_PROVIDERS_REL_PATH = "/local_providers";
	private static final String CFG_PROPERTY_SHEET = "state";
	private static final Logger logger = LoggerFactory.getLogger(SAML2LocalProvidersConfigImpl.class);
	private static final String CFG_SUB_PATH_COMMON = "common";
	private static final String CFG_SUB_PATH_SP = "sp";
	private static final String CFG_SUB_PATH_IDP = "idp";

	/**
	 * Keyed by the full child path built in the constructor, so a change event can be mapped back
	 * to the child object that must refresh itself.
	 */
	private Map<String, SAML2UpdateableProviderBase> updateableObjects = new HashMap<String, SAML2UpdateableProviderBase>();

	private SAML2ConfigImpl parent;
	private SAML2LocalProviderImpl localProviderCommon;
	private SAML2LocalIdPImpl localIdP;
	private SAML2LocalSPImpl localSP;

	private static final String KEY_IS_SAML2_FUNCTIONALITY_ENABLED = "is_saml2_functionality_enabled";
	private static final String KEY_OPERATIONAL_MODE = "operational_mode";
	/**
	 * A null value means the mode has not been loaded from storage yet, or was cleared and must be
	 * read again.
	 */
	private SAML2OperationalMode operationalMode;
	/**
	 * A null value means "not loaded yet", which is why a Boolean object is used rather than a
	 * primitive.
	 */
	private Boolean isSAML2FunctionalityEnabled;

	public SAML2LocalProvidersConfigImpl(SAML2ConfigImpl parent) throws SAML2ConfigurationException {
		super(parent.getCfgPath() + CFG_NODE_LOCAL_PROVIDERS_REL_PATH, CFG_PROPERTY_SHEET, false);

		this.parent = parent;
		try {
			// If registration fails, the error is only logged and construction continues with the
			// child providers still created.
			registerAsStorageListener(this);
		} catch (CfgStorageException e) {
			logger.error("Could not register storage listener for local SAML2 providers with path: {}", getCfgPath(), e);
		}

		// set local provider with common properties
		String localProviderCommonPath = getCfgPath() + "/" + CFG_SUB_PATH_COMMON;
		localProviderCommon = new SAML2LocalProviderImpl(localProviderCommonPath);
		updateableObjects.put(localProviderCommonPath, localProviderCommon);

		// set local SP
		String localSPPath = getCfgPath() + "/" + CFG_SUB_PATH_SP;
		// The service provider is given the common provider so that both share one instance for
		// the common settings.
		localSP = new SAML2LocalSPImpl(localSPPath, localProviderCommon);
		updateableObjects.put(localSPPath, localSP);

		// set local IdP
		String localIdPPath = getCfgPath() + "/" + CFG_SUB_PATH_IDP;
		localIdP = new SAML2LocalIdPImpl(localIdPPath, localProviderCommon);
		updateableObjects.put(localIdPPath, localIdP);
	}

	@Override
	public SAML2LocalProvider getLocalProvider() {
		return localProviderCommon;
	}

	@Override
	public SAML2LocalIdP getLocalIdP() {
		return localIdP;
	}

	@Override
	public SAML2LocalSP getLocalSP() {
		return localSP;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void storageChanged(CfgChangeEvent event) {
		CfgChangeEvent[] detailedEvents = event.getDetailedChangeEvents();
		if (logger.isDebugEnabled()) {
			logger.debug("Received detailed change events: {}", Arrays.asList(detailedEvents));
		}

		// Only the last detailed event decides what is refreshed; earlier events in the same batch
		// are logged but not processed individually.
		CfgChangeEvent lastEvent = detailedEvents[detailedEvents.length - 1];
		String lastEventPath = lastEvent.getPath();
		String pathToModifiedConfiguration = CfgUtils.extractRelativePathToFirstSubNode(lastEventPath, getCfgPath());

		if (pathToModifiedConfiguration != null) {
			// For example, a path ending in "state" clears the two cached sheet values, while a
			// path equal to the "sp" child key refreshes only the service provider.
			if (pathToModifiedConfiguration.endsWith(CFG_PROPERTY_SHEET)) {
				// if the change event is for the property sheet of the 'local_providers' node, the in-memory cache needs
				// to be reset
				cleanCachedObjects();
			} else {
				// if the change is for some sub node, then find the corresponding updatable object and update it
				SAML2UpdateableProviderBase updateableObject = updateableObjects.get(pathToModifiedConfiguration);

				// A path that matches no child, for example an unknown sibling node, is ignored
				// apart from a debug message.
				if (updateableObject != null) {
					updateableObject.update();
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("There is not local provider to update with path: {}", pathToModifiedConfiguration);
					}
				}
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Path: {} of the received event does not corresponds to the path for this listener: {}", lastEventPath, getCfgPath());
			}
		}
	}

	/**
	 * Synchronized together with the two read methods so that a reset cannot interleave with a
	 * lazy load of the same fields; the next read goes back to storage.
	 */
	private synchronized void cleanCachedObjects() {
		isSAML2FunctionalityEnabled = null;
		operationalMode = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isSAML2FunctionalityEnabled() {
		return readSAML2FunctionalityEnabled();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isIdentityProviderEnabled() {
		// The functionality switch wins over the mode: when it is off, this returns false even if
		// the mode is IDENTITY_PROVIDER.
		if (!isSAML2FunctionalityEnabled()) {
			return false;
		}
		SAML2OperationalMode mode = getOperationalMode();
		if (mode == SAML2OperationalMode.IDENTITY_PROVIDER || mode == SAML2OperationalMode.IDENTITY_AND_SERVICE_PROVIDERS) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isServiceProviderEnabled() {
		if (!isSAML2FunctionalityEnabled()) {
			return false;
		}
		// For example, with functionality on and mode IDENTITY_AND_SERVICE_PROVIDERS, both this
		// check and the identity provider check return true.
		SAML2OperationalMode mode = getOperationalMode();
		if (mode == SAML2OperationalMode.SERVICE_PROVIDER || mode == SAML2OperationalMode.IDENTITY_AND_SERVICE_PROVIDERS) {
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SAML2OperationalMode getOperationalMode() {
		// The effective mode is derived from the stored mode and the global control flag, which is
		// read on every call rather than cached.
		SAML2OperationalMode dbOperationalMode = readOperationalMode();

		// take the control flag
		int controlFlag = CfgConstants.DEFAULT_CONTROL_FLAG;
		// If the global settings cannot be read, the default control flag from CfgConstants is
		// kept and only an error is logged.
		try {
			SAML2GlobalSettings globalSettings = SAML2CfgFactory.getSAML2GlobalConfig().getGlobalSettings();
			controlFlag = globalSettings.getControlFlag();
		} catch (SAML2ConfigurationException e) {
			if (logger.isWarnEnabled()) {
				logger.error("Could not read SAML2 global settings", e);
			}
		}

		// For example, flag 0 with a configured IDENTITY_PROVIDER yields SERVICE_PROVIDER, while
		// any other flag returns the configured value unchanged; a null stored mode is never
		// overridden.
		if (controlFlag == 0 && dbOperationalMode != null) {
			// a control flag of 0 forces the service provider mode
			SAML2OperationalMode result = SAML2OperationalMode.SERVICE_PROVIDER;

			if (logger.isDebugEnabled() && dbOperationalMode != result) {
				logger.debug("According to the control flag: {}, return operational mode: {}, instead of the configured: {}", controlFlag, result,
						dbOperationalMode);
			}

			return result;
		} else {
			// otherwise the configured operational mode is returned
			return dbOperationalMode;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String obtainMetadata(SAML2EndpointURL url, SAML2MetadataMode mode) throws SAML2ConfigurationException {
		// With null names, signing (when enabled) falls back to the keystore view and key pair
		// configured on the common provider.
		return obtainMetadata(url, (String) null, (String) null, mode);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String obtainMetadata(SAML2EndpointURL url, String viewName, String entryName, SAML2MetadataMode mode) throws SAML2ConfigurationException {
		PrivateKey privateKey = null;
		Certificate certificate = null;
		SAML2LocalProvider localProvider = getLocalProvider();
		boolean signMetadata = localProvider.isToSignMetadata();
		if (signMetadata) {
			// If either name is empty, both are replaced by the configured ones, so a caller
			// cannot supply only one of them.
			if (CfgUtils.isEmpty(viewName) || CfgUtils.isEmpty(entryName)) {
				viewName = localProvider.getKeyStoreViewName();
				entryName = localProvider.getSigningKeyPairName();
				if (logger.isDebugEnabled()) {
					logger.debug("Given view or entry name is empty. Therefore read them from the configuration - view name: [{}], entry name: [{}]",
							viewName, entryName);
				}
				// The view is checked before the entry, so when both are missing the error reports
				// the missing view.
				if (CfgUtils.isEmpty(viewName)) {
					throw new SAML2ConfigurationException("Could not generate signed SAML2 metadata, because there is not configured keystore view");
				} else if (CfgUtils.isEmpty(entryName)) {
					throw new SAML2ConfigurationException("Could not generate signed SAML2 metadata, because there is not configured keypair for signature");
				}
			}

			// Any failure from the keystore, including a missing entry, is wrapped in a
			// configuration exception naming the view and the entry.
			try {
				privateKey = SAML2KeystoreWrapper.getInstance().getPrivateKey(viewName, entryName);
				certificate = SAML2KeystoreWrapper.getInstance().getCertificate(viewName, entryName);
			} catch (Exception e) {
				throw new SAML2ConfigurationException("Could not read keystore entry: " + entryName + " from view: " + viewName, e);
			}
		}

		// When signing is off, the key and certificate are passed on as null.
		return obtainMetadata(url, privateKey, certificate, mode);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String obtainMetadata(SAML2EndpointURL url, PrivateKey privateKey, Certificate certificate, SAML2MetadataMode mode)
			throws SAML2ConfigurationException {
		return SAML2MetadataGenerator.getInstance().generateMetadata(this, url, privateKey, certificate, mode);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void setOperationalMode(SAML2OperationalMode mode) throws SAML2ConfigurationException {
		// The permission check runs first, so an unauthorized call neither reads nor writes
		// anything.
		SAML2CfgSecurityManager.getInstance().checkWritePermission();

		// Captured before the write only for the change log; it is the effective mode, so it may
		// reflect the control-flag override.
		Object changeLogOldValue = getOperationalMode();

		// A null mode is silently ignored: nothing is written, nothing is cleared and nothing is
		// logged.
		if (mode != null) {
			try {
				CfgPropertySetter propertySetter = getPropertySetter();
				propertySetter.setProperty(KEY_OPERATIONAL_MODE, mode.name());
				write(propertySetter);
				if (logger.isDebugEnabled()) {
					logger.debug("SAML2 operational mode is changed to: {}", mode);
				}
			} catch (Exception e) {
				throw new SAML2ConfigurationException("Could not write SAML2 operational mode", e);
			}

			// Clearing the cache forces the following getOperationalMode call to read the value
			// just written instead of the stale field.
			cleanCachedObjects();

			logger.info("ASJ.saml20_cfg.001001"
					+ "#Property [SAML2 operational mode] was changed. "
					+ "Old version: [{}], new version: [{}].", changeLogOldValue, getOperationalMode());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSAML2FunctionalityEnabled(Boolean isEnabled) throws SAML2ConfigurationException {
		SAML2CfgSecurityManager.getInstance().checkWritePermission();

		Object changeLogOldValue = isSAML2FunctionalityEnabled();

		try {
			CfgPropertySetter propertySetter = getPropertySetter();
			// Null is written as a null property, which later reads as FALSE, because a missing or
			// empty value falls back to the default.
			propertySetter.setProperty(KEY_IS_SAML2_FUNCTIONALITY_ENABLED, isEnabled != null ? isEnabled + "" : null);
			write(propertySetter);
			if (logger.isDebugEnabled()) {
				logger.debug("SAML2 functionality enabled is changed to: {}", isEnabled);
			}
		} catch (Exception e) {
			throw new SAML2ConfigurationException("Could not write SAML2 functionality enabled property", e);
		}

		// Needed so the logged new value below and later checks re-read storage rather than return
		// the previous cached flag.
		cleanCachedObjects();

		logger.info("ASJ.saml20_cfg.001000" + "#Property [SAML2 functionality enabled] was changed. " + "Old version: [{}], new version: [{}].",
				changeLogOldValue, isSAML2FunctionalityEnabled());
	}

	public boolean isDefaultSAML2Configuration() {
		return getParent().isDefaultSAML2Config();
	}

	/**
	 * Stops storage change notifications for this object; a failure is only logged.
	 */
	void destroy() {
		try {
			unregisterAsStorageListener(this);
		} catch (CfgStorageException e) {
			logger.error("Could not unregister storage listener for local SAML2 providers with path: {}", getCfgPath(), e);
		}
	}

	protected SAML2ConfigImpl getParent() {
		return parent;
	}

	private synchronized SAML2OperationalMode readOperationalMode() {
		// The default is returned but not cached when the property is missing, so each call reads
		// storage again until a value exists.
		SAML2OperationalMode result = CfgConstants.DEFAULT_SAML2_OPERATIONAL_MODE;

		if (operationalMode == null) {
			String operationalModeName = getPropertyValue(KEY_OPERATIONAL_MODE, null).getValue();

			if (operationalModeName != null && operationalModeName.length() > 0) {
				// Enum valueOf throws IllegalArgumentException for a stored name that matches no
				// constant, and that exception propagates to the caller.
				SAML2OperationalMode mode = SAML2OperationalMode.valueOf(operationalModeName);
				if (mode != null) {
					result = mode;
					operationalMode = mode;
				}
			}
		} else {
			result = operationalMode;
		}

		return result;
	}

	private synchronized Boolean readSAML2FunctionalityEnabled() {
		// Defaults to FALSE when the property is absent or empty, and that default is not cached.
		Boolean result = Boolean.FALSE;

		if (isSAML2FunctionalityEnabled == null) {
			String saml2FunctionalityEnabled = getPropertyValue(KEY_IS_SAML2_FUNCTIONALITY_ENABLED, null).getValue();

			if (saml2FunctionalityEnabled != null && saml2FunctionalityEnabled.length() > 0) {
				// Boolean.valueOf is true only for "true" ignoring case, so for example "yes"
				// reads and is cached as false.
				result = Boolean.valueOf(saml2FunctionalityEnabled);
				isSAML2FunctionalityEnabled = result;
			}
		} else {
			result = isSAML2FunctionalityEnabled;
		}

		return result;
	}
}
