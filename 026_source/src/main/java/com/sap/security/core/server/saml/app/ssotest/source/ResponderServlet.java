package com.sap.security.core.server.saml.app.ssotest.source;

import com.sap.security.api.saml.service.LoggingCategories;
import com.sap.security.api.saml.service.SAMLService;
import com.sap.security.api.saml.service.exception.SAMLServiceCallerException;
import com.sap.security.api.saml.service.exception.SAMLServiceException;
import com.sap.security.api.saml.service.exception.SAMLServiceMessage;
import com.sap.security.api.saml.toolkit.SAMLFactory;
import com.sap.security.api.saml.toolkit.assertion.Assertion;
import com.sap.security.api.saml.toolkit.protocol.Request;
import com.sap.security.api.saml.toolkit.protocol.Response;
import com.sap.security.api.saml.toolkit.protocol.Status;
import com.sap.security.api.saml.toolkit.protocol.StatusCode;
import com.sap.security.api.saml.toolkit.type.AnyURI;
import com.sap.security.api.saml.toolkit.type.IDGenerator;
import com.sap.security.api.saml.toolkit.type.QName;
import com.sap.security.core.server.util0.IDMessage;
import com.sap.security.core.server.util0.LogUtil;
import com.sap.tc.logging.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

/**
 * ResponderServlet
 *
 * SSOTest SAML Responder Servlet.
 * This servlet is in fact a SOAP server talking to
 * SAML requestors. It is a very simple servlet which provides the SAML Service
 * with a Servlet interface.
 *
 */
public class ResponderServlet extends HttpServlet
{
    /**
     * A missing class is turned into NoClassDefFoundError by classForName, so the class fails to
     * load rather than running with a null logger.
     */
    private static final Location LOCATION = Location.getLocation(classForName("com.sap.security.core.server.saml.app.ssotest.source.ResponderServlet"));

    //* * * * * * * * * * * *  Our instance properties * * * * * * * * * * * * *

    private transient MessageFactory _soapMessageFactory;
    /**
     * The two factories are transient and null until the first request, so each is created lazily
     * under a lock on this servlet.
     */
    private transient SAMLFactory    _samlFactory;


    //* * * * * * * * * *  Initialisation of our Servlet * * * * * * * * * * * *

    public ResponderServlet ()
    {
        _soapMessageFactory = null;
        _samlFactory        = null;
    }

    static final long serialVersionUID = -820331347271023147L;

    //* * * * * * * * * * * * * *  doPost-method * * * * * * * * * * * * * * * *

    /**
     *  The doPost() method is called by our container upon reception of a SOAP
     *  request. This method implements our HTTP specific handling. The sequence
     *  should be
     *  <ol>
     *  <li>read the HTTP headers and HTTP body</li>
     *  <li>construct the SOAP message</li>
     *  <li>call doSOAPHandling to do all the rest</li>
     *  <li>get the returned SOAP message and send all the HTTP stuff</li>
     *  <li>and any abnormal processing results in 500 and an explanation.</li>
     *  </ol>
     *
     *  @param  requestWrapped  wrapped request
     *  @param  responseWrapped wrapped response
     */
    public void doPost(HttpServletRequest requestWrapped, HttpServletResponse responseWrapped)
        throws ServletException, IOException
    {
        final String METHOD = "doPost()";
        try
        {
            // In the beginning ...
            //
            LOCATION.entering(METHOD);

            // ************ Phase 1 get the SOAP API and HTTP Data *************

            // The SOAP message factory is created lazily on the first request,
            // guarded by a lock on this servlet instance.
            //
            if ( _soapMessageFactory == null )
            {
                synchronized (this)
                {
                    // The second check inside the lock stops two threads that both saw null from
                    // each creating a factory. The field is not volatile, so this pattern relies
                    // on the lock for correct publication.
                    if ( _soapMessageFactory == null )
                    {
                        // Use the class loader of this class as context class loader
                        // while creating the factory and put the old one back afterwards.
                        //
                        ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
                        try
                        {
                            // MessageFactory.newInstance looks up its implementation through the
                            // context class loader. Swapping in this class's loader makes it use
                            // the provider bundled with this application.
                            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
                            _soapMessageFactory = MessageFactory.newInstance();
                        }
                        finally
                        {
                            // The old loader is put back in finally so a failed lookup does not
                            // leave the container thread with the wrong loader.
                            Thread.currentThread().setContextClassLoader(oldContextClassLoader);
                        }
                    }
                } // end of synchronized
            } // end of lazy instantiation

            // First of all we construct the MIME headers from
            // the HttpServletRequest. Then we create the SOAP Message.
            //
            MimeHeaders mimeHeaders = new MimeHeaders();

            {
                Enumeration headerNames  = requestWrapped.getHeaderNames();

                while (headerNames.hasMoreElements())
                {
                    String headerName  = (String) headerNames.nextElement();
                    // getHeader returns only the first value of a repeated header, so any extra
                    // values of the same name are dropped.
                    String headerValue = requestWrapped. getHeader(headerName);
                    LOCATION.debugT("Read HTTP header \"{0}\" with value \"{1}\"", new Object[]{headerName, headerValue});
                    mimeHeaders.addHeader(headerName, headerValue);
                }
            }

            // Read the whole HTTP body into an array.
            //
            ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
            byte[]                rawBuffer    = new byte[1024];
            InputStream           httpStream   = requestWrapped.getInputStream();

            int num = 0;
            // The whole body is buffered with no size limit before parsing, so memory use grows
            // with the request size.
            while ((num = httpStream.read(rawBuffer)) != -1)
            {
                outputBuffer.write(rawBuffer, 0, num);
            }
            byte[] httpDataBytes = outputBuffer.toByteArray();

            // log request
            //
            if (LOCATION.beDebug(LoggingCategories.TRACE_HEXDUMP))
            {
                LOCATION.debugT(LoggingCategories.TRACE_HEXDUMP, METHOD, "Received:\n{0}\n",
                   new Object [] {LogUtil.hexDump(httpDataBytes)});
            }

            SOAPMessage soapRequest;
            try
            {
                // A body that cannot be parsed is wrapped as a caller error, because the fault
                // lies with the client, not the server.
                soapRequest = _soapMessageFactory.createMessage(mimeHeaders, new ByteArrayInputStream(httpDataBytes));
            }
            catch (Exception ourCause)
            {
                throw new SAMLServiceCallerException(ourCause);
            }

            // ************  This was the first phase 1 get the SOAP API and HTTP Data ***********

            String serverID = requestWrapped.getServerName() + ":" + requestWrapped.getServerPort();

            // ************* Phase 2 do the business ********************

            SOAPMessage soapResponse = doSOAPHandling(soapRequest, serverID, requestWrapped.getRemoteUser(), requestWrapped.isSecure());

            // ********************  This was Phase 2 do the business *******************

            // ********************  Phase 3 SOAP Response to HTTP *********************

            if (soapResponse.saveRequired())
            {
                // saveChanges brings the MIME headers, such as Content-Type, up to date with the
                // content. It must run before the headers are copied below.
                soapResponse.saveChanges();
            }

            // Construct those HTTP Headers
            //
            MimeHeaders mimeHeadersResponse     = soapResponse.getMimeHeaders();
            Iterator    mimeHeadersResponseIter = mimeHeadersResponse.getAllHeaders();
            while ( mimeHeadersResponseIter.hasNext() )
            {
                MimeHeader mHeader      = (MimeHeader) mimeHeadersResponseIter.next();
                String     headerName  = mHeader.getName();
                String     headerValue = mHeader.getValue();
                LOCATION.debugT("Setting HTTP header \"{0}\" with value \"{1}\"", new Object[]{headerName, headerValue});
                responseWrapped.setHeader(headerName, headerValue);
            }

            // The status code is OK, but for SOAP Faults we
            // use the code 500.
            //
            if ( ! soapResponse.getSOAPPart().getEnvelope().getBody().hasFault() )
            {
                responseWrapped.setStatus(HttpServletResponse.SC_OK);
            }
            else
            {
                // A SOAP 1.1 fault response is sent with HTTP 500, including faults caused by the
                // client.
                responseWrapped.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }

            if (LOCATION.beDebug(LoggingCategories.TRACE_HEXDUMP))
            {
                ByteArrayOutputStream responseBytesBuffer = new ByteArrayOutputStream();
                // For the dump the message is written a separate time to a buffer, so the output
                // stream itself is written only once.
                soapResponse.writeTo(responseBytesBuffer);
                LOCATION.debugT(LoggingCategories.TRACE_HEXDUMP, METHOD, "Sending:\n{0}\n",
                    new Object [] {LogUtil.hexDump(responseBytesBuffer.toByteArray())});
            }
            OutputStream outputStream = responseWrapped.getOutputStream();
            soapResponse.writeTo(outputStream);
            outputStream.flush();

            // ********************  This was Phase 3 SOAP Response to HTTP ********************

        } // end of big try
        catch (Exception t)
        {
            SAMLServiceException top = new SAMLServiceException(t);
            String probs = top.logIDException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    LoggingCategories.SAML_PROCESSING, LOCATION, METHOD);
            LOCATION.debugT("sendError({0}, {1})", new Object[]{ new Integer(HttpServletResponse.SC_INTERNAL_SERVER_ERROR), probs} );
            // Only failures outside doSOAPHandling reach this point, such as an unparsable body or
            // an I/O error. Those get a plain HTTP error page instead of a SOAP fault.
            responseWrapped.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, probs);
        }
        finally
        {
            LOCATION.exiting();
        }
    }

    //* * * * * * * * * * * * * * doSOAPHandling() * * * * * * * * * * * * * *

    /**
     *  doSOAPHandling() implements the SOAP compatible behaviour.
     *  At the moment SOAP Header are not treated.
     *  We get a SOAPMessage containing a SOAP Request and have
     *  to answer this message. The only correct output of this method is a valid
     *  SOAP Response Message (or a SOAP Fault).
     *
     *  @param  requestSOAPMessage  the SOAP request Message
     *  @param  ourServerID         Name + Port
     *  @param  samlRequestor       the remote user of the HTTP request
     *  @param  samlIsSSL           whether the request came over a secure channel
     *
     *  @return SOAPMessage         the SOAP response
     *
     */
    private SOAPMessage doSOAPHandling(SOAPMessage requestSOAPMessage, String ourServerID, String samlRequestor, boolean samlIsSSL)
        throws Exception
    {
        final String METHOD = "doSOAPHandling()";

        try
        {

            LOCATION.entering(METHOD, new Object [] {ourServerID, samlRequestor, new Boolean(samlIsSSL) });
            if (LOCATION.beDebug ())
            {
                LOCATION.debugT(METHOD, "Incoming SOAPMessage:\n{0}\n",
                                new Object[] {
                                LogUtil.dumpXML((org.w3c.dom.Element) requestSOAPMessage.getSOAPPart().getEnvelope())}
                                );
            }

            // The response to our SOAP request. We must ensure that in case of
            // failures we create a useful SOAP:Fault body element,
            //
            SOAPMessage responseSOAPMessage;
            try
            {
                // OK, we have an input SOAP message and shall create an output SOAP message. The Body
                // of the input SOAP document is what we actually process.
                //
                // Additional elements (mime parts for example) in the input are ignored.
                //
                SOAPBody requestSOAPBody = requestSOAPMessage.getSOAPPart().getEnvelope().getBody();

                // Identify which body element really is the content
                // we are looking for
                //
                Iterator requestIter = requestSOAPBody.getChildElements();


                // We need to implement the following rule:
                // 1) There must be exactly one saml request in the body
                // 2) this saml request must have the namespace and element name as follows
                //    urn:oasis:names:tc:SAML:1.0:protocol
                //    Request
                //
                SOAPElement samlRequestElement = null;
                // Children that are not elements, such as text or whitespace, are skipped. Every
                // element child must be a SAML 1.0 protocol Request, and there must be exactly
                // one.
                while (requestIter.hasNext())
                {
                    Object bodyChildObject = requestIter.next();

                    if ( bodyChildObject instanceof SOAPElement )
                    {
                         SOAPElement requestElement = (SOAPElement) bodyChildObject;

                         String nspace = requestElement.getElementName().getURI();
                         String theSAMLMessage = requestElement.getElementName().getLocalName();
                         if (!"urn:oasis:names:tc:SAML:1.0:protocol".equals(nspace) ||
                                 !"Request".equals(theSAMLMessage))
                         {
                             // A foreign element is rejected even if a valid Request sits next to
                             // it.
                             throw new SAMLServiceCallerException(SAMLServiceMessage.ID0025_SOAP_WRONG_BODY_ELEMENT.create(nspace, theSAMLMessage,"Request"), null);
                         }

                         if (samlRequestElement == null)
                         {
                             samlRequestElement = requestElement;
                         }
                         else
                         {
                             throw new SAMLServiceCallerException(SAMLServiceMessage.ID0024_SOAP_NUMBER_BODY_ELEMENTS.create("Request"), null);
                         }
                    }
                }

                if (samlRequestElement == null)
                {
                    throw new SAMLServiceCallerException(SAMLServiceMessage.ID0052_SOAP_NO_BODY.create("Request"), null);
                }

                // OK, we have successfully found our SAMLRequest element

                // We now create a new envelope and add our response
                //
                responseSOAPMessage  = _soapMessageFactory.createMessage();
                SOAPBody responseSOAPBody = responseSOAPMessage.getSOAPPart().getEnvelope().getBody();

                // ************** The Biz is done in the following line, the rest is standard SOAP ***************************

                doSAMLHandling(samlRequestElement, responseSOAPBody, ourServerID, samlRequestor, samlIsSSL);

                // ************** The Biz is done in the last line, the rest is standard SOAP ********************************

                if (LOCATION.beDebug())
                {
                    LOCATION.debugT(METHOD, "Returning SOAPMessage:\n{0}\n",
                        new Object[] {
                        LogUtil.dumpXML((org.w3c.dom.Element) responseSOAPMessage.getSOAPPart().getEnvelope())}
                        );
                }

            } // end of big try
            catch (Exception t)
            {
                // Any failure while building the response is turned into a SOAP fault, so the
                // caller always receives a SOAP message. This includes failures in doSAMLHandling,
                // even though it normally reports SAML errors through a Status.
                responseSOAPMessage = _soapMessageFactory.createMessage();
                SOAPBody responseSOAPBody = responseSOAPMessage.getSOAPPart().getEnvelope().getBody();
                SOAPFault soapFault = responseSOAPBody.addFault();
                SAMLServiceException top = new SAMLServiceException(t);
                String probs = top.logIDException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, LoggingCategories.SAML_PROCESSING, LOCATION, METHOD);

                // Caller errors become Client faults with the logged text in a detail entry. All
                // other errors become Server faults with the text as the fault string.
                if (t instanceof SAMLServiceCallerException)
                {
                    soapFault.setFaultCode        ("SOAP-ENV:Client");
                    soapFault.setFaultString      ("Client side error. See Detail element.");
                    Detail faultDetail = soapFault.addDetail();
                    Name sapDetailName = responseSOAPMessage.getSOAPPart().getEnvelope().createName("ErrorDescription", "sap", "urn:com.sap.security.saml");
                    DetailEntry errorDescription = faultDetail.addDetailEntry(sapDetailName);
                    errorDescription.addTextNode(probs);
                }
                else
                {
                    soapFault.setFaultCode        ("SOAP-ENV:Server");
                    soapFault.setFaultString      (probs);
                }
            }

            return responseSOAPMessage;
        } // end of final catch
        catch (Exception ourCause)
        {
            LogUtil.exitMethodWithException(LOCATION, METHOD, ourCause);
            // Only failures while building the fault itself get this far. doPost then handles them
            // with a plain HTTP 500.
            throw ourCause;
        }
        finally
        {
            LOCATION.exiting();
        }
    }

    // This is the SAML business of the doPost
    //
    private void doSAMLHandling(SOAPElement samlRequestElement, SOAPBody samlResposeSOAPBody, String ourServerID, String samlRequestor, boolean samlIsSSL)
        throws Exception
    {
        final String METHOD = "doSAMLHandling()";

        StatusCode       topStatusCode;
        Status           soapStatus;

        // now we need the info from our partner: What is the SAMLVersion 
        // and what is the identification of the request ...
        //
        int requestMajorVersion = 1;
        // These defaults of 1.0 are echoed in the Response when the request cannot be parsed, so a
        // fault response still carries a version.
        int requestMinorVersion = 0;
        String requestIdentifier = null; 

        // The Assertions which this SAMLRequest will return
        //
        LinkedList assertions = new LinkedList();

        try
        {
            LOCATION.entering(METHOD);

            // On the first call create the SAML Factory.
            //
            if ( _samlFactory == null )
            {
                synchronized (this)
                {
                    if ( _samlFactory == null )
                    {
                        _samlFactory = SAMLFactory.getInstance();
                    }
                }
            }

            try
            {

                Request  samlRequest;
                try
                {
                    samlRequest = _samlFactory.newRequest((org.w3c.dom.Element) samlRequestElement);
                    samlRequest.validate();
                }
                catch (Exception ourCause)
                {
                    // A parse or validation failure is marked as a caller error, which later maps
                    // to the Requester status.
                    throw new SAMLServiceCallerException(ourCause);
                }

                // ------------ Only supported SAML Version are 1.0 and compatible 1.1 ------------

                requestIdentifier = samlRequest.getRequestID();


                requestMajorVersion = samlRequest.getMajorVersion();
                requestMinorVersion = samlRequest.getMinorVersion();

                // Only versions 1.0 and 1.1 are accepted. For example, 1.2 or 2.0 gives
                // VersionMismatch, and that Response echoes the rejected version numbers.
                if ( (requestMajorVersion != 1) || ((requestMinorVersion != 0) && (requestMinorVersion != 1)) )
                {
                    throw new SAMLServiceVersionException(SAMLServiceMessage.ID0027_VERSION_MISMATCH.create("samlp:Request",
                                                                                                      new Integer(requestMajorVersion),
                                                                                                      new Integer(requestMinorVersion)),
                                                          null);
                }

                // ------------ What does our partner want, what can we do? They call us and we act ------------

                // This is the responder method, get the service and ask our backend
                //
                com.sap.security.api.saml.service.SAMLService samlBackend;
                try
                {
                    Context ctx = new InitialContext();
                    // Any lookup failure is turned into null, so every failure ends in the same
                    // service-lookup error below.
                    samlBackend = (com.sap.security.api.saml.service.SAMLService) ctx.lookup("tc~sec~saml~service");
                }
                catch (Exception normalCase)
                {
                    samlBackend = null;
                }

                // No backend, no work
                //
                if (samlBackend == null)
                {
                    // A missing backend is a server-side problem, so it maps to the Responder
                    // status and not to Requester.
                    throw new SAMLServiceException(SAMLServiceMessage.ID0039_SAML_SERVICE_LOOKUP.create(), null);
                }

                // We currently only know Artifact Queries
                //
                Iterator iter = samlRequest.getAssertionArtifactIterator();

                // At the moment we only do artifact queries. Once there are more orders of our partner we
                // must carefully ensure that the status is a global reference to the
                // error and that every order has its own status.
                //
                while ( iter.hasNext() )
                {
                    String artifact          = (String) iter.next();
                    // This is the responder method, do the work.
                    //
                    Assertion  samlAssertion = samlBackend.artifactQuery(artifact, samlIsSSL, samlRequestor);

                    assertions.add(samlAssertion);
                }

                topStatusCode = _samlFactory.newStatusCode(new QName("Success", "urn:oasis:names:tc:SAML:1.0:protocol", "samlp"), null);
                soapStatus    = _samlFactory.newStatus(topStatusCode, null, null);

            } // end of inner big try
            catch (Exception t)
            {
                // A failed request must carry no assertions at all, even those gathered before the
                // failure.
                assertions.clear(); // Just in case
                SAMLServiceException top = new SAMLServiceException(t);
                String probs = top.logIDException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, LoggingCategories.SAML_PROCESSING, LOCATION, METHOD);
                // SAMLServiceVersionException extends the caller exception, so it has to be tested
                // first. Otherwise a version mismatch would be reported as Requester.
                if (t instanceof SAMLServiceVersionException)
                {
                    topStatusCode = _samlFactory.newStatusCode(new QName("VersionMismatch", "urn:oasis:names:tc:SAML:1.0:protocol", "samlp"), null);
                } else if (t instanceof SAMLServiceCallerException) {
                    topStatusCode = _samlFactory.newStatusCode(new QName("Requester",       "urn:oasis:names:tc:SAML:1.0:protocol", "samlp"), null);
                } else {
                    topStatusCode = _samlFactory.newStatusCode(new QName("Responder",       "urn:oasis:names:tc:SAML:1.0:protocol", "samlp"), null);
                }
                soapStatus    = _samlFactory.newStatus(topStatusCode, probs, null);
            }

            // The response ID is derived from the host:port string passed in from doPost.
            String responseIdentifier = IDGenerator.generateID(ourServerID);

            // Build the SAML response
            //
            AnyURI address          = null;

            // A request that could not be parsed has no ID, so the literal "Indeterminable" is
            // used for InResponseTo.
            Response  samlResponse  = _samlFactory.newResponse(responseIdentifier,
                                            (requestIdentifier != null ? requestIdentifier : "Indeterminable"),
                                                requestMajorVersion, requestMinorVersion,
                                                    new Date(), soapStatus, address, null);

            
            // add all assertions which have been created before .. if there is an exception
            // the list is cleared! .. this is required because there may be more than
            // one request desired in artifact query
            //
            Iterator assi = assertions.iterator();
            while ( assi.hasNext()) {
               Assertion  samlAssertion = (Assertion) assi.next();
               samlResponse.addAssertion(samlAssertion);
            }

            // And give it back to the SAMLService call
            //
            samlResponse.validate();

            // Create the new SOAPBody content
            //
            _samlFactory.marshal(samlResponse, (org.w3c.dom.Node) samlResposeSOAPBody);

        }
        catch (Exception ourCause)
        {
            LogUtil.exitMethodWithException(LOCATION, METHOD, ourCause);
            throw ourCause;
        }
        finally
        {
            LOCATION.exiting();
        }
    }

    /** Support method to access the Class associated with a named class.
     *
     * @param className  of the class to find
     *
     * @return a class object associated with the named class
     */
    static Class classForName (String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException li)
        {
                // Turned into an Error so that it can be used in a static initializer without a
                // checked exception.
                throw new NoClassDefFoundError(li.getMessage());
        }
    }

    /**
     * A caller error that is marked as a version problem so the status mapping can select
     * VersionMismatch instead of Requester.
     */
    private static class SAMLServiceVersionException extends SAMLServiceCallerException
    {
        static final long serialVersionUID = 8102761432654174456L;


        public SAMLServiceVersionException(IDMessage pubSymMsg, Throwable cause)
        {
            super(pubSymMsg, cause);
        }



        public SAMLServiceVersionException(Throwable cause)
        {
            super(cause);
        }



    }


}
