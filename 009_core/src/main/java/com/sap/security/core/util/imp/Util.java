package com.sap.security.core.util.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.persistence.IClientDependentPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.imp.ClientDependentPersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import iaik.asn1.ASN1Object;
import iaik.asn1.ConstructedType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * class Util provides methods used by other classes of this package.
 *
 */
public class Util {
  public static final String VERSIONSTRING ="$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/util/imp/Util.java#4 $ from $DateTime: 2010/01/12 10:55:11 $ ($Change: 25037 $)";

  public static final String DEFAULT_ENCODING = "UTF-8";
  private static int guidCounter = 0;
  /**
   * Index i holds 10 to the power (16 - i). Index 0 is 10^16, the largest value getTime accepts,
   * and the last index is 10.
   */
  private static final long[] long16digits = new long[] {
                                                   10000000000000000L,
                                                   1000000000000000L,
                                                   100000000000000L,
                                                   10000000000000L,
                                                   1000000000000L,
                                                   100000000000L,
                                                   10000000000L,
                                                   1000000000L,
                                                   100000000L,
                                                   10000000L,
                                                   1000000L,
                                                   100000L,
                                                   10000L,
                                                   1000L,
                                                   100L,
                                                   10L
                                                   };
  /**
   * Entry i holds i + 1 zeros. getTime picks one so that every non-negative result is exactly 16
   * characters long.
   */
  private static final String[] long16digitsString = new String[] {
      "0",
      "00",
      "000",
      "0000",
      "00000",
      "000000",
      "0000000",
      "00000000",
      "000000000",
      "0000000000",
      "00000000000",
      "000000000000",
      "0000000000000",
      "00000000000000",
      "000000000000000"
  };
  // repository flags used by isRepositoryAvailable and setRepositoryAvailable
  public static final int REPOSITORY_ABAP_SYSTEM = 1;
  public static final int REPOSITORY_PCD = 2;
  private static IClientDependentPersistenceCollection mAvailableRepositories = new ClientDependentPersistenceCollection();
  /**
   * Days per month, indexed from 0 as in Calendar.MONTH. The February entry is a placeholder that
   * getDaysOfMonth never returns, because February is decided by the leap-year rule.
   */
  private static final int[] _s_days =    {
                                           31,-1,31,30,31,30,31,31,
                                           30,31,30,31};
 /**
  * number of seconds from 1.1.1970 to 1.1.2003
  */
  private final static int _s_secondsFrom1970To2002 = 1041379200;
  public static AttributeList EMPTY_ATTRIBUTE_LIST = new AttributeList(false);
  public static IPersistenceCollection EMPTY_PERSISTENCE_COLLECTION = new PersistenceCollection(0);
  static Class utilClass;
 // location for tc logging
  private static Location myLoc = Location.getLocation((utilClass == null ? (utilClass = classForName("com.sap.security.core.util.imp.Util")) : utilClass));

  /**
   * Creating an instance resets the shared GUID counter.
   */
  public Util(){
    guidCounter = 0;
  }

  /**
   * this method checks whether a repository is available.
   * Default is, that nothing is available.
   * This can be changed using e.g.  {@link #setRepositoryAvailable(int) setRepositoryAvailable}
   *
   */
  public static boolean isRepositoryAvailable(int repository){
    if(mAvailableRepositories.size()!=0){
      Integer i = (Integer)mAvailableRepositories.iterator().next();
      if(i!=null){
        return ((i.intValue()&repository)==repository);
      }
    }
    return false;
  }

  /**
   * Replaces the single stored mask with the old mask ORed with the new bits. Setting the same
   * flag twice leaves the mask unchanged.
   */
  public static void setRepositoryAvailable(int repository){
    synchronized (mAvailableRepositories){
      Integer i = null;
      if(mAvailableRepositories.size()!=0){
        i = (Integer)mAvailableRepositories.iterator().next();
        if(i!=null)
          mAvailableRepositories.remove(i);
      }
      if(i!=null){
        i = new Integer(i.intValue()|repository);
      }else{
        i = new Integer(repository);
      }
      mAvailableRepositories.add(i);
    }
  }

  /**
   * This method determines the seconds of a calendar from 1.1.1970 to the date in the calendar.
   *
   */
  public static long getSecondsFromCalendar(Calendar calendar){
    int year = calendar.get(calendar.YEAR);
    boolean bLeapYear = false;
    long total = _s_secondsFrom1970To2002;
    int help;

    // determine seconds of the whole years
    for(int i=2003;i<year;i++){
       bLeapYear=((i%4==0)&&((i%100!=0)||(i%400==0)));
       help = 365+(bLeapYear?1:0);     // days of one year
       help = help*86400;              // seconds of one year
       total = total+help;
     }
    // get month of the actual date
    help = calendar.get(calendar.MONTH);

    for(int i=0;i<help;i++){
      // The multiplication is done in long, so a month's seconds (up to 2,678,400) cannot overflow
      // int.
      total = total + getDaysOfMonth(i, year)*24L*60L*60L; // month seconds
    }
    help = calendar.get(calendar.DAY_OF_MONTH)-1; // days before the current day
    total = total+86400*help;              // actual days in seconds

    help = calendar.get(calendar.HOUR_OF_DAY);
    total = total+help*3600;               // hours in seconds

    help = calendar.get(calendar.MINUTE);
    total = total+help*60;                 // minutes in seconds

    total = total+calendar.get(calendar.SECOND); // add seconds
    return total;
  }

  /**
   * replaces the ${key} placeholders of the template with the values from keysAndValues
   * @throws Exception
   */
  public static InputStream processTemplate( InputStream input, Map keysAndValues) throws Exception {
    // start to build a huge string;
    byte[] aReadBuffer = new byte[1024];
    int    iBytesRead  = 0;
    ByteArrayOutputStream bBuffer = new ByteArrayOutputStream();
    while ((iBytesRead = input.read(aReadBuffer)) >= 0) {
      bBuffer.write(aReadBuffer, 0, iBytesRead);
    }
    bBuffer.close();
    input.close();
    String inputString = new String(bBuffer.toByteArray(), DEFAULT_ENCODING );
    int end = 0;
    int begin = inputString.indexOf("${");
    // With no placeholder, the original bytes are returned unchanged, without decoding them and
    // encoding them again.
    if(begin == -1){
      return new ByteArrayInputStream( bBuffer.toByteArray());
    }

    StringBuffer result = new StringBuffer(inputString.length());

    while(begin != -1){
      result.append( inputString.substring( end, begin ) );
      end = inputString.indexOf("}", begin);
      if(end != -1){
        String token = inputString.substring( begin + 2 , end );
        // "property:" and "file:" tokens are resolved from the UM properties and written into the
        // caller's map. The map passed in is therefore modified.
        if(token.startsWith("property:")){
          String realkey = token.substring(9, token.length());
          Object value = (Object)UMFactory.getProperties().get(realkey);
          if(value != null)
            keysAndValues.put(token, value);
        }
        if(token.startsWith("file:")){
          String realkey = token.substring(5, token.length());
          Object value = (Object)UMFactory.getProperties().getInputStream(realkey);
          if(value != null)
            keysAndValues.put(token, value);
        }
        // Moves end past the closing brace. Both the copy of the unresolved text and the next
        // search start after the placeholder.
        end++;
        boolean found = false;
        Iterator iter = keysAndValues.keySet().iterator();
        while(iter.hasNext() && !found){
           String key = (String)iter.next();
           if(token.equals(key)){
            Object o = keysAndValues.get(key);
            if(o != null){
              found = true;
              // A stream value is read fully as UTF-8 and closed, so a stream can supply text only
              // once.
              if(o instanceof InputStream){
                aReadBuffer = new byte[1024];
                iBytesRead  = 0;
                bBuffer = new ByteArrayOutputStream();
                while( ( iBytesRead = ((InputStream)o).read(aReadBuffer) ) >= 0 ) {
                  bBuffer.write(aReadBuffer, 0, iBytesRead);
                }
                bBuffer.close();
                ((InputStream)o).close();
                result.append(new String( bBuffer.toByteArray(), DEFAULT_ENCODING ) );
              }else{
                result.append(o);
              }
            }
          }
        }
        // A key that is missing or maps to null is kept verbatim, including its "${" and "}".
        if( !found ){
          result.append( inputString.substring( begin , end ) );
        }
        // Scanning continues in the original text, so substituted values are never expanded again.
        begin = inputString.indexOf("${", end);
        if(begin == -1){
          result.append( inputString.substring( end ) );
        }
      }else{
        // property not ended
        result.append( inputString.substring( begin ) );
        begin = -1;
      }
    }
    ByteArrayInputStream bais = new ByteArrayInputStream( result.toString().getBytes( DEFAULT_ENCODING ));
    return bais;
  }

  /**
   * a helper method to get the number of days of a month
   * The month has to correspond to the calendar values from the
   * gregorian calendar
   *
   */
  public static long getDaysOfMonth(int month, int year){
    // The month is 0-based, as in Calendar. February (1) uses the Gregorian rule: 1900 has 28 days
    // and 2000 has 29.
    boolean bLeapYear=(year%4==0)&&((year%100!=0)||(year%400==0));
    if (month != 1)   // no February
      return _s_days[month];
    else
      if (bLeapYear) // February in leap year
        return 29;
      else
        return 28;

  }

  /**
   * checks whether the given year is a leap year
   */
  public static boolean isLeapYear(int year){
    // Leap years are those in which February has 29 days, using the rule in getDaysOfMonth.
    return 29L == getDaysOfMonth(1, year);
  }

  /**
   * creates an md5 hash value of an input string
   * @param cleartext
   * @return an md5 hash value of the input string
   */
  public static String createMD5HashValue(String cleartext) {
    // A null input gives null rather than an exception.
    if(cleartext == null){
      return null;
    }
    String result = null;
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.reset();
      // ISO-8859-1 maps each digest byte to one character, so no byte is lost.
      result = new String(md.digest(cleartext.getBytes( DEFAULT_ENCODING ) ), "ISO-8859-1" );
    }
    catch (Exception nsaex) {
      throw new UMRuntimeException(nsaex);
    }
    return result;
  }

  /**
   * creates an md5 hash value of an input byte[]
   * @param cleartext
   * @return an md5 hash value of the input bytes
   */
  public static byte[] createMD5HashValue(byte[] cleartext) {
    if(cleartext == null){
      return null;
    }
    byte[] result = null;
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.reset();
      result = md.digest(cleartext);
    }
    catch (NoSuchAlgorithmException nsaex) {
      throw new UMRuntimeException(nsaex);
    }
    return result;
  }
  /**
   * @return  the current system time in milliseconds as 16 digit timestamp
   */
  public static String getTimeStamp() {
    return getTime(System.currentTimeMillis());
  }


  /**
   * this method get the time for a given timestamp, The result contains 16
   * digits. This makes it possible to store the value in the TC told and
   * reconvert it after loading from the tc told to a long value. The method
   * returns a timstamp that will be valid for nearly infinite time.
   * @return a timestamp with 16 digits
   */
  public static String getTime(long millis){
    if(millis < 0){
      StringBuffer time = new StringBuffer();
      // The length here counts the minus sign. The sign, the zero padding and the digits without
      // the sign therefore add up to 16 characters. For example, -5 gives "-000000000000005".
      String dummy = "" + millis;
      int length = dummy.length();
      if(length > 16)
        return "*** Overflow ***";
      time.append("-");
      for(int i = 0; i< 16 - length ; i++)
        time.append("0");
      time.append(dummy.substring(1, length));
      return time.toString();
    }
    StringBuffer time = new StringBuffer(16);
    if(millis > long16digits[0]){
      throw new UMRuntimeException("I never thought that this software will be used afer Sun May 20 19:46:39 CEST 318857, therefore I reserved only 16 digits for timestamps.");
    }
    int size = long16digits.length -1;
    // Values 0..9 get 15 zeros, because the loop below only covers ranges that start at 10.
    if(millis < long16digits[size]){
      time.append(long16digitsString[14]);
      time.append(String.valueOf(millis));
      return time.toString();
    }

    for(int i=0; i<size; i++){
      if((millis < long16digits[i]) && (millis >= long16digits[i+1])){
        // When i is 0 the value already has 16 digits (10^15 up to 10^16 - 1), so no padding is
        // added.
        if(i!=0)
          time.append(long16digitsString[ i - 1 ]);
        time.append(String.valueOf(millis));
        return time.toString();
      }
    }
    throw new UMRuntimeException("Conversion of timestamp failed.");
  }

  /**
   * This method calculates a long value according to a String-Value that can be used
   * f.e. as a hash value
   * @param   stringToHash  String to be hashed
   * @return  long hash value for stringToHash
   */
  public static long getHash(String stringToHash) {
    int size = stringToHash .length();

    long hash = size;
    for ( int i = 0; i < size; i++) {
      hash = (hash << 5) ^ (hash >>> 27) ^ stringToHash.charAt( i );
    }

    return  hash;
  }

  /**
   * Uses GMT and zero-pads every field, so a 4-digit year gives 17 characters.
   */
  public static String getTimeStampYYYYMMDDHHMMSSMMM(){
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    StringBuffer b = new StringBuffer(17);

    // year
    b.append( c.get(Calendar.YEAR) );
    // month
    int h = c.get(Calendar.MONTH)+1;
    if(h / 10 == 0)
      b.append("0");
    b.append( h );
    // day of month
    h = c.get(Calendar.DAY_OF_MONTH);
    if(h / 10 == 0)
      b.append("0");
    b.append( h );
    // hour of day
    h = c.get(Calendar.HOUR_OF_DAY);
    if(h / 10 == 0)
      b.append("0");
    b.append( h );
    // minute
    h = c.get(Calendar.MINUTE);
    if(h / 10 == 0)
      b.append("0");
    b.append( h );
    // second
    h = c.get(Calendar.SECOND);
    if(h / 10 == 0)
      b.append("0");
    b.append( h );
    // millisecond
    h = c.get( Calendar.MILLISECOND);
    // Milliseconds are padded to three digits: 5 becomes "005" and 42 becomes "042".
    if(h / 10 == 0)
      b.append("0");
    if(h / 100 == 0)
      b.append("0");
    b.append( h );
    return b.toString();
  }
  
  /**
   * converts millisecs to String in UTC format
   * (i.e. YYYYMMDDHHMMSSz) in the time zone UTC.
   * @param millis
   * @return the converted String or null if conversion fails
   */

  public static String convertMillisToUTC(long millis){
    final String FILLER = "0";
    String mn = "convertMillisToUTC";
    try {
      Date d = new Date(millis);
      Calendar instance = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      instance.setTime(d);
      StringBuffer sb = new StringBuffer();
      sb.append(instance.get(Calendar.YEAR));
      int month = instance.get(Calendar.MONTH) + 1;
      if (month < 10)
        sb.append(FILLER).append(month);
      else
        sb.append(month);
      int day = instance.get(Calendar.DAY_OF_MONTH);
      if (day < 10)
        sb.append(FILLER).append(day);
      else
        sb.append(day);
      int hour = instance.get(Calendar.HOUR_OF_DAY);
      if (hour < 10)
        sb.append(FILLER).append(hour);
      else
        sb.append(hour);
      int minute = instance.get(Calendar.MINUTE);
      if (minute < 10)
        sb.append(FILLER).append(minute);
      else
        sb.append(minute);
      int seconds = instance.get(Calendar.SECOND);
      if (seconds < 10)
        sb.append(FILLER).append(seconds);
      else
        sb.append(seconds);
      sb.append("Z");
      return sb.toString();
    } catch (NumberFormatException e) {
      myLoc.errorT(mn, "can not convert {0} into the UTC format because : {1}", new Object[]{String.valueOf(millis), getStackTrace(e)});
      myLoc.traceThrowableT(Severity.ERROR, "Can not convert to UTC ", e);
    }
    return null;
  }

 /**
   * converts String in millisecs format to String in UTC format
   * (i.e. YYYYMMDDHHMMSSz) in the UTC time zone.
   * @param millis
   * @return the converted String or null if conversion fails
   */
  public static String convertMillisToUTC(String millis){
    // Any parse failure, including null or non-numeric text, gives null.
    try {
      return convertMillisToUTC(Long.parseLong(millis));
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * converts String in UTC format (i.e. YYYYMMDDHHMMSSz) in the time zone UTC
   * to a String in millisecs format
   * @param utc
   * @return the converted String or null if conversion fails
   */
  public static String convertUTCToMillis(String utc){
    // Requires a trailing 'Z', otherwise null is returned. 'T', 't', 'Z', ':' and spaces are
    // removed before fields are read by position.
    String mn = "convertUTCToMillis";

    if (utc == null || utc.length() < 2){
      return null;
    }

    try {
      String _temp = utc;
      if(_temp.endsWith("Z")){
        _temp = removeCharacters(_temp);
        Calendar instance = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int size = _temp.length();
        // Fields are optional from the right. Any field not given, and milliseconds in every case,
        // keep the values of the current time in UTC. For example, "2010Z" sets only the year.
        if (size >= 4){
          String yearString = _temp.substring(0, 4);
          instance.set(Calendar.YEAR,Integer.parseInt(yearString));
        }
        if (size >= 6){
          String monthString = _temp.substring(4,6);
          instance.set(Calendar.MONTH,Integer.parseInt(monthString)-1);
        }
        if (size >= 8){
          String dayString = _temp.substring(6,8);
          instance.set(Calendar.DAY_OF_MONTH,Integer.parseInt(dayString));
        }
        if (size >= 10){
          String hourString = _temp.substring(8,10);
          instance.set(Calendar.HOUR_OF_DAY,Integer.parseInt(hourString));
        }
        if (size >= 12){
          String  minutesString = _temp.substring(10,12);
          instance.set(Calendar.MINUTE,Integer.parseInt(minutesString));
        }
        if (size >= 14){
          String secondsString = _temp.substring(12,14);
          instance.set(Calendar.SECOND,Integer.parseInt(secondsString));
        }
        return new StringBuffer().append("").append(instance.getTime().getTime()).toString();
      }
    } catch(Exception e) {
      myLoc.errorT(mn, "Can not convert UTC String to internal format {0}",new Object[]{e.getMessage()});
      myLoc.traceThrowableT(Severity.ERROR, "Can not convert UTC to internal format ", e);
    }
    return null;
  }

  /**
   * converts a String in UTC format (i.e. YYYYMMDDHHMMSSz) in the time zone UTC
   * to a Date
   * @param utc
   * @return Date object which was created out of meaningful input or null if an error
   * occurred
   */
   public static Date convertUTCtoDate(String utc){
       Date d = null;
       utc = removeCharacters(utc);
       try
        {
          int year = Integer.parseInt(utc.substring(0, 4));
          int mon = Integer.parseInt(utc.substring(4, 6));
          int day = Integer.parseInt(utc.substring(6, 8));
          int hour = Integer.parseInt(utc.substring(8, 10));
          int minute = Integer.parseInt(utc.substring(10, 12));
          int second = Integer.parseInt(utc.substring(12, 14));

          Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
          utcCal.set(year, mon-1, day, hour, minute, second);
          d = utcCal.getTime();
         }
         catch (Exception e)
         {
           myLoc.errorT("convertUTCtoDate", "Can not convert {0} to Date object; Exception {1}",new Object[]{utc, getStackTrace(e)});
           myLoc.traceThrowableT(Severity.ERROR,"Can not convert to date",e);
         }
          return d;
  }


  /**
   * checks if <code>pattern</code> matches <code>string</code>
   * Following rules are used:
   * Chracters and special characters have the following meaning:
   * Any character Any character in the string must be matched by the same character in the pattern
   * * Represents sequence of arbitrary length, must be back slashed when used as a character
   * ? Represents one arbitrary character, must be back slashed when used as a character
   * \ Backslash, used as the escape character, must be backslashed as a character
   * Examples:
   * "employe*\*" matches with string "employees*"
   * "employ\?e\?" matches with string "employ?e?" (special character escaped)
   * @param string input string
   * @param pattern matching pattern for string
   * @param caseInSenitive if true, chracter case is ignored for comparsion
   */
  public static boolean patternMatch(String string, String pattern,
      boolean caseInSenitive) {
    if (string != null && pattern != null) {
      if (caseInSenitive) {
        string = string.toUpperCase();
        pattern = pattern.toUpperCase();
      }
      return patternMatchInternal(0, 0, string.length(), pattern.length(), string,
          pattern, caseInSenitive);
    }
    else{
      // pattern or string are not defined
      return false;
    }
  }

  /**
   * Iterates over literal characters and '?', and recurses only at '*'. An empty string or pattern
   * is handled by the end-of-input checks.
   */
  private static boolean patternMatchInternal(int stringCounter,
      int patternCounter, int stringLength, int patternLength, String string, String pattern, boolean caseInSenitive) {
    while(true){
      if(patternCounter == patternLength){
        if (stringCounter == stringLength) {
          return true;
        }
        return false;
      }
      // not at the end of pattern
      else{
        // At the end of the string only '*' can still match, because it may stand for nothing.
        if(stringCounter == stringLength) {
          if((pattern.charAt(patternCounter)!='*')) {
            // end of string, but still some characters in pattern left, which are not a *
            return false;
          }
        }
        // check current character of pattern
        if(pattern.charAt(patternCounter)=='*'){
          patternCounter++;
          // A trailing '*' matches whatever is left of the string.
          if(patternCounter==patternLength){
            // end of pattern
            return true;
          }
          // try to find matching sub-pattern recursively ...
          for (; !patternMatchInternal(stringCounter, patternCounter, stringLength, patternLength,
              string, pattern, caseInSenitive); stringCounter++) {
            if (stringCounter == stringLength) {
              // at end of string
              return false;
            }
          }
          // success
          return true;
        }
        else if(pattern.charAt(patternCounter)=='?'){
          // character match, allowed
          patternCounter++;
          stringCounter++;
          continue;
        }
        else{
          // normal character or a backslashed character
          if (pattern.charAt(patternCounter) == '\\') {
            // the current character is the escape character
            patternCounter++;
            // A backslash at the very end of the pattern cannot escape anything, so the match
            // fails.
            if (patternCounter == patternLength) {
              // character cannot be escaped
              return false;
            }
          } // escaping
          if (pattern.charAt(patternCounter) != string.charAt(stringCounter)) {
            // found a different character, so the strings are different
            return false;
          }
          // the current character is equal
          // continue with the next characters of the pattern and the string
          patternCounter++;
          stringCounter++;
        }
      }
    }
  }

  /**
   * creates a GUID
   * @return a GUID
   */
  public static synchronized String createGUID(){
    final char[] digits = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    Random randomizer = new Random();
    long part1 = randomizer.nextLong();
    // The low bits carry the current time in milliseconds, and a random int is ORed in from bit 40
    // upward.
    long part2 =  ( (long) randomizer.nextInt() << 40 ) | System.currentTimeMillis();
    char[] buf = new char[32];
    int offset = 0;
    int charPos = offset + 16;
    // Fills each 16-character half from the right, one hex digit per 4 bits.
    for (int i = 0; i < 16; i++) {
      buf[--charPos] = digits[(int) (part1 & 0xf)];
      part1 >>>= 4;
    }
    offset = 16;
    charPos = offset + 16;
    for (int i = 0; i < 16; i++) {
      buf[--charPos] = digits[(int) (part2 & 0xf)];
      part2 >>>= 4;
    }
    StringBuffer guid = new StringBuffer();
    guid.append(buf);
    if(guidCounter < 10){
      guid.append("000");
      guid.append(guidCounter);
    }else if(guidCounter < 100){
      guid.append("00");
      guid.append(guidCounter);
    }else if(guidCounter < 1000){
      guid.append("0");
      guid.append(guidCounter);
    }else if(guidCounter < 10000){
      guid.append(guidCounter);
    }else
      guidCounter = -1;
    guidCounter++;

    return guid.toString();
  }


  /**
     * encodes passed string into a hex string of its UTF-8 bytes
     * @param sourceString input string to encode
     * @param humanReadable if true, encoding is just sourceString, no further encoding happens
     * @return encoded token
     */
   public static String encode(String sourceString, boolean humanReadable) {
    if(humanReadable){
      return sourceString;
    }
    byte[] bytes;
    try {
      bytes = sourceString.getBytes( DEFAULT_ENCODING );
    } catch (Exception e) {
      throw new UMRuntimeException(e);
    }

    String result = encode(bytes);
    return result;
}

  public static String encode(byte[] bytes) {
      char[] hexcode = "0123456789ABCDEF".toCharArray();
      char[] encodedString = new char[bytes.length * 2];
      for (int i=0; i < bytes.length; i++) {    
        // Shifts the signed byte from -128..127 into 0..255 before splitting it into two hex
        // digits. This is not plain hex: byte 0 becomes "80", byte -1 (127 after the shift)
        // becomes "7F", and byte 127 becomes "FF". Only decodeToByteArray reverses it.
        int digit = (bytes[i] + 128) % 16;
        encodedString[i * 2]     = hexcode[(bytes[i] + 128 - digit) / 16];
        encodedString[i * 2 + 1] = hexcode[digit];
      }
      return new String(encodedString);
}


  /**
   * decodes a hex string created by encode(byte[]) back into bytes
   * @param encodedString input string to decode
   * @return decoded bytes
   */
   public static byte[] decodeToByteArray(String encodedString) {
    // An odd-length input drops its last character, because only length/2 pairs are read.
    int endSize = encodedString.length()/2;
    byte[] decoded = new byte[endSize];
    int num = 0;
    for (int i=0; i < endSize; i++){
      char digit1 = encodedString.charAt(i*2);
      char digit2 = encodedString.charAt(i*2 + 1);
      switch (digit1) {
        case '0': num = 0; break;
        case '1': num = 1; break;
        case '2': num = 2; break;
        case '3': num = 3; break;
        case '4': num = 4; break;
        case '5': num = 5; break;
        case '6': num = 6; break;
        case '7': num = 7; break;
        case '8': num = 8; break;
        case '9': num = 9; break;
        case 'A': num = 10; break;
        case 'B': num = 11; break;
        case 'C': num = 12; break;
        case 'D': num = 13; break;
        case 'E': num = 14; break;
        case 'F': num = 15; break;
      }

      num *= 16;
      switch (digit2) {
        case '0': num += 0; break;
        case '1': num += 1; break;
        case '2': num += 2; break;
        case '3': num += 3; break;
        case '4': num += 4; break;
        case '5': num += 5; break;
        case '6': num += 6; break;
        case '7': num += 7; break;
        case '8': num += 8; break;
        case '9': num += 9; break;
        case 'A': num += 10; break;
        case 'B': num += 11; break;
        case 'C': num += 12; break;
        case 'D': num += 13; break;
        case 'E': num += 14; break;
        case 'F': num += 15; break;
      }
      // Undoes the +128 shift made in encode(byte[]). For example, "80" gives 128 - 128 = 0 and
      // "7F" gives 127 - 128 = -1. Only upper-case hex digits are listed in the switches.
      decoded[i] = (byte)(num - 128);
    }
  return decoded;
}

 /**
   * decodes passed encoded string into clear string
   * @param encodedString input string to decode
   * @param humanReadable if true, no decoding happens,
   * i.e. encodedString is assumed to be the String back ...
   * @return decoded String
   */
  public static String decode(String encodedString, boolean humanReadable) {
    if(humanReadable){
      return encodedString;
    }

    byte[] decoded = decodeToByteArray(encodedString);

    try {
      String result = new String(decoded,DEFAULT_ENCODING);
      return result;
    }
  catch (Exception e){
      throw new UMRuntimeException(e);
  }
}
  /**
   * prints the bytes as colon separated hex values
   * @param b byte array to print
   * @param out where to send the output
   */
  public static void dumpByteArray(byte[] b, PrintWriter out) {
    dumpByteArray(b, 0, b.length, out);
  }

  /**
   * prints the bytes from offset up to length as colon separated hex values
   * @param b byte array to print
   * @param out where to sent the output
   * @param offset offset of where to start
   * @param length index where to stop
   */
  public static void dumpByteArray(byte[] b, int offset, int length, PrintWriter out) {
    int x,j,i,z;
    try {
      for (i=offset; i<length; i++) {
        // Copies the low 8 bits one by one, so a signed byte prints as 0..255. For example, -1
        // prints as "ff".
        for (x=0, j=0, z=1; j<8; j++, z*=2)
          x |= (b[i] & z);
        out.print((x < 16 ? "0" : "") + Integer.toHexString(x));
        if (i != length-1)
          out.print(":");
      }
    } catch (Exception e) {
      throw new UMRuntimeException(e);
    }
    out.flush();
  }
  /**
   * prints an ASN.1 object and its components indented by level
   * @param asn the ASN.1 object to print out convenient for humans
   * @param level the level of indent
   * @param out the place to write the data to
   * @throws Exception
   */
  public static void dumpASN1Object(ASN1Object asn, int level, PrintWriter out) throws Exception {
    int i;

    if (!asn.isConstructed()) {
      for (i=0; i<level; i++)
        out.print("  ");

      out.println("" + asn);
      return;
    } else {
      Enumeration e = ((ConstructedType)asn).getComponents();
      for (i=0; i<level; i++)
        out.print("  ");
      out.println("" + asn + " {");

      while (e.hasMoreElements())
        dumpASN1Object((ASN1Object)e.nextElement(), level+1, out);

      for (i=0; i<level; i++)
        out.print("  ");
      out.println('}');
    } // else
    out.flush();
  } // dumpASN1Object()

  /**
   * Dump b to out in a 'common hex editor format'.
   * <pre>
   * 000000000000FD40 ff fb 38 30 6b bf d5 96 18 f8 d7 06 12 a5 03   ..80k?????...?.
   * 000000000000FD50 ea bc 47 16 08 b2 49 ab 3f eb 80 c0 6d 05 48   ??G...I?????m.H
   * 000000000000FD60 8e d2 89 35 88 0f df 94 11 91 af 06 1c a8 57   ??.5?..O.?O...?W
   * 000000000000FD70 2f 41 20 09 53 28 4c c5 74 17 61 08 19 0d 22   /A .S(L?t.a...".
   * ...
   * </pre>
   * This method is identical to 'blockByteDump(b, 0, b.length, out)'
   * @param b byte array to dump
   * @param out output writer
   * @throws Exception if we encounter problems
   */
  public static void blockByteDump(byte[] b, PrintWriter out) throws Exception {
    blockByteDump(b, 0, b.length, out);
  } // blockByteDump()

  /**
   * Dump b to out in a 'common hex editor format'.
   * <pre>
   * 000000000000FD40 ff fb 38 30 6b bf d5 96 18 f8 d7 06 12 a5 03   ..80k?????...?.
   * 000000000000FD50 ea bc 47 16 08 b2 49 ab 3f eb 80 c0 6d 05 48   ??G...I?????m.H
   * 000000000000FD60 8e d2 89 35 88 0f df 94 11 91 af 06 1c a8 57   ??.5?..O.?O...?W
   * 000000000000FD70 2f 41 20 09 53 28 4c c5 74 17 61 08 19 0d 22   /A .S(L?t.a...".
   * ...
   * </pre>
   * @param b byte array to dump
   * @param out output writer
   * @param offset offset within b to begin dump.
   * @param length bytes to dump starting from offset.
   * @throws Exception if we encounter problems
   */
  public static void blockByteDump(byte[] b, int offset, int length, PrintWriter out)
    throws Exception {
    String s;
    int i=0,j=0,k;
    char c;

    for (j=offset; j<(length < j+16 ? length : j+16); j+=16) {
      s = Integer.toHexString(i);
      if (s.length() < 16)
        for (k=0; k<16-s.length(); k++)
          s = "0" + s;
      out.print(s);
      out.print(' ');
      dumpByteArray(b,j,(length < j+16 ? length : j+16),out);
       // now we have to align the ascii characters column
      for (k=0; k<(j+16)-length; k++)
        out.print("   ");
      out.print("  ");

      for (k=j; k<(length < j+16 ? length : j+16); k++) {
        c = (char)b[k];
        // Characters become bytes first. Only values 0x10..0x7F are printed; all others print as
        // '.'.
        if (isCharOk(c))
          out.print(c);
        else
          out.print('.');
      }
      out.print('\n');          // newline
    }
    out.flush();
  } // blockByteDump()


  /**
   * Dump from is in a 'common hex editor format', to out, until EOF of the input stream.
   * <pre>
   * 000000000000FD40 ff fb 38 30 6b bf d5 96 18 f8 d7 06 12 a5 03   ..80k?????...?.
   * 000000000000FD50 ea bc 47 16 08 b2 49 ab 3f eb 80 c0 6d 05 48   ??G...I?????m.H
   * 000000000000FD60 8e d2 89 35 88 0f df 94 11 91 af 06 1c a8 57   ??.5?..O.?O...?W
   * 000000000000FD70 2f 41 20 09 53 28 4c c5 74 17 61 08 19 0d 22   /A .S(L?t.a...".
   * ...
   * </pre>
   * @param is input stream
   * @param out output writer
   * @throws Exception if we encounter problems
   */
  public static void blockByteDump(InputStream is, PrintWriter out)
    throws Exception {
    // Collects 16 bytes at a time and dumps each full block. At end of input it dumps whatever
    // remains, which may be nothing.
    byte[] b = new byte[16];
    int iLastRead = is.read();
    int counter = 0;
    while(true){
      if(iLastRead==-1){
        blockByteDump(b, 0, counter, out);
        return;
      }else if (counter==16){
        blockByteDump(b, out);
        counter = 0;
      }else{
        b[counter++] = (byte)iLastRead;
        iLastRead = is.read();
      }
    }
  }

  /**
   * Converts letters to upper case; characters that are ignorable in java
   * identifiers are left unchanged.
   * @param value
   * @return the upper case
   */
  public static String upperCaseABAP( String value ){
    if (value == null) {
      throw new NullPointerException("value must not be null.");
    }
    char[] chs   = value.toCharArray();
    char[] ucchs = new char[chs.length];
    // Letters are upper-cased one char at a time, so the length never changes and characters
    // without a single-char upper case stay as they are. Non-letters and identifier-ignorable
    // characters are copied unchanged.
    for ( int i = 0; i < chs.length; i++) {
      if( ! Character.isLetter(    chs[i] ) ||
            Character.isIdentifierIgnorable( chs[i] )
        ){
        ucchs[i] = chs[i];
      }else{
        ucchs[i] = Character.toUpperCase( chs[i] );
      }
    }
    return new String(ucchs);
  }

  /**
   * Method to trim trailing spaces.
   * @param value Value to trim
   * @return string without trailing spaces
   */
  public static String trimTrailingSpaces( String value ) {
    if (value == null) {
      throw new NullPointerException("value must not be null.");
    }
    // Only ' ' is removed; tabs and other whitespace stay. A string of only spaces gives "".
    int idx = value.length() - 1;
    char[] chars = value.toCharArray();
    while (true) {
      if (idx >= 0 && chars[idx] == ' ') {
        idx--;
      }else{
        break;
      }
    }
    return value.substring(0, idx+1);
  }

  /**
   * utility routine to determine if a char can be printed as it is
   * or has to be replaced by '.'
   */
  private static boolean isCharOk(char c){
    // Only the low 8 bits of the char count. The high-bit test rejects 0x80..0xFF, and the
    // comparison rejects 0x00..0x0F.
    byte b = (byte)c;
      /*
       * filter everything with the highest bit set (all has to be less than 128-decimal)
       */
      if((b&0x80)==0x80)
          return false;


      /*
       * filter the control characters up to 0x0F
       */
      return 0x0F < b;
  } // isCharOk()

 /**
  * Helper method to get a Stream from another Stream as Byte Array.
  * @param stream     Inputstream from which the bytes should be read.
  * @return           byte[] from stream
  * @throws IOException  IOException during read ...
  */
  public static byte[] readInputStreamToBytes(InputStream stream)
                           throws IOException{
    final int BLOCKSIZE = 16384;
    int readTotal = 0;
    int readLastStep;
    byte[] part = new byte[BLOCKSIZE];
    while (true) {
      // Re-allocate byte array if necessary
      if (readTotal >= part.length) {
        byte[] tmp = new byte[part.length + BLOCKSIZE];
        System.arraycopy(part, 0, tmp, 0, part.length);
        part = tmp;
      }
      // Read in the bytes
      readLastStep = stream.read(part, readTotal, part.length - readTotal);
      if (readLastStep <= -1) {
       break;
      }
      else {
       readTotal += readLastStep;
      }
    }

   // The stream is closed here. The result is trimmed to exactly the bytes read and is empty for
   // empty input.
   stream.close();

    // Set the size
    byte[] array = new byte[readTotal];
    System.arraycopy(part,0,array,0,readTotal);

    return array;
  }

  /**
   * an internal helper method to get the contents of an array as
   * comma separated string
   * @param array the array to dump
   * @return comma separated string of the array contents
   */
  public static String getArrayContentsAsString(Object [] array){
    // null gives "(null)" and an empty array gives "".
    if(array == null)
      return "(null)";
    StringBuffer buffer = new StringBuffer();
    if (array.length >= 1) {
      buffer.append(array[0]);
      for (int i = 1; i < array.length; i++) {
           buffer.append(", ");
           buffer.append(array[i]);
      }
    }
    return buffer.toString();
}

  /**
   * internal method to dump a nested exception without delivered chained
   * pair through the API
   * @param exc the exception to dump
   * @return string dump - only for internal use
   */
  private static String getStackTrace(Throwable exc){
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    pw.println();
    pw.println("------ [BEGIN] Exception ------");
    exc.printStackTrace(pw);
    pw.println("------ [ END ] Exception ------");

    String stacktrace_string = sw.toString();
    sw.flush();
    return stacktrace_string;
  }

  /**
   *   This method removes unwanted extra characters like 'T', 't', 'Z', ':' and ' '.
   *   This method is called for converting String Date in Calendar to format Date with the
   *   given time zone.
   *
   * @param toCheck string to be checked for patterns.
   * */
  private static String removeCharacters(String toCheck){
    StringBuffer sb = new StringBuffer(toCheck);
    for(int i=0;i<sb.length();i++){
      if(sb.charAt(i)=='T' || sb.charAt(i)=='t' || sb.charAt(i)=='Z' || sb.charAt(i)==':' || sb.charAt(i)==' '){
        sb.deleteCharAt(i);
        // Steps back after a deletion so the character that moved into this slot is also checked.
        i--;
      }
    }
     return sb.toString();
}

public static HashSet getHashSetFromCommaSeparatedList(String commaSeparatedList){
  // Tokens are trimmed and duplicates collapse. Adjacent commas produce no empty token, but a
  // token of only spaces becomes "".
  HashSet hashSetCommaSeparatedList = new HashSet();
  if(commaSeparatedList == null || "".equals(commaSeparatedList))
    return hashSetCommaSeparatedList;
  StringTokenizer st = new StringTokenizer(commaSeparatedList,",");
  while(st.hasMoreTokens())
   hashSetCommaSeparatedList.add(st.nextToken().trim());
  return hashSetCommaSeparatedList;
 }


 /**
  * creates a java.util.Locale object out of a String which however needs to obey specific rules:
  * Locale string needs to be of the format aa, or aa_BB, or aa_BB_CCCC...
  * Note: validation for values of aa or BB are not done!
  * 'aa' must consist of upper case or lower case characters
  * 'BB' must consist of upper case or lower case characters
  * 'CCCC' must consist of upper case characters or lower case characters, digits, underscore,
  * dash (-), period (.), asterisk (*), simple quote, brackets, exclamation mark, dollar sign,
  * plus sign and comma.
  * @param localeString string to be converted to locale
  * @return Locale object if the string adheres to the rules stuplated above, returns null if String
  * is not of correct format. A 'Locale(aa, "", "")' is returned for invalid 'aa_b' string.
  */

 public static Locale createLocale(String localeString){
   if(localeString != null){
     int length = localeString.length();
     String language = null;
     String country = null;
     String variant = null;
     if(length > 1){
       // at least two characters available
       if(localeString.charAt(0) == ' ' ||
           localeString.charAt(length -1) == ' ' ){
         // leading space or trailing space or both in the string: trim
         localeString = localeString.trim();
         length = localeString.length();
       }
       language = localeString.substring(0, 2);
       if(matchesAZaz(language)){  // do the two characters only represent the lanauge selection a-z, A-Z ???
         // language matches
         if(length > 4){
           if(localeString.charAt(2)== '_'){
             // we still have a country
             country = localeString.substring(3, 5);
             if(matchesAZaz(country)){   // do the following two characters only represent the country selection a-z, A-Z ???
               // country matches
               if (length >6){
                 if(localeString.charAt(5)== '_'){
                   // we still have a variant
                   variant = localeString.substring(6);
                   if(!matchesVariantCharacters(variant)){
                     // variant did not match
                     variant = null;
                   }
                 }
               }

             }
             else{
               // country did not match
               country = null;
             }
           }
         }
       }
       else{
         // language did not match
         return null;
       }
       if(variant !=null){
         return new Locale(language, country, variant);
       }
       if(country!=null){
         return new Locale(language, country);
       }
       return new Locale(language, "");
     }
   }
   return null;
 }

 private static boolean isLowerCaseLetter(char c){
   if(c < 'a' || c>'z')
     return false;
   return true;
 }
 private static boolean isUpperCaseLetter(char c){
   if(c < 'A' || c>'Z')
     return false;
   return true;
 }

 private static boolean isDigit(char c){
   if(c < '0' || c>'9')
     return false;
   return true;
 }

 private static boolean isSeparator(char c){
   if(c=='_')
     return true;
   return false;
 }


private static boolean isAllowedVariantCharacter(char c){
  switch(c){
   // allow for allowed characters in ASCII range
   case '-': {
     // minus sign
     return true;
   }
   case '.': {
     //period
     return true;
   }
   case '\'': {
     //quote
     return true;
   }
   case '(': {
     //left bracket
     return true;
   }
   case ')': {
     //right bracket
     return true;
   }
   case '*': {
     //asterisk
     return true;
   }
   case '!': {
     //exclamation mark
     return true;
   }
   case '$': {
     //dollar sign
     return true;
   }
   case '+': {
     //plus sign
     return true;
   }
   case ',': {
     //comma sign
     return true;
   }
   default:{
     // letters, digits and underscore
     return (isUpperCaseLetter(c) ||isLowerCaseLetter(c) ||isSeparator(c) || isDigit(c)) ;
   }
 }
}

 /**
  * An empty variant is rejected, as is any character outside letters, digits, '_' and the
  * punctuation listed in isAllowedVariantCharacter.
  */
 private static boolean matchesVariantCharacters(String text){
   int length = text.length();
   if(length == 0){
     // variant has zero length
     return false;
   }
   for(int i = 0; i < length ; i++){
     // check if any character in the variant string is not allowed
     char c = text.charAt(i);
     if(!isAllowedVariantCharacter(c))
       return false;
   }
   return true;
 }

 /**
  * Accepts only ASCII letters and rejects an empty string.
  */
 private static boolean matchesAZaz(String text){
   int length = text.length();
   if(length == 0){
     // language or country has zero length
     return false;
   }
   for(int i = 0; i< length ; i++){
     // check if any character in the string is not an upper or lower case letter
     char c = text.charAt(i);
     if((!isUpperCaseLetter(c)) && (!isLowerCaseLetter(c)))
       return false;
   }
   return true;
 }

  static Class classForName(String s)
  {
    try
    {
      return Class.forName(s);
    }
    catch(ClassNotFoundException classnotfoundexception)
    {
      // Turns a missing class into an Error, because static initialisation cannot throw a checked
      // exception.
      throw new NoClassDefFoundError(classnotfoundexception.getMessage());
    }
  }

} // class Util
