/*
 * Iterator over search hits that also reports its size and an int state.
 */
package com.sap.security.api;

import java.util.Iterator;

public interface ISearchResult extends Iterator {

  public int getState();
  public boolean hasNext();
  public Object next();
  public int size();
}
