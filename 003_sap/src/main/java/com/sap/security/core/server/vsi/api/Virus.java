package com.sap.security.core.server.vsi.api;

import java.io.UnsupportedEncodingException;

/**
 * Test data for the virus scan interface: the EICAR anti-virus test file, which every scan
 * engine reports as an infection, and a harmless ASCII text, which every engine reports as clean.
 */
public final class Virus
{

	/**
	 * The 68 bytes of the EICAR anti-virus test file.
	 */
	public static final byte[] EICAR = ascii(
		"X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*");

	/**
	 * Shakespeare: Sonnet 18 in ASCII, a clean object.
	 */
	public static final byte[] SHAKESPEARE = ascii(
		"Shall I compare thee to a summer's day?\n" +
		"Thou art more lovely and more temperate:\n" +
		"Rough winds do shake the darling buds of May,\n" +
		"And summer's lease hath all too short a date;\n" +
		"Sometime too hot the eye of heaven shines,\n" +
		"And often is his gold complexion dimm'd;\n" +
		"And every fair from fair sometime declines,\n" +
		"By chance or nature's changing course untrimm'd;\n" +
		"But thy eternal summer shall not fade,\n" +
		"Nor lose possession of that fair thou ow'st;\n" +
		"Nor shall death brag thou wander'st in his shade,\n" +
		"When in eternal lines to time thou grow'st:\n" +
		"So long as men can breathe or eyes can see,\n" +
		"So long lives this, and this gives life to thee.\n");

	/**
	 * Only the constants are used; no instances are made.
	 */
	private Virus()
	{
	}

	/**
	 * Encodes explicitly, so the bytes do not depend on the platform's default charset.
	 */
	private static byte[] ascii(String text)
	{
		try
		{
			// Every Java platform must support US-ASCII, so the catch only turns the checked
			// exception into an unchecked one.
			return text.getBytes("US-ASCII");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
	}
}
