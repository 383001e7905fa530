/*
 * Defines one coded error message for the case where no logon ticket is found for the user. The
 * constructor binds a message template and its arguments to this class's bundle name and prefixes.
 * The class object is looked up by name once and cached in a static field, so the bundle name and
 * the message definition refer to the same class.
 */
package com.sap.security.core.client.ws;

import com.sap.security.core.server.util0.IDMessage;

public class SSO2ExceptionMessage extends IDMessage {

    /**
     * The bundle name is this class's fully qualified name, read from the cached class object,
     * which is loaded on first use.
     */
    public static final String BUNDLE = (SSO2ExceptionMessage.ssoExceptionMessageClass == null ? (SSO2ExceptionMessage.ssoExceptionMessageClass = classForName("com.sap.security.core.client.ws.SSO2ExceptionMessage")) : SSO2ExceptionMessage.ssoExceptionMessageClass).getName();
    public static final String PREFIX_IN_BUNDLE = "_AuthenticationContext";
    public static final String PREFIX_IN_OUTPUT = "_AuthenticationContext";
    public static final IDMessage.Msg0 ID0100_NO_SSO2 = new IDMessage.Msg0("0100", "No SAP Logon Ticket was found for the user. Please ensure the user authenticated using HTTP/HTTPS and the JAAS login stack has been configured correctly. As an alternative, consider changing the authentication type to 'Assertion Ticket'. ", (SSO2ExceptionMessage.ssoExceptionMessageClass == null ? (SSO2ExceptionMessage.ssoExceptionMessageClass = classForName("com.sap.security.core.client.ws.SSO2ExceptionMessage")) : SSO2ExceptionMessage.ssoExceptionMessageClass));
    /**
     * Declared without an initializer, so the value stored while the earlier static initialisers
     * ran is not reset when this declaration is reached.
     */
    static Class ssoExceptionMessageClass;

    public SSO2ExceptionMessage(IDMessage.BaseMsg baseMsg, Object args[]) {
        super(baseMsg, args, BUNDLE, "_AuthenticationContext", "_AuthenticationContext");
    }

    /**
     * Wraps a missing class in an unchecked NoClassDefFoundError, so the lookup can be used inside
     * static field initialisers.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
}
