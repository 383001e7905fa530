/*
 * Stores an application URL, a request id and a proxying flag in a cookie and reads them back.
 * addCookie builds a plain value from a random part and three name=Base64 pairs joined by ';',
 * then encrypts, Base64-encodes and URL-encodes it, and sets it under a name derived from the
 * request id. parseCookie undoes those steps in reverse order and fills the fields that the
 * getters and OriginalUrlCookieData read. Writing needs the callback-handler constructor, while
 * reading and removing work with either constructor.
 */
package com.sap.security.saml2.sp;

import com.sap.engine.interfaces.security.auth.WebCallbackHandler;
import com.sap.engine.lib.security.http.HttpCallback;
import com.sap.engine.lib.security.http.HttpGetterCallback;
import com.sap.engine.lib.security.http.HttpSetterCallback;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OriginalUrlCookie {
	private static final Location LOCATION = Location.getLocation(OriginalUrlCookie.class);

	private static final String COOKIE_NAME_PREFIX = "ouc";
	private static final String COOKIE_PATH = "/";
	private static final String COOKIE_PARTS_DELIMITER = ";";
	private static final String APPLICATION_URL_PART = "appUrl";
	private static final String REQUEST_ID_PART = "reqId";
	private static final String PROXYING_PART = "proxy";
	private static final String SECURE_RANDOM_ALGORITHM = "SHA1PRNG";
	private static final int SECURE_RANDOM_SEED_SIZE = 10;
	/**
	 * Twenty random bytes give a Base64 random part of 28 characters, so two cookies for the same
	 * URL and request id still differ.
	 */
	private static final int SECURE_RANDOM_BYTE_SIZE = 20;

	static final String METHOD_GET = "GET";
	static final String METHOD_POST = "POST";

	private CallbackHandler callbackHandler;

	private HttpServletRequest request;
	private HttpServletResponse response;

	private String originalUrl;
	/**
	 * Set only by handleCookieParts, so it stays false until a parsed URL carries saml2post=true.
	 */
	private boolean isPostMethod = false;
	private String requestId;
	private boolean proxyingFlag;
	/**
	 * Chooses, for every cookie read and removal, between direct servlet request/response access
	 * and callbacks; true also makes addCookieToResponse refuse to write.
	 */
	private boolean isCallerServlet;
	/**
	 * Adds the "; secure" attribute in addCookieToResponse, so setSecure must be called before
	 * addCookie to take effect.
	 */
	private boolean isSecure;
	/**
	 * Filled by parseCookie from a separate cookie named after the main one plus "_anchor"; it
	 * stays null when that cookie is absent.
	 */
	private String anchor;

	/**
	 * request and response stay null here, so every cookie access goes through the handler; this
	 * is the only form whose addCookie does not throw.
	 */
	public OriginalUrlCookie(CallbackHandler callbackHandler) {
		this.callbackHandler = callbackHandler;
		isCallerServlet = false;
	}
	/**
	 * Wraps the servlet pair in a WebCallbackHandler so encrypt and decrypt still have a handler,
	 * while cookie reads and removals use the request and response directly.
	 */
	public OriginalUrlCookie(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
		this.callbackHandler = new WebCallbackHandler(request, response);
		isCallerServlet = true;
	}

	public String getOriginalUrl() {
		return originalUrl;
	}
	public String getRequestId() {
		return requestId;
	}
	boolean isSecure() {
		return isSecure;
	}
	void setSecure(boolean isSecure) {
		this.isSecure = isSecure;
	}
	public boolean isProxyingFlag() {
		return proxyingFlag;
	}

	public static boolean isOriginalUrlCookieName(String name) {
		// Case-sensitive prefix test only: "oucx" passes, "OUCx" and null fail.
		return name != null && name.startsWith(COOKIE_NAME_PREFIX);
	}

	public String addCookie(String applicationUrl, String requestId) throws Exception {
		return addCookie(applicationUrl, requestId, false);
	}

	/**
	 * The returned name depends only on requestId, so a later parseCookie or removeCookie needs
	 * just that name, and a second addCookie for the same id reuses it.
	 */
	public String addCookie(String applicationUrl, String requestId, boolean isProxying) throws Exception {
		String cookieName = generateCookieName(requestId);
		String cookie = generateCookieValue(applicationUrl, requestId, isProxying);
		addCookieToResponse(cookieName, cookie);
		if(LOCATION.beDebug()) {
			LOCATION.debugT("Application URL [{0}] set as cookie: name = [{1}], value = [{2}]",
					new Object[]{applicationUrl, cookieName, cookie});
		}
		return cookieName;
	}

	/**
	 * A bad name returns silently and an absent cookie only logs a warning, both leaving the
	 * fields unchanged; a value that does not split into four parts, or a pair without '=',
	 * throws.
	 */
	public void parseCookie(String cookieName) throws Exception {
		if(! isOriginalUrlCookieName(cookieName)) {
			if(LOCATION.beDebug()) {
				LOCATION.debugT("Could not parse original application URL cookie because the provided name is invalid: {0}",
						new Object[]{cookieName});
			}
			return;
		}
		String cookie = (String) getCookieFromRequest(cookieName);
		if(cookie != null) {
			if(LOCATION.beDebug()) {
				LOCATION.debugT("Original application URL cookie value: {0}", new Object[]{cookie});
			}
			// Reverses the URL encoding applied last in generateCookieValue, before Base64 and
			// decryption are undone.
			String decodedValue = URLDecoder.decode(cookie, "UTF-8");
			if(LOCATION.beDebug()) {
				LOCATION.debugT("URLDecoded original application URL cookie value: {0}", new Object[]{decodedValue});
			}
			String base64DecodedValue = SAML2Utils.decodeBase64AsString(decodedValue);
			if(LOCATION.beDebug()) {
				LOCATION.debugT("Base64 decoded original application URL cookie value: {0}",
						new Object[]{base64DecodedValue});
			}
			String decryptedValue = decrypt(base64DecodedValue);
			if(LOCATION.beDebug()) {
				LOCATION.debugT("Decrypted original application URL cookie value: {0}",
						new Object[]{decryptedValue});
			}
			// Each value is Base64-encoded and so holds no ';', which keeps the split exact; four
			// parts are the random part plus the three pairs.
			String[] parts = decryptedValue.split(COOKIE_PARTS_DELIMITER);
			if(parts.length != 4) {
				throw new Exception("Invalid cookie value: " + decryptedValue);
			}
			handleCookieParts(parts);
			if(LOCATION.beDebug()) {
				LOCATION.debugT("OUC cookie parsed to: " + 
						"\nOriginal application URL: {0}" + 
						"\nRequestID: {1}" +
						"\nProxyFlag: {2}",
						new Object[]{originalUrl, requestId, proxyingFlag});
			}
			anchor = (String) getCookieFromRequest(cookieName + "_anchor");
			if(LOCATION.beDebug()) {
				LOCATION.debugT("Extracted anchor: {0}", new Object[]{anchor});
			}
		} else {
			LOCATION.warningT("Original application URL cookie not found in HTTP request.");
		}
	}
	
	/**
	 * Parts are matched by prefix, so their order does not matter; a part matching none of the
	 * three prefixes is skipped.
	 */
	private void handleCookieParts(String[] parts) throws Exception {
		for(String part : parts) {
			if(part.startsWith(APPLICATION_URL_PART)) {
				originalUrl = getValueFromPair(part);
				int saml2postIndex = originalUrl.indexOf("saml2post=");
				if(saml2postIndex > -1) {
					// "saml2post=" is 10 characters; for "...?saml2post=true" the 4 characters
					// after it are "true", giving POST, while "false" yields "fals" and stays GET.
					int saml2postSize = "saml2post".length() + 1;
					if(originalUrl.length() >= saml2postIndex + saml2postSize + 4) {
						isPostMethod = Boolean.parseBoolean(originalUrl.substring(saml2postIndex + saml2postSize, saml2postIndex + saml2postSize + 4));
					}
				}
			} else if(part.startsWith(REQUEST_ID_PART)) {
				requestId = getValueFromPair(part);
			} else if(part.startsWith(PROXYING_PART)) {
				proxyingFlag = Boolean.parseBoolean(getValueFromPair(part));
			}
		}
	}
	
	public String getOriginalMethod() {
		if(isPostMethod) {
			return METHOD_POST;
		}
		return METHOD_GET;
	}

	/**
	 * The servlet branch expires every request cookie whose name matches case-insensitively; the
	 * callback branch sets an expired cookie without checking that one exists, and logs rather
	 * than throws on failure.
	 */
	public void removeCookie(String name) {
		if(isOriginalUrlCookieName(name)) {
			if(isCallerServlet) {
				Cookie[] cookies = request.getCookies();
				if(cookies != null) {
					for(Cookie cookie : cookies) {
						if(cookie.getName().equalsIgnoreCase(name)) {
							// An empty value with max age 0 and the same path "/" used when
							// setting makes the browser replace and drop the cookie.
							Cookie newCookie = new Cookie(name, "");
							newCookie.setMaxAge(0);
							newCookie.setPath(COOKIE_PATH);
							response.addCookie(newCookie);
							if(LOCATION.beDebug()) {
								LOCATION.debugT("Application URL cookie [{0}] successfully removed.", new Object[]{name});
							}
						}
					}
				}
			} else {
				try {
					HttpSetterCallback setCookieCb = new HttpSetterCallback();
					setCookieCb.setType(HttpCallback.COOKIE);
					setCookieCb.setName(name);
					// The leading "; " leaves the cookie value empty, so the rest is read as
					// expiry and path attributes.
					setCookieCb.setValue("; Max-Age=0; Expires=Thu, 01-Jan-1970 00:00:10 GMT; path=/");
					callbackHandler.handle(new Callback[]{setCookieCb});
					if(LOCATION.beDebug()) {
						LOCATION.debugT("Application URL cookie [{0}] successfully removed.", new Object[]{name});
					}
				} catch (Exception e) {
					LOCATION.traceThrowableT(Severity.ERROR, "Could not remove original application URL cookie from HTTP request.", e);
				}
			}
		} else {
			if(LOCATION.beDebug()) {
				LOCATION.debugT("Could not remove original application URL cookie because the provided name is invalid: {0}",
						new Object[]{name});
			}
		}
	}

	// Maps each decimal digit of the request id hash to a lowercase letter
	private String generateCookieName(String requestId) {
		StringBuilder name = new StringBuilder(COOKIE_NAME_PREFIX);
		// For a hash of 123 the digits 1, 2, 3 become 2, 5, 7 and so the letters c, f, h, giving
		// "ouccfh".
		String hashCode = String.valueOf(Math.abs(requestId.hashCode()));
		for(int i = 0; i < hashCode.length(); i++) {
			int next = Integer.parseInt(String.valueOf(hashCode.charAt(i)));
			// Integer division keeps the result between 0 and 22, so every letter falls in a to w.
			next = next * 25 / 10;
			name.append((char)('a' + next));
		}
		return name.toString();
	}

	private String generateCookieValue(String applicationUrl, String requestId, boolean isProxying)
			throws NoSuchAlgorithmException, SAML2Exception {
		String appPart = generateKeyValuePair(APPLICATION_URL_PART, applicationUrl);
		String reqPart = generateKeyValuePair(REQUEST_ID_PART, requestId);
		String proxyPart = generateKeyValuePair(PROXYING_PART, String.valueOf(isProxying));
		String randomPart = generateRandomPart();
		StringBuilder value = new StringBuilder();
		// The random part comes first so the plain text differs on every call even for identical
		// URL, id and flag.
		value.append(randomPart).append(COOKIE_PARTS_DELIMITER);;
		value.append(appPart).append(COOKIE_PARTS_DELIMITER);
		value.append(reqPart).append(COOKIE_PARTS_DELIMITER);
		value.append(proxyPart);
		String plainValue = value.toString();
		if(LOCATION.beDebug()) {
			LOCATION.debugT("Plain original application URL cookie value: {0}", new Object[]{plainValue});
		}
		String encryptedValue = encrypt(plainValue);
		if(LOCATION.beDebug()) {
			LOCATION.debugT("Encrypted original application URL cookie value: {0}", new Object[]{encryptedValue});
		}
		String base64EncodedValue = SAML2Utils.encodeBase64AsString(encryptedValue);
		if(LOCATION.beDebug()) {
			LOCATION.debugT("Base64 encoded original application URL cookie value: {0}", new Object[]{base64EncodedValue});
		}
		String encodedValue = CommonSAML2Utils.safeEncodeUrl(base64EncodedValue);
		if(LOCATION.beDebug()) {
			LOCATION.debugT("URL encoded original application URL cookie value: {0}", new Object[]{encodedValue});
		}
		return encodedValue;
	}
	
	/**
	 * Base64-encoding the value keeps ';' and '=' inside URLs out of the joined cookie text.
	 */
	private String generateKeyValuePair(String name, String value) throws SAML2Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(name).append("=").append(SAML2Utils.encodeBase64AsString(value));
		if(LOCATION.beDebug()) {
			LOCATION.debugT("Name-value pair [name = {0}, value = {1}] added to original application URL cookie value.",
					new Object[]{name, value});
		}
		return sb.toString();
	}

	private String getValueFromPair(String pair) throws Exception {
		// The first '=' ends the name; later '=' signs are Base64 padding and stay in the value.
		int pos = pair.indexOf('=');
		if(pos != -1) {
			String value = pair.substring(pos + 1);
			String decodedValue = SAML2Utils.decodeBase64AsString(value);
			if(LOCATION.beDebug()) {
				LOCATION.debugT("Value [{0}] extracted from name-value pair [{1}] from original application URL cookie value.",
						new Object[]{value, pair});
			}
			return decodedValue;
		}
		throw new Exception("Invalid name-value pair in original application URL cookie value: " + pair);
	}

	private String generateRandomPart() throws NoSuchAlgorithmException, SAML2Exception {
		// A fresh generator is created and seeded from generateSeed on every call rather than
		// shared between calls.
		SecureRandom random = SecureRandom.getInstance(SECURE_RANDOM_ALGORITHM);
		byte[] seed = random.generateSeed(SECURE_RANDOM_SEED_SIZE);
		random.setSeed(seed);
		byte[] bytes = new byte[SECURE_RANDOM_BYTE_SIZE];
		random.nextBytes(bytes);
		return SAML2Utils.encodeBase64(bytes);
	}

	/**
	 * Returns null when the cookie is absent, the request has no cookies, or the callback fails;
	 * in the servlet branch the first case-insensitive name match wins.
	 */
	private Object getCookieFromRequest(String name) {

		if (!isCallerServlet) {
			try {
				HttpGetterCallback getCookieCb = new HttpGetterCallback();
				getCookieCb.setType(HttpCallback.COOKIE);
				getCookieCb.setName(name);
				callbackHandler.handle(new Callback[] { getCookieCb });
				Object value = getCookieCb.getValue();
				return value;
			} catch (Exception e) {
				LOCATION.traceThrowableT(Severity.ERROR, "Could not get original application URL cookie from HTTP request.",
						e);
			}
		} else {

			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (Cookie cookie : cookies) {
					if (cookie.getName().equalsIgnoreCase(name)) {
						return cookie.getValue();
					}
				}
			} else {
				LOCATION.debugT("HTTP request contains no cookies. Original application URL cookie not found in request.");
			}
		}
		return null;
	}

	private void addCookieToResponse(String name, String value) throws Exception {
		// Objects built from servlet request and response cannot set this cookie; only the
		// callback-handler form writes it.
		if (isCallerServlet) {
			throw new IllegalStateException("Only SAML2LoginModule could set original application URL.");
		} else {
			StringBuilder sbCookieValue = new StringBuilder();
			sbCookieValue.append(value);
			sbCookieValue.append("; path=").append(COOKIE_PATH);
			if (isSecure) {
				sbCookieValue.append("; secure");
			}
			// HttpOnly is always appended, while secure depends on isSecure.
			sbCookieValue.append("; HttpOnly");
			HttpSetterCallback setCookieCb = new HttpSetterCallback();
			setCookieCb.setType(HttpCallback.COOKIE);
			setCookieCb.setName(name);
			setCookieCb.setValue(sbCookieValue.toString());
			callbackHandler.handle(new Callback[] { setCookieCb });
		}
	}

	/**
	 * When the handler rejects the callback type with IllegalArgumentException, the result is
	 * plain Base64, which generateCookieValue then Base64-encodes again.
	 */
	private String encrypt(String plainString) throws SAML2Exception {
		try {
			HttpSetterCallback sgc = new HttpSetterCallback();
			sgc.setType((byte) 23);
			sgc.setValue(plainString);
	
			callbackHandler.handle(new Callback[]{ sgc });
			String encryptedUrl = (String) sgc.getValue();
			if(encryptedUrl == null) {
				throw new Exception("Callback handler returned [null] for encrypted original application URL.");
			}
			LOCATION.debugT("Original application URL successfully encrypted.");
			return encryptedUrl;
		} catch (IllegalArgumentException e) {
			LOCATION.traceThrowableT(Severity.DEBUG,
					"WebCallbackHanlder version does not support encryption callback types.", e);
			return SAML2Utils.encodeBase64AsString(plainString);
		} catch (Exception e) {
			LOCATION.traceThrowableT(Severity.ERROR, "Could not encrypt original application URL.", e);
			throw new SAML2Exception("Could not encrypt original application URL.", e);
		}
	}
	
	/**
	 * Mirrors encrypt: an IllegalArgumentException from the handler falls back to Base64 decoding,
	 * so values written through the encrypt fallback still parse.
	 */
	private String decrypt(String encryptedString) throws SAML2Exception {
		try {
		HttpGetterCallback sgc = new HttpGetterCallback();
			sgc.setType((byte) 24);
			sgc.setValue(encryptedString);
			callbackHandler.handle(new Callback[]{ sgc });
			String url = (String) sgc.getValue();
			if(url == null) {
				throw new Exception("Callback handler returned [null] for decrypted original application URL.");
			}
			LOCATION.debugT("Original application URL successfully decrypted.");
			return url;
		} catch (IllegalArgumentException e) {
			LOCATION.traceThrowableT(Severity.DEBUG,
					"WebCallbackHanlder version does not support decryption callback types.", e);
			return SAML2Utils.decodeBase64AsString(encryptedString);
		} catch (Exception e) {
			LOCATION.traceThrowableT(Severity.ERROR, "Could not decrypt original application URL.", e);
			throw new SAML2Exception("Could not decrypt original application URL.", e);
		}
	}

	/**
	 * Snapshots the current field values; calling it before parseCookie yields nulls and false
	 * flags.
	 */
	public OriginalUrlCookieData getOriginalUrlCookieData() {
		return new OriginalUrlCookieData(this);
	}
	
	public String getAnchor() {
		return anchor;
	}
	
	public boolean isCallerServlet() {
		return isCallerServlet;
	}
	
}
