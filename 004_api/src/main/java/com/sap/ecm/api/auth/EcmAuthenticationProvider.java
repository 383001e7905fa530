package com.sap.ecm.api.auth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.chemistry.opencmis.client.bindings.spi.StandardAuthenticationProvider;

/**
 * OpenCMIS authentication provider that sends the document service headers kept in the session
 * parameters (repository name and key, user, tenant, additional principals) with every request,
 * next to what the standard provider sends (cookies, basic authentication).
 */
public class EcmAuthenticationProvider extends StandardAuthenticationProvider {
	private static final long serialVersionUID = 1L;

	/** Headers whose values are sent UTF-8 URL-encoded (name ending in "Enc"). */
	private static final String[] ENCODED_HEADERS = { "X-EcmRepUniqueNameEnc", "X-EcmRepKeyEnc", "X-EcmUserEnc" };
	/** Headers sent as they are. */
	private static final String[] PLAIN_HEADERS = { "SAP-Tenant-Id", "X-EcmAddPrincipals" };

	@Override
	public Map<String, List<String>> getHTTPHeaders(String url) {
		// The map is case-insensitive, so a session header replaces a standard header that differs
		// only in case instead of sitting beside it.
		Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
		Map<String, List<String>> standard = super.getHTTPHeaders(url);
		if (standard != null) {
			headers.putAll(standard);
		}
		// Session headers are put after the standard ones, so they win when names clash. Missing
		// session values send no header.
		for (String name : ENCODED_HEADERS) {
			Object value = getSession().get(name);
			if (value != null) {
				headers.put(name, single(encodeUTF8(value.toString())));
			}
		}
		for (String name : PLAIN_HEADERS) {
			Object value = getSession().get(name);
			if (value != null) {
				headers.put(name, single(value.toString()));
			}
		}
		return headers;
	}

	/**
	 * Builds a new list for each header, so the returned map holds no shared lists.
	 */
	private static List<String> single(String value) {
		List<String> list = new ArrayList<String>(1);
		list.add(value);
		return list;
	}

	/**
	 * Encodes a header value so that any character survives the transport: UTF-8 bytes,
	 * URL-encoded.
	 */
	public static String encodeUTF8(String value) {
		try {
			// URLEncoder uses form encoding, in which a space becomes "+": "a b" gives "a+b" and
			// "ä" gives "%C3%A4".
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("UTF-8 is an unknown encoding", e);
		}
	}
}
