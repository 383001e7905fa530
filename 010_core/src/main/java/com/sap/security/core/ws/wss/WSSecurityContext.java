/*
 * Holds the state of one Web Services security operation: a generated message ID, an
 * authentication flag, an optional application service context and the policy constants in use.
 * IDs are numbered from a shared counter in the form WS_SEC_0, WS_SEC_1 and so on. WSSecurityImpl
 * tags its log entries and policy calls with the ID, and picks a binding mapping from the
 * constants' WSSE_URI.
 */
package com.sap.security.core.ws.wss;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.security.core.securitypolicy.assertions.SecurityPolicyConstants;


public class WSSecurityContext {
    String messageID;
    /**
     * Starts as false and changes only through the setter.
     */
    boolean authenticationEnabled = false;

    /**
     * Shared by all instances. Incrementing past Integer.MAX_VALUE wraps to negative numbers.
     */
    static int id = 0;

    /**
     * The counter is static, so it is guarded by a lock on the class, and contexts created at the
     * same moment in different threads get distinct IDs.
     */
    private static synchronized String getID() {
	return new StringBuffer().append("WS_SEC_").append(id++).toString();
    }

    private ApplicationServiceContext applicationServiceContext = null;

    public WSSecurityContext() {
	super();
	// The first context created in a JVM gets "WS_SEC_0", and the next gets "WS_SEC_1".
	messageID = getID();
    }

    public String getMessageID() {
	return messageID;
    }

    /**
     * Replaces the generated ID. The shared counter has already advanced and is not reset.
     */
    public void setMessageID(String messageID) {
	this.messageID = messageID;
    }

    public boolean isAuthenticationEnabled() {
	return authenticationEnabled;
    }

    public void setAuthenticationEnabled(boolean authenticationEnabled) {
	this.authenticationEnabled = authenticationEnabled;
    }

    public ApplicationServiceContext getApplicationServiceContext() {
	return applicationServiceContext;
    }

    public void setApplicationServiceContext(ApplicationServiceContext context) {
	applicationServiceContext = context;
    }

    /**
     * Each context starts with the constants set returned for this fixed name. setConstants can
     * swap it per message.
     */
    private SecurityPolicyConstants constants =
	SecurityPolicyConstants.getInstance("WS Security SAP NW 04 Stack 02");

    public SecurityPolicyConstants getConstants() {
	return constants;
    }

    public void setConstants(SecurityPolicyConstants constants) {
	this.constants = constants;
    }

}
