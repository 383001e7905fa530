package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.interfaces.write.SAML2RedirectApplicationConfigurationSetter;

import java.util.Set;

/**
 * SAML2 redirect application configuration.
 * <p/>
 * <p/>
 * This interface proposes the structure of the entries from the
 * <i>saml2_provider_properties</i> tables with prefix <i>REDIRECT</i>.
 * 
 */
public interface SAML2RedirectApplicationConfiguration {
    /**
     * Returns the redirect URL for a custom site name.
     * 
     * @param aRedirectSite a site name
     * @return the corresponding redirect URL
     */
    String getRedirectURL(String aRedirectSite);

    /**
     * Returns the custom site names set.
     * 
     * @return the custom site names set
     */
    Set<String> getRedirectSites();

    /**
     * Returns the default site name.
     * 
     * @return the default site name
     */
    String getDefaultRedirectSite();
    
    /**Return the setter for properties. It does not change the current properties map.
     *
     * @return a setter for properties that contain information about redirect sites
     */
    public SAML2RedirectApplicationConfigurationSetter getModifiableSAML2RedirectApplicationConfiguration();
    
}
