package com.sap.security.saml2.lib.interfaces.assertions;

/**
 * A SAML 2.0 artifact (type code 0x0004) as described in the SAML 2.0 Bindings specification.
 */
public interface SAML2Artifact {

    public int getEndpointIndex();

    public byte[] getMessageHandle();

    public byte[] getSourceID();

    /**
     * Two bytes, 0x0004 for this artifact type. SourceID and MessageHandle are 20 bytes each.
     */
    public byte[] getTypeCode();

    public String getValue();

    public String toString();

}
