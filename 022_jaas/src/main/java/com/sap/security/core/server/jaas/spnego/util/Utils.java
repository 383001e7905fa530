package com.sap.security.core.server.jaas.spnego.util;

import com.sap.engine.lib.security.http.HttpGetterCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

/**
 * Helpers of the SPNEGO login module: reading the HTTP request through the callback handler,
 * Base64, string and Kerberos time handling.
 */
public class Utils {

  /** Cookie in which the security container keeps the URL requested before the logon. */
  private static final String ORIGINAL_URL_COOKIE = "com.sap.engine.security.authentication.original_application_url";

  /** Request parameters of the form based logon. */
  private static final String PARAMETER_USERNAME = "j_username";
  private static final String PARAMETER_PASSWORD = "j_password";

  private static final byte TYPE_COOKIE = 2;
  private static final byte TYPE_REQUEST_PARAMETER = 3;
  private static final byte TYPE_REQUEST_ATTRIBUTE = 13;

  /** Kerberos times are GeneralizedTime in UTC without fractions: YYYYMMDDHHMMSSZ. */
  private static final String GENERALIZED_TIME_FORMAT = "yyyyMMddHHmmss'Z'";

  /**
   * Tells whether the request carries the original URL cookie, i.e. whether the client comes back
   * from the logon page.
   */
  public static boolean existOriginalURLCookie(CallbackHandler callbackHandler) {
    try {
      Object value = get(callbackHandler, TYPE_COOKIE, ORIGINAL_URL_COOKIE);
      // An empty cookie counts as absent, and any failure of the callback handler reads as no
      // cookie.
      return value != null && value.toString().length() > 0;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Tells whether the request carries a user name and a password of the form based logon.
   */
  public static boolean existBasicCredentials(CallbackHandler callbackHandler) {
    try {
      Object user = getRequestParameter(callbackHandler, PARAMETER_USERNAME);
      Object password = getRequestParameter(callbackHandler, PARAMETER_PASSWORD);
      // The user name must be non-empty. The password only has to be present and may be empty.
      return user != null && ((String) user).length() > 0 && password != null;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns the (first) value of a request parameter, or <code>null</code> if the request has
   * none.
   */
  public static Object getRequestParameter(CallbackHandler callbackHandler, String name) throws Exception {
    Object value = get(callbackHandler, TYPE_REQUEST_PARAMETER, name);
    // Parameters may arrive multi-valued. The first value is used, and an empty array counts as
    // absent.
    if (value instanceof String[]) {
      String[] values = (String[]) value;
      return values.length > 0 ? values[0] : null;
    }
    return value;
  }

  /**
   * Returns the request attribute of the given name, or <code>null</code>.
   */
  public static Object getRequestAttribute(CallbackHandler callbackHandler, String name) throws Exception {
    return get(callbackHandler, TYPE_REQUEST_ATTRIBUTE, name);
  }

  private static Object get(CallbackHandler callbackHandler, byte type, String name) throws Exception {
    HttpGetterCallback callback = new HttpGetterCallback();
    callback.setType(type);
    callback.setName(name);
    callbackHandler.handle(new Callback[] { callback });
    return callback.getValue();
  }

  /**
   * Decodes Base64 text; line breaks and surrounding blanks are ignored.
   *
   * @throws IllegalArgumentException if the text is not Base64
   */
  public static byte[] base64Decode(String data) {
    // The MIME decoder skips line breaks and other characters outside the alphabet, and trim
    // removes surrounding blanks.
    return Base64.getMimeDecoder().decode(data.trim());
  }

  /**
   * Replaces every occurrence of <code>target</code> in <code>s</code> by
   * <code>replacement</code> (literally, no patterns).
   */
  public static String stringReplaceAll(String s, String target, String replacement) {
    if (s == null) {
      return null;
    }
    // Every literal occurrence is replaced. An empty target inserts the replacement around each
    // character, e.g. "ab" becomes "-a-b-".
    return s.replace(target, replacement);
  }

  /**
   * Parses a Kerberos time (GeneralizedTime, e.g. 20240131235959Z) into a date.
   *
   * @throws java.io.IOException if the text is no such time
   */
  public static Date generalizedTimeStringToData(String time) throws java.io.IOException {
    // A new formatter is made per call because SimpleDateFormat is not thread-safe.
    SimpleDateFormat format = new SimpleDateFormat(GENERALIZED_TIME_FORMAT);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    // Out-of-range fields such as month 13 are rejected instead of rolling over into the next
    // year.
    format.setLenient(false);
    try {
      return format.parse(time);
    } catch (ParseException e) {
      throw new java.io.IOException("Invalid GeneralizedTime: " + time);
    }
  }
}
