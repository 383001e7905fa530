package com.sap.security.saml2.destination;

import com.sap.engine.lib.xml.util.BASE64Encoder;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SAML 2.0 SSO authentication spi based on {@link SAML2AuthenticationSpi}.
 * Communication to BIOD deviates from browser based SSO regarding the authentication
 * with SAML 2.0 response. Based on {@link SAML2AuthenticationSpi}, this class overrides
 * the handling of the response.
 */
public abstract class SAML2BIODAuthenticationSpi extends SAML2AuthenticationSpi {
	// Name of this authentication mechanism
	public final static String TYPE	= "SAML2BIOD";

	// HTTP return code for a successful authorized  
	private final static int HTTP_RC_AUTH_OK = 201;
	// URL part to start HTTP session for BIOD service
	private final static String SESSION_URL = "/v1/session";
	
	private final static Logger LOG = Logger.getLogger(SAML2BIODAuthenticationSpi.class.getName());

	
	/** {@inheritDoc} */
	public
	String getType() {
		return SAML2BIODAuthenticationSpi.TYPE;
	}
	

	/**
	 * Places the SAML 2.0 response into a POST request to the session 
	 * resource of the destination.
	 * @param p_httpConn HTTP connection.
	 * @param p_properties configuration properties
	 * @param p_samlResponse SAML 2.0 response
	 * @throws IOException
	 * @throws SAML2Exception
	 */
	protected
	void placeResponse(URLConnection p_httpConn, Properties p_properties, SAML2Response p_samlResponse) 
			throws IOException, SAML2Exception {
		LOG.log(Level.FINE,
				"Place SAML 2.0 response {2} into request for connection {0} with configuration {1}.",
				new Object[] { p_httpConn.getURL(), p_properties, p_samlResponse} );
		
		// 1st: determine session resource URL for POST request
		// where the target is p_httpConn and the new URL is the session resource
		URL sessionURL = calculateSessionURL( p_httpConn.getURL() );
		
		// 2nd: create SAML 2.0 message 
		String samlMessage = p_samlResponse.generate();
        byte[] b64encoded = BASE64Encoder.encode(samlMessage.getBytes(ENCODING)); 
        // Same encoding as the base class: Base64 first, then URL encoding for the form body.
        String encodedSamlMessage = URLEncoder.encode( new String(b64encoded, ENCODING), ENCODING); 
        
        // 3rd: POST SAML 2.0 response
        Collection<String> cookies = authenticate(sessionURL, encodedSamlMessage);
        
		/*
		 * 4th: parse new cookie into original connection
		 */
        if ( cookies != null ) {
        	// authentication accepted by peer: store session ID in cookie header
        	setCookies(p_httpConn, cookies);
        	// The original connection is not posted to; it only gets the session cookies so its
        	// own request is authenticated.
        	LOG.log(Level.FINE, "Connection headers after authentication are: {0}", new Object[] { p_httpConn.getRequestProperties() } );
        } else {
        	// A rejected login fails the whole placement, so the caller never sends an
        	// unauthenticated request.
        	throw new SecurityException("Authentication with SAML 2 assertion has not been accepted by peer!");
        }
	}
	
	
	/**
	 * Calculates URL for session resource on peer for authentication.
	 * It takes the host and port from the passed HTTP connection and the 
	 * session URL from {@link #SESSION_URL}.
	 * 
	 * @param p_httpConnURL	original URL used for HTTP connection.
	 * @return				URL of session resource
	 * @throws MalformedURLException
	 */
	private 
	URL calculateSessionURL(URL p_httpConnURL) throws MalformedURLException {
		String protocol = p_httpConnURL.getProtocol();
		String host = p_httpConnURL.getHost();
		// getPort returns -1 when the URL has no explicit port, and the new URL then uses the
		// protocol's default port.
		int port = p_httpConnURL.getPort();
		return new URL(protocol, host, port, SESSION_URL);
	}
	
	
	/**
	 * Authenticates itself at peer by sending the given SAML 2.0 response in
	 * a POST request.
	 * @param p_httpConn	URL of the session resource at the peer.
	 * @param p_response	SAML 2.0 response
	 * @return				collection holding all cookies from response header or <tt>null</tt>, if
	 * 						result of authentication is negative.
	 * @throws IOException
	 * @throws SAML2Exception
	 */
	private
	Collection<String> authenticate(URL p_httpConn, String p_response) 
			throws IOException, SAML2Exception {
		LOG.log(Level.FINE, "Authenticating connection for {0}.",
				new Object[] { p_httpConn });
		
		HttpURLConnection httpConn = (HttpURLConnection) p_httpConn.openConnection(); 
		httpConn.setRequestMethod("POST");

		// add header properties
		httpConn.setRequestProperty("Authorization", "SAML:2.0:Assertion");
		// The form content type matches the "SAMLResponse=" body built from a URL-encoded value.
		httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		
		// add body (SAML 2.0 response)
		httpConn.setDoOutput(true);
		httpConn.getOutputStream().write(SAML_RESPONSE.getBytes(ENCODING));
		httpConn.getOutputStream().write(p_response.getBytes(ENCODING));
		httpConn.getOutputStream().close();

		// connect to session resource and retrieve response
		httpConn.connect();
		// getResponseCode sends the request if needed and blocks until the peer answers.
		int responseCode = httpConn.getResponseCode();
		httpConn.disconnect();

		// check response
		if ( responseCode == HTTP_RC_AUTH_OK ) {
			LOG.log(Level.INFO, "Authentication accepted. Received response code {0} and headers: {1}",
					new Object[] { responseCode, httpConn.getHeaderFields() });
			// retrieve cookies from header
			return httpConn.getHeaderFields().get("Set-Cookie");
		} else {
			LOG.log(Level.INFO, "Authentication not accepted. Received response code {0} and headers: {1}",
					new Object[] { responseCode, httpConn.getHeaderFields() });
			return null;
		}
	}
	
	
	/**
	 * Sets cookies within the cookie header of the given HTTP connection.
	 * @param p_connection	HTTP connection
	 * @param p_cookies		cookies to be added
	 */
	private
	void setCookies(URLConnection p_connection, Collection<String> p_cookies) {
		// add cookies to header of original connection
		for ( String cookie : p_cookies ) {
			// only use information up to the first ';'
			int semicolon = cookie.indexOf(';');
			// Attributes such as Path or Expires after the first ';' are dropped, since a request
			// Cookie header carries only name=value. A cookie starting with ';' is kept whole.
			if ( semicolon > 0 ) {
				cookie = cookie.substring(0, semicolon);
			}
			// Each cookie is added as its own Cookie header value, so earlier values are kept.
			p_connection.addRequestProperty(COOKIE_HEADER, cookie);			
		}
	}
	
}
