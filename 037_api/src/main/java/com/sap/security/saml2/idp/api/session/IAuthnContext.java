package com.sap.security.saml2.idp.api.session;

import java.util.Date;

/**
 * An authentication context (class reference) in which the subject of an IdP session
 * authenticated.
 */
public interface IAuthnContext {

	public String getName();

	/**
	 * May be null; AuthnCtxCreationTimeComparator sorts such contexts first.
	 */
	public Date getCreationDate();

	public Date getLastAuthnDate();
}
