package com.sap.security.core.server.xmlbind;

import org.w3c.dom.Element;

/**
 * Converts between simple element or attribute text and an object. The marshaller creates a new
 * instance through the no-argument constructor on every conversion, so implementations should not
 * rely on keeping state.
 */
public interface ExternalStringHandler {
    /**
     * Necessary when using simplecontent with an external data type or the same
     * data type with different conversion rules. Converts the text content of
     * the given element into an object.
     * 
     * @throws Exception
     *             should anything go wrong.
     */

    public Object unmarshal(String content, Element node) throws Exception;

    /**
     * Necessary when using simplecontent with an external data type or the same
     * data type with different conversion rules. Converts the given object into
     * its string representation.
     * 
     * @throws Exception
     *             should anything go wrong.
     */
    public String marshal(Object obj, Element node) throws Exception;
}
