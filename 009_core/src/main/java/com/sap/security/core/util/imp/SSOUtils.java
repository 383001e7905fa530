/*
 * Picks the domain for single sign-on cookies from a configured value or from the request host,
 * and vets a user name by length, a trailing space and a blocked-name list.
 */
package com.sap.security.core.util.imp;

import com.sap.security.api.UMFactory;
import com.sap.tc.logging.Location;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class SSOUtils {

  private static Location trace = Location.getLocation("com.sap.engine.services.security.authentication.loginmodule.ticket");
  private static final String[] _unallowedR3Users = new String[]{"SAP*"};

  /**
   * Gets the cookie domain to be used for SSO cookies.
   * @param req HttpServletRequest
   * @return domain Domain for the given requests. Null, if no domain (stickiness) could be provided (e.g. for 
   * hosts with IPs).
   */
  public static String getSSOCookieDomain(HttpServletRequest req) {
    return getSSOCookieDomain(req.getHeader("User-Agent"), req.getServerName());
  }
  
  /**
   * A configured cookie_domain is returned as is. Otherwise the host, with any port removed, is
   * cut at its relax_level-th dot: portal.corp.example.com gives .corp.example.com at level 1 and
   * .example.com at level 2.
   */
  public static String getSSOCookieDomain(String strUserAgent, String domain) {
    String domain1 = UMFactory.getProperties().get("ume.logon.security.cookie_domain");
    int relax_level = UMFactory.getProperties().getNumber("ume.logon.security.relax_domain.level", 1);

    if (relax_level < 1) {
      trace.infoT("getSSOCookieDomain", "Domain Relax Level in properties is zero or negative.");
      return null;
    }
    
    if(null==domain1) { // no cookie domain in properties => use domain
      int firstdot=domain.indexOf('.');
      int lastdot=domain.lastIndexOf('.');
      int lastdotcolumn=domain.lastIndexOf(':');
      if (-1 != lastdotcolumn) {
      	domain = domain.substring(0, lastdotcolumn);
      }
      
      boolean isIP = true;
      for (int i = lastdot + 1; i < domain.length(); i++) {
      	if ("1234567890".indexOf(domain.charAt(i)) == -1) {
          isIP = false;
          break;
      	}
      }
      if (isIP) {
        return(null);
      }

      Vector v = new Vector(5);
      for (int i = 0; i < domain.length(); i++) {
      	if (domain.charAt(i) == '.') v.add(new Integer(i));
      }
      int count = v.size();
      // Too few dots for the level: a dotless name returns null, a name with one dot is kept
      // whole, and one with two or more is cut at its first dot, e.g. level 3 turns a.b.com into
      // .b.com.
      if (count < relax_level+1) {
        if (firstdot == -1 && lastdot == -1) {
          domain = null;
          return(domain);
        }
        if ((firstdot != -1) && (firstdot < domain.length()-1) && (firstdot != lastdot)) {
          domain = domain.substring(firstdot);
        }
        return(domain);
      } else {
      	int index = ((Integer) v.elementAt(relax_level-1)).intValue();
      	domain = domain.substring(index);
        return(domain);
      }
    } else {
      if(!domain.endsWith(domain1)) {
        trace.warningT("getCookieDomain", "Setting cookie with different domain than host domain: " + domain +", "+ domain1);
      }
      return(domain1);
    }
  }

  /**
   * Returns null for names longer than 12 characters, names ending in a space and blocked names;
   * otherwise returns the value from Util.upperCaseABAP. An empty string throws
   * StringIndexOutOfBoundsException.
   */
  public static String filterUnallowedR3Users(String name) {
    String canonicalizedUser;

    if(name==null) return null;
    if(name.length()>12) {
      trace.warningT("filterUnallowedR3Users", "Too long for an R/3 user: " + name);
      return null;
    }
    if(name.charAt(name.length()-1)==' ') {
      trace.warningT("filterUnallowedR3Users", "User is ending with spaces: Potential for mix up in R/3: "+name);
      return null;
    }
    canonicalizedUser = Util.upperCaseABAP(name);
    // check for unallowed R/3 users
    for(int i=0; i<_unallowedR3Users.length; i++) {
      if(_unallowedR3Users[i].equals(canonicalizedUser)) return null;
    }
    return canonicalizedUser;
  }
}
