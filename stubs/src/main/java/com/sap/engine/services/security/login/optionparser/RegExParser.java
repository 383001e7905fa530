// Stand-in for the application server engine's security service: takes a logon id out of a value
// with a regular expression (of login module options).
package com.sap.engine.services.security.login.optionparser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExParser {

  private static final RegExParser INSTANCE = new RegExParser();

  public static RegExParser getInstance() {
    return INSTANCE;
  }

  /**
   * When the whole value matches the filter: its first group if the filter has one, else the
   * value; null when it does not match.
   */
  public String getLogonId(String filter, String value) {
    if (filter == null || value == null) {
      return value;
    }
    Matcher matcher = Pattern.compile(filter).matcher(value);
    if (!matcher.matches()) {
      return null;
    }
    return matcher.groupCount() > 0 ? matcher.group(1) : value;
  }
}
