/*
 * Wraps the Vector of principal databag IDs produced by an LDAP search and returns that same
 * Vector through getPrincipalDatabagIDsForSearchElement. Only code in this package can construct
 * it, because the constructor has package access.
 */
package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.IPersistenceSearchResult;
import com.sap.security.core.util.IUMTrace;

import java.util.Vector;

/** This class holds the principal databag IDs found by an LDAP search.<br>
 * It can only be created from within this package.
 */
public class LDAPDataSourceSearchResult implements IPersistenceSearchResult {

  private static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/LDAPDataSourceSearchResult.java#2 $ from $DateTime: 2008/03/21 20:02:15 $ ($Change: 23411 $)";

  private static final IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

  private static final IUMParameters props = UMFactory.getProperties();
  
  private Vector _results = null;
  
  /**
   * Keeps the given reference as it is, so a null argument makes the getter return null.
   */
  LDAPDataSourceSearchResult (Vector result) {
    _results = result; 
  }

  public Vector getPrincipalDatabagIDsForSearchElement() {
    return _results;
  }
  
}
