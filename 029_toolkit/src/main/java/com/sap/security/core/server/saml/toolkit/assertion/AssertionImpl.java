/*
 * Holds one assertion's versions, ID, issuer, issue instant and signature, its optional conditions
 * and advice, and an ordered list of statements. The statement iterators are views over that
 * single list, each selecting entries by interface. validate first checks the required fields,
 * then recurses into the conditions, the advice and each statement, so one call checks the whole
 * tree.
 */
package com.sap.security.core.server.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.assertion.Advice;
import com.sap.security.api.saml.toolkit.assertion.Assertion;
import com.sap.security.api.saml.toolkit.assertion.AttributeStatement;
import com.sap.security.api.saml.toolkit.assertion.AuthenticationStatement;
import com.sap.security.api.saml.toolkit.assertion.AuthorizationDecisionStatement;
import com.sap.security.api.saml.toolkit.assertion.Conditions;
import com.sap.security.api.saml.toolkit.assertion.Statement;
import com.sap.security.api.saml.toolkit.assertion.SubjectStatement;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.api.saml.toolkit.type.SAMLSignature;
import com.sap.security.core.server.util0.FilterIterator;
import com.sap.security.core.server.util0.FilterIteratorConditionChecker;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AssertionImpl implements Assertion {
  private Conditions _conditions;
  private Advice _advice;
  /**
   * Statements of every kind share this list in insertion order; a statement implementing several
   * of the tested interfaces appears in each matching view.
   */
  private List _statements = new LinkedList();
  private SAMLSignature _signature;
  private int _majorVersion;
  /**
   * Set by setMajorVersion because an int cannot be null: without it, an unset version and an
   * explicit 0 would both read 0. For example, after setMajorVersion(0) validate passes this
   * check, while a fresh object fails it.
   */
  private boolean _hasMajorVersion;
  private int _minorVersion;
  /**
   * Plays the same role as _hasMajorVersion for the minor version.
   */
  private boolean _hasMinorVersion;
  private String _assertionID;
  private String _issuer;
  private Date _issueInstant;

  public AssertionImpl() {
  }

  public void setConditions(Conditions conditions) {
    _conditions = conditions;
  }

  public Conditions getConditions() {
    return _conditions;
  }

  public void setAdvice(Advice advice) {
    _advice = advice;
  }

  public Advice getAdvice() {
    return _advice;
  }

  public void addStatement(Statement statement) {
    _statements.add(statement);
  }

  /**
   * The checker accepts any Statement and rejects null, because instanceof is false for null.
   */
  public Iterator getStatementIterator() {
    return new FilterIterator(_statements.iterator(), new FilterIteratorConditionChecker() {
      public boolean check(Object object) {
        return object instanceof Statement;
      }
    });
  }

  public Iterator getSubjectStatementIterator() {
    return new FilterIterator(_statements.iterator(), new FilterIteratorConditionChecker() {
      public boolean check(Object object) {
        return object instanceof SubjectStatement;
      }
    });
  }

  public Iterator getAuthenticationStatementIterator() {
    return new FilterIterator(_statements.iterator(), new FilterIteratorConditionChecker() {
      public boolean check(Object object) {
        return object instanceof AuthenticationStatement;
      }
    });
  }

  public Iterator getAuthorizationDecisionStatementIterator() {
    return new FilterIterator(_statements.iterator(), new FilterIteratorConditionChecker() {
      public boolean check(Object object) {
        return object instanceof AuthorizationDecisionStatement;
      }
    });
  }

  public Iterator getAttributeStatementIterator() {
    return new FilterIterator(_statements.iterator(), new FilterIteratorConditionChecker() {
      public boolean check(Object object) {
        return object instanceof AttributeStatement;
      }
    });
  }

  public void setSAMLSignature(SAMLSignature signature) {
    _signature = signature;
  }

  public SAMLSignature getSAMLSignature() {
    return _signature;
  }

  public void setMajorVersion(int majorVersion) {
    _majorVersion = majorVersion;
    _hasMajorVersion = true;
  }

  /**
   * Returns 0 when no major version was set; only validate consults _hasMajorVersion to tell the
   * two cases apart.
   */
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

  public void setAssertionID(String assertionID) {
    _assertionID = assertionID;
  }

  public String getAssertionID() {
    return _assertionID;
  }

  public void setIssuer(String issuer) {
    _issuer = issuer;
  }

  public String getIssuer() {
    return _issuer;
  }

  public void setIssueInstant(Date issueInstant) {
    _issueInstant = issueInstant;
  }

  public Date getIssueInstant() {
    return _issueInstant;
  }

  /**
   * Checks run in a fixed order and the first missing item throws, so the message names only one
   * field. An assertion lacking both issuer and statements reports Issuer. Nested parts are
   * validated only after all own fields pass.
   */
  public void validate() throws SAMLToolkitValidationException {
    if(!_hasMajorVersion)
      throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("Assertion","MajorVersion"),null);
    if(!_hasMinorVersion)
      throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("Assertion","MinorVersion"),null);
    if(_assertionID == null)
      throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("Assertion","AssertionID"),null);
    if(_issuer == null)
      throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("Assertion","Issuer"),null);
    if(_issueInstant == null)
      throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("Assertion","IssueInstant"),null);
    if(_statements.isEmpty())
      throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("Assertion","Statement"),null);
    // Conditions and advice are optional. When present, they must be ConditionsImpl and
    // AdviceImpl, because the casts throw ClassCastException for other implementations.
    if(_conditions != null)
      ((ConditionsImpl)_conditions).validate();
    if(_advice != null)
      ((AdviceImpl)_advice).validate();
    // Every statement must be a StatementImpl, and validation stops at the first statement that
    // throws.
    Iterator it = _statements.iterator();
    while(it.hasNext())
      ((StatementImpl)it.next()).validate();
  }

  public String toString() {
    // Yields the class name with the ID in brackets, for example "...AssertionImpl[A1]". An unset
    // ID prints as "[null]" because StringBuffer appends a null String as that text.
    return new StringBuffer(getClass().getName()).append("[").append(getAssertionID()).append("]").toString();
  }
}
