package com.sap.security.core.server.ssf;

import com.sap.engine.lib.xml.signature.transform.TransformationFactory;

import java.util.ArrayList;

/**
 * The references of an XML signature or encryption, together with the attribute (local name and
 * namespace) through which "#id" references find their elements, and the factory of the
 * transforms a verification may meet.
 */
public class SsfRefXMLList {

  private final ArrayList list = new ArrayList();
  /**
   * By default "#id" references are matched against an unqualified attribute with the local name
   * "Id".
   */
  private String idLocalName = "Id";
  /**
   * Null means the Id attribute has no namespace.
   */
  private String idURI = null;
  /**
   * This stays null until it is set; the list never creates a factory itself.
   */
  private TransformationFactory transformationFactory = null;

  public void add(SsfRefXMLInfo info) {
    list.add(info);
  }

  public SsfRefXMLInfo get(int index) {
    // Entries keep the order they were added in. An index outside 0..size()-1 throws
    // IndexOutOfBoundsException.
    return (SsfRefXMLInfo) list.get(index);
  }

  public int size() {
    return list.size();
  }

  /**
   * @param localName local name of the Id attribute
   * @param namespaceURI its namespace, null for an unqualified attribute
   */
  public void setIdAttribute(String localName, String namespaceURI) {
    this.idLocalName = localName;
    this.idURI = namespaceURI;
  }

  public String getIdLocalName() {
    return idLocalName;
  }

  public String getIdURI() {
    return idURI;
  }

  public void setTransformationFactory(TransformationFactory transformationFactory) {
    this.transformationFactory = transformationFactory;
  }

  public TransformationFactory getTransformationFactory() {
    return transformationFactory;
  }

  public String toString() {
    return list.toString();
  }
}
