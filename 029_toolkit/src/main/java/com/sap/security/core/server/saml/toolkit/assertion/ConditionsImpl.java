/*
 * Holds a list of conditions plus optional notBefore and notOnOrAfter dates. The typed iterators
 * filter that one list by interface, while getConditionIterator returns every entry unfiltered.
 * validate delegates to each condition and never reads the dates, so their presence and order are
 * not checked here.
 */
package com.sap.security.core.server.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.assertion.AudienceRestrictionCondition;
import com.sap.security.api.saml.toolkit.assertion.Condition;
import com.sap.security.api.saml.toolkit.assertion.Conditions;
import com.sap.security.api.saml.toolkit.assertion.DoNotCacheCondition;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.core.server.util0.FilterIterator;
import com.sap.security.core.server.util0.FilterIteratorConditionChecker;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ConditionsImpl implements Conditions {
  /**
   * Kept in insertion order; an entry implementing both condition interfaces would appear in both
   * filtered views.
   */
  private List _condition = new LinkedList();
  private Date _notBefore;
  private Date _notOnOrAfter;

  public ConditionsImpl() {
  }

  public void addCondition(Condition cond) {
    _condition.add(cond);
  }

  public Iterator getAudienceRestrictionConditionIterator() {
    return new FilterIterator(_condition.iterator(), new FilterIteratorConditionChecker() {
      public boolean check(Object object) {
        return object instanceof AudienceRestrictionCondition;
      }
    });
  }

  public Iterator getDoNotCacheConditionIterator() {
    return new FilterIterator(_condition.iterator(), new FilterIteratorConditionChecker() {
      public boolean check(Object object) {
        return object instanceof DoNotCacheCondition;
      }
    });
  }

  public Iterator getConditionIterator() {
    return _condition.iterator();
  }

  public void setNotBefore(Date notBefore) {
    _notBefore = notBefore;
  }

  public Date getNotBefore() {
    return _notBefore;
  }

  public void setNotOnOrAfter(Date notOnOrAfter) {
    _notOnOrAfter = notOnOrAfter;
  }

  public Date getNotOnOrAfter() {
    return _notOnOrAfter;
  }

  public void validate() throws SAMLToolkitValidationException {
    // Each entry must extend ConditionImpl for the cast. A DoNotCacheConditionImpl passes through
    // the empty base check, while an AudienceRestrictionConditionImpl needs at least one audience.
    Iterator it = _condition.iterator();
    while(it.hasNext())
      ((ConditionImpl)it.next()).validate();
  }
}
