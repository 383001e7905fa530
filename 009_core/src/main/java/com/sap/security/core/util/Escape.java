package com.sap.security.core.util;

import java.sql.SQLException;

/**
 * The Escape class provide methods to escape and unescape special SQL characters
 * ('%', '_', ''', '\', all UNICODE characters) inside SQL strings.
 * Notes:
 * - escaping returns strings consisting only of characters up to 0xFF; characters above
 *   are written as a prefix giving the number of hex digits followed by the hex value
 */
public class Escape {
    private static final char ESCAPE = '\\';
    private static final char ESCAPE_REP = '1';

    private static final char APOSTROPHE = '\'';
    private static final char APOSTROPHE_REP = '2';

    private static final char PERCENT = '%';
    private static final char PERCENT_REP = '3';

    private static final char UNDERSCORE = '_';
    private static final char UNDERSCORE_REP = '4';

    private static final char UNICODE_PREFIX1 = '±';
    private static final char UNICODE_PREFIX_REP1 = '5';

    private static final char UNICODE_PREFIX2 = '²';
    private static final char UNICODE_PREFIX_REP2 = '6';

    private static final char UNICODE_PREFIX3 = '³';
    private static final char UNICODE_PREFIX_REP3 = '7';

    private static final char UNICODE_PREFIX4 = '´';
    private static final char UNICODE_PREFIX_REP4 = '8';

    /**
     * Escapes all special sql characters with escape sequences.
     *
     * Notes:
     * \ -> \1
     * ' -> \2
     * % -> \3
     * _ -> \4
     * the unicode prefix characters are escaped as \5 to \8
     * convert all chars above 0xFF to prefixed hex literals
     *
     * @param s the String to escape
     * @param maxlen the maximum length of the resulting string (0 or less for no limit)
     * @return the escaped string
     * @exception SQLException raised, if the length of the resulting sql string would exceed the specified maxlen
     */
    public static String escapeSqlString(String s, int maxlen) throws java.sql.SQLException {
        if (s == null)
            return (s);

        int len = s.length();

        if (len < 1)
            return (s);

        // Most characters grow to at most two output chars; wider ones take up to five and the
        // buffer grows.
        StringBuffer result = new StringBuffer(2 * len);

        for (int i = 0; i < len; ++i) {
            char c = s.charAt(i);

            switch (c) {
                case APOSTROPHE:
                    result.append(ESCAPE);
                    result.append(APOSTROPHE_REP);
                    break;

                case PERCENT:
                    result.append(ESCAPE);
                    result.append(PERCENT_REP);
                    break;

                case UNDERSCORE:
                    result.append(ESCAPE);
                    result.append(UNDERSCORE_REP);
                    break;

                case ESCAPE:
                    result.append(ESCAPE);
                    result.append(ESCAPE_REP);
                    break;

                case UNICODE_PREFIX1:
                    result.append(ESCAPE);
                    result.append(UNICODE_PREFIX_REP1);
                    break;

                case UNICODE_PREFIX2:
                    result.append(ESCAPE);
                    result.append(UNICODE_PREFIX_REP2);
                    break;

                case UNICODE_PREFIX3:
                    result.append(ESCAPE);
                    result.append(UNICODE_PREFIX_REP3);
                    break;

                case UNICODE_PREFIX4:
                    result.append(ESCAPE);
                    result.append(UNICODE_PREFIX_REP4);
                    break;

                default:

                    // Characters up to 0xFF, other than the eight special ones above, pass through
                    // unchanged.
                    if (isAsciiChar(c))
                       result.append(c);
                    else
                        result.append(encodeUnicode(c));
                    break;
            }

            // The limit is checked after each character, so a long input fails at the first
            // character that pushes the output past maxlen.
            if ((maxlen > 0) && (result.length() > maxlen))
                throw new java.sql.SQLException("SQL name too long");
        }

        return (result.toString());
    }

    /**
     * Unescapes all escaped special sql characters.
     *
     * Notes:
     * \1 -> \
     * \2 -> '
     * \3 -> %
     * \4 -> _
     * \5 to \8 -> the unicode prefix characters
     * convert all prefixed hex literals back to real unicode chars
     *
     * @param s the String to unescape
     * @return the unescaped String
     */
    public static String unescapeSqlString(String s) {
        if (s == null)
            return (s);

        int len = s.length();

        if (len < 1)
            return (s);

        StringBuffer result = new StringBuffer(len);
        boolean escaping = false;
        char c;

        for (int i = 0; i < len; ++i) {
            c = s.charAt(i);

            // An escape followed by a character outside '1'..'8' drops both characters silently.
            if (escaping) {
                switch (c) {
                    case APOSTROPHE_REP:
                        result.append(APOSTROPHE);
                        break;

                    case PERCENT_REP:
                        result.append(PERCENT);
                        break;

                    case UNDERSCORE_REP:
                        result.append(UNDERSCORE);
                        break;

                    case ESCAPE_REP:
                        result.append(ESCAPE);
                        break;

                    case UNICODE_PREFIX_REP1:
                        result.append(UNICODE_PREFIX1);
                        break;

                    case UNICODE_PREFIX_REP2:
                        result.append(UNICODE_PREFIX2);
                        break;

                    case UNICODE_PREFIX_REP3:
                        result.append(UNICODE_PREFIX3);
                        break;

                    case UNICODE_PREFIX_REP4:
                        result.append(UNICODE_PREFIX4);
                        break;
                }

                escaping = false;
            } else {
                switch (c) {
                    case ESCAPE:
                        escaping = true;
                        break;

                    // The prefix tells how many hex digits follow; input that ends before those
                    // digits throws StringIndexOutOfBoundsException.
                    case UNICODE_PREFIX1:
                        result.append(decodeUnicode(s.substring(i + 1, i + 2)));
                        i += 1;
                        break;

                    case UNICODE_PREFIX2:
                        result.append(decodeUnicode(s.substring(i + 1, i + 3)));
                        i += 2;
                        break;

                    case UNICODE_PREFIX3:
                        result.append(decodeUnicode(s.substring(i + 1, i + 4)));
                        i += 3;
                        break;

                    case UNICODE_PREFIX4:
                        result.append(decodeUnicode(s.substring(i + 1, i + 5)));
                        i += 4;
                        break;

                    default:
                        result.append(c);
                        break;
                }
            }
        }

        return (result.toString());
    }

    private static boolean isAsciiChar(char c) {
        // Chars above 0xFF need the hex form; the prefix characters themselves are below 0xFF and
        // are escaped separately.
        return (c <= 255);
    }

    // Writes the char as a prefix for the number of hex digits followed by its hex value
    private static String encodeUnicode(char c) {
        // Example: 0x3b1 gives "3b1", three digits, so the three-digit prefix is used.
        String hexValue = Integer.toHexString((int) c);
        int hexLength = hexValue.length();

        switch (hexLength) {
            case 1:
                return (new StringBuffer().append(UNICODE_PREFIX1).append(hexValue).toString());

            case 2:
                return (new StringBuffer().append(UNICODE_PREFIX2).append(hexValue).toString());

            case 3:
                return (new StringBuffer().append(UNICODE_PREFIX3).append(hexValue).toString());

            case 4:
                return (new StringBuffer().append(UNICODE_PREFIX4).append(hexValue).toString());

            // A char needs at most four hex digits, so this branch is never reached.
            default:
                return ("");
        }
    }

    private static char decodeUnicode(String unicodeAsHex) {
        // Non-hex digits after a prefix make this throw NumberFormatException.
        return ((char) Integer.parseInt(unicodeAsHex, 16));
    }

}
