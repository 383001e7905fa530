package com.sap.security.core.client.ws;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.engine.interfaces.webservices.runtime.Config;
import com.sap.engine.interfaces.webservices.runtime.Feature;
import com.sap.engine.interfaces.webservices.runtime.OperationDefinition;
import com.sap.engine.interfaces.webservices.runtime.PropertyDescriptor;
import com.sap.engine.interfaces.webservices.server.deploy.WSDeploymentException;
import com.sap.engine.interfaces.webservices.server.deploy.WSWarningException;
import com.sap.engine.interfaces.webservices.server.deploy.ws.SEIContext;
import com.sap.engine.interfaces.webservices.server.deploy.ws.WSContext;
import com.sap.engine.interfaces.webservices.server.deploy.ws.WSDeploymentInterface;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.AbstractMessage;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.ClientProtocolException;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.PropertyContext;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.RuntimeInformation;
import com.sap.security.core.policy.PolicyInfoManagerInterface;
import com.sap.security.core.policy.WSPolicy;
import com.sap.security.core.policy.WSPolicyConfigurationData;
import com.sap.security.core.client.ws.wdhelper.WSSecurityWDHelper;
import com.sap.security.core.server.destinations.api.DestinationService;
import com.sap.security.core.server.destinations.service.HTTPDestinationImpl;
import com.sap.security.core.server.util0.IDMessage;
import com.sap.security.core.ws.wss.WSSecurityContext;
import com.sap.security.core.ws.wss.WSSecurityImpl;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogRecord;
import com.sap.tc.logging.Severity;

import java.util.List;

import javax.naming.InitialContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The security protocol of proxies deployed on the server. When a proxy is deployed it makes the
 * policy configuration of each operation ("application/proxy*port/operation", the templates from
 * the operation's wss feature, the default profiles). On each call it takes the transport
 * authentication (and URL) from the WebService destination "application/proxy/port" when there is
 * one, applies the operation's outbound policy profile to the request and verifies the inbound
 * one on the response.
 */
public class DeployableSecurityProtocol extends SecurityProtocol implements WSDeploymentInterface {

	static final Location LOCATION = Location.getLocation(DeployableSecurityProtocol.class);
	static final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "WS/SecurityProtocol");

	static final String WSS_FEATURE = "http://www.sap.com/webas/630/soap/features/wss";
	static final String AUTHENTICATION_FEATURE = "http://www.sap.com/webas/630/soap/features/authentication";
	// the call context's property holding the operation of the request, for its response
	static final String OPERATION_PROPERTY = "wssec.operation";

	private ApplicationServiceContext serviceContext;
	private PolicyInfoManagerInterface policyInfoManager;

	public DeployableSecurityProtocol(ApplicationServiceContext serviceContext, PolicyInfoManagerInterface policyInfoManager) {
		this.serviceContext = serviceContext;
		this.policyInfoManager = policyInfoManager;
	}

	public boolean handleRequest(AbstractMessage message, PropertyContext ctx) throws ClientProtocolException {
		final String method = "handleRequest";
		String configurationName = getConfigurationName(ctx);
		if (configurationName != null) {
			useDestination(configurationName.replace('*', '/'), ctx);
		}
		super.handleRequest(message, ctx);
		if (configurationName == null) {
			return true;
		}
		try {
			String operationName = getOperationName(message);
			ctx.setProperty(OPERATION_PROPERTY, operationName);
			WSPolicy policy;
			synchronized (policyInfoManager) {
				try {
					policy = policyInfoManager.getProxyRequestPolicy(configurationName + "/" + operationName);
				} finally {
					policyInfoManager.closeAllConfigurations();
				}
			}
			new WSSecurityImpl(policyInfoManager).applyPolicy(message.getSOAPDocument(), policy, newSecurityContext());
		} catch (Exception ex) {
			String traceID = getTraceID(ex, DeployableSecurityProtocolMessage.ID0805_OUTBOUND_POLICY_ERROR_TRACE.create());
			IDMessage errorMessage = DeployableSecurityProtocolMessage.ID0800_OUTBOUND_POLICY_ERROR.create(ex.getClass().getName(), ex.getMessage(), traceID);
			errorMessage.log(Severity.ERROR, CATEGORY, LOCATION, method);
			throw new ClientProtocolException(errorMessage.format());
		}
		return true;
	}

	public boolean handleResponse(AbstractMessage message, PropertyContext ctx) throws ClientProtocolException {
		final String method = "handleResponse";
		super.handleResponse(message, ctx);
		String configurationName = getConfigurationName(ctx);
		if (configurationName == null) {
			return true;
		}
		try {
			WSPolicy policy;
			synchronized (policyInfoManager) {
				try {
					policy = policyInfoManager.getProxyResponsePolicy(configurationName + "/" + ctx.getProperty(OPERATION_PROPERTY));
				} finally {
					policyInfoManager.closeAllConfigurations();
				}
			}
			new WSSecurityImpl(policyInfoManager).verifyPolicy(message.getSOAPDocument(), policy, newSecurityContext());
		} catch (Exception ex) {
			String traceID = getTraceID(ex, DeployableSecurityProtocolMessage.ID0905_INBOUND_POLICY_ERROR_TRACE.create());
			IDMessage errorMessage = DeployableSecurityProtocolMessage.ID0900_INBOUND_POLICY_ERROR.create(ex.getClass().getName(), ex.getMessage(), traceID);
			errorMessage.log(Severity.ERROR, CATEGORY, LOCATION, method);
			throw new ClientProtocolException(errorMessage.format());
		}
		return true;
	}

	/**
	 * "application/proxy*logical port" of the deployed proxy, the configuration its operations'
	 * policy configurations are kept under ("application/logical port" when the proxy name is not
	 * known); null when the call carries no runtime information.
	 */
	private String getConfigurationName(PropertyContext ctx) {
		PropertyContext featureConfig = ctx.getSubContext("featureConfig");
		RuntimeInformation runtimeInfo = (RuntimeInformation) featureConfig.getProperty("RuntimeInfo");
		if (runtimeInfo == null) {
			return null;
		}
		String proxyName = runtimeInfo.getProxyName();
		return runtimeInfo.getApplicationName() + "/" + (proxyName == null ? "" : proxyName + "*") + runtimeInfo.getLogicalPortName();
	}

	// the operation of a request: the name of the first element of its SOAP body
	private static String getOperationName(AbstractMessage message) {
		NodeList bodies = message.getSOAPDocument().getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body");
		if (bodies.getLength() > 0) {
			for (Node n = bodies.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					return n.getLocalName();
				}
			}
		}
		return null;
	}

	/**
	 * The transport authentication and URL of the WebService destination of the deployed proxy,
	 * when the administration made one.
	 */
	private void useDestination(String destinationName, PropertyContext ctx) throws ClientProtocolException {
		final String method = "useDestination";
		try {
			DestinationService destinationService = (DestinationService) new InitialContext().lookup("tc~sec~destinations~service~local");
			if (!destinationService.existsDestination(DeployableAuthenticationContext.DESTINATION_TYPE, destinationName)) {
				return;
			}
			HTTPDestinationImpl destination = (HTTPDestinationImpl) destinationService.getDestination(DeployableAuthenticationContext.DESTINATION_TYPE, destinationName);
			DeployableSecurityProtocolMessage.ID0100_DST_FOUND.create(destinationName).log(Severity.PATH, CATEGORY, LOCATION, method);
			WSSecurityWDHelper helper = new WSSecurityWDHelper();
			DeployableAuthenticationContext authenticationContext = helper.getDeployableAuthenticationContext(ctx.getSubContext("featureConfig").getSubContext(AUTHENTICATION_FEATURE));
			authenticationContext.setDestination(destination, ctx);
			setAuthenticationContext(authenticationContext);
			if (destination.getUrl() != null && !"".equals(destination.getUrl())) {
				helper.setHTTPEndpoint(destination.getUrl(), ctx);
			}
		} catch (ClientProtocolException ex) {
			throw ex;
		} catch (Exception ex) {
			IDMessage errorMessage = DeployableSecurityProtocolMessage.ID0110_DST_LOOKUP_FAILED.create(destinationName, ex.getClass().getName(), ex.getMessage());
			errorMessage.log(Severity.ERROR, CATEGORY, LOCATION, method);
			throw new ClientProtocolException(errorMessage.format());
		}
	}

	/**
	 * Makes the policy configuration of each operation of the deployed proxy: the outbound
	 * template is the operation's request policy, the inbound one its response policy. The
	 * configuration of an earlier deployment is kept when its templates are the same; else the
	 * inbound profile is "default_" + template when there is one, the outbound profile "None".
	 */
	public void onDeploy(String appName, String proxyName, WSContext wsCtx, String dir, Configuration config) throws WSDeploymentException, WSWarningException {
		final String method = "onDeploy";
		SEIContext[] ports = wsCtx.getSEIContexts();
		for (int i = 0; i < ports.length; i++) {
			OperationDefinition[] operations = ports[i].getOperations();
			for (int j = 0; j < operations.length; j++) {
				String configurationName = appName + "/" + proxyName + "*" + ports[i].getConfigurationName() + "/" + operations[j].getOperationName();
				try {
					String outboundTemplate = getPolicyTemplate(operations[j], "RequestPolicy");
					String inboundTemplate = getPolicyTemplate(operations[j], "ResponsePolicy");
					synchronized (policyInfoManager) {
						WSPolicyConfigurationData configuration = null;
						try {
							configuration = policyInfoManager.getProxyRedeployConfiguration(configurationName);
							if (!inboundTemplate.equals(configuration.getInboundPolicyTemplate()) || !outboundTemplate.equals(configuration.getOutboundPolicyTemplate())) {
								configuration = null;
							}
						} catch (NameNotFoundException e) {
							// first deployment
						}
						if (configuration == null) {
							List inboundProfiles = policyInfoManager.getPolicyProfileNames(PolicyInfoManagerInterface.INBOUND_PROFILE_PATH, inboundTemplate);
							configuration = policyInfoManager.createPolicyConfiguration(inboundProfiles.contains("default_" + inboundTemplate) ? "default_" + inboundTemplate : "None", "None");
							configuration.setInboundPolicyTemplate(inboundTemplate);
							configuration.setOutboundPolicyTemplate(outboundTemplate);
						}
						policyInfoManager.updateProxyConfiguration(configuration, configurationName);
					}
					DeployableSecurityProtocolMessage.ID0500_CREATE_POLICY.create(configurationName).log(Severity.PATH, CATEGORY, LOCATION, method);
				} catch (Exception ex) {
					DeployableSecurityProtocolMessage.ID0500_CREATE_POLICY_ERROR.create(configurationName, ex.getClass().getName(), ex.getMessage()).log(Severity.ERROR, CATEGORY, LOCATION, method);
				} finally {
					closeConfigurations();
				}
			}
		}
	}

	// the template the operation's wss feature names under the property, "None" without one
	private static String getPolicyTemplate(OperationDefinition operation, String property) {
		Feature wss = operation.getFeature(WSS_FEATURE);
		Config featureConfig = wss == null ? null : wss.getConfiguration();
		PropertyDescriptor template = featureConfig == null ? null : featureConfig.getProperty(property);
		return template == null ? "None" : template.getValue();
	}

	public void onPostDeploy(String appName, String proxyName, WSContext wsCtx, String dir, Configuration config) throws WSDeploymentException, WSWarningException {
	}

	public void onCommitDeploy(String appName, String proxyName) throws WSWarningException {
	}

	public void onRollbackDeploy(String appName, String proxyName) throws WSWarningException {
	}

	/**
	 * Removes the policy configurations of the application's proxies; they are kept for its next
	 * deployment.
	 */
	public void onRemove(String appName) throws WSWarningException {
		final String method = "onRemove";
		try {
			synchronized (policyInfoManager) {
				policyInfoManager.deleteProxyConfiguration(appName);
			}
		} catch (Exception ex) {
			DeployableSecurityProtocolMessage.ID0440_ERROR_UNDEPLOYING_APPLICATION.create(appName, ex.getClass().getName(), ex.getMessage()).log(Severity.ERROR, CATEGORY, LOCATION, method);
		} finally {
			closeConfigurations();
		}
	}

	private void closeConfigurations() {
		synchronized (policyInfoManager) {
			try {
				policyInfoManager.closeAllConfigurations();
			} catch (Exception ex) {
				LOCATION.catching(ex);
			}
		}
	}

	private WSSecurityContext newSecurityContext() {
		WSSecurityContext sctx = new WSSecurityContext();
		sctx.setApplicationServiceContext(serviceContext);
		return sctx;
	}

	// the id of the trace entry of the exception, or a note that there is none
	private String getTraceID(Exception ex, IDMessage traceMessage) {
		LogRecord traceLogRecord = LOCATION.traceThrowableT(Severity.ERROR, CATEGORY, traceMessage.format(), (Object[]) null, ex);
		if (traceLogRecord == null) {
			return DeployableSecurityProtocolMessage.ID0600_NO_TRACE.create(getClass().getName()).format();
		}
		return traceLogRecord.getId().toString();
	}
}
