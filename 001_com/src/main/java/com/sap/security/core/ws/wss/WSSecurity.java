/*
 * Entry point for web service security. applyPolicy secures an outgoing DOM document under a
 * WSPolicy and returns the WSSecurityDocument built for it, while verifyPolicy checks an incoming
 * document and reports failure through VerifyException. Each has a variant that also takes the
 * message attachments.
 */
package com.sap.security.core.ws.wss;

import com.sap.security.core.policy.PolicyInfoManagerInterface;
import com.sap.security.core.policy.WSPolicy;
import com.sap.security.core.policy.exceptions.ProcessException;
import com.sap.security.core.policy.exceptions.VerifyException;

import org.w3c.dom.Document;

/**
 * Provides the public interface for WebService Security Processing  
 * 
 */
public interface WSSecurity {

	public static final String JNDI_KEY = "tc~sec~wssec~service"; //$NON-NLS-1$
	
	public WSSecurityDocument applyPolicy (Document originaldoc,WSPolicy wsPolicy,WSSecurityContext sctx) throws ProcessException;
	public WSSecurityDocument applyPolicy (Document originaldoc,AttachmentList attachmentList,WSPolicy wsPolicy,WSSecurityContext sctx) throws ProcessException;
	public void verifyPolicy(Document doc,WSPolicy wsPolicy,WSSecurityContext sctx) throws VerifyException;
	public void verifyPolicy(Document doc,AttachmentList attachmentList,WSPolicy wsPolicy,WSSecurityContext sctx) throws VerifyException;
	
	public PolicyInfoManagerInterface getPolicyInfoManager();				
}
