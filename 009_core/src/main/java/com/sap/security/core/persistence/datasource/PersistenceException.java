/*
 * Base exception of this data source layer, extended by the timeout, cross-tenant, duplicate-key
 * and role exceptions.
 */
package com.sap.security.core.persistence.datasource;

import com.sap.security.api.UMException;

public class PersistenceException extends UMException {
  public static final String VERSIONSTRING =
      "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/" + 
      "PersistenceException.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";

  static final long serialVersionUID = 1014863270903940540L;

  public PersistenceException() {
  }
  
  
  public PersistenceException(Throwable e) {
    super(e);
  }
  
  
  public PersistenceException(String msg) {
    super(msg);
  }

  /**
   * Sets the message through UMException(String), then stores e in the inherited m_throwable
   * field.
   */
  public PersistenceException(Throwable e, String msg){
      super(msg);
      super.m_throwable=e;
  }
}
