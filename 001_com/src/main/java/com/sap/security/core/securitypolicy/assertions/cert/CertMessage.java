package com.sap.security.core.securitypolicy.assertions.cert;

import com.sap.security.core.server.util0.IDMessage;

/**
 * Messages for errors related to reading a certificate from a defined location.
 */
public class CertMessage extends IDMessage {

    /**
     * The bundle containing the message definitions.
     */
    public static final String BUNDLE = CertMessage.class.getName();
    
    /**
     * Every message is built against this class's bundle and prefixes, so the keys below must
     * exist in that bundle.
     */
    public CertMessage(BaseMsg base, Object[] args) {
        super(base, args, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT);
    } 

    /**
     * Prefix of the message keys in the bundle.
     */
    public static final String PREFIX_IN_BUNDLE = "_wssec_key_and_cert";

    /**
     * Prefix of the message IDs in the output.
     */
    public static final String PREFIX_IN_OUTPUT = "_wssec_key_and_cert";

    /**
     * The certificate could not be read from the file {0}. Error: {1} {2}.
     */
    public static final Msg3 ID0110_ERROR_P12_READING_CERT = new Msg3("0110", "Error reading the certificate from the file {0}. Error: {1} {2}", CertMessage.class);

    /**
     * The certificate could not be read from the keystore view {0}. Error: {1} {2}.
     */
    public static final Msg3 ID0100_ERROR_KEYSTORE_READING_CERT = new Msg3("0100", "Error reading the  certificate from the keystore (view {0}). Error: {1} {2}", CertMessage.class);

    /**
     * No authentication certificate was found, authentication not finished.
     */
    public static final Msg0 ID0120_NO_AUTHENTICATION_CERT = new Msg0("0120", "No certificate from prior authentication was found", CertMessage.class);

}
