package com.sap.security.core.server.csi;

import com.sap.security.core.server.csi.util.URLEncoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Locale;

/**
 * The Class XSSEncoder is used to prevent Cross-Site-Scripting vulnerabilities.
 * Different methods provide the encoding for different content types.
 */
public final class XSSEncoder {
	//
	// rule constants (must be consecutive)
	//
	/** The internal value for no encoding. May not be changed. */
	private final static char EMODE_ORG			= 0;
	/** The internal value for constant encoding. May not be changed. */
	private final static char EMODE_CONSTANT	= 1;
	/** The internal value for hex short encoding. May not be changed. */
	private final static char EMODE_XX			= 2;
	/** The internal value for hex long encoding. May not be changed. */
	private final static char EMODE_XXXX		= 3;

	//
	// constant encoding (must be consecutive)
	//
	/** The conversion value. */
	private final static char ECONST_FFFFD		= 0;
	
	/** The conversion value. */
	private final static char ECONST_QUOT		= 1;
	
	/** The conversion value. */
	private final static char ECONST_AMP		= 2;
	
	/** The conversion value. */
	private final static char ECONST_LT			= 3;
	
	/** The conversion value. */
	private final static char ECONST_GT			= 4;
	
	/** The conversion value. */
	private final static char ECONST_X9			= 5;
	
	/** The conversion value. */
	private final static char ECONST_XA			= 6;
	
	/** The conversion value. */
	private final static char ECONST_XD			= 7;
	
	/** The conversion value. */
	private final static char[][] ml_const = {
		{0x26,0x23,0x78,0x66,0x66,0x66,0x64,0x3b},	// &#xfffd;
		{0x26,0x71,0x75,0x6f,0x74,0x3b},	// &quot;
		{0x26,0x61,0x6d,0x70,0x3b},	// &amp;
		{0x26,0x6c,0x74,0x3b},	// &lt;
		{0x26,0x67,0x74,0x3b},	// &gt;
		{0x26,0x23,0x78,0x39,0x3b},	// &#x9;
		{0x26,0x23,0x78,0x61,0x3b},	// &#xa;
		{0x26,0x23,0x78,0x64,0x3b}	// &#xd;
	};
	
	/** The length of the encoded values. */
	private final static int[][] ECONST_LENGTH = {
		{1, 8, 6, 8},	// HTML: &#xfffd; &#xNN; &#xNNNN;
		{1, 0, 4, 6},	// JavaScript: backslash x NN, backslash u NNNN
		{1, 0, 3, 9},	// URL: %NN, up to three UTF-8 bytes %NN%NN%NN
		{1, 0, 4, 6}	// CSS: backslash NN or NNNN, and a space before a hex digit
	};

	/** The hex characters for hex encoding. */
	private final static char[] EHEX_CHARS = {0x30,0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,0x39,0x61,0x62,0x63,0x64,0x65,0x66};
	
	/** The xx rule prefix. */
	private final static char[][] RULE_XX_PREFIX	= {{0x26,0x23,0x78}, {0x5c,0x78}, {0x25}, {0x5c}};	// &#x, backslash x, %, backslash
	
	/** The xxxx rule prefix. */
	private final static char[][] RULE_XXXX_PREFIX	= {{0x26,0x23,0x78}, {0x5c,0x75}, {0x25}, {0x5c}};	// &#x, backslash u, %, backslash
	
	/** The Constant RULE_SUFFIX. */
	private final static char RULE_SUFFIX = 0x3b;
	
	/** The Constant RULE_SPACE. */
	private final static char RULE_SPACE = 0x20;

	//
	// Encoding Rules - one array for every type (HTML/XML, JavaScript, URL, CSS)
	//
	
	/** The FCONST. */
	private final static char[] FCONST = new char[] {EMODE_CONSTANT, ECONST_FFFFD};
	
	/** The cc org. */
	private final static char[] CC_ORG = new char[] {EMODE_ORG, 0};
	
	/** The xx org. */
	private final static char[] XX_ORG = new char[] {EMODE_XX, 0};
	
	/** The enc rules. */
	private final static char[][][] enc_rules = {{
		//  NONE and HTML rules
			FCONST, FCONST, FCONST, FCONST, FCONST, FCONST, FCONST, FCONST, FCONST, {EMODE_CONSTANT, ECONST_X9},
			{EMODE_CONSTANT, ECONST_XA}, FCONST, FCONST, {EMODE_CONSTANT, ECONST_XD}, FCONST, FCONST, FCONST, FCONST, FCONST, FCONST,
			FCONST, FCONST, FCONST, FCONST, FCONST, FCONST, FCONST, FCONST, FCONST, FCONST,
			FCONST, FCONST, XX_ORG, XX_ORG, {EMODE_CONSTANT, ECONST_QUOT}, XX_ORG, XX_ORG, XX_ORG, {EMODE_CONSTANT, ECONST_AMP}, XX_ORG,
			XX_ORG, XX_ORG, XX_ORG, XX_ORG, CC_ORG, CC_ORG, CC_ORG, XX_ORG, CC_ORG, CC_ORG,
			CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, XX_ORG, XX_ORG,
			{EMODE_CONSTANT, ECONST_LT}, XX_ORG, {EMODE_CONSTANT, ECONST_GT}, XX_ORG, XX_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG,
			CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG,
			CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG,
			CC_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, CC_ORG, XX_ORG, CC_ORG, CC_ORG, CC_ORG,
			CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG,
			CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG,
			CC_ORG, CC_ORG, CC_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, FCONST
	},
	// JavaScript rules
	{
			XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG,
			XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG,
			XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG,
			XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG,
			XX_ORG, XX_ORG, XX_ORG, XX_ORG, CC_ORG, XX_ORG, CC_ORG, XX_ORG, CC_ORG, CC_ORG,
			CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, XX_ORG, XX_ORG,
			XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG,
			CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG,
			CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG,
			CC_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, CC_ORG, XX_ORG, CC_ORG, CC_ORG, CC_ORG,
			CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG,
			CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG,
			CC_ORG, CC_ORG, CC_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG
	},
	// URL rules
	{
			XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG,
			XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG,
			XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG,
			XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG,
			XX_ORG, XX_ORG, CC_ORG, XX_ORG, XX_ORG, CC_ORG, CC_ORG, XX_ORG, CC_ORG, CC_ORG,
			CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, XX_ORG, XX_ORG,
			XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG,
			CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG,
			CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG,
			CC_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, CC_ORG, XX_ORG, CC_ORG, CC_ORG, CC_ORG,
			CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG,
			CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG,
			CC_ORG, CC_ORG, CC_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG
	},
	//CSS rules
	{
			XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG,
			XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG,
			XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG,
			XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG,
			XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, CC_ORG, CC_ORG,
			CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, XX_ORG, XX_ORG,
			XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG,
			CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG,
			CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG,
			CC_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, CC_ORG, CC_ORG, CC_ORG,
			CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG,
			CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG, CC_ORG,
			CC_ORG, CC_ORG, CC_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG, XX_ORG
	}};

	// --------------------------------------------------------------------------
	//
	// Internal methods
	//
	// --------------------------------------------------------------------------
	/**
	 * Checks if char need encoding.
	 *
	 * @param c the c
	 * @param type the type
	 * @param aboveFF the above ff
	 * @return the int 0, if no encoding is needed, oderwise the size of the encoded character
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	private static int needEncoding(char c, char type, boolean aboveFF) throws UnsupportedEncodingException {
		if (c < 0)
			throw new UnsupportedEncodingException("Invalid negative charater in String");
		if (c < 0x7f) {
			switch (enc_rules[type][c][0]) {
				case EMODE_ORG:
					return 0;
				case EMODE_CONSTANT: // constant texts
					return ml_const[enc_rules[type][c][1]].length;
				case EMODE_XX: // 2 byte hex
					return ECONST_LENGTH[type][EMODE_CONSTANT+1];
				case EMODE_XXXX: // 4 byte hex
					return ECONST_LENGTH[type][EMODE_CONSTANT+2];
				default: // numeric based
					return 8;
			}
		} else if ((type == 0) && (c < 0xa0)) {
			return ECONST_LENGTH[0][1];
		} else if (c < 0x100) { 
			return ECONST_LENGTH[type][EMODE_CONSTANT+1];
		} else if (c > 0xffff) {
			throw new UnsupportedEncodingException("Charater is out of its range");
		}
		// else character is >= 0x100, check for control codes
		else if (aboveFF || (c == 0x2028) || (c == 0x2029) || (type == EMODE_XX))
			return ECONST_LENGTH[type][EMODE_CONSTANT+2];
		return 0;
	}

	/**
	 * Checks if the next char exists and if it is hex character.
	 *
	 * @param input the input
	 * @param offset the offset
	 * @return true, if is a valid hex char or the end of the input.
	 */
	private static boolean isNextHex(String input, int offset) {
		offset++;
		if ((input == null) || (input.length() == 0) || (input.length() < offset))
			return false;
		else if (input.length() == offset)
			return true;
		char c = input.charAt(offset);
		if (((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'F')) ||	((c >= 'a') && (c <= 'f'))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Gets hex representation of character
	 *
	 * @param input the input
	 * @return Hex character as char array.
	 */
	private static char[] getHex(char input) {
		char[] chex;
		if (input < 0x100) {
			chex = new char[2];
			chex[0] = EHEX_CHARS[(input & 0xf0) >> 4];
			chex[1] = EHEX_CHARS[input & 0xf];
		}
		else if (input < 0x1000) {
			chex = new char[3];
			chex[0] = EHEX_CHARS[(input >> 8) & 0xff & 0xf];
			chex[1] = EHEX_CHARS[(input &0xff &0xf0) >> 4];
			chex[2] = EHEX_CHARS[input &0xff &0xf];
		}
		else {
			chex = new char[4];
			chex[0] = EHEX_CHARS[((input >>8) &0xff &0xf0) >>4];
			chex[1] = EHEX_CHARS[(input >>8) &0xff &0xf];
			chex[2] = EHEX_CHARS[((input &0xff) &0xf0) >>4];
			chex[3] = EHEX_CHARS[input &0xff &0xf];
		}
		return chex;
	}

	/**
	 * Gets always 4 byte hex representation of character.
	 *
	 * @param input the input
	 * @return Hex character as char array with 4 characters.
	 */
	private static char[] getHex4B(char input) {
		char[] chex = new char[4];
		chex[0] = EHEX_CHARS[((input >>8) &0xff &0xf0) >>4];
		chex[1] = EHEX_CHARS[(input >>8) &0xff &0xf];
		chex[2] = EHEX_CHARS[((input &0xff &0xf0) >>4)];
		chex[3] = EHEX_CHARS[input &0xff &0xf];
		return chex;
	}

	/**
	 * Gets the character at the offset, a surrogate pair as one code point.
	 *
	 * @param input the input
	 * @param offset the offset
	 * @return the code point, or -1 for the low half of a pair, which is encoded with its high half.
	 */
	private static int codePointAt(String input, int offset) {
		if ((offset > 0) && Character.isLowSurrogate(input.charAt(offset)) && Character.isHighSurrogate(input.charAt(offset - 1)))
			return -1;
		return input.codePointAt(offset);
	}

	/**
	 * Appends the escaped character to the String buffer.
	 *
	 * @param sb the target String buffer.
	 * @param input the input String.
	 * @param offset the character offset.
	 * @param type the encoding type.
	 * @param aboveFF if true, encode even codes above 0xFF.
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	private static void appendEncoded(StringBuffer sb, String input, int offset, char type, boolean aboveFF) throws UnsupportedEncodingException
	{
		char c = input.charAt(offset);
		if (c < 0x7f) {
			switch (enc_rules[type][c][0]) {
			case EMODE_ORG:
				sb.append(c);
				return;
			case EMODE_CONSTANT: // constant texts
				sb.append(ml_const[enc_rules[type][c][1]]);
				return;
			case EMODE_XX: // 2 byte hex
			case EMODE_XXXX: // 4 byte hex
				switch (type) {
					case 0:
						sb.append(RULE_XX_PREFIX[type]);
						sb.append(getHex(c));
						sb.append(RULE_SUFFIX);
						break;
					case 1:
					case 2:
						sb.append(RULE_XX_PREFIX[type]);
						sb.append(getHex(c));
						break;
					case 3:
						sb.append(RULE_XX_PREFIX[type]);
						sb.append(getHex(c));
						if (isNextHex(input, offset))
							sb.append(RULE_SPACE);
						break;
				}
				return;
			}
		} else {
			switch (type) {
			case 0: // NONE and HTML escape
				if (c < 0xa0) {
					sb.append(ml_const[0]);
				} else if (c < 0x100) {
					sb.append(RULE_XX_PREFIX[type]);
					sb.append(getHex(c));
					sb.append(RULE_SUFFIX);
				} else if (!aboveFF && ((c != 0x2028) && (c != 0x2029))) {
					sb.append(c);
				} else if (Character.isSurrogate(c)) {
					int cp = codePointAt(input, offset);
					if (cp >= 0) {
						sb.append(RULE_XXXX_PREFIX[type]);
						sb.append(Integer.toHexString(cp));
						sb.append(RULE_SUFFIX);
					}
				} else {
					sb.append(RULE_XXXX_PREFIX[type]);
					sb.append(getHex(c));
					sb.append(RULE_SUFFIX);
				}
				return;
			case 1: // JavaScript
				if (c < 0x100) {
					sb.append(RULE_XX_PREFIX[type]);
					sb.append(getHex(c));
				} else if (!aboveFF && ((c != 0x2028) && (c != 0x2029))) {
					sb.append(c);
				} else {
					sb.append(RULE_XXXX_PREFIX[type]);
					sb.append(getHex4B(c));
				}
				return;
			case 2: // URL
				{
					int cp = codePointAt(input, offset);
					if (cp >= 0)
						sb.append(URLEncoder.encode(new String(Character.toChars(cp)), "UTF-8").toLowerCase(Locale.ENGLISH));
				}
				return;
			case 3: // CSS
				if (c < 0x100) {
					sb.append(RULE_XX_PREFIX[type]);
					sb.append(getHex(c));
				} else if (!aboveFF && ((c != 0x2028) && (c != 0x2029))) {
					sb.append(c);
					return;
				} else if (Character.isSurrogate(c)) {
					int cp = codePointAt(input, offset);
					if (cp < 0)
						return;
					sb.append(RULE_XXXX_PREFIX[type]);
					sb.append(Integer.toHexString(cp));
					offset += Character.charCount(cp) - 1; // the space depends on the character after the pair
				} else {
					sb.append(RULE_XXXX_PREFIX[type]);
					sb.append(getHex(c));
				}
				if (isNextHex(input, offset))
					sb.append(RULE_SPACE);
				return;
			}
		}
	}

	/**
	 * Encodes a String based on the given encoding type. An optional maximum count could be given.
	 * Only the target String will be created. At first step it is checked if an encoding is needed.
	 *
	 * @param input the input
	 * @param length the length (<0 - not used). The maximum number of characters to process.
	 * @param type the type to encode.
	 * @param encodeAllAbove0xFF the flag if all chars above 0xFF should be encoded
	 * @return String with the encoded string.
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	public static String encode(String input, int length, char type, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException
	{
		if (input == null)
			return null;
        int _length = length < 0 ? input.length() : Math.min(length, input.length());
		int len = 0;
		int idx = -1;
		boolean ok = true;
        for (int i=0; i < _length; i++) {
            int esc = needEncoding(input.charAt(i), type, encodeAllAbove0xFF);
            if (esc != 0) {
				ok = false;
            	if (idx == -1) {
            		idx = len;
            	}
            	len += esc;
            } else {
            	len++;
            }
        }
		if (ok)
			return (_length < input.length()) ? input.substring(0, _length) : input;
		StringBuffer buffer = new StringBuffer(len + 16);
		int i = 0;
		for (; i < idx; i++)
			buffer.append(input.charAt(i));
		for (i = idx; i < _length; i++)
			appendEncoded(buffer, input, i, type, encodeAllAbove0xFF);
		return buffer.toString();
	}

	/**
	 * Appends the escaped character to the writer.
	 *
	 * @param wr the target writer.
	 * @param input the input String
	 * @param offset the offset of character to check
	 * @param type the type to encode
	 * @param aboveFF the flag if all chars above 0xFF should be encoded
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 * @throws IOException the IO exception
	 */
	private static void appendEncoded(Writer wr, String input, int offset, char type, boolean aboveFF) throws UnsupportedEncodingException, IOException
	{
		char c = input.charAt(offset);
		if (c < 0x7f) {
			switch (enc_rules[type][c][0]) {
			case EMODE_ORG:
				wr.write(c);
				return;
			case EMODE_CONSTANT: // constant texts
				wr.write(ml_const[enc_rules[type][c][1]]);
				return;
			case EMODE_XX: // 2 byte hex
			case EMODE_XXXX: // 4 byte hex
				switch (type) {
					case 0:
						wr.write(RULE_XX_PREFIX[type]);
						wr.write(getHex(c));
						wr.write(RULE_SUFFIX);
						break;
					case 1:
					case 2:
						wr.write(RULE_XX_PREFIX[type]);
						wr.write(getHex(c));
						break;
					case 3:
						wr.write(RULE_XX_PREFIX[type]);
						wr.write(getHex(c));
						if (isNextHex(input, offset))
							wr.write(RULE_SPACE);
						break;
				}
				return;
			}
		} else {
			switch (type) {
			case 0: // NONE and HTML escape
				if (c < 0xa0) {
					wr.write(ml_const[0]);
				} else if (c < 0x100) {
					wr.write(RULE_XX_PREFIX[type]);
					wr.write(getHex(c));
					wr.write(RULE_SUFFIX);
				} else if (!aboveFF && ((c != 0x2028) && (c != 0x2029))) {
					wr.write(c);
				} else if (Character.isSurrogate(c)) {
					int cp = codePointAt(input, offset);
					if (cp >= 0) {
						wr.write(RULE_XXXX_PREFIX[type]);
						wr.write(Integer.toHexString(cp));
						wr.write(RULE_SUFFIX);
					}
				} else {
					wr.write(RULE_XXXX_PREFIX[type]);
					wr.write(getHex(c));
					wr.write(RULE_SUFFIX);
				}
				return;
			case 1: // JavaScript
				if (c < 0x100) {
					wr.write(RULE_XX_PREFIX[type]);
					wr.write(getHex(c));
				} else if (!aboveFF && ((c != 0x2028) && (c != 0x2029))) {
					wr.write(c);
				} else {
					wr.write(RULE_XXXX_PREFIX[type]);
					wr.write(getHex4B(c));
				}
				return;
			case 2: // URL
				{
					int cp = codePointAt(input, offset);
					if (cp >= 0)
						wr.write(URLEncoder.encode(new String(Character.toChars(cp)), "UTF-8").toLowerCase(Locale.ENGLISH));
				}
				return;
			case 3: // CSS
				if (c < 0x100) {
					wr.write(RULE_XX_PREFIX[type]);
					wr.write(getHex(c));
				} else if (!aboveFF && ((c != 0x2028) && (c != 0x2029))) {
					wr.write(c);
					return;
				} else if (Character.isSurrogate(c)) {
					int cp = codePointAt(input, offset);
					if (cp < 0)
						return;
					wr.write(RULE_XXXX_PREFIX[type]);
					wr.write(Integer.toHexString(cp));
					offset += Character.charCount(cp) - 1; // the space depends on the character after the pair
				} else {
					wr.write(RULE_XXXX_PREFIX[type]);
					wr.write(getHex(c));
				}
				if (isNextHex(input, offset))
					wr.write(RULE_SPACE);
				return;
			}
		}
	}

	/**
	 * Writes an encoded String based on the given encoding type. An optional maximum count could be given.
	 *
	 * @param wr the target writer
	 * @param input the input String
	 * @param length the maximum length to process
	 * @param type the type to encode
	 * @param encodeAllAbove0xFF the flag if all chars above 0xFF should be encoded
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 * @throws IOException the IO exception
	 */
	public final static void writeEncoded(Writer wr, String input, int length, char type, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException, IOException
	{
		if (wr == null)
			throw new NullPointerException("No writer interface provided");
		if (input == null)
			return;
        int _length = length < 0 ? input.length() : Math.min(length, input.length());
        for (int i=0; i < _length; i++)
			appendEncoded(wr, input, i, type, encodeAllAbove0xFF);
	}

	// --------------------------------------------------------------------------
	//
	// Externally accessible methods
	//
	// --------------------------------------------------------------------------
	/**
	 * Encodes XML text. All illegal XML characters are substituted.
	 *
	 * @param input the input
	 * @return String with encoded characters for XML.
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	public final static String encodeXML(String input) throws UnsupportedEncodingException {
		return encode(input, -1, IXSSEncoder.ENCODE_XML, IXSSEncoder.encodeAllAbove0xFF);
	}

	/**
	 * Encodes HTML text.
	 *
	 * @param input the input
	 * @return String with encoded characters for HTML.
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	public final static String encodeHTML(String input) throws UnsupportedEncodingException {
		return encode(input, -1, IXSSEncoder.ENCODE_HTML, IXSSEncoder.encodeAllAbove0xFF);
	}
	
	/**
	 * Encodes XML text. All illegal XML characters are substituted.
	 *
	 * @param input the input
	 * @param encodeAllAbove0xFF the encode all above 0x ff
	 * @return String with encoded characters for XML.
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	public final static String encodeXML(String input, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException {
		return encode(input, -1, IXSSEncoder.ENCODE_XML, encodeAllAbove0xFF);
	}

	/**
	 * Encodes HTML text.
	 *
	 * @param input the input
	 * @param encodeAllAbove0xFF the encode all above 0x ff
	 * @return String with encoded characters for HTML.
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	public final static String encodeHTML(String input, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException {
		return encode(input, -1, IXSSEncoder.ENCODE_HTML, encodeAllAbove0xFF);
	}

	/**
	 * Encodes HTML text given as a character sequence.
	 *
	 * @param input the input
	 * @param encodeAllAbove0xFF the encode all above 0x ff
	 * @return the encoded characters, or null for null input.
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	public final static CharSequence encodeHTML(CharSequence input, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException {
		return (input == null) ? null : encode(input.toString(), -1, IXSSEncoder.ENCODE_HTML, encodeAllAbove0xFF);
	}

	/**
	 * Encodes XML text. All illegal XML characters are substituted.
	 *
	 * @param input the input
	 * @param maxLength the max length
	 * @param encodeAllAbove0xFF the encode all above 0x ff
	 * @return String with encoded characters for XML.
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	public final static String encodeXML(String input, int maxLength, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException {
		return encode(input, maxLength, IXSSEncoder.ENCODE_XML, encodeAllAbove0xFF);
	}

	/**
	 * Encodes HTML text.
	 *
	 * @param input the input
	 * @param maxLength the max length
	 * @param encodeAllAbove0xFF the encode all above 0x ff
	 * @return String with encoded characters for HTML.
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	public final static String encodeHTML(String input, int maxLength, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException {
		return encode(input, maxLength, IXSSEncoder.ENCODE_HTML, encodeAllAbove0xFF);
	}
	
	/**
	 * Writes encoded HTML string to the given writer.
	 *
	 * @param wr the writer object
	 * @param input the input
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 * @throws IOException in case of iO errors.
	 */
	public final static void writeEncodedHTML(Writer wr, String input) throws UnsupportedEncodingException, IOException {
		writeEncoded(wr, input, -1, IXSSEncoder.ENCODE_HTML, IXSSEncoder.encodeAllAbove0xFF);
	}
	
	/**
	 * Writes encoded XML string to the given writer.
	 *
	 * @param wr the writer object
	 * @param input the input
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 * @throws IOException in case of iO errors.
	 */
	public final static void writeEncodedXML(Writer wr, String input) throws UnsupportedEncodingException, IOException {
		writeEncoded(wr, input, -1, IXSSEncoder.ENCODE_XML, IXSSEncoder.encodeAllAbove0xFF);
	}
	
	/**
	 * Write encoded HTML to the given writer.
	 *
	 * @param wr the writer object
	 * @param input the input
	 * @param encodeAllAbove0xFF the encode characters above 0xFF
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 * @throws IOException in case of I/O errors.
	 */
	public final static void writeEncodedHTML(Writer wr, String input, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException, IOException {
		writeEncoded(wr, input, -1, IXSSEncoder.ENCODE_HTML, encodeAllAbove0xFF);
	}
	
	/**
	 * Write encoded XML to the given writer.
	 *
	 * @param wr the writer object
	 * @param input the input
	 * @param encodeAllAbove0xFF flag if all characters above 0xFF should be encoded
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 * @throws IOException in case of I/O errors.
	 */
	public final static void writeEncodedXML(Writer wr, String input, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException, IOException {
		writeEncoded(wr, input, -1, IXSSEncoder.ENCODE_XML, encodeAllAbove0xFF);
	}

	/**
	 * Write encoded HTML to the given writer.
	 *
	 * @param wr the writer object
	 * @param input the input
	 * @param maxLength the max length to be used
	 * @param encodeAllAbove0xFF the encode characters above 0xFF
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 * @throws IOException in case of I/O errors.
	 */
	public final static void writeEncodedHTML(Writer wr, String input, int maxLength, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException, IOException {
		writeEncoded(wr, input, maxLength, IXSSEncoder.ENCODE_HTML, encodeAllAbove0xFF);
	}
	
	/**
	 * Write encoded XML to the given writer.
	 *
	 * @param wr the writer object
	 * @param input the input
	 * @param maxLength the max length to be used
	 * @param encodeAllAbove0xFF flag if all characters above 0xFF should be encoded
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 * @throws IOException in case of I/O errors.
	 */
	public final static void writeEncodedXML(Writer wr, String input, int maxLength, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException, IOException {
		writeEncoded(wr, input, maxLength, IXSSEncoder.ENCODE_XML, encodeAllAbove0xFF);
	}
	
	/**
	 * Encodes URL text. UTF-8 charset will be used, all non ASCII characters will be substituted by %<V>ANY</V>..
	 *
	 * @param input the input
	 * @return String with encoded characters for URL.
	 * @throws UnsupportedEncodingException throws in case of UTF-8 encoding is not available.
	 */
	public static String encodeURL(String input) throws UnsupportedEncodingException {
		return encode(input, -1, IXSSEncoder.ENCODE_URL, IXSSEncoder.encodeAllAbove0xFF);
	}

	/**
	 * Encodes URL text. UTF-8 charset will be used, all non ASCII characters will be substituted by %<V>ANY</V>..
	 *
	 * @param input the input
	 * @param encodeAllAbove0xFF the boolean to encode all above 0xFF
	 * @return String with encoded characters for URL.
	 * @throws UnsupportedEncodingException throws in case of UTF-8 encoding is not available.
	 */
	public static String encodeURL(String input, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException {
		return encode(input, -1, IXSSEncoder.ENCODE_URL, encodeAllAbove0xFF);
	}

	/**
	 * Encodes URL text given as a character sequence.
	 *
	 * @param input the input
	 * @param encodeAllAbove0xFF the encode all above 0x ff
	 * @return the encoded characters, or null for null input.
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	public static CharSequence encodeURL(CharSequence input, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException {
		return (input == null) ? null : encode(input.toString(), -1, IXSSEncoder.ENCODE_URL, encodeAllAbove0xFF);
	}
	
	/**
	 * Encodes URL text. UTF-8 charset will be used, all non ASCII characters will be substituted by %<V>ANY</V>..
	 *
	 * @param input the input
	 * @param maxLength the max length
	 * @param encodeAllAbove0xFF the encode all above 0x ff
	 * @return String with encoded characters for URL.
	 * @throws UnsupportedEncodingException throws in case of UTF-8 encoding is not available.
	 */
	public static String encodeURL(String input, int maxLength, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException {
		return encode(input, maxLength, IXSSEncoder.ENCODE_URL, encodeAllAbove0xFF);
	}
	
	/**
	 * Write encoded URL text. UTF-8 charset will be used, all non ASCII characters will be substituted by %<V>ANY</V>..
	 *
	 * @param wr the writer object
	 * @param input the input
	 * @throws UnsupportedEncodingException throws in case of UTF-8 encoding is not available.
	 * @throws IOException in case of I/O errors.
	 */
	public final static void writeEncodedURL(Writer wr, String input) throws UnsupportedEncodingException, IOException {
		writeEncoded(wr, input, -1, IXSSEncoder.ENCODE_URL, IXSSEncoder.encodeAllAbove0xFF);
	}
	
	/**
	 * Write encoded URL text. UTF-8 charset will be used, all non ASCII characters will be substituted by %<V>ANY</V>..
	 *
	 * @param wr the writer object
	 * @param input the input
	 * @param encodeAllAbove0xFF the encode all above 0x ff
	 * @throws UnsupportedEncodingException throws in case of UTF-8 encoding is not available.
	 * @throws IOException in case of I/O errors.
	 */
	public final static void writeEncodedURL(Writer wr, String input, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException, IOException {
		writeEncoded(wr, input, -1, IXSSEncoder.ENCODE_URL, encodeAllAbove0xFF);
	}
	
	/**
	 * Write encoded URL text. UTF-8 charset will be used, all non ASCII characters will be substituted by %<V>ANY</V>..
	 *
	 * @param wr the writer object
	 * @param input the input
	 * @param maxLength the max length
	 * @param encodeAllAbove0xFF the encode all above 0x ff
	 * @throws UnsupportedEncodingException throws in case of UTF-8 encoding is not available.
	 * @throws IOException in case of I/O errors.
	 */
	public final static void writeEncodedURL(Writer wr, String input, int maxLength, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException, IOException {
		writeEncoded(wr, input, maxLength, IXSSEncoder.ENCODE_URL, encodeAllAbove0xFF);
	}

	/**
	 * Encodes JavaScript text.
	 *
	 * @param input the input
	 * @return String with encoded characters for JavaScript.
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	public static String encodeJavaScript(String input) throws UnsupportedEncodingException {
		return encode(input, -1, IXSSEncoder.ENCODE_JAVASCRIPT, IXSSEncoder.encodeAllAbove0xFF);
	}

	/**
	 * Encodes JavaScript text.
	 *
	 * @param input the input
	 * @param encodeAllAbove0xFF the encode all above 0x ff
	 * @return String with encoded characters for JavaScript.
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	public static String encodeJavaScript(String input, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException {
		return encode(input, -1, IXSSEncoder.ENCODE_JAVASCRIPT, encodeAllAbove0xFF);
	}

	/**
	 * Encodes JavaScript text given as a character sequence.
	 *
	 * @param input the input
	 * @param encodeAllAbove0xFF the encode all above 0x ff
	 * @return the encoded characters, or null for null input.
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	public static CharSequence encodeJavaScript(CharSequence input, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException {
		return (input == null) ? null : encode(input.toString(), -1, IXSSEncoder.ENCODE_JAVASCRIPT, encodeAllAbove0xFF);
	}
	
	/**
	 * Encodes JavaScript text.
	 *
	 * @param input the input
	 * @param maxLength the max length
	 * @param encodeAllAbove0xFF the encode all above 0x ff
	 * @return String with encoded characters for JavaScript.
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	public static String encodeJavaScript(String input, int maxLength, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException {
		return encode(input, maxLength, IXSSEncoder.ENCODE_JAVASCRIPT, encodeAllAbove0xFF);
	}

	/**
	 * Write encoded JavaScript text.
	 *
	 * @param wr the writer object
	 * @param input the input
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 * @throws IOException in case of I/O errors.
	 */
	public final static void writeEncodedJavaScript(Writer wr, String input) throws UnsupportedEncodingException, IOException {
		writeEncoded(wr, input, -1, IXSSEncoder.ENCODE_JAVASCRIPT, IXSSEncoder.encodeAllAbove0xFF);
	}
	
	/**
	 * Write encoded JavaScript text.
	 *
	 * @param wr the writer object
	 * @param input the input
	 * @param encodeAllAbove0xFF the encode all above 0x ff
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 * @throws IOException in case of I/O errors.
	 */
	public final static void writeEncodedJavaScript(Writer wr, String input, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException, IOException {
		writeEncoded(wr, input, -1, IXSSEncoder.ENCODE_JAVASCRIPT, encodeAllAbove0xFF);
	}
	
	/**
	 * Write encoded JavaScript text.
	 *
	 * @param wr the writer object
	 * @param input the input
	 * @param maxLength the max length
	 * @param encodeAllAbove0xFF the encode all above 0x ff
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 * @throws IOException in case of I/O errors.
	 */
	public final static void writeEncodedJavaScript(Writer wr, String input, int maxLength, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException, IOException {
		writeEncoded(wr, input, maxLength, IXSSEncoder.ENCODE_JAVASCRIPT, encodeAllAbove0xFF);
	}
	
	/**
	 * Encodes CSS text.
	 *
	 * @param input the input
	 * @return String with encoded characters for CSS.
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	public static String encodeCSS(String input) throws UnsupportedEncodingException {
		return encode(input, -1, IXSSEncoder.ENCODE_CSS, IXSSEncoder.encodeAllAbove0xFF);
	}

	/**
	 * Encode css.
	 *
	 * @param input the input
	 * @param encodeAllAbove0xFF the encode all above 0x ff
	 * @return String with encoded characters for CSS.
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	public static String encodeCSS(String input, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException {
		return encode(input, -1, IXSSEncoder.ENCODE_CSS, encodeAllAbove0xFF);
	}

	/**
	 * Encodes CSS text given as a character sequence.
	 *
	 * @param input the input
	 * @param encodeAllAbove0xFF the encode all above 0x ff
	 * @return the encoded characters, or null for null input.
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	public static CharSequence encodeCSS(CharSequence input, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException {
		return (input == null) ? null : encode(input.toString(), -1, IXSSEncoder.ENCODE_CSS, encodeAllAbove0xFF);
	}
	
	/**
	 * Encode css.
	 *
	 * @param input the input
	 * @param maxLength the max length
	 * @param encodeAllAbove0xFF the encode all above 0x ff
	 * @return String with encoded characters for CSS.
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	public static String encodeCSS(String input, int maxLength, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException {
		return encode(input, maxLength, IXSSEncoder.ENCODE_CSS, encodeAllAbove0xFF);
	}
	
	/**
	 * Write encoded CSS text.
	 *
	 * @param wr the writer object
	 * @param input the input
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 * @throws IOException in case of I/O errors.
	 */
	public final static void writeEncodedCSS(Writer wr, String input) throws UnsupportedEncodingException, IOException {
		writeEncoded(wr, input, -1, IXSSEncoder.ENCODE_CSS, IXSSEncoder.encodeAllAbove0xFF);
	}
	
	/**
	 * Write encoded CSS text.
	 *
	 * @param wr the writer object
	 * @param input the input
	 * @param encodeAllAbove0xFF the encode all above 0x ff
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 * @throws IOException in case of I/O errors.
	 */
	public final static void writeEncodedCSS(Writer wr, String input, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException, IOException {
		writeEncoded(wr, input, -1, IXSSEncoder.ENCODE_CSS, encodeAllAbove0xFF);
	}
	
	/**
	 * Write encoded CSS text.
	 *
	 * @param wr the writer object
	 * @param input the input
	 * @param maxLength the max length
	 * @param encodeAllAbove0xFF the encode all above 0x ff
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 * @throws IOException in case of I/O errors.
	 */
	public final static void writeEncodedCSS(Writer wr, String input, int maxLength, boolean encodeAllAbove0xFF) throws UnsupportedEncodingException, IOException {
		writeEncoded(wr, input, maxLength, IXSSEncoder.ENCODE_CSS, encodeAllAbove0xFF);
	}
	/**
	 * Gets the current instance of IXSSEncoder.
	 *
	 * @return singleton of type IXSSEncoder
	 */
	public final static IXSSEncoder getInstance() {
		return getInstance(IXSSEncoder.encodeAllAbove0xFF);
	}

	/**
	 * Gets the IXSSEncoder instance for given configuration setting.
	 *
	 * @param encodeAllAbove0xFF the setting if all characters above 0xFF should be encoded
	 * @return singleton instance of IXSSEncoder implementation.
	 */
	public final static IXSSEncoder getInstance(boolean encodeAllAbove0xFF) {
		if (encodeAllAbove0xFF) {
			if (inst_EncodeAllAboveFF == null)
				inst_EncodeAllAboveFF = new XSSEncoderImpl(true);
			return inst_EncodeAllAboveFF;
		} else {
			if (inst_EncodeNotAboveFF == null)
				inst_EncodeNotAboveFF = new XSSEncoderImpl(false);
			return inst_EncodeNotAboveFF;
		}
	}

	// --------------------------------------------------------------------------
	//
	// Singleton instances of inner class
	//
	// --------------------------------------------------------------------------
	
	/**
	 * The Class XSSEncoderImpl implements interface to XSSEncoder.
	 */
	private final static class XSSEncoderImpl implements IXSSEncoder {
		
		/** The encode FF. */
		private boolean	encodeFF;
		
		/**
		 * Instantiates a new XSS encoder implementation.
		 *
		 * @param encodeAllAboveFF the encode all above ff
		 */
		XSSEncoderImpl(boolean encodeAllAboveFF) {
			encodeFF = encodeAllAboveFF;
		}
		
		/**
		 * Encodes URL text. UTF-8 charset will be used, all non ASCII characters will be substituted by %<V>ANY</V>..
		 *
		 * @param input the input
		 * @return String with encoded characters for URL.
		 * @throws UnsupportedEncodingException throws in case of UTF-8 encoding is not available.
		 */
		public String encodeURL(String input) throws UnsupportedEncodingException {
			return XSSEncoder.encode(input, -1, IXSSEncoder.ENCODE_URL, encodeFF);
		}
	
		/**
		 * Encodes HTML text.
		 *
		 * @param input the input
		 * @return String with encoded characters for HTML.
		 * @throws UnsupportedEncodingException the unsupported encoding exception
		 */
		public String encodeHTML(String input) throws UnsupportedEncodingException {
			return XSSEncoder.encode(input, -1, IXSSEncoder.ENCODE_HTML, encodeFF);
		}

		/**
		 * Encodes XML text. All illegal XML characters are substituted.
		 *
		 * @param input the input
		 * @return String with encoded characters for XML.
		 * @throws UnsupportedEncodingException the unsupported encoding exception
		 */
		public String encodeXML(String input) throws UnsupportedEncodingException {
			return XSSEncoder.encode(input, -1, IXSSEncoder.ENCODE_XML, encodeFF);
		}

		/**
		 * Encodes JavaScript text.
		 *
		 * @param input the input
		 * @return String with encoded characters for JavaScript.
		 * @throws UnsupportedEncodingException the unsupported encoding exception
		 */
		public String encodeJavaScript(String input) throws UnsupportedEncodingException {
			return XSSEncoder.encode(input, -1, IXSSEncoder.ENCODE_JAVASCRIPT, encodeFF);
		}

		/**
		 * Encodes CSS text.
		 *
		 * @param input the input
		 * @return String with encoded characters for CSS.
		 * @throws UnsupportedEncodingException the unsupported encoding exception
		 */
		public String encodeCSS(String input) throws UnsupportedEncodingException {
			return XSSEncoder.encode(input, -1, IXSSEncoder.ENCODE_CSS, encodeFF);
		}
		
		/**
		 * Writes encoded HTML string to the given writer.
		 *
		 * @param wr the writer object
		 * @param input the input
		 * @throws UnsupportedEncodingException the unsupported encoding exception
		 * @throws IOException in case of iO errors.
		 */
		public void writeEncodedHTML(Writer wr, String input) throws UnsupportedEncodingException, IOException {
			XSSEncoder.writeEncoded(wr, input, -1, IXSSEncoder.ENCODE_HTML, encodeFF);
		}
		
		/**
		 * Writes encoded XML string to the given writer.
		 *
		 * @param wr the writer object
		 * @param input the input
		 * @throws UnsupportedEncodingException the unsupported encoding exception
		 * @throws IOException in case of iO errors.
		 */
		public void writeEncodedXML(Writer wr, String input) throws UnsupportedEncodingException, IOException {
			XSSEncoder.writeEncoded(wr, input, -1, IXSSEncoder.ENCODE_XML, encodeFF);
		}
		
		/**
		 * Writes encoded URL string to the given writer.
		 *
		 * @param wr the writer object
		 * @param input the input
		 * @throws UnsupportedEncodingException in case UTF-8 is not supported
		 * @throws IOException in case of iO errors.
		 */
		public void writeEncodedURL(Writer wr, String input) throws UnsupportedEncodingException, IOException {
			XSSEncoder.writeEncoded(wr, input, -1, IXSSEncoder.ENCODE_URL, encodeFF);
		}
		
		/**
		 * Writes encoded JavaScript string to the given writer.
		 *
		 * @param wr the writer object
		 * @param input the input
		 * @throws UnsupportedEncodingException the unsupported encoding exception
		 * @throws IOException in case of iO errors.
		 */
		public void writeEncodedJavaScript(Writer wr, String input) throws UnsupportedEncodingException, IOException {
			XSSEncoder.writeEncoded(wr, input, -1, IXSSEncoder.ENCODE_JAVASCRIPT, encodeFF);
		}
		
		/**
		 * Writes encoded CSS string to the given writer.
		 *
		 * @param wr the writer object
		 * @param input the input
		 * @throws UnsupportedEncodingException the unsupported encoding exception
		 * @throws IOException in case of iO errors.
		 */
		public void writeEncodedCSS(Writer wr, String input) throws UnsupportedEncodingException, IOException {
			XSSEncoder.writeEncoded(wr, input, -1, IXSSEncoder.ENCODE_CSS, encodeFF);
		}

		/**
		 * Encodes a String based on the given encoding type.
		 * Only the target String will be created. At first step it is checked if an encoding is needed.
		 *
		 * @param input the input
		 * @param type the type
		 * @return String with the encoded string.
		 * @throws UnsupportedEncodingException the unsupported encoding exception
		 */
		public String encode(String input, char type) throws UnsupportedEncodingException {
			return XSSEncoder.encode(input, -1, type, encodeFF);
		}
		
		/**
		 * Writes an encoded String based on the given encoding type.
		 *
		 * @param wr the writer object
		 * @param input the input
		 * @param type the type
		 * @throws UnsupportedEncodingException the unsupported encoding exception
		 * @throws IOException in case of iO errors.
		 */
		public void writeEncoded(Writer wr, String input, char type) throws UnsupportedEncodingException, IOException {
			XSSEncoder.writeEncoded(wr, input, -1, type, encodeFF);
		}
	}
	
	/** The reference of singleton instance for encoding all characters above 0xFF. */
	private static IXSSEncoder		inst_EncodeAllAboveFF = null;
	
	/** The reference of singleton instance for encoding no characters above 0xFF. */
	private static IXSSEncoder		inst_EncodeNotAboveFF = null;
}
