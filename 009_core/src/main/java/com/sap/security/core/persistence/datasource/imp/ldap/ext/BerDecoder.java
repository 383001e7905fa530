package com.sap.security.core.persistence.datasource.imp.ldap.ext;

import java.io.IOException;

/**
 * Minimal BER (X.690, definite length) decoder for the values of the LDAP controls of this
 * package: reads sequences, INTEGER and OCTET STRING in order. Malformed input throws
 * IOException.
 */
class BerDecoder {

    /**
     * The decoder reads forward only; pos never moves back, and nothing is read at or past end.
     */
    private final byte[] buf;
    private int pos;
    private final int end;

    BerDecoder(byte[] buf, int offset, int length) {
        this.buf = buf;
        this.pos = offset;
        this.end = offset + length;
    }

    private int readByte() throws IOException {
        // Every read is bounded by end, so a truncated value throws instead of reading the bytes
        // that follow it in buf.
        if (pos >= end) throw new IOException("BER value ends too early");
        return buf[pos++] & 0xFF;
    }

    /**
     * Short form is one byte below 0x80. Long form 0x81 to 0x84 gives the number of length bytes
     * that follow: 0x82 0x01 0x2C is 300.
     */
    private int readLength() throws IOException {
        int b = readByte();
        int len;
        if (b < 0x80) {
            len = b;
        } else {
            int n = b & 0x7F;
            // 0x80 (indefinite length) and more than four length bytes are rejected.
            if (n == 0 || n > 4) throw new IOException("Unsupported BER length encoding");
            len = 0;
            for (int i = 0; i < n; i++) len = (len << 8) | readByte();
        }
        // Four length bytes with the top bit set shift into a negative int and fail here, as does
        // a length running past end.
        if (len < 0 || pos + len > end) throw new IOException("BER length exceeds the value");
        return len;
    }

    /**
     * Enters a constructed element (a sequence).
     * @param rlen if not null, rlen[0] receives the length of the sequence's content
     * @return the tag read
     */
    int parseSeq(int[] rlen) throws IOException {
        int tag = readByte();
        int len = readLength();
        if (rlen != null) rlen[0] = len;
        return tag;
    }

    /** Reads an INTEGER (tag 0x02). */
    int parseInt() throws IOException {
        int tag = readByte();
        if (tag != 0x02) throw new IOException("Expected INTEGER, found tag " + tag);
        int len = readLength();
        if (len < 1 || len > 4) throw new IOException("Unsupported INTEGER length " + len);
        // Only the first byte is sign-extended, so 0xFF 0x7F gives -129 and 0x00 0x80 gives 128.
        int value = (byte) readByte(); // sign-extended first byte
        for (int i = 1; i < len; i++) value = (value << 8) | readByte();
        return value;
    }

    /**
     * Reads an OCTET STRING with the expected tag.
     * @param rlen if not null, rlen[0] receives the number of bytes read including tag and length
     */
    byte[] parseOctetString(int tag, int[] rlen) throws IOException {
        // start is taken before the tag, so rlen counts tag and length bytes too: five content
        // bytes with a short length give 7.
        int start = pos;
        int t = readByte();
        if (t != tag) throw new IOException("Expected tag " + tag + ", found " + t);
        int len = readLength();
        byte[] value = new byte[len];
        System.arraycopy(buf, pos, value, 0, len);
        pos += len;
        if (rlen != null) rlen[0] = pos - start;
        return value;
    }
}
