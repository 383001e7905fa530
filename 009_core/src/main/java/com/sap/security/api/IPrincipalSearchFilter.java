package com.sap.security.api;

public interface IPrincipalSearchFilter {

  public int getElementSize();
  public int getMaxSearchResultSize();
  /**
   * Read the criteria by index together with getElementSize.
   */
  public ISearchAttribute getSearchElementAt(int i);
  public int getSearchMethod();
  /**
   * Takes the same mode and case flag as setSearchAttribute.
   */
  public void setDisplayName(String displayname, int mode, boolean caseSensitive);
  public void setSearchMethod(int searchMethod);
  /**
   * Adds a search criterion on an attribute.
   * @param mode one of the ISearchAttribute operators (EQUALS_OPERATOR, LIKE_OPERATOR, ...)
   */
  public void setSearchAttribute(String namespace, String attributeName, String value, int mode, boolean caseSensitive);
  /** @return true if the filter holds no search criterion */
  public boolean isEmpty();
}
