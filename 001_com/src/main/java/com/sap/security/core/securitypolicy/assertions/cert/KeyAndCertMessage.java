package com.sap.security.core.securitypolicy.assertions.cert;

import com.sap.security.core.server.util0.IDMessage;

/**
 * Messages for errors related to reading a key or private key and X.509 certificate from a defined location.
 */
public class KeyAndCertMessage extends IDMessage {

    /**
     * The bundle containing the message definitions.
     */
    public static final String BUNDLE = KeyAndCertMessage.class.getName();
    
    /**
     * Messages use the bundle named after this class with the "_wssec_cert" prefixes.
     */
    public KeyAndCertMessage(BaseMsg base, Object[] args) {
        super(base, args, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT);
    } 

    /**
     * Prefix of the message keys in the bundle.
     */
    public static final String PREFIX_IN_BUNDLE = "_wssec_cert";

    /**
     * Prefix of the message IDs in the output.
     */
    public static final String PREFIX_IN_OUTPUT = "_wssec_cert";

    /**
     * The key is found in keystore view {0} and alias {1}.<br>An error occured while reading the key or certificate: {2} {3}.
     */
    public static final Msg4 ID0100_ERROR_KEYSTORE_READING_KEY_AND_CERT = new Msg4("0100", "Error reading the private key and certificate from the keystore (view {0}, alias {1}). Error: {2} {3}", KeyAndCertMessage.class);


    /**
     * The key and certificate could not be read from the PKCS12 file {0}. Error: {1} {2}.
     */
    public static final Msg3 ID0110_ERROR_FILE_READING_KEY_AND_CERT = new Msg3("0110", "Error reading the private key and certificate from the PKCS12 file {0}. Error: {1} {2}", KeyAndCertMessage.class);

}
