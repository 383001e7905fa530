/*
 * Collects arbitrary detail elements in insertion order and exposes them only through an iterator.
 * validate accepts any content, including an empty list.
 */
package com.sap.security.core.server.saml.toolkit.protocol;

import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.api.saml.toolkit.protocol.StatusDetail;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class StatusDetailImpl implements StatusDetail {

  private List _anyElement;

  /**
   * The list is created here so that adding and iterating never meet a null list.
   */
  public StatusDetailImpl(){
    _anyElement = new LinkedList();
  }

  public void addAnyElement(Object anyElement){
     _anyElement.add(anyElement);
  }

  public Iterator getAnyElementIterator(){
    return _anyElement.iterator();
  }

  public void validate() throws SAMLToolkitValidationException {
  }
}
