/*
 * Builds a request carrying header fields, an optional signature, the response kinds wanted and
 * one of seven query forms. Setters only store values. validate checks the required header fields
 * in a fixed order and validates every set query object. It then counts how many query forms are
 * present and demands exactly one; the first failing check ends validation with its exception.
 */
package com.sap.security.core.server.saml.toolkit.protocol;

import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.api.saml.toolkit.protocol.AttributeQuery;
import com.sap.security.api.saml.toolkit.protocol.AuthenticationQuery;
import com.sap.security.api.saml.toolkit.protocol.AuthorizationDecisionQuery;
import com.sap.security.api.saml.toolkit.protocol.Query;
import com.sap.security.api.saml.toolkit.protocol.Request;
import com.sap.security.api.saml.toolkit.protocol.SubjectQuery;
import com.sap.security.api.saml.toolkit.type.QName;
import com.sap.security.api.saml.toolkit.type.SAMLSignature;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RequestImpl implements Request {

	/**
	 * Requested response element names, in add order; validate does not check this list, so it may
	 * stay empty.
	 */
	private List _respondWith = new LinkedList();
    private SAMLSignature _signature = null;
    private String _requestID = null;
    /**
     * An int cannot be null, so _hasMajorVersion records whether the setter was called; a version
     * explicitly set to 0 still counts as present.
     */
    private int _majorVersion;
    private boolean _hasMajorVersion = false;
    /**
     * Same pairing as the major version: the flag, not the value, tells validate whether a minor
     * version was given.
     */
    private int _minorVersion;
    private boolean _hasMinorVersion = false;
    private Date _issueInstant = null;
    /**
     * This field, the four query fields below and the two lists form seven alternative request
     * bodies, and validate requires exactly one of them to be present.
     */
    private Query _query = null;
    private SubjectQuery _subjectQuery = null;
    private AuthenticationQuery _authenticationQuery = null;
    private AttributeQuery _attributeQuery = null;
    private AuthorizationDecisionQuery _authorizationDecisionQuery = null;
    /**
     * A non-empty list counts as one query form, whether it holds one reference or many.
     */
    private List _assertionIDReference = new LinkedList();
    /**
     * Likewise, any non-zero number of artifacts counts as a single query form.
     */
    private List _assertionArtifact = new LinkedList();

    public RequestImpl() {
    }

    public void addRespondWith(QName respondWith) {
        _respondWith.add(respondWith);
    }

    public Iterator getRespondWithIterator() {
        return _respondWith.iterator();
    }

    public void setSAMLSignature(SAMLSignature signature) {
        _signature = signature;
    }

    public SAMLSignature getSAMLSignature() {
        return _signature;
    }

    public void setRequestID(String requestID) {
        _requestID = requestID;
    }

    public String getRequestID() {
        return _requestID;
    }

    public void setMajorVersion(int majorVersion) {
        _majorVersion = majorVersion;
        _hasMajorVersion = true;
    }

    public int getMajorVersion() {
        return _majorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        _minorVersion = minorVersion;
        _hasMinorVersion = true;
    }

    public int getMinorVersion() {
        return _minorVersion;
    }

    public void setIssueInstant(Date issueInstant) {
        _issueInstant = issueInstant;
    }

    public Date getIssueInstant() {
        return _issueInstant;
    }

    public void setQuery(Query query) {
        _query = query;
    }

    public Query getQuery() {
        return _query;
    }

    public void setSubjectQuery(SubjectQuery subjectQuery) {
        _subjectQuery = subjectQuery;
    }

    public SubjectQuery getSubjectQuery() {
        return _subjectQuery;
    }

    public void setAuthenticationQuery(AuthenticationQuery authenticationQuery) {
        _authenticationQuery = authenticationQuery;
    }

    public AuthenticationQuery getAuthenticationQuery() {
        return _authenticationQuery;
    }

    public void setAttributeQuery(AttributeQuery attributeQuery) {
        _attributeQuery = attributeQuery;
    }

    public AttributeQuery getAttributeQuery() {
        return _attributeQuery;
    }

    public void setAuthorizationDecisionQuery(AuthorizationDecisionQuery authorizationDecisionQuery) {
        _authorizationDecisionQuery = authorizationDecisionQuery;
    }

    public AuthorizationDecisionQuery getAuthorizationDecisionQuery() {
        return _authorizationDecisionQuery;
    }

    public void addAssertionIDReference(String assertionIDReference) {
        _assertionIDReference.add(assertionIDReference);
    }

    public Iterator getAssertionIDReferenceIterator() {
        return _assertionIDReference.iterator();
    }

    public void addAssertionArtifact(String assertionArtifact) {
        _assertionArtifact.add(assertionArtifact);
    }

    public Iterator getAssertionArtifactIterator() {
        return _assertionArtifact.iterator();
    }
    
    public void validate() throws SAMLToolkitValidationException {
        // Header checks run in this order, so if both the request ID and the issue instant are
        // missing, only the request ID is reported.
        if (_requestID == null)
            throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("Request", "RequestID"), null);
        if (!_hasMajorVersion)
            throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("Request", "MajorVersion"), null);
        if (!_hasMinorVersion)
            throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("Request", "MinorVersion"), null);
        if (_issueInstant == null) 
            throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("Request", "IssueInstant"), null);
        
        // Each set query object is validated as soon as it is found, so a query's own failure is
        // reported ahead of the count check below. Each cast needs the matching Impl class; any
        // other implementation raises ClassCastException.
        int queryTypeCounter = 0;
        if (_query != null) {
            ((QueryImpl) _query).validate();
            queryTypeCounter++;
        }
        if (_subjectQuery != null) {
            ((SubjectQueryImpl) _subjectQuery).validate();
            queryTypeCounter++;
        }
        if (_authenticationQuery != null) {
            ((AuthenticationQueryImpl) _authenticationQuery).validate();
            queryTypeCounter++;
        }
        if (_attributeQuery != null) {
            ((AttributeQueryImpl) _attributeQuery).validate();
            queryTypeCounter++;
        }
        if (_authorizationDecisionQuery != null) {
            ((AuthorizationDecisionQueryImpl) _authorizationDecisionQuery).validate();
            queryTypeCounter++;
        }
        if (!_assertionIDReference.isEmpty())
            queryTypeCounter++;
        
        if (!_assertionArtifact.isEmpty())
            queryTypeCounter++;
        
        // Example: a subject query plus two assertion ID references gives 1 + 1 = 2 and fails,
        // reporting count 2. A request with nothing set gives 0 and also fails; only a count of
        // exactly 1 passes.
        if (queryTypeCounter != 1)
            throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0021_REQUEST_QUERY_STRUCTURE.create(new Integer(queryTypeCounter)), null);
    }
}
