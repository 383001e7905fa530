/*
 * Sets up and tears down the web service security protocol service in the engine container.
 * start() builds the management interface while optionally holding a server-internal lock. It then
 * registers the security service, the management interface and this object as a container event
 * listener. When the "webservices" interface appears, interfaceAvailable() stores policy templates
 * and default profiles under the same lock and registers the server and client protocol factories;
 * when "keystore_api" appears it creates a keystore view. stop() turns off caching, unregisters
 * the listener and factories, and closes the configurations.
 */
package com.sap.security.core.server.ws.service;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ApplicationServiceFrame;
import com.sap.engine.frame.ServiceContext;
import com.sap.engine.frame.ServiceException;
import com.sap.engine.frame.ServiceRuntimeException;
import com.sap.engine.frame.container.ServiceContainerContext;
import com.sap.engine.frame.container.event.ContainerEventListener;
import com.sap.engine.frame.core.locking.LockingContext;
import com.sap.engine.frame.core.locking.ServerInternalLocking;
import com.sap.engine.interfaces.keystore.KeystoreManager;
import com.sap.engine.interfaces.security.SecurityContext;
import com.sap.engine.interfaces.security.SecurityRole;
import com.sap.engine.interfaces.webservices.server.WebServiceInterface;
import com.sap.security.core.client.ws.ClientSecurityProtocolFactory;
import com.sap.security.core.policy.PolicyInfoManagerImpl;
import com.sap.security.core.policy.PolicyInfoManagerInterface;
import com.sap.security.core.policy.PolicyTemplateInfoManager;
import com.sap.security.core.policy.WSPolicyConfigurationElement;
import com.sap.security.core.policy.WSPolicyProfileConfigurationData;
import com.sap.security.core.ws.wss.WSSecurity;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class SecurityProtocolFrame implements ApplicationServiceFrame, ContainerEventListener{
	/**
	 * Set by start() and read by every later callback, so interfaceAvailable() and stop() rely on
	 * start() having run first.
	 */
	ApplicationServiceContext serviceContext = null;
	/**
	 * Stays null until the "webservices" interface arrives; start() passes it to the management
	 * interface before the listener is registered, so on a first start it is passed as null.
	 */
	WebServiceInterface wsInterface = null;
	/**
	 * Created in start() after the management interface, and used by updatePolicyTemplates() to
	 * reach the policy info manager.
	 */
	WSSecurity wssService = null;
	WSSecurityManagementInterfaceImpl managementInterface;
	private static final Location LOCATION = Location.getLocation(SecurityProtocolFrame.class);
	private static final Category CATEGORY = Category.SYS_SECURITY;
	/**
	 * The same string serves as both namespace and lock name in start() and interfaceAvailable(),
	 * so the two guarded sections exclude each other.
	 */
	String lockNameSpace = "[ws_security:SecurityProtocol]";
	/**
	 * Created lazily in start(); interfaceAvailable() uses it without a null check.
	 */
	ServerInternalLocking serverInternalLocking = null;
	
	public void start(ApplicationServiceContext serviceContext) throws ServiceException {
		final String METHOD = "start()";

		this.serviceContext = serviceContext;
		
		// Only the exact lowercase value "true" (the default) enables locking; any other value,
		// such as "TRUE", turns it off.
		boolean lockingEnabled = "true".equals(((ServiceContext)serviceContext).getServiceState().
				getProperty("locking.enabled", "true"));
		// Parsed outside the try, so a non-numeric value throws NumberFormatException directly
		// instead of being wrapped in ServiceException.
		int lockingTimeout = Integer.parseInt(((ServiceContext)serviceContext).getServiceState().
				getProperty("locking.timeout", "30000"));
		
		try {									
			String lockArgument = "SecurityProtocolFrame.start()";

			// Created only once, so a later start() reuses the existing locking object.
			if(serverInternalLocking == null) {
				LockingContext lockingContext = ((ServiceContext)serviceContext).getCoreContext().getLockingContext();
				serverInternalLocking = lockingContext.createServerInternalLocking(lockNameSpace,
						"internal lock set by tc~sec~wssec~service:SecurityProtocolFrame");							
			}				
			try {
				if (lockingEnabled) {
					serverInternalLocking.lock(lockNameSpace, lockArgument, 'X', lockingTimeout);
				}
				// The management interface is built and its configuration structures are set up
				// while the lock is held; this is the only part of start() inside the lock.
				managementInterface = new WSSecurityManagementInterfaceImpl(serviceContext, wsInterface);
				((PolicyInfoManagerImpl) managementInterface).setupConfigurationManagerStructures();
				((PolicyInfoManagerImpl) managementInterface).setCachingEnabled(true);
			} 
			catch (Throwable ex) {			
				LOCATION.catching(ex);				
				// Rethrown after logging; the finally block still releases the lock, and the outer
				// catch wraps the error.
				throw ex;
			}
			finally {				
				if (lockingEnabled) {
					serverInternalLocking.unlock(lockNameSpace, lockArgument, 'X');
				}						
			}		
			// The service object is built after the lock is released and depends on the management
			// interface created above.
			wssService = new WSSecurityServiceImpl(serviceContext, managementInterface);
			
			((ServiceContainerContext)serviceContext.getContainerContext()).getObjectRegistry().registerInterface(wssService);
			((ServiceContext)serviceContext).getServiceState().registerManagementInterface(managementInterface);
			((ServiceContext)serviceContext).getServiceState().registerContainerEventListener(this);
			
		} catch (Throwable e) {
			// Any Throwable, Errors included, is logged and turned into a ServiceException for the
			// container.
			LOCATION.catching(e);
			throw new ServiceException(e);
		}
	}


	/**
	 * Disables caching first, then detaches the listener. The protocol factories are unregistered
	 * only if the "webservices" interface had arrived. Configurations are closed last.
	 */
	public void stop() throws ServiceRuntimeException {
		((PolicyInfoManagerImpl) managementInterface).setCachingEnabled(false);
		
		((ServiceContext)serviceContext).getServiceState().unregisterContainerEventListener();		
		if (wsInterface != null) {
			wsInterface.unregisterProtocolFactory("SecurityProtocol");
			wsInterface.unregisterClientProtocolFactory("SecurityProtocol");
		}
		try {
			((PolicyInfoManagerImpl) managementInterface).closeAllConfigurations();
			// Cleared only when closing succeeds; after a ConfigurationException the field keeps
			// its old object.
			managementInterface = null;
		} catch (com.sap.engine.frame.core.configuration.ConfigurationException e) {
			LOCATION.catching(e);
		}
	}

	/**
	 * The container lifecycle callbacks below need no action here and are left empty.
	 */
	public void containerStarted() {}

	public void beginContainerStop() {}

	public void serviceStarted(String serviceName) {}

	public void serviceNotStarted(String serviceName) {}

	public void beginServiceStop(String serviceName) {}

	public void serviceStopped(String serviceName) {}

	/**
	 * Reacts to two interface names. For "webservices" it stores templates and profiles under the
	 * lock, then registers the server and client protocol factories. For "keystore_api" it ensures
	 * the keystore view exists.
	 */
	public void interfaceAvailable(String interfaceName, Object interfaceImpl) {
		final String method = "interfaceAvailable";

		boolean lockingEnabled = "true".equals(((ServiceContext)serviceContext).getServiceState().
				getProperty("locking.enabled", "true"));
		int lockingTimeout = Integer.parseInt(((ServiceContext)serviceContext).getServiceState().
				getProperty("locking.timeout", "30000"));
		
		String lockArgument = "SecurityProtocolFrame.interfaceAvailable()";
		try {
			if (interfaceName.equals("webservices")) {
					wsInterface = (WebServiceInterface) interfaceImpl;
											
					try {
						if (lockingEnabled) {
							serverInternalLocking.lock(lockNameSpace, lockArgument, 'X', lockingTimeout);
						}
						// updatePolicyTemplates() catches its own Throwables, so the factories are
						// still registered after a failed store.
						updatePolicyTemplates(wssService);
					} finally {				
						if (lockingEnabled) {
							serverInternalLocking.unlock(lockNameSpace, lockArgument, 'X');
						}						
					}
					
					// Registered after the template store attempt, so the protocol is published
					// only once templates and profiles have been processed.
					wsInterface.registerProtocolFactory("SecurityProtocol", new SecurityProtocolFactory(serviceContext));
					wsInterface.registerClientProtocolFactory("SecurityProtocol",
							new ClientSecurityProtocolFactory(serviceContext, managementInterface));
			}	
			
			// Checked separately from the branch above; each name triggers only its own branch.
			if (interfaceName.equals("keystore_api")){
					createKeystoreView();
			}
		} catch (Exception ex) {
			// Exceptions from either branch are logged, not propagated, so the callback always
			// returns normally to the container.
			SecurityProtocolMessage.ID0600_ERROR_REGISTERING_PROTOCOL.create(ex.getClass().getName(), ex.getMessage())
					.log(Severity.ERROR, CATEGORY, LOCATION, method);		
		}
	}
    
	public void interfaceNotAvailable(String interfaceName) {
	}

	public void serviceInterfaceRegistered(String serviceName,Object serviceInterface) {
	}


	public void serviceInterfaceUnregistered(String serviceName) {
	}


	/**
	 * Always returns false without applying the property; the same holds for setServiceProperties.
	 */
	public boolean setServiceProperty(String key, String value) {
		return false;
	}


	public boolean setServiceProperties(Properties serviceProperties) {
		return false;
	}


	public void serviceStarted(String serviceName, Object serviceInterface) {
	}


	public void markForShutdown(long timeout) {
	}
	
	/**
	 * Stores every inbound and outbound policy template from PolicyTemplateInfoManager that yields
	 * a stream. It then ensures a "None" profile exists in both profile folders and creates any
	 * default inbound profiles listed in default_profiles.properties.
	 */
	private void updatePolicyTemplates(WSSecurity wssService) {
		final String method = "updatePolicyTemplates";
		List<String> inboundPolicyList = null;
		List<String> outboundPolicyList = null;

		try {
			PolicyTemplateInfoManager infoManager = new PolicyTemplateInfoManager();		
			
			inboundPolicyList = infoManager.getInboundPolicyNames();
			outboundPolicyList = infoManager.getOutboundPolicyNames();
		
			//inbound policy templates
			Iterator<String> inboundPolicyNameIterator = inboundPolicyList.iterator();
			while (inboundPolicyNameIterator.hasNext()) {
				String policyTemplateName = inboundPolicyNameIterator.next();
				InputStream is = infoManager.getInboundPolicyTemplateAsStream(policyTemplateName);
				PolicyInfoManagerInterface policyInfoManager = wssService.getPolicyInfoManager();				
				if(is != null) {
					// Inbound stores are synchronized on the policy manager and close all
					// configurations after each template; the outbound loop below stores without
					// either.
					synchronized(policyInfoManager) {
						try {
							policyInfoManager.storePolicyTemplate("webservices/security/wss/policy-templates/inbound", policyTemplateName, is, infoManager.getInboundPolicyVersion(policyTemplateName));
						} finally {
							policyInfoManager.closeAllConfigurations();								
						}
					}
				}
			}		
			
			// outbound policy templates
			Iterator<String> outboundPolicyNameIterator = outboundPolicyList.iterator();
			while (outboundPolicyNameIterator.hasNext()) {				
					String policyTemplateName = outboundPolicyNameIterator.next(); 
					
					InputStream is = infoManager.getOutboundPolicyTemplateAsStream(policyTemplateName);
						
					if(is != null) {						
						wssService.getPolicyInfoManager().storePolicyTemplate("webservices/security/wss/policy-templates/outbound", policyTemplateName, is,  infoManager.getOutboundPolicyVersion(policyTemplateName));
					}
			}	
			
			//create profile None
			if (!wssService.getPolicyInfoManager().getPolicyProfileNames("webservices/security/wss/policy-profiles/inbound").contains("None"))
			{
				// The "None" profile is built from the inbound template folder using the template
				// named "None", and is written only if absent.
				WSPolicyProfileConfigurationData configurationData = wssService.getPolicyInfoManager().createPolicyProfileConfiguration("webservices/security/wss/policy-templates/inbound", "None");
				wssService.getPolicyInfoManager().updatePolicyProfile("webservices/security/wss/policy-profiles/inbound", "None", configurationData);				
			}
			if (!wssService.getPolicyInfoManager().getPolicyProfileNames("webservices/security/wss/policy-profiles/outbound").contains("None"))
			{
				WSPolicyProfileConfigurationData configurationData = wssService.getPolicyInfoManager().createPolicyProfileConfiguration("webservices/security/wss/policy-templates/outbound", "None");
				wssService.getPolicyInfoManager().updatePolicyProfile("webservices/security/wss/policy-profiles/outbound", "None", configurationData);				
			}	
			
			// create default profiles
			PolicyInfoManagerInterface pinfo = wssService.getPolicyInfoManager();
			Properties p = new Properties();
			// Loaded relative to this class's package. If the resource is missing, load() fails
			// and the catch below logs it, so no default profiles are created.
			final InputStream in = SecurityProtocolFrame.class.getResourceAsStream("default_profiles.properties");
			p.load(in);
			Enumeration keys = p.keys();
			while (keys.hasMoreElements())
			{
				String s = (String)keys.nextElement();
				// For a key such as "Foo.type", the prefix before the first dot, "Foo", becomes
				// the profile name and the value of "Foo.type" names the template.
				if (s.endsWith("type")) // check if it is a default profile
				{
					//remove postfix
					s= s.substring(0, s.indexOf("."));
					//create default profile
					if (!pinfo.getPolicyProfileNames("webservices/security/wss/policy-profiles/inbound").contains(s))
					{
						WSPolicyProfileConfigurationData cfgData = pinfo.createPolicyProfileConfiguration("webservices/security/wss/policy-templates/inbound", p.getProperty(s+".type"));
						List data = cfgData.getPolicyConfigurationList();
						// For Signature profiles, the first configuration element gets the value
						// of "<name>.keystore-view", for example "Foo.keystore-view".
						if (p.getProperty(s+".type").equals("Signature")){
							((WSPolicyConfigurationElement)data.get(0)).setValue(p.getProperty(s+".keystore-view"));
						}
						pinfo.updatePolicyProfile("webservices/security/wss/policy-profiles/inbound", s, cfgData);				
					}
				}
			}
		
		}catch (Throwable ex) {
			// The first failure stops all remaining steps. Either list may still be null in the
			// message if the failure happened before it was read.
			SecurityProtocolMessage.ID0800_ERROR_ADDING_POLICY.create(inboundPolicyList, outboundPolicyList, ex.getClass().getName(), ex.getMessage())
					.log(Severity.ERROR, CATEGORY, LOCATION,method);		
		}
	}
	
	/**
	 * Creates the "WebServiceSecurity" keystore view with empty properties if it does not exist
	 * yet. It then adds the group "Everyone" to the view's "view-creator" role. An existing view
	 * is left unchanged, and failures are logged only.
	 */
	private void createKeystoreView()
	{
		try {
			final String keystoreViewName = "WebServiceSecurity";
			KeystoreManager km = (KeystoreManager)((ServiceContainerContext)serviceContext.getContainerContext()).getObjectRegistry().getServiceInterface("keystore");
			if (!km.existKeystoreView(keystoreViewName)){
				Properties prop = new Properties();
				km.createKeystoreView(keystoreViewName, prop);
				SecurityContext secCtx = (SecurityContext)((ServiceContainerContext)serviceContext.getContainerContext()).getObjectRegistry().getServiceInterface("security");
				// Switches to the policy configuration context named
				// "keystore-view.WebServiceSecurity" so the role lookup applies to this view.
				secCtx = secCtx.getPolicyConfigurationContext("keystore-view." + keystoreViewName);
				SecurityRole viewCreatorRole = secCtx.getAuthorizationContext().getSecurityRoleContext().getSecurityRole("view-creator");
				viewCreatorRole.addGroup("Everyone");				
			}
		} catch (Exception e) {
			final String method = "createKeystoreView";
			SecurityProtocolMessage.ID0820_ERROR_CREATING_KEYSTORE_VIEW.create(method, e.getClass().getName(), e.getMessage()).log(Severity.ERROR, CATEGORY, LOCATION, method);		
		}
	}
}
