/*
 * Turns a DOM element into an EncryptedKeyElement when the element is an XML Encryption
 * EncryptedKey. The WSSE namespaces known to SecurityPolicyConstants are tried in turn. The first
 * namespace in which the element holds exactly one SecurityTokenReference descendant selects the
 * mapping utility that does the actual unmarshalling. marshal produces no element and always
 * returns null.
 */
package com.sap.security.core.ws.xenc;

import com.sap.security.core.securitypolicy.assertions.SecurityPolicyConstants;
import com.sap.security.core.server.xmlbind.ExternalObjectHandler;
import com.sap.security.core.ws.mapping.WSMappingUtil;

import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EncryptedKeyElementObjectHandler implements ExternalObjectHandler{

	/* (non-Javadoc)
	 * @see com.sap.security.core.server.xmlbind.ExternalObjectHandler#marshal(java.lang.Object, org.w3c.dom.Node, boolean)
	 */
	public Element marshal(Object arg0, Node arg1, boolean arg2)
		throws Exception {
			return null;
	}

	/* (non-Javadoc)
	 * @see com.sap.security.core.server.xmlbind.ExternalObjectHandler#unmarshal(org.w3c.dom.Element, java.lang.Object)
	 */
	public Object unmarshal(Element element, Object arg1) throws Exception {
        //check if it is an encrypted key element
        if (SecurityPolicyConstants.XENC_URI.equals(element.getNamespaceURI())
            && "EncryptedKey".equals(element.getLocalName())) {
                
            Iterator namespaces = SecurityPolicyConstants.getWSSENamespaces().iterator();
            while (namespaces.hasNext()) {
                String namespace = (String)namespaces.next();
                NodeList secTokenRefs = element.getElementsByTagNameNS(namespace, "SecurityTokenReference");
                // Zero or several matching references in a namespace skip it and the next
                // namespace is tried, so an element with two references in every namespace yields
                // null.
                if (secTokenRefs.getLength() == 1) {
                    WSMappingUtil mappingUtil = 
                        SecurityPolicyConstants.getMappingUtilByNamespace(namespace);
                    // The class loader of EncryptedKeyElement is passed, presumably so the mapping
                    // can resolve the bound classes.
                    Object obj = mappingUtil.unmarshall(element, EncryptedKeyElement.class.getClassLoader());
                    if (obj instanceof EncryptedKeyElement) {
                        EncryptedKeyElement encKey = (EncryptedKeyElement)obj;
                        // Keeps the parsed-from node so getXmlElement returns it later.
                        encKey.setXmlElement(element);
                    }

                    // The mapped object is returned even when it is not an EncryptedKeyElement;
                    // only that case gets the DOM node attached.
                    return obj;
                }
            }
        }
        // Reached for a non-EncryptedKey element or when no namespace matches.
        return null;
	}
}
