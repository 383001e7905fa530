/*
 * Collects assertion ID references, assertions and arbitrary elements into one list in insertion
 * order. It exposes typed views of that list by filtering on each entry's runtime type, and
 * validate walks only the assertion view.
 */
package com.sap.security.core.server.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.assertion.Advice;
import com.sap.security.api.saml.toolkit.assertion.Assertion;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.core.server.util0.FilterIterator;
import com.sap.security.core.server.util0.FilterIteratorConditionChecker;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AdviceImpl implements Advice {
  /**
   * Mixed list: the kind of an entry is known only from its type, not from which add method stored
   * it.
   */
  private List _content = new LinkedList();

  public AdviceImpl() {
  }

  public void addAssertionIDReference(String ID) {
    _content.add(ID);
  }

  public void addAssertion(Assertion assertion) {
    _content.add(assertion);
  }

  public void addAnyElement(Object anyElement) {
    _content.add(anyElement);
  }

  /**
   * Keeps every String entry, so a String passed to addAnyElement also shows up here as an ID
   * reference.
   */
  public Iterator getAssertionIDReferenceIterator() {
    return new FilterIterator(_content.iterator(), new FilterIteratorConditionChecker() {
      public boolean check(Object object) {
        return object instanceof String;
      }
    });
  }

  public Iterator getAssertionIterator() {
    return new FilterIterator(_content.iterator(), new FilterIteratorConditionChecker() {
      public boolean check(Object object) {
        return object instanceof Assertion;
      }
    });
  }

  public Iterator getAllIterator() {
    return _content.iterator();
  }

  public void validate() throws SAMLToolkitValidationException {
    Iterator it = getAssertionIterator();
    // Each assertion must be an AssertionImpl, otherwise the cast throws ClassCastException, and
    // the first assertion that fails validation ends the loop.
    while(it.hasNext())
      ((AssertionImpl)it.next()).validate();
  }
}
