/*
 * Initialization failure derived directly from UMException rather than from PersistenceException.
 */
package com.sap.security.core.persistence.datasource;

import com.sap.security.api.UMException;

public class InitializationException extends UMException {
  static final long serialVersionUID = 2977124101346673229L;

  public InitializationException() {
  }
  
  
  public InitializationException(Throwable e) {
    super(e);
  }
  
  
  public InitializationException(String msg) {
    super(msg);
  }
  
  
    /**
     * Calls UMException(String) for the message, then sets the inherited m_throwable field to e.
     */
    public InitializationException(Throwable e, String msg) {

        super(msg);

        super.m_throwable = e;
        
    }
}
