/*
 * Subject query that also carries attribute designators and an optional resource URI. validate
 * runs the parent's checks first, then each designator's own validation. The resource is not
 * checked, and an empty designator list passes.
 */
package com.sap.security.core.server.saml.toolkit.protocol;

import com.sap.security.api.saml.toolkit.assertion.AttributeDesignator;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.api.saml.toolkit.protocol.AttributeQuery;
import com.sap.security.api.saml.toolkit.type.AnyURI;
import com.sap.security.core.server.saml.toolkit.assertion.AttributeDesignatorImpl;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AttributeQueryImpl extends SubjectQueryImpl implements AttributeQuery {

	private List _attributeDesignator = new LinkedList();
    private AnyURI _resource;

    public AttributeQueryImpl() {
        super();
    }

    public void addAttributeDesignator(AttributeDesignator attributeDesignator) {
        _attributeDesignator.add(attributeDesignator);
    }

    public Iterator getAttributeDesignatorIterator() {
        return _attributeDesignator.iterator();
    }

    public void setResource(AnyURI resource) {
        _resource = resource;
    }

    public AnyURI getResource() {
        return _resource;
    }
    
    public void validate() throws SAMLToolkitValidationException {
        super.validate();
        
        // Each designator must be an AttributeDesignatorImpl because of the cast, and the first
        // designator that fails stops the loop with its exception.
        Iterator iterator = getAttributeDesignatorIterator();
        while (iterator.hasNext()) {
            ((AttributeDesignatorImpl) iterator.next()).validate();
        }
    }
}
