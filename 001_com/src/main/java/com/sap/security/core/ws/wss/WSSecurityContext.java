/*
 * Carries per-request state for one security call: a message ID, an authentication flag and
 * certificate, the policy constants and the service context. Each new context gets a generated ID
 * from a synchronized static counter. The keystore is one static instance, created from the first
 * service context passed to setApplicationServiceContext and then returned by getWSSEKeystore for
 * every context; until then it is null.
 */
package com.sap.security.core.ws.wss;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.security.core.securitypolicy.assertions.SecurityPolicyConstants;
import com.sap.security.core.securitypolicy.assertions.cert.WSSEKeystoreImpl;

import java.security.cert.X509Certificate;

/**
 * Represents the context that will be used within one "WSSecurity" request
 * 
 */

public class WSSecurityContext {

	
	
	//  The MessageID
	String messageID;
	boolean authenticationEnabled = false;
	/**
	 * Shared by all contexts, and only read and incremented inside the synchronized getID.
	 */
	static int id = 0;
	private ApplicationServiceContext applicationServiceContext = null;
	// shared by all contexts, created on the first setApplicationServiceContext call
	private static WSSEKeystoreImpl wsseKeystore = null;
	private X509Certificate authenticationCertificate;
	/**
	 * Default constants; WSSecurityDocument replaces them through setConstants with the ones
	 * matching the namespace of a parsed security header.
	 */
	private SecurityPolicyConstants constants = SecurityPolicyConstants.getInstance("WS Security SAP NW 04 Stack 02"); //$NON-NLS-1$
	
	private static synchronized String getID(){		
		return "WS_SEC_"+(id++); //$NON-NLS-1$
	}
	
	public WSSecurityContext(){
		messageID = getID();
	}

	public String getMessageID(){		
		return this.messageID;
	}

	public void setMessageID(String messageID){
		this.messageID = messageID;
	}

	public boolean isAuthenticationEnabled(){
		return  authenticationEnabled;
	}

	public void setAuthenticationEnabled(boolean authenticationEnabled){		
		this.authenticationEnabled = authenticationEnabled;
	}
	
	public ApplicationServiceContext getApplicationServiceContext(){
		return applicationServiceContext;
	}
	
	/**
	 * Only a call made while the static keystore is still null builds it. Later calls update this
	 * context's field, but the keystore keeps the service context it was first built with.
	 */
	public void setApplicationServiceContext(ApplicationServiceContext applicationServiceContext){
		this.applicationServiceContext = applicationServiceContext;
		if (wsseKeystore == null){
			WSSEKeystoreImpl builtInKeyStores = new WSSEKeystoreImpl(
					this.applicationServiceContext);
			wsseKeystore = builtInKeyStores;
		}
	}

	public SecurityPolicyConstants getConstants(){
		return constants;
	}
	
	public void setConstants(SecurityPolicyConstants constants){
		this.constants = constants;
	}
	
	public WSSEKeystoreImpl getWSSEKeystore(){
		return wsseKeystore;
	}
	
	public X509Certificate getAuthenticationCertificate(){
		return authenticationCertificate;
	}
	public void setAuthenticationCertificate(X509Certificate authenticationCertificate){
		this.authenticationCertificate = authenticationCertificate;
	}

}
