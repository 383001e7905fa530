package com.sap.security.core.util.imp;

import java.util.BitSet;

public abstract class XHTMLEncoder
{
  /**
   * Chars above 190 and the chars in toEscape become decimal references, e.g. '<' becomes "&#60;".
   * A null input returns null.
   */
  public static String encode(String input)
  {
    if (input != null)
    {
      int length = input.length();
      // Capacity is only a size hint. The buffer grows when references are longer.
      StringBuffer result = new StringBuffer(2 * length);
      char current;
      String s1 = "&#";
      String s2 = ";";
      for (int i = 0; i < length; i++)
      {
        current = input.charAt(i);
        if (  current > 190 || toEscape.get(current) )
        {
          result.append(s1);
          result.append((int)current);
          result.append(s2);
        }
        else
        {
          result.append(current);
        }
      }
      return result.toString();
    }
    return null;
  }

  public static String decode(String input)
  {
    // A null input throws NullPointerException, unlike encode.
    int length = input.length();
    StringBuffer result = new StringBuffer(length);
    char current;
    boolean isEscapeChar = false;
    StringBuffer number = new StringBuffer(3);
    for (int i = 0; i < length; i++)
    {
      current = input.charAt(i);
      if (isEscapeChar)
      {
        // Everything up to ';' is collected and parsed as decimal. Any non-digit makes parseInt
        // throw NumberFormatException.
        if (current != ';')
        {
          number.append(current);
        }
        else
		{	
          result.append((char)(Integer.parseInt(number.toString())));
		  isEscapeChar = false;
		}
      }
      else
      {
        // Only "&#" starts a reference. A lone '&' is copied as is, and the '#' is skipped.
        isEscapeChar = (current == '&') && (i+1 < length) && (input.charAt(i+1) == '#');
        if (!isEscapeChar)
        {
          result.append(current);
        }
        else
        {
          number = new StringBuffer(3);
          i++;
        }
      }
    }
    // An escape with no closing ';' at the end of the input is dropped.
    return result.toString();
  }
  // encoding table representing the bitset
  private static BitSet toEscape = new BitSet();
  // static initialisation block for encoding table
  static
  {
    char [] toBeEscaped = {'"','&','<','>','§','©','®','¶','¼','½','¾'};
    for (int i =0; i<toBeEscaped.length; i++)
    {
      toEscape.set(toBeEscaped[i]);
    }
  }
}
