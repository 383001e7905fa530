package com.sap.security.saml2.commons.proxy;

import java.io.Serializable;

/**
 * A message the local service provider and the local identity provider hand each other in the
 * same server, as request attribute "sap.com/proxy_message" of a forwarded request, when the
 * identity provider acts as a proxy.
 */
public abstract class ProxyMessage implements Serializable {

	private static final long serialVersionUID = -4416993786071409371L;

	/**
	 * Name of the request attribute that carries the message.
	 */
	public static final String REQUEST_ATTRIBUTE = "sap.com/proxy_message";
}
