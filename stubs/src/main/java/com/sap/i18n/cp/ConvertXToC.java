// Stand-in (replacement) for the SAP code page converter com.sap.i18n.cp.ConvertXToC: called
// members only, handing on to the JDK's charsets.
package com.sap.i18n.cp;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts bytes in an SAP code page (given by its four digit number, e.g. "4110") to a string.
 */
public class ConvertXToC {

  /** SAP code page number to the JDK charset. */
  private static final Map CHARSETS = new HashMap();

  static {
    CHARSETS.put("4110", "UTF-8");
    CHARSETS.put("4102", "UTF-16BE");
    CHARSETS.put("4103", "UTF-16LE");
    CHARSETS.put("1100", "ISO-8859-1");
    CHARSETS.put("1140", "ISO-8859-1");
    CHARSETS.put("1401", "ISO-8859-2");
    CHARSETS.put("1500", "ISO-8859-5");
    CHARSETS.put("1610", "ISO-8859-9");
    CHARSETS.put("1700", "ISO-8859-7");
    CHARSETS.put("1800", "ISO-8859-8");
    CHARSETS.put("1900", "ISO-8859-4");
    CHARSETS.put("8200", "ISO-2022-JP");
    CHARSETS.put("0120", "IBM500");
    CHARSETS.put("1103", "IBM850");
    CHARSETS.put("1404", "windows-1250");
    CHARSETS.put("1504", "windows-1251");
    CHARSETS.put("1614", "windows-1254");
    CHARSETS.put("1704", "windows-1253");
    CHARSETS.put("1804", "windows-1255");
    CHARSETS.put("1904", "windows-1257");
    CHARSETS.put("8604", "x-IBM874");
  }

  private final String mCharset;

  /**
   * @param codePage the SAP code page number
   * @param strict ignored: malformed input is replaced, as the JDK decoders do
   * @throws UnsupportedEncodingException if the code page is unknown
   */
  public ConvertXToC(char[] codePage, boolean strict) throws UnsupportedEncodingException {
    String cp = new String(codePage).trim();
    mCharset = (String) CHARSETS.get(cp);
    if (mCharset == null) {
      throw new UnsupportedEncodingException("Unknown SAP code page " + cp);
    }
  }

  public String Convert(byte[] data) throws UnsupportedEncodingException {
    return new String(data, mCharset);
  }
}
