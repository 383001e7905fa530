/*
 * Catalogue of coded messages that WSSecurityWDHelper logs, each a template with numbered
 * placeholders tied to this class. The digit in each message type's name matches the number of
 * placeholders in its template, for example Msg3 with {0} to {2}. The constructor binds a template
 * and its arguments to this class's bundle name and prefixes. The class object is resolved by name
 * once and cached in a static field that every constant shares.
 */
package com.sap.security.core.client.ws.wdhelper;

import com.sap.security.core.server.util0.IDMessage;

public class WSSecurityWDHelperMessage extends IDMessage {

	/**
	 * The bundle name is this class's fully qualified name.
	 */
	public static final String     BUNDLE           = (WSSecurityWDHelperMessage.messageClass == null ? (WSSecurityWDHelperMessage.messageClass = classForName("com.sap.security.core.client.ws.wdhelper.WSSecurityWDHelperMessage")) : WSSecurityWDHelperMessage.messageClass).getName();
	/**
	 * The same prefix is used for bundle lookup and for output; the constructor passes both to the
	 * superclass.
	 */
	public static final String     PREFIX_IN_BUNDLE = "_WSSecurityWDHelper";
	public static final String     PREFIX_IN_OUTPUT = "_WSSecurityWDHelper";

	/**
	 * Logged by setHTTPEndpoint when changing the endpoint fails; {0} is the exception class name
	 * and {1} its message.
	 */
	public static final IDMessage.Msg2 ID0310_ERROR_CHANGING_URL = new IDMessage.Msg2("0310", "An error occurred while changing URL of standalone proxy. Error was {0} {1}.", (WSSecurityWDHelperMessage.messageClass == null ? (WSSecurityWDHelperMessage.messageClass = classForName("com.sap.security.core.client.ws.wdhelper.WSSecurityWDHelperMessage")) : WSSecurityWDHelperMessage.messageClass));
	/**
	 * Logged by the helper constructor before it throws; it takes the same two exception
	 * arguments.
	 */
	public static final IDMessage.Msg2 ID0000_ERROR_INITIALIZING_WDHELPER = new IDMessage.Msg2("0000", "An error occurred while initializing the WebDynproHelper. Error was {0} {1}.", (WSSecurityWDHelperMessage.messageClass == null ? (WSSecurityWDHelperMessage.messageClass = classForName("com.sap.security.core.client.ws.wdhelper.WSSecurityWDHelperMessage")) : WSSecurityWDHelperMessage.messageClass));
	/**
	 * {0} is the destination name, and {1} and {2} are the exception class and message.
	 */
	public static final IDMessage.Msg3 ID0100_ERROR_READING_DESTINATION = new IDMessage.Msg3("0100", "Error while trying to read HTTP destination {0}. Error was {1} {2}.", (WSSecurityWDHelperMessage.messageClass == null ? (WSSecurityWDHelperMessage.messageClass = classForName("com.sap.security.core.client.ws.wdhelper.WSSecurityWDHelperMessage")) : WSSecurityWDHelperMessage.messageClass));
	/**
	 * Info-level message for a successful endpoint change; {0} is the new URL.
	 */
	public static final IDMessage.Msg1 ID0300_INFO_URL_CHANGED = new IDMessage.Msg1("0300", "The destination of standalone proxy has been changed to {0}.", (WSSecurityWDHelperMessage.messageClass == null ? (WSSecurityWDHelperMessage.messageClass = classForName("com.sap.security.core.client.ws.wdhelper.WSSecurityWDHelperMessage")) : WSSecurityWDHelperMessage.messageClass));
	public static final IDMessage.Msg2 ID0200_ERROR_CREATING_AUTH_CONTEXT = new IDMessage.Msg2("0200", "An error occurred during the creation of DeployableAuthenticationContext. Error was {0} {1}.", (WSSecurityWDHelperMessage.messageClass == null ? (WSSecurityWDHelperMessage.messageClass = classForName("com.sap.security.core.client.ws.wdhelper.WSSecurityWDHelperMessage")) : WSSecurityWDHelperMessage.messageClass));



	/**
	 * Has no initializer, so the class object cached by the constant initialisers above is kept.
	 */
	static Class messageClass;

	public WSSecurityWDHelperMessage(IDMessage.BaseMsg baseMsg,Object args[]) {
		super(baseMsg,args,BUNDLE,PREFIX_IN_BUNDLE,PREFIX_IN_OUTPUT);
	}


	/**
	 * Turns ClassNotFoundException into an unchecked error so it can be called from static field
	 * initialisers.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch(ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}

}
