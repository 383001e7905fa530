package com.sap.security.api.saml.toolkit.protocol;

import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.api.saml.toolkit.type.QName;
import com.sap.security.api.saml.toolkit.type.SAMLSignature;

import java.util.Date;
import java.util.Iterator;

/**
 * Represents a SAML v1.1 &lt;Request&gt; as defined in SAML V1.1 Core Schema (saml-schema-protocol-1.1.xsd).
 */
public interface Request
{
    //---------------------------------------------------------
    // protocol methods

    /**
     * 
     * Adds namespace qualified element to this Request's <RespondWith> element
     * which identifies an assertion element that must be returned in the response.
     *  
     * @param element the namespace qualified element identifying the assertion that must be returned
     * in the response, e.g. saml::Attribute, saml::Assertion etc.
     * 
     * @see #getRespondWithIterator()
     */
    public void addRespondWith (QName element);
    
    /**
     * @return Returns an Iterator over all namespace qualified elements that have been
     * added to this Request, thus are requested to be included in the response.
     * 
     * @see #addRespondWith(QName)
     */
    public Iterator getRespondWithIterator();
    
    /**
     * Gets the SAMLSignature instance associated with this object.
     *  
     * @return a SAMLSignature instance that provides access to signing and
     * 		   verification methods for this object.
     */
    public SAMLSignature getSAMLSignature();
    
    /**
     * @return the <RequestID> of this Request
     */
    public String getRequestID ();

    /**
     * @return the major version of this Request
     * 
     * @see #getMinorVersion()
     */
    public int getMajorVersion ();

    /**
     * @return the minor version of this Request 
     * 
     * @see #getMajorVersion()
     */
    public int getMinorVersion ();
    
    /**
     * @return the <IssueInstant> attribute of this Request
     */
    public Date getIssueInstant();
    
    /**
     * @return the Query contained in this Request.
     */
    public Query getQuery();

    
    /**
     * Adds a AssertionIDReference to this Request
     *  
     * @param assertionIDReference
     * 
     * @see #getAssertionIDReferenceIterator()
     */
    public void addAssertionIDReference (String assertionIDReference);
    
    /**
     * @return an Iterator over all AssertionIDReferences that have been added to this Request
     * 
     * @see #addAssertionIDReference(String)
     */
    public Iterator getAssertionIDReferenceIterator();
    
    /**
     * Adds an AssertionArtifact to this Request. To manage AssertionArtifact, 
     * please use the AssertionArtifact and its implementations like
     * the AssertionArtifactType1 and AssertionArtifactType2.
     * 
     * @param assertionArtifact
     * 
     * @see #getAssertionArtifactIterator()
     */
    public void addAssertionArtifact (String assertionArtifact);
    
    /**
     * @return an Iterator over all AssertionArtifacts that have been added to this Request
     * 
     * @see #addAssertionArtifact(String)
     */
    public Iterator getAssertionArtifactIterator();
    
	/**
	 * Verifies this SAMLObject 
	 * @throws SAMLToolkitValidationException if this SAMLObject does not meet 
	 * the validation criteria
	 */
	public void validate() throws SAMLToolkitValidationException;

}
