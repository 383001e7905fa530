package com.sap.security.core.vault;

import com.sap.security.api.vault.InvalidFormatException;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTCTime;
import iaik.utils.CryptoUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.SimpleTimeZone;

/**
 * This class represents a secure storage item. The item can contain any
 * byte[]. An item typically consists of an encrypted byte[] and some
 * plain text content. The responsibility for encryption and decryption
 * however is not part of the item; datastorage is responsible for this.
 */
class SecureStorageItem implements ASN1Type
{
  private byte[] m_Content; // the encrypted content
  private byte[] m_eyeCatcher;
  private byte[] m_eyeCatcherCopy;
  private Calendar m_creationDate;
  private byte[] m_random;
  private static SecureRandom sm_secureRandom;

  static 
  {
    try 
    {
      sm_secureRandom = SecureRandom.getInstance("SHA1PRNG");
    } 
    catch(NoSuchAlgorithmException e) 
    {
      e.printStackTrace();
      sm_secureRandom = null;
    }
  }

  public SecureStorageItem(byte[] a_Content)
  {
    m_Content = a_Content;
    m_creationDate = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
    try
    {
      m_eyeCatcher = "pilsken".getBytes("ISO8859_1");
    } 
    catch(UnsupportedEncodingException e)
    {
    }
    m_random = new byte[4];
    sm_secureRandom.nextBytes(m_random);
  }

  /**
   * Leaves every field null. Used before decode or setInternalFields fill the item.
   */
  public SecureStorageItem() 
  {
  }

  public byte[] getContent() 
  {
    return m_Content;
  }

  public Calendar getCreationDate() 
  {
    return m_creationDate;
  }

  public SecureStorageItem(byte[] rdm, Calendar creationTime, byte[] ec1, byte[] cnt, byte[] ec2) 
    throws InvalidFormatException
  {
    this();
    setInternalFields(rdm, creationTime, ec1, cnt, ec2);
  }

  public ASN1Object toASN1Object()
  {
    SEQUENCE resultSeq = new SEQUENCE();
    // The 4 random bytes are stored as a signed INTEGER. When decoded, toByteArray gives the
    // minimal two's-complement form, so the length can change: bytes 00 00 00 05 come back as the
    // single byte 05.
    BigInteger bi = new BigInteger(m_random);
    UTCTime utctime = new UTCTime(getTimeInUtcStringFormat(m_creationDate));
    OCTET_STRING ec = new OCTET_STRING(m_eyeCatcher);
    OCTET_STRING ct = new OCTET_STRING(m_Content);
    resultSeq.addComponent(new INTEGER(bi));
    resultSeq.addComponent(utctime);
    resultSeq.addComponent(ec);
    resultSeq.addComponent(ct);
    // The eye catcher is written a second time after the content. decode reads the two copies as
    // ec1 and ec2, so this order must stay the same as the read order there.
    resultSeq.addComponent(ec);
    return resultSeq;
  }

  public void decode(ASN1Object object) 
    throws CodingException
  {
    if (false == object instanceof SEQUENCE)
      throw new CodingException("Object is not a sequence.");
    SEQUENCE seq = (SEQUENCE) object;
    INTEGER rdm;
    UTCTime utc;
    OCTET_STRING ec1;
    OCTET_STRING cnt;
    OCTET_STRING ec2;

    try
    {
      int i = 0;
      // Components are read by position in the order toASN1Object writes them. A component of the
      // wrong ASN.1 type is reported as a CodingException.
      rdm = (INTEGER)seq.getComponentAt(i++);
      utc = (UTCTime)seq.getComponentAt(i++);
      ec1 = (OCTET_STRING)seq.getComponentAt(i++);
      cnt = (OCTET_STRING)seq.getComponentAt(i++);
      ec2 = (OCTET_STRING)seq.getComponentAt(i++);
    } 
    catch (ClassCastException cce)
    {
      cce.printStackTrace();
      throw new CodingException("Object is not a secure storage item");
    }
    setInternalFields(((BigInteger)rdm.getValue()).toByteArray(), getCalendarFromUtcString((String)utc.getValue()),
      (byte[])ec1.getValue(), (byte[])cnt.getValue(), (byte[])ec2.getValue());
  }

  private void setInternalFields(byte [] rdm, Calendar creationTime, byte [] ec1, byte [] cnt, byte [] ec2)
  {
    m_random = rdm;
    m_Content = cnt;
    m_creationDate = creationTime;
    m_eyeCatcher = ec1;
    m_eyeCatcherCopy = ec2;
  }

  /**
   * Compares the eye catcher stored before the content with the one stored after it. decode does
   * not call this, so callers must call it themselves after decoding.
   */
  public void validateFormat() 
    throws InvalidFormatException
  {
    if (false == CryptoUtils.equalsBlock(m_eyeCatcherCopy, m_eyeCatcher)) 
    {
      throw new InvalidFormatException("Item is not ok, eyeCatchers don't match.");
    } 
  }

  /**
    * Parses a string in the format YYMMDDHHMM[SS]Z into a Calendar.
    * 
    * @return the parsed point in time
    */
  private static Calendar getCalendarFromUtcString(String utcString) 
  {
    if (utcString == null) 
    {
      throw new NullPointerException("String argument is null");
    }

    try 
    {
      int i=0, j=2, year, month, day, hour, min, sec=0;
  
      year = Integer.parseInt(utcString.substring(i, j)); i+=2; j+=2;
      month = Integer.parseInt(utcString.substring(i, j)); i+=2; j+=2;
      day = Integer.parseInt(utcString.substring(i, j)); i+=2; j+=2;
  
      hour = Integer.parseInt(utcString.substring(i, j)); i+=2; j+=2;
      min = Integer.parseInt(utcString.substring(i, j)); i+=2; j+=2;
      // Seconds are optional. If only the terminator follows the minutes, sec stays 0.
      if (i<utcString.length()) 
      {
        String substring = utcString.substring(i, j); i+=2; j+=2;
        sec = Integer.parseInt(substring);
      }
      // A string shorter than ten digits, or with nothing after them, fails here or in substring
      // with StringIndexOutOfBoundsException, not IllegalArgumentException.
      if (utcString.charAt(i)!='Z') 
      {
        throw new IllegalArgumentException("Currently only UTC Strings are supported");
      }
      month--; // for internal representation, month-1 as the month att. starts with january = 1
      // Two-digit years below 50 map to 20xx and the rest to 19xx, so "49" becomes 2049 and "50"
      // becomes 1950.
      year = (year<50)? year+2000 : year+1900;
      Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
      cal.set(year, month, day, hour, min, sec);
      return cal;
    } 
    catch (NumberFormatException e) 
    {
      e.printStackTrace();
      throw new IllegalArgumentException("Unsupported format for argument");
    }
  }   

  /** 
    * Return the time in UTC string format in the format YYMMDDHHMMSSZ.
    * It doesn't return a fractional part of a second.
    * It does only return UTCTimes, that are GMT/UTC!
    */
  private static String getTimeInUtcStringFormat(Calendar aPointInTime) 
  {
    int year = aPointInTime.get(Calendar.YEAR);
    int month = aPointInTime.get(Calendar.MONTH); // Calendar counts the months from 0 to 11
    int day = aPointInTime.get(Calendar.DAY_OF_MONTH);
    int hour = aPointInTime.get(Calendar.HOUR_OF_DAY);
    int minute = aPointInTime.get(Calendar.MINUTE);
    int second = aPointInTime.get(Calendar.SECOND);

    month++; // Calendar counts the months from 0 to 11, but the UTC string needs JAN = 1

    NumberFormat nf = NumberFormat.getInstance();
    nf.setMinimumIntegerDigits(2);
    nf.setMaximumIntegerDigits(2);
    StringBuffer s = new StringBuffer(20);

    // year % 100 keeps only the last two digits, which the parser expands again using the 50
    // pivot.
    s.append(nf.format(year % 100));
    s.append(nf.format(month));
    s.append(nf.format(day));
    s.append(nf.format(hour));
    s.append(nf.format(minute));
    s.append(nf.format(second));
    s.append('Z');

    return s.toString();
  }
}
