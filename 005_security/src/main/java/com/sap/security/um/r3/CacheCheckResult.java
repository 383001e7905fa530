/*
 * Pairs the user found by a cache check with the ticket string to hand back; CacheCheck builds it
 * with a null user and an empty ticket when a certificate lookup finds no usable cached entry.
 * Each accessor only returns a field and writes entry and exit traces.
 */
package com.sap.security.um.r3;

import com.sap.security.usermanagement.IUser;
import com.sap.tc.logging.Location;

/**
 * The cache check result class represents the result of 
 * a cache check.
 * 
 *
 */
class CacheCheckResult {
  IUser m_user;
  String m_ticket;
  
  private static final Location m_location = Location.getLocation(CacheCheckResult.ownClass == null ? (CacheCheckResult.ownClass = classForName("com.sap.security.um.r3.CacheCheckResult")) : CacheCheckResult.ownClass);

  static Class ownClass;
  
  /**
   * Creates a new <code>CacheCheckResult</code> object.
   *
   * 
   */
  CacheCheckResult(IUser user, String ticket) {
      String method = "CacheCheckResult(com.sap.security.usermanagement.IUser, java.lang.String)";
      // The trace records the user but a fixed placeholder in place of the ticket, so the ticket
      // text is not written to the log.
      m_location.entering(new Object[] { user, "xxxx" });
      m_user = user;
      m_ticket = ticket;
      m_location.exiting(method);
  }
  
  IUser getUser() {
      String method = "getUser()";
      m_location.entering();
      m_location.exiting();
      return m_user;
  }
  
  String getTicket() {
      String method = "getTicket()";
      m_location.entering();
      m_location.exiting();
      return m_ticket; 
  }
  
  static Class classForName(String className) {
	  try {
		  return Class.forName(className);
		} catch (ClassNotFoundException e) {
		  throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
