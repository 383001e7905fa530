package com.sap.security.api.persistence;

/**
 * An element of a search given to a data source.
 */
public interface ISearchElement {

  /**
   * An attribute is identified by namespace and name together.
   */
  public String getAttributeNameSpace();

  public String getAttributeName();
}
