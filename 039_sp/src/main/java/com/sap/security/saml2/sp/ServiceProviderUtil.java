package com.sap.security.saml2.sp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.sap.security.api.IPrincipal;

/**
 * Values the service provider derives from the SAML 2 session: ids that are the same on every
 * server node for the same session or federation, and user store namespaces.
 */
public class ServiceProviderUtil {

	/**
	 * @return the id of the login session made for the IdP session index (the same on each node):
	 *         a hash over local SP, identity provider and session index
	 */
	public static String composeClusterWideClientID(String sessionIndex, String spName, String idpName) {
		return hash("client", spName, idpName, sessionIndex);
	}

	/**
	 * @return the value under which login sessions of the NameID are found: a hash over local
	 *         SP, identity provider and NameID value
	 */
	public static String composeClusterNameIdValue(String spName, String idpName, String nameId) {
		return hash("nameid", spName, idpName, nameId);
	}

	/**
	 * @return the namespace of a user attribute; the default namespace of the user store when none is configured
	 */
	public static String resolveNamespace(String namespace) {
		return (namespace == null || namespace.trim().length() == 0) ? IPrincipal.DEFAULT_NAMESPACE : namespace.trim();
	}

	/**
	 * The kind prefix keeps client IDs and NameID values apart even for equal inputs, and a zero
	 * byte ends each field, so ("ab", "c") and ("a", "bc") hash differently.
	 */
	private static String hash(String kind, String... values) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(kind.getBytes(StandardCharsets.UTF_8));
			for (String value : values) {
				digest.update((byte) 0);
				// String.valueOf makes a null value hash like the text "null".
				digest.update(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// Each byte gives two lowercase hex digits, including its leading zero (0x0a gives
				// "0a"), so the result is always 64 characters.
				hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java SE platform has to provide SHA-256, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
