/*
 * Supplies security protocols to the web services client runtime through the ClientProtocolFactory
 * interface. The constructor stores a service context and a policy manager, and every newInstance
 * call builds a fresh DeployableSecurityProtocol that shares those two objects.
 */
package com.sap.security.core.client.ws;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.interfaces.webservices.client.ClientFeatureProvider;
import com.sap.engine.interfaces.webservices.runtime.component.ClientProtocolFactory;
import com.sap.security.core.policy.PolicyInfoManagerInterface;

/**
 * This class is a simple factory for {@link DeployableSecurityProtocol} objects.
 */
public class ClientSecurityProtocolFactory implements ClientProtocolFactory{

    private PolicyInfoManagerInterface policyInfoManager;

    private ApplicationServiceContext serviceContext ;

    public ClientSecurityProtocolFactory(ApplicationServiceContext serviceContext,
            PolicyInfoManagerInterface policyInfoManager) {
                this.serviceContext = serviceContext;
                this.policyInfoManager = policyInfoManager;
            }

    /* (non-Javadoc)
     * @see com.sap.engine.interfaces.webservices.runtime.component.ClientProtocolFactory#newInstance()
     */
    public ClientFeatureProvider newInstance() {
        // Nothing is cached, so each call returns a new provider. A stub whose registered
        // SecurityProtocol is such an instance makes
        // ConsumerSecurityProtocolFactory.getSecurityProtocol throw.
        return new DeployableSecurityProtocol(this.serviceContext, this.policyInfoManager);
    }

}
