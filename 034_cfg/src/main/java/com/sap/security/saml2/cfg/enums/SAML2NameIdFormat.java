package com.sap.security.saml2.cfg.enums;

import com.sap.security.saml2.cfg.util.CfgUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Type-safe set of NameID formats that can also grow at runtime through fromName, so it is a class
 * rather than an enum.
 */
public class SAML2NameIdFormat implements Serializable {

	private static final long serialVersionUID = -7557208390139520850L;

	public static final SAML2NameIdFormat UNSPECIFIED = new SAML2NameIdFormat(
			"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified",
			"Unspecified", "Unspecified");

	public static final SAML2NameIdFormat TRANSIENT = new SAML2NameIdFormat(
			"urn:oasis:names:tc:SAML:2.0:nameid-format:transient", "Transient",
			"Transient");

	public static final SAML2NameIdFormat PERSISTENT = new SAML2NameIdFormat(
			"urn:oasis:names:tc:SAML:2.0:nameid-format:persistent",
			"Persistent", "Persistent");

	public static final SAML2NameIdFormat E_MAIL = new SAML2NameIdFormat(
			"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress", "E-mail",
			"Email");

	public static final SAML2NameIdFormat X509_SUBJECT_NAME = new SAML2NameIdFormat(
			"urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName",
			"X509 Subject Name", "X509");

	public static final SAML2NameIdFormat WINDOWS_DOMAIN_QUALIFIED_NAME = new SAML2NameIdFormat(
			"urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName",
			"Windows Name", "WindowsName");

	public static final SAML2NameIdFormat KERBEROS = new SAML2NameIdFormat(
			"urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos", "Kerberos",
			"Kerberos");

	/**
	 * All known NameID formats mapped by their name. Custom formats are added
	 * by {@link #fromName(String)}. Access is synchronized on the map itself.
	 */
	private static final Map<String, SAML2NameIdFormat> stringNameIdFormatMap = new HashMap<String, SAML2NameIdFormat>();
	static {
		// The map is keyed by the URN name, not by the short key, so getNameIdFormatByKey has to
		// scan the values.
		stringNameIdFormatMap.put(UNSPECIFIED.getName(), UNSPECIFIED);
		stringNameIdFormatMap.put(TRANSIENT.getName(), TRANSIENT);
		stringNameIdFormatMap.put(PERSISTENT.getName(), PERSISTENT);
		stringNameIdFormatMap.put(E_MAIL.getName(), E_MAIL);
		stringNameIdFormatMap.put(KERBEROS.getName(), KERBEROS);
		stringNameIdFormatMap.put(WINDOWS_DOMAIN_QUALIFIED_NAME.getName(),
				WINDOWS_DOMAIN_QUALIFIED_NAME);
		stringNameIdFormatMap.put(X509_SUBJECT_NAME.getName(),
				X509_SUBJECT_NAME);
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate it while fromName adds entries.
	 */
	public static Set<SAML2NameIdFormat> getAllNameIdFormats() {
		synchronized (stringNameIdFormatMap) {
			return new HashSet<SAML2NameIdFormat>(stringNameIdFormatMap.values());
		}
	}

	private final String name;
	private final String text;
	private final String key;

	private SAML2NameIdFormat(String name, String text, String key) {
		this.name = name;
		this.text = text;
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Factory method to lookup a NameIDFormat by the configuration key.
	 * 
	 * @param key
	 * @return NameIDFormat
	 */
	public static final SAML2NameIdFormat getNameIdFormatByKey(String key) {
		if (CfgUtils.isEmpty(key)) {
			return null;
		}
		// Linear, case-insensitive scan over the values: "email" matches E_MAIL's key "Email".
		// With duplicate keys, HashMap iteration order decides which one wins.
		synchronized (stringNameIdFormatMap) {
			for (Iterator<String> iterator = stringNameIdFormatMap.keySet().iterator(); iterator
					.hasNext();) {
				final String name = iterator.next();
				// A custom format made by fromName uses its name as its key, so it can also be
				// found here by that name, ignoring case.
				if (key.equalsIgnoreCase(stringNameIdFormatMap.get(name).getKey())) {
					return stringNameIdFormatMap.get(name);
				}
			}
		}
		return null;
	}

	/**
	 * Factory method to lookup a NameIDFormat by the name property.
	 * 
	 * @param name
	 * @return NameIDFormat
	 */
	public static final SAML2NameIdFormat getNameIdFormatByName(String name) {
		if (CfgUtils.isEmpty(name)) {
			return null;
		}
		synchronized (stringNameIdFormatMap) {
			// Exact, case-sensitive match on the full URN; a custom name is found only after
			// fromName has registered it.
			return stringNameIdFormatMap.get(name);
		}
	}

	/**
	 * Factory method to lookup a NameIDFormat by the name property. If no such
	 * NameIDFormat exists, a new one is created and added to the map. This
	 * method never creates a new NameIdFormat from an empty string.
	 * 
	 * @param name
	 * @return NameIdFormat
	 */
	public static final SAML2NameIdFormat fromName(String name) {
		if (CfgUtils.isEmpty(name)) {
			return null;
		}
		synchronized (stringNameIdFormatMap) {
			// Check and insert happen under one lock, so two threads asking for the same new name
			// get the same instance.
			if (!stringNameIdFormatMap.containsKey(name)) {
				// Name, text and key are all the given string, since a custom format has no
				// separate label.
				stringNameIdFormatMap.put(name, new SAML2NameIdFormat(name,
						name, name));
			}
			return stringNameIdFormatMap.get(name);
		}
	}

	/**
	 * Returns the name of this NameIdFormat.
	 */
	private Object readResolve() {
		SAML2NameIdFormat resolved = getNameIdFormatByName(name);
		return resolved != null ? resolved : this;
	}

	@Override
	public String toString() {
		return getName();
	}

}
