package com.sap.security.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that writes the Base64 text (RFC 2045 alphabet, one line) of the bytes written
 * to it into the underlying stream. Bytes are encoded in groups of three; <code>flush()</code>
 * writes the last incomplete group with padding, so the text is complete after a flush.
 */
public class Base64OutputStream extends FilterOutputStream {

    private static final char[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private final int[] group = new int[3];
    private int count = 0;

    public Base64OutputStream(OutputStream out) {
        super(out);
    }

    public void write(int b) throws IOException {
        // Bytes are kept until three make a group of four characters.
        group[count++] = b & 0xff;
        if (count == 3) {
            encodeGroup();
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // Writes byte by byte, so groups continue across calls, e.g. writing "M" then "an" gives
        // "TWFu".
        for (int i = off; i < off + len; i++) {
            write(b[i]);
        }
    }

    private void encodeGroup() throws IOException {
        // With nothing pending, flush writes no padding.
        if (count == 0) {
            return;
        }
        int b0 = group[0];
        int b1 = count > 1 ? group[1] : 0;
        int b2 = count > 2 ? group[2] : 0;
        out.write(ALPHABET[b0 >> 2]);
        out.write(ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)]);
        // One pending byte gives two characters and "==", two give three characters and "=", e.g.
        // "Ma" gives "TWE=".
        out.write(count > 1 ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=');
        out.write(count > 2 ? ALPHABET[b2 & 0x3f] : '=');
        count = 0;
    }

    /**
     * A flush in mid-stream pads the pending group, and the next bytes start new Base64 text.
     * Flushing only at the end gives one text.
     */
    public void flush() throws IOException {
        encodeGroup();
        out.flush();
    }

    public void close() throws IOException {
        // Flushes first so the last incomplete group is written before the stream closes.
        flush();
        out.close();
    }
}
