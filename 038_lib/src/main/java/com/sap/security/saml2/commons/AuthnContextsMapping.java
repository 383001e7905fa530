package com.sap.security.saml2.commons;

import java.util.ArrayList;
import java.util.List;

import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;

/**
 * Converts between lists of authentication context names and their string form: comma
 * separated names or aliases, as passed in request parameters and login module options.
 */
public class AuthnContextsMapping {

	public static final String SEPARATOR = ",";

	/**
	 * Parses names or aliases of authentication contexts configured on the provider. Aliases
	 * are replaced by the names; entries the provider does not know are dropped.
	 */
	public static List<String> parseAuthnContextString(SAML2LocalProvider provider, String authnContexts) {
		List<String> result = new ArrayList<String>();
		if (authnContexts == null) {
			return result;
		}
		// Blank entries are skipped, e.g. "a, ,b," is read as "a" and "b".
		for (String token : authnContexts.split(SEPARATOR)) {
			token = token.trim();
			if (token.length() == 0) {
				continue;
			}
			// Names are tried before aliases, so a token that is the name of one context and the
			// alias of another picks the named one.
			SAML2CfgAuthenticationContext context = provider.getAuthenticationContextByName(token);
			if (context == null) {
				context = provider.getAuthenticationContextByAlias(token);
			}
			// Keeps first-occurrence order and drops repeats, also when a name and its alias both
			// appear.
			if (context != null && !result.contains(context.getName())) {
				result.add(context.getName());
			}
		}
		return result;
	}

	/**
	 * An empty list gives ""; a name containing the separator would not parse back to the same
	 * list.
	 */
	public static String buildAuthnContextString(List<String> names) {
		StringBuilder result = new StringBuilder();
		for (String name : names) {
			if (result.length() > 0) {
				result.append(SEPARATOR);
			}
			result.append(name);
		}
		return result.toString();
	}
}
