/*
 * Reads ASN.1 elements from a byte array with a cursor confined to a window of that array. Each
 * read method checks the identifier byte at the cursor, decodes the length with readLength,
 * consumes the contents and leaves the cursor at the next element. readConstructed,
 * readContextSpecific and readSequence return a child stream sharing the same array but limited to
 * one element's contents, while moving the parent past that element, so nested structures are
 * walked by chaining child streams.
 */
package com.sap.security.core.server.jaas.spnego.asn1;

import java.io.IOException;
import java.math.BigInteger;

public class AsnInputStream {
  
  /**
   * Universal tag numbers, compared with the low five bits that getTag returns.
   */
  public static final int BOOLEAN                 = 0x01;
  public static final int INTEGER                 = 0x02;
  public static final int BIT_STRING              = 0x03;
  public static final int OCTET_STRING            = 0x04;
  public static final int NULL                    = 0x05;
  public static final int OBJECT_ID               = 0x06;
  public static final int SEQUENCE                = 0x10;
  public static final int SET                     = 0x11;
  public static final int NumericString           = 0x12;
  public static final int PrintableString         = 0x13;
  public static final int T61String               = 0x14;
  public static final int IA5String               = 0x16;
  public static final int GraphicString           = 0x1A;
  public static final int GeneralString           = 0x1B;
  public static final int UTCTime                 = 0x17;
  public static final int GeneralizedTime         = 0x18;
  
  /**
   * Bit masks tested against the identifier byte by isType for the constructed flag and the class
   * bits.
   */
  private static final int CONSTRUCTED        = 0x20;
  private static final int APPLICATION        = 0x40;
  private static final int CONTEXT_SPECIFIC   = 0x80;
  
  /**
   * Shared with every child stream; offset and len mark this stream's window, and currpos is an
   * absolute index into data, not relative to offset.
   */
  private byte[] data;
  private int offset;
  private int len;
  private int currpos = 0;
  
  public AsnInputStream(byte[] data) {
    this.data   = data;
    this.currpos = 0;
    this.offset  = 0;
    this.len     = data.length;
  }
  
  private AsnInputStream(byte[] data, int offset, int len) {
    this.data    = data;
    this.currpos = offset;
    this.offset  = offset;
    this.len     = len;
  }
  
  /**
   * Masks off the class and constructed bits, so 0xA0 ([0], constructed) gives 0 and 0x30 gives
   * SEQUENCE.
   */
  public int getTag() throws IOException {
    //data[currpos . b7 b6 b5 b4 b3 b2 b1 b0 [ b7.b6 0..GENERAL, 1..APPLICATION, 2..CONTEXT_SPECIFIC 3..PRIVATE]
    int tag = data[currpos] & 0x1F;
    return tag;
  }

  public boolean isApplication() throws IOException {
    return isType(APPLICATION);
  }

  public boolean isConstructed() throws IOException {
    return isType(CONSTRUCTED);
  }
  
  public boolean isContextSpecific() throws IOException {
    return isType(CONTEXT_SPECIFIC);
  }
  
  public AsnInputStream readConstructed() throws IOException {
    return newInstance(CONSTRUCTED);
  }
  
  public AsnInputStream readContextSpecific() throws IOException {
    return newInstance(CONTEXT_SPECIFIC);
  }
  
  public AsnInputStream readSequence() throws IOException {
    return newInstance(SEQUENCE);
  }
  
  public String readObjectID() throws IOException {
    if(getTag() != OBJECT_ID) throw new IOException("Next element is not OBJECT ID.");
    int length = readLength();
    
    StringBuffer sb = new StringBuffer();
    // For 1.3.6.1.5.5.2 the contents are 2B 06 01 05 05 02; 0x2B is 43, giving the arcs 1 and 3.
    if(length >= 1) {
      int k = data[currpos] & 0x00FF;
      int oidvalue1 = k / 40;  // the first byte encodes the first two arcs as 40 * X + Y
      int oidvalue2 = k % 40;
      sb.append(oidvalue1).append('.').append(oidvalue2);
    }
    
    int l;
    int oidvaluen;
    // Later arcs use seven bits per byte, a set high bit meaning more bytes follow; 0x86 0x48
    // gives (6 << 7) | 0x48 = 840.
    for(int i = 1 ; i < length ; ) {
      sb.append('.');
      oidvaluen = 0;
      do {
        l = data[currpos + i];
        oidvaluen = oidvaluen << 7;
        oidvaluen = oidvaluen | (l & 0x7F);
      } while(++i < length && (l & 0x80) != 0);
      sb.append(oidvaluen);
    }
    
    // The loop only indexes from currpos, so the cursor is moved past the contents here.
    skip(length);
    
    return sb.toString();
  }
  
  public String readBitString() throws IOException {
    if(getTag() != BIT_STRING) throw new IOException("Next element is not BIT STRING.");
    int length = readLength();
    
    StringBuffer sb = new StringBuffer();
    
    for(int i = 1 ; i < length  ; i++ ) {
      for(int j = 7 ; j >= 0 ; j-- ){
        char bit = (data[currpos + i] & (1 << j)) == 0 ? '0' : '1';
        sb.append(bit);
      }
    }

    // The first content byte counts unused trailing bits; contents 05 A0 yield 10100000, cut to
    // 101.
    sb.setLength(sb.length() - data[currpos]);
    
    skip(length);
    return sb.toString();
  }
  
  public byte[] readOctetStringByteArray() throws IOException {
    if(getTag() != OCTET_STRING) throw new IOException("Next element is not OCTET STRING.");
    byte[] value = readValue();
    return value;
  }

  public BigInteger readInteger() throws IOException {
    if(getTag() != INTEGER) throw new IOException("Next element is not INTEGER.");
    byte[] value = readValue();
    BigInteger bigint = new BigInteger(value);
    return bigint;
  }
  
  public String readString() throws IOException {
    String charset;
    int tag = getTag();
    // The length is read before the tag is checked, so an unsupported string type still consumes
    // its header before throwing.
    int length = readLength();
    
    switch(tag) {
      case IA5String       : charset = "US-ASCII";  break;
      case GraphicString   : charset = "US-ASCII";  break;
      case NumericString   : charset = "US-ASCII";  break;
      case PrintableString : charset = "US-ASCII";  break;
      case T61String       : charset = "US-ASCII";  break;
      case GeneralString   : charset = "UTF-8";     break;    
      default:  throw new IOException("Next element is not supported String type: " + tag);
    }

    String s = new String(data,currpos,length,charset);
    skip(length);
    
    return s;
  }

  public String readGeneralizedTime() throws IOException {
    if(getTag() != GeneralizedTime) throw new IOException("Next element is not GeneralizedTime.");
    int length = readLength();
    String time = new String(data,currpos,length,"US-ASCII");
    skip(length);
    
    return time;
  }
  
  public int available() {
    int n = ((offset + len) - currpos);
    return n;
  }
  
  /**
   * Skips whole elements of any tag without checking their type.
   */
  public void skipObjects(int n) throws IOException {
    for(int i = 0 ; i < n ; i++ ) {
      int len = readLength();
      skip(len);
    }
  }

  /**
   * Any set bit of the mask counts, and at the window end the answer is false rather than an
   * exception.
   */
  private boolean isType(int type) {
    if(currpos >= offset + len) return false;
    
    boolean result = (data[currpos] & type) != 0;
    return result;
  }

  private void skip(int n) throws IOException {
    // Landing exactly on the window end is allowed and leaves available() at zero.
    currpos += n;
    if(currpos > (offset+len)) {
      throw new IOException("New current position in byte array out of range: " + currpos);
    }
  }
  
  private int read() throws IOException {
    if(currpos >= (offset+len)) throw new IOException("Current position in byte array out of range: " + currpos);
    return (data[currpos++] & 0xFF);
  }
      
  private int readLength() throws IOException {
    // Steps over the identifier byte, so only one-byte identifiers are handled.
    skip(1);
    int len = read();
    // Long form: the low seven bits give the number of big-endian length bytes, so 82 01 2C means
    // 300.
    if((len&0x80) != 0) {
      int n = len&0x7F;
      len = read();
      for(int i=1;i<(n);i++) {
        len <<= 8;
        len |= read();
      }
      return checkLength(len);
    } else {
      return checkLength(len);
    }
  }

  private int checkLength(int len) throws IOException {
    // Measured after the length bytes, so the contents must fit in what remains of this window.
    if(len < 0 || len > available()) {
      throw new IOException("Element length out of range: " + len);
    }
    return len;
  }
  
  private byte[] readValue() throws IOException {
    int len = readLength();
    byte[] value = new byte[len];
    System.arraycopy(data,currpos,value,0,len);
    skip(len);
    
    return value;
  }
  
  /**
   * The child window starts at the contents and the parent skips them, so both streams are
   * positioned correctly afterwards.
   */
  private AsnInputStream newInstance(int type) throws IOException {
    if(!isType(type)) throw new IOException("Next element is not type:" + type);
    int len = readLength();
    AsnInputStream ais = new AsnInputStream(data,currpos,len);
    skip(len);
    return ais;
  }
 
}
