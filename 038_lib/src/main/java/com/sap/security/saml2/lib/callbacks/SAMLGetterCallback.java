package com.sap.security.saml2.lib.callbacks;

import com.sap.engine.lib.security.http.HttpGetterCallback;
import com.sap.security.saml2.lib.common.SAML2Base64;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;

import java.nio.charset.StandardCharsets;

/**
 * Asks the callback handler of the HTTP host for a value of the current request. The type says
 * what is asked for, the name which one; the handler sets the value.
 * <ul>
 * <li>{@link #HEADER} (1): a request header (name: header name, value: String)</li>
 * <li>{@link #COOKIE} (2): a cookie (name: cookie name, value: String)</li>
 * <li>{@link #PARAMETER} (3): a request parameter (name: parameter name, value: String[]); the
 * parameters SAMLResponse and SAMLart (also with the prefix "Proxy") are given as the parsed
 * SAML2Response and the SAML2Artifact, an absent one as null</li>
 * <li>{@link #BODY} (9): the request body (value: java.io.InputStream)</li>
 * <li>6: the request method, 7: whether the request is secure, 10: a session attribute,
 * 13: a request attribute, 17: the request URL, 20/21: runtime model attributes, 22: change of
 * the URL scheme</li>
 * </ul>
 */
public class SAMLGetterCallback extends HttpGetterCallback
{
	public static final byte HEADER = 1;
	public static final byte COOKIE = 2;
	public static final byte PARAMETER = 3;
	public static final byte BODY = 9;

	public Object getValue() {
		Object value = super.getValue();
		String name = getName();
		// Only parameter values are converted; every other type passes through unchanged.
		if (getType() != PARAMETER || !(value instanceof String[]) || name == null) {
			return value;
		}
		String[] values = (String[]) value;
		// endsWith also matches the "Proxy" prefixed names, e.g. ProxySAMLResponse.
		boolean response = name.endsWith("SAMLResponse");
		if (!response && !name.endsWith("SAMLart")) {
			return value;
		}
		// Only the first value is used; an empty or missing one gives null.
		if (values.length == 0 || values[0] == null || values[0].length() == 0) {
			return null;
		}
		try {
			if (!response) {
				// The SAMLart text is passed as received, still base64.
				return SAML2DataFactory.getInstance().createSAML2Artifact(values[0]);
			}
			SAML2Response saml2Response = SAML2ProtocolFactory.getInstance().createResponse(
				new String(SAML2Base64.decode(values[0]), StandardCharsets.UTF_8));
			saml2Response.parse();
			return saml2Response;
		} catch (Exception e) {
			// Unchecked, because getValue cannot declare SAML2Exception; the cause is kept.
			throw new IllegalArgumentException("Request parameter " + name + " holds no valid SAML 2 message", e);
		}
	}
}
