/*
 * Looks up the container's JTA UserTransaction through JNDI once, in the constructor, and hands
 * out that object from getUserTransaction. A naming failure or a null lookup result makes
 * construction fail with InitializationException, so a built instance holds a non-null
 * transaction.
 */
package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.InitializationException;
import com.sap.security.core.util.IUMTrace;

import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;

// $Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/J2EEUserTransactionPool.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ $Change: 23063 $  
/**
 * To get a UserTransaction from the J2EE-Server
 * 
 */
public class J2EEUserTransactionPool {
  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/J2EEUserTransactionPool.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
  /** Trace item */
  private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);
  /** the UserTransaction */
  private UserTransaction mDBUserTransaction;

  /**
   * Class constructor.
   * 
   * @exception InitializationException
   *              if an exception during initialisation occured
   */
  public J2EEUserTransactionPool() throws InitializationException {

    // Environment for the InitialContext; only the "domain" entry is set.
    Hashtable parms = new Hashtable();
    parms.put("domain", "true");

    InitialContext ctx = null;

    try {
      ctx = new InitialContext(parms);
      // Standard component-environment name of the UserTransaction; a different bound type raises
      // an uncaught ClassCastException.
      mDBUserTransaction = (UserTransaction) ctx.lookup("java:comp/UserTransaction");

      if (mDBUserTransaction == null) {
        throw new InitializationException(
            "Creation of J2EEUserTransactionPool failed... given UserTransaction is null!");
      }
    }
    catch (NameNotFoundException nnfe) {
      // NameNotFoundException extends NamingException, so this clause must come first to compile;
      // both wrap the cause alike.
      throw new InitializationException(nnfe);
    }
    catch (NamingException ne) {
      throw new InitializationException(ne);
    }
  }

  /**
   * To get the UserTransaction
   * 
   */
  public UserTransaction getUserTransaction() {

    // Returns the same instance each call without a new lookup.
    return mDBUserTransaction;
  }
}
