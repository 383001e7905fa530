package com.sap.security.api.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.type.AnyURI;

import java.util.Date;
import java.util.Iterator;

/**
 * Represents AuthenticationStatement as defined in SAML Core specification 2.4.3.
 */
public interface AuthenticationStatement extends SubjectStatement
{

	//---------------------------------------------------------
	// protocol methods

	/**
	 * @return The SubjectLocality, or <code>null</code> if not specified.
	 */
	public SubjectLocality getSubjectLocality();

	/**
	 * Adds an AuthorityBinding.
	 * @param authorityBinding The AuthorityBinding to add.
	 */
	public void addAuthorityBinding(AuthorityBinding authorityBinding);

	/**
	 * @return Iterator over all added AuthorityBinding elements.
	 */
	public Iterator getAuthorityBindingIterator();

	/**
	 * @return The AuthenticationMethod attribute.
	 */
	public AnyURI getAuthenticationMethod();

	/**
	 * @return The AuthenticationInstant attribute.
	 */
	public Date getAuthenticationInstant();
}
