/*
 * Search result that exposes the matched databag IDs as a raw Vector.
 */
package com.sap.security.core.persistence.datasource;

import java.util.Vector;

public abstract interface IPersistenceSearchResult {
  public static final String VERSIONSTRING =
      "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/" +
      "IPersistenceSearchResult.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

  /**
   * The Vector is untyped, so callers cast each element; abstract is already implicit on interface
   * members.
   */
  public abstract Vector getPrincipalDatabagIDsForSearchElement();
}
