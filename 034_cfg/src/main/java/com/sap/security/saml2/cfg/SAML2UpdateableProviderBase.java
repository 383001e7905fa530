/*
 * Supplies the read logic shared by updateable SAML2 provider configurations, on top of the
 * property reading and cache inherited from SAML2UpdateableCfgObjectBase. The provider ID is
 * derived by hashing the configured name and is stored in that cache under KEY_ID. Supported
 * binding sets are stored there under their own property keys, so each is computed once per cache
 * entry. Both cached reads refuse to run once the object is in the deleted state. The enum readers
 * turn a property string into an option value, falling back to a default when the property is
 * missing or empty.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.ResponseRequirementType;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2IdPSelectionMode;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Provider;
import com.sap.security.saml2.cfg.util.CfgUtils;
import com.sap.security.saml2.lib.common.SAML2Utils;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class SAML2UpdateableProviderBase extends SAML2UpdateableCfgObjectBase implements SAML2Provider {

	private static final Logger logger = LoggerFactory.getLogger(SAML2UpdateableProviderBase.class);

	protected static final String KEY_ID = "id";				//$NON-NLS-1$
	protected static final String KEY_NAME = "name";			//$NON-NLS-1$

	SAML2UpdateableProviderBase(String cfgPath, String cfgSheet) {
		super(cfgPath, cfgSheet);
	}

	@Override
	public String getName() {
		return readProperty(KEY_NAME);
	}

	@Override
	public byte[] getID() {
		return readProviderID();
	}

	/**
	 * Synchronized together with readSupportedBindings, so the cache check and the put happen as
	 * one step per object. A cached ID is returned as is; otherwise the name from getName is
	 * hashed with SAML2Utils.calculateSha1Hash and cached. With a null or empty name, or when
	 * hashing throws, a new 20-byte array is returned and nothing is cached, so a later call tries
	 * again once a name is set.
	 */
	protected synchronized byte[] readProviderID() {

		if(isStateDeleted()) {
			throw new IllegalStateException(new StringBuilder("Configuration for SAML2 Provider is already deleted. Configuration path: ").append(getCfgPath()).toString()); //$NON-NLS-1$
		}

		// Fallback result kept only on the empty-name and failed-hash paths; the cached or newly
		// hashed value replaces it otherwise.
		byte[] result = new byte[20];

		if(getCache().containsKey(KEY_ID)) {
			result = (byte[]) getCache().get(KEY_ID);
		}

		else {
			String providerName = getName();
			if((providerName != null) && (providerName.length() > 0)) {
				try {
					result = SAML2Utils.calculateSha1Hash(providerName);
					getCache().put(KEY_ID, result);
				} catch(Exception e) {
					if(logger.isErrorEnabled()) {
						logger.error("Failed to calculate provider ID", e); //$NON-NLS-1$
					}
				}
			}
			else {
				if(logger.isDebugEnabled()) {
					logger.debug("Provider name is empty. Could not calculate provider ID. Provider configuration path is: {}", this.getCfgPath()); //$NON-NLS-1$
				}
			}
		}

		return result;
	}

	/**
	 * The first call for a key reads the multi-valued property, converts the names with
	 * CfgUtils.deserializeSAML2Bindings and stores the set under that same key. Later calls return
	 * the cached entry without rereading the property. The key must not share a cache entry
	 * holding another type, such as KEY_ID, or the cast throws ClassCastException.
	 */
	protected synchronized Set<SAML2Binding> readSupportedBindings(String key) {

		if(isStateDeleted()) {
			throw new IllegalStateException(new StringBuilder("Configuration for SAML2 Provider is already deleted. Configuration path: ").append(getCfgPath()).toString()); //$NON-NLS-1$
		}

		Set<SAML2Binding> result;

		if(getCache().containsKey(key)) {
			result = (Set<SAML2Binding>) getCache().get(key);
		}
		else {
			String[] bindingNames = getPropertyValue(key, null).getValues();
			result = CfgUtils.deserializeSAML2Bindings(bindingNames);
			getCache().put(key, result);
		}

		return result;
	}

	/**
	 * One-argument form that falls back to SignatureOption.ALWAYS.
	 */
	protected SignatureOption readSignatureOption(String key) {
		return this.readSignatureOption(key, SignatureOption.ALWAYS);
	}

	/**
	 * Non-empty text is resolved with SignatureOption.valueOf, so it must match a constant name
	 * exactly, case included; an unknown name makes valueOf throw IllegalArgumentException out of
	 * this method. Null or empty text yields defaultValue, e.g. an unset key read through the
	 * one-argument form gives ALWAYS.
	 */
	protected SignatureOption readSignatureOption(String key, SignatureOption defaultValue) {

		SignatureOption result = defaultValue;

		String optionName = this.readProperty(key);

		if((optionName != null) && (optionName.length() > 0)) {
			SignatureOption option = SignatureOption.valueOf(optionName);
			if(option != null) {
				result = option;
			}
			else {
				if(logger.isDebugEnabled()) {
					logger.debug("Configured value: {} for property: {} is not valid SignatureOption value. Will be used the default one: {}", optionName, key, defaultValue); //$NON-NLS-1$
				}
			}
		}
		else {
			if(logger.isDebugEnabled()) {
				logger.debug("There is not configured value for property: {}. Will be used the default one: {}", key, defaultValue); //$NON-NLS-1$
			}
		}

		return result;
	}

	/**
	 * Same steps as readSignatureOption, with EncryptionOption.NONE returned for a missing or
	 * empty value.
	 */
	protected EncryptionOption readEncryptionOption(String key) {
		return this.readEncryptionOption(key, EncryptionOption.NONE);
	}

	protected EncryptionOption readEncryptionOption(String key, EncryptionOption defaultValue) {

		EncryptionOption result = defaultValue;

		String optionName = this.readProperty(key);

		if((optionName != null) && (optionName.length() > 0)) {
			EncryptionOption option = EncryptionOption.valueOf(optionName);
			if(option != null) {
				result = option;
			}
			else {
				if(logger.isDebugEnabled()) {
					logger.debug("Configured value: {} for property: {} is not valid EncryptionOption value. Will be used the default one: {}", optionName, key, defaultValue); //$NON-NLS-1$
				}
			}
		}
		else {
			if(logger.isDebugEnabled()) {
				logger.debug("There is not configured value for property: {}. Will be used the default one: {}", key, defaultValue); //$NON-NLS-1$
			}
		}

		return result;
	}

	/**
	 * No one-argument form exists, so every caller names its own default; the exact-name rule of
	 * valueOf applies as in the other readers.
	 */
	protected ResponseRequirementType readResponseRequirementType(String key, ResponseRequirementType defaultValue) {

		ResponseRequirementType result = defaultValue;

		String optionName = this.readProperty(key);

		if((optionName != null) && (optionName.length() > 0)) {
			ResponseRequirementType option = ResponseRequirementType.valueOf(optionName);
			if(option != null) {
				result = option;
			}
			else {
				if(logger.isDebugEnabled()) {
					logger.debug("Configured value: {} for property: {} is not valid ResponseRequirementType value. Will be used the default one: {}", optionName, key, defaultValue); //$NON-NLS-1$
				}
			}
		}
		else {
			if(logger.isDebugEnabled()) {
				logger.debug("There is not configured value for property: {}. Will be used the default one: {}", key, defaultValue); //$NON-NLS-1$
			}
		}

		return result;
	}

	/**
	 * For example, an unset key read with DEFAULT_IDP_SELECTION_MODE as the default returns
	 * AUTOMATIC.
	 */
	protected SAML2IdPSelectionMode readIdPSelectionMode(String key, SAML2IdPSelectionMode defaultValue) {

		SAML2IdPSelectionMode result = defaultValue;

		String optionName = this.readProperty(key);

		if((optionName != null) && (optionName.length() > 0)) {
			SAML2IdPSelectionMode option = SAML2IdPSelectionMode.valueOf(optionName);
			if(option != null) {
				result = option;
			}
			else {
				if(logger.isDebugEnabled()) {
					logger.debug("Configured value: {} for property: {} is not valid SAML2IdPSelectionMode value. Will be used the default one: {}", optionName, key, defaultValue); //$NON-NLS-1$
				}
			}
		}
		else {
			if(logger.isDebugEnabled()) {
				logger.debug("There is not configured value for property: {}. Will be used the default one: {}", key, defaultValue); //$NON-NLS-1$
			}
		}

		return result;
	}
}
