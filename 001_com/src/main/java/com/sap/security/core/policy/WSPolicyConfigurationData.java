/*
 * Persists the inbound and outbound policy profile and template names of an application under a
 * "wss" sub-configuration with "inbound" and "outbound" children, guarded by a "version" entry
 * that must equal "1.0". read pulls the four strings out of an existing tree and fails with
 * ConfigurationException on a version mismatch. store either validates the existing tree's version
 * or builds the tree and writes the version, then writes the four entries. The constructors let
 * callers start empty, start from two profile names, or load straight from a stored configuration.
 */
package com.sap.security.core.policy;

import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationLockedException;
import com.sap.engine.frame.core.configuration.NameNotFoundException;

import java.io.IOException;
import java.io.Serializable;

public class WSPolicyConfigurationData implements Serializable {

    /**
     * All four names default to the empty string, so store writes empty entries for any that were
     * never set; the two-argument constructor leaves both templates empty.
     */
    String  inboundPolicyProfile = "",
            outboundPolicyProfile = "",
            inboundPolicyTemplate = "",
            outboundPolicyTemplate = "";

    /**
     * Format marker that store writes into a new "wss" tree and that both read and store compare
     * against the stored "version" entry.
     */
    final String VERSION = "1.0";

    public WSPolicyConfigurationData() {
    }

     public WSPolicyConfigurationData(String inboundPolicyProfile, String outboundPolicyProfile ) {
        this.inboundPolicyProfile = inboundPolicyProfile;
        this.outboundPolicyProfile = outboundPolicyProfile;
    }

    public WSPolicyConfigurationData(Configuration configuration) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {
        read(configuration);
    }

    /**
     * Expects the full "wss/inbound" and "wss/outbound" tree to exist; the version is checked
     * before any field is overwritten, so a mismatch leaves this object's previous values
     * unchanged.
     */
    public void read(Configuration applicationConfiguration) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {

        Configuration wssConfiguration = null,
                      inboundConfiguration = null,
                      outboundConfiguration = null;

        wssConfiguration = applicationConfiguration.getSubConfiguration("wss");

        inboundConfiguration = wssConfiguration.getSubConfiguration("inbound");
        outboundConfiguration = wssConfiguration.getSubConfiguration("outbound");

        String version = (String)wssConfiguration.getConfigEntry("version");

        // Comparing from the constant side means a null version is simply rejected rather than
        // causing a NullPointerException.
        if(!VERSION.equals(version)) throw new ConfigurationException("Invalid version");

        inboundPolicyProfile = (String)inboundConfiguration.getConfigEntry("profile");
        outboundPolicyProfile = (String)outboundConfiguration.getConfigEntry("profile");
        inboundPolicyTemplate = (String) inboundConfiguration.getConfigEntry("template");
        outboundPolicyTemplate = (String) outboundConfiguration.getConfigEntry("template");
    }

    /**
     * The version check runs before anything is written, so an existing tree with another version
     * is left untouched.
     */
    public void store(Configuration applicationConfiguration) throws ConfigurationLockedException, ConfigurationException,
                                                                     IOException {
        Configuration wssConfiguration = null,
                inboundConfiguration = null,
                outboundConfiguration = null;

        if(applicationConfiguration.existsSubConfiguration("wss")) {
            wssConfiguration = applicationConfiguration.getSubConfiguration("wss");
            inboundConfiguration = wssConfiguration.getSubConfiguration("inbound");
            outboundConfiguration = wssConfiguration.getSubConfiguration("outbound");

            String version = (String)wssConfiguration.getConfigEntry("version");
            if(!VERSION.equals(version)) throw new ConfigurationException("Invalid version");
        }
        else {
            // With no "wss" tree yet, all three levels are created and the version entry is added
            // only here, so later calls take the validating branch.
            wssConfiguration = applicationConfiguration.createSubConfiguration("wss");
            inboundConfiguration = wssConfiguration.createSubConfiguration("inbound");
            outboundConfiguration = wssConfiguration.createSubConfiguration("outbound");

            wssConfiguration.addConfigEntry("version", VERSION);
        }

        // Each of the four entries is replaced by deleting and re-adding it when present, or added
        // when absent; both branches leave the entry holding the current field value.
        if(inboundConfiguration.existsConfigEntry("profile")) {
            inboundConfiguration.deleteConfigEntry("profile");
            inboundConfiguration.addConfigEntry("profile", inboundPolicyProfile);
        }
        else {
            inboundConfiguration.addConfigEntry("profile", inboundPolicyProfile);
        }
        if(inboundConfiguration.existsConfigEntry("template")) {
            inboundConfiguration.deleteConfigEntry("template");
            inboundConfiguration.addConfigEntry("template", inboundPolicyTemplate);
        }
        else {
            inboundConfiguration.addConfigEntry("template", inboundPolicyTemplate);
        }

        if(outboundConfiguration.existsConfigEntry("profile")) {
            outboundConfiguration.deleteConfigEntry("profile");
            outboundConfiguration.addConfigEntry("profile", outboundPolicyProfile);
        }
        else {
            outboundConfiguration.addConfigEntry("profile", outboundPolicyProfile);
        }
        if(outboundConfiguration.existsConfigEntry("template")) {
            outboundConfiguration.deleteConfigEntry("template");
            outboundConfiguration.addConfigEntry("template", outboundPolicyTemplate);
        }
        else {
            outboundConfiguration.addConfigEntry("template", outboundPolicyTemplate);
        }
    }




    public String getInboundPolicyProfile() {
        return inboundPolicyProfile;
    }

    public String getOutboundPolicyProfile() {
        return outboundPolicyProfile;
    }

    public void setInboundPolicyProfile(String profile) {
         this.inboundPolicyProfile = profile;
    }

    public void setOutboundPolicyProfile(String profile) {
         this.outboundPolicyProfile = profile;
    }

     public String getInboundPolicyTemplate() {
            return inboundPolicyTemplate;
    }

    public String getOutboundPolicyTemplate() {
            return outboundPolicyTemplate;
    }

    public void setInboundPolicyTemplate(String template) {
             this.inboundPolicyTemplate = template;
    }

    public void setOutboundPolicyTemplate(String template) {
             this.outboundPolicyTemplate = template;
    }

}
