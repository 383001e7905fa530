/*
 * Defines the numbered messages reported when policy processing fails, each a static constant
 * pairing a four-digit code with a default text containing {n} placeholders. All constants share
 * one Class object for this type, which is resolved once, and the constructor wraps a chosen
 * constant and its arguments together with this class's bundle name and prefixes. Static
 * initializers run in textual order, so BUNDLE is computed first and fills the shared Class field.
 */
package com.sap.security.core.policy.exceptions;

import com.sap.security.core.server.util0.IDMessage;

/**
 * Contains the message definitions used for errors during policy processing.
 */
public class ProcessMessage extends IDMessage {

    /**
     * Starts as null and is set by the first initializer that reaches the conditional expression
     * below; every later constant reuses the stored value instead of calling Class.forName again.
     */
    static Class processMessageClass;

    /**
     * Runs first among the static initializers, so it is the one that fills processMessageClass;
     * the bundle name is this class's fully qualified name.
     */
    final public static String BUNDLE =
            (processMessageClass != null ? processMessageClass : (processMessageClass = classForName("com.sap.security.core.policy.exceptions.ProcessMessage"))).getName();

    /**
     * In every constant here the digit in the Msg type name equals the number of placeholders in
     * its text, e.g. Msg1 with {0} here and Msg3 with {0} to {2} for ID0710 below.
     */
    final public static Msg1 ID0013_BINARY_SECURITY_TOKEN_UNKNOWN_ENCODING =
            new Msg1("0013", "Encoding {0} is not suppoted.", processMessageClass != null ? processMessageClass : (processMessageClass = classForName("com.sap.security.core.policy.exceptions.ProcessMessage")));

    final public static Msg2 ID0200_MESSAGE_AGE_FORMAT =
            new Msg2("0200", "Message age is not an integer: {0} (Error was {1}).", processMessageClass != null ? processMessageClass : (processMessageClass = classForName("com.sap.security.core.policy.exceptions.ProcessMessage")));

    final public static Msg2 ID0700_CONFIDENTIALITY_PROCESS_ERROR =
            new Msg2("0700", "Error during the processing of the encryption element. Error was: {0} {1}.", processMessageClass != null ? processMessageClass : (processMessageClass = classForName("com.sap.security.core.policy.exceptions.ProcessMessage")));

    final public static Msg1 ID0011_SECURITY_TOKEN_ERROR_DURING_ADDING =
            new Msg1("0011", "Internal error during obtaining the security token. Error was: {0}.", processMessageClass != null ? processMessageClass : (processMessageClass = classForName("com.sap.security.core.policy.exceptions.ProcessMessage")));

    final public static Msg2 ID0600_CONFIDENTIALITY_APPLY_ERROR =
            new Msg2("0600", "Error during the generation of encryption element. Error was: {0} {1}.", processMessageClass != null ? processMessageClass : (processMessageClass = classForName("com.sap.security.core.policy.exceptions.ProcessMessage")));

    final public static Msg1 ID0800_SECURITY_HEADER_ERROR =
            new Msg1("0800", "Error parsing wsse:Security header (Error was {0}).", processMessageClass != null ? processMessageClass : (processMessageClass = classForName("com.sap.security.core.policy.exceptions.ProcessMessage")));

    final public static Msg1 ID0000_INTERNAL_ERROR_WRONG_TYPE =
            new Msg1("0000", "Internal error: null object or object of type com.sap.security.core.ws.wss.WSSecurityDocument passed. Passed type was: {0}.", processMessageClass != null ? processMessageClass : (processMessageClass = classForName("com.sap.security.core.policy.exceptions.ProcessMessage")));

    final public static Msg1 ID0014_BINARY_SECURITY_TOKEN_UNKNOWN_TYPE =
            new Msg1("0014", "Unknown type of security token:{0}.", processMessageClass != null ? processMessageClass : (processMessageClass = classForName("com.sap.security.core.policy.exceptions.ProcessMessage")));

    final public static Msg1 ID0010_ERROR_DURING_XML_UNMARSHALL =
            new Msg1("0010", "Internal error during marshalling of objects to xml: {0}.", processMessageClass != null ? processMessageClass : (processMessageClass = classForName("com.sap.security.core.policy.exceptions.ProcessMessage")));

    /**
     * The expected count of one is part of the fixed text; only the obtained count is supplied as
     * the single argument.
     */
    final public static Msg1 ID0610_CONFIDENTIALITY_WRONG_NUMBER_OF_CERTS_ERROR =
            new Msg1("0610", "A wrong number of certificates was passed for encryption. Expected 1, obtained {0}.", processMessageClass != null ? processMessageClass : (processMessageClass = classForName("com.sap.security.core.policy.exceptions.ProcessMessage")));

    final public static Msg3 ID0710_CONFIDENTIALITY_CREATE_ERROR =
            new Msg3("0710", "Error during encryption (Algorithm {0}, rcp {1}, certificate {2}).", processMessageClass != null ? processMessageClass : (processMessageClass = classForName("com.sap.security.core.policy.exceptions.ProcessMessage")));

    final public static Msg2 ID0100_XML_DSIG_APPLY_ERROR =
            new Msg2("0100", "Error during the generation of a digital signature. Error was: {0} {1}.", processMessageClass != null ? processMessageClass : (processMessageClass = classForName("com.sap.security.core.policy.exceptions.ProcessMessage")));

    /**
     * Msg0 text has no placeholder, so no arguments are substituted.
     */
    final public static Msg0 ID0110_XML_DSIG_ERROR =
            new Msg0("0110", "The creation of digital signature failed. Please check the logs.", processMessageClass != null ? processMessageClass : (processMessageClass = classForName("com.sap.security.core.policy.exceptions.ProcessMessage")));

    final public static Msg1 ID0012_BINARY_SECURITY_TOKEN_CREATE_ERROR =
            new Msg1("0012", "Internal error during creation of an binary security token. Error was: {0}.", processMessageClass != null ? processMessageClass : (processMessageClass = classForName("com.sap.security.core.policy.exceptions.ProcessMessage")));

    final public static Msg2 ID0500_USERNAME_APPLY_ERROR =
            new Msg2("0500", "Error during the generation of a username token. Error was: {0} {1}.", processMessageClass != null ? processMessageClass : (processMessageClass = classForName("com.sap.security.core.policy.exceptions.ProcessMessage")));

    final public static Msg3 ID0210_ERROR_ADDING_TIMESTAMP =
            new Msg3("0210", "Error occurred while adding timestamp to role {0}. (Error was {1} {2}).", processMessageClass != null ? processMessageClass : (processMessageClass = classForName("com.sap.security.core.policy.exceptions.ProcessMessage")));

    /**
     * args is forwarded unchanged with the bundle name and both prefixes; for example
     * ID0200_MESSAGE_AGE_FORMAT has two placeholders, {0} and {1}, which take the first and second
     * entries.
     */
    public ProcessMessage(BaseMsg msgID, Object[] args) {

        super(msgID, args, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT);
    }

    /**
     * Compile-time constants, so they are usable in the constructor even though they are declared
     * after it; the bundle and output prefixes hold the same string.
     */
    public static final String PREFIX_IN_BUNDLE = "_policy";
    public static final String PREFIX_IN_OUTPUT = "_policy";

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an unchecked Error,
     * because static field initializers cannot throw checked exceptions; a failure here makes
     * initialization of this class fail.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            // Only the exception's message is kept; the original exception is not attached as the
            // cause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
