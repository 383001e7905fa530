package com.sap.security.saml2.commons;

import java.io.Serializable;

/**
 * An authentication context as configured on a local provider: its name (the SAML 2
 * authentication context class reference), alias and the channels it applies to.
 */
public class AuthnContext implements Serializable {

	/**
	 * Keep unchanged so that instances serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = 4113508374052214950L;

	private String name;
	private String alias;
	private boolean interactive;
	private boolean https;
	private boolean http;
	private boolean custom;
	/**
	 * Set when the object is created, so a new authentication needs a new instance to get a new
	 * time.
	 */
	private long authnTime = System.currentTimeMillis();

	public AuthnContext(String name, String alias, boolean interactive, boolean https, boolean http, boolean custom) {
		this.name = name;
		this.alias = alias;
		this.interactive = interactive;
		this.https = https;
		this.http = http;
		this.custom = custom;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public boolean isInteractive() {
		return interactive;
	}

	public boolean isHTTPS() {
		return https;
	}

	public boolean isHTTP() {
		return http;
	}

	public boolean isCustom() {
		return custom;
	}

	/**
	 * @return when the user authenticated in this context (milliseconds)
	 */
	public long getAuthnTime() {
		return authnTime;
	}

	/**
	 * Equal by name alone; alias, flags and time are ignored, which lets AuthnContextList replace
	 * a context by name. A null name equals the name "null".
	 */
	public boolean equals(Object obj) {
		return (obj instanceof AuthnContext) && String.valueOf(name).equals(String.valueOf(((AuthnContext) obj).name));
	}

	public int hashCode() {
		return String.valueOf(name).hashCode();
	}

	public String toString() {
		return name;
	}
}
