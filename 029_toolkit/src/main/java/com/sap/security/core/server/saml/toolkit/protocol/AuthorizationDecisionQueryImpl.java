/*
 * Subject query asking for a decision on a resource; it holds actions, a resource URI and optional
 * evidence. validate runs the parent's checks, then requires at least one action and a resource.
 * After that it validates each action and, if one is set, the evidence.
 */
package com.sap.security.core.server.saml.toolkit.protocol;

import com.sap.security.api.saml.toolkit.assertion.Action;
import com.sap.security.api.saml.toolkit.assertion.Evidence;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.api.saml.toolkit.protocol.AuthorizationDecisionQuery;
import com.sap.security.api.saml.toolkit.type.AnyURI;
import com.sap.security.core.server.saml.toolkit.assertion.ActionImpl;
import com.sap.security.core.server.saml.toolkit.assertion.EvidenceImpl;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AuthorizationDecisionQueryImpl extends SubjectQueryImpl implements AuthorizationDecisionQuery {

	/**
	 * Actions are kept in add order, and duplicates stay.
	 */
	private List _action = new LinkedList();
    private Evidence _evidence = null;
    private AnyURI _resource = null;

    public AuthorizationDecisionQueryImpl() {
        super();
    }

    public void addAction(Action action) {
        _action.add(action);
    }

    public Iterator getActionIterator() {
        return _action.iterator();
    }

    public void setEvidence(Evidence evidence) {
        _evidence = evidence;
    }

    public Evidence getEvidence() {
        return _evidence;
    }

    public void setResource(AnyURI resource) {
        _resource = resource;
    }

    public AnyURI getResource() {
        return _resource;
    }

    public void validate() throws SAMLToolkitValidationException {
        super.validate();
        // Both presence checks run before any action is validated, so a missing resource is
        // reported even when an action itself is invalid.
        if (_action.isEmpty())
            throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("AuthorizationDecisionQuery", "Action"), null);
        if (_resource == null)
            throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("AuthorizationDecisionQuery", "Resource"), null);
        
        // iterate through all actions
        Iterator actions = getActionIterator();
        // Each action must be an ActionImpl because of the cast, and the first failing action ends
        // validation.
        while (actions.hasNext()) {
            ((ActionImpl) actions.next()).validate();
        }
        // Evidence is optional. When set it must be an EvidenceImpl and, per its validate, hold at
        // least one entry.
        if (_evidence != null)
            ((EvidenceImpl) _evidence).validate();        
    }
}
