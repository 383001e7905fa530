package com.sap.security.saml2.cfg.enums;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The authentication context classes of SAML 2.0 (Authentication Context specification), named
 * by their URIs, with a short alias and the channels they fit: whether they can be used over
 * HTTP and over HTTPS, and whether the user takes part (interactive).
 */
public class SAML2AuthenticationContext implements Serializable {

	/**
	 * Changing this stops instances serialized earlier from being read.
	 */
	private static final long serialVersionUID = -2380733016585937165L;

	private static final String PREFIX = "urn:oasis:names:tc:SAML:2.0:ac:classes:";

	/**
	 * Must stay above the constants: each create call puts into this map while the class
	 * initializes, so a later declaration would still be null then. LinkedHashMap keeps
	 * declaration order for getAllAuthenticationContexts.
	 */
	private static final Map<String, SAML2AuthenticationContext> contexts = new LinkedHashMap<String, SAML2AuthenticationContext>();

	/**
	 * Flags are http, https, interactive. The name is PREFIX plus the alias, e.g. Kerberos gives
	 * urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos.
	 */
	public static final SAML2AuthenticationContext INTERNET_PROTOCOL = create("InternetProtocol", true, true, false);
	public static final SAML2AuthenticationContext INTERNET_PROTOCOL_PASSWORD = create("InternetProtocolPassword", true, true, true);
	public static final SAML2AuthenticationContext KERBEROS = create("Kerberos", true, true, false);
	public static final SAML2AuthenticationContext MOBILE_ONE_FACTOR_UNREGISTERED = create("MobileOneFactorUnregistered", true, true, true);
	public static final SAML2AuthenticationContext MOBILE_TWO_FACTOR_UNREGISTERED = create("MobileTwoFactorUnregistered", true, true, true);
	public static final SAML2AuthenticationContext MOBILE_ONE_FACTOR_CONTRACT = create("MobileOneFactorContract", true, true, true);
	public static final SAML2AuthenticationContext MOBILE_TWO_FACTOR_CONTRACT = create("MobileTwoFactorContract", true, true, true);
	/** A password sent over an unprotected channel. */
	public static final SAML2AuthenticationContext PASSWORD = create("Password", true, false, true);
	/** A password sent over a protected (SSL/TLS) channel. */
	public static final SAML2AuthenticationContext PASSWORD_PROTECTED = create("PasswordProtectedTransport", false, true, true);
	public static final SAML2AuthenticationContext PREVIOUS_SESSION = create("PreviousSession", true, true, false);
	public static final SAML2AuthenticationContext X509 = create("X509", false, true, false);
	public static final SAML2AuthenticationContext PGP = create("PGP", true, true, false);
	public static final SAML2AuthenticationContext SPKI = create("SPKI", true, true, false);
	public static final SAML2AuthenticationContext XML_DSIG = create("XMLDSig", true, true, false);
	public static final SAML2AuthenticationContext SMARTCARD = create("Smartcard", true, true, true);
	public static final SAML2AuthenticationContext SMARTCARD_PKI = create("SmartcardPKI", false, true, true);
	public static final SAML2AuthenticationContext SOFTWARE_PKI = create("SoftwarePKI", false, true, false);
	public static final SAML2AuthenticationContext TELEPHONY = create("Telephony", true, true, true);
	public static final SAML2AuthenticationContext NOMAD_TELEPHONY = create("NomadTelephony", true, true, true);
	public static final SAML2AuthenticationContext PERSONAL_TELEPHONY = create("PersonalTelephony", true, true, true);
	public static final SAML2AuthenticationContext AUTHENTICATED_TELEPHONY = create("AuthenticatedTelephony", true, true, true);
	public static final SAML2AuthenticationContext SECURE_REMOTE_PASSWORD = create("SecureRemotePassword", true, true, true);
	public static final SAML2AuthenticationContext TLS_CLIENT = create("TLSClient", false, true, false);
	public static final SAML2AuthenticationContext TIME_SYNC_TOKEN = create("TimeSyncToken", true, true, true);
	public static final SAML2AuthenticationContext UNSPECIFIED = create("unspecified", true, true, true);

	private final String name;
	private final String alias;
	private final boolean http;
	private final boolean https;
	private final boolean interactive;

	private SAML2AuthenticationContext(String name, String alias, boolean http, boolean https, boolean interactive) {
		this.name = name;
		this.alias = alias;
		this.http = http;
		this.https = https;
		this.interactive = interactive;
	}

	/**
	 * The map is keyed by the full URI, so a repeated alias would replace the earlier entry and
	 * drop it from getAllAuthenticationContexts.
	 */
	private static SAML2AuthenticationContext create(String alias, boolean http, boolean https, boolean interactive) {
		SAML2AuthenticationContext context = new SAML2AuthenticationContext(PREFIX + alias, alias, http, https, interactive);
		contexts.put(context.name, context);
		return context;
	}

	/**
	 * @return the context class with the given URI, or null.
	 */
	public static SAML2AuthenticationContext getAuthenticationContextByName(String name) {
		// Needs the full URI, matched exactly; an alias or null finds nothing and gives null.
		return contexts.get(name);
	}

	/**
	 * @return all context classes, in the order above.
	 */
	public static Set<SAML2AuthenticationContext> getAllAuthenticationContexts() {
		// A fresh read-only copy on each call, so callers cannot change the registry.
		return Collections.unmodifiableSet(new LinkedHashSet<SAML2AuthenticationContext>(contexts.values()));
	}

	/**
	 * @return the URI of the context class.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the short name of the context class.
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * @return true if the context class fits unprotected HTTP.
	 */
	public boolean isHTTP() {
		return http;
	}

	/**
	 * @return true if the context class fits HTTPS.
	 */
	public boolean isHTTPS() {
		return https;
	}

	/**
	 * @return true if the user takes part in the authentication.
	 */
	public boolean isInteractive() {
		return interactive;
	}

	/**
	 * After deserialization the registered constant with the same URI is returned, so comparing by
	 * identity keeps working; an unknown URI keeps the deserialized copy.
	 */
	private Object readResolve() {
		SAML2AuthenticationContext context = getAuthenticationContextByName(name);
		return context != null ? context : this;
	}

	@Override
	public String toString() {
		return name;
	}
}
