/*
 * Holds the message used when an operation is refused on a deployable proxy.
 * ConsumerSecurityProtocolFactory.getSecurityProtocol calls create() on ID0100 to build the text
 * of the OperationNotSupportedException it throws.
 */
package com.sap.engine.services.wssec.srt.protocols;

import com.sap.security.core.server.util0.IDMessage;

public class OperationNotSupportedMessage extends IDMessage {
                    /**
                     * The bundle name is the fully qualified class name, and the constructor
                     * passes it with both prefixes to IDMessage.
                     */
                    public final static String BUNDLE = OperationNotSupportedMessage.class.getName();
                    public final static String PREFIX_IN_BUNDLE = "_OperationNotSupported";
                    public final static String PREFIX_IN_OUTPUT = "_OperationNotSupported";
                    public final static Msg0 ID0100_DEPLOYABLE_PROXY_NOT_SUPPORTED =
                new Msg0( "0100", "This operation is not supported on deployable proxies.", OperationNotSupportedMessage.class );
                    public OperationNotSupportedMessage(final BaseMsg msg, Object[] parameters) {
                        super(msg, parameters, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT);
                    }
                }
