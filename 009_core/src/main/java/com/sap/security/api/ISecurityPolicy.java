/*
 * Rules for logon IDs and passwords: generating them, checking logon IDs, int getters for length,
 * character and idle-time requirements, and messages looked up by key for a Locale.
 */
package com.sap.security.api;

import java.util.Locale;
public interface ISecurityPolicy {

  public String generateLogonId() throws InvalidLogonIdException;
  public String generatePassword();
  public int getLogonIdLowerCaseRequired();
  public int getLogonIdMinLength();
  public int getLogonIdNumericDigitsRequired();
  public int getLogonIdSpecialCharRequired();
  public int getPasswordMaxIdleTime();
  public boolean isLogonIdValid(String logonId) throws InvalidLogonIdException;
  public String getLocalizedMessage(Locale locale, String key);
}
