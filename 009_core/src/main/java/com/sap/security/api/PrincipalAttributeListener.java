/*
 * Callback contract with one method per kind of attribute change; each gets the principal's unique
 * ID, the attribute's namespace and name, and a Collection of values, and may throw UMException.
 */
package com.sap.security.api;

import java.util.Collection;

/**
 * Informed when attribute values of principals change.
 */
public interface PrincipalAttributeListener {

  public void attributeSet(String uniqueID, String namespace, String attributeName, Collection values) throws UMException;

  public void attributeDeleted(String uniqueID, String namespace, String attributeName, Collection values) throws UMException;

  public void attributeValueAdded(String uniqueID, String namespace, String attributeName, Collection values) throws UMException;

  public void attributeValueRemoved(String uniqueID, String namespace, String attributeName, Collection values) throws UMException;
}
