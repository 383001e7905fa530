/*
 * Exposes the global SAML2 settings kept under the "global_settings" path and property sheet as
 * int values. Each getter reads its key through readIntProperty and passes a hard-coded fallback.
 * The constructor registers the instance as its own storage listener, so that every storage change
 * event calls update(). Changes are made through a separate modifiable object built from this
 * instance, and deleteGlobalSettings removes the stored object.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2GlobalSettings;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableGlobalSettings;
import com.sap.security.saml2.cfg.storage.CfgChangeEvent;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.storage.StorageChangedListener;
import com.sap.security.saml2.cfg.util.CfgConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2GlobalSettingsImpl extends SAML2UpdateableCfgObjectBase implements SAML2GlobalSettings, StorageChangedListener {

	private static final long serialVersionUID = 1L;

	protected static final String CFG_PATH = "global_settings";
	protected static final String CFG_SHEET_NAME = "global_settings";

	protected final static String KEY_CONTROL_FLAG = "control_flag";

	protected final static String KEY_EXPIRED_ARTIFACTS_CLEAN_TIMEOUT = "expired_artifacts_clean_timeout";
	protected final static String KEY_EXPIRED_ASSERTIONS_CLEAN_TIMEOUT = "expired_assertions_clean_timeout";
	protected final static String KEY_EXPIRED_IDP_SESSIONS_CLEAN_TIMEOUT = "expired_idp_sessions_clean_timeout";
	protected final static String KEY_LOCK_OBTAINING_TIMEOUT = "lock_obtaining_timeout";
	protected final static String KEY_VERSION = "version";

	private static final Logger logger = LoggerFactory.getLogger(SAML2GlobalSettingsImpl.class);

	/**
	 * Package-private, so instances come from within this package. A failed listener registration
	 * is only logged, so construction still succeeds, but storage changes then do not reach
	 * storageChanged.
	 */
	SAML2GlobalSettingsImpl() {
		super(CFG_PATH, CFG_SHEET_NAME);
		try {
			registerAsStorageListener(this);
		} catch (CfgStorageException e) {
			logger.error("Could not register storage listener for SAML2 global settings with path: {}", getCfgPath(), e);
		}
	}

	@Override
	public int getControlFlag() {
		return readIntProperty(KEY_CONTROL_FLAG, CfgConstants.DEFAULT_CONTROL_FLAG);
	}

	@Override
	public int getExpiredArtifactsCleanTimeoutInMinutes() {
		// The fallback passed here is 5 minutes, the same as for assertions below.
		return readIntProperty(KEY_EXPIRED_ARTIFACTS_CLEAN_TIMEOUT, 5);
	}

	@Override
	public int getExpiredAssertionsCleanTimeoutInMinutes() {
		return readIntProperty(KEY_EXPIRED_ASSERTIONS_CLEAN_TIMEOUT, 5);
	}

	@Override
	public int getExpiredIdPSessionsCleanTimeoutInMinutes() {
		// 6 * 60 gives a fallback of 360 minutes, which is six hours.
		return readIntProperty(KEY_EXPIRED_IDP_SESSIONS_CLEAN_TIMEOUT, 6 * 60);
	}

	@Override
	public int getLockObtainingTimeoutInSeconds() {
		// This timeout is in seconds, unlike the three clean timeouts, which are in minutes.
		return readIntProperty(KEY_LOCK_OBTAINING_TIMEOUT, 30);
	}

	@Override
	public int getVersion() {
		// A fallback version of 0 is passed when the key has no value.
		return readIntProperty(KEY_VERSION, 0);
	}

	@Override
	public SAML2ModifiableGlobalSettings getModifiableGlobalSettings() throws SAML2ConfigurationException {
		// Each call creates a new modifiable wrapper around this instance, so two callers never
		// share one wrapper.
		return new SAML2ModifiableGlobalSettingsImpl(this);
	}

	@Override
	public void storageChanged(CfgChangeEvent event) {
		// The event's content is ignored, and any storage change triggers a full update().
		update();
	}

	@Override
	protected void cleanCachedObjects() {
	}

	void deleteGlobalSettings() throws SAML2ConfigurationException {
		try {
			// Storage failures are wrapped in SAML2ConfigurationException with the original cause
			// kept.
			deleteCfgObject(this);
		} catch (CfgStorageException e) {
			throw new SAML2ConfigurationException("Could not delete global settings.", e);
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The values come from the public getters, so the output shows the fallbacks for keys that
		// are not set.
		builder.append("\nGlobal settings cfg path: ").append(super.toString());
		builder.append("\nControl flag: ").append(getControlFlag());
		builder.append("\nVersion: ").append(getVersion());
		builder.append("\nExpired artifacts clean timeout: ").append(getExpiredArtifactsCleanTimeoutInMinutes());
		builder.append("\nExpired assertions clean timeout: ").append(getExpiredAssertionsCleanTimeoutInMinutes());
		builder.append("\nExpired IdP sessions clean timeout: ").append(getExpiredIdPSessionsCleanTimeoutInMinutes());
		builder.append("\nTimeout for lock obtaining: ").append(getLockObtainingTimeoutInSeconds());
		builder.append("\n");
		return builder.toString();
	}

}
