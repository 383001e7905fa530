package com.sap.security.um.r3;

class StandAloneUtil {

  //-----------------------------------------------------------------------------------------------------------
  /**
   * Converts the given string to upper case character by character.
   * @throws NullPointerException if the input string is null
   */
  static String charWiseUpperCase(String in)
  {
    // Fails fast on null, with a message, instead of failing later.
    if (null == in) throw new NullPointerException("Input string is NULL");

    StringBuffer out = new StringBuffer(in.length());
    char[] inChars = in.toCharArray();
    // Uppercases each char on its own, with no locale, so the length stays the same, unlike
    // String.toUpperCase().
    for (int i = 0; i < inChars.length; i++)
      out.append(Character.toUpperCase(inChars[i]));
    return out.toString();
  }
  //-----------------------------------------------------------------------------------------------------------
}
