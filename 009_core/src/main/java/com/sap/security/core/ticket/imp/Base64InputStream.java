/*
 * Decodes lazily, four text characters at a time, into a buffer of up to three bytes that read
 * drains before decoding the next group. After padding or the end of the text, eof stops any
 * further decoding. Each byte is returned as an unsigned value from 0 to 255, and -1 marks the
 * end.
 */
package com.sap.security.core.ticket.imp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the bytes that the Base64 text of the underlying stream encodes. White space in the
 * text is skipped.
 */
public class Base64InputStream extends InputStream {

    private final InputStream in;
    /**
     * decodedCount holds how many bytes of decoded are valid, and decodedPos is the next one to
     * hand out.
     */
    private final int[] decoded = new int[3];
    private int decodedCount = 0;
    private int decodedPos = 0;
    private boolean eof = false;

    public Base64InputStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        if (decodedPos >= decodedCount) {
            if (eof || !decodeQuantum()) {
                return -1;
            }
        }
        return decoded[decodedPos++];
    }

    /** Decodes the next four characters; false at the end of the text. */
    private boolean decodeQuantum() throws IOException {
        int[] q = new int[4];
        int n = 0;
        int pad = 0;
        while (n < 4) {
            int c = in.read();
            if (c < 0) {
                eof = true;
                break;
            }
            // White space does not count toward the four characters of a group.
            if (Character.isWhitespace((char) c)) {
                continue;
            }
            if (c == '=') {
                pad++;
                // '=' fills its place with zero bits and adds one to pad, which reduces the number
                // of bytes that come out.
                q[n++] = 0;
                continue;
            }
            int v = value(c);
            if (v < 0) {
                throw new IOException("Invalid Base64 character '" + (char) c + "'");
            }
            q[n++] = v;
        }
        if (n == 0) {
            return false;
        }
        // For example, characters of values 19 and 16 followed by the end of the text give n=2 and
        // pad=2. That yields one byte, (19<<2)|(16>>4)=77.
        if (n < 4) {
            // text without padding: the missing characters count as padding
            pad += 4 - n;
            for (int i = n; i < 4; i++) {
                q[i] = 0;
            }
        }
        // Each character carries 6 bits, so the four together make the 24 bits of three bytes.
        int bits = (q[0] << 18) | (q[1] << 12) | (q[2] << 6) | q[3];
        decoded[0] = (bits >> 16) & 0xff;
        decoded[1] = (bits >> 8) & 0xff;
        decoded[2] = bits & 0xff;
        // A pad of 1 keeps two bytes and a pad of 2 keeps one; a pad of 3 or more leaves none, so
        // the method returns false.
        decodedCount = 3 - pad;
        decodedPos = 0;
        if (pad > 0) {
            // Once padding is seen, no more characters are read, so any text after '=' is ignored.
            eof = true;
        }
        return decodedCount > 0;
    }

    private static int value(int c) {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a' + 26;
        if (c >= '0' && c <= '9') return c - '0' + 52;
        if (c == '+') return 62;
        if (c == '/') return 63;
        return -1;
    }

    public void close() throws IOException {
        in.close();
    }
}
