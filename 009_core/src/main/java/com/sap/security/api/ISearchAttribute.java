package com.sap.security.api;

/**
 * One element of a search filter: an attribute, the value searched and how it is compared.
 */
public interface ISearchAttribute {

  public String getAttributeNameSpace();

  public String getAttributeName();

  public Object getAttributeValue();

  public int getOperator();

  public boolean isCaseSensitive();
}
