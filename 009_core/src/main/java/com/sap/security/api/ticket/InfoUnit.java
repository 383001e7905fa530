package com.sap.security.api.ticket;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * One field of a logon ticket: an ID (0..255) and its content. In the ticket an info unit is
 * written as one byte ID, two bytes content length (big endian) and the content.
 */
public class InfoUnit {

  /** Encoding used where none is given. */
  private static final String DEFAULT_ENCODING = "ISO-8859-1";

  /**
   * The ID is kept as an int, but writeTo writes only its low 8 bits, so the range 0..255 is what
   * survives a round trip.
   */
  private final int mID;
  private final byte[] mContent;

  public InfoUnit(int id, byte[] content) {
    mID = id;
    // Null content becomes an empty array, so getInt, getString and writeTo never meet null; a
    // non-null array is kept as given, not copied.
    mContent = content == null ? new byte[0] : content;
  }

  public int getID() {
    return mID;
  }

  public byte[] getContent() {
    return mContent;
  }

  /** The content read as a big endian integer. */
  public int getInt() {
    int value = 0;
    for (int i = 0; i < mContent.length; i++) {
      // Each byte shifts the value up by 8 bits; e.g. content {0x01, 0x02} gives 258. Empty
      // content gives 0, and with more than four bytes the leading ones are shifted out.
      value = (value << 8) | (mContent[i] & 0xff);
    }
    return value;
  }

  /** The content as a string in the given encoding (ISO-8859-1 when null). */
  public String getString(String encoding) throws UnsupportedEncodingException {
    return bytesToString(mContent, encoding);
  }

  /** Writes the info unit in ticket form. */
  public void writeTo(ByteArrayOutputStream out) {
    out.write(mID);
    // The length takes two bytes, high byte first; e.g. 300 content bytes are written as 0x01
    // 0x2C.
    out.write((mContent.length >> 8) & 0xff);
    out.write(mContent.length & 0xff);
    out.write(mContent, 0, mContent.length);
  }

  /**
   * Reads the next info unit of a ticket; null at the end of the stream.
   */
  public static InfoUnit readInfoUnit(InputStream in) throws IOException {
    int id = in.read();
    // An end of stream before the ID byte is the normal end of the ticket; an end inside a unit
    // throws EOFException from readRaw instead.
    if (id < 0) {
      return null;
    }
    byte[] length = readRaw(in, 2);
    int len = ((length[0] & 0xff) << 8) | (length[1] & 0xff);
    return new InfoUnit(id, readRaw(in, len));
  }

  /** Reads exactly <code>length</code> bytes. */
  public static byte[] readRaw(InputStream in, int length) throws IOException {
    byte[] b = new byte[length];
    int off = 0;
    while (off < length) {
      // read may return fewer bytes than asked for, so the loop runs until all have arrived; -1
      // means the stream ended inside a field.
      int n = in.read(b, off, length - off);
      if (n < 0) {
        throw new EOFException("Ticket ends within a field");
      }
      off += n;
    }
    return b;
  }

  public static String bytesToString(byte[] b, String encoding) throws UnsupportedEncodingException {
    return new String(b, encoding == null ? DEFAULT_ENCODING : encoding);
  }

  public static byte[] jcharToUTF8(String s) {
    try {
      return s.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this branch is not expected to run.
      throw new IllegalStateException(e.toString());
    }
  }

  /** Four bytes, big endian. */
  public static byte[] IntToBytes(int value) {
    return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
  }
}
