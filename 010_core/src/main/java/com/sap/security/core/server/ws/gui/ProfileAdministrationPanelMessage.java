/*
 * Defines the messages that the profile administration panel can report, each an IDMessage.Msg2
 * constant that pairs a four-digit id with an English text taking two arguments, {0} and {1}.
 * Every constant also carries this class's Class object, which is resolved once through loadClass
 * and cached in a static field. Instances bind one of these constants and its argument array to
 * the bundle named by BUNDLE and to the "_WSSEC" prefixes through the IDMessage constructor.
 */
package com.sap.security.core.server.ws.gui;

import com.sap.security.core.server.util0.IDMessage;

public class ProfileAdministrationPanelMessage extends IDMessage {

	/**
	 * Caches this class's Class object. It is null until the first constant's initializer runs,
	 * calls loadClass and stores the result, so the five constants after it reuse the cached
	 * value.
	 */
	static Class class$com$sap$security$core$server$ws$gui$ProfileAdministrationPanelMessage;

	/**
	 * Despite its name, this constant's text speaks of creating a profile, while the 0400 constant
	 * below is the one whose text reports a delete.
	 */
	public static final IDMessage.Msg2 ID0500_ERROR_DURING_PROFILE_DELETE = 
	     new IDMessage.Msg2("0500", "An error occurred creating the profile. Reason: {0} {1}", class$com$sap$security$core$server$ws$gui$ProfileAdministrationPanelMessage == null ? (class$com$sap$security$core$server$ws$gui$ProfileAdministrationPanelMessage = loadClass("com.sap.security.core.server.ws.gui.ProfileAdministrationPanelMessage")) : class$com$sap$security$core$server$ws$gui$ProfileAdministrationPanelMessage);
	public static final IDMessage.Msg2 ID0100_ERROR_DURING_INIT =
	     new IDMessage.Msg2("0100", "An error occurred while reading data from the server. Reason: {0} {1}", class$com$sap$security$core$server$ws$gui$ProfileAdministrationPanelMessage == null ? (class$com$sap$security$core$server$ws$gui$ProfileAdministrationPanelMessage = loadClass("com.sap.security.core.server.ws.gui.ProfileAdministrationPanelMessage")) : class$com$sap$security$core$server$ws$gui$ProfileAdministrationPanelMessage);
	public static final IDMessage.Msg2 ID0600_ERROR_DURING_PROFILE_STORE = 
	     new IDMessage.Msg2("0600", "An error occurred storing the profiles. Reason: {0} {1}", class$com$sap$security$core$server$ws$gui$ProfileAdministrationPanelMessage == null ? (class$com$sap$security$core$server$ws$gui$ProfileAdministrationPanelMessage = loadClass("com.sap.security.core.server.ws.gui.ProfileAdministrationPanelMessage")) : class$com$sap$security$core$server$ws$gui$ProfileAdministrationPanelMessage);
	/**
	 * Uses the same wording as 0100, so only the id "0300" separates the two in output.
	 */
	public static final IDMessage.Msg2 ID0300_ERROR_DURING_PROFILE_SWITCH =
	     new IDMessage.Msg2("0300", "An error occurred while reading data from the server. Reason: {0} {1}", class$com$sap$security$core$server$ws$gui$ProfileAdministrationPanelMessage == null ? (class$com$sap$security$core$server$ws$gui$ProfileAdministrationPanelMessage = loadClass("com.sap.security.core.server.ws.gui.ProfileAdministrationPanelMessage")) : class$com$sap$security$core$server$ws$gui$ProfileAdministrationPanelMessage);
	public static final IDMessage.Msg2 ID0400_ERROR_DURING_PROFILE_DELETE =
	     new IDMessage.Msg2("0400", "An error occurred deleting the profile. Reason: {0} {1}", class$com$sap$security$core$server$ws$gui$ProfileAdministrationPanelMessage == null ? (class$com$sap$security$core$server$ws$gui$ProfileAdministrationPanelMessage = loadClass("com.sap.security.core.server.ws.gui.ProfileAdministrationPanelMessage")) : class$com$sap$security$core$server$ws$gui$ProfileAdministrationPanelMessage);
	public static final IDMessage.Msg2 ID0200_ERROR_DURING_PROFILE_DISPLAY =
	     new IDMessage.Msg2("0200", "An error occurred while displaying the profile. Reason: {0} {1}", class$com$sap$security$core$server$ws$gui$ProfileAdministrationPanelMessage == null ? (class$com$sap$security$core$server$ws$gui$ProfileAdministrationPanelMessage = loadClass("com.sap.security.core.server.ws.gui.ProfileAdministrationPanelMessage")) : class$com$sap$security$core$server$ws$gui$ProfileAdministrationPanelMessage);
	
	public static final String PREFIX_IN_OUTPUT = "_WSSEC";
	public static final String PREFIX_IN_BUNDLE = "_WSSEC";
	public static final String BUNDLE = "com.sap.security.core.server.ws.gui.ProfileAdministrationPanelMessage";

	/**
	 * Supplies the fixed bundle name and both prefixes itself, so callers pass only the message
	 * constant and its arguments.
	 */
	public ProfileAdministrationPanelMessage(IDMessage.BaseMsg baseMsg, Object[] args) {
		super(baseMsg, args, BUNDLE, PREFIX_IN_OUTPUT, PREFIX_IN_BUNDLE);
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so the
	 * static field initializers can call this method; the error keeps only the exception's
	 * message, not the exception as its cause.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
}
