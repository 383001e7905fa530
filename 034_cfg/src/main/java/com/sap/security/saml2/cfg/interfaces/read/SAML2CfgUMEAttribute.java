package com.sap.security.saml2.cfg.interfaces.read;

/**
 * SAML2 configuration UME attribute.
 * <p/>
 * <p/>
 * This interface proposes the structure of the entities from the
 * <i>saml2_global_settings</i> tables.
 *
 */
public interface SAML2CfgUMEAttribute {
    /**
     * Gets the alias.
     *
     * @return the alias
     */
    public String getAlias();

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName();

    /**
     * Gets the namespace.
     *
     * @return the namespace
     */
    public String getNamespace();

    /**
     * Checks if is custom.
     *
     * @return the boolean
     */
    public boolean isCustom();
}
