package com.sap.security.saml2.lib.bindings;

import com.sap.security.saml2.lib.callbacks.SAML2GetterCallbacksPAOSHeaders;
import com.sap.security.saml2.lib.callbacks.SAML2GetterCallbacksPAOSMessage;
import com.sap.security.saml2.lib.callbacks.SAML2SetterCallbacksPAOSMessage;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.bindings.ECPResponseMessage;
import com.sap.security.saml2.lib.interfaces.bindings.SOAPHeaderECPRequest;
import com.sap.security.saml2.lib.interfaces.bindings.SOAPHeaderECPResponse;
import com.sap.security.saml2.lib.interfaces.bindings.SOAPHeaderPAOSRequest;
import com.sap.security.saml2.lib.interfaces.bindings.SOAPHeaderRelayState;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;

/**
 * The PAOSHTTPBinding class contains methods for sending and receiving PAOS
 * messages according to the SAML V2.0 ECP profile. This profile is about
 * usage of the Liberty Alliance v2.0 Reverse HTTP SOAP binding
 */
public class PAOSHTTPBinding {

    // ----------------------------------------------
    // Constants

    /**
     * Name of header containing information about accepted response formats
     */
    public static final String HTTP_ACCEPT_HEADER = "Accept";
    
    /**
     * Name of header containing ECP profile properties
     */
    public static final String HTTP_PAOS_HEADER = "PAOS";
    
    /**
     * PAOS HTTP media type
     */
    public static final String PAOS_MIME_TYPE = "application/vnd.paos+xml";
    
    
    // ----------------------------------------------
    // Constants
    
    /**
     * Name of the {@link ECPResponseMessage} bean
     */
    public static final String ECP_RESPONSE_MESSAGE = "ECP Response";
    
    // "urn:liberty:paos:2003-08" - version of PAOS binding that is used by the ECP profile
    private static final String PAOS_VERSION = "urn:liberty:paos:2003-08";

    // "urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp" - unique identifier of the ECP profile
    private static final String PAOS_SERVICE_SSO_ECP = "urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp";
    
    // Name of the RelayState SOAP header 
    private static final String PAOS_SOAP_HEADER_RELAY_STATE_NAME = "RelayState";
    
    // Namespace URI of the RelayState SOAP header
    private static final String PAOS_SOAP_HEADER_RELAY_STATE_NAMESPACE = "urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp";
        
    // HTTP header value is expected to have the following format:
    //
    // ver="urn:liberty:paos:2003-08" ; "urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp"
    //
    private static final Pattern PAOS_HEADER_PATTERN = Pattern.compile("ver=[\"'](.+)[\"'].*;\\s*[\"'](.+)[\"'].*");
    
    // Diagnostic
    private static final Location LOCATION = Location.getLocation(PAOSHTTPBinding.class);


    // ----------------------------------------------
    // "Public" Methods
    
    /**
     * Looks for "Accept" HTTP header that specifies the user agent's acceptance
     * of "application/vnd.paos+xml" and checks whether it proposes ECP profile
     * descriptions. The "PAOS" header is also analyzed to figure out whether
     * the requirements of the ECP profile are fulfilled.
     * 
     * @param httpRequest
     *            the HTTP request headers of which have to be checked by the
     *            method
     * 
     * @return <code>true</code> if user agent supports ECP profile
     */
    public static boolean isUserAgentSupportECP(HttpServletRequest httpRequest) {
        // Check Accept HTTP header
        String acceptHeader = httpRequest.getHeader(HTTP_ACCEPT_HEADER);
        
        // Check PAOS header
        String paosHeader = httpRequest.getHeader(HTTP_PAOS_HEADER);            
        
        // Either header may be absent. A null value is handled by the shared check and leads to
        // false.
        return isUserAgentSupportECP(acceptHeader, paosHeader);
    }
    
    /**
     * Looks for "Accept" HTTP header that specifies the user agent's acceptance
     * of "application/vnd.paos+xml" and checks whether it proposes ECP profile
     * descriptions. The "PAOS" header is also analyzed to figure out whether
     * the requirements of the ECP profile are fulfilled.
     * 
     * @param paosHeadersCallbacks
     *            {@link SAML2GetterCallbacksPAOSHeaders} object
     * 
     * @return <code>true</code> if user agent supports ECP profile
     */
    public static boolean isUserAgentSupportECP(SAML2GetterCallbacksPAOSHeaders paosHeadersCallbacks) {
        // Unhandled callbacks mean the header values are unavailable, and that is reported as "no
        // ECP support" rather than as an error. The message-extraction variant throws instead.
        if (!paosHeadersCallbacks.isHandled()) {
            if (LOCATION.beDebug()) {
                LOCATION.debugT("Received PAOS header callbacks are not handled");
            }
            return false;
        }
                
        // These values are read only after the callbacks are confirmed as handled.
        String acceptHeader = paosHeadersCallbacks.getAcceptHeaderValue();
        String paosHeader   = paosHeadersCallbacks.getPAOSHeaderValue();
        
        return isUserAgentSupportECP(acceptHeader, paosHeader);
    }
    
    /**
     * Checks whether the received HTTP request is an ECP message to proceed ECP
     * profile procedure.
     * 
     * The ECP message contains following HTTP media type in the "Content-Type"
     * header field: "application/vnd.paos+xml"
     * 
     * @param httpRequest
     *            the HTTP request to be verified by the method
     * 
     * @return <code>true</code> if the request content is a valid ECP message
     */
    public static boolean isPAOSMessage(HttpServletRequest httpRequest) {
        String contentType = httpRequest.getContentType();    
        
        if (LOCATION.beDebug()) {
            LOCATION.debugT("Content type of the received HTTP request is: " + contentType);
        }
        
        // An exact, case-sensitive comparison. A Content-Type with parameters, such as
        // "application/vnd.paos+xml; charset=utf-8", is not treated as PAOS. A request with no
        // content type gives null and therefore false.
        boolean isPAOSMessage = PAOS_MIME_TYPE.equals(contentType);
        
        return isPAOSMessage;
    }
    
    /**
     * Checks whether the received HTTP request is an ECP message to proceed ECP
     * profile procedure.
     * 
     * The ECP message contains following HTTP media type in the "Content-Type"
     * header field: "application/vnd.paos+xml"
     * 
     * @param paosHeadersCallbacks
     *            {@link SAML2GetterCallbacksPAOSHeaders} object
     * 
     * @return <code>true</code> if the request content is a valid ECP message
     */
    public static boolean isPAOSMessage(SAML2GetterCallbacksPAOSHeaders paosHeadersCallbacks) {
        // As with the ECP check, unhandled callbacks give false instead of an exception.
        if (!paosHeadersCallbacks.isHandled()) {
            if (LOCATION.beDebug()) {
                LOCATION.debugT("Received PAOS header callbacks are not handled");
            }
            return false;
        }
                
        // The content type is read only after the callbacks are confirmed as handled.
        String contentType = paosHeadersCallbacks.getContentTypeHeaderValue();
        
        if (LOCATION.beDebug()) {
            LOCATION.debugT("Content type of the received HTTP request is: " + contentType);
        }
        
        boolean isPAOSMessage = PAOS_MIME_TYPE.equals(contentType);
        
        return isPAOSMessage;
    }
    
    /**
     * Sends an <code>AuthnRequest</code> message to initiate ECP profile.
     * The request message is wrapped in the SOAP envelope together with
     * especial SOAP headers dedicated for ECP profile. 
     * 
     * It builds one paths of ECP profile: (IdP Discovery -> ) SP -> IdP.
     * 
     * @param httpResponse
     *            HTTP response object
     * 
     * @param paosRequest
     *            PAOS SOAP header object that is used to shape the message to
     *            be ECP-compliant 
     * 
     * @param ecpRequest
     *            ECP request SOAP header object
     * 
     * @param relayStateValue
     *            value of SOAP RelayState header
     * 
     * @param authRequest
     *            the <code>SAML2AuthRequest</code> object which will be
     *            wrapped in the new SOAP message
     * 
     * @throws SAML2Exception
     *          if the method is not able to produce and send the SOAP message
     */
    public static void sendSAML2AuthnRequest(
            HttpServletResponse httpResponse,
            SOAPHeaderPAOSRequest paosRequest,
            SOAPHeaderECPRequest ecpRequest, 
            String relayStateValue,
            SAML2AuthRequest authRequest)
        throws SAML2Exception
    {
        try {
            // The message is built before any status or header is set. If building fails, the
            // response is left untouched, and the failure is wrapped in a new SAML2Exception by
            // the catch below.
            String soapMessage = createOutboundPAOSMessage(paosRequest, ecpRequest, relayStateValue, authRequest);
                
            // Send the message through the HTTP response
            httpResponse.setStatus(HttpServletResponse.SC_OK);
            httpResponse.setContentType(PAOS_MIME_TYPE);
            // These caching headers keep intermediaries and the user agent from storing the SAML
            // message.
            httpResponse.setHeader("Cache-Control", "no-cache, no-store, must-revalidate, private");
            httpResponse.setHeader("Pragma", "no-cache");
            httpResponse.setContentLength(soapMessage.length());
            
            PrintWriter httpResponseWriter = httpResponse.getWriter();
            httpResponseWriter.write(soapMessage);
            // Flushing commits the status, headers and body to the client before the method
            // returns.
            httpResponseWriter.flush();                
        } catch (Exception e) {
            throw new SAML2Exception("Failed to write SOAP envelope", e);
        }
    }
    
    /**
     * Sends an <code>AuthnRequest</code> message to initiate ECP profile.
     * The request message is wrapped in the SOAP envelope together with
     * especial SOAP headers dedicated for ECP profile. 
     * 
     * It builds one paths of ECP profile: (IdP Discovery -> ) SP -> IdP.
     * 
     * @param paosRequest
     *            PAOS SOAP header object that is used to shape the message to
     *            be ECP-compliant 
     * 
     * @param ecpRequest
     *            ECP request SOAP header object
     * 
     * @param relayStateValue
     *            value of SOAP RelayState header
     * 
     * @param authRequest
     *            the <code>SAML2AuthRequest</code> object which will be
     *            wrapped in the new SOAP message
     * 
     * @throws SAML2Exception
     *          if the method is not able to produce and send the SOAP message
     */
    public static SAML2SetterCallbacksPAOSMessage sendSAML2AuthnRequest(
            SOAPHeaderPAOSRequest paosRequest,
            SOAPHeaderECPRequest ecpRequest, 
            String relayStateValue,
            SAML2AuthRequest authRequest)
        throws SAML2Exception
    {
            // Nothing is written here. The envelope is handed back inside the setter callbacks for
            // the caller to transmit, and a SAML2Exception from building it propagates unwrapped.
            String soapMessage = createOutboundPAOSMessage(paosRequest, ecpRequest, relayStateValue, authRequest);
                
            SAML2SetterCallbacksPAOSMessage msg = new SAML2SetterCallbacksPAOSMessage(soapMessage);
            
            return msg;
    }
    
    /**
     * Sends an <code>Response</code> message to fulfill ECP profile.
     * The response message is wrapped in the SOAP envelope together 
     * with especial SOAP headers dedicated for ECP profile. 
     * 
     * It builds the second part of ECP profile: IdP -> SP
     * 
     * @param httpResponse
     *            HTTP response object
     *            
     * @param ecpResponse
     *            ECP response SOAP header object
     * 
     * @param relayStateValue
     *            value of SOAP RelayState header
     * 
     * @param samlResponse
     *            SAML2 response object
     * 
     * @throws SAML2Exception
     *          if the method is not able to produce and send the SOAP message
     */
    public static void sendSAML2Response(
            HttpServletResponse httpResponse,
            SOAPHeaderECPResponse ecpResponse, 
            String relayStateValue,
            SAML2Response samlResponse)
        throws SAML2Exception
    {
        // 500 is only the initial capacity; the builder grows if the generated headers are longer.
        StringBuilder soapHeaderSb = new StringBuilder(500);
        soapHeaderSb.append(ecpResponse.generate());
        
        // A null or empty relay state omits the RelayState header entirely.
        if (relayStateValue != null && relayStateValue.length() > 0) {
            SOAPHeaderRelayState relayStateHeader = PAOSDataFactory.getInstance().createRelayState(relayStateValue);
            soapHeaderSb.append("\n").append(relayStateHeader.generate());
        }
        
        String soapHeader = soapHeaderSb.toString();
        // The SAML Response becomes the SOAP body, and the ECP response plus the optional
        // RelayState become the SOAP header.
        String soapBody   = samlResponse.generate();
        
        try {
            String soapMessage = SOAPHTTPBinding.createSOAPEnvelope(soapBody, soapHeader);
            
            if (LOCATION.beDebug()) {
                LOCATION.debugT("Created SOAP envelope: " + soapMessage);
            }
                
            // Send the message through the HTTP response
            httpResponse.setStatus(HttpServletResponse.SC_OK);
            // This direction uses a plain SOAP content type, not the PAOS media type used when
            // sending the AuthnRequest.
            httpResponse.setContentType("text/xml");
            // The same no-cache headers as for the AuthnRequest keep the Response out of caches.
            httpResponse.setHeader("Cache-Control", "no-cache, no-store, must-revalidate, private");
            httpResponse.setHeader("Pragma", "no-cache");
            httpResponse.setContentLength(soapMessage.length());
            
            PrintWriter httpResponseWriter = httpResponse.getWriter();
            httpResponseWriter.write(soapMessage);
        } catch (Exception e) {
            throw new SAML2Exception("Failed to write SOAP envelope", e);
        }
    }

    /**
     * Extracts SOAP message from HTTP request, triggers the retrieval 
     * of the contained SAML2 AuthnRequest object and return it.
     * 
     * The SOAP envelope transported via the given HTTP request is expected to
     * contain a SAML2 AuthnRequest object as a body.
     * 
     * @param httpRequest
     *            the HTTP request that is supposed to contain the SOAP message
     *            with SAML2 AuthnRequest object as a body.
     * 
     * @return the SAML2 AuthnRequest object.
     * 
     * @throws SAML2Exception
     *          if the method is not able to retrieve a SAML2 AuthnRequest
     *          object from the SOAP message or if there is no SOAP message at
     *          all
     */
    public static SAML2AuthRequest extractSAML2AuthnRequest(HttpServletRequest httpRequest)
        throws SAML2Exception 
    {
        SAML2ProtocolToken samlProtoToken;
        try {
            // MIME headers are taken from the HTTP request so the SOAP parser sees the request's
            // own content type.
            MimeHeaders mimeHeaders = SOAPHTTPBinding.extractMimeHeaders(httpRequest);    
            InputStream in = httpRequest.getInputStream();
            SOAPEnvelope soapEnvelope = SOAPHTTPBinding.extractSOAPEnvelope(in, mimeHeaders);

            samlProtoToken = SOAPHTTPBinding.extractSOAPBodyAsSAMLProtocolToken(soapEnvelope, false);
        } catch (Exception e) {
            // Any failure while reading or parsing, including a missing body, is reported as a
            // single wrapped SAML2Exception.
            throw new SAML2Exception("Could not extract SAML2 AuthnRequest", e);
        }

        // A well-formed SOAP message whose body is some other protocol token is rejected. A null
        // token also fails this test and appears as "null" in the message.
        if (samlProtoToken instanceof SAML2AuthRequest) {
            return (SAML2AuthRequest)samlProtoToken;
        } else {
            throw new SAML2Exception("Received invalid SAML2 AuthnRequest: " + samlProtoToken);
        }
    }
    
    /**
     * Extracts SOAP message from HTTP request, triggers the retrieval 
     * of the contained <code>ECPResponseMessage</code> object and return it.
     * 
     * @param httpRequest
     *            the HTTP request that is supposed to contain the SOAP message
     *            with SAML2 Response object as a body.
     * 
     * @return the <code>ECPResponseMessage</code> object.
     * 
     * @throws SAML2Exception
     *          if the method is not able to retrieve a 
     *          <code>ECPResponseMessage</code> object from the SOAP message.
     *          This can happen if there is no SOAP message at all.
     */
    public static ECPResponseMessage extractECPResponseMessage(HttpServletRequest httpRequest)
        throws SAML2Exception 
    {
        // Only obtaining the headers and the stream is guarded here. Parsing errors come from the
        // shared stream variant with its own messages.
        MimeHeaders mimeHeaders;
        InputStream in;
        try {
            mimeHeaders = SOAPHTTPBinding.extractMimeHeaders(httpRequest);    
            in = httpRequest.getInputStream();
        } catch (Exception e) {
            throw new SAML2Exception("Could not extract PAOS message", e);
        }
        
        ECPResponseMessage ecpResponseMsg = extractECPResponseMessage(in, mimeHeaders);
        return ecpResponseMsg;
    }

    /**
     * Extracts SOAP message of the received PAOS message, triggers the
     * retrieval of the contained <code>ECPResponseMessage</code> object
     * and return it.
     *
     * @param paosMessageCallbacks
     *            {@link SAML2GetterCallbacksPAOSMessage} object containing the
     *            SOAP message with SAML2 Response object as a body.
     *
     * @return the <code>ECPResponseMessage</code> object.
     *
     * @throws SAML2Exception
     *          if the method is not able to retrieve a
     *          <code>ECPResponseMessage</code> object from the SOAP message.
     *          This can happen if there is no SOAP message at all.
     */
    public static ECPResponseMessage extractECPResponseMessage(SAML2GetterCallbacksPAOSMessage paosMessageCallbacks)
        throws SAML2Exception 
    {
        // Unlike the header checks, unhandled message callbacks are an error, because no response
        // can be produced without a body.
        if (!paosMessageCallbacks.isHandled()) {
            throw new SAML2Exception("Received PAOS message callbacks are not handled");
        }
        
        // The callbacks supply only the body stream, so the SOAP envelope is parsed with an empty
        // set of MIME headers.
        MimeHeaders mimeHeaders = new MimeHeaders();
        InputStream in;
        try {
            in = paosMessageCallbacks.getBodyInputStream();
        } catch (Exception e) {
            throw new SAML2Exception("Could not extract PAOS message", e);
        }
        
        ECPResponseMessage ecpResponseMsg = extractECPResponseMessage(in, mimeHeaders);
        return ecpResponseMsg;
    }
    
    // Reads the SOAP envelope from the stream and wraps its SAML2 Response body and RelayState header
    public static ECPResponseMessage extractECPResponseMessage(
            final InputStream in,
            final MimeHeaders mimeHeaders
    ) throws SAML2Exception
    {
        SOAPEnvelope soapEnvelope;
        try {
            // Only I/O failures are wrapped here; a SAML2Exception raised while parsing propagates
            // as it is.
            soapEnvelope = SOAPHTTPBinding.extractSOAPEnvelope(in, mimeHeaders);
        } catch (IOException e) {
            throw new SAML2Exception("Could not read the ECP response message", e);
        }

        // The body is read before extractRelayState detaches the header elements, so this order
        // must be kept.
        SAML2ProtocolToken samlProtoToken = SOAPHTTPBinding.extractSOAPBodyAsSAMLProtocolToken(soapEnvelope, false);
        if (samlProtoToken instanceof SAML2Response) {
            // The relay state is only looked up for a valid Response. It is null when the header
            // is absent or cannot be read.
            String relayState = extractRelayState(soapEnvelope);
            
            ECPResponseMessage responseMsg = new ECPResponseMessageImpl((SAML2Response)samlProtoToken, relayState);
            return responseMsg;
        } else {
            // Any body that is not a SAML2 Response, including a null token, is rejected with the
            // token's string form.
            throw new SAML2Exception("Received invalid SAML2 Response: " + samlProtoToken);
        }
    }

    // ----------------------------------------------
    // "Private" Methods

    private static boolean isUserAgentSupportECP(String acceptHeader, String paosHeader) {
        // Check the mime type. 
        if (acceptHeader == null || !acceptHeader.contains(PAOS_MIME_TYPE)) {
            if (LOCATION.beDebug()) {
                LOCATION.debugT("User agent does not support ECP because there isn't " +
                        "\"" + PAOS_MIME_TYPE + "\" in the HTTP request header: Accept=" + acceptHeader);
            }
            return false;
        }
    
        // Check the PAOS header according to the ECP profile requirements
        if (paosHeader == null) {
            if (LOCATION.beDebug()) {
                LOCATION.debugT("User agent does not support ECP because there isn't " +
                        "\"" + HTTP_PAOS_HEADER + "\" HTTP request header");
            }
            return false;
        }
        
        if (LOCATION.beDebug()) {
            LOCATION.debugT("PAOS HTTP header has value: " + paosHeader);
        }

        // matches() must cover the whole header value, so text before "ver=" makes the check fail.
        // Example: ver="urn:liberty:paos:2003-08" ; "urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp"
        // gives group 1 = the PAOS version and group 2 = the ECP service. Single or double quotes
        // are accepted on either side.
        Matcher matcher = PAOS_HEADER_PATTERN.matcher(paosHeader);
        // A header that fails the pattern is treated like an absent one: no exception, just false.
        if (!matcher.matches()) {
            if (LOCATION.beDebug()) {                
                LOCATION.debugT("PAOS HTTP header does not match SAML2 ECP profile pattern: \"" +
                        PAOS_HEADER_PATTERN.pattern() + "\"");
            }
            
            return false;
        }
        
        // Check ECP profile version
        String paosVersion = matcher.group(1);
        // Both groups are greedy. If the header lists several services, such as "s1","s2", group 2
        // becomes s1","s2 and the equality check below fails. So only a header naming exactly one
        // service is accepted.
        String paosService = matcher.group(2);
        
        // The version is compared exactly, so quoting or spacing differences inside the quotes
        // cause rejection.
        if (!PAOS_VERSION.equals(paosVersion)) {
            if (LOCATION.beDebug()) {
                LOCATION.debugT("PAOS version is: {0} , the ECP profile require version to be: {1}", new Object[] { paosVersion, PAOS_VERSION});
            }
            return false;
        }
        
        // Check whether the service is ECP
        if (!PAOS_SERVICE_SSO_ECP.equals(paosService)) {
            if (LOCATION.beDebug()) {
                LOCATION.debugT("PAOS service is: {0} , the ECP profile require service to be: {1}", new Object[] { paosService, PAOS_SERVICE_SSO_ECP});
            }
            return false;
        }        
        
        if (LOCATION.beDebug()) {
            LOCATION.debugT("User agent supports SAML2 ECP profile");
        }
        
        return true;
    }
        
    // Compounds an outbound PAOS message (SOAP wrapping of AuthnRequest message)
    private static String createOutboundPAOSMessage(
            SOAPHeaderPAOSRequest paosRequest,
            SOAPHeaderECPRequest ecpRequest, 
            String relayStateValue,
            SAML2AuthRequest authRequest
    ) throws SAML2Exception
    {
        // All three message parts are required. The relay state is the only optional argument.
        if (paosRequest == null) {
            throw new SAML2Exception("PAOSRequest cannot be null");
        }

        if (ecpRequest == null) {
            throw new SAML2Exception("ECPRequest cannot be null");
        }
        
        if (authRequest == null) {
            throw new SAML2Exception("SAML2AuthnRequest cannot be null");
        }

        // The ECP request carries the identity of the SP; the Issuer of the
        // AuthnRequest is used for it.
        SAML2NameID issuerName = authRequest.getIssuer();
        // This mutates the caller's ECP request object. It must happen before
        // ecpRequest.generate() below, or the generated header would lack the SP issuer.
        ecpRequest.setIssuer(issuerName);

        StringBuilder soapHeaderSb = new StringBuilder(500);
        // The header order is always PAOS request, then ECP request, then an optional RelayState,
        // each separated by a newline.
        soapHeaderSb.append(paosRequest.generate());
        soapHeaderSb.append("\n").append(ecpRequest.generate());
        // A null or empty relay state adds no RelayState header. The receiving side then extracts
        // null for it.
        if (relayStateValue != null && relayStateValue.length() > 0) {
            SOAPHeaderRelayState relayStateHeader = PAOSDataFactory.getInstance().createRelayState(relayStateValue);
            soapHeaderSb.append("\n").append(relayStateHeader.generate());            
        }
        
        String soapHeader = soapHeaderSb.toString();
        String soapBody   = authRequest.generate();        
        
        String soapMessage = SOAPHTTPBinding.createSOAPEnvelope(soapBody, soapHeader);
        
        if (LOCATION.beDebug()) {
            LOCATION.debugT("Created outbound PAOS message: " + soapMessage);
        }
        
        return soapMessage;
    }
    
    // Extracts the RelayState value from the SOAP envelope
    private static String extractRelayState(SOAPEnvelope soapEnvelope) {
        // Null is also returned when the envelope has no header at all, since that failure falls
        // into the catch below.
        String relayState = null;
        
        try {
            SOAPHeader soapHeader = soapEnvelope.getHeader();
            // In SAAJ, extractAllHeaderElements detaches the elements from the header as it
            // iterates, so the envelope has no header elements afterwards. This runs after the
            // body has already been read, and nothing reads the header again.
            Iterator i = soapHeader.extractAllHeaderElements();
            
            while (i.hasNext()) {
                SOAPHeaderElement headerElem = (SOAPHeaderElement)i.next();
                
                // Both the local name and the namespace must match. The first matching element
                // wins and the loop stops, so any later RelayState headers are ignored.
                if (PAOS_SOAP_HEADER_RELAY_STATE_NAME.equals(headerElem.getLocalName()) &&
                    PAOS_SOAP_HEADER_RELAY_STATE_NAMESPACE.equals(headerElem.getNamespaceURI()))
                {
                    relayState = headerElem.getValue();
                    
                    if (LOCATION.beDebug()) {
                        LOCATION.debugT("Extracted relay state: " + relayState);
                    }
                    
                    break;
                }
            }
        } catch (Exception e) {
            if (LOCATION.beDebug()) {
                LOCATION.debugT("Could not extract RelayState header. Reason: " + e);
            }
        }
        
        return relayState;
    }
    
    
    // ----------------------------------------------
    // Inner class

    private static class ECPResponseMessageImpl implements ECPResponseMessage {
        // ----------------------------------------------
        // Fields

        private String relayState;
        private SAML2Response saml2Response;

        
        // ----------------------------------------------
        // Methods

        public ECPResponseMessageImpl(SAML2Response response, String relayState) {
            saml2Response = response;
            // The relay state may be null; callers of getRelayState must allow for that.
            this.relayState = relayState;
        }

        public String getRelayState() {
            return relayState;
        }

        public SAML2Response getSAML2Response() {
            return saml2Response;
        }
    }
}
