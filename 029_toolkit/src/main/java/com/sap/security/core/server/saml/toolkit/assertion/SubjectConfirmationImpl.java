/*
 * Collects one or more confirmation method URIs, plus optional confirmation data and key info
 * stored as untyped objects. validate demands at least one method and checks nothing else.
 */
package com.sap.security.core.server.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.assertion.SubjectConfirmation;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.api.saml.toolkit.type.AnyURI;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SubjectConfirmationImpl implements SubjectConfirmation {

	/**
	 * Methods are kept in add order, and duplicates stay because a LinkedList does not reject
	 * them.
	 */
	private List _confirmationMethod = new LinkedList();
    /**
     * Stored as plain Object, so no type check applies either here or in validate.
     */
    private Object _subjectConfirmationData = null;
    private Object _keyInfo = null;

    public SubjectConfirmationImpl() {
    }

    public void addConfirmationMethod(AnyURI confirmationMethod) {
        _confirmationMethod.add(confirmationMethod);
    }

    public Iterator getConfirmationMethodIterator() {
        return _confirmationMethod.iterator();
    }

    public void setSubjectConfirmationData(Object subjectConfirmationData) {
        _subjectConfirmationData = subjectConfirmationData;
    }

    public Object getSubjectConfirmationData() {
        return _subjectConfirmationData;
    }

    public void setKeyInfo(Object keyInfo) {
        _keyInfo = keyInfo;
    }

    public Object getKeyInfo() {
        return _keyInfo;
    }
    
    public void validate() throws SAMLToolkitValidationException {
         // With no method added this fails, naming SubjectConfirmation and its ConfirmationMethod
         // field; the data and key info may both stay null.
         if (_confirmationMethod.size() == 0)
            throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("SubjectConfirmation", "ConfirmationMethod"), null);
    }
}
