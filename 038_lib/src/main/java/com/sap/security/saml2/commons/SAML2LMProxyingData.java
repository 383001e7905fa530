package com.sap.security.saml2.commons;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Scoping;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;

/**
 * Data the identity provider hands to the SAML 2 login module when it authenticates a user at
 * an upstream identity provider (proxying): the original authentication request and whether
 * proxying is enforced. It travels as login module options.
 */
public class SAML2LMProxyingData {

	/**
	 * The options constructor and convertToLoginModuleOptions must use the same keys for the data
	 * to survive the round trip.
	 */
	public static final String OPTION_PROXY_PROVIDER = "saml2.proxy.provider";
	public static final String OPTION_PROXY_REQUEST = "saml2.proxy.request";
	public static final String OPTION_PROXY_ENFORCED = "saml2.proxy.enforced";

	private String providerName;
	private SAML2AuthRequest originalRequest;
	private boolean proxyingEnforced;

	/**
	 * @param providerName the local IdP configuration; null for the default one
	 * @param originalRequest the request the IdP is answering, or null
	 */
	public SAML2LMProxyingData(String providerName, SAML2AuthRequest originalRequest, boolean proxyingEnforced) {
		this.providerName = providerName;
		this.originalRequest = originalRequest;
		this.proxyingEnforced = proxyingEnforced;
	}

	/**
	 * Reads the data back from login module options; a request that cannot be parsed is ignored.
	 */
	public SAML2LMProxyingData(Map options) {
		if (options == null) {
			return;
		}
		providerName = (String) options.get(OPTION_PROXY_PROVIDER);
		// Anything other than "true" in any case, including a missing option, reads as false.
		proxyingEnforced = "true".equalsIgnoreCase((String) options.get(OPTION_PROXY_ENFORCED));
		String xml = (String) options.get(OPTION_PROXY_REQUEST);
		if (xml != null) {
			try {
				originalRequest = SAML2ProtocolFactory.getInstance().createAuthnRequest(xml);
				originalRequest.parse();
			} catch (SAML2Exception e) {
				// A request that cannot be parsed is dropped, so isProxying becomes false.
				originalRequest = null;
			}
		}
	}

	public Map<String, String> convertToLoginModuleOptions() {
		Map<String, String> options = new HashMap<String, String>();
		if (providerName != null) {
			options.put(OPTION_PROXY_PROVIDER, providerName);
		}
		// Always written, so false survives the round trip as well as true.
		options.put(OPTION_PROXY_ENFORCED, String.valueOf(proxyingEnforced));
		// the received request goes on as it came (its XML; a received request is not generated)
		if (originalRequest != null && originalRequest.getXMLRepresentation() != null) {
			// Without XML the request is left out, and once it is read back isProxying is false.
			options.put(OPTION_PROXY_REQUEST, originalRequest.getXMLRepresentation());
		}
		return options;
	}

	public String getProviderName() {
		return providerName;
	}

	/**
	 * @return whether there is an original request to answer, i.e. the login acts as a proxy
	 */
	public boolean isProxying() {
		return originalRequest != null;
	}

	public boolean isProxyingEnforced() {
		return proxyingEnforced;
	}

	public SAML2Scoping getOriginalRequestScoping() {
		return originalRequest == null ? null : originalRequest.getScoping();
	}

	public boolean isOriginalRequestIsPassive() {
		return originalRequest != null && originalRequest.isPassive();
	}

	public List<String> getOriginalRequestRequestedAuthnContexts() {
		return originalRequest == null ? null : originalRequest.getRequestedAuthnContextClassRefs();
	}

	public boolean isOriginalRequestForceAuthn() {
		return originalRequest != null && originalRequest.isForceAuthn();
	}
}
