package com.sap.security.core.server.ws.service;

import com.sap.security.core.server.util0.IDMessage;

/**
 * Messages for the SecurityProtocol implementation.
 */
public class SecurityProtocolMessage extends IDMessage {

	/** Resource bundle for transforming the id into the actual text. */
	public static final String BUNDLE = SecurityProtocolMessage.class.getName();
	/** Prefix used in the resource bundle for translation. */
	public static final String PREFIX_IN_BUNDLE = "_WSSEC";
	/** Prefix used in output text. */
	public static final String PREFIX_IN_OUTPUT = "_WSSEC";

	/**
	 * @param id - id of the message used for search in resource bundle (if possible) or as output text.
	 * @param args - arguments of the message.
	 */
	public SecurityProtocolMessage(BaseMsg id, Object[] args) {
		// The bundle name is this class's fully qualified name
		// (com.sap.security.core.server.ws.service.SecurityProtocolMessage), so moving or renaming
		// the class changes which resource bundle is searched for the message text. Both prefixes
		// are the same "_WSSEC" string, so the key looked up in the bundle and the text shown in
		// output use one prefix; changing only one of the constants makes them differ.
		super(id, args, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT);
	}

    /**
     * An error occurred while registering the security protocol. The error was {0} {1}.
     */
    public final static Msg2 ID0600_ERROR_REGISTERING_PROTOCOL =
    	new Msg2("0600", "An error occurred while registering the security protocol. The error was {0} {1}.", SecurityProtocolMessage.class);

    /**
     * Successfully passed transport level security.
     */
    public final static Msg0 ID0210_SUCCESS_HANDLE_REQUEST_TRANSPORT_SECURITY =
    	new Msg0("0210", "Successfully passed transport level security.", SecurityProtocolMessage.class);

    /**
     * An error occurred while trying to get lock for application {0}.
     */
    public final static Msg1 ID0450_ERROR_LOCK_EXCEPTION =
    	new Msg1("0450", "An error occurred while trying to get lock for application {0}. If problem persists try increasing parameter locking.timeout of Web Services Security (tc~sec~wssec~service).", SecurityProtocolMessage.class);

    /**
     * An error occured while creating a new keystore view in method {0}. Reason: {1} {2}
     */
    public final static Msg3 ID0820_ERROR_CREATING_KEYSTORE_VIEW =
    	new Msg3("0820", "An error occured while creating a new keystore view in method {0}. Reason: {1} {2}", SecurityProtocolMessage.class);

    /**
     * An error occurred while stopping application {0}. Reason: {1} {2}
     */
    public final static Msg3 ID0420_ERROR_STOPPING_APPLICATION =
    	new Msg3("0420", "An error occurred while stopping application {0}. Reason: {1} {2}", SecurityProtocolMessage.class);

    /**
     * An error occured while creating a policy entry for {0}. The error was {1} {2}.
     */
    public final static Msg3 ID0910_ERROR_REGISTERING_POLICY =
    	new Msg3("0910", "An error occured while creating a policy entry for {0}. The error was {1} {2}.", SecurityProtocolMessage.class);

    /**
     * An error occurred while closing the configuration. The error was {0} {1}.
     */
    public final static Msg2 ID0920_ERROR_CLOSING_CONFIGURATION =
    	new Msg2("0920", "An errror occurred while closing the configuration. The error was {0} {1}.", SecurityProtocolMessage.class);

    /**
     * Successfully passed message level security.
     */
    public final static Msg0 ID0110_SUCCESS_HANDLE_REQUEST_MESSAGE_SECURITY =
    	new Msg0("0110", "Successfully passed message level security.", SecurityProtocolMessage.class);

    /**
     * An error occurred while processing the message security. Reason: {0} {1}. See trace entry {2}.
     */
    public final static Msg3 ID0100_ERROR_HANDLE_REQUEST_MESSAGE_SECURITY =
    	new Msg3("0100", "An error occurred while processing the message security. Reason: {0} {1}. See trace entry {2}.", SecurityProtocolMessage.class);

    /**
     * [no trace for {0} (severity above PATH)]
     */
    public final static Msg1 ID1000_NO_TRACE =
    	new Msg1("1000", "[no trace for {0} (severity above PATH)]", SecurityProtocolMessage.class);

    /**
     * Successfully created a policy entry for {0}.
     */
    public final static Msg1 ID0900_ERROR_REGISTERING_POLICY =
    	new Msg1("0900", "Successfully created a policy entry for {0}.", SecurityProtocolMessage.class);

    /**
     * An error occured while releasing a lock in method {0}. Reason: {1} {2}
     */
    public final static Msg3 ID0400_ERROR_RELEASING_LOCK =
    	new Msg3("0400", "An error occured while releasing a lock in method {0}. Reason: {1} {2}", SecurityProtocolMessage.class);

    /**
     * An error occurred while adding the policy to the configuration manager (Inbound Policies: {0}, Outbound Policies {1}). (Error was {2} {3})
     */
    public final static Msg4 ID0800_ERROR_ADDING_POLICY =
    	new Msg4("0800", "An error occurred while adding the policy to the configuration manager (Inbound Policies: {0}, Outbound Policies {1}). (Error was {2} {3})", SecurityProtocolMessage.class);

    /**
     * An error occurred while starting application {0}. Reason: {1} {2}
     */
    public final static Msg3 ID0410_ERROR_STARTING_APPLICATION =
    	new Msg3("0410", "An error occurred while starting application {0}. Reason: {1} {2}", SecurityProtocolMessage.class);

    /**
     * An error occurred while registering the protocol (Error was {0} {1}).
     */
    public final static Msg2 ID0810_ERROR_REGISTERING_POLICY =
    	new Msg2("0810", "An error occurred while registering the protocol (Error was {0} {1}).", SecurityProtocolMessage.class);

    /**
     * An error occurred while undeploying application {0}. Reason: {1} {2}
     */
    public final static Msg3 ID0440_ERROR_UNDEPLOYING_APPLICATION =
    	new Msg3("0440", "An error occurred while undeploying application {0}. Reason: {1} {2}", SecurityProtocolMessage.class);

    /**
     * An error occurred while processing the transport security. Reason: {0} {1}. See trace entry {2}.
     */
    public final static Msg3 ID0200_ERROR_HANDLE_REQUEST_TRANSPORT_SECURITY =
    	new Msg3("0200", "An error occurred while processing the transport security. Reason: {0} {1}. See trace entry {2}.", SecurityProtocolMessage.class);

    /**
     * An error occurred while deploying application {0}. Reason: {1} {2}
     */
    public final static Msg3 ID0430_ERROR_DEPLOYING_APPLICATION =
    	new Msg3("0430", "An error occurred while deploying application {0}. Reason: {1} {2}", SecurityProtocolMessage.class);
}
