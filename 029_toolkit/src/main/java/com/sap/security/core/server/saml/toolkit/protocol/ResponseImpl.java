/*
 * Builds a response carrying header fields, a status, assertions and an optional signature.
 * validate checks the required fields in a fixed order, then validates the status and each
 * assertion; the first failure ends validation. The reference to the answered request, the
 * recipient and the signature are not checked, so they may stay null.
 */
package com.sap.security.core.server.saml.toolkit.protocol;

import com.sap.security.api.saml.toolkit.assertion.Assertion;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.api.saml.toolkit.protocol.Response;
import com.sap.security.api.saml.toolkit.protocol.Status;
import com.sap.security.api.saml.toolkit.type.AnyURI;
import com.sap.security.api.saml.toolkit.type.SAMLSignature;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ResponseImpl implements Response {

	private String _responseID = null;
    private String _inResponseTo = null;
    /**
     * As with the request, the flag tells an unset version from one set to 0, which the int alone
     * cannot do.
     */
    private int _majorVersion;
    private boolean _hasMajorVersion = false;
    private int _minorVersion;
    private boolean _hasMinorVersion = false;
    private Date _issueInstant = null;
    private AnyURI _recipient = null;
    private Status _status = null;
    /**
     * Assertions are kept in add order; an empty list passes validate.
     */
    private List _assertions = new LinkedList();
    private SAMLSignature _signature = null;

    public ResponseImpl() {
    }

    public void setResponseID(String responseID) {
        this._responseID = responseID;
    }

    public String getResponseID() {
        return _responseID;
    }

    public void setInResponseTo(String inResponseTo) {
        this._inResponseTo = inResponseTo;
    }

    public String getInResponseTo() {
        return _inResponseTo;
    }

    public void setMajorVersion(int majorVersion) {
        this._majorVersion = majorVersion;
        this._hasMajorVersion = true;
    }

    public int getMajorVersion() {
        return _majorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this._minorVersion = minorVersion;
        this._hasMinorVersion = true;
    }

    public int getMinorVersion() {
        return _minorVersion;
    }

    public void setIssueInstant(Date issueInstant) {
        this._issueInstant = issueInstant;
    }

    public Date getIssueInstant() {
        return _issueInstant;
    }

    public void setRecipient(AnyURI recipient) {
        this._recipient = recipient;
    }

    public AnyURI getRecipient() {
        return _recipient;
    }

    public void setStatus(Status status) {
        this._status = status;
    }

    public Status getStatus() {
        return _status;
    }

    public void addAssertion(Assertion assertion) {
        _assertions.add(assertion);
    }

    public Iterator getAssertionIterator() {
        return _assertions.iterator();
    }

    public void setSAMLSignature(SAMLSignature signature) {
        _signature = signature;
    }

    public SAMLSignature getSAMLSignature() {
        return _signature;
    }

    public void validate() throws SAMLToolkitValidationException {
        // Order decides which error is reported: if the response ID and the status are both
        // missing, only the response ID is named.
        if (_responseID == null)
            throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("Response", "ResponseID"), null);
        if (!_hasMajorVersion)
            throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("Response", "MajorVersion"), null);
        if (!_hasMinorVersion)
            throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("Response", "MinorVersion"), null);
        if (_issueInstant == null)
            throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("Response", "IssueInstant"), null);
        // Status is required. For the nested check it must also be a StatusImpl; any other
        // implementation raises ClassCastException.
        if (_status == null)
            throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("Response", "Status"), null);
        if (_status != null)
            ((StatusImpl) _status).validate();
        
        // iterate through all assertions
        Iterator assertions = getAssertionIterator();
        // Assertions are validated through the interface, so any implementation is accepted, and
        // the first failing one stops the loop.
        while (assertions.hasNext()) {
            ((Assertion) assertions.next()).validate();
        }
    }
}
