package com.sap.security.core.util;

import com.sap.security.api.ISecurityPolicy;

import java.security.SecureRandom;

public class SecurityUtils {

	public static final String GENERAL_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	public static final String SPECIAL_CHARS = "~@#$%&*";

	public static final String NUMERIC_CHARS = "1234567890";

	public static final String UPPERCA_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public static final String LOWERCA_CHARS = "abcdefghijklmnopqrstuvwxyz";

	/**
	 * One shared generator serves every method below; SecureRandom is safe for concurrent use, so
	 * no locking is added here.
	 */
	private static SecureRandom random = new SecureRandom();

	/**
	 * This method generates a random string of requested length with numeric and
	 * alphabet characters: - Numeric -> 0,1,2,...9 - Upper cases -> A,B,C,...Z
	 * - Lower cases -> a,b,c,...z.
	 *
	 * @param PasswordLength
	 * 			the required length of the password
	 * @return
	 * 			random string with specified length
	 */
	public static String GeneratePassword(int PasswordLength) {
		return generateRandomChars(PasswordLength, GENERAL_CHARS);
	}

	/**
	 * Draws each character independently and uniformly from pChars, so repeats are allowed. A
	 * negative length throws NegativeArraySizeException, zero gives an empty string, and an empty
	 * pChars makes nextInt(0) throw IllegalArgumentException.
	 */
	public static String generateRandomChars(int PasswordLength, String pChars) {
		String characters = pChars;
		char[] chars = new char[PasswordLength];
		for (int i = 0; i < PasswordLength; i++) {
			chars[i] = characters.charAt(random.nextInt(characters.length()));
		}

		// Only the first two characters are forced to differ; later positions may still repeat.
		// With a single-character pChars and length 2 or more this loop never ends.
		while((chars.length>1)&&(chars[0]==chars[1])) {
			chars[1] = characters.charAt(random.nextInt(characters.length()));
		}

		return new String(chars);
	}

	/**
	 * This method shuffles the characters of the input string
	 * @param s
	 * 			input string
	 * @return
	 * 			the shuffled string, or null if the input is null
	 */
	public static String randomize (String s) {
		// A null input gives null rather than throwing.
		if (s == null)
			return null;

		char[] c = s.toCharArray();
		SecurityUtils.randomize (c);
		return new String (c);
	}

	public static void randomize (char[] chars) {
		// Each pass shrinks the window from both ends: i moves right and n moves left, so x in [0,
		// n) is read as an offset from i. For length 4, pass 0 swaps index 0 with 0..3, pass 1
		// swaps index 1 with 1..3, then i=2 and n=2 stop the loop. This is not a uniform
		// Fisher-Yates shuffle, and the tail positions are swapped less often.
		for (int i = 0, n = chars.length; i < n - 1; ++i, --n) {
			int x = random.nextInt (n);
			char t = chars[i];
			chars[i] = chars[i+x];
			chars[i+x] = t;
		}
	}

	/**
	 * This method generates a string of requested length from just special chars.
	 * @param length
	 * 			required length of the generated string
	 * @return
	 *  		String filled with random special characters.
	 */
	public static String getSpecialChars(int length) {
		return generateRandomChars(length, SPECIAL_CHARS);
	}

	/**
	 * This method generates a string of requested length from just numeric chars.
	 * @param length
	 * 			required length of the generated string
	 * @return
	 *  		String filled with random numeric characters.
	 */
	public static String getNumericChars(int length) {
		return generateRandomChars(length, NUMERIC_CHARS);
	}

	/**
	 * This method generates a string of requested length from just upper case alphabet chars.
	 * @param length
	 * 			required length of the generated string
	 * @return
	 * 			  String filled with random upper case alphabet characters.
	 */
	public static String getUCaseLetterChars(int length) {
		return generateRandomChars(length, UPPERCA_CHARS);
	}

	/**
	 * This method generates a string of requested length from just lower case alphabet chars.
	 * @param length
	 * 			required length of the generated string
	 * @return
	 * 		String filled with random lower case alphabet characters.
	 */
	public static String getLCaseLetterChars(int length) {
		return generateRandomChars(length, LOWERCA_CHARS);
	}

	/**
	 * This method generates a password based on the given security policy
	 * @param secpolicy
	 * 		the security policy
	 * @return String
	 * 		String with generated password
	 */
	public static String GeneratePassword(ISecurityPolicy secpolicy) {
		// Generation is left entirely to the policy, so its length and character rules apply, not
		// the pools above.
		return secpolicy.generatePassword();
	}
}
