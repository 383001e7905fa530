/*
 * Serves the settings of an external CDC writer service, kept in config storage under the path and
 * sheet passed to the base class. The getters hand each key to the base-class property readers.
 * The constructor registers the object as a storage listener, so each storage change event calls
 * update(). The allowed IdPs join two sources: names of enabled local IdPs from every SAML2
 * configuration in the global config, and additional names stored under a multi-value key. Changes
 * go through a separate modifiable object built from this instance.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2ExternalCDCWriter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableExternalCDCWriter;
import com.sap.security.saml2.cfg.storage.CfgChangeEvent;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.storage.StorageChangedListener;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local implementation of SAML2 external CDC writer
 * 
 */
public class SAML2ExternalCDCWriterImpl extends SAML2UpdateableCfgObjectBase implements SAML2ExternalCDCWriter,
        StorageChangedListener {
    
    private static final Logger logger = LoggerFactory.getLogger(SAML2ExternalCDCWriterImpl.class);
    
    protected static final String CFG_PATH = "external_cdc_writer";
    
    protected static final String CFG_SHEET_NAME = "cfg";
    
    protected static final String KEY_DOMAIN_RELAXATION_LEVEL = "domain_relax_level";
    
    protected static final String KEY_CDC_MAX_AGE = "cdc_max_age";
    
    protected static final String KEY_ALLOWED_ADDITIONAL_IDPS = "allowed_additional_idps";
    
    protected static final String KEY_ALLOWED_REDIRECT_URLS = "allowed_redirect_url";
    
    public SAML2ExternalCDCWriterImpl() {
        super(CFG_PATH, CFG_SHEET_NAME);
        try {
            // A failed registration is only logged, so the object is still built but storage
            // changes will not trigger update().
            registerAsStorageListener(this);
        } catch (CfgStorageException e) {
            logger.error(
                "Could not register storage listener for SAML2 external CDC writer service settings with path: {}",
                getCfgPath(), e);
        }
    }
    

    @Override
    public List<String> getAdditionalIdPs() {
        return readMultiValueProperty(KEY_ALLOWED_ADDITIONAL_IDPS);
    }
    

    @Override
    public synchronized List<String> getAllAllowedIdPs() {
        // Local IdPs come first, then the additional ones, and duplicates stay, since this is a
        // List: local [A] and additional [A, B] give [A, A, B].
        List<String> result = new ArrayList<String>();
        result.addAll(getLocalIdPs());
        result.addAll(getAdditionalIdPs());
        return Collections.unmodifiableList(result);
    }
    

    @Override
    public int getDomainRelaxationLevel() {
        // The 1 passed here is the default value handed to the reader.
        return readIntProperty(KEY_DOMAIN_RELAXATION_LEVEL, 1);
    }
    

    @Override
    public List<String> getLocalIdPs() {
        List<String> result = new ArrayList<String>();
        try {
            // If this or a later step throws SAML2ConfigurationException, a warning is logged.
            // Names already added stay in the list, which is still returned.
            SAML2GlobalConfig globalConfig = SAML2CfgFactory.getSAML2GlobalConfig();
            Collection<SAML2Config> saml2Configs = globalConfig.getSAML2Configurations();
            for (SAML2Config config : saml2Configs) {
                // A configuration counts only when its local identity provider is enabled. Names
                // that CfgUtils.isEmpty rejects are skipped.
                if (config.getLocalProvidersConfiguration().isIdentityProviderEnabled()) {
                    String idpName = config.getLocalProvidersConfiguration().getLocalIdP().getName();
                    if (!CfgUtils.isEmpty(idpName)) {
                        result.add(idpName);
                    }
                }
            }
        } catch (SAML2ConfigurationException e) {
            if (logger.isWarnEnabled()) {
                logger.warn(
                    "Could not obtain the local SAML2 configuration. Local IdPs will not be treated "
                        + "as allowed for this CDC writing service", e);
            }
        }
        return Collections.unmodifiableList(result);
    }
    

    @Override
    public List<String> getRedirectURLWhitelist() {
        return readMultiValueProperty(KEY_ALLOWED_REDIRECT_URLS);
    }
    

    @Override
    public int getCDCMaxAge() {
        // The -1 passed here is the default value handed to the reader.
        return readIntProperty(KEY_CDC_MAX_AGE, -1);
    }
    

    @Override
    public SAML2ModifiableExternalCDCWriter getModifiableExternalCDCWriter() throws SAML2ConfigurationException {
        // Each call builds a new modifiable object tied to this instance.
        return new SAML2ModifiableExternalCDCWriterImpl(this);
    }


    @Override
    public void storageChanged(CfgChangeEvent event) {
        // update() runs for every event, whatever the event holds.
        update();
    }


    /**
     * This is empty because this class keeps no derived objects that an update would have to drop.
     */
    @Override
    protected synchronized void cleanCachedObjects() {
        // no objects are cached
    }
    

    void deleteExternalCDCWriterSettings() throws SAML2ConfigurationException {
        try {
            // Storage failures are wrapped in SAML2ConfigurationException, so callers handle a
            // single exception type.
            deleteCfgObject(this);
        } catch (CfgStorageException e) {
            throw new SAML2ConfigurationException("Could not external CDC writer settings.", e);
        }
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("\nExternal CDC writer settings cfg path: ").append(super.toString());
        builder.append("\nDomain relaxation level: ").append(getDomainRelaxationLevel());
        builder.append("\nCDC Max Age: ").append(getCDCMaxAge());
        // This goes through getLocalIdPs, so toString also queries the global configuration.
        builder.append("\nLocal allowed IdPs: ").append(getLocalIdPs());
        builder.append("\nAdditionally allowed IdPs: ").append(getAdditionalIdPs());
        builder.append("\nAllowed redirect URLs: ").append(getRedirectURLWhitelist());
        builder.append("\n");
        return builder.toString();
    }
    
}
