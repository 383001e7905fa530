/*
 * Carries SAML 2.0 protocol messages over SOAP 1.1 on HTTP, in both directions. Outgoing XML is
 * wrapped by plain string concatenation in createSOAPEnvelope. It is then either POSTed through an
 * HttpURLConnection by sendSOAPRequest or written to a servlet response as a success or a fault.
 * Incoming bytes are read under a size cap, parsed to DOM and checked for Envelope and Body, and
 * also for a Fault when a reply is expected; the first recognised SAML protocol element in the
 * body is built by SAML2ProtocolFactory and parsed. A second, package-level path does the same
 * through the SAAJ API: extractMimeHeaders and extractSOAPEnvelope build a SOAPEnvelope, and
 * extractSOAPBodyAsSAMLProtocolToken reads it; all members are static, no state is kept between
 * calls, and limits and timeouts come from SAML2Configuration.
 */
package com.sap.security.saml2.lib.bindings;

import com.sap.security.saml2.lib.common.SAML2Configuration;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.common.exceptions.SAML2SOAPFaultException;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2RequestBase;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SAML 2.0 SOAP/HTTP binding implementation.
 * 
 */
public class SOAPHTTPBinding {

	/**
	 * HTTP header name: [rfc2616] Content-Type.
	 */
	public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";

	/**
	 * HTTP header name: [rfc2616] Cache-Control.
	 */
	public static final String HTTP_HEADER_CACHE_CONTROL = "Cache-Control";

	/**
	 * HTTP header name: [rfc2616] Pragma.
	 */
	public static final String HTTP_HEADER_PRAGMA = "Pragma";

	/**
	 * HTTP header value: [rfc2616] no-cache.
	 */
	public static final String HTTP_HEADER_VALUE_NO_CACHE = "no-cache";

	/**
	 * HTTP header value: [rfc2616] no-cache, no-store.
	 */
	public static final String HTTP_HEADER_VALUE_NO_CACHE_NO_STORE = "no-cache, no-store";

	/**
	 * HTTP header value: [rfc2616]
	 * "no-cache, no-store, must-revalidate, private".
	 */
	public static final String HTTP_HEADER_VALUE_NO_CACHE_NO_STORE_MUST_REVALIDATE_PRIVATE = "no-cache, no-store, must-revalidate, private";

	/**
	 * HTTP header name: [rfc2616] Connection.
	 */
	public static final String HTTP_HEADER_CONNECTION = "Connection";

	/**
	 * HTTP header value: [rfc2616] Keep-Alive.
	 */
	public static final String HTTP_HEADER_VALUE_KEEP_ALIVE = "Keep-Alive";

	/**
	 * MIME type of SOAP messages: [rfc3902] text/xml.
	 */
	public static final String SOAP_MIME_TYPE = "text/xml";

	/**
	 * Content-Type header value of SOAP messages: [rfc3902] "text/xml;
	 * charset=utf-8".
	 */
	public static final String SOAP_MIME_TYPE_WITH_CHARSET_PARAMETER = "text/xml; charset=utf-8";

	/**
	 * Character encoding used in the content type: [rfc2616] utf-8.
	 */
	public static final String SOAP_CHARSET_PARAMETER = "utf-8";

	/**
	 * SOAP fault code value: [SOAP1.1] Client.
	 */
	public static final String SOAP_FAULT_CODE_CLIENT = "Client";

	/**
	 * SOAP fault code value: [SOAP1.1] Server.
	 */
	public static final String SOAP_FAULT_CODE_SERVER = "Server";

	/**
	 * SOAPAction HTTP request header sent with SAML SOAP requests.
	 */
	private static final String SOAP_ACTION_HEADER = "SOAPAction";
	/**
	 * Fixed value sent in the SOAPAction request header by sendSOAPRequest; it is never checked on
	 * received messages.
	 */
	private static final String SOAP_ACTION_VALUE = "http://www.oasis-open.org/committees/security";

	// element local names used during parsing
	private static final String LOCAL_NAME_ENVELOPE = "Envelope";
	private static final String LOCAL_NAME_BODY = "Body";
	private static final String LOCAL_NAME_FAULT = "Fault";
	/**
	 * These local names are matched together with the envelope namespace, but faultcode and
	 * faultstring are also looked up without a namespace as a fallback.
	 */
	private static final String LOCAL_NAME_FAULT_CODE = "faultcode";
	private static final String LOCAL_NAME_FAULT_STRING = "faultstring";
	/**
	 * SOAP 1.1 envelope namespace; it is written into every outgoing envelope and required of the
	 * root element of every message parsed from a stream.
	 */
	private static final String NAMESPACE_SOAP_ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";

	// the SOAP envelope (this implementation currently does not support other
	// SOAP versions than 1.1)
	private static final String SOAP_ENVELOPE_BEGINING = "<soap-env:Envelope xmlns:soap-env=\""
			+ NAMESPACE_SOAP_ENVELOPE + "\">\n";
	/**
	 * The envelope, header and body fragments are joined by createSOAPEnvelope; their newlines
	 * only lay out the text and carry no meaning for the receiver.
	 */
	private static final String SOAP_ENVELOPE_ENDING = "</soap-env:Envelope>";

	private static final String SOAP_HEADER_BEGINING = "<soap-env:Header>\n";
	private static final String SOAP_HEADER_ENDING = "\n</soap-env:Header>\n";

	private static final String SOAP_BODY_BEGINING = "<soap-env:Body>\n";
	private static final String SOAP_BODY_ENDING = "\n</soap-env:Body>\n";

	/**
	 * The fault code text is appended directly after the soap-env: prefix, so a code of Client
	 * yields soap-env:Client in the written fault.
	 */
	private static final String SOAP_FAULT_AND_FAULTCODE_BEGINING = "<soap-env:Fault><soap-env:faultcode>soap-env:";
	private static final String SOAP_FAULTCODE_ENDING_AND_FAULTSTRING_BEGINNING = "</soap-env:faultcode><soap-env:faultstring>";
	private static final String SOAP_FAULTSTRING_AND_FAULT_ENDING = "</soap-env:faultstring></soap-env:Fault>";

	/**
	 * Charset for every conversion between strings and bytes here: the outgoing request body, the
	 * Content-Length count, and the decoding of received and error bytes.
	 */
	private static final String ENCODING = "UTF-8";

	/**
	 * Debug output includes full message text, so most logging calls are guarded by beDebug or
	 * beWarning and the strings are only built when that level is enabled.
	 */
	private static final Location LOCATION = Location.getLocation(SOAPHTTPBinding.class);

	/**
	 * Extracts a SAML request from the request.
	 * 
	 * @param request
	 *            The HTTP Servlet request containing the SOAP message.
	 * @return The SAML request.
	 * @throws SAML2Exception
	 *             In case of any error.
	 */
	public static SAML2RequestBase extractSAMLRequest(
			HttpServletRequest request) throws SAML2Exception {

		// The raw body is read with checkForFault false, because an incoming request is not
		// expected to be a fault; any failure, including the size limit or a parse error, is
		// rewrapped with one message.
		SAML2ProtocolToken samlToken;
		try {
			InputStream input = request.getInputStream();
			samlToken = extractSAML2ProtocolToken(input, false);
		} catch (Exception e) {
			throw new SAML2Exception("Failed to extract SAML request", e);
		}

		// A message that parses but is a response type, such as a LogoutResponse, fails this check
		// and is rejected with the token's text in the message.
		if (samlToken instanceof SAML2RequestBase) {
			return (SAML2RequestBase) samlToken;
		}

		throw new SAML2Exception("Received invalid request: " + samlToken);
	}

	/**
	 * Sends a SAML request using a connection to a URL, and retrieves the
	 * response.
	 * 
	 * @param connection
	 *            The URL connection.
	 * @param samlRequest
	 *            The SAML request as an XML string.
	 * @return The SAML response.
	 * @throws SAML2SOAPFaultException
	 *             In case the response contained a SOAP fault.
	 * @throws SAML2Exception
	 *             In case of any other error.
	 */
	public static SAML2ResponseBase sendSOAPRequest(
			HttpURLConnection connection, String samlRequest)
			throws SAML2SOAPFaultException, SAML2Exception {

		InputStream input;

		// Configures a one-shot POST: output enabled for the envelope, input for the reply, caches
		// off, and headers for UTF-8 XML, the SOAPAction and keep-alive. All these setters must
		// run before getOutputStream opens the connection.
		try {
			connection.setAllowUserInteraction(false);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty(HTTP_HEADER_CONTENT_TYPE,
					SOAP_MIME_TYPE_WITH_CHARSET_PARAMETER);
			connection.setRequestProperty(SOAP_ACTION_HEADER,
					SOAP_ACTION_VALUE);
			connection.setRequestProperty(HTTP_HEADER_CONNECTION,
					HTTP_HEADER_VALUE_KEEP_ALIVE);

			// set connection timeouts
			connection.setConnectTimeout(SAML2Configuration.getInstance()
					.getConnectTimeoutForBackChannelsInMillis());
			// Both timeouts come from configuration; under HttpURLConnection rules a value of 0
			// means waiting without limit.
			connection.setReadTimeout(SAML2Configuration.getInstance()
					.getReadTimeoutForBackChannelsInMillis());

			// create the soap envelope
			String soapEnvelope = createSOAPEnvelope(samlRequest);

			if (LOCATION.beDebug()) {
				LOCATION.debugT("Created SOAP envelope: " + soapEnvelope);
			}

			BufferedOutputStream out = new BufferedOutputStream(connection
					.getOutputStream());
			// The body is encoded as UTF-8 to match the charset declared in Content-Type, and
			// closing the stream completes the request before the reply is read.
			out.write(soapEnvelope.getBytes(ENCODING));
			out.flush();
			out.close();

			// Gives input a definite assignment so the finally block below may read it; the next
			// try can fail before input is set, and without this line the code would not compile.
			input = null;
		} catch (Exception e) {
			throw new SAML2Exception("Failed to send SOAP envelope", e);
		}

		// read the response
		SAML2ProtocolToken samlToken;
		try {
			// For an HTTP error status HttpURLConnection throws IOException here, which leads to
			// readErrorDetails so that the status code and error body end up in the exception.
			input = connection.getInputStream();

			if (LOCATION.beDebug()) {
				LOCATION.debugT("Headers of the received HTTP response: {0}",
						new Object[] { connection.getHeaderFields() });
			}

			// true makes the parser throw SAML2SOAPFaultException when the body holds a Fault,
			// instead of searching it for a SAML element.
			samlToken = extractSAML2ProtocolToken(input,
					true);
		} catch (IOException e) {

			String errorDetails = readErrorDetails(connection);
			throw new SAML2Exception("Could not read the SOAP message. Error details: " + errorDetails, e);
		} 
		catch (SAML2SOAPFaultException e) {
			// Rethrown unchanged so the caller can tell a SOAP fault from other failures; the
			// general catch below would otherwise wrap it.
			throw e;
		}
		catch (Exception e) {
			throw new SAML2Exception(
					"Could not handle the response as SOAP message", e);
		} finally {
			// Closes the reply stream on every path, including the fault and error paths.
			closeInputStream(input);
		}

		// A request-type token in the reply, such as an AuthnRequest, is rejected here.
		if (samlToken instanceof SAML2ResponseBase) {
			return (SAML2ResponseBase) samlToken;
		}

		throw new SAML2Exception(
				"Received invalid response: " + samlToken);
	}

	/**
	 * Builds a diagnostic string from a failed connection, e.g. "response code: 500; response:
	 * <body text>". responseCode stays -1 when the status cannot be read, and the body part stays
	 * empty when there is no error stream; IOExceptions are only traced, so they never leave this
	 * method.
	 */
	private static String readErrorDetails(HttpURLConnection connection) {
		int responseCode = -1;
		ByteArrayOutputStream errorResponse = new ByteArrayOutputStream();
		InputStream errorStream = null;

		try {
			responseCode = connection.getResponseCode();
			
			errorStream = connection.getErrorStream();
	
			if (errorStream != null) {
				int ret = 0;
				byte[] buf = new byte[1024];
				// Copies the whole error stream in 1 KB chunks until read returns -1.
				while ((ret = errorStream.read(buf)) != -1) {
					errorResponse.write(buf, 0, ret);
				}
			}
		} catch (IOException ex) {
			if (LOCATION.beWarning()) {
				LOCATION.traceThrowableT(Severity.WARNING,
						"Could not read the http connection error stream", ex);
			}
		} finally {
			closeInputStream(errorStream);
		}
		
		StringBuilder result = new StringBuilder();
		result.append("response code: ")
				.append(responseCode);
		result.append("; response: ");
		
		try {
			// Decodes the collected bytes as UTF-8; the platform-charset fallback is only reached
			// if UTF-8 is reported as unsupported.
			result.append(errorResponse.toString(ENCODING));
		} catch (UnsupportedEncodingException e) {
			result.append(errorResponse.toString());
		}
		
		return result.toString();
	}

	/**
	 * Closes a stream that may be null and logs instead of throwing, so a close failure cannot
	 * replace the exception already leaving the caller's try block.
	 */
	private static void closeInputStream(InputStream input) {
		try {
			if (input != null) {
				input.close();
			}
		} catch (Exception e) {
			if (LOCATION.beWarning()) {
				LOCATION.traceThrowableT(Severity.WARNING,
						"Could not close the response stream", e);
			}
		}
	}

	/**
	 * Writes successful SAML response as SOAP message.
	 * 
	 * @param httpResponse
	 *            The HTTP response.
	 * @param samlResponse
	 *            The SAML response as an XML string.
	 * @throws SAML2Exception
	 *             In case of any error.
	 */
	public static void writeSuccessfulSOAPResponse(
			HttpServletResponse httpResponse, String samlResponse)
			throws SAML2Exception {

		// Wraps the SAML XML in an envelope and answers with status 200 and non-cacheable
		// text/xml.
		try {
			String soapEnvelope = createSOAPEnvelope(samlResponse);

			if (LOCATION.beDebug()) {
				LOCATION.debugT("Created successful SOAP envelope: "
						+ soapEnvelope);
			}

			// write the response
			httpResponse.setStatus(HttpServletResponse.SC_OK);

			httpResponse.setContentType(SOAP_MIME_TYPE);

			httpResponse.setCharacterEncoding(SOAP_CHARSET_PARAMETER); // equivalent
																	   // of
																	   //"utf-8"
			httpResponse.setHeader(HTTP_HEADER_CACHE_CONTROL,
					HTTP_HEADER_VALUE_NO_CACHE_NO_STORE_MUST_REVALIDATE_PRIVATE);
			httpResponse.setHeader(HTTP_HEADER_PRAGMA, HTTP_HEADER_VALUE_NO_CACHE);

			// content length in bytes of the encoded envelope
			httpResponse.setContentLength(soapEnvelope.getBytes(ENCODING).length);

			// The charset is set before getWriter, as the servlet API requires for the writer to
			// encode in UTF-8, so the written bytes match the Content-Length above. Example: each
			// é is one char but two UTF-8 bytes, which is why the byte count is used rather than
			// length().
			PrintWriter writer = httpResponse.getWriter();

			writer.write(soapEnvelope);
		} catch (Exception e) {
			throw new SAML2Exception("Failed to write SOAP envelope", e);
		}

	}

	/**
	 * Writes unsuccessful SAML response as SOAP message. This creates SOAP
	 * fault and faultstring elements.
	 * 
	 * @param httpResponse
	 *            The HTTP response.
	 * @param faultCode
	 *            The SOAP fault code; if <code>null</code> or empty, "Server"
	 *            is used.
	 * @param faultDescription
	 *            The SOAP fault description; if <code>null</code> or empty, a
	 *            default description is used.
	 * @throws SAML2Exception
	 *             In case of any error.
	 */
	public static void writeFaultSOAPResponse(HttpServletResponse httpResponse,
			String faultCode, String faultDescription) throws SAML2Exception {

		// Builds the fault body by hand instead of through SAAJ, then uses the same envelope
		// wrapping and headers as the success path, but with status 500.
		try {
			StringBuilder builder = new StringBuilder(100);

			builder.append(SOAP_FAULT_AND_FAULTCODE_BEGINING);

			// A null or empty code becomes Server and is written as soap-env:Server; a caller
			// passing Client gets soap-env:Client.
			if (faultCode == null || faultCode.length() < 1) {
				faultCode = SOAP_FAULT_CODE_SERVER;
			}

			if (faultDescription == null || faultDescription.length() < 1) {
				faultDescription = "Unexcpected error";
			}

			// Both values are escaped because they become element text. Example: "a<b" becomes
			// "a&lt;b".
			builder.append(escapeXml(faultCode));
			builder
					.append(SOAP_FAULTCODE_ENDING_AND_FAULTSTRING_BEGINNING);
			builder.append(escapeXml(faultDescription));
			builder.append(SOAP_FAULTSTRING_AND_FAULT_ENDING);

			String fault = builder.toString();

			// The fault markup is passed as body content, so createSOAPEnvelope wraps it exactly
			// as it wraps a SAML response.
			String soapEnvelope = createSOAPEnvelope(fault);

			if (LOCATION.beDebug()) {
				LOCATION.debugT("Created fault SOAP envelope: " + soapEnvelope);
			}

			// write the response
			httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			httpResponse.setContentType(SOAP_MIME_TYPE);
			httpResponse.setCharacterEncoding(SOAP_CHARSET_PARAMETER); // equivalent
																	   // of
																	   //"utf-8"
			httpResponse.setHeader(HTTP_HEADER_CACHE_CONTROL,
					HTTP_HEADER_VALUE_NO_CACHE_NO_STORE_MUST_REVALIDATE_PRIVATE);
			httpResponse.setHeader(HTTP_HEADER_PRAGMA, HTTP_HEADER_VALUE_NO_CACHE);
			// content length in bytes of the encoded envelope
			httpResponse.setContentLength(soapEnvelope.getBytes(ENCODING).length);

			PrintWriter writer = httpResponse.getWriter();

			writer.write(soapEnvelope);

		} catch (Exception e) {
			throw new SAML2Exception("Failed to write SOAP fault envelope", e);
		}
	}

	// escapes text placed as element content of the fault
	private static String escapeXml(String text) {
		// Ampersand is replaced first, because replacing it later would turn the & of an inserted
		// &lt; into &amp;lt;. Example: "a&<b" becomes "a&amp;&lt;b". Quotes are left as they are,
		// since this is only applied to element text.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Extracts a SAML protocol object from the SOAP envelope.
	 * 
	 * @param soapEnvelope
	 *            The HTTP message containing the SOAP message.
	 * @param checkForFault
	 *            If <code>true</code>, the method will look for a SOAP fault,
	 *            otherwise it will skip this part.
	 * @return The SAML protocol object.
	 * @throws SAML2Exception
	 *             It the SOAP envelope contains a fault or any other error
	 *             occurred.
	 */
	private static SAML2ProtocolToken extractSAML2ProtocolToken(
			InputStream soapEnvelope, boolean checkForFault)
			throws SAML2Exception, IOException {

		// Reads the whole stream into memory and enforces the configured maximum as it goes. The
		// check runs after each chunk, so it fires on the first read that pushes the total past
		// the limit: with a limit of 2000 and full 1024-byte reads, the second read brings the
		// total to 2048 and throws.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = 0;
		int overallLength = 0;
		int maxContentLength = SAML2Configuration.getInstance()
				.getMaxHTTPContentLength();
		byte[] buffer = new byte[1024];

		while ((n = soapEnvelope.read(buffer)) != -1) {
			out.write(buffer, 0, n);

			overallLength += n;

			if (overallLength > maxContentLength) {
				throw new SAML2Exception(
						"The SOAP message lenght exceed the maximum allowed content length ("
								+ maxContentLength + ")");
			}
		}

		// An empty body is rejected here, with its own message, before any parsing.
		if (out.size() < 1) {
			LOCATION.warningT("Received empty message");
			throw new SAML2Exception(
					"Received empty message instead of SOAP envelope");
		}

		// Bytes are decoded as UTF-8 whatever charset the HTTP headers name, since this method
		// never sees the headers.
		String soapMessage = out.toString(ENCODING);

		if (LOCATION.beDebug()) {
			LOCATION.debugT("Received message: " + soapMessage);
		}
		
		Document doc = SAML2Utils.transformXMLtoDOM(soapMessage);

		Element rootElement = doc.getDocumentElement();

		// The root must be Envelope in the SOAP 1.1 namespace; a SOAP 1.2 envelope or bare SAML
		// XML falls to the final else branch and fails with both names in the message.
		if (LOCAL_NAME_ENVELOPE.equals(rootElement.getLocalName())
				&& NAMESPACE_SOAP_ENVELOPE
						.equals(rootElement.getNamespaceURI())) {
			// Only the first Body child in the envelope namespace is used.
			Element soapBody = SAML2Utils.getFirstChildElementByTagNameNS(rootElement,
					NAMESPACE_SOAP_ENVELOPE, LOCAL_NAME_BODY);

			if (soapBody == null) {
				throw new SAML2Exception(
						"Received SOAP envelope does not have a \"" + LOCAL_NAME_BODY + "\" element");
			}

			// Fault detection runs before the SAML search, so a body holding a Fault is reported
			// as SAML2SOAPFaultException even if it also holds SAML elements.
			if (checkForFault) {
				Element fault = SAML2Utils.getFirstChildElementByTagNameNS(soapBody,
						NAMESPACE_SOAP_ENVELOPE, LOCAL_NAME_FAULT);

				if (fault != null) {
					// Each value is looked up namespaced first and unqualified second; if neither
					// element exists, the value stays null and appears as "null" in the log and
					// exception text.
					String faultCode = null;
					Element faultCodeElement = SAML2Utils.getFirstChildElementByTagNameNS(
							fault, NAMESPACE_SOAP_ENVELOPE,
							LOCAL_NAME_FAULT_CODE);

					if (faultCodeElement == null) {
						// fall back to the unqualified element
						faultCodeElement = SAML2Utils.getFirstChildElementByTagName(
								fault, LOCAL_NAME_FAULT_CODE);
					}

					if (faultCodeElement != null) {
						faultCode = SAML2Utils
								.getElementValueAsChildText(faultCodeElement);
					}

					String faultString = null;
					Element faultStringElement = SAML2Utils
							.getFirstChildElementByTagNameNS(fault,
									NAMESPACE_SOAP_ENVELOPE,
									LOCAL_NAME_FAULT_STRING);

					if (faultStringElement == null) {
						// fall back to the unqualified element
						faultStringElement = SAML2Utils
								.getFirstChildElementByTagName(fault,
										LOCAL_NAME_FAULT_STRING);
					}

					if (faultStringElement != null) {
						faultString = SAML2Utils
								.getElementValueAsChildText(faultStringElement);
					}

					if (LOCATION.beWarning()) {
						LOCATION
								.warningT("Received SOAP fault with faultcode: "
										+ faultCode + "; faultstring: "
										+ faultString + ";");
					}

					// The fault is thrown rather than returned, so the caller sees its code and
					// string only in the exception message.
					throw new SAML2SOAPFaultException(
							"Received SOAP fault with faultcode: " + faultCode
									+ "; faultstring: " + faultString);
				}
			}

			NodeList bodyChildNodes = soapBody.getChildNodes();

			// getChildNodes counts text nodes too, so a Body holding only whitespace passes this
			// check and then fails with the not-found message below.
			if (bodyChildNodes.getLength() < 1) {
				throw new SAML2Exception(
						"Received SOAP envelope with empty \"" + LOCAL_NAME_BODY
								+ "\" element");
			}

			// Elements are tried in document order and the first that maps to a known SAML type
			// wins; unknown elements yield null and are skipped, while a known element that fails
			// to build ends the search with an exception.
			for (int i = 0; i < bodyChildNodes.getLength(); i++) {
				Node node = bodyChildNodes.item(i);

				if (node instanceof Element) {
					SAML2ProtocolToken token = extractSAML2ProtocolToken((Element) node);

					if (token != null) {
						return token;
					}
				}
			}

			throw new SAML2Exception(
					"SAML2 protocol message was not found in the SOAP body");
		} else {
			throw new SAML2Exception(
					"Received message is not SOAP envelope. Expected root element name: "
							+ LOCAL_NAME_ENVELOPE + "and namespace: "
							+ NAMESPACE_SOAP_ENVELOPE
							+ " but found element with name: "
							+ rootElement.getLocalName() + " and namespace: "
							+ rootElement.getNamespaceURI());
		}
	}

	/**
	 * SAAJ counterpart of the DOM parser above, reading an envelope from extractSOAPEnvelope. It
	 * detects a fault through SOAPFault and logs its actor when one is present, but the exception
	 * text carries only the code and string.
	 */
	static SAML2ProtocolToken extractSOAPBodyAsSAMLProtocolToken(
			SOAPEnvelope envelope, boolean checkForFault) throws SAML2Exception {

		SOAPBody body;
		try {
			body = envelope.getBody();
		} catch (SOAPException e) {
			throw new SAML2Exception(
					"Could not extract SOAP Body from the received SOAP envelope",
					e);
		}

		if (checkForFault) {
			SOAPFault fault = body.getFault();

			if (fault != null) {
				String faultCode = fault.getFaultCode();
				String faultString = fault.getFaultString();
				String faultActor = fault.getFaultActor();

				if (LOCATION.beWarning()) {
					LOCATION.warningT("Received SOAP fault with faultcode: "
							+ faultCode + "; faultstring: " + faultString + "; "
							+ (faultActor != null ? faultActor : ""));
				}

				throw new SAML2SOAPFaultException(
						"Received SOAP fault with faultcode: " + faultCode
								+ "; faultstring: " + faultString);
			}
		}

		// getChildElements also yields text nodes, so only Element instances are passed on.
		Iterator soapBodyElements = body.getChildElements();

		while (soapBodyElements.hasNext()) {
			Object obj = soapBodyElements.next();

			if (obj instanceof Element) {
				SAML2ProtocolToken token = extractSAML2ProtocolToken((Element) obj);

				if (token != null) {
					return token;
				}
			}
		}

		throw new SAML2Exception(
				"SAML2 protocol message was not found in the SOAP body");
	}

	/**
	 * Maps an element in the SAML 2.0 protocol namespace to a factory call by its local name.
	 * Eight names are recognised; anything else, including elements in other namespaces, returns
	 * null so the caller keeps searching.
	 */
	private static SAML2ProtocolToken extractSAML2ProtocolToken(Element element)
			throws SAML2Exception {
		SAML2ProtocolToken samlToken = null;

		try {
			String namespace = element.getNamespaceURI();

			if ("urn:oasis:names:tc:SAML:2.0:protocol".equals(namespace)) {
				String elementLocalName = element.getLocalName();

				if ("LogoutRequest"
						.equals(elementLocalName)) {
					LOCATION
							.debugT("Found SAML LogoutRequest element in the SOAP Envelope");
					samlToken = SAML2ProtocolFactory.getInstance()
							.createLogoutRequest(element);
				} else if ("LogoutResponse"
						.equals(elementLocalName)) {
					LOCATION
							.debugT("Found SAML LogoutResponse element in the SOAP Envelope");
					samlToken = SAML2ProtocolFactory.getInstance()
							.createLogoutResponse(element);
				} else if ("AuthnRequest"
						.equals(elementLocalName)) {
					LOCATION
							.debugT("Found SAML AuthnRequest element in the SOAP Envelope");
					samlToken = SAML2ProtocolFactory.getInstance()
							.createAuthnRequest(element);
				} else if ("Response"
						.equals(elementLocalName)) {
					LOCATION
							.debugT("Found SAML Response element in the SOAP Envelope");
					samlToken = SAML2ProtocolFactory.getInstance()
							.createResponse(element);
				} else if ("ArtifactResolve"
						.equals(elementLocalName)) {
					LOCATION
							.debugT("Found SAML ArtifactResolve element in the SOAP Envelope");
					samlToken = SAML2ProtocolFactory.getInstance()
							.createArtifactResolve(element);
				} else if ("ArtifactResponse"
						.equals(elementLocalName)) {
					LOCATION
							.debugT("Found SAML ArtifactResponse element in the SOAP Envelope");
					samlToken = SAML2ProtocolFactory.getInstance()
							.createArtifactResponse(element);
				} else if ("ManageNameIDRequest"
						.equals(elementLocalName)) {
					LOCATION
							.debugT("Found SAML ManageNameIDRequest element in the SOAP Envelope");
					samlToken = SAML2ProtocolFactory.getInstance()
							.createManageNameIDRequest(element);
				} else if ("ManageNameIDResponse"
						.equals(elementLocalName)) {
					LOCATION
							.debugT("Found SAML ManageNameIDResponse element in the SOAP Envelope");
					samlToken = SAML2ProtocolFactory.getInstance()
							.createManageNameIDResponse(element);
				}
			}

		} catch (Exception e) {
			throw new SAML2Exception("Failed to extract the SAML2 protocol message", e);
		}

		if (samlToken != null) {
			// parse runs outside the try, so its SAML2Exception reaches the caller with its own
			// message instead of being wrapped; a token is only returned after parse completes.
			samlToken.parse();
		}

		return samlToken;
	}

	/**
	 * Builds a SAAJ message from the stream using the given MIME headers, which SAAJ reads for the
	 * content type; with debug on, the message is also serialized back to text for the log.
	 */
	static SOAPEnvelope extractSOAPEnvelope(InputStream input,
			MimeHeaders mimeHeaders) throws IOException, SAML2Exception {
		SOAPMessage message = null;
		String messageAsString = null;
		
		try {
			MessageFactory factory = MessageFactory.newInstance();
			message = factory.createMessage(mimeHeaders, input);

			if (LOCATION.beDebug()) {
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				message.writeTo(output);

				messageAsString = output.toString(ENCODING);

				if (messageAsString == null || messageAsString.length() < 1) {
					LOCATION.warningT("Received empty message");
				} else {
					LOCATION.debugT("Received message: " + messageAsString);
				}

			}

			SOAPPart soapPart = message.getSOAPPart();
			SOAPEnvelope envelope = soapPart.getEnvelope();

			return envelope;
		} catch (IOException e) {
			// IOExceptions propagate unchanged; every other failure is wrapped together with the
			// message text when that text can be produced.
			throw e;
		} catch (Exception e) {
			
			try {
				// Serializes the message for the error text only if debug logging has not already
				// done so; if that fails too, or no message was created, the text shows as null.
				if (messageAsString == null && message != null) {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					message.writeTo(output);
	
					messageAsString = output.toString(ENCODING);
				}	
			}
			catch (Exception err) {
				// ignored, the message text is only used for the error
			}
			
			throw new SAML2Exception("Failed to extract SOAP envelope from the message: \"" + messageAsString + "\"", e);
		}
	}

	/**
	 * Shortcut without a SOAP header, used by every writer in this class.
	 */
	private static String createSOAPEnvelope(String soapBodyXML) {

		return createSOAPEnvelope(soapBodyXML, null);
	}

	/**
	 * Wraps body XML, plus header XML when it is non-empty, in a SOAP 1.1 envelope by
	 * concatenation, inserting both without escaping. Example: body <samlp:Response/> with a null
	 * header gives the envelope start, <soap-env:Body>, a newline, the response, a newline,
	 * </soap-env:Body>, then </soap-env:Envelope>.
	 */
	static String createSOAPEnvelope(String soapBodyXML, String soapHeaderXML) {
		// strip any XML declaration from the body content
		soapBodyXML = soapBodyXML.replaceAll("<\\?[xX][mM][lL].*\\?>", "");

		StringBuilder builder = new StringBuilder(1024);

		builder.append(SOAP_ENVELOPE_BEGINING);

		if (soapHeaderXML != null && soapHeaderXML.length() > 0) {
			builder.append(SOAP_HEADER_BEGINING);
			builder.append(soapHeaderXML);
			builder.append(SOAP_HEADER_ENDING);
		}

		builder.append(SOAP_BODY_BEGINING);
		builder.append(soapBodyXML);
		builder.append(SOAP_BODY_ENDING);
		builder.append(SOAP_ENVELOPE_ENDING);

		String soapEnvelope = builder.toString();

		return soapEnvelope;
	}

	/**
	 * Copies servlet request headers into SAAJ MimeHeaders, splitting each header value on commas
	 * into separate entries. Example: "a, ,b" adds a and b, because the blank middle piece trims
	 * to empty and is skipped; getHeader supplies only the first value of a repeated header.
	 */
	static MimeHeaders extractMimeHeaders(HttpServletRequest request) {
		MimeHeaders mimeHeaders = new MimeHeaders();

		Enumeration names = request.getHeaderNames();

		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			String values = request.getHeader(name);
			String[] valuesArray = values.split(",");

			for (int i = 0; i < valuesArray.length; i++) {
				String value = valuesArray[i].trim();

				if (value.length() > 0) {
					mimeHeaders.addHeader(name, value);

					if (LOCATION.beDebug()) {
						LOCATION.debugT("Added mime header with name: " + name
								+ " and value: " + value);
					}
				}
			}
		}

		return mimeHeaders;
	}

	/**
	 * Client-side counterpart that copies each value of each response header as its own entry. The
	 * null key is skipped because HttpURLConnection reports the status line under it, and null
	 * values are skipped too.
	 */
	private static MimeHeaders extractMimeHeaders(HttpURLConnection conn) {
		MimeHeaders mimeHeaders = new MimeHeaders();

		Map<String, List<String>> headers = conn.getHeaderFields();
		Set<String> headerKeys = headers.keySet();

		for (Iterator iter = headerKeys.iterator(); iter.hasNext();) {
			String key = (String) iter.next();

			if (key != null) {
				List<String> values = headers.get(key);

				if (values != null) {
					for (Iterator iterator = values.iterator(); iterator
							.hasNext();) {
						String value = (String) iterator.next();

						if (value != null) {
							mimeHeaders.addHeader(key, value);

							if (LOCATION.beDebug()) {
								LOCATION.debugT("Added mime header with name: "
										+ key + " and value: " + value);
							}
						}
					}
				}
			}
		}

		return mimeHeaders;
	}
}
