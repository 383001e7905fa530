/*
 * Declares the two messages that report setting an HTTP destination under the
 * AuthenticationContext prefix. The constructor hands a message and its parameters to IDMessage,
 * together with this class's bundle name and prefixes.
 */
package com.sap.security.core.client.ws;

import com.sap.security.core.server.util0.IDMessage;

public class AuthenticationContextMessage extends IDMessage {
                    public final static String BUNDLE = AuthenticationContextMessage.class.getName();
                    public final static String PREFIX_IN_BUNDLE = "_AuthenticationContext";
                    public final static String PREFIX_IN_OUTPUT = "_AuthenticationContext";
    /**
     * The text holds two placeholders, {0} and {1}, for the error details, while ID0100 below has
     * one, {0}, for the destination properties.
     */
    public final static Msg2 ID0200_ERROR_SETTING_DESTINATION =
                new Msg2( "0200", "An error occurred during setting of an HTTP destination. Error was {0} {1}.", AuthenticationContextMessage.class );
    public final static Msg1 ID0100_SET_DESTINATION =
                new Msg1( "0100", "An destination was set with the following properties: {0}.", AuthenticationContextMessage.class );
                    public AuthenticationContextMessage(final BaseMsg msg, Object[] parameters) {
                        super(msg, parameters, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT);
                    }
                }
