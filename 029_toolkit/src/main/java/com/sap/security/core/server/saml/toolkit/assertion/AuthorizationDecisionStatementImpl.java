package com.sap.security.core.server.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.assertion.Action;
import com.sap.security.api.saml.toolkit.assertion.AuthorizationDecisionStatement;
import com.sap.security.api.saml.toolkit.assertion.Evidence;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.api.saml.toolkit.type.AnyURI;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Requires at least one action, a resource and a decision. Evidence is optional.
 */
public class AuthorizationDecisionStatementImpl extends SubjectStatementImpl implements AuthorizationDecisionStatement {
  private List _actions = new LinkedList();
  private Evidence _evidence;
  private AnyURI _resource;
  private String _decision;

  /**
   * Constructor for the AuthorizationDecisionStatementImpl object
   */
  public AuthorizationDecisionStatementImpl() {
  }

  /**
   * Add a feature to the Action attribute of the AuthorizationDecisionStatementImpl object
   *
   * @param action The feature to be added to the Action attribute
   */
  public void addAction(Action action) {
    _actions.add(action);
  }

  /**
   * Gets the actionIterator attribute of the AuthorizationDecisionStatementImpl object
   *
   * @return The actionIterator value
   */
  public Iterator getActionIterator() {
    return _actions.iterator();
  }

  /**
   * Sets the evidence attribute of the AuthorizationDecisionStatementImpl object
   *
   * @param evidence The new evidence value
   */
  public void setEvidence(Evidence evidence) {
    _evidence = evidence;
  }

  /**
   * Gets the evidence attribute of the AuthorizationDecisionStatementImpl object
   *
   * @return The evidence value
   */
  public Evidence getEvidence() {
    return _evidence;
  }

  /**
   * Sets the resource attribute of the AuthorizationDecisionStatementImpl object
   *
   * @param resource The new resource value
   */
  public void setResource(AnyURI resource) {
    _resource = resource;
  }

  /**
   * Gets the resource attribute of the AuthorizationDecisionStatementImpl object
   *
   * @return The resource value
   */
  public AnyURI getResource() {
    return _resource;
  }

  /**
   * Sets the decision attribute of the AuthorizationDecisionStatementImpl object
   *
   * @param decision The new decision value
   */
  public void setDecision(String decision) {
    _decision = decision;
  }

  /**
   * Gets the decision attribute of the AuthorizationDecisionStatementImpl object
   *
   * @return The decision value
   */
  public String getDecision() {
    return _decision;
  }

  /**
   * Presence checks run before any nested validation. A missing resource or decision is therefore
   * reported even when an action is also invalid.
   */
  public void validate() throws SAMLToolkitValidationException {
    super.validate();
    if(_actions.size() == 0)
      throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("AuthorizationDecisionStatement","Action"),null);
    if(_resource == null)
      throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("AuthorizationDecisionStatement","Resource"),null);
    if(_decision == null)
      throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("AuthorizationDecisionStatement","Decision"),null);
    // Each action must be an ActionImpl, or the cast throws ClassCastException.
    Iterator it = getActionIterator();
    while(it.hasNext())
      ((ActionImpl)it.next()).validate();
    // Evidence kann null sein, daher wird validate nur bei nicht-null
    // aufgerufen
    if(_evidence != null)
      ((EvidenceImpl)_evidence).validate();
    // The decision check runs last. Null was already rejected above, so here only an unknown
    // string fails. Matching is exact and case-sensitive: "Permit" passes, while "permit" fails
    // with ID0018.
    if("Permit".equals(_decision) || "Deny".equals(_decision) || "Indeterminate".equals(_decision)) {
    } else {
      throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0018_DECISION_VALUE.create(_decision),null);
    }
  }
}
