/*
 * Catalogue of logged messages for the deployable security protocol. It covers destination lookup
 * and URL updates from SLD, keystore and destination service availability, application lock,
 * start, stop, deploy and undeploy errors, policy creation, and document security processing. Each
 * public static constant pairs a four-digit ID with a default text, and its MsgN type matches the
 * number of numbered placeholders in that text. The constructor passes a chosen constant and its
 * parameter array on to IDMessage, together with this class's bundle name and the two prefixes.
 */
package com.sap.security.core.client.ws;

import com.sap.security.core.server.util0.IDMessage;

public class DeployableSecurityProtocolMessage extends IDMessage {

	/**
	 * Class.getName() yields the fully qualified class name, so renaming or moving this class
	 * changes the bundle name handed to IDMessage.
	 */
	public final static String BUNDLE = DeployableSecurityProtocolMessage.class.getName();
	/**
	 * Both prefixes hold the same string, so the same prefix goes to IDMessage for the bundle and
	 * for the output.
	 */
	public final static String PREFIX_IN_BUNDLE = "_DeployableSecurityProtocol";
	public final static String PREFIX_IN_OUTPUT = "_DeployableSecurityProtocol";
	
	/**
	 * params should hold one value per placeholder of base; for ID0300 that is four values,
	 * destination, system name, web service name and logical port, for {0} to {3}.
	 */
	public DeployableSecurityProtocolMessage(BaseMsg base, Object[] params)
	{	
		super(base, params, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT);
	}	
	
	/**
	 * Lookup and the NULL result both carry the full destination context of four values, while the
	 * SLD failure and success messages below carry only the destination plus error details or the
	 * new URL.
	 */
	public static final Msg4 ID0300_SLD_LOOKUP 	 						= 
		new Msg4("0300", "Looking up URL based on SLD for destination {0} (System Name={1};WebService Name={2};Logical Port={3}).", DeployableSecurityProtocolMessage.class);
	public static final Msg4 ID0330_SLD_RETURNED_NULL 	 					= 
		new Msg4("0330", "Update of URL from SLD returned NULL for destination {0}. (System Name={1};WebService Name={2};Logical Port={3})", DeployableSecurityProtocolMessage.class);
	
	/**
	 * As in the other error texts here, {1} and {2} after the subject are left for the error
	 * details.
	 */
	public static final Msg3 ID0320_SLD_FAILED 	 			= 
		new Msg3("0320", "Update of URL from SLD for destination {0} failed. Please verify the SLD setting for the destination (see SAP Note 688983). Error was {1} {2}.", DeployableSecurityProtocolMessage.class);
	
	public static final Msg2 ID0310_SLD_UPDATED = 
		new Msg2("0310", "Updated URL from SLD for destination {0}. URL is {1}.", DeployableSecurityProtocolMessage.class);
	
	/**
	 * Reports the same condition as ID0000 below, but with two slots for the error details; ID0000
	 * takes no parameters and asks to check that the services were started.
	 */
	public static final Msg2 ID0010_NO_KEYSTORE_DST_SERVICE_JNDI 	 						= 
		new Msg2("0010", "The keystore service or the destination service is not available. Error was {0} {1}.", DeployableSecurityProtocolMessage.class);

	public static final Msg0 ID0000_NO_KEYSTORE_DST_SERVICE 	 						= 
		new Msg0("0000", "The keystore service or the destination service is not available. Check if the services were started.", DeployableSecurityProtocolMessage.class);
	
	public static final Msg1 ID0100_DST_FOUND 	 						= 
		new Msg1("0100", "A destination {0} has been found and will be used.", DeployableSecurityProtocolMessage.class);
	
	public static final Msg3 ID0110_DST_LOOKUP_FAILED 	 						= 
		new Msg3("0110", "An error occured while reading data from the destination {0}. The error was: {1} {2}.", DeployableSecurityProtocolMessage.class);

	public static final Msg1 ID0220_CREATE_DST 	 						= 
		new Msg1("0220", "The destination {0} has been successfully created.", DeployableSecurityProtocolMessage.class);

	/**
	 * Names the destination whose creation was skipped because the destination service is not
	 * started.
	 */
	public static final Msg1 ID0105_DST_NOT_STARTED 	 						= 
		new Msg1("0105", "A destination could not be created as the service tc/sec/destinations/service is not started. No destination has been created for {0}.", DeployableSecurityProtocolMessage.class);

	public static final Msg1 ID0210_UPDATE_DST 	 						= 
		new Msg1("0210", "The destination {0} has been successfully updated.", DeployableSecurityProtocolMessage.class);
	
	/**
	 * One text serves both the create and the update path; only the destination name tells them
	 * apart.
	 */
	public static final Msg3 ID0200_ERROR_CREATE_DST 	 						= 
				new Msg3("0200", "An error occured while creating/updating destination {0}. The error was: {1} {2}.", DeployableSecurityProtocolMessage.class);
	
	public static final Msg3 ID0400_ERROR_RELEASING_LOCK 	 						= 
		new Msg3("0400", "An error occured while releasing a lock in method {0}. Reason: {1} {2}", DeployableSecurityProtocolMessage.class);

	public static final Msg2 ID1000_ERROR_INSTANTIATING_PROTOCOL 	 						= 
		new Msg2("1000", "An Error occurred while instantiating the security protocol. The error was {0} {1}.", DeployableSecurityProtocolMessage.class);

	/**
	 * Takes only the application name, with no error details, unlike the start, stop, deploy and
	 * undeploy errors that follow.
	 */
	public static final Msg1 ID0450_ERROR_LOCK_EXCEPTION 	 						= 
	new Msg1("0450", "An error occurred while trying to get lock for application {0}. If problem persists try increasing parameter locking.timeout of Web Services Security (tc~sec~wssec~service).", DeployableSecurityProtocolMessage.class);

	public static final Msg3 ID0410_ERROR_STARTING_APPLICATION 	 						= 
		new Msg3("0410", "An error occurred while starting application {0}. Reason: {1} {2}", DeployableSecurityProtocolMessage.class);

	public static final Msg3 ID0420_ERROR_STOPPING_APPLICATION 	 			= 
		new Msg3("0420", "An error occurred while stopping application {0}. Reason: {1} {2}", DeployableSecurityProtocolMessage.class);
	
	public static final Msg3 ID0430_ERROR_DEPLOYING_APPLICATION 	 			= 
	new Msg3("0430", "An error occurred while deploying application {0}. Reason: {1} {2}", DeployableSecurityProtocolMessage.class);

	public static final Msg3 ID0440_ERROR_UNDEPLOYING_APPLICATION 	 			= 
		new Msg3("0440", "An error occurred while undeploying application {0}. Reason: {1} {2}", DeployableSecurityProtocolMessage.class);

	public static final Msg1 ID0500_CREATE_POLICY = 
		new Msg1("0500", "The policy for {0} has been successfully created.", DeployableSecurityProtocolMessage.class);
	
	public static final Msg3 ID0500_CREATE_POLICY_ERROR  	= 
		new Msg3("0500", "Error while creating policy configuration for {0}. The error was {1} {2}.", DeployableSecurityProtocolMessage.class);

	/**
	 * The third slot points to a trace entry, so the details can be matched with the trace text of
	 * ID0805.
	 */
	public static final Msg3 ID0800_OUTBOUND_POLICY_ERROR  	= 
		new Msg3("0800", "Error while processing document security. The error was {0} {1}. See trace entry {2}.", DeployableSecurityProtocolMessage.class);
	
	public static final Msg0 ID0905_INBOUND_POLICY_ERROR_TRACE  	= 
		new Msg0("0905", "An error occurred while processing the message security.", DeployableSecurityProtocolMessage.class);

	public static final Msg3 ID0900_INBOUND_POLICY_ERROR  	= 
		new Msg3("0900", "Error while processing document security. The error was {0} {1}. See trace entry {2}.", DeployableSecurityProtocolMessage.class);
	
	/**
	 * The bracketed text is output in place of a trace for the item named in {0}.
	 */
	public static final Msg1 ID0600_NO_TRACE 	 	= 
		new Msg1("0600", "[no trace for {0} (severity above PATH)]", DeployableSecurityProtocolMessage.class);
	
	public static final Msg3 ID0700_DYNAMIC_URL_ERROR =
		new Msg3("0700", "Error in URL for dynamic proxies. Destination: {0}. Error was {1} {2}.", DeployableSecurityProtocolMessage.class);
	
	/**
	 * Has no parameters and the same text as ID0905, for the outbound side.
	 */
	public static final Msg0 ID0805_OUTBOUND_POLICY_ERROR_TRACE  	= 
		new Msg0("0805", "An error occurred while processing the message security.", DeployableSecurityProtocolMessage.class);
}
