package com.sap.engine.services.wssec.srt.protocols;

/**
 * This is the client-side view of a stub's security protocol, as returned by
 * ConsumerSecurityProtocolFactory.getSecurityProtocol. Callers use it to change authentication,
 * headers, session and destination for one proxy or stub. The header and destination settings
 * apply only to HTTP transport, and the destination overrides whatever the WSDL gives. Deployable
 * stubs are rejected with OperationNotSupportedException rather than silently ignored, so callers
 * must be ready to handle that on every port they configure.
 */
public interface ConsumerSecurityProtocolInterface {
    /**
     * This function returns the {@link AuthenticationContextInterface} for the proxy/stub.
     * The {@link AuthenticationContextInterface} may then be modified by the caller, in order change the
     * Authentication behavior for this proxy/stub.
     *
     * @return An AuthenticationContext, never <code> null</code>
     */
    public AuthenticationContextInterface getClientAuthenticationContext();

    /**
     * Will add an arbitrary HTTP header to the messages.
     * The header will not be send, when the endpoint does not use HTTP as transport.
     *
     *
     * @param key The HTTP Header Key.
     * @param value The HTTP Header Value.
     *
     * @throws NullPointerException Is thrown if either key or value is null.
     */
    public void addHeader(String key, String value);

    /**
     * This invalidates the session(s) on the Application server, the client uses.
     * Note, when the proxy/stub/port (for IDE clients) is not connected with
     * an application server, this will do nothing.
     */
    public void invalidateSession();

    /**
     * This allows to configure the HTTP destination dynamically, from the client
     * side proxy/stub/port (for IDE clients).
     * Note that this overrules any values set in the WSDL.
     *
     * @param destination A proper HTTP url, like http://myhost.example:50000/somedest
     * @param clients For the generated client only! This MUST be the fully
     * qualified class name of the client interface, that will be returned from
     * this stub, when getPort(String id) is called with its first parameter
     * equal to the second.
     * In order to get a proper stub, for example for the InquiryPort, please use
     * the next coding:
     * <br><code>
     *  com.sap.GFlightsRService service = new GFlightsRService_Impl();<br>
     *  com.sap.GFlightsR stub = (com.sap.GFlightsR)service.getPort("InquiryPort",
     *      com.sap.GFlightsR.class.getName());<br>
     * </code><br>
     * For IDE clients (thin proxies) this can be null, or the String used as first parameter.
     * See the above example with "InquiryPort".
     *
     * @throws OperationNotSupportedException is thrown, if it is called for a Deployable stub
     */
    public void setHTTPDestination(String destination,
                    String clients) throws OperationNotSupportedException;
}
