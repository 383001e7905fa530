/*
 * Read side of a principal: unique ID, creation and change dates, display name, parents, and
 * attributes addressed by namespace plus name. Attributes come in string and binary forms. As a
 * Serializable type, any state an implementation keeps must be serializable for serialization to
 * succeed.
 */
package com.sap.security.api;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;

public interface IPrincipal extends Serializable {

  /** Namespace of the attributes the user management itself defines. */
  public static final String DEFAULT_NAMESPACE = "com.sap.security.core.usermanagement";

  public Date created();
  /**
   * Values come back as a String array, so one attribute can hold several values; binary values
   * use getBinaryAttribute instead.
   */
  public String[] getAttribute(String namespace, String name);
  public String[] getAttributeNames(String namespace);
  public String[] getAttributeNamespaces();
  public String getAttributeType(String namespace, String attributeName);
  public byte[] getBinaryAttribute(String namespace, String name);
  public String getDisplayName();
  public Iterator getParents(String[] principalTypeIdentifiers, boolean recursive);
  public String getUniqueID();
  public boolean isExistenceChecked();
  public boolean isMutable();
  public Date lastModified();
  /**
   * Of the methods here, only refresh declares UMException.
   */
  public void refresh() throws UMException;
}
