package com.sap.security.api.saml.toolkit.protocol;

import com.sap.security.api.saml.toolkit.assertion.Assertion;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.api.saml.toolkit.type.AnyURI;
import com.sap.security.api.saml.toolkit.type.SAMLSignature;

import java.util.Date;
import java.util.Iterator;

/**
 * Represents a SAML v1.1 &lt;Response&gt; as defined in SAML V1.1 Core Schema (saml-schema-protocol-1.1.xsd).
 */
public interface Response
{
    //---------------------------------------------------------
    // protocol methods

    /**
     * Gets the SAMLSignature instance associated with this object.
     *  
     * @return a SAMLSignature instance that provides access to signing and
     * 		   verification methods for this object.
     */
    public SAMLSignature getSAMLSignature();
    
    /**
     * @return the <ResponseID> of this Response
     */
    public String getResponseID ();
    
    /**
     *  @return the value of the <InresponseTo> attribute
     */
    public String getInResponseTo();

    /**
     * @return the major version of this Response
     * 
     * @see #getMinorVersion()
     * 
     */
    public int getMajorVersion ();

    /**
     * @return the minor version of this Response 
     * 
     * @see #getMajorVersion()
     */
    public int getMinorVersion ();
    
    /**
     * @return the <IssueInstant> attribute of this Response
     */
    public Date getIssueInstant();

    /**
     * @return the Recipient property that identifies the location to which this Response is targeted
     */
    public AnyURI getRecipient();
    
	/**
	 * Gets the Status contained in this Response.
	 * @return The status.
	 */
    public Status getStatus();

    /**
     * Adds an Assertion to this Response.
     * 
     * @param assertion
     * 
     * @see #getAssertionIterator()
     */
    public void addAssertion (Assertion assertion);

    /**
     * @return an Iterator over all Assertions that have been added to this Response
     * 
     * @see #addAssertion(Assertion)
     */
    public Iterator getAssertionIterator();
    
	/**
	 * Verifies this SAMLObject 
	 * @throws SAMLToolkitValidationException if this SAMLObject does not meet 
	 * the validation criteria
	 */
	public void validate() throws SAMLToolkitValidationException;
	
}
