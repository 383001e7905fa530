package com.sap.security.core.server.util0;

import java.text.ParseException;

/**
 * Conversion between byte arrays and their hexadecimal notation (two digits per byte).
 */
public class HexConvert {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexConvert() {
    }

    /**
     * @return the bytes as lower-case hexadecimal digits, two per byte
     */
    public static String encode(byte[] data) {
        char[] result = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask removes the sign extension of >>: byte 0xab (-85) >> 4 is -6, and -6 & 0x0f
            // is 10, giving 'a'.
            result[2 * i] = DIGITS[(data[i] >> 4) & 0x0f];
            result[2 * i + 1] = DIGITS[data[i] & 0x0f];
        }
        return new String(result);
    }

    /**
     * Decodes hexadecimal digits (upper or lower case) into bytes. White space is skipped.
     *
     * @throws ParseException on a character that is no hexadecimal digit, or an odd number of
     *                        digits; the error offset is the position in the given text
     */
    public static byte[] decode(String hex) throws ParseException {
        // Upper bound on the byte count; skipped white space makes count smaller, so the result is
        // copied to its exact length. For "0a 1B": buffer 3, count 2, bytes 0x0a 0x1b.
        byte[] buffer = new byte[hex.length() / 2 + 1];
        int count = 0;
        int high = -1;
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            if (Character.isWhitespace(c))
                continue;
            // Character.digit accepts upper- and lower-case letters alike and returns -1 for
            // anything that is not a digit.
            int digit = Character.digit(c, 16);
            if (digit < 0)
                throw new ParseException("Invalid hexadecimal digit '" + c + "'", i);
            if (high < 0) {
                high = digit;
            } else {
                buffer[count++] = (byte) ((high << 4) | digit);
                high = -1;
            }
        }
        if (high >= 0)
            throw new ParseException("Odd number of hexadecimal digits", hex.length());
        byte[] result = new byte[count];
        System.arraycopy(buffer, 0, result, 0, count);
        return result;
    }
}
