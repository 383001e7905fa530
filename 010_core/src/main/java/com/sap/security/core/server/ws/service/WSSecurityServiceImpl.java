package com.sap.security.core.server.ws.service;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.security.core.policy.PolicyInfoManagerImpl;
import com.sap.security.core.policy.PolicyInfoManagerInterface;
import com.sap.security.core.policy.WSPolicy;
import com.sap.security.core.policy.exceptions.ProcessException;
import com.sap.security.core.policy.exceptions.VerifyException;
import com.sap.security.core.ws.wss.AttachmentList;
import com.sap.security.core.ws.wss.WSSecurity;
import com.sap.security.core.ws.wss.WSSecurityContext;
import com.sap.security.core.ws.wss.WSSecurityDocument;
import com.sap.security.core.ws.wss.WSSecurityImpl;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.rmi.RemoteException;

import javax.naming.NamingException;

import org.w3c.dom.Document;

/**
 * Web Services Security service implementation.
 * <p>    
 * Sets the application service context on the passed security
 * context and delegates to a WSSecurityImpl instance for:
 * <ul>
 * <li> Applying Web Services Security Headers to
 *      SOAP message documents: <br>methods applyPolicy
 *      take a WebServices Policy and process those 
 *      elements of the Policy that define which Message-level
 *      security information must be written into the 
 *      Web Services Security Header of the SOAP message.
 * <li> Processing the Web Services Security Header of a 
 *      message: <br>methods verifyPolicy take a 
 *      WebServices Policy and process those elements of 
 *      the Policy that define which Message-level security
 *      information is expected to be contained in the 
 *      Web Services Security Header of the SOAP message.
 * </ul>
 */
public class WSSecurityServiceImpl implements WSSecurity {
  
    WSSecurity wsSecurity = null;
    PolicyInfoManagerInterface policyInfoManager = null;
    ApplicationServiceContext serviceContext = null;

    /* logging */
    static Class serviceImplClass;
    /**
     * This caches the class object in serviceImplClass and binds the logging location to this
     * class.
     */
    static final Location LOCATION = Location.getLocation(serviceImplClass == null ? (serviceImplClass = classForName("com.sap.security.core.server.ws.service.WSSecurityServiceImpl")) : serviceImplClass);
    final Category CATEGORY = Category.SYS_SECURITY;

    // Constructor
    public WSSecurityServiceImpl(ApplicationServiceContext serviceContext) throws com.sap.engine.frame.core.configuration.ConfigurationException, RemoteException, NamingException {

        this.serviceContext = serviceContext;
        // This constructor leaves policyInfoManager null. getPolicyInfoManager creates it on first
        // use.
        wsSecurity = new WSSecurityImpl();
    }


    // Constructor
    public WSSecurityServiceImpl(ApplicationServiceContext serviceContext, PolicyInfoManagerInterface policyInfoManagerInterface) throws com.sap.engine.frame.core.configuration.ConfigurationException, RemoteException, NamingException {

        this.serviceContext = serviceContext;
        this.policyInfoManager = policyInfoManagerInterface;

        wsSecurity = new WSSecurityImpl();
    }


    /**
     * Process a Web Services Policy to generate the Message-level
     * security information for the WebService header.
     *
     * @param Document soapDocument - SOAP message document
     * @param WSPolicy policy - Web Services Policy to be processed
     * @param WSSecurityContext sctx - security authentication context
     * @return WSSecurityDocument - SOAP message document with security headers
     * @exception ProcessException - throws exception if something goes wrong with the processing
     */
     
     public WSSecurityDocument applyPolicy(Document soapDocument, WSPolicy policy, WSSecurityContext sctx) throws ProcessException {

        // The service context is stored on the caller's security context before delegating, so the
        // implementation can reach engine services. sctx must not be null. This applies to all
        // four delegating methods.
        sctx.setApplicationServiceContext(serviceContext);
        return wsSecurity.applyPolicy(soapDocument, policy, sctx);
     }


    /**
     * Process a Web Services Policy to generate the Message-level
     * security information for the WebService header.
     *
     * @param Document soapDocument - SOAP message document
     * @param AttachmentList attachmentList - message attachments
     * @param WSPolicy policy - Web Services Policy to be processed
     * @param WSSecurityContext sctx - security authentication context
     * @return WSSecurityDocument - SOAP message document with security headers
     * @exception ProcessException - throws exception if something goes wrong with the processing
     */
     
     public WSSecurityDocument applyPolicy(Document soapDocument, AttachmentList attachmentList, WSPolicy policy, WSSecurityContext sctx) throws ProcessException {

        sctx.setApplicationServiceContext(serviceContext);
        return wsSecurity.applyPolicy(soapDocument, attachmentList, policy, sctx);
     }


    /**
     * Process a Web Services Policy to validate the Message-level
     * security information of the WebService header.
     *
     * @param Document soapDocument - SOAP message document
     * @param WSPolicy policy - Web Services Policy to be processed
     * @param WSSecurityContext sctx - security authentication context
     * @exception VerifyException - throws exception if a Web Service Policy requirement is not fulfilled
     */
     
     public void verifyPolicy(Document soapDocument, WSPolicy policy, WSSecurityContext sctx) throws VerifyException {

        sctx.setApplicationServiceContext(serviceContext);
        wsSecurity.verifyPolicy(soapDocument, policy, sctx);
     }
     

    /**
     * Process a Web Services Policy to validate the Message-level
     * security information of the WebService header.
     *
     * @param Document soapDocument - SOAP message document
     * @param AttachmentList attachmentList - message attachments
     * @param WSPolicy policy - Web Services Policy to be processed
     * @param WSSecurityContext sctx - security authentication context
     * @exception VerifyException - throws exception if a Web Service Policy requirement is not fulfilled
     */
     
     public void verifyPolicy(Document soapDocument, AttachmentList attachmentList, WSPolicy policy, WSSecurityContext sctx) throws VerifyException {

        sctx.setApplicationServiceContext(serviceContext);
        wsSecurity.verifyPolicy(soapDocument, attachmentList, policy, sctx);
     }
     

    /**
     * Retrieve the PolicyInfoManagerInterface, creating it from the
     * configuration handler of the current service context if not set.
     *
     * @return PolicyInfoManagerInterface
     */
    public PolicyInfoManagerInterface getPolicyInfoManager() {

        if (policyInfoManager == null) {
            try {
                // The cast to ServiceContext is needed to reach the core configuration handler
                // factory.
                com.sap.engine.frame.ServiceContext serviceContextImpl = (com.sap.engine.frame.ServiceContext) serviceContext;
                ConfigurationHandler cfgHandler = serviceContextImpl.getCoreContext().getConfigurationHandlerFactory().getConfigurationHandler();
                this.policyInfoManager = new PolicyInfoManagerImpl(cfgHandler);
            }
            catch (Exception e) {
                // Failures are only logged, so this method returns null when the manager cannot be
                // created. The next call tries again.
                LOCATION.catching(CATEGORY, e);
            }
        }
        return policyInfoManager;
    }
    
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // A missing class becomes an unchecked NoClassDefFoundError, which is usable from the
            // static initializer above.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
