package com.sap.security.core.persistence.datasource.imp.ldap.ext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Minimal BER (X.690, definite length) encoder for the values of the LDAP controls of this
 * package: sequences, INTEGER and OCTET STRING. Sequences may be nested.
 */
class BerEncoder {

    /**
     * out is the buffer of the innermost open sequence; the outer buffers wait on the stack.
     */
    private ByteArrayOutputStream out;
    private final Deque<Object[]> open = new ArrayDeque<Object[]>();

    BerEncoder(int initialSize) {
        out = new ByteArrayOutputStream(initialSize);
    }

    /** Starts a constructed element with the tag (0x30 = SEQUENCE); ended by {@link #endSeq()}. */
    void beginSeq(int tag) {
        // The length comes before the content in BER and is not known until endSeq, so the content
        // goes to a fresh buffer.
        open.push(new Object[] { Integer.valueOf(tag), out });
        out = new ByteArrayOutputStream();
    }

    /** Ends the innermost open sequence and writes it with its length. */
    void endSeq() throws IOException {
        if (open.isEmpty()) throw new IOException("endSeq without beginSeq");
        Object[] outer = open.pop();
        byte[] content = out.toByteArray();
        // The outer buffer is restored before the finished sequence is written, so it lands inside
        // its parent.
        out = (ByteArrayOutputStream) outer[1];
        writeTLV(((Integer) outer[0]).intValue(), content);
    }

    /** Writes an INTEGER (tag 0x02) in the fewest two's-complement bytes. */
    void encodeInt(int value) {
        int len = 4;
        // drop leading bytes that only repeat the sign
        while (len > 1) {
            int top = (value >> ((len - 1) * 8)) & 0xFF;
            int next = (value >> ((len - 2) * 8)) & 0x80;
            if ((top == 0x00 && next == 0) || (top == 0xFF && next == 0x80)) len--;
            else break;
        }
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = (byte) (value >> ((len - 1 - i) * 8));
        }
        writeTLV(0x02, b);
    }

    /** Writes an OCTET STRING with the tag (normally 0x04); null counts as empty. */
    void encodeOctetString(byte[] value, int tag) {
        writeTLV(tag, value == null ? new byte[0] : value);
    }

    /** @return the encoding of everything written (all sequences must be ended) */
    byte[] getTrimmedBuf() throws IOException {
        if (!open.isEmpty()) throw new IOException("sequence not ended");
        return out.toByteArray();
    }

    private void writeTLV(int tag, byte[] content) {
        out.write(tag);
        int len = content.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            // Long form: 300 is written as 0x82 0x01 0x2C.
            int n = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
            out.write(0x80 | n);
            // write keeps only the low eight bits of each shifted value.
            for (int i = n - 1; i >= 0; i--) out.write(len >> (i * 8));
        }
        out.write(content, 0, content.length);
    }
}
