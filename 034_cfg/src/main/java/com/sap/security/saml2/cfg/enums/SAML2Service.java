/*
 * Defines five SAML 2.0 service endpoint types as singleton constants, each with a protocol name
 * and a short text. A static map lets callers look services up by protocol name, and a static list
 * marks which ones are indexed. Since equals is not overridden, comparisons work by identity, and
 * readResolve keeps that working after deserialization by swapping in the registered constant.
 */
package com.sap.security.saml2.cfg.enums;

import com.sap.security.saml2.cfg.util.CfgUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SAML2Service implements Serializable {

	private static final long serialVersionUID = -5081021313690802566L;

	private static final String MNI_SERVICE = "ManageNameIDService";
	private static final String AC_SERVICE = "AssertionConsumerService";
	private static final String SSO_SERVICE = "SingleSignOnService";
	private static final String ARTIFACT_SERVICE = "ArtifactResolutionService";
	private static final String SLO_SERVICE = "SingleLogoutService";

	private final String name;
	private final String text;

	public static final SAML2Service SINGLE_LOGOUT_SERVICE = new SAML2Service(
			SLO_SERVICE, "SingleLogout");
	public static final SAML2Service ARTIFACT_RESOLUTION_SERVICE = new SAML2Service(
			ARTIFACT_SERVICE, "ArtifactResolution");
	public static final SAML2Service SINGLE_SIGN_ON_SERVICE = new SAML2Service(
			SSO_SERVICE, "SingleSignOn");
	public static final SAML2Service ASSERTION_CONSUMER_SERVICE = new SAML2Service(
			AC_SERVICE, "AssertionConsumer");
	public static final SAML2Service MANAGE_NAMEID_SERVICE = new SAML2Service(
			MNI_SERVICE, "ManageNameID");

	private static final Map<String, SAML2Service> stringServiceMapping = new HashMap<String, SAML2Service>(
			6);
	static {
		stringServiceMapping.put(SINGLE_LOGOUT_SERVICE.getName(),
				SINGLE_LOGOUT_SERVICE);
		stringServiceMapping.put(ARTIFACT_RESOLUTION_SERVICE.getName(),
				ARTIFACT_RESOLUTION_SERVICE);
		stringServiceMapping.put(SINGLE_SIGN_ON_SERVICE.getName(),
				SINGLE_SIGN_ON_SERVICE);
		stringServiceMapping.put(ASSERTION_CONSUMER_SERVICE.getName(),
				ASSERTION_CONSUMER_SERVICE);
		// The key is the string constant itself, which equals MANAGE_NAMEID_SERVICE.getName(), so
		// it sits under the same key as the other entries use.
		stringServiceMapping.put(MNI_SERVICE, MANAGE_NAMEID_SERVICE);
	}

	/**
	 * Only artifact resolution and assertion consumer are indexed; contains here compares by
	 * identity, so deserialized copies depend on readResolve.
	 */
	private static final List<SAML2Service> indexedServices = new ArrayList<SAML2Service>();
	static {
		indexedServices.add(ARTIFACT_RESOLUTION_SERVICE);
		indexedServices.add(ASSERTION_CONSUMER_SERVICE);
	}

	public static Set<SAML2Service> getAllServices() {
		return new HashSet<SAML2Service>(stringServiceMapping.values());
	}

	private SAML2Service(final String name, final String text) {
		this.name = name;
		this.text = text;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return getName();
	}

	public static SAML2Service getService(final String name) {
		if (CfgUtils.isEmpty(name)) {
			return null;
		}
		// Matches the protocol name exactly: "SingleLogoutService" yields SINGLE_LOGOUT_SERVICE,
		// but its text "SingleLogout" yields null.
		return stringServiceMapping.get(name);
	}

	public boolean isIndexedService() {
		return indexedServices.contains(this);
	}

	/**
	 * Replaces a deserialized copy with the registered constant of the same name, so identity
	 * checks keep holding.
	 */
	private Object readResolve() {
		final SAML2Service resolved = stringServiceMapping.get(name);
		return resolved != null ? resolved : this;
	}

}
