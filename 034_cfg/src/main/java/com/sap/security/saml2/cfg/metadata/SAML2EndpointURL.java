package com.sap.security.saml2.cfg.metadata;

import com.sap.security.saml2.cfg.enums.SAML2EndpointLocationProtocol;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * <p>
 * Class that contains details about used protocol, host and port. This information is used when forming relative or absolute endpoint URLs.
 * </p>
 *
 */
public class SAML2EndpointURL{
	
	private SAML2EndpointLocationProtocol protocol;
	private String host;
	private int port;
	/**
	 * Built lazily by getBaseUrl from protocol, host and port. The URL-string constructor never
	 * stores its argument here.
	 */
	private String baseUrl;
	
	/**
	 * Constructor.
	 * 
	 * @param baseUrl
	 *            Endpoint url, which is used to retrieve details about protocol, host and port.
	 * @throws MalformedURLException
	 *             Method might throw MalformedURLException if the baseUrl is wrong - this might happen if forbidden protocol is provided.<br/>
	 *             Following protocols are supported: http, https. (These protocols are not case sensitive.)
	 */
	public SAML2EndpointURL(String baseUrl) throws MalformedURLException {
		URL url = new URL(baseUrl);
	
		String protocol = url.getProtocol();
		
		if ("http".equalsIgnoreCase(protocol)) {
            this.protocol = SAML2EndpointLocationProtocol.HTTP;
        } else if ("https".equalsIgnoreCase(protocol)) {
            this.protocol = SAML2EndpointLocationProtocol.HTTPS;
        } else {
            throw new MalformedURLException("Only protocols \"http\" or \"https\" are "
                    + "supported for SAML2 endpoints. Specified protocol: " + protocol);
        }	
		this.host = url.getHost();
		// getPort returns -1 when the URL names no port, and getBaseUrl then leaves the port out.
		this.port = url.getPort();
		
	}
	
	/**
	 * Constructor.
	 * @param protocol
	 *            Endpoint protocol.
	 * @param host
	 *            Endpoint host.
	 * @param port
	 *            Endpoint port.
	 * @throws SAML2ConfigurationException
	 */
	public SAML2EndpointURL(SAML2EndpointLocationProtocol protocol, String host, int port) throws SAML2ConfigurationException {
		
		//Parameter validations
		if (protocol == null) {
			throw new SAML2ConfigurationException("Protocol cannot be null");
		}
		if (CfgUtils.isEmpty(host)) {
			throw new SAML2ConfigurationException("Host cannot be empty");
		}
		
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		
	}
	
	/**
	 * Form the URL for a relative location.
	 * 
	 * @param relativePath
	 *            Relative path of the endpoint, e.g. /endpoints/SOMETHING
	 * @param additionalSAML2CfgName
	 *            Additional configuration name.<br/>
	 *            This name can be null - in this case it is not appended.
	 * @return Full URL for the endpoint based on relative path and additionalSAML2CfgName and base URL:<br/>
	 */
	String formUrl(String relativePath, String additionalSAML2CfgName){
		StringBuilder result = new StringBuilder();
		// A null relativePath throws NullPointerException here. Surrounding whitespace is dropped
		// before the slash checks below.
		relativePath = relativePath.trim();
		
		if (getBaseUrl().endsWith("/") && relativePath.startsWith("/")) {
			result.append(getBaseUrl()).append(relativePath.substring(1));
		} else if (!getBaseUrl().endsWith("/") && !relativePath.startsWith("/")) {
			result.append(getBaseUrl()).append('/').append(relativePath);
		} else {
			result.append(getBaseUrl()).append(relativePath);
		}
		
		// The configuration name becomes a last path segment, as in ".../sso/cfg". Null or empty
		// adds nothing.
		if (!CfgUtils.isEmpty(additionalSAML2CfgName)) {
			result.append('/').append(additionalSAML2CfgName);
		}
		return result.toString();
	}

	
	/**
	 * Computed once and cached. The default port is written back as -1, so afterwards toString
	 * shows -1 where 80 or 443 was given.
	 */
	private String getBaseUrl() {
		if (baseUrl == null) {
			StringBuilder baseUrl = new StringBuilder();
			if (SAML2EndpointLocationProtocol.HTTP == protocol) {
				baseUrl.append("http://");
				if (port == 80) {
					port = -1;
				}
			} else {
				baseUrl.append("https://");
				if (port == 443) {
					port = -1;
				}
			}
			baseUrl.append(host);
			if (port > -1) {
				baseUrl.append(':').append(port);
			}
			this.baseUrl = baseUrl.toString();
		} 
		return baseUrl;
	}
	
	@Override
	public String toString() {
	    StringBuilder result = new StringBuilder();
	    result.append("protocol: ").append(protocol);
	    result.append("; host: ").append(host);
	    result.append("; port").append(port);
	    return result.toString();
	}
	
}
