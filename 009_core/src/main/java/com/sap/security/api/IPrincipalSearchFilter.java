package com.sap.security.api;

public interface IPrincipalSearchFilter {

  public int getElementSize();
  public int getMaxSearchResultSize();
  public ISearchAttribute getSearchElementAt(int i);
  public int getSearchMethod();
  public void setDisplayName(String displayname, int mode, boolean caseSensitive);
  public void setSearchMethod(int searchMethod);
}
