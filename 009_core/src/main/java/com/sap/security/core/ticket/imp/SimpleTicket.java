/*
 * Parses a binary logon ticket and exposes its fields for verification. setTicket reads one
 * version byte and a four-byte codepage, then info units up to the 0xFF signature unit. It stores
 * the known units in fields and copies every byte before the signature into tbsData, then derives
 * the validity window from creation time and lifetime. The getters require verify mode and a
 * parsed ticket. While enforceVerify is true they also require STATE_VERIFIED, which this class
 * itself never sets, so they throw until state is advanced elsewhere. isValid compares the current
 * GMT time with that window.
 */
package com.sap.security.core.ticket.imp;

import com.sap.security.api.ticket.InfoUnit;
import com.sap.security.api.ticket.TicketException;
import com.sap.security.api.ticket.WrongTicketModeException;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SimpleTimeZone;
import java.util.Vector;

public class SimpleTicket 
{
  /**
   * When true, setTicket prints the parsed ticket's toString to standard output.
   */
  public boolean debug = false;
  
  protected int version;
  protected String codepage;
  protected String encoding;
  /**
   * The original base64 text; only setTicket(String) assigns it, so byte or stream input leaves it
   * unchanged, null on a fresh instance.
   */
  protected String mTicket;
  protected int mMode;

  protected String user;
  protected String sysID;
  protected String sysClient;
  protected String createTime;
  protected int validTime;
  protected int validTimeMin;
  protected Calendar startTime;
  protected Calendar endTime;
  
  /**
   * The content of the 0xFF unit; it stays null if the stream ends without one.
   */
  protected byte[] derSignature;
  /**
   * Serialized version byte, codepage and every unit before the signature, in ticket order; these
   * are the bytes the signature covers.
   */
  protected byte[] tbsData;

  /**
   * Units whose IDs have no dedicated field (anything except 1, 2, 3, 4, 5, 7 and the 0xFF
   * signature), kept in ticket order.
   */
  protected Vector infoUnits;
  
  /**
   * When false, getters work after setTicket alone, without reaching STATE_VERIFIED.
   */
  protected boolean enforceVerify = true;
  
  /**
   * Public, static and mutable, so any change affects every later parse. An unknown codepage makes
   * setTicket throw.
   */
  public static HashMap codepageEncoding;

  public final static int MODE_UNDEFINED = -1;
  public final static int MODE_VERIFY = 0;
  public final static int MODE_CREATE = 1;
  public final static int MODE_CREATED = 3;

  protected final static int STATE_START = 0;
  protected final static int STATE_INITIALIZED = 1;
  protected final static int STATE_VERIFIED = 2;
  /**
   * Moves from STATE_START to STATE_INITIALIZED in setTicket; toString and the getters branch on
   * it.
   */
  protected int state = STATE_START;
  
  private final static Location _loc = 
		  Location.getLocation("com.sap.engine.services.security.authentication.loginmodule.ticket");


  /**
   * Keys are the four-character codepage strings read from the ticket header, and values are Java
   * charset names used to decode string units.
   */
  static
  {
    codepageEncoding = new HashMap();
    codepageEncoding.put("4110", "UTF8"      );
    codepageEncoding.put("1100", "ISO8859_1" );
    codepageEncoding.put("1140", "ISO8859_1" );
    codepageEncoding.put("1401", "ISO8859_2");
    codepageEncoding.put("1500", "ISO8859_5");
    codepageEncoding.put("1610", "ISO8859_9");
    codepageEncoding.put("1700", "ISO8859_7");
    codepageEncoding.put("1800", "ISO8859_8");
    codepageEncoding.put("1900", "ISO8859_4");
    codepageEncoding.put("8200", "ISO2022JP" );
    codepageEncoding.put("8700", "ISO8859_6");

    codepageEncoding.put("0120", "Cp500");
    codepageEncoding.put("1103", "Cp850");

    codepageEncoding.put("1404", "Cp1250");
    codepageEncoding.put("1504", "Cp1251");
    codepageEncoding.put("1614", "Cp1254");
    codepageEncoding.put("1704", "Cp1253");
    codepageEncoding.put("1804", "Cp1255");
    codepageEncoding.put("1904", "Cp1257");
    codepageEncoding.put("8604", "Cp874");
    codepageEncoding.put("8704", "Cp1256");
    
    codepageEncoding.put("8000", "SJIS");
    codepageEncoding.put("8100", "EUC_JP");
    codepageEncoding.put("8300", "Big5");
    codepageEncoding.put("8600", "TIS620");
    codepageEncoding.put("8400", "ISO2022CN_GB");
    codepageEncoding.put("8500", "EUC_KR");
    
    codepageEncoding.put("4103", "UnicodeLittleUnmarked");
  }


  public SimpleTicket()
  {
      this.codepage   = "";
      this.encoding   = null;
      this.user       = "";
      this.sysID      = "";
      this.sysClient  = "";
      // Twelve zeros pass the length check in setTicket, so a ticket without unit 4 is parsed with
      // year, month and day 0 and does not fail there.
      this.createTime = "000000000000";
      this.validTime  = 0;
      this.validTimeMin= 0;

      this.derSignature = null;

      this.tbsData = null;

      this.infoUnits = new Vector();
      
      this.mTicket = null;
      this.mMode = MODE_UNDEFINED;
  }


  public void setMode(int mode)
  {
  	mMode = mode;
  }


  /**
   * The string's UTF-8 bytes are fed through Base64InputStream into the stream parser, so parsing
   * errors surface as TicketException.
   */
  public void setTicket(String base64string) throws TicketException {

    try {
      byte[] data = base64string.getBytes("UTF-8");

      mTicket  = base64string;
      setTicket( new Base64InputStream(new ByteArrayInputStream(data)));
      mMode = MODE_VERIFY;
    }
    catch(UnsupportedEncodingException e) {
      _loc.traceThrowableT(Severity.ERROR, "setTicket(String)", e);
      throw new TicketException(e.getMessage());
    }
  }


  public void setTicket(byte[] ticket) throws TicketException {

    setTicket(new ByteArrayInputStream(ticket));
    mMode = MODE_VERIFY;
  }


  /**
   * Any read or decode failure is wrapped in TicketException with only its message.
   * NumberFormatException from the creation-time parsing further down is not wrapped.
   */
  public void setTicket(InputStream in) throws TicketException {

    InfoUnit unit;
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    try {
      version = in.read();
      // Each header and unit byte is mirrored into out so that tbsData matches the signed bytes
      // exactly.
      out.write(version);

      byte[] rawCodePage = InfoUnit.readRaw(in, 4);

      this.codepage = InfoUnit.bytesToString(rawCodePage, null);

      out.write(rawCodePage);

      if (!codepageEncoding.containsKey(codepage)) {
        throw(new TicketException("Unsupported codepage " + codepage + " in ticket."));
      }
      this.encoding = (String)codepageEncoding.get(codepage);

      while( (unit = InfoUnit.readInfoUnit(in)) != null) {
        // The signature unit ends parsing and is not written to out; units after it are never
        // read.
        if (unit.getID() == 0xFF) {
          derSignature = unit.getContent();

          break;
        }

        unit.writeTo(out);
        switch (unit.getID()) {
          case 1: user = unit.getString(encoding); break;
          case 2: sysClient = unit.getString(encoding); break;
          case 3: sysID = unit.getString(encoding); break;
          case 4: createTime = unit.getString(encoding); break;
          // Unit 5 is the lifetime in hours and unit 7 adds minutes; both feed endTime below.
          case 5: validTime = unit.getInt(); break;
          case 7: validTimeMin = unit.getInt(); break;
          default: infoUnits.addElement(unit); break;
        }
      }

      out.close();

      tbsData = out.toByteArray();
    }
    catch( Exception e ) {
      _loc.traceThrowableT(Severity.ERROR, "setTicket(InputStream)", e);
      throw new TicketException(e.getMessage());
    }
    // createTime is read positionally as yyyyMMddHHmm; characters after the twelfth are ignored.
    if (createTime.length() < 12)
          throw new TicketException("Creation Time not set in Ticket (" + createTime + ")!");

    int year = Integer.parseInt(createTime.substring(0,4));
    int month = Integer.parseInt(createTime.substring(4,6));
    int day = Integer.parseInt(createTime.substring(6,8));
    int hour = Integer.parseInt(createTime.substring(8,10));
    int min = Integer.parseInt(createTime.substring(10,12));
    int sec=0;
    
    startTime = Calendar.getInstance(new SimpleTimeZone(0,"GMT"));
    // The month is reduced by one because Calendar months are zero-based, and seconds are fixed at
    // 0.
    startTime.set(year,month-1,day,hour,min,sec);
    
    endTime = (Calendar)startTime.clone();
    // With validTime 8 and validTimeMin 30, endTime is startTime plus 8 h 30 min.
    endTime.add(java.util.Calendar.HOUR,validTime);
    endTime.add(java.util.Calendar.MINUTE,validTimeMin);

    state = STATE_INITIALIZED;
    mMode = MODE_VERIFY;

    if (debug) System.out.println(this.toString());
  }


  public void setEnforceVerify(boolean val){
    this.enforceVerify = val;
  }


  /**
   * Guards run in a fixed order: wrong mode throws WrongTicketModeException first, then a missing
   * ticket, then an unverified ticket. Every getter below repeats this sequence.
   */
  public String getUser() throws TicketException {
    if( mMode != MODE_VERIFY) throw new WrongTicketModeException("This instance is not in verify mode.");
    if (state == STATE_START) throw new TicketException("No Ticket set.");
    if (enforceVerify && state != STATE_VERIFIED) throw new TicketException("Ticket not verified.");
    return user;
  }


  public String getUser(String application) 
    throws TicketException, UnsupportedEncodingException
  {
    if( mMode != MODE_VERIFY )
      throw new WrongTicketModeException("This instance is not in verify mode.");

    if( state == STATE_START )
      throw new TicketException("No Ticket set.");

    if( enforceVerify && state != STATE_VERIFIED )
      throw new TicketException("Ticket not verified.");

    Enumeration e = infoUnits.elements();
    InfoUnit iu = null;

    if( e == null ) return null;
    
    while( e.hasMoreElements() ) {
      iu = (InfoUnit)e.nextElement();
      int id = iu.getID();
      // info units 32..63 carry "application:user" entries
      if( id >= 32
        &&  id < 64
      ) {
        String s = iu.getString( "UTF8" );
        if( s.startsWith(application+":") ) {
          return s.substring(s.indexOf(':')+1);
        }
      }
    }
    return null;
  }


  public String getSystemID() throws TicketException {
    if( mMode != MODE_VERIFY) throw new WrongTicketModeException("This instance is not in verify mode.");
    
    if (state == STATE_START) throw new TicketException("No Ticket set.");
    if (enforceVerify && state != STATE_VERIFIED) throw new TicketException("Ticket not verified.");
    return sysID;
  }


  public String getSystemClient() throws TicketException {
    if( mMode != MODE_VERIFY) throw new WrongTicketModeException("This instance is not in verify mode.");
    
    if (state == STATE_START) throw new TicketException("No Ticket set.");
    if (enforceVerify && state != STATE_VERIFIED) throw new TicketException("Ticket not verified.");
    return sysClient;
  }


  /**
   * Returns the first matching unit's content. IDs with dedicated fields, and the signature, are
   * not in infoUnits, so asking for them returns null.
   */
  public byte[] getInfoUnit(int id) throws TicketException {
    if( mMode != MODE_VERIFY) throw new WrongTicketModeException("This instance is not in verify mode.");
    
    if (state == STATE_START) throw new TicketException("No Ticket set.");
    if (enforceVerify && state != STATE_VERIFIED) throw new TicketException("Ticket not verified.");

    Iterator i = infoUnits.iterator();
    InfoUnit unit;
    while (i.hasNext()) {
      unit = (InfoUnit)i.next();
      if (unit.getID() == id) return unit.getContent();
    }

    return null;
  }


  public Enumeration getInfoUnits() throws TicketException {
    if( mMode != MODE_VERIFY) throw new WrongTicketModeException("This instance is not in verify mode.");
    
    if (state == STATE_START) throw new TicketException("No Ticket set.");
    if (enforceVerify && state != STATE_VERIFIED) throw new TicketException("Ticket not verified.");

    // The enumeration is backed by the live vector, not a snapshot.
    return infoUnits.elements();
  }


  public String toString() {
    StringBuffer s = new StringBuffer("Ticket ");
    if (state != STATE_START) {
      if (state == STATE_VERIFIED) s.append("[verified]\n");
      else s.append("[initialized]\n");
      

      s.append("  Ticket Version  = "+version+"\n");
      s.append("  Ticket Codepage = "+codepage+" (Encoding="+encoding+")\n");
      s.append("  User = "+user+"\n");
      s.append("  Issuing System ID     = "+sysID+"\n");
      s.append("  Issuing System Client = "+sysClient+"\n");
      s.append("  Creation Time = "+createTime+"\n");
      s.append("  Valid Time    = "+validTime+" h "+validTimeMin+" min\n");
      s.append("  Valid from   "+startTime.getTime()+"   until   "+endTime.getTime()+"\n");
      s.append("  Signature (length="+derSignature.length+" bytes)\n");

      Iterator i = infoUnits.iterator();
      while (i.hasNext()) {
        InfoUnit unit = (InfoUnit)i.next();
        s.append("  InfoUnit "+unit.getID()+", length="+unit.getContent().length+"\n");
      }
    }
    else {
      s.append("[not initialized]\n");
    }

    return s.toString();
  }


  /**
   * Seconds are forced to 1, so a ticket counts as valid from one second after its start minute.
   * Before setTicket startTime is null, Calendar.after(null) is false, and the result is false.
   */
  public boolean isValid() {
    Calendar now = Calendar.getInstance(new SimpleTimeZone(0,"GMT"));

    now.set(Calendar.SECOND,1);
    
    if (now.after(startTime) && now.before(endTime)) return true;
    return false;
  }
  
  /**
   * Only the start comparison is shifted by tolerance minutes: with tolerance 5, a ticket starting
   * 3 minutes ahead of now is still valid. The end check uses the unshifted now.
   */
  public boolean isValid( int tolerance )
  {
  	Calendar now = Calendar.getInstance(new SimpleTimeZone(0,"GMT"));
  	boolean valid = false;
  	Calendar calcTime = null;
  	
    now.set(Calendar.SECOND,1);
    calcTime = (Calendar) now.clone();
    calcTime.add(Calendar.MINUTE,tolerance );
    if (calcTime.after(startTime) && (now.before(endTime)))
        valid = true;    

  	return valid;
  }
    
  
  /**
   * Checks state but not mode, and returns null when the ticket came from bytes or a stream.
   */
  public String getTicket() throws TicketException {

      if (state == STATE_START) throw new TicketException("No Ticket set.");

      return mTicket;
  }
  


  /**
   * Returns the internal Calendar itself, so changing it moves this ticket's end time. It is null
   * before setTicket.
   */
  public Calendar getExpirationDate(){
  	return endTime;
  }
}
