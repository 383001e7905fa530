/*
 * Holds an ordered mix of assertion ID references (strings) and whole assertions in one shared
 * list, and offers views over it. Both add methods append to that list. The two filtered iterators
 * each pick out one kind, while getAllIterator returns both kinds in insertion order. validate
 * requires at least one entry of either kind and checks each contained assertion.
 */
package com.sap.security.core.server.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.assertion.Assertion;
import com.sap.security.api.saml.toolkit.assertion.Evidence;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.core.server.util0.FilterIterator;
import com.sap.security.core.server.util0.FilterIteratorConditionChecker;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EvidenceImpl implements Evidence {

	/**
	 * Mixed list: String elements are ID references and Assertion elements are assertions, with
	 * insertion order kept across both kinds.
	 */
	private List _content = new LinkedList();

    public EvidenceImpl() {
    }

    /**
     * added to list can be of type java.lang.String and represents a reference to an assertion
     */
    public void addAssertionIDReference(String ID) {
        _content.add(ID);
    }

    /**
     * added objects of type Assertion.
     */
    public void addAssertion(Assertion assertion) {
        _content.add(assertion);
    }

    public Iterator getAssertionIDReferenceIterator() {
        // Wraps the shared list iterator with a checker that accepts only String instances, so
        // references come back in the order they were added.
        return new FilterIterator(_content.iterator(),
                                                                new FilterIteratorConditionChecker() {
                                                                    public boolean check(Object o) {
                                                                        return o instanceof java.lang.String;
                                                                    }
                                                                });
    }

    public Iterator getAssertionIterator() {
        // Same wrapping as for references, but the checker accepts only Assertion instances.
        return new FilterIterator(_content.iterator(),
                                                                new FilterIteratorConditionChecker() {
                                                                    public boolean check(Object o) {
                                                                        return o instanceof Assertion;
                                                                    }
                                                                });
    }

    public Iterator getAllIterator() {
        // Returns the live list iterator, so calling remove() on it deletes the entry from this
        // evidence itself.
        return _content.iterator();
    }

    public void validate() throws SAMLToolkitValidationException {
        // An evidence with zero entries fails, but a single ID reference is enough to pass this
        // check. ID references are not validated here; only Assertion entries are checked below,
        // and the first failing assertion's exception propagates.
        if (_content.size() == 0)
            throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0019_EVIDENCE_WITHOUT_CONTENT.create(), null);
        
        // iterate through all assertions
        Iterator assertions = getAssertionIterator();
        while (assertions.hasNext()) {
            Assertion assertion = (Assertion) assertions.next();
            assertion.validate();
        }
    }
}
