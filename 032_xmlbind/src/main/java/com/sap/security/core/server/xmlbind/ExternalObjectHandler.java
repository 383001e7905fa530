package com.sap.security.core.server.xmlbind;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Maps objects that are bound through an external handler to and from a DOM element.
 * Implementations need a public no-argument constructor, because the marshaller creates a new
 * instance for every object it handles and keeps no state between calls.
 */
public interface ExternalObjectHandler {

    /**
     * Necessary when using complexContent with an external interface. Object
     * handlers are linked with the elements they handle through the mapping.
     * 
     * @return the instantiated object. Usually of the same class the handler
     *         was specified for.
     * @throws Exception
     *             should anything go wrong.
     */
    public Object unmarshal(Element node, Object parentObj) throws Exception;

    /**
     * Necessary when using complexContent with an external interface. Object
     * handlers are linked with the java class they handle through the mapping.
     * 
     * @return The top element that was added to the xml document. Returning
     *         null requests a late callback: the handler is called again with
     *         lateBinding set to true once the children of the parent element
     *         have been marshalled.
     *          
     * @throws Exception
     *             should anything go wrong.
     */
    public Element marshal(Object obj, Node parentNode, boolean lateBinding) throws Exception;

}
