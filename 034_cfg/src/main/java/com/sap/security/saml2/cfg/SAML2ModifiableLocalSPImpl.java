/*
 * Collects edits to a local service provider's "sp" property sheet and saves them in
 * writeProvider. Most setters write properties straight through the base class. Entrance location
 * mappings are instead held in a field and written after the base sheet, and only if
 * setEntranceLocations was called. writeProvider logs the state before and after the change and
 * returns the provider rebuilt by updateOriginator.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2IdPSelectionMode;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalSP;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2ModifiableLocalSPImpl extends SAML2ModifiableProviderBase implements SAML2ModifiableLocalSP {
    private static final Logger logger = LoggerFactory.getLogger(SAML2ModifiableLocalSPImpl.class);

    private SAML2EntranceLocationMappingsImpl entranceLocationMappings;
    private SAML2LocalSP originator;

    /**
     * Unlike the local provider, the configuration path is passed in by the caller rather than
     * read from the originator. "sp" names the property sheet edited.
     */
    SAML2ModifiableLocalSPImpl(String cfgPath, SAML2LocalSPImpl originator) throws SAML2ConfigurationException {
        super(cfgPath, "sp", originator);
        this.originator = originator;
    }

    @Override
    public SAML2LocalSPImpl writeProvider() throws SAML2ConfigurationException {
        // Captured before super.writeProvider so the log shows the pre-change state.
        String changeLogOldValue = originator.toString();
        super.writeProvider();

        // Null unless setEntranceLocations was called, in which case stored mappings are left as
        // they are. A failure here comes after the base sheet was already written.
        if (entranceLocationMappings != null) {
            try {
                entranceLocationMappings.createAndWriteConfiguration(this);
            }
            catch (CfgStorageException e) {
                throw new SAML2ConfigurationException("Could not write entrance location mappings", e);
            }
        }

        SAML2LocalSPImpl result = (SAML2LocalSPImpl)updateOriginator();
        logger.info("ASJ.saml20_cfg.001004#SAML2 local service provider settings was changed. Old version: [{}], new version: [{}].", changeLogOldValue, result);
        return result;
    }

    @Override
    public void setAffiliation(String affiliation) {
        setProperty("affiliation", affiliation);
    }

    @Override
    public void setAssertionConsumerSupportedBindings(Set<SAML2Binding> bindings) {
        // Bindings are serialized to a string array and stored as one property.
        String[] bindingNames = CfgUtils.serializeSAML2Bindings(bindings);
        setProperty("supported_bindings_acs", bindingNames);
    }

    @Override
    public void setDomainRelaxLevel(int relaxLevel) {
        setProperty("relaxation_level", relaxLevel);
    }

    @Override
    public void setSingleLogoutSupportedBindings(Set<SAML2Binding> bindings) {
        String[] bindingNames = CfgUtils.serializeSAML2Bindings(bindings);
        setProperty("supported_bindings_slo", bindingNames);
    }

    @Override
    public void setManageNameIDSupportedBindings(Set<SAML2Binding> bindings) {
        String[] bindingNames = CfgUtils.serializeSAML2Bindings(bindings);
        setProperty("supported_bindings_mni", bindingNames);
    }

    @Override
    public void setAskForPreferredIdP(Boolean isToAsk) {
        setProperty("ask_for_preferred_idp", isToAsk);
    }

    @Override
    public void setIdPSelectionMode(SAML2IdPSelectionMode selectionMode) {
        // The enum is stored by its constant name. For null, the cast to String selects one
        // overload among the several setProperty variants used in this file; a bare null could not
        // choose between them.
        if (selectionMode != null) {
            setProperty("idp_selection_mode", selectionMode.name());
        }
        else {
            setProperty("idp_selection_mode", (String)null);
        }
    }

    @Override
    public void setProxyCount(Integer proxyCount) {
        setProperty("proxy_count", proxyCount);
    }

    @Override
    public void setUseInternalIdPDiscoveryReadService(Boolean isToUseInternal) {
        setProperty("use_internal_cdc_read_service", isToUseInternal);
    }

    @Override
    public void setUseExternalIdPDiscoveryReadService(Boolean isToUseExternal) {
        setProperty("use_external_cdc_read_service", isToUseExternal);
    }

    @Override
    public void setExternalIdPDiscoveryReadServiceUrl(String url) {
        setProperty("external_cdc_read_service_url", url);
    }

    @Override
    public void setDefaultEntranceLocation(String relativeUrl) {
        setProperty("default_entrance_location", relativeUrl);
    }

    @Override
    public void setEntranceLocations(Map<String, String> locations) {
        // Each call builds a fresh mappings object, so only the last call's map is written by
        // writeProvider.
        this.entranceLocationMappings = new SAML2EntranceLocationMappingsImpl();
        entranceLocationMappings.setEntranceLocationMappings(locations);
    }

    @Override
    public void setIdPInitiatedSLOEnabled(Boolean isEnabled) {
        setProperty("idp_initiated_slo_enabled", isEnabled);
    }

    @Override
    public void setIdPInitiatedSSOEnabled(Boolean isEnabled) {
        setProperty("idp_initiated_sso_enabled", isEnabled);
    }

    @Override
    public void setIdPInitiatedMNIEnabled(Boolean isEnabled) {
        setProperty("idp_initiated_mni_enabled", isEnabled);
    }

    @Override
    public void setSPInitiatedSLOEnabled(Boolean isEnabled) {
        setProperty("sp_initiated_slo_enabled", isEnabled);
    }

    @Override
    public void setSPInitiatedSSOEnabled(Boolean isEnabled) {
        setProperty("sp_initiated_sso_enabled", isEnabled);
    }

    @Override
    public void setSPInitiatedMNIEnabled(Boolean isEnabled) {
        setProperty("sp_initiated_mni_enabled", isEnabled);
    }

}
