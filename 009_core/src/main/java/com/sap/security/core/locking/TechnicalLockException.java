/*
 * Persistence exception for technical lock failures; its three constructors forward no argument, a
 * cause or a message to PersistenceException, and it adds no state of its own.
 */
package com.sap.security.core.locking;

import com.sap.security.core.persistence.datasource.PersistenceException;

public class TechnicalLockException extends PersistenceException {
   
  public TechnicalLockException() {
    super();
  }

  public TechnicalLockException(Throwable ex){
    super(ex);
  }


  public TechnicalLockException(String msg){
    super(msg);
  }
  
  public static final String VERSIONSTRING =
    "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/locking/TechnicalLockException.java#2 $ from $DateTime: " +
    "2007/10/31 16:23:11 $ ($Change: 23124 $)";

static final long serialVersionUID = -7667856931068691437L;
  
}
