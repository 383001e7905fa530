package com.sap.security.tools;

import com.sap.tc.logging.ConsoleLog;
import com.sap.tc.logging.FileLog;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Log;
import com.sap.tc.logging.LogController;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.TraceFormatter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

/**
* Command line tool performing a formal check of a user name and (optionally)
* a password, either for the ABAP or for the UME stack type.
*/
public class FormalPasswordCheck {

	// Version storage information
	// ===========================

	/**
	 * Version string.
	 */
	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sap.security.core.server/701_SP_COR/src/_compat/java/_core/com/sap/security/tools/FormalPasswordCheck.java#1 $ from $DateTime: 2007/10/02 13:27:09 $ ($Change: 23062 $)";

	/** Location used for log messages. */
	private static final Location LOCATION = Location.getLocation(FormalPasswordCheck.class);

	/** Return code: unspecified error. */
	public static final int RC_UNSPECIFIED_ERROR = -2;  // Unspecified

    /** Return code: called with invalid arguments. */
    public static final int RC_INVALID_ARGS = -1;  // Invalid arguments

    /** Return code: OK. */
	public static final int RC_OK = 0;

    /** Return code: invalid user. */
    public static final int RC_INVALID_USER = 1;

    /** Return code: invalid password. */
	public static final int RC_INVALID_PASSWORD = 2;

	private static final String ACTION_CHECK = "check";
    private static final String ACTION_HELP = "help";

	private static final int STACK_TYPE_ABAP = 1;
	private static final int STACK_TYPE_UME = 2;

    private static String _action = ACTION_HELP;
    private static String _userName = null;
	private static String _password = null;
	private static String _messageFile = null;
	private static int _stackType = 0;

	/**
	 * Main method to be invoked on command line. For usage info see help file
	 * {@link #showUsage() FormalPasswordCheck.help}.
	 */
	public static void main(String[] args) throws Exception {

		final String METHOD = "main()";
		int returnCode = RC_OK;

		try
		{
		    LOCATION.entering(METHOD);
		    LOCATION.debugT(METHOD,"Version: {0}",new Object[] {VERSIONSTRING});

			parseArgs(args);

		    LOCATION.infoT(METHOD,"Formal password check tool ({0}) called for action \"{1}\"",new Object[] {FormalPasswordCheck.class.getName(),_action});

            // Action "help"
            if (ACTION_HELP.equals(_action)) {
                showUsage();
            }
			else {
                // A stale message file is removed first, so an existing file after the run always
                // belongs to this run's error.
                if (_messageFile != null) new File(_messageFile).delete();

                // Action != "help"

                // Step 1a: Parameter username
                if (_userName == null) throw new IllegalArgumentException("Username not specified");
                else LOCATION.infoT(METHOD,"Called for user \"{0}\"",new Object[] {_userName});

				// Step 1b: Parameter stack type
                if (_stackType == 0) throw new IllegalArgumentException("Stack type not specified");
                else LOCATION.infoT(METHOD,"Stack type: {0}",new Object[] {_stackType == STACK_TYPE_ABAP ? "ABAP" : "UME"});

                // Actions != "check"
                if (!ACTION_CHECK.equals(_action)) throw new IllegalArgumentException("Action \"" + _action + "\" not supported");
                else
                    try { checkUsername(_userName,_stackType); }
                    catch (WordValidationException e) {
                        throw new UsernameException("User name does not fulfill policy: " + e.getMessage());
                    }
					// The password is optional; without -p only the user name is checked.
					if (_password != null)
						try { checkPassword(_userName,_password); }
						catch (WordValidationException e) {
							throw new PasswordFormalCheckException("Password does not fulfill policy: " + e.getMessage());
						}

                LOCATION.infoT(METHOD,"Operation executed successfully");
            }
        }
        catch (IllegalArgumentException e) {
            handleException(e);
            returnCode = RC_INVALID_ARGS;
        }
        catch (UsernameException ue) {
            handleException(ue);
			returnCode = RC_INVALID_USER;
		}
        catch (PasswordFormalCheckException ep) {
            handleException(ep);
            returnCode = RC_INVALID_PASSWORD;
        }
        catch (Throwable t) {
            // Catches everything else, including missing argument values from parseArgs, and maps
            // it to -2.
            handleException(t);
			returnCode = RC_UNSPECIFIED_ERROR;
        }
        finally
		{
           LOCATION.infoT(METHOD,"Leaving with return code " + String.valueOf(returnCode));
           LOCATION.exiting(METHOD,new Integer(returnCode));

           // Always ends the JVM with the return code, also after help or an unexpected error.
           System.exit(returnCode);
        }
	}

	private static void checkUsername(String username, int stackType)
		throws WordValidationException
	{
	    final String METHOD = "checkUsername()";

        if (username == null) throw new IllegalArgumentException("Username is null");

       	LOCATION.infoT(METHOD,"Performing check for username");

		/* username check
		    - 1 to 12 characters for ABAP, 1 to 20 characters for UME
		    - only [A-Za-z0-9_], no whitespace at begin or end
		    - must start with an alpha character
		*/
       validateWord(_userName,0,0,stackType == STACK_TYPE_ABAP ? 12 : 20,1,0,0,-1,true);
       return;
	}

	private static void checkPassword(String username, String password)
		throws WordValidationException
	{
	    final String METHOD = "checkPassword()";

        if (username == null) throw new IllegalArgumentException("Username is null");
     	if (password == null) throw new IllegalArgumentException("Password is null");

        LOCATION.infoT(METHOD,"Performing check for password");

        /* password syntax check
		    - password syntax must fulfill length and character class requirements => validateWord()
		    - value must not be "SAP*" or "pass" (case insensitive)
		    - value must not start with "!" or "?"
		    - password must not begin with three identical characters
		    - value must not contain username or vice versa (case insensitive)
		*/

		// 6 to 14 characters, at least one alpha and one numeric character
		validateWord(_password, 1,1,14, 6,0,0,0,false);

        final String passWordUpper = charWiseToUpper(password);

        if ( "SAP*".equals(passWordUpper) || "PASS".equals(passWordUpper) )
			throw new WordValidationException("Values \"PASS\" and \"SAP*\" are forbidden");

        // Safe to index three characters because validateWord has enforced a minimum length of 6.
        char c1 = passWordUpper.charAt(0);
        char c2 = passWordUpper.charAt(1);
        char c3 = passWordUpper.charAt(2);

        if ( c1 == '!' || c1 == '?' )
			throw new WordValidationException("Value must not start with either \"!\" or \"?\"");


		if ( c1 == c2 && c2 == c3 )
			throw new WordValidationException("Value must not start with three identical characters");

		final String usernameUpper = charWiseToUpper(username);

		// Containment is checked in both directions, e.g. user "SMITH" rejects password "XSMITH1".
		if ( usernameUpper.indexOf(passWordUpper) >= 0 || passWordUpper.indexOf(usernameUpper) >= 0 )
			throw new WordValidationException("Username and password must not be contained in each other");
	}

	private static void parseArgs(String[] args)
		throws IllegalArgumentException
	{
		final String METHOD = "parseArgs()";
		LOCATION.entering(METHOD);

        // Go through all parameters and evaluate them
		for (int i = 0; i < args.length; i++) {
			final String arg = args[i];

			// Specifies action to be executed
			if ("-a".equals(arg)) _action = args[++i];
			// Specifies username
            else if ("-u".equals(arg)) _userName = args[++i];
			// Specifies password
			else if ("-p".equals(arg)) _password = args[++i];
			// Specifies file name where to write errors (if no errors then message file does not exist)
			else if ("-message_file".equals(arg)) _messageFile = args[++i];
			// Calls application in help mode
			else if ("-h".equals(arg)) _action = ACTION_HELP;
			// Specifies stack type
			else if ("-s".equals(arg)) {
				String type = args[++i];
				if ("abap".equals(type)) _stackType = STACK_TYPE_ABAP;
				else if ("ume".equals(type)) _stackType = STACK_TYPE_UME;
				else throw new IllegalArgumentException("Stack type \"" + type + "\" not supported");
			}
			else throw new IllegalArgumentException("Command line parameter \"" + arg + "\" not supported");
		}
    	LOCATION.exiting(METHOD);
	}


	/**
	Handles exceptions thrown during execution of the utility.  The message of the<BR>
	given exception is written into a file with a file name as provided in<BR>
	command line argument -message_file.
	*/
	private static void handleException(Throwable e) {
		final String METHOD = "handleException()";

		// Log (full error with stack trace)
		LOCATION.traceThrowableT(Severity.ERROR,METHOD,"Exception during execution of the operation",e);

		// Write message file (detail error message only)
		if (_messageFile == null) return;

		try {
			// Only the message text is written, not the stack trace, which goes to the log.
			FileWriter fw = new FileWriter(_messageFile);
			fw.write(e.getMessage());
			fw.write("\n");
			fw.close();
			LOCATION.debugT(METHOD,"Created file with error text at location \"{0}\"",new Object[] {_messageFile});
		}
        catch (IOException ioExc) {
            // No error handling, just log as this is some sort of emergency processing
            LOCATION.traceThrowableT(Severity.WARNING,METHOD,"Exception during creation of message file at location \"{0}\"",new Object[] {_messageFile},ioExc);
		}
	}


	private static void showUsage()
	    throws IOException
    {
        // Open help file
        final InputStream is = FormalPasswordCheck.class.getResourceAsStream("FormalPasswordCheck.help");

        // Buffer for the help text
        final StringBuffer out = new StringBuffer();

        // Copy help file
        int read;
        // Each byte becomes one char, so the help text is read as single-byte characters.
        while ((read = is.read()) != -1) {
            out.append((char) read);
        }

        // Display help for user
        System.out.println(out.toString());
	}


	private static void validateWord(
		String word, int pAlpha, int pNumeric, int s_value_len, int min, int pLowerCase, int pUpperCase, int pSpecialChar, boolean isUsername)
		throws WordValidationException
    {
	    // Only ASCII letters and digits are classified; every other character counts as special
        final String NUMERIC_CHARS    = "1234567890";
        final String UPPERCA_CHARS    = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        final String LOWERCA_CHARS    = "abcdefghijklmnopqrstuvwxyz";
        final String ALPHA_CHARS      = UPPERCA_CHARS + LOWERCA_CHARS;
        final String ALPHA_NUM_CHARS  = ALPHA_CHARS  + NUMERIC_CHARS;

		// Any leading or trailing character at or below a space, as trim() defines it, is
		// rejected.
		if (word.length() != word.trim().length()) throw new WordValidationException("Whitespace at begin or end is not allowed");

		if (word.length() > s_value_len) throw new WordValidationException("Length exceeds the maximum of " + s_value_len);
		if (word.length() < min        ) throw new WordValidationException("Length falls below minimum of " + min);

		String ch;

		int uppercaseCount  = 0;
		int lowercaseCount  = 0;
		int    alphaCount   = 0;
		int   numericCount  = 0;
		int   specialCount = 0;
		int underscoreCount = 0;

		String firstCharacter = "";

		for (int i=0; i < word.length(); i++) {
			ch = word.substring(i,i+1);
			if (i == 0) firstCharacter = ch;

			if (UPPERCA_CHARS.indexOf(ch) >= 0) uppercaseCount++;
			if (LOWERCA_CHARS.indexOf(ch) >= 0) lowercaseCount++;
			if (   ALPHA_CHARS.indexOf(ch) >= 0) alphaCount++;
			if (NUMERIC_CHARS.indexOf(ch) >= 0) numericCount++;
			if (ALPHA_NUM_CHARS.indexOf(ch) < 0) {
				specialCount++;
				if ("_".equals(ch)) underscoreCount++;
			}
		}
       	checkCharacterClass("Upper case (A..Z)"                ,pUpperCase  ,  uppercaseCount  );
       	checkCharacterClass("Lower case (a..z)"                ,pLowerCase  ,  lowercaseCount  );
       	checkCharacterClass("Numeric (0..9)"                   ,pNumeric    ,  numericCount    );
       	checkCharacterClass("Alpha (A..Z, a..z)"               ,pAlpha      ,     alphaCount    );
		// For user names underscores are exempt from the special-character ban; the check is
		// skipped only when every special character is an underscore.
		if (!isUsername || pSpecialChar >=0 || specialCount != underscoreCount)
        	checkCharacterClass("Special (not A..Z, a..z, 0..9; _ for user names)",pSpecialChar,specialCount);

		if (isUsername && ALPHA_CHARS.indexOf(firstCharacter) < 0) throw new WordValidationException("Value must start with alpha character (A..Z, a..z)");
	}


	private static void checkCharacterClass(String characterClass, int configValue, int count)
		throws WordValidationException
	{
       	// A negative config value forbids the class, a positive one requires at least one
       	// character; zero imposes nothing. The actual count is never compared with the value
       	// itself.
       	if (configValue < 0 && count > 0) throw new WordValidationException("No characters of class \"" + characterClass + "\" are allowed");
       	if (configValue > 0 && count == 0) throw new WordValidationException(
			"At least " + configValue + " " + (configValue == 1 ? "character" : "characters") + " of class \"" + characterClass + "\" " + (configValue == 1 ? "is" : "are") + " required");
	}


	private static String charWiseToUpper(String in)
	{
		if (in == null) return null;

		final StringBuffer sb = new StringBuffer();

		// Converted character by character with Character.toUpperCase rather than with a
		// locale-dependent String method.
		for (int i=0;i<in.length();i++) sb.append(Character.toUpperCase(in.charAt(i)));

		return sb.toString();
	}

	/**
     * Exception type (for checkUsername and checkPassword)
     */
    private static class WordValidationException extends Exception {
        public WordValidationException(String s) { super(s); }
    }

    /**
     * Exception type (for formal check of password)
     */
	private static class PasswordFormalCheckException extends Exception {
        public PasswordFormalCheckException(String s) { super(s); }
    }

    /**
     * Exception type (for checkUsername())
     */
	private static class UsernameException extends Exception {
		public UsernameException(String s) { super(s); }
	}

	
	  
	  static {
	    ((LogController) LOCATION).setEffectiveSeverity(Severity.ALL);

	    Log aLog;

	    aLog = new ConsoleLog(new TraceFormatter("%24d %s: %m"));
	    // The console shows only messages of severity 300 and above, while the trace file receives
	    // everything.
	    aLog.setEffectiveSeverity(Severity.INFO);
	    ((LogController) LOCATION).addLog(aLog);

	    aLog = new FileLog("dev_formalpasswordcheck.trc", new TraceFormatter("%24d %-13l %s: %m"));
	    aLog.setEffectiveSeverity(Severity.ALL);
	    ((LogController) LOCATION).addLog(aLog);
	  }

} // End of class
