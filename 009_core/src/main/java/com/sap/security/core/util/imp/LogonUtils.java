package com.sap.security.core.util.imp;

import com.sap.security.core.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Helpers of the web logon: the anti-forgery (XSRF) salt that a logon form sends back as
 * <code>j_salt</code> when automatic logon is switched off (ume.logon.userpwd_automatic_logon).
 * The salt is computed over the value of the logon page's OUC cookie.
 */
public class LogonUtils {

  private static final String OUC_COOKIE_NAME = "OUC";

  /**
   * Computes the XSRF salt for the given value: the SHA-256 digest of its UTF-8 bytes, Base64
   * encoded.
   *
   * @param value the value the salt is computed over
   * @return the salt
   * @throws IllegalArgumentException if there is no value
   */
  public static String generateXSRFSalt(String value) {
    if (value == null) {
      throw new IllegalArgumentException("No value to compute the XSRF salt over.");
    }
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      // Hashing fixed UTF-8 bytes gives the same salt on every platform. Any input yields a
      // 32-byte digest before encoding.
      return Base64.encode(md.digest(value.getBytes("UTF-8")));
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must support SHA-256 and UTF-8, so these catches are not expected to
      // run.
      throw new IllegalStateException(e.toString());
    } catch (java.io.UnsupportedEncodingException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  /**
   * Returns the value of the request's OUC cookie, null if the request has none. The value is
   * taken as it stands: nothing here encrypts it.
   */
  public static String getEnhancedURLDecryptedFromCookie(HttpServletRequest req) {
    Cookie[] cookies = req.getCookies();
    // The servlet API returns null rather than an empty array when the request has no cookies.
    if (cookies == null) {
      return null;
    }
    for (int i = 0; i < cookies.length; i++) {
      // The first cookie named OUC wins. Names are compared with case.
      if (OUC_COOKIE_NAME.equals(cookies[i].getName())) {
        return cookies[i].getValue();
      }
    }
    return null;
  }
}
