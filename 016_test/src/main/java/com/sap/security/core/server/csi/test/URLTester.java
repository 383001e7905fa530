/*
 * Runs a console harness against URLChecker and XSSEncoder. main first validates four URL tables,
 * each with its own URLChecker configured differently, and prints OK or NOT OK for each entry. It
 * then checks the HTML, URL, JavaScript and CSS encoders, each first with aboveFF false and then
 * true, comparing each single-character result with an expected string built from the character
 * code. A mismatch makes checkValue throw; main catches that once, so the first mismatch ends all
 * remaining encoder checks. Every URL table ends with null, and every encoder check ends with null
 * input, so null handling is exercised as well.
 */
package com.sap.security.core.server.csi.test;

import com.sap.security.core.server.csi.URLChecker;
import com.sap.security.core.server.csi.XSSEncoder;
import com.sap.security.core.server.csi.util.URLEncoder;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Locale;

/**
 * All members are static, and main is the entry point, so the class is never instantiated.
 */
public final class URLTester {

  /**
   * Entries are expected to pass a URLChecker with default settings. They are padded with trailing
   * spaces so the printed OK column lines up, and each is trimmed before it is checked. For the
   * closing null, OK is printed only if isValid(null) returns true.
   */
  public static String _goodURLs[] = {
    "http://hostname:50000/dtr/ws/N1XMOD..                                          ", 
    "http://www.test.de                                                             ",
    "HTTP://WWW.TEST.DE                                                             ",
    "Http://WWW.Test.De                                                             ",
    "http:www.test.de                                                               ",
    "http://www.test.de#last?id=me                                                  ",
    "http://www.test.de/My%20Documents.html                                         ",
    "http://www.test.de?%253c%2520script%3a%3e%20%20                                ",
    "http://www.test.de?me=%2527scrip%20t%2527                                      ",
    "http://www.test.de?me=%2527script%2527%26you=23                                ",
    "http://www.test.de?me=1%2b1                                                    ",
    "/sap/../lang/package-summary.html#charenc                                      ",
    "Http://www.test.de/one/two/../../four?#Idontknow                               ",
    "com.sap.eu&param4=%3A+%21%22%C2%A7%24%25%26%2F%28%29%3F%C3%BC%C3%B6%C3%A4%C3   ",
    "../../resources/WebDynpro/global/SSR                                           ",
    "news:                                                                          ",
    "mailto:                                                                        ", 
    null
  };
  /**
   * Entries are expected to fail the default checker. An entry counts as OK if isValid returns
   * false or if it throws MalformedURLException.
   */
  public static String _badURLs[] = {
    "http://example.test/index.cgi?cgi-bin/index.cgi%00.html                        ", 
    "file://a/.././g?<script></script>                                              ", 
    "file://a/../../../.././test                                                    ", 
    "javascript:alert('s');                                                         ", 
    "about:blank                                                                    ", 
    "http://www.hallo.de/ich.html?test=<script>alert('Hi')</script>                 ",
    "http://www.hallo.de/ich.html?test=%3cscript%3ealert(%27hello%27)%3c%2fscript%3e",
    "Http://www.test.de/one/two/../../../four?#Idontknow                            ",
    null
  };
  
  /**
   * Entries are validated by a checker that has the extra protocols and the host list added in
   * main. Some of them, such as about:blank, also appear in the bad table, where the default
   * checker must reject them.
   */
  public static String _nowGoodUURLs[] = {
    "about:blank                                                                    ", 
    "flash://test.de/                                                               ", 
    "mailto:addr1%2C%20addr2                                                        ",
    "mailto:                                                                        ",
    "MailTo:                                                                        ",
    "mailto:addr1%2C%20addr2                                                        ",
    "http://www.vendor.example                                                      ",
    "http://vendor.example                                                          ",
    null
  };

  /**
   * Entries are validated only against the regex white patterns that main registers on a fresh
   * checker.
   */
  public static String _whiteCheckURLs[] = {
    "http://www.vendor.example/?kkk=d                                               ",
    "http://www.vendor-de.example/?kkk=d                                            ",
    "www.vendor-de.example?test=%3cscript%3ealert(%27hello%27)%3c%2fscript%3e       ",
    null
  };
  
  public static void main(final String[] args) {
    // A separate checker for each table keeps the protocols, hosts and white patterns of one table
    // from affecting another. The good and bad checkers keep their defaults.
    URLChecker goodChecker = new URLChecker();
    URLChecker badChecker = new URLChecker();
    URLChecker nowGoodChecker = new URLChecker();
    URLChecker whiteListCheck = new URLChecker();
    
    int i;
    
    for (i = 0; i < _goodURLs.length; i++) {
      System.out.print("Check good URL: " + _goodURLs[i]);
      try {
        // Null is passed through untrimmed, because calling trim on the null entry would throw
        // NullPointerException.
        if (goodChecker.isValid(_goodURLs[i] == null ? null : _goodURLs[i].trim())) {
          System.out.print(" OK" + "\n");
        }
        else {
          System.out.print(" NOT OK" + "\n");
        }
      }
      catch (MalformedURLException e) {
        // For a URL expected to be good, an exception counts the same as a false result.
        System.out.print(" NOT OK" +"\n");
      }
    }
      
    for (i = 0; i < _badURLs.length; i++) {
      System.out.print("Check bad  URL: " + _badURLs[i]);
      try {
        // The test is inverted, so OK here means the checker rejected the URL.
        if (!badChecker.isValid((_badURLs[i] == null ? null : _badURLs[i].trim()))) {
          System.out.print(" OK" +"\n");
        }
        else {
          System.out.print(" NOT OK" +"\n");
        }
      }
      catch (MalformedURLException e) {
        // For a URL expected to be bad, an exception is also a pass, and its message is printed
        // for inspection.
        System.out.print(" OK, error: " + e.getLocalizedMessage() +"\n");
      }
    }

    // Protocols are added before the loop, because the checker is configured first and then used.
    nowGoodChecker.addProtocol("flash");
    nowGoodChecker.addProtocol("about");
    nowGoodChecker.addProtocol("mailto");
    
    // The host list is set before any validation runs, so every entry in the customised table is
    // checked with it in place.
    nowGoodChecker.setHosts(new String[] {"www.vendor.example", "vendor.example", "test.de"});
    for (i = 0; i < _nowGoodUURLs.length; i++) {
      System.out.print("Check cust URL: " + _nowGoodUURLs[i]);
      try {
        if (nowGoodChecker.isValid(_nowGoodUURLs[i] == null ? null : _nowGoodUURLs[i].trim())) {
          System.out.print(" OK" +"\n");
        }
        else {
          System.out.print(" NOT OK" +"\n");
        }
      }
      catch (MalformedURLException e) {
        System.out.print(" NOT OK" +"\n");
      }
    }

    // set is called first and add second, so that the second pattern is registered alongside the
    // first. The doubled backslashes in the Java literal give the regex a literal-dot escape.
    whiteListCheck.setWhiteURLPattern("(.*)www\\.vendor\\.example*");
    whiteListCheck.addWhiteURLPattern("(.*)\\.de");
    
    for (i = 0; i < _whiteCheckURLs.length; i++) {
      System.out.print("Check whit URL: " + _whiteCheckURLs[i]);
      try {
        if (whiteListCheck.isValid(_whiteCheckURLs[i] == null ? null : _whiteCheckURLs[i].trim())) {
          System.out.print(" OK" +"\n");
        }
        else {
          System.out.print(" NOT OK" +"\n");
        }
      }
      catch (MalformedURLException e) {
        // Unlike the good loop, this loop prints the exception message after NOT OK.
        System.out.print(" NOT OK, error: " + e.getLocalizedMessage() + "\n");
      }
    }
    
    System.out.println("Start Excaping");
    // One try block wraps every encoder check. The first failing checkValue throws
    // UnsupportedEncodingException, which skips all later checks, including those of the encoders
    // that follow.
    try {
    checkXSSMLEscaping(false);
    checkXSSMLEscaping(true);
    
    System.out.println("XML / HTML Excaping Done");
    
    checkXSSURLEscaping(false);
    checkXSSURLEscaping(true);
    System.out.println("URL Excaping Done");
    
    
    checkXSSJSEscaping(false);
    checkXSSJSEscaping(true);
    System.out.println("JavaScript Excaping Done");
    checkXSSCSSEscaping(false);
    checkXSSCSSEscaping(true);
    System.out.println("CSS Excaping Done");
    }
    catch (UnsupportedEncodingException e) {
      System.out.print("Escaping error: " + e + "\n");
    }
  }

  /**
   * @param uri the URL to check
   * @return true, if the URL is considered valid
   */
  public static boolean checkDynamic(String uri) {
    try {
      // The checker is built from the string itself, and https is set as its default protocol
      // before the no-argument isValid runs.
      URLChecker c = new URLChecker(uri);
      c.setDefaultProtocol("https");
      
      return c.isValid();
    }
    catch (Exception ex) {
      // Any exception, including one from the constructor, is reported as invalid rather than
      // passed to the caller.
      return false;
    }
  }
  
  /**
   * Checks encodeHTML for every code from 0 to 255, for U+2028 and U+2029, for 256 to 4999, for
   * 20000 to 20999, and finally for null input. Below 256 the expected value does not depend on
   * aboveFF. Above 255, the flag decides whether a character is expected as a hex entity (true) or
   * unchanged (false).
   */
  private static void checkXSSMLEscaping(boolean aboveFF) throws UnsupportedEncodingException {
    String _char = ""; 
    CharSequence _out = _char;
    int i;
    
    for (i = 0; i < 256; i++) {
      
      // Each code point is wrapped as a one-character string, so every call tests exactly one
      // character.
      _char = new Character((char) i).toString();
      _out = XSSEncoder.encodeHTML(_char, aboveFF);
      
      // Control characters map to hex entities for tab, LF and CR, and to the replacement entity
      // &#xfffd; otherwise; 127..159 likewise map to &#xfffd;.
      if (i >= 0 && i < 32) {
        if (i == 9) {
          checkValue(_out, "&#x9;");
        }
        else {
          if (i == 10) {
            checkValue(_out, "&#xa;");
          }
          else if (i == 13) {
            checkValue(_out, "&#xd;");
          }
          else {
            checkValue(_out, "&#xfffd;");
          }
        }
      }
      else if (i >= 32 && i < 44){
        if (i == 34) {
          checkValue(_out, "&quot;");
        }
        else if (i == 38) {
          checkValue(_out, "&amp;");
        }
        else { 
          // Hex digits are lower case without padding, so for example 39 gives &#x27; and 160
          // gives &#xa0;.
          checkValue(_out, "&#x" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH) + ";");
        }
      }
      else if (i >= 44 && i < 58){
        if (i == 47) {
          checkValue(_out, "&#x" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH) + ";");
        }
        else { 
          checkValue(_out, new String(new char[] {(char) i}));
        }
      }
      else if (i >= 58 && i < 65){
        if (i == 60) {
          checkValue(_out, "&lt;");
        }
        else if (i == 62) {
          checkValue(_out, "&gt;");
        }
        else { 
          checkValue(_out, "&#x" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH) + ";");
        }
      }
      else if (i >= 65 && i < 91){
        checkValue(_out, new String(new char[] {(char) i}));
      }
      else if (i >= 91 && i < 97){
        // Among 91 to 96, only the underscore is left as is. The backtick (96), for instance,
        // gives &#x60;.
        if (i == 95) {
          checkValue(_out, new String(new char[] {(char) i}));
        }
        else { 
          checkValue(_out, "&#x" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH) + ";");
        }
      }
      else if (i >= 97 && i < 123){
        checkValue(_out, new String(new char[] {(char) i}));
      }
      else if (i >= 123 && i < 127){
        // The characters from 123 to 126 are hex-encoded, for example '{' (123) gives &#x7b;.
        checkValue(_out, "&#x" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH) + ";");
      }
      else if (i >= 127 && i < 160){
        checkValue(_out, "&#xfffd;");
      }
      else if (i >= 160 && i < 256){
        // Latin-1 characters are always entity-encoded here, even with aboveFF false, for example
        // 233 gives &#xe9;.
        checkValue(_out, "&#x" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH) + ";");
      }
    }
    

    // line and paragraph separators (U+2028, U+2029)
    for (i = 8232; i < 8234; i++) {
      _char = new Character((char) i).toString();
      _out = XSSEncoder.encodeHTML(_char, aboveFF);

      // The two separators are expected as hex entities (&#x2028; and &#x2029;) with either flag.
      checkValue(_out, "&#x" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH) + ";");
    }
    
    // Above 255 the flag alone decides the result, for example 256 gives &#x100; when aboveFF is
    // true and stays as the raw character when it is false.
    for (i = 256; i < 5000; i++) {
      
      _char = new Character((char) i).toString();
      _out = XSSEncoder.encodeHTML(_char, aboveFF);
      
      if (!aboveFF) {
        checkValue(_out, new String(new char[] {(char) i}));
      }
      else { 
        checkValue(_out, "&#x" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH) + ";");
      }
    }

    // A second block, 0x4e20 to 0x5207, confirms the same flag rule far above the first range.
    for (i = 20000; i < 21000; i++) {
      
      _char = new Character((char) i).toString();
      _out = XSSEncoder.encodeHTML(_char, aboveFF);
      
      if (!aboveFF) {
        checkValue(_out, new String(new char[] {(char) i}));
      }
      else { 
        checkValue(_out, "&#x" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH) + ";");
      }
    }
    
    // The casts select the String and the CharSequence overloads separately. Both must return
    // null, which the one-argument checkValue verifies.
    _out = XSSEncoder.encodeHTML((String) null, aboveFF);
    checkValue(_out);
    
    _out = XSSEncoder.encodeHTML((CharSequence) null, aboveFF);
    checkValue(_out);
 }

  
  
  /**
   * Checks encodeURL over the same code ranges as the HTML check. Here no expectation depends on
   * aboveFF, so both calls must produce identical output.
   */
  private static void checkXSSURLEscaping(boolean aboveFF) throws UnsupportedEncodingException {
    String _char = ""; 
    CharSequence _out = _char;
    int i;
    
    for (i = 0; i < 256; i++) {
      
      _char = new Character((char) i).toString();
      _out = XSSEncoder.encodeURL(_char, aboveFF);
      
      if (i >= 0 && i < 16) {
        // Codes below 16 have a single hex digit, so a zero is prepended, for example 10 gives
        // %0a.
        checkValue(_out, "%0" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH));
      }
      else if (i >= 16 && i < 48){
        // In 16 to 47, only '*', '-' and '.' pass through. Anything else is percent-encoded, for
        // example space gives %20.
        if (i == 42) {
          checkValue(_out, new String(new char[] {(char) i}));
        }
        else if (i == 45) {
          checkValue(_out, new String(new char[] {(char) i}));
        }
        else if (i == 46) {
          checkValue(_out, new String(new char[] {(char) i}));
        }
        else { 
          checkValue(_out, "%" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH));
        }
      }
      else if (i >= 48 && i < 58){
        checkValue(_out, new String(new char[] {(char) i}));
      }
      else if (i >= 58 && i < 65){
          checkValue(_out, "%" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH));
      }
      else if (i >= 65 && i < 91){
        checkValue(_out, new String(new char[] {(char) i}));
      }
      else if (i >= 91 && i < 97){
        if (i == 95) {
          checkValue(_out, new String(new char[] {(char) i}));
        }
        else { 
          checkValue(_out, "%" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH));
        }
      }
      else if (i >= 97 && i < 123){
        checkValue(_out, new String(new char[] {(char) i}));
      }
      else if (i >= 123 && i < 127){
        checkValue(_out, "%" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH));
      }
      else {
        // From 127 up, the expected text comes from the util URLEncoder with UTF-8 and is
        // lowercased, because encodeURL is compared case-sensitively against lower-case hex.
        checkValue(_out, URLEncoder.encode(new String(new char[] {(char) i}), "UTF-8").toLowerCase(Locale.ENGLISH));
      }
    }

    // line and paragraph separators (U+2028, U+2029)
    for (i = 8232; i < 8234; i++) {
      _char = new Character((char) i).toString();
      _out = XSSEncoder.encodeURL(_char, aboveFF);

      checkValue(_out, URLEncoder.encode(new String(new char[] {(char) i}), "UTF-8").toLowerCase(Locale.ENGLISH));
    }
    
    for (i = 256; i < 5000; i++) {
      
      _char = new Character((char) i).toString();
      _out = XSSEncoder.encodeURL(_char, aboveFF);
      
      // The expected value above 255 uses the same reference encoder, whatever the flag.
      checkValue(_out, URLEncoder.encode(new String(new char[] {(char) i}), "UTF-8").toLowerCase(Locale.ENGLISH));
    }

    for (i = 20000; i < 21000; i++) {
      
      _char = new Character((char) i).toString();
      _out = XSSEncoder.encodeURL(_char, aboveFF);
      
      checkValue(_out, URLEncoder.encode(new String(new char[] {(char) i}), "UTF-8").toLowerCase(Locale.ENGLISH));
    }
    
    _out = XSSEncoder.encodeURL((String) null, aboveFF);
    checkValue(_out);
    
    _out = XSSEncoder.encodeURL((CharSequence) null, aboveFF);
    checkValue(_out);
 }

  
  
  private static void checkXSSJSEscaping(boolean aboveFF) throws UnsupportedEncodingException {
    String _char = ""; 
    CharSequence _out = _char;
    int i;
    
    for (i = 0; i < 256; i++) {
      
      _char = new Character((char) i).toString();
      _out = XSSEncoder.encodeJavaScript(_char, aboveFF);
      
      if (i >= 0 && i < 16) {
        // Codes below 16 are padded to two hex digits, for example tab (9) gives \x09.
        checkValue(_out, "\\x0" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH));
      }
      else if (i >= 16 && i < 48){
        // In 16 to 47, only comma and dot pass through. Space, for example, gives \x20.
        if (i == 44) {
          checkValue(_out, new String(new char[] {(char) i}));
        }
        else if (i == 46) {
          checkValue(_out, new String(new char[] {(char) i}));
        }
        else { 
          checkValue(_out, "\\x" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH));
        }
      }
      else if (i >= 48 && i < 58){
        checkValue(_out, new String(new char[] {(char) i}));
      }
      else if (i >= 58 && i < 65){
          checkValue(_out, "\\x" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH));
      }
      else if (i >= 65 && i < 91){
        checkValue(_out, new String(new char[] {(char) i}));
      }
      else if (i >= 91 && i < 97){
        if (i == 95) {
          checkValue(_out, new String(new char[] {(char) i}));
        }
        else { 
          checkValue(_out, "\\x" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH));
        }
      }
      else if (i >= 97 && i < 123){
        checkValue(_out, new String(new char[] {(char) i}));
      }
      else if (i >= 123 && i < 127){
        checkValue(_out, "\\x" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH));
      }
      else {
        // The characters from 127 to 255 always have two hex digits, for example 233 gives \xe9.
        checkValue(_out, "\\x" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH));
      }
    }

    // line and paragraph separators (U+2028, U+2029)
    for (i = 8232; i < 8234; i++) {
      _char = new Character((char) i).toString();
      _out = XSSEncoder.encodeJavaScript(_char, aboveFF);

      checkValue(_out, "\\u" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH));
    }
    
    for (i = 256; i < 5000; i++) {
      
      _char = new Character((char) i).toString();
      _out = XSSEncoder.encodeJavaScript(_char, aboveFF);
      
      if (!aboveFF) {
        checkValue(_out, new String(new char[] {(char) i}));
      }
      else {
        if (i < 4096) {
          checkValue(_out, "\\u0" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH));
        }
        else {
          checkValue(_out, "\\u" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH));
        }
      }
    }

    for (i = 20000; i < 21000; i++) {
      
      _char = new Character((char) i).toString();
      _out = XSSEncoder.encodeJavaScript(_char, aboveFF);
      
      if (!aboveFF) {
        checkValue(_out, new String(new char[] {(char) i}));
      }
      else {
        checkValue(_out, "\\u" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH));
      }
    }
    
    _out = XSSEncoder.encodeJavaScript((String) null, aboveFF);
    checkValue(_out);
    
    _out = XSSEncoder.encodeJavaScript((CharSequence) null, aboveFF);
    checkValue(_out);
 }

  
  
  /**
   * Checks encodeCSS, where every escape is a backslash, lower-case hex and a trailing space.
   * Unlike the other encoders, no punctuation in 16 to 47 or 91 to 96 is left unescaped, the
   * underscore included.
   */
  private static void checkXSSCSSEscaping(boolean aboveFF) throws UnsupportedEncodingException {
    String _char = ""; 
    CharSequence _out = _char;
    int i;
    
    for (i = 0; i < 256; i++) {
      
      _char = new Character((char) i).toString();
      _out = XSSEncoder.encodeCSS(_char, aboveFF);
      
      if (i >= 0 && i < 16) {
        // Codes below 16 get a leading zero, for example tab gives "\09 " with its trailing space.
        checkValue(_out, "\\0" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH) + " ");
      }
      else if (i >= 16 && i < 48){
          checkValue(_out, "\\" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH) + " ");
      }
      else if (i >= 48 && i < 58){
        checkValue(_out, new String(new char[] {(char) i}));
      }
      else if (i >= 58 && i < 65){
        checkValue(_out, "\\" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH) + " ");
      }
      else if (i >= 65 && i < 91){
        checkValue(_out, new String(new char[] {(char) i}));
      }
      else if (i >= 91 && i < 97){
        // The underscore (95) falls in this range too and is expected as "\5f ".
        checkValue(_out, "\\" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH) + " ");
      }
      else if (i >= 97 && i < 123){
        checkValue(_out, new String(new char[] {(char) i}));
      }
      else if (i >= 123 && i < 127){
        checkValue(_out, "\\" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH) + " ");
      }
      else {
        checkValue(_out, "\\" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH) + " ");
      }
    }

    // line and paragraph separators (U+2028, U+2029)
    for (i = 8232; i < 8234; i++) {
      _char = new Character((char) i).toString();
      _out = XSSEncoder.encodeCSS(_char, aboveFF);

      // The separators give "\2028 " and "\2029 " with either flag.
      checkValue(_out, "\\" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH) + " ");
    }
    

    for (i = 256; i < 5000; i++) {
      
      _char = new Character((char) i).toString();
      _out = XSSEncoder.encodeCSS(_char, aboveFF);
      
      if (!aboveFF) {
        checkValue(_out, new String(new char[] {(char) i}));
      }
      else {
        checkValue(_out, "\\" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH) + " ");
      }
    }

    for (i = 20000; i < 21000; i++) {
      
      _char = new Character((char) i).toString();
      _out = XSSEncoder.encodeCSS(_char, aboveFF);
      
      if (!aboveFF) {
        checkValue(_out, new String(new char[] {(char) i}));
      }
      else {
        checkValue(_out, "\\" + Integer.toHexString(i).toLowerCase(Locale.ENGLISH) + " ");
      }
    }
    
    _out = XSSEncoder.encodeCSS((String) null, aboveFF);
    checkValue(_out);
    
    _out = XSSEncoder.encodeCSS((CharSequence) null, aboveFF);
    checkValue(_out);
    }
  
  
  /**
   * compareTo returning zero means the strings are equal. Both a null result and a mismatch throw
   * UnsupportedEncodingException, which main catches in order to stop the encoder run. The message
   * names only the expected value.
   */
  private static void checkValue(final CharSequence in, final String exp) throws UnsupportedEncodingException {
    if (in == null) {
      throw new UnsupportedEncodingException("Null encoding");
    }
    if (0 != in.toString().compareTo(exp)) {
      throw new UnsupportedEncodingException("Wrong output encoding, expected: " + exp);
    }
  }
  

  /**
   * Expects null. A non-null result throws IllegalArgumentException, which main does not catch, so
   * it ends the program.
   */
  private static void checkValue(final CharSequence in) {
    if (in == null) {
      System.out.println("OK - 'null'");
    }
    else {
      throw new IllegalArgumentException("Input 'null' - output 'not null'");
    }
  }
}
