package com.sap.security.saml2.commons;

import java.io.Serializable;
import java.util.List;

/**
 * What an upstream identity provider said about proxying in the assertion it issued: the
 * authenticating authorities, the audience a proxy may issue to and the remaining proxy count.
 */
public class IdPProxyContext implements Serializable {

	private static final long serialVersionUID = 6467215806018567542L;

	private List<String> authenticatingAuthorities;
	private List<String> proxyAudienceRestriction;
	/**
	 * This is an Integer rather than an int so that a missing proxy count can be held as null.
	 */
	private Integer proxyCountRestriction;

	/**
	 * The lists are stored as passed, not copied, and the getters return them as they are. Any of
	 * the three values may be null; toString then prints "null" for it.
	 */
	public IdPProxyContext(List<String> authenticatingAuthorities, List<String> proxyAudienceRestriction,
			Integer proxyCountRestriction) {
		this.authenticatingAuthorities = authenticatingAuthorities;
		this.proxyAudienceRestriction = proxyAudienceRestriction;
		this.proxyCountRestriction = proxyCountRestriction;
	}

	public List<String> getAuthenticatingAuthorities() {
		return authenticatingAuthorities;
	}

	public List<String> getProxyAudienceRestriction() {
		return proxyAudienceRestriction;
	}

	public Integer getProxyCountRestriction() {
		return proxyCountRestriction;
	}

	public String toString() {
		return "authorities " + authenticatingAuthorities + ", audience " + proxyAudienceRestriction + ", count "
				+ proxyCountRestriction;
	}
}
