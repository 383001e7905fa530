/*
 * Holds the external CDC reader settings, stored at path "external_cdc_reader" in the sheet "cfg".
 * Its one exposed value is the multi-valued list of allowed redirect URLs, read through
 * readMultiValueProperty on every call. The constructor registers the instance as a storage
 * listener so that each change event calls update(). Modification goes through a separate
 * SAML2ModifiableExternalCDCReaderImpl created around this instance on each request.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2ExternalCDCReader;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableExternalCDCReader;
import com.sap.security.saml2.cfg.storage.CfgChangeEvent;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.storage.StorageChangedListener;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2ExternalCDCReaderImpl extends SAML2UpdateableCfgObjectBase implements SAML2ExternalCDCReader, StorageChangedListener {
	
	private static final Logger logger = LoggerFactory.getLogger(SAML2ExternalCDCReaderImpl.class);

	protected static final String CFG_PATH = "external_cdc_reader";
	protected static final String CFG_SHEET_NAME = "cfg";
	
	/**
	 * Multi-valued key holding the redirect URL whitelist.
	 */
	protected static final String KEY_ALLOWED_REDIRECT_URLS = "allowed_redirect_urls";

	public SAML2ExternalCDCReaderImpl() {
		super(CFG_PATH, CFG_SHEET_NAME);
		
		try {
			// A registration failure is only logged: the object is still built, but storage
			// changes will not reach update().
			registerAsStorageListener(this);
		} catch (CfgStorageException e) {
			logger.error("Could not register storage listener for SAML2 external CDC reader service settings with path: {}", getCfgPath(), e);
		}
	}
	
	@Override
	public void storageChanged(final CfgChangeEvent event) {
		// Every change event triggers update(), whatever the event contains.
		update();
	}
	
	@Override
	protected synchronized void cleanCachedObjects() {
	}
	
	/**
	 * Removes this settings object from storage and wraps any storage failure in a
	 * SAML2ConfigurationException.
	 */
	void deleteExternalCDCReaderSettings() throws SAML2ConfigurationException{
		try {
			deleteCfgObject(this);
		} catch (CfgStorageException e) {
			throw new SAML2ConfigurationException("Could not external CDC writer settings.", e);
		}
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		// Includes the current whitelist, so each toString call reads from storage.
		builder.append("\nExternal CDC reader settings cfg path: ").append(super.toString());
		builder.append("\nAllowed for redirect locations: ").append(getRedirectURLWhitelist());
		builder.append("\n");
		return builder.toString();
	}

	@Override
	public SAML2ModifiableExternalCDCReader getModifiableExternalCDCReader() throws SAML2ConfigurationException {
		// Returns a new modifiable wrapper on each call, built around this instance.
		return new SAML2ModifiableExternalCDCReaderImpl(this);
	}
	
	@Override
	public List<String> getRedirectURLWhitelist() {
		return readMultiValueProperty(KEY_ALLOWED_REDIRECT_URLS);
	}

}
