package com.sap.security.core.util;

/**
 * The trace is used to write log and trace entries to a trace file or to the standard output.<br>
 *
 *	The log levels are fatal,error,warning,info,path and debug.
 *	There is no need to format a string parameter in the Log and Trace methods.
 *
 * <b>Example</b>
 * <pre>
 * // use log method:
 * public final static String VERSIONSTRING =
 * 		"$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/util/IUMTrace.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)";
 *
 * IUMTrace  trace = InternalUMFactory.getTrace(VERSIONSTRING);
 *
 * trace.init("$principal$");
 * trace.logInfoT("$name of method$", new Object[] {this});
 *
 * // print a error message, for a fatal exception:
 * trace.errorT("method1", "my message", new NullPointerException("there was a null pointer"));
 *
 * // use assertion method (if debugging is switched on):
 * trace.assertion("method1", !(b instanceof Integer), "my assertion message");
 *
 * </pre>
 *
 */
public interface IUMTrace {

	/**
	 * The level constants run from FATAL = 0 up to DEBUG = 5, one higher per less severe level.
	 */
	public static final int OFFSET = 1;

	public static final int FATAL = 0;

	public static final int ERROR = 1;

	public static final int WARNING = 2;

	public static final int INFO = 3;

	public static final int PATH = 4;

	public static final int DEBUG = 5;

	/**
	 * Callers test these before building costly arguments, as ResourceBean does with bePath before
	 * entering.
	 */
	boolean beDebug();

	boolean bePath();
	
	boolean beInfo();
	
	boolean beWarning();
	
	boolean beError();

	/**
	 * creates a trace entry with the level debug.
	 *
	 * @param methodName		The name of method, where the entry is written
	 * @param message			The message, what happens
	 */
	public void debugT(String methodName, String message);
	/**
	 * creates a trace entry with the level debug, where the method prepare a simple text message
	 * with given text and other *variable numbers* of arguments (e.g. strings or objects)
	 *
	 * @param methodName		The name of method, where the entry is written
	 * @param message			The object or string (message with parameters)
	 * @param arguments			The objects, which should be inserted into message
	 */
	public void debugT(String methodName, String message, Object[] arguments);
	/**
	 * create a trace entry with the level debug, where the method
	 * prepare a error message with a given exception
	 *
	 * @param methodName		The name of method, where you want to write the debugging informations
	 * @param exception			The exception, which will format the String output.
	 */
	public void debugT(String methodName, Throwable exception);
	/**
	 * create a trace entry with the level debug, where the method
	 * prepare a error message with a given exception and a given message
	 *
	 * @param methodName		The name of method, where you want to write the debugging informations
	 * @param message			The object or string (message with parameters)
	 * @param exception			The exception, which will format the String output.
	 */
	public void debugT(String methodName, String message, Throwable exception);

	/**
	 *	Tracks the entrance in a method.
	 *
	 * @param methodName		the method to be tracked
	 */
	public void entering(String methodName);

	/**
	 *	Tracks the entrance in a method.
	 *
	 * @param methodName		the method to be tracked
	 * @param arguments			the arguments for tracking
	 */
	public void entering(String methodName, Object[] arguments);

	/**
	 *	Tracks the end of a function.
	 *
	 * @param methodName		the method to be tracked
	 */
	public void exiting(String methodName);

	/**
	 *	Tracks the end of a function.
	 *
	 * @param methodName		the method to be tracked
	 * @param result			the result of the method for tracking
	 */
	public void exiting(String methodName, Object result);

	/**
	 * creates a trace entry with the level error, where the method
	 * prepare a trace message with a given message text
	 *
	 * @param methodName			The name of the method, where you want to write the debugging informations
	 * @param debugMessage			The name of the debug message text
	 */
	public void errorT(String methodName, String debugMessage);
	/**
	 * creates a trace entry with the level error, where the method
	 * prepare a trace message with a given message text
	 *
	 * @param methodName			The name of the method, where you want to write the debugging informations
	 * @param debugMessage			The name of the debug message text
	 * @param arguments				The arrayList with arguments for substitution of formatter
	 */
	public void errorT(String methodName, String debugMessage, Object[] arguments);
	/**
	 * creates a trace entry with the level error, where the method
	 * prepare a trace message with a given exception
	 *
	 * @param methodName			The name of the method, where you want to write the debugging informations
	 * @param exception				The exception, which will format the String output.
	 */
	public void errorT(String methodName, Throwable exception);
	/**
	 * creates a trace entry with the level error, where the method
	 * prepare a trace message with a given message text and a given exception
	 *
	 * @param methodName			The name of the method, where you want to write the debugging informations
	 * @param debugMessage			The name of the debug message text
	 * @param exception				The exception, which will format the String output.
	 */
	public void errorT(String methodName, String debugMessage, Throwable exception);

	/**
	 * creates a trace entry with the level info.
	 *
	 * @param methodName		The name of the method, where you want to write the informations
	 * @param message			The object or string (message with parameters)
	 */
	public void infoT(String methodName, String message);
	/**
	 * creates a trace entry with the level info, where the method
	 * prepare a simple text message with given text and other variable
	 * numbers of arguments (e.g. strings or objekts)
	 *
	 * @param methodName		The name of the method, where you want to write the informations
	 * @param message			The object or string (message with parameters)
	 * @param arguments			The objects, which should inserted into n, u and s entries of message
	 */
	public void infoT(String methodName, String message, Object[] arguments);
	/**
	 * creates a trace entry with the level info, where the method
	 * prepare a error message with a given exception
	 *
	 * @param methodName	The name of the method, where you want to write the informations
	 * @param exception		The exception, which will format the String output.
	 */
	public void infoT(String methodName, Throwable exception);
	/**
	 * creates a trace entry with the level info, where the method
	 * prepare a error message with a given exception and a given message
	 *
	 * @param methodName	The name of the method, where you want to write the informations
	 * @param message		The object or string (message with parameters)
	 * @param exception		The exception, which will format the String output.
	 */
	public void infoT(String methodName, String message, Throwable exception);


	/**
	 * creates a trace entry with the level warning, where the method
	 * prepare a trace message with a given message text
	 *
	 * @param methodName			The name of the method, where you want to write the debugging informations
	 * @param debugMessage			The name of the debug message text
	 */
	public void warningT(String methodName, String debugMessage);
	/**
	 * creates a trace entry with the level warning, where the method
	 * prepare a trace message with a given message text
	 *
	 * @param methodName			The name of the method, where you want to write the debugging informations
	 * @param debugMessage			The name of the debug message text
	 * @param arguments				The arrayList with arguments for substitution of formatter
	 */
	public void warningT(String methodName, String debugMessage, Object[] arguments);
	/**
	 * creates a trace entry with the level warning, where the method
	 * prepare a trace message with a given exception
	 *
	 * @param methodName			The name of the method, where you want to write the debugging informations
	 * @param exception				The exception, which will format the String output.
	 */
	public void warningT(String methodName, Throwable exception);
	/**
	 * creates a trace entry with the level warning, where the method
	 * prepare a trace message with a given message text and a given exception
	 *
	 * @param methodName			The name of the method, where you want to write the debugging informations
	 * @param debugMessage			The name of the debug message text
	 * @param exception				The exception, which will format the String output.
	 */
	public void warningT(String methodName, String debugMessage, Throwable exception);
	

	/**
	 * level_constants takes one of the level values declared above.
	 */
	public void log(int level_constants, String methodName, String debugMessage);

	/**
	 * The log variants take only an argument array and no message text.
	 */
	public void logInfoT(String methodName, Object[] argsArray);

	public void logWarningT(String methodName, Object[] argsArray);

	public void logErrorT(String methodName, Object[] argsArray);

	public void logFatalT(String methodName, Object[] argsArray);

	/**
	 * if !condition create and write trace and log entry with the level fatal.
	 *
	 * @param methodName		The name of the method, where you want to write the informations
	 * @param condition       	The assertion condition to check.
	 * @param message			The object or string (message with parameters)
	 */
	public void assertion(String methodName, boolean condition, String message);

	/**
	 * creates a trace entry with the level fatal.
	 *
	 * @param methodName		The name of the method, where you want to write the informations
	 * @param message			The object or string (message with parameters)
	 */
	public void fatalT(String methodName, String message);
	/**
	 * same as method fatalT(methodName, message)
	 * but parameters '{<b>n</b>}', '{<b>u</b>}' and '{<b>s</b>}' in message is substituted by arguments Array elements
	 *
	 * @param methodName		the name of the method, where you want to write the informations
	 * @param message			The object or string (message with parameters)
	 * @param arguments			The objects, which should inserted into u and s entries of message
	 */
	public void fatalT(String methodName, String message, Object[] arguments);
	/**
	 * same as method fatalT(methodName, message)
	 * but parameter '{<b>n</b>}' in message is substituted by exception
	 *
	 * @param methodName        the name of the method, where you want to write the informations
	 * @param message           The object or string (message with parameters)
	 * @param exception         the exception
	 */
	public void fatalT(String methodName, String message, Throwable exception);
	/**
	 * creates a trace entry with the level fatal, where the method prepares a error message with a given exception
	 *
	 * @param methodName	the name of the method, where you want to write the informations
	 * @param exception		the exception which will format the string output.
	 */
	public void fatalT(String methodName, Throwable exception);
	
	/**
	* initalize the trace.
	*
	* @param principal        The current user principal that might match to a user entry in the userstore
	* @param module           the module
	*/
	public void init(String principal, int module);

	/**
	* initalize the trace with no further parameters.
	*
	* @param principal        The current user principal that might match to a user entry in the userstore
	*/
	public void init(String principal);

	/**
	* initalize the trace.
	*
	* @param principal        The current user principal that might match to a user entry in the userstore
	* @param configStuff      the configuration for db use
	*/
	public void init(String principal, String configStuff);
}
