package com.sap.security.saml2.commons;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

/**
 * Principal of a user authenticated through SAML 2 (on a service provider) or by the local
 * identity provider: who the user is, the identity provider that authenticated the user, the
 * NameID of the federation and the authentication contexts reached so far.
 */
public class SAML2Principal implements Principal, Serializable {

	private static final long serialVersionUID = -2865103413452796171L;

	private String name;
	private String idpName;
	private String nameId;
	private String nameIdFormat;
	private String nameIdNameQualifier;
	private String nameIdSPNameQualifier;
	private String spProvidedID;
	private String spName;
	private boolean mniTerminated;
	/**
	 * Kept in order of authentication; the last element is the most recent.
	 */
	private AuthnContextList authnContexts = new AuthnContextList();
	private IdPProxyContext idpProxyContext;
	private List<String> sessionIndexes = new ArrayList<String>();

	public SAML2Principal(String name, String idpName, String nameId, String nameIdFormat, AuthnContext authnContext) {
		this.name = name;
		this.idpName = idpName;
		this.nameId = nameId;
		this.nameIdFormat = nameIdFormat;
		if (authnContext != null) {
			authnContexts.add(authnContext);
		}
	}

	public SAML2Principal(String name, String idpName, String nameId, String nameIdFormat, String nameIdNameQualifier,
			String nameIdSPNameQualifier, String spProvidedID, String spName, AuthnContext authnContext,
			IdPProxyContext idpProxyContext, String sessionIndex) {
		this(name, idpName, nameId, nameIdFormat, authnContext);
		this.nameIdNameQualifier = nameIdNameQualifier;
		this.nameIdSPNameQualifier = nameIdSPNameQualifier;
		this.spProvidedID = spProvidedID;
		this.spName = spName;
		this.idpProxyContext = idpProxyContext;
		if (sessionIndex != null) {
			sessionIndexes.add(sessionIndex);
		}
	}

	/**
	 * Copy of another principal.
	 */
	public SAML2Principal(SAML2Principal another) {
		this.name = another.name;
		this.idpName = another.idpName;
		this.nameId = another.nameId;
		this.nameIdFormat = another.nameIdFormat;
		this.nameIdNameQualifier = another.nameIdNameQualifier;
		this.nameIdSPNameQualifier = another.nameIdSPNameQualifier;
		this.spProvidedID = another.spProvidedID;
		this.spName = another.spName;
		this.mniTerminated = another.mniTerminated;
		this.authnContexts = new AuthnContextList(another.authnContexts);
		this.idpProxyContext = another.idpProxyContext;
		// The session indexes get a new list; the proxy context is the same object as in the other
		// principal.
		this.sessionIndexes = new ArrayList<String>(another.sessionIndexes);
	}

	/**
	 * Copy of another principal after one more authentication: the session index (if any) is
	 * added and the authentication context becomes the last one.
	 */
	public SAML2Principal(SAML2Principal another, String sessionIndex, AuthnContext authnContext) {
		this(another);
		// A session index already present is not added twice.
		if (sessionIndex != null && !sessionIndexes.contains(sessionIndex)) {
			sessionIndexes.add(sessionIndex);
		}
		if (authnContext != null) {
			authnContexts.addOrUpdate(authnContext);
		}
	}

	/**
	 * Copy of another principal after a ManageNameID exchange: either the federation is
	 * terminated, or the NameID value and the SP provided ID change.
	 */
	public SAML2Principal(SAML2Principal another, String newNameId, String newSPProvidedID, boolean terminate) {
		this(another);
		if (terminate) {
			// Termination leaves the NameID and the SP provided ID as they were.
			this.mniTerminated = true;
		} else {
			// A null new NameID keeps the old one, but a null SP provided ID clears it.
			if (newNameId != null) {
				this.nameId = newNameId;
			}
			this.spProvidedID = newSPProvidedID;
		}
	}

	public String getName() {
		return name;
	}

	public String getIdPName() {
		return idpName;
	}

	/**
	 * @return whether the user was authenticated by the named local provider itself
	 */
	public boolean isLocalProvider(String localProviderName) {
		// A null IdP name never matches, not even a null provider name.
		return idpName != null && idpName.equals(localProviderName);
	}

	public String getNameId() {
		return nameId;
	}

	public String getNameIdFormat() {
		return nameIdFormat;
	}

	public String getNameIdNameQualifier() {
		return nameIdNameQualifier;
	}

	public String getNameIdSPNameQualifier() {
		return nameIdSPNameQualifier;
	}

	public String getSPProvidedID() {
		return spProvidedID;
	}

	public String getSPName() {
		return spName;
	}

	public boolean isMNITerminated() {
		return mniTerminated;
	}

	public AuthnContextList getAuthnContexts() {
		return authnContexts;
	}

	/**
	 * @return the name of the most recent authentication context, or null
	 */
	public String getLastAuthnContext() {
		// Example: contexts [A, B] give the name of B.
		return authnContexts.isEmpty() ? null : authnContexts.get(authnContexts.size() - 1).getName();
	}

	public IdPProxyContext getIdPProxyContext() {
		return idpProxyContext;
	}

	public List<String> getSessionIndexes() {
		// Returns the list itself, so changes by a caller change this principal.
		return sessionIndexes;
	}

	public boolean equals(Object obj) {
		// Requires exactly the same class, so a subclass instance is never equal to a plain
		// SAML2Principal and equals stays symmetric.
		if (!(obj instanceof SAML2Principal) || obj.getClass() != getClass()) {
			return false;
		}
		SAML2Principal other = (SAML2Principal) obj;
		// Identity is name, IdP and NameID only; nulls compare as the text "null", so two null
		// names are equal.
		return String.valueOf(name).equals(String.valueOf(other.name))
				&& String.valueOf(idpName).equals(String.valueOf(other.idpName))
				&& String.valueOf(nameId).equals(String.valueOf(other.nameId));
	}

	public int hashCode() {
		// Uses the same three fields as equals, so equal principals get equal hash codes.
		return (String.valueOf(name) + '|' + idpName + '|' + nameId).hashCode();
	}

	public String toString() {
		return "SAML2Principal [name=" + name + ", idp=" + idpName + ", nameId=" + nameId + ", format=" + nameIdFormat
				+ ", spProvidedID=" + spProvidedID + ", authnContexts=" + authnContexts + ", sessionIndexes="
				+ sessionIndexes + ", mniTerminated=" + mniTerminated + ", proxyContext=" + idpProxyContext + "]";
	}
}
