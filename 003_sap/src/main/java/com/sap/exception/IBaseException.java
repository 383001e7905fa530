package com.sap.exception;

import com.sap.localization.LocalizableText;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Extends Exception by the ability to localize and format error messages, to
 * store nested exceptions similary as for JDK 1.4 needed, to log the error
 * message and the stack trace with an own Foundation Logger, etc.
 * To provide possible enhancement of this class in the future, an interface has been
 * declared incorporating all the methods from BaseException.
 */
public interface IBaseException {
   /**
    * Initializes the cause of this exception to the specified value.
    * In contrast to uncaught exceptions (those caught by containers),
    * this method has no side-effects, and no result related to logging.
    *
    * @return
    *      the exception
    */
   public Throwable initCause(Throwable cause);

   /**
    * Returns the cause of this exception.
    * @return
    *     	the exception causing this exception or null if the cause
    * 	 	is nonexistent or unknown
	*/
   public Throwable getCause();

   /**
    * Returns the message instance of this exception
    * @return
    *		the message instance of the exception
	*/
   public LocalizableText getLocalizableMessage();

   /**
    * Return a localized message (according to the default locale and the
    * default time zone) for this exception. The message text is
    * generated in the same order as the method changeLocale.
    *
    * @return
    *      a locale-specific message which is based on the message key and
    *      the arguments of the instance or the message set up in the super
    *      class
    */
   public String getLocalizedMessage();

   /**
    * Return a localized message (according to the specified locale and the
    * default time zone) for this exception. The message text is
    * generated in the same order as the method changeLocale.
    *
    * @return
    *      a locale-specific message which is based on the message key and
    *      the arguments of the instance or the message set up in the super
    *      class
    */
   public String getLocalizedMessage(Locale l);

   /**
    * Return a localized message (according to the default locale and the
    * specified time zone) for this exception. The message text is
    * generated in the same order as the method changeLocale.
    *
    * @return
    *      a locale-specific message which is based on the message key and
    *      the arguments of the instance or the message set up in the super
    *      class
    */
   public String getLocalizedMessage(TimeZone z);

   /**
    * Return a localized message (according to the specified locale and time
    * zone) for this exception. The message text is provided or generated in
    * the same order as the method changeLocale(Locale).
    *
    * @return
    *      a locale-specific message which is based on the message key and
    *      the arguments of the instance or the message set up in the super
    *      class
    */
   public String getLocalizedMessage(Locale l, TimeZone z);

   /**
    * This method localizes the values of all the messages of the chained Throwables
    * with the default local and default timezone for the system. In other words,
    * it calles the getLocalizedMessage method of the parent object and returns the result.
    * To that result it adds the value of the message that it gets by calling the recursive
    * getNestedLocalizedString() on the next exception in the chain. The method is
    * recursive and will localize all the exceptions, starting from the last exception in the chain
    * moving forward, thus producing the string, collecting from the end to the beginning.
    * For example it can return something like :
    * "Cannot connect to the instance: Cannot connect to the host: Cannot reach the host name.
    * In other words, if the Exception.cause = productExec2, then it returns productExec1.getLocalizedMessage()+
    * productExec2.getNestedLocalizedMessage(), if the Product called has further nesting(has cause), then
    * all the exception will be added in the return string.
    * @return
    *     						All the messages of the nested exception chain
    */
   public String getNestedLocalizedMessage();

   /**
    * This method localizes the values of all the messages of the chained Throwables
    * with the locale specified as a parameter and default timezone for the system.
    * The method is same as the "String getNestedLocalizedMessage()" method, but with
    * the locale specification.
    * @param l
    *     					Specifies the locale in which the message will be localized
    * @return
    * 			    	All the messages of the nested exception chain
    */
   public String getNestedLocalizedMessage(Locale l);

   /**
    * This method localizes the values of all the messages of the chained Throwables
    * with the timezone specified as a parameter and default locale for the system.
    * The method is same as the "String getNestedLocalizedMessage()" method, but with
    * the timezone specification.
    * @param z
     *  						Specifies the time zone in which the message will be localized
    * @return
    * 				    	All the messages of the nested exception chain
    */
   public String getNestedLocalizedMessage(TimeZone z);

   /**
    * This method localizes the values of all the messages of the chained Throwables
    * with the locale and timezone specified as parameters.
    * The method is same as the "String getNestedLocalizedMessage()" method, but with
    * the locale and timezone specification.
    * @param l
    *     					Specifies the locale in which the message will be localized
    * @param z
     *  					Specifies the time zone in which the message will be localized
    * @return
    * 						All the messages of the nested exception chain
    */
   public String getNestedLocalizedMessage(Locale l, TimeZone z);

   // localize message again
   /**
    * Localizes this exception's message in the default locale and in the time
    * zone of the user's system (local timezone). The easiest way to work with locales
    * is to attach for example a Container with relevant and specific behaviour bounded
    * to it.
    *
    * @return void
    */
   public void finallyLocalize();

   /**
    * Localizes this exception's message by using the specified locale and time
    * zone of the user's system (local timezone). The easiest way to work with locales
    * is to attach a Container with relevant and specific behaviour bounded to it.
    *
    * @param l
    *      the locale which will be used to localize the exception
    * @return void
    */
   public void finallyLocalize(Locale l);

   /**
    * Localizes this exception's message by using the specified time
    * zone and the default language. The easiest way to work with locales
    * is to attach a Container with relevant and specific behaviour bounded to it.
    *
    * @param z
    *      the timezone which will be used to localize the exception
    * @return void
    */
   public void finallyLocalize(TimeZone z);

   /**
    * Localizes this exception's message by using the specified locale
    * and time zone. The easiest way to work with locales
    * is to attach a Container with relevant and specific behaviour bounded to it.
    *
    * @param l
    *      the locale which will be used to localize the exception
    * @param z
    *      the timezone which will be used to localize the exception
    * @return void
    */
    public void finallyLocalize(Locale l, TimeZone z);

   /**
    * Returns the stack trace for this exception.
    *
    * @return
    *      the stack trace of this exception
    */
   public String getSystemStackTraceString();

   /**
    * Returns the localization independent stack trace of this exception or the stack trace
    * of the nested exception(s) if set to the localizable message.
    *
    * @return
    *      the stack trace of this exception
    */
   public String getStackTraceString();

   /**
    * Returns the stack trace of this exception and also the stack traces of all the exceptions
    * chained with it.
    *
    * @return
    *      the stack trace of this exception
    */
   public String getNestedStackTraceString();

   /**
    * The printStackTrace() method, the major life-cycle method of these exceptions,
    * cascades as follows:
    * <li>- printStackTrace() prints the stack trace of the top-exception, and
    * invokes on the nested exception:
    * <li>- nested.printSystemStackTrace(writer), which then prints the nested exception</li>
    * <li>   in the same style: a call to nested.printStackTrace(writer), which
    * invokes on the nested exception:</li>
    * <li>   - writer.nested.printSystemStackTrace(writer), and so on..
    * </li>
    *
    */
   public void printStackTrace();

   /**
    * Prints the localizable stack trace of this exception
    * (message and stack trace) to the specified print stream.
    * You can move all system logging to one file using:
    * <pre>
    * PrintStream sappe = new PrintStream(new FileOutputStream("c:\\yourLogFile.txt"));
    * anException.printStackTrace(sappe);
    * sappe.close();
    * </pre>
    *
    * <p>You could also use the method {@link IBaseException#printStackTrace() printStackTrace()}
    * for only redirecting the output to the console. Note, that it uses the
    * localized messages and the localized stack trace.</p>
    *
    * @param stream the print stream to which the stack trace is to be written
    */
   public void printStackTrace(PrintStream stream);

   /**
    * Prints the localizable stack trace of this exception
    * (message and stack trace) to the specified print writer.
    * You can move all system logging to one file using:
    * <pre>
    * PrintWriter sappe = new PrintWriter(new PrintStream(new FileOutputStream("c:\\yourLogFile.txt"))); // constructor with autoflush
    * anException.printStackTrace(sappe);
    * sappe.close();
    * </pre>
    *
    * <p>You could also use the method {@link IBaseException#printStackTrace() printStackTrace()}
    * for only redirecting the output to the console. Note, that it uses the
    * localized messages and the localized stack trace.</p>
    *
    * <p>You may call this method only <b>once</b> if the print writer is autoflush, because the stack trace output
    * consists of OS-specific newlines, but write is used only for output.
    * If you have to call it several times, use a non-autoflush constructor
    * (also with PrintStream) or call <code>pw.flush()</code> in between method calls.</p>
    *
    * @param writer the print writer to which the stack trace is to be written
    */
   public void printStackTrace(PrintWriter writer);

   /**
	* Sets the location,category and severity for logging the exception properly into certain logging system output.
	* These new values are considered only in the log() method.
	*
	* @param category
	*              	the new category to be set for this message
	* @param severity
	*              	the new severity to be set for this message
	* @param location
	*              	the new location to be set for this message
	*/
   public void setLogSettings(Category category, int severity, Location location);

   /**
	* Logs the error message using the category, severity and location set stored in the exception.
	*/
   public void log();

   /**
    * Stack traces written by the trace and log methods go to this audit category.
    */
   static final Category audit = Category.getCategory("/System/Audit");
   /**
    * English with an empty country code is used whenever no locale, or a null locale, is given.
    */
   static final Locale defaultLocale = new Locale("en", "");
}
