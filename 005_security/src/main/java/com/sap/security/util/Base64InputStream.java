package com.sap.security.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that reads Base64 text (RFC 2045 alphabet) from the underlying stream and
 * returns the decoded bytes. White space (line breaks) is skipped; reading stops at the
 * padding character '='. Any other character outside the alphabet is an IOException.
 */
public class Base64InputStream extends FilterInputStream {

    private final int[] decoded = new int[3];
    private int available = 0;
    private int position = 0;
    private boolean end = false;

    public Base64InputStream(InputStream in) {
        super(in);
    }

    /**
     * Gives a character's 6-bit value, e.g. 'A' is 0, 'a' is 26, '0' is 52 and '/' is 63. Any
     * other character gives -1.
     */
    private static int value(int c) {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a' + 26;
        if (c >= '0' && c <= '9') return c - '0' + 52;
        if (c == '+') return 62;
        if (c == '/') return 63;
        return -1;
    }

    /** Decodes the next group of four characters; false at the end of the data. */
    private boolean fill() throws IOException {
        // A new array each call, so the slots of a short group are 0 and add no stray bits.
        int[] v = new int[4];
        int n = 0;
        while (n < 4 && !end) {
            int c = in.read();
            // End of stream and '=' both end the data. Nothing after the first padding character
            // is ever read.
            if (c == -1 || c == '=') {
                end = true;
            } else if (!Character.isWhitespace((char) c)) {
                int x = value(c);
                if (x < 0) {
                    throw new IOException("Invalid Base64 character '" + (char) c + "'");
                }
                v[n++] = x;
            }
        }
        // One character holds only 6 bits, less than one byte, so a group of one is broken data.
        if (n == 1) {
            throw new IOException("Truncated Base64 data");
        }
        // Four 6-bit values make three bytes. For example "TWFu" decodes to 'M', 'a', 'n'.
        decoded[0] = (v[0] << 2 | v[1] >> 4) & 0xff;
        decoded[1] = (v[1] << 4 | v[2] >> 2) & 0xff;
        decoded[2] = (v[2] << 6 | v[3]) & 0xff;
        // n characters give n-1 bytes: 4 give 3, 3 give 2, 2 give 1, and 0 means the data has
        // ended.
        available = n == 0 ? 0 : n - 1;
        position = 0;
        return available > 0;
    }

    public int read() throws IOException {
        // Decodes the next group only after the buffered bytes are used up.
        if (position >= available && !fill()) {
            return -1;
        }
        return decoded[position++];
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int i = 0;
        for (; i < len; i++) {
            int c = read();
            if (c == -1) {
                break;
            }
            b[off + i] = (byte) c;
        }
        // Returns -1 only when nothing was read and bytes were asked for. A request for 0 bytes
        // returns 0.
        return i == 0 && len > 0 ? -1 : i;
    }

    /**
     * Skips by reading, so skipped bytes are still decoded and checked.
     */
    public long skip(long n) throws IOException {
        long i = 0;
        while (i < n && read() != -1) {
            i++;
        }
        return i;
    }

    /**
     * Counts only bytes already decoded, not text still in the underlying stream.
     */
    public int available() throws IOException {
        return available - position;
    }

    /**
     * There is no mark or reset, as decoded groups are not kept.
     */
    public boolean markSupported() {
        return false;
    }
}
