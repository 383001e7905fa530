package com.sap.security.core.client.ws;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.AbstractMessage;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.ClientProtocolException;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.PropertyContext;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.RuntimeInformation;
import com.sap.security.core.policy.PolicyInfoManagerInterface;
import com.sap.security.core.policy.WSPolicy;
import com.sap.security.core.server.util0.IDMessage;
import com.sap.security.core.ws.wss.WSSecurityContext;
import com.sap.security.core.ws.wss.WSSecurityImpl;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogRecord;

/**
 * The security protocol of proxies deployed on the server: besides the authentication of
 * {@link SecurityProtocol}, it applies the outbound policy profile configured for the proxy
 * ("application/logical port") to each request and verifies the inbound one on each response.
 */
public class DeployableSecurityProtocol extends SecurityProtocol {

	static final Location LOCATION = Location.getLocation(DeployableSecurityProtocol.class);
	static final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "WS/SecurityProtocol");

	private ApplicationServiceContext serviceContext;
	private PolicyInfoManagerInterface policyInfoManager;

	public DeployableSecurityProtocol(ApplicationServiceContext serviceContext, PolicyInfoManagerInterface policyInfoManager) {
		this.serviceContext = serviceContext;
		this.policyInfoManager = policyInfoManager;
	}

	public boolean handleRequest(AbstractMessage message, PropertyContext ctx) throws ClientProtocolException {
		final String method = "handleRequest";
		super.handleRequest(message, ctx);
		String applicationName = getApplicationName(ctx);
		if (applicationName == null) {
			return true;
		}
		try {
			WSPolicy policy;
			try {
				synchronized (policyInfoManager) {
					policy = policyInfoManager.getProxyRequestPolicy(applicationName);
				}
			} finally {
				policyInfoManager.closeAllConfigurations();
			}
			new WSSecurityImpl(policyInfoManager).applyPolicy(message.getSOAPDocument(), policy, newSecurityContext());
		} catch (Exception ex) {
			String traceID = getTraceID(ex, DeployableSecurityProtocolMessage.ID0805_OUTBOUND_POLICY_ERROR_TRACE.create());
			IDMessage errorMessage = DeployableSecurityProtocolMessage.ID0800_OUTBOUND_POLICY_ERROR.create(ex.getClass().getName(), ex.getMessage(), traceID);
			errorMessage.log(500, CATEGORY, LOCATION, method);
			throw new ClientProtocolException(errorMessage.format());
		}
		return true;
	}

	public boolean handleResponse(AbstractMessage message, PropertyContext ctx) throws ClientProtocolException {
		final String method = "handleResponse";
		super.handleResponse(message, ctx);
		String applicationName = getApplicationName(ctx);
		if (applicationName == null) {
			return true;
		}
		try {
			WSPolicy policy;
			try {
				synchronized (policyInfoManager) {
					policy = policyInfoManager.getProxyResponsePolicy(applicationName);
				}
			} finally {
				policyInfoManager.closeAllConfigurations();
			}
			new WSSecurityImpl(policyInfoManager).verifyPolicy(message.getSOAPDocument(), policy, newSecurityContext());
		} catch (Exception ex) {
			String traceID = getTraceID(ex, DeployableSecurityProtocolMessage.ID0905_INBOUND_POLICY_ERROR_TRACE.create());
			IDMessage errorMessage = DeployableSecurityProtocolMessage.ID0900_INBOUND_POLICY_ERROR.create(ex.getClass().getName(), ex.getMessage(), traceID);
			errorMessage.log(500, CATEGORY, LOCATION, method);
			throw new ClientProtocolException(errorMessage.format());
		}
		return true;
	}

	/**
	 * "application/logical port" of the deployed proxy, the name its policy configuration is
	 * kept under; null when the call carries no runtime information.
	 */
	private String getApplicationName(PropertyContext ctx) {
		PropertyContext featureConfig = ctx.getSubContext("featureConfig");
		RuntimeInformation runtimeInfo = (RuntimeInformation) featureConfig.getProperty("RuntimeInfo");
		if (runtimeInfo == null) {
			return null;
		}
		return runtimeInfo.getApplicationName() + "/" + runtimeInfo.getLogicalPortName();
	}

	private WSSecurityContext newSecurityContext() {
		WSSecurityContext sctx = new WSSecurityContext();
		sctx.setApplicationServiceContext(serviceContext);
		return sctx;
	}

	// the id of the trace entry of the exception, or a note that there is none
	private String getTraceID(Exception ex, IDMessage traceMessage) {
		LogRecord traceLogRecord = LOCATION.traceThrowableT(500, CATEGORY, traceMessage.format(), (Object[]) null, ex);
		if (traceLogRecord == null) {
			return DeployableSecurityProtocolMessage.ID0600_NO_TRACE.create(getClass().getName()).format();
		}
		return traceLogRecord.getId().toString();
	}
}
