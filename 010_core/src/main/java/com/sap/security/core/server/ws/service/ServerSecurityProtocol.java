/*
 * Runs web service security checks on the message path and records the security policy settings
 * for each operation when a service is deployed. handleRequest passes the context first to
 * MessageSecurityHandler and then to AuthorizationHandler, while handleResponse and handleFault
 * use only the message-level handler. Handler failures are logged with a trace ID and rethrown as
 * WSSecurityException or ProtocolException. onDeploy and onRemove take an exclusive
 * server-internal lock in one namespace, using a lock object that is created on first use and
 * cached. They read and write configuration through PolicyInfoManagerImpl, and they log their own
 * errors instead of throwing them.
 */
package com.sap.security.core.server.ws.service;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ServiceContext;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.ConfigurationLockedException;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.engine.frame.core.locking.LockException;
import com.sap.engine.frame.core.locking.LockingContext;
import com.sap.engine.frame.core.locking.ServerInternalLocking;
import com.sap.engine.frame.core.locking.TechnicalLockException;
import com.sap.engine.interfaces.webservices.runtime.Config;
import com.sap.engine.interfaces.webservices.runtime.OperationDefinition;
import com.sap.engine.interfaces.webservices.runtime.PropertyDescriptor;
import com.sap.engine.interfaces.webservices.runtime.Protocol;
import com.sap.engine.interfaces.webservices.runtime.ProtocolContext;
import com.sap.engine.interfaces.webservices.runtime.ProtocolException;
import com.sap.engine.interfaces.webservices.server.deploy.WSDeploymentException;
import com.sap.engine.interfaces.webservices.server.deploy.WSWarningException;
import com.sap.engine.interfaces.webservices.server.deploy.ws.SEIContext;
import com.sap.engine.interfaces.webservices.server.deploy.ws.WSContext;
import com.sap.engine.interfaces.webservices.server.deploy.ws.WSDeploymentInterface;
import com.sap.security.core.policy.PolicyInfoManagerImpl;
import com.sap.security.core.policy.PolicyInfoManagerInterface;
import com.sap.security.core.policy.WSPolicyConfigurationData;
import com.sap.security.core.server.util0.IDMessage;
import com.sap.security.core.server.ws.service.handler.AuthorizationHandler;
import com.sap.security.core.server.ws.service.handler.MessageSecurityHandler;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogRecord;
import com.sap.tc.logging.Severity;

import java.util.List;

public class ServerSecurityProtocol implements Protocol, WSDeploymentInterface {

	/**
	 * Logging section
	 */
	private final static Location location = Location.getLocation(ServerSecurityProtocol.class);

	private final static Category category = Category.SYS_SECURITY;

	/**
	 * Protocol name
	 */
	static final String PROTOCOL_NAME = "SecurityProtocol";

	/**
	 * Cast to ServiceContext wherever service properties or the core context (locking,
	 * configuration handler factory) are needed, and passed to every handler that is created.
	 */
	private ApplicationServiceContext serviceContext;

	// Locking info
	private String lockNameSpace = "[ws_security:Srv.Sec.Prot]";

	/**
	 * Used with the namespace above when the lock object is first created; lock and unlock calls
	 * pass that same namespace, so those values must stay in step.
	 */
	private String lockDescription = "internal lock set by ws service deployment";

	private LockingContext lockingContext = null;

	/**
	 * Set by the constructor from the property locking.enabled. Any value other than exactly
	 * "true" (case-sensitive) turns it off, and then onDeploy and onRemove do their work with no
	 * lock at all.
	 */
	private boolean lockingEnabled = true;

	/**
	 * Passed unchanged as the timeout of each lock call. The constructor overwrites this default,
	 * and a non-numeric locking.timeout makes Integer.parseInt throw NumberFormatException, so the
	 * constructor fails.
	 */
	private int lockingTimeout = 30000;

	/**
	 * Null until getLockingContext first runs; after that the same instance is returned for every
	 * lock and unlock.
	 */
	ServerInternalLocking _serverInternalLocking = null;

	public ServerSecurityProtocol(ApplicationServiceContext serviceContext) {
		this.serviceContext = serviceContext;
		// A missing property falls back to "true", so locking is on unless it is configured
		// otherwise.
		lockingEnabled = "true".equals(((ServiceContext) serviceContext).getServiceState().getProperties().getProperty(
				"locking.enabled", "true"));
		// "" + "30000" is just the string "30000", so a missing property gives a timeout of 30000.
		lockingTimeout = Integer.parseInt(((ServiceContext) serviceContext).getServiceState().getProperties()
				.getProperty("locking.timeout", "" + "30000"));
	}

	public Config getRequiredFeatures() {
		// No runtime features are demanded from the framework; the value is null rather than an
		// empty Config.
		return null;
	}

	public String getProtocolName() {
		return PROTOCOL_NAME;
	}

	/**
	 * @see com.sap.engine.interfaces.webservices.runtime.Protocol#init()
	 */
	public void init() {
	}

	/**
	 * Process the ws request
	 * 
	 * @param context
	 *            the protocol context
	 */
	public boolean handleRequest(ProtocolContext context) throws ProtocolException {
		final String method = "handleRequest";

		location.entering(method);

		// New handler instances are built on every call, so this class keeps no per-request state
		// between messages.
		MessageSecurityHandler messageLevelHandler = new MessageSecurityHandler(serviceContext);

		AuthorizationHandler transportLevelHandler = new AuthorizationHandler(serviceContext);

		try {
			// The message-level check runs first; if it throws, the catch rethrows at once and the
			// authorization step below is never reached.
			messageLevelHandler.handleRequest(context);

			// log success
			SecurityProtocolMessage.ID0110_SUCCESS_HANDLE_REQUEST_MESSAGE_SECURITY.create().log(Severity.PATH,
					category, location, method);
		} catch (Exception ex) {
			// Fallback trace ID, replaced below when location.catching returns a log record whose
			// ID can be quoted.
			String traceID = SecurityProtocolMessage.ID1000_NO_TRACE.create(this.getClass().getName()).format();
			LogRecord traceLogRecord = location.catching(category, ex);

			if (traceLogRecord != null) {
				traceID = traceLogRecord.getId().toString();
			}

			IDMessage errorMessage = SecurityProtocolMessage.ID0100_ERROR_HANDLE_REQUEST_MESSAGE_SECURITY.create(ex
					.getClass().getName(), ex.getMessage(), traceID);

			String messageID = errorMessage.log(Severity.ERROR, category, location, method);

			// The fault string joins the logged message ID and the cause, e.g. "<messageID> :
			// <exception message>"; the fault code matches
			// WSSecurityException.WSSE_INVALID_SECURITY.
			throw new WSSecurityException("wsse:InvalidSecurity", messageID + " : " + ex.getMessage());
		}

		try {
			// Reached only after message-level security has succeeded for this request.
			transportLevelHandler.handleRequest(context);
			// log success
			SecurityProtocolMessage.ID0210_SUCCESS_HANDLE_REQUEST_TRANSPORT_SECURITY.create().log(Severity.PATH,
					category, location, method);
		} catch (Exception ex) {
			LogRecord traceLogRecord = location.catching(category, ex);
			String traceID = null;
			if (traceLogRecord == null) {
				traceID = SecurityProtocolMessage.ID1000_NO_TRACE.create(this.getClass().getName()).format();
			} else {
				traceID = traceLogRecord.getId().toString();
			}

			IDMessage errorMessage = SecurityProtocolMessage.ID0200_ERROR_HANDLE_REQUEST_TRANSPORT_SECURITY.create(
					ex.getClass().getName(), ex.getMessage(), traceID);
			// The throwable is traced at INFO with its stack, and the same formatted message is
			// then logged at ERROR.
			location.traceThrowableT(Severity.INFO, category, errorMessage.format(), (Object[]) null, ex);
			errorMessage.log(Severity.ERROR, category, location, method);

			// Unlike the message-level branch, this throws a plain ProtocolException that keeps
			// only the cause's message, with no WSSE fault code.
			throw new ProtocolException(ex.getMessage());
		}

		location.exiting();

		return true;
	}

	/**
	 * Process the response to ws request
	 * 
	 * @param context
	 *            the protocol context
	 */
	public boolean handleResponse(ProtocolContext context) throws ProtocolException {
		final String method = "handleResponse";

		location.entering(method);

		MessageSecurityHandler messageLevelHandler = new MessageSecurityHandler(serviceContext);

		try {
			// Responses get only message-level processing; no authorization handler is involved.
			messageLevelHandler.handleResponse(context);

			// log success
			SecurityProtocolMessage.ID0110_SUCCESS_HANDLE_REQUEST_MESSAGE_SECURITY.create().log(Severity.PATH,
					category, location, method);
		} catch (Exception ex) {
			String traceID = SecurityProtocolMessage.ID1000_NO_TRACE.create(this.getClass().getName()).format();
			LogRecord traceLogRecord = location.catching(category, ex);

			if (traceLogRecord != null) {
				traceID = traceLogRecord.getId().toString();
			}

			IDMessage errorMessage = SecurityProtocolMessage.ID0100_ERROR_HANDLE_REQUEST_MESSAGE_SECURITY.create(ex
					.getClass().getName(), ex.getMessage(), traceID);

			String messageID = errorMessage.log(Severity.ERROR, category, location, method);

			throw new WSSecurityException("wsse:InvalidSecurity", messageID + " : " + ex.getMessage());
		} finally {
			// Here exiting is in a finally block, so it runs on both the success and the failure
			// path.
			location.exiting();
		}

		return true;
	}

	/**
	 * Process the fault to ws request
	 * 
	 * @param context
	 *            the protocol context
	 */
	public boolean handleFault(ProtocolContext context) throws ProtocolException {
		final String method = "handleFault";

		location.entering(method);

		MessageSecurityHandler messageLevelHandler = new MessageSecurityHandler(serviceContext);

		try {
			// Faults are passed only through the message-level handler, and errors are reported
			// the same way as in handleResponse.
			messageLevelHandler.handleFault(context);

			// log success
			SecurityProtocolMessage.ID0110_SUCCESS_HANDLE_REQUEST_MESSAGE_SECURITY.create().log(Severity.PATH,
					category, location, method);
		} catch (Exception ex) {
			String traceID = SecurityProtocolMessage.ID1000_NO_TRACE.create(this.getClass().getName()).format();
			LogRecord traceLogRecord = location.catching(category, ex);

			if (traceLogRecord != null) {
				traceID = traceLogRecord.getId().toString();
			}

			IDMessage errorMessage = SecurityProtocolMessage.ID0100_ERROR_HANDLE_REQUEST_MESSAGE_SECURITY.create(ex
					.getClass().getName(), ex.getMessage(), traceID);

			String messageID = errorMessage.log(Severity.ERROR, category, location, method);

			throw new WSSecurityException("wsse:InvalidSecurity", messageID + " : " + ex.getMessage());
		}

		location.exiting();

		return true;
	}

	private ServerInternalLocking getLockingContext(ApplicationServiceContext serviceContext)
			throws TechnicalLockException, IllegalArgumentException {
		// The lock object is created once and then reused; lockingContext is also kept as a side
		// effect.
		if (_serverInternalLocking == null) {
			lockingContext = ((ServiceContext) serviceContext).getCoreContext().getLockingContext();

			_serverInternalLocking = lockingContext.createServerInternalLocking(lockNameSpace, lockDescription);
		}

		return _serverInternalLocking;
	}

	/**
	 * Stores the security policy configuration of every operation of the deployed web service.
	 * 
	 * @param appName
	 *            the enterprise application name
	 * @param wsName
	 *            the web service's name.
	 * @param wsCtx
	 *            the ws deployment context.
	 */
	public void onDeploy(String appName, String wsName, WSContext wsCtx, String dir, Configuration config)
			throws WSDeploymentException, WSWarningException {
		final String method = "onDeploy";

		ServerInternalLocking serverInternalLocking = null;

		// Lock key per application and service, e.g. app "shop" with service "Orders" gives
		// "shop/Orders".
		String lockingArgument = appName + "/" + wsName;

		String configName = null;

		WSPolicyConfigurationData serviceConfiguration = null;

		try {
			// The length check is made only when locking is on, since the argument is used only
			// for lock and unlock.
			if (lockingEnabled) {
				// max lenght of this argument is 150
				if (lockingArgument.length() > 150) {
					// Keeps the first 149 characters, e.g. a 200-character key becomes 149 long;
					// the finally block unlocks with this same truncated value.
					lockingArgument = lockingArgument.substring(0, 149);
				}

				serverInternalLocking = getLockingContext(serviceContext);

				// Exclusive lock; a LockException here jumps to the handler below, and no
				// configuration is written.
				serverInternalLocking.lock(lockNameSpace, lockingArgument, 'X', lockingTimeout);
			}

			ConfigurationHandler cfgHandler = ((ServiceContext) serviceContext).getCoreContext()
					.getConfigurationHandlerFactory().getConfigurationHandler();

			PolicyInfoManagerInterface policyInfoManager = new PolicyInfoManagerImpl(cfgHandler);

			SEIContext[] seiCtx = wsCtx.getSEIContexts();

			OperationDefinition[] operations = null;

			// Each service endpoint interface is walked in turn, and each of its operations gets
			// its own stored configuration entry.
			for (int i = 0; i < seiCtx.length; i++) {
				configName = seiCtx[i].getConfigurationName();

				operations = seiCtx[i].getOperations();

				for (int j = 0; j < operations.length; j++) {
					// e.g. app "shop", service "Orders", config "cfg1", operation "create" give
					// "shop/Orders*cfg1/create".
					String configurationName = appName + "/" + wsName + "*" + configName + "/"
							+ operations[j].getOperationName();

					// Both templates stay "None" when the operation has no wss feature or the
					// feature has no configuration.
					String inboundPolicyTemplate = "None", outboundPolicyTemplate = "None";

					// The feature is looked up twice by the same URI: once to test for presence
					// and once to read its configuration.
					if (operations[j].getFeature("http://www.sap.com/webas/630/soap/features/wss") != null) {
						Config featureConfig = operations[j].getFeature("http://www.sap.com/webas/630/soap/features/wss")
								.getConfiguration();

						if (featureConfig != null) {
							PropertyDescriptor requestPropertyDescriptor = featureConfig
									.getProperty("RequestPolicy");

							PropertyDescriptor responsePropertyDescriptor = featureConfig
									.getProperty("ResponsePolicy");

							// the request policy may be missing
							if (requestPropertyDescriptor != null) {
								inboundPolicyTemplate = requestPropertyDescriptor.getValue();
							}

							// the response policy may be missing
							if (responsePropertyDescriptor != null) {
								outboundPolicyTemplate = responsePropertyDescriptor.getValue();
							}
						}
					}

					String defaultInboundProfile = "None";

					if (!"None".equals(inboundPolicyTemplate)) {
						// e.g. request template "Sig" gives the default inbound profile
						// "default_Sig"; a "None" template keeps "None".
						defaultInboundProfile = "default_" + inboundPolicyTemplate;
					}

					// Never reassigned, so the outbound default profile is always "None".
					String defaultOutboundProfile = "None";

					// Lists the profile names available under the given template; the inbound and
					// outbound profiles live under separate configuration paths.
					List inboundProfiles = policyInfoManager.getPolicyProfileNames(
							"webservices/security/wss/policy-profiles/inbound",
							inboundPolicyTemplate);

					List outboundProfiles = policyInfoManager.getPolicyProfileNames(
							"webservices/security/wss/policy-profiles/outbound",
							outboundPolicyTemplate);

					// If either list is empty, the else branch stores "None"/"None" without
					// looking at any earlier configuration.
					if (!inboundProfiles.isEmpty() && !outboundProfiles.isEmpty()) {
						try {
							// Reads the configuration stored by an earlier deploy; a
							// NameNotFoundException means none exists yet and is handled below.
							serviceConfiguration = policyInfoManager.getServiceRedeployConfiguration(configurationName);

							String inProfileOld = serviceConfiguration.getInboundPolicyProfile();

							String outProfileOld = serviceConfiguration.getOutboundPolicyProfile();

							String inTemplateOld = serviceConfiguration.getInboundPolicyTemplate();

							String outTemplateOld = serviceConfiguration.getOutboundPolicyTemplate();

							// The old configuration is kept only if both templates are unchanged
							// and both old profiles are still listed. Otherwise it is replaced:
							// with the default profiles if both are listed (e.g. "default_Sig"
							// inbound and "None" outbound), and else with "None"/"None".
							if (!inTemplateOld.equals(inboundPolicyTemplate)
									|| !outTemplateOld.equals(outboundPolicyTemplate)
									|| !inboundProfiles.contains(inProfileOld)
									|| !outboundProfiles.contains(outProfileOld)) {
								if (inboundProfiles.contains(defaultInboundProfile)
										&& outboundProfiles.contains(defaultOutboundProfile)) {
									serviceConfiguration = policyInfoManager.createPolicyConfiguration(
											defaultInboundProfile, defaultOutboundProfile);
								} else {
									serviceConfiguration = policyInfoManager.createPolicyConfiguration("None", "None");
								}
							}
						} catch (NameNotFoundException e) {
							// First deploy of this operation: the same choice of default profiles
							// or "None"/"None" is made.
							if (inboundProfiles.contains(defaultInboundProfile)
									&& outboundProfiles.contains(defaultOutboundProfile)) {
								serviceConfiguration = policyInfoManager.createPolicyConfiguration(defaultInboundProfile,
										defaultOutboundProfile);
							} else {
								serviceConfiguration = policyInfoManager.createPolicyConfiguration("None", "None");
							}
						} catch (Exception ex) {
							// reading the previous configuration failed for another reason than its absence
							SecurityProtocolMessage.ID0430_ERROR_DEPLOYING_APPLICATION.create(configurationName, ex
									.getClass().getName(), ex.getMessage()).log(Severity.ERROR, category, location,
									method);
							// Skips storing anything for this operation and moves on to the next
							// one, so one unreadable entry does not stop the deploy.
							continue;
						}
					} else {
						// create empty configuration
						serviceConfiguration = policyInfoManager.createPolicyConfiguration("None", "None");
					}

					// The templates are set on whichever configuration was chosen, so the stored
					// templates always match the current deployment.
					serviceConfiguration.setInboundPolicyTemplate(inboundPolicyTemplate);

					serviceConfiguration.setOutboundPolicyTemplate(outboundPolicyTemplate);

					boolean saved = false;
					int tries = 0;

					try {
						// Makes up to 3 attempts. After each ConfigurationLockedException it
						// sleeps 1000 and closes open configurations before trying again. A
						// failure on the third attempt is rethrown into the catch below.
						while (!saved && tries < 3) {
							tries++;

							try {
								policyInfoManager.updateServiceConfiguration(serviceConfiguration, configurationName);
								saved = true;
							} catch (ConfigurationLockedException lockedException) {
								// retry after a pause while the configuration is locked

								Thread.sleep(1000);
								cfgHandler.closeAllConfigurations();

								if (tries == 3) {
									// throw the excpetion again
									throw lockedException;
								}
							}
						}

						// After a successful write, the open configurations are closed before the
						// next operation.
						cfgHandler.closeAllConfigurations();
					} catch (Throwable ex) {
						// A failure to store one operation is logged, its configurations are
						// closed, and the loop goes on with the next operation.
						try {
							if (cfgHandler != null) {
								cfgHandler.closeAllConfigurations();
							}
						} catch (com.sap.engine.frame.core.configuration.ConfigurationException e) {
							SecurityProtocolMessage.ID0920_ERROR_CLOSING_CONFIGURATION.create(ex.getClass().getName(),
									ex.getMessage()).log(Severity.ERROR, category, location, method);
						} finally {
							SecurityProtocolMessage.ID0910_ERROR_REGISTERING_POLICY.create(configurationName,
									ex.getClass().getName(), ex.getMessage()).log(Severity.ERROR, category, location,
									method);
						}
					}
				}
			}
		} catch (LockException le) {
			// Reached when the lock cannot be obtained; the deployment is logged as failed, and
			// the finally block still runs.
			SecurityProtocolMessage.ID0450_ERROR_LOCK_EXCEPTION.create(appName).log(Severity.ERROR, category,
					location, method);
		} catch (Throwable t) {
			SecurityProtocolMessage.ID0430_ERROR_DEPLOYING_APPLICATION.create(appName, t.getClass().getName(),
					t.getMessage()).log(Severity.ERROR, category, location, method);
		} finally {
			try {
				if (serverInternalLocking != null) {
					// Unlocks only if a lock object was obtained, using the same namespace,
					// truncated argument and mode as the lock call.
					serverInternalLocking.unlock(lockNameSpace, lockingArgument, 'X');
				}
			} catch (Exception e) {
				SecurityProtocolMessage.ID0400_ERROR_RELEASING_LOCK.create(appName, e.getClass().getName(),
						e.getMessage()).log(Severity.ERROR, category, location, method);
			}
		}
	}

	/**
	 * Nothing to do after deployment.
	 * 
	 * @param appName
	 *            the name of the enterprise application in which the web service resides.
	 * @param wsName
	 *            the web service's name
	 * @param wsCtx
	 *            the ws deployment context.
	 * @param dir
	 *            the application configuration directory.
	 */
	public void onPostDeploy(String appName, String wsName, WSContext wsCtx, String dir, Configuration config)
			throws WSDeploymentException, WSWarningException {
	}

	/**
	 * Nothing to do on commit.
	 * 
	 * @param appName
	 *            the name of the enterprise application in which the web service resides.
	 * @param wsName
	 *            the web service's name
	 */
	public void onCommitDeploy(String appName, String wsName) throws WSWarningException {
	}

	/**
	 * Nothing to do on rollback.
	 * 
	 * @param appName
	 *            the name of the enterprise application in which the web service resides.
	 * @param wsName
	 *            the web service's name
	 */
	public void onRollbackDeploy(String appName, String wsName) throws WSWarningException {
	}

	/**
	 * Undeploy a web service.
	 * 
	 * @param appName
	 *            the name of the enterprise application in which the web service resides.
	 */
	public void onRemove(String appName) throws WSWarningException {
		final String method = "onRemove";

		ServerInternalLocking serverInternalLocking = null;

		// Here the key is the application name alone, and it is truncated to 149 characters
		// whether or not locking is on.
		String lockingArgument = appName;
		if (lockingArgument.length() > 150) {
			lockingArgument = lockingArgument.substring(0, 149);
		}

		try {
			if (lockingEnabled) {
				serverInternalLocking = getLockingContext(serviceContext);

				serverInternalLocking.lock(lockNameSpace, lockingArgument, 'X', lockingTimeout);
			}

			ConfigurationHandler cfgHandler = ((ServiceContext) serviceContext).getCoreContext()
					.getConfigurationHandlerFactory().getConfigurationHandler();

			PolicyInfoManagerInterface policyInfoManager = new PolicyInfoManagerImpl(cfgHandler);

			// Removes the stored policy configuration under the application name.
			policyInfoManager.deletePolicyConfiguration(appName);
		} catch (Throwable e) {
			// Every error, including lock failures, is logged here and not rethrown, so
			// undeployment goes on even when removal fails.
			SecurityProtocolMessage.ID0440_ERROR_UNDEPLOYING_APPLICATION.create(appName, e.getClass().getName(),
					e.getMessage()).log(Severity.ERROR, category, location, method);
		} finally {
			try {
				if (serverInternalLocking != null) {
					serverInternalLocking.unlock(lockNameSpace, lockingArgument, 'X');
				}
			} catch (Exception e) {
				SecurityProtocolMessage.ID0400_ERROR_RELEASING_LOCK.create(appName, e.getClass().getName(),
						e.getMessage()).log(Severity.ERROR, category, location, method);
			}
		}
	}
}
