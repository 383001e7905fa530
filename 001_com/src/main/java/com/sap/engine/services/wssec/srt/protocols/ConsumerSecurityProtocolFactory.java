package com.sap.engine.services.wssec.srt.protocols;

import com.sap.engine.services.webservices.espbase.client.dynamic.impl.DInterfaceInvokerImpl;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.BaseGeneratedStub;
import com.sap.security.core.client.ws.DeployableSecurityProtocol;
import com.sap.security.core.client.ws.SecurityProtocol;

/**
 *  This class is a simple factory for SecurityProtocol objects.
 */
public class ConsumerSecurityProtocolFactory {
    /**
     * Gets the security protocol from the proxy/stub and returns it.
     * If there is no protocol a new instance of SecurityProtocol will be created, and registered to the proxy/stub.
     * This method throws an OperationNotSupportedException if the given proxy/stub has a DeployableSecurityProtocol attached.
     *
     * @param port The proxy/stub from which the SecurityProtocol should be returned.
     *
     * @return A SecurityProtocol or null if the proxy/stub does not support SecurityProtocol s.
     *
     * @throws RuntimeException Is thrown if port is null.
     */
    public static ConsumerSecurityProtocolInterface getSecurityProtocol(Object port) throws OperationNotSupportedException {
        if (port == null) {
            throw new RuntimeException("Port cannot be null");
        }
        // If we are an IDE proxy, then first get the BaseGeneratedStub
        if (port instanceof DInterfaceInvokerImpl) {
            // An IDE proxy wraps a generated stub, so unwrap it and let the stub branch below
            // handle both kinds of client.
            port = ((DInterfaceInvokerImpl) port).getStubInstance();
        }
        if (port instanceof BaseGeneratedStub) {
            BaseGeneratedStub bgs = (BaseGeneratedStub) port;
            // The protocol is looked up under the fixed name "SecurityProtocol"; a registered
            // protocol of another type under that name would fail this cast.
            SecurityProtocol securityProtocol = (SecurityProtocol) bgs._getGlobalProtocols()
                    .getProtocol("SecurityProtocol");
            // A deployable proxy carries a DeployableSecurityProtocol, and this factory refuses to
            // hand it out as a consumer protocol.
            if (securityProtocol instanceof DeployableSecurityProtocol) {
                throw new OperationNotSupportedException(OperationNotSupportedMessage.ID0100_DEPLOYABLE_PROXY_NOT_SUPPORTED.create(), null);
            } else {
                if (securityProtocol == null) {
                    // The first call on a stub with no protocol registers a new one, so later
                    // calls on the same stub return that same instance.
                    securityProtocol = new SecurityProtocol();
                    bgs._getGlobalProtocols().add(securityProtocol);
                }
                return securityProtocol;
            }
        }
        // Any port that is neither an IDE proxy nor a generated stub gets null rather than an
        // exception.
        return null;
    }
}
