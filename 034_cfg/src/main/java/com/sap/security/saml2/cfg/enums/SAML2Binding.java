package com.sap.security.saml2.cfg.enums;

import java.io.Serializable;

/**
 * The SAML 2.0 protocol bindings (SAML 2.0 Bindings specification), named by their URIs.
 */
public class SAML2Binding implements Serializable {

	private static final long serialVersionUID = 4418013911873521536L;

	/**
	 * Only SOAP is back channel; every other binding goes through the user agent.
	 */
	public static final SAML2Binding SOAP_BINDING = new SAML2Binding(
			"urn:oasis:names:tc:SAML:2.0:bindings:SOAP", false);
	public static final SAML2Binding PAOS_BINDING = new SAML2Binding(
			"urn:oasis:names:tc:SAML:2.0:bindings:PAOS", true);
	public static final SAML2Binding HTTP_REDIRECT_BINDING = new SAML2Binding(
			"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect", true);
	public static final SAML2Binding HTTP_POST_BINDING = new SAML2Binding(
			"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST", true);
	public static final SAML2Binding HTTP_ARTIFACT_BINDING = new SAML2Binding(
			"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact", true);

	/**
	 * Must follow the constants, else it would hold nulls when built; getBinding only finds
	 * bindings listed here.
	 */
	private static final SAML2Binding[] ALL = { SOAP_BINDING, PAOS_BINDING, HTTP_REDIRECT_BINDING,
			HTTP_POST_BINDING, HTTP_ARTIFACT_BINDING };

	private final String name;
	private final boolean frontChannel;

	private SAML2Binding(String name, boolean frontChannel) {
		this.name = name;
		this.frontChannel = frontChannel;
	}

	/**
	 * @return the binding with the given URI, or null if the URI names no known binding.
	 */
	public static SAML2Binding getBinding(String name) {
		for (SAML2Binding binding : ALL) {
			// A null name equals no binding name, so getBinding(null) returns null.
			if (binding.name.equals(name)) {
				return binding;
			}
		}
		return null;
	}

	/**
	 * @return the URI of the binding.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return true if the binding carries messages through the user agent, false if directly
	 *         between the providers (SOAP).
	 */
	public boolean usesFrontChannel() {
		return frontChannel;
	}

	/**
	 * Keeps the constants unique when deserialized.
	 */
	private Object readResolve() {
		SAML2Binding binding = getBinding(name);
		return binding != null ? binding : this;
	}

	@Override
	public String toString() {
		return name;
	}
}
