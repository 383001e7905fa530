/*
 * Persistence exception for failures in obtaining or handling a lock; its constructors just pass
 * no argument, a cause or a message to PersistenceException.
 */
package com.sap.security.core.locking;

import com.sap.security.core.persistence.datasource.PersistenceException;

/**
 * Persistence exception raised when a lock cannot be obtained or handled.
 */
public class LockException extends PersistenceException {

	static final long serialVersionUID = -2020107336951611866L;

	public static final String VERSIONSTRING =
	  "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/locking/LockException.java#2 $ from $DateTime: " +
	  "2007/10/31 16:23:11 $ ($Change: 23124 $)";

    public LockException() {
		super();
	}

	public LockException (Throwable ex){
		super(ex);
	}


	public LockException(String msg){
		super(msg);
	}
}
