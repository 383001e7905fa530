package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

/**
 * Root of every name ID format setter. The supported flag is a primitive boolean, which differs
 * from the Boolean wrapper flags elsewhere.
 */
public interface SAML2NameIdFormatSetter {

    /**
     * Denotes whether the NameID format is supported.
     *
     * @param supported denotes whether the NameID format is supported
     */
    void setSupported(boolean supported);
}
