package com.sap.security.core.server.saml.toolkit.type;

import com.sap.engine.lib.xml.dom.DOM;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitProcessException;
import com.sap.security.api.saml.toolkit.type.QName;
import com.sap.security.core.server.xmlbind.ExternalStringHandler;

import org.w3c.dom.Element;

public class QNameStringHandler implements ExternalStringHandler {

  /**
   * This method converts the given qualified name into a lexical
   * form which is ready to be bound to the payload.
   * If the qualified name has an empty namespace, just its local
   * name is returned.
   * If its namespace equals the namespace of the context element,
   * the prefix of the context element is used.
   * Otherwise an attribute declaring the corresponding namespace
   * is attached to the context element and the qualified name's
   * own prefix is used.
   *
   * @param obj
   *            the qualified name to be converted
   * @param contextElement the element which is created at the moment and contains the member to be bound as string
   * @return
   *           a string containing the lexical form of the
   *           qualified name
   */
  public String marshal(Object obj, Element contextElement) {
     
    QName qualifiedName = (QName) obj;
    String lexicalFormOfQualifiedName = null;

    // Check if the namespace of the qualified name is empty
    // or if is equals the namespace of the context element
    if (qualifiedName.getNamespaceURI().length()==0) {
      // With no namespace the plain local name is written, e.g. "Success", which unmarshal reads
      // back through the empty prefix.
      lexicalFormOfQualifiedName = qualifiedName.getLocalName();
    } else if (qualifiedName.getNamespaceURI().equals(contextElement.getNamespaceURI())) {
      StringBuffer fullQualifiedName = new StringBuffer();
      // A null or empty context prefix means the namespace is the default one in scope, so the
      // bare local name already resolves to it. With prefix "samlp" the result is "samlp:Success".
      if (contextElement.getPrefix() != null && contextElement.getPrefix().length() > 0) {
        fullQualifiedName.append(contextElement.getPrefix()).append(":");
      }
      fullQualifiedName.append(qualifiedName.getLocalName());
      lexicalFormOfQualifiedName = fullQualifiedName.toString();
    } else {
      // The declaration goes on the context element itself, so the prefix is in scope where the
      // value is written. An existing declaration of the same prefix on that element is
      // overwritten.
      contextElement.setAttribute("xmlns:" + qualifiedName.getNamespacePrefix(), qualifiedName.getNamespaceURI());
      StringBuffer fullQualifiedName = new StringBuffer().append(qualifiedName.getNamespacePrefix()).append(":");
      fullQualifiedName.append(qualifiedName.getLocalName());
      lexicalFormOfQualifiedName = fullQualifiedName.toString();
    }
    return lexicalFormOfQualifiedName;
  }

  /**
   * This method decomposes the given lexical form of a qualified
   * name by scanning the prefix used. The namespace resolved for
   * that prefix and the remaining local name are used to build
   * the resulting qualified name.
   * If the given lexical form does not contain any prefix, the
   * empty prefix is resolved.
   *
   * @param lexicalFormOfQualifiedName
   *            a string containing the lexical form of a
   *            qualified name
   * @param contextElement the element which is created at the moment and contains the member to be bound as string
   * @return
   *           the resolved qualified name based on the given
   *           lexical form
   * @throws SAMLToolkitProcessException when the prefix cannot be resolved
   */
  public Object unmarshal(String lexicalFormOfQualifiedName, Element contextElement)
    throws SAMLToolkitProcessException {
      
    String prefix = null;
    String localName = null;
    String namespaceURI = null;
    int indexOfPrefix = -1;

    // Only the first colon splits, so "a:b:c" gives prefix "a" and local name "b:c".
    indexOfPrefix = lexicalFormOfQualifiedName.indexOf(":");
    if (indexOfPrefix >= 0) {
       prefix = lexicalFormOfQualifiedName.substring(0,indexOfPrefix);
    } else {
      prefix = "";
      // Keeping -1 makes the substring below start at 0, so the whole string becomes the local
      // name. The empty prefix then resolves to the default namespace in scope.
      indexOfPrefix = -1;
    }

    localName = lexicalFormOfQualifiedName.substring(indexOfPrefix + 1);

    // scan for the needed namespace
    namespaceURI = DOM.prefixToURI(prefix, contextElement);

    // An unbound prefix is rejected here rather than yielding a QName without a namespace.
    if(namespaceURI == null){
      throw new SAMLToolkitProcessException(SAMLToolkitMessage.ID0028_PREFIX_UNRESOLVEABLE.create(lexicalFormOfQualifiedName),null);
    }

    return new com.sap.security.api.saml.toolkit.type.QName(localName,namespaceURI,prefix);
  }

}
