package com.sap.security.api.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.api.saml.toolkit.type.SAMLSignature;

import java.util.Date;
import java.util.Iterator;

/**
 * Represents a SAML v1.0 &lt;Assertion&gt; as defined in SAML Core specification 2.3.2.
 */
public interface Assertion
{

	//---------------------------------------------------------
	// protocol methods

	/**
	 * @return The Conditions, or <code>null</code> if not specified.
	 */
	public Conditions getConditions();

	/**
	 * @return The Advice, or <code>null</code> if not specified.
	 */
	public Advice getAdvice();

	/**
	 * Adds a Statement, e.g. an AuthenticationStatement.
	 * @param statement The Statement to add.
	 */
	public void addStatement(Statement statement);

	/**
	 * @return Iterator over all added statements.
	 */
	public Iterator getStatementIterator();

	/**
	 * @return Iterator over the added SubjectStatements of any kind.
	 */
	public Iterator getSubjectStatementIterator();

	/**
	 * @return Iterator over the added AuthenticationStatements.
	 */
	public Iterator getAuthenticationStatementIterator();

	/**
	 * @return Iterator over the added AuthorizationDecisionStatements.
	 */
	public Iterator getAuthorizationDecisionStatementIterator();

	/**
	 * @return Iterator over the added AttributeStatements.
	 */
	public Iterator getAttributeStatementIterator();

	/**
	 * Gets the SAMLSignature instance associated with this object.
	 *
	 * @return a SAMLSignature instance that provides access to signing and
	 * 		   verification methods for this object.
	 */
	public SAMLSignature getSAMLSignature();

	/**
	 * @return the major version of this Assertion
	 */
	public int getMajorVersion();

	/**
	 * @return the minor version of this Assertion
	 */
	public int getMinorVersion();

	/**
	 * @return the <AssertionID> of this Assertion
	 */
	public String getAssertionID();

	/**
	 * @return the <Issuer> of this Assertion
	 */
	public String getIssuer();

	/**
	 * @return the <IssueInstant> attribute of this Assertion
	 */
	public Date getIssueInstant();

	/**
	 * Verifies this SAMLObject
	 * @throws SAMLToolkitValidationException if this SAMLObject does not meet
	 * the validation criteria
	 */
	public void validate() throws SAMLToolkitValidationException;
}
