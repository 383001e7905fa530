/*
 * Orders login-module sort entries by ascending TIMESTAMP, using one lazily created shared
 * comparator.
 */
package com.sap.security.saml2.idp.core.idstore;

import java.util.Comparator;

public class LoginModuleSortEntryComparator implements Comparator<LoginModuleSortEntry> {

  private static LoginModuleSortEntryComparator mInstance;

  /**
   * The unlocked null check skips synchronization once the instance exists; setInstance checks
   * again under the class lock.
   */
  public static LoginModuleSortEntryComparator getInstance () {
    if (mInstance==null) {
      setInstance();    
    }
    return mInstance;

  }
  private static synchronized void setInstance () {
    if (mInstance==null) {
      mInstance=new LoginModuleSortEntryComparator();
    } 
  } 
  private LoginModuleSortEntryComparator() {}; 
    
  public int compare(LoginModuleSortEntry o1, LoginModuleSortEntry o2) {
    // The sign of the difference is reduced to -1, 0 or 1; for example, timestamps 5 and 9 give
    // -4, which returns -1.
    long res = o1.TIMESTAMP - o2.TIMESTAMP;
    if (res<0L) return -1;
    if (res==0L) return 0;
      
    return 1;
      
  }

}
