package com.sap.security.saml2.commons.proxy;

/**
 * Asks the local identity provider to log out the IdP session of the given client (login
 * session) id.
 */
public class ProxyLogoutRequest extends ProxyMessage {

	/**
	 * The message is Serializable; keep this value only while the serialized fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 4930713779612557785L;

	private String sessionClientId;

	private String nameId;

	private String nameIdFormat;

	public String getSessionClientId() {
		return sessionClientId;
	}

	public void setSessionClientId(String sessionClientId) {
		this.sessionClientId = sessionClientId;
	}

	public String getNameId() {
		return nameId;
	}

	public void setNameId(String nameId) {
		this.nameId = nameId;
	}

	public String getNameIdFormat() {
		return nameIdFormat;
	}

	public void setNameIdFormat(String nameIdFormat) {
		this.nameIdFormat = nameIdFormat;
	}

	public String toString() {
		return "ProxyLogoutRequest [sessionClientId=" + sessionClientId + ", nameId=" + nameId + ", format="
				+ nameIdFormat + "]";
	}
}
