package com.sap.security.core.server.https;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Matches the host name against the DNS names (or IP addresses) of the certificate's subject
 * alternative names, and against the common names of the subject only if there are none.
 * The strict instance lets a wildcard "*" stand for exactly one leftmost label
 * ("*.example.org" matches "a.example.org", not "a.b.example.org"); the lenient one lets it
 * stand for any number of labels.
 */
public class DefaultHostnameVerifier implements HostnameVerifier {

	private static final DefaultHostnameVerifier STRICT = new DefaultHostnameVerifier(true);

	private final boolean strict;

	private DefaultHostnameVerifier(boolean strict) {
		this.strict = strict;
	}

	public static DefaultHostnameVerifier getStrictInstance() {
		return STRICT;
	}

	public boolean verify(String hostname, X509Certificate certificate) {
		if (hostname == null || certificate == null) {
			return false;
		}
		// A fixed locale keeps the lower-casing independent of the server's default locale, such
		// as the Turkish dotless i.
		String host = hostname.toLowerCase(Locale.ENGLISH);
		List names = new ArrayList();
		boolean hasAltNames = false;
		try {
			Collection altNames = certificate.getSubjectAlternativeNames();
			if (altNames != null) {
				for (Object o : altNames) {
					List entry = (List) o;
					int type = ((Integer) entry.get(0)).intValue();
					// 2: dNSName, 7: iPAddress
					if (type == 2 || type == 7) {
						// Only DNS and IP entries count. A certificate with only other alternative
						// names, such as e-mail, still falls back to the common names.
						hasAltNames = true;
						names.add(((String) entry.get(1)).toLowerCase(Locale.ENGLISH));
					}
				}
			}
		} catch (CertificateParsingException e) {
			// An alternative names extension that cannot be parsed fails the check.
			return false;
		}
		if (!hasAltNames) {
			try {
				LdapName dn = new LdapName(certificate.getSubjectX500Principal().getName());
				for (Rdn rdn : dn.getRdns()) {
					if ("CN".equalsIgnoreCase(rdn.getType())) {
						names.add(rdn.getValue().toString().toLowerCase(Locale.ENGLISH));
					}
				}
			} catch (InvalidNameException e) {
				return false;
			}
		}
		for (int i = 0; i < names.size(); i++) {
			if (matches(host, (String) names.get(i))) {
				return true;
			}
		}
		return false;
	}

	private boolean matches(String host, String name) {
		if (!name.startsWith("*.")) {
			// A name without a leading "*." must equal the host; a '*' anywhere else is taken
			// literally.
			return host.equals(name);
		}
		String suffix = name.substring(1); // ".example.org"
		// An empty label does not match: "*.example.org" does not match the host ".example.org".
		if (!host.endsWith(suffix) || host.length() == suffix.length()) {
			return false;
		}
		String label = host.substring(0, host.length() - suffix.length());
		// Example: the host "a.b.example.org" leaves the label "a.b", which the strict instance
		// refuses.
		return !strict || label.indexOf('.') < 0;
	}
}
