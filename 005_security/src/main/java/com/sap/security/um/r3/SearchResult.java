/*
 * Holds a snapshot of a search result and hands its elements out through one iterator. Later
 * changes to the source collection do not affect it.
 */
package com.sap.security.um.r3;

import com.sap.security.usermanagement.ISearchResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

//-------------------------------------------------------------------------------
/**
 * implementation of the ISearchResult
 */
class SearchResult implements ISearchResult {
  private List m_list = new ArrayList();
  private Iterator m_iter;

  /**
   * size always reports the full count, however far next has advanced; the iterator cannot be
   * reset.
   */
  public SearchResult(Collection searchResult) {
    m_list.addAll(searchResult);
    m_iter = m_list.iterator();
  }

  public Object next() {
    return m_iter.next();
  }

  public boolean hasNext() {
    return m_iter.hasNext();
  }

  public int size() {
    return m_list.size();
  }
}
//-------------------------------------------------------------------------------
