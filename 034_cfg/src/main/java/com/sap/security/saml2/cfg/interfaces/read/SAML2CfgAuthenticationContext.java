package com.sap.security.saml2.cfg.interfaces.read;

/**
 * SAML2 configuration authentication context.
 * <p/>
 * <p/>
 * This interface proposes the structure of the entities from the
 * <i>saml2_global_settings</i> tables.
 * 
 */
public interface SAML2CfgAuthenticationContext {
    /**
     * Gets the name.
     *
     * @return the name
     */
    String getName();

    /**
     * Gets the alias.
     *
     * @return the alias
     */
    String getAlias();

    /**
     * Gets the rank.
     *
     * @return the rank
     */
    Integer getRank();

    /**
     * Checks if is HTTP.
     *
     * @return the boolean
     */
    boolean isHTTP();

    /**
     * Checks if is HTTPS.
     *
     * @return the boolean
     */
    boolean isHTTPS();

    /**
     * Checks if is interactive.
     *
     * @return the boolean
     */
    boolean isInteractive();

    /**
     * Checks if is custom.
     *
     * @return the boolean
     */
    boolean isCustom();
}
