/*
 * Holds a copy of an OriginalUrlCookie's parsed values and flags, so they can be read after that
 * object is gone; every field is set once in the constructor and only read afterwards.
 */
package com.sap.security.saml2.sp;

public class OriginalUrlCookieData {

	private String originalUrl;
	private boolean isPostMethod = false;
	private String requestId;
	private boolean proxyingFlag;
	private boolean isCallerServlet;
	private boolean isSecure;
	private String anchor;
	
	/**
	 * A null argument leaves every field at its default, null or false; isPostMethod is derived
	 * from getOriginalMethod returning "POST".
	 */
	public OriginalUrlCookieData(OriginalUrlCookie originalUrlCookie) {
		if (originalUrlCookie != null) {
			this.originalUrl = originalUrlCookie.getOriginalUrl();
			this.isPostMethod = OriginalUrlCookie.METHOD_POST.equals(originalUrlCookie.getOriginalMethod());
			this.requestId = originalUrlCookie.getRequestId();
			this.proxyingFlag = originalUrlCookie.isProxyingFlag();
			this.isCallerServlet = originalUrlCookie.isCallerServlet();
			this.isSecure = originalUrlCookie.isSecure();
			this.anchor = originalUrlCookie.getAnchor();
		}
	}

	public String getOriginalUrl() {
		return originalUrl;
	}

	public boolean isPostMethod() {
		return isPostMethod;
	}

	public String getRequestId() {
		return requestId;
	}

	public boolean isProxyingFlag() {
		return proxyingFlag;
	}

	public boolean isCallerServlet() {
		return isCallerServlet;
	}

	public boolean isSecure() {
		return isSecure;
	}

	public String getAnchor() {
		return anchor;
	}
}
