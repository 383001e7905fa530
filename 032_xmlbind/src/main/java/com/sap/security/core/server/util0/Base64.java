package com.sap.security.core.server.util0;

import java.text.ParseException;

/**
 * Base64 encoding and decoding (RFC 2045 alphabet), handed on to java.util.Base64.
 */
public class Base64 {

    private Base64() {
    }

    /**
     * Encodes a byte array into Base64.
     *
     * @param data the bytes to encode
     * @param lineLength maximum length of an output line; 0 (or less) writes one line without
     *                   line breaks. Lines are separated by CR LF.
     * @return the Base64 text
     */
    public static String encode(byte[] data, int lineLength) {
        // Three input bytes become four characters. A line length of 1 to 3 rounds down to 0,
        // which also gives a single line.
        if (lineLength <= 0)
            return java.util.Base64.getEncoder().encodeToString(data);
        // The MIME encoder rounds the line length down to a multiple of 4.
        return java.util.Base64.getMimeEncoder(lineLength, new byte[] { '\r', '\n' }).encodeToString(data);
    }

    /**
     * Decodes Base64 text. White space (such as line breaks) is skipped.
     *
     * @param data the Base64 text
     * @return the decoded bytes
     * @throws ParseException if the text holds a character outside the Base64 alphabet or is
     *                        not correctly padded
     */
    public static byte[] decode(String data) throws ParseException {
        // The basic decoder rejects line breaks, so all white space is removed first. A null text
        // throws NullPointerException, and an empty one gives an empty array.
        StringBuffer buffer = new StringBuffer(data.length());
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (!Character.isWhitespace(c))
                buffer.append(c);
        }
        try {
            return java.util.Base64.getDecoder().decode(buffer.toString());
        } catch (IllegalArgumentException e) {
            // The decoder does not report where the bad character is, so the offset is always 0.
            throw new ParseException("Invalid Base64 data: " + e.getMessage(), 0);
        }
    }
}
