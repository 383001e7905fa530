package com.sap.security.core.server.likey.utils;

import com.sap.security.core.server.likey.LogAndTrace;
import com.sap.security.core.server.likey.StdLogAndTrace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

/**
 *  Some Utilities for all Utility Classes
 *
 */

public class Utils {
	
	/**
	  * parseLiKeyString
	  *
	  * @param  arg  a String containing the special concatenation of values, where each value starts with a 4-digit-number that states the length of the value. 
	  * For example the String |0003abc0003xyz0004bnmn| will be broken into the three Strings |abc|, |xyz| and |bnmn|.
	  * @param lat Instance of LogAndTrace
	  * @return Vector of the values in the order they appear in arg
	  */
	
	public static Vector parseLiKeyString(String arg, LogAndTrace lat) {
		
		Vector erg = new Vector();
		String rest = arg;
		// An empty input yields an empty Vector; any trailing text shorter than four characters
		// throws rather than being ignored.
		while (rest.length() > 0) {
			int size;
			String strSize;
			try {
				 strSize = rest.substring(0,4);
			}
			catch (StringIndexOutOfBoundsException soobe) {
				lat.writeError("Internal error: substring \"" + rest + "\" of String \"" + arg + "\" should start with a four-digit number, but it is too short.");
				throw soobe;
			}
			try {
				 // The prefix is read as a decimal number, so a leading sign or non-digit throws
				 // NumberFormatException; a negative size such as "-001" makes the next substring
				 // fail instead.
				 size = (new Integer(strSize)).intValue();
			}
			catch (NumberFormatException nfe) {
				lat.writeError("Internal error: substring \"" + rest + "\" of String \"" + arg + "\" should start with a four-digit number, but it doesn't.");
				throw nfe;
			}
			try {
				String value = rest.substring(4,4+size);
				erg.addElement(value);
			}
			catch (StringIndexOutOfBoundsException soobe) {
				lat.writeError("Internal error: substring \"" + rest + "\" of String \"" + arg + "\" should be at least " + size + " characters long, but it isn't.");
				throw soobe;
			}
			// Advancing past prefix and value means each loop consumes 4+size characters;
			// "0003abc0003xyz" gives "abc", then "xyz", then an empty rest ends the loop.
			rest = rest.substring(4+size);
		}
		return erg;
	}
	
	/**
	 * createLiKeyString
	 * 
	 * @param arg Vector of Strings which are used to create one string which is formatted in the
	 * LicenseKey format.
	 * 
	 * @return LicenseKey formated String 
	 */
	public static String createLiKeyString (Vector arg, LogAndTrace lat) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < arg.size(); i++) {
			// A value longer than 9999 characters makes encodeValue return null, and StringBuffer
			// then appends the text "null" into the key.
			sb.append(encodeValue((String) arg.elementAt(i), lat));
		}
		return sb.toString();
	}
	
	/**
	 * getFirstValue 
	 * 
	 * @param arg Strin where the first value in LicenseKey is needed.
	 * @param lat Instance of LogAndTrace
	 * @return The first value in a LicenseKey formated string
	 */
	public static String getFirstValue(String arg, LogAndTrace lat) {
		// Reads only the first length-prefixed value and ignores the rest of the string, with the
		// same error logging as parseLiKeyString.
		int size;
		String value;
		String strSize;
		try {
			 strSize = arg.substring(0,4);
		}
		catch (StringIndexOutOfBoundsException soobe) {
			lat.writeError("Internal error: String \"" + arg + "\" should start with a four-digit number, but it is too short.");
			throw soobe;
		}
		try {
			 size = (new Integer(strSize)).intValue();
		}
		catch (NumberFormatException nfe) {
			lat.writeError("Internal error: String \"" + arg + "\" should start with a four-digit number, but it doesn't.");
			throw nfe;
		}
		try {
			value = arg.substring(4,4+size);
		}
		catch (StringIndexOutOfBoundsException soobe) {
			lat.writeError("Internal error: String \"" + arg + "\" should be at least " + size + " characters long, but it isn't.");
			throw soobe;
		}
		return value;
	}
	
	
	
	/**
	 * Prefixes a value with its length as four zero-padded digits, so "abc" becomes "0003abc"; the
	 * result parses back with parseLiKeyString.
	 */
	protected static String encodeValue(String value, LogAndTrace lat) {
		int size = value.length();
		// Four digits cannot hold a length above 9999, so null is returned after logging instead
		// of a wrong prefix.
		if (size > 9999) {
			lat.writeError("Internal error ocurred: the string \"" + value + "\" is too long to be encoded (longer than 9999 characters).");
			return null;
		}
		String sizeString = "0000" + size;
		// Keeping the last four characters pads short lengths: size 42 gives "000042", cut to
		// "0042".
		sizeString = sizeString.substring(sizeString.length() - 4);
		return sizeString + value;
	}
	
	/**
	 * Pads with spaces or truncates so the result is exactly count characters long; "ab" with
	 * count 4 gives "ab  ".
	 */
	public static String fillup(String str, int count) {
		String x = str + "                                                                                                    ";
		while (x.length() < count)
			x = x + "                                                                                                    ";
		return x.substring(0,count);
	}
	
	public static boolean consistsOfDigits(String string) {
		for (int index = 0; index < string.length(); index++)
			if (!Character.isDigit(string.charAt(index)))
				return false;
		// An empty string counts as all digits and returns true.
		return true;
	}
	
	public static void logException(Throwable ex, LogAndTrace lat, boolean writeToTrace) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			// The stack trace is rendered to text first so each line can be written as a separate
			// log entry.
			ex.printStackTrace(pw);
			String input = sw.getBuffer().toString();
			StringReader sr = new StringReader(input);
			BufferedReader br = new BufferedReader(sr);
			String line = br.readLine();
			while (line != null) {
				if (writeToTrace)
					lat.writeTrace(line);
				else
					lat.writeError(line);
				line = br.readLine();
			}
			br.close();
			sr.close();
			pw.close();
			sw.close();
		}
		catch (IOException ioEx) {
			// Falls back to the exception's one-line description when the trace text cannot be
			// read.
			lat.writeError(ex.toString() + "(error printing stack trace)");
		}
	}
	public static void main(String[] args) {
		LogAndTrace lat = new StdLogAndTrace();
		System.out.println("----- test encodeValue  -------");
		System.out.println(encodeValue("a", lat));
		System.out.println(encodeValue("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", lat));
		System.out.println(encodeValue("ayaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", lat));
		System.out.println("----- test parseLiKeyString  -------");
		String input="0003P500011L01468077630020ENTERPRISE PORTAL   0010000000012300082002123100100120007965";
		System.out.println("Input:\n" + input);
		Vector v = parseLiKeyString(input, lat);
		for (int i=0; i<v.size(); i++)
			System.out.println(v.elementAt(i));
		System.out.println("----- test createLiKeyString -------");
		System.out.println(createLiKeyString(v,lat));
		System.out.println("----- test firstValue -------");
		System.out.println(getFirstValue(input,lat));
	}
}
