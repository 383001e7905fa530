package com.sap.security.saml2.destination;

import com.sap.engine.lib.xml.util.BASE64Encoder;
import com.sap.security.destinations.http.AuthenticationSpi;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SAML 2.0 SSO authentication spi based on {@link AuthenticationSpi}.
 */
public class SAML2AuthenticationSpi implements AuthenticationSpi {
	private final static String JSESSIONID		= "JSESSIONID";
	protected final static String COOKIE_HEADER	= "Cookie";
	protected final static String SAML_RESPONSE	= "SAMLResponse=";
	
	private final static Logger LOG = Logger.getLogger(SAML2AuthenticationSpi.class.getName());
	
	// Name of this authentication mechanism
	public final static String TYPE	= "SAML2";
	// Version of the assertion generated when building the SAML 2.0 response
	public final static String ASSERTION_VERSION	= "2.0";
	// Encoding of html content in body of the url connection 
	public final static String ENCODING	= "UTF-8";
	
	
	/** {@inheritDoc} */
	public final 
	void authenticate(HttpURLConnection p_httpConn, Properties p_props) 
			throws SecurityException {
		SAML2AssertionUtils utils = new SAML2AssertionUtils();
		// check whether connection is already authenticated
		if ( isAuthenticated(p_httpConn, p_props) == false ) {
			LOG.log(Level.FINE, "Authenticating connection {0} with configuration {1}.",
							new Object[] { p_httpConn.getURL(), p_props } );
			
			// check whether there is an authenticated user
			if ( utils.getAuthenticatedUser(SAML2NameIdFormat.UNSPECIFIED.getName(), p_props) == null ) {
				throw new SecurityException("No authenticated user!");
			}
			
			// create new authentication statement
			try {
				// A: prepare assertion
				SAML2Assertion assertion = utils.prepareAssertion( p_props );

				// B: place assertion
				placeAssertion( p_httpConn, p_props, assertion );
				
				LOG.fine("Assertion used in connection.");
			} catch (Exception e) {
				// Any failure while preparing or placing the assertion reaches the caller as a
				// SecurityException.
				throw new SecurityException(e);
			} 

		} else {
			LOG.log(Level.FINE, "Connection {0} with configuration {1} is already authenticated.",
							new Object[] { p_httpConn.getURL(), p_props } );
		}	
	}
	

	/** {@inheritDoc} */
	public
	String getType() {
		return SAML2AuthenticationSpi.TYPE;
	}
	

	/**
	 * Checks whether p_httpConn is already authenticated. This is done by checking whether
	 * a JSESSIONID cookie is sent or not.
	 * @param p_httpConn connection
	 * @param p_props	 connection properties
	 * @return           <tt>true</tt>, if a cookie header contains JSESSIONID
	 */
	protected 
	boolean isAuthenticated(URLConnection p_httpConn, Properties p_props) {
		Map<String, List<String>> headers = p_httpConn.getRequestProperties(); 
		// Only request headers are inspected, and any cookie value merely containing the
		// JSESSIONID text counts as authenticated.
		if ( headers.containsKey(COOKIE_HEADER) ) {
			for ( String cookies : headers.get(COOKIE_HEADER) ) {
				if ( cookies.contains(JSESSIONID) ) {
					return true;
				}
			}
		} 
		
		return false;
	}
	
	
	/**
	 * Puts the p_assertion into an unsolicited SAML 2.0 response and places it into
	 * connection data.
	 * @param p_httpConn connection
	 * @param p_props	 connection properties
	 * @param p_assertion created assertion
	 * @throws Exception
	 */
	protected 
	void placeAssertion(URLConnection p_httpConn, Properties p_props, SAML2Assertion p_assertion) 
			throws Exception {
		// create unsolicited response
		SAML2AssertionUtils utils = new SAML2AssertionUtils();
		SAML2Response samlResponse = utils.createResponse(p_props, p_assertion);
		
		// put response into body content
		placeResponse(p_httpConn, p_props, samlResponse);
	}


	/**
	 * Places SAML 2.0 response into HTML body content.
	 * @param p_httpConn    HTTP connection.
	 * @param p_samlResponse SAML 2.0 response.
	 */
	protected
	void placeResponse(URLConnection p_httpConn, Properties p_props, SAML2Response p_samlResponse) 
			throws SecurityException, Exception {
		// create SAML 2.0 message
		String samlMessage = p_samlResponse.generate();
        // The message is Base64 encoded and then URL encoded so it can be sent as a form field
        // value.
        byte[] b64encoded = BASE64Encoder.encode(samlMessage.getBytes(ENCODING)); 
        String encodedSamlMessage = URLEncoder.encode( new String(b64encoded, ENCODING), ENCODING);
		// Output must be enabled before the stream is requested; the body is "SAMLResponse="
		// followed by the encoded message.
		p_httpConn.setDoOutput(true);
		p_httpConn.getOutputStream().write(SAML_RESPONSE.getBytes(ENCODING));
		p_httpConn.getOutputStream().write(encodedSamlMessage.getBytes(ENCODING));
		p_httpConn.getOutputStream().flush();
		// Closing the stream ends the body, so nothing more can be written to this connection
		// afterwards.
		p_httpConn.getOutputStream().close();
	}
	
	
	/** {@inheritDoc} */
	public
	Collection<String> getAcceptedAttributeNames() {
		// These are the destination properties this mechanism reads: issuer, recipient and
		// acs_endpoint.
		ArrayList<String> attributeNames = new ArrayList<String>();
		
		// Who is issuing the response
		attributeNames.add(SAML2AssertionUtils.ISSUER_NAME);
		// Who accepts the response
		attributeNames.add(SAML2AssertionUtils.RECIPIENT_NAME);
		// Where to place the response assertion
		attributeNames.add(SAML2AssertionUtils.ACS_ENDPOINT);
		
		return attributeNames;
	}
}
