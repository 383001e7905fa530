package com.sap.exception;

import com.sap.localization.LocalizableText;
import com.sap.localization.LocalizableTextFormatter;
import com.sap.localization.LocalizationException;
import com.sap.localization.ResourceAccessor;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Combines a throwable (the action) with its cause, a localizable message,
 * the collected stack traces and the settings used to log it.
 */
public class BaseExceptionInfo implements Serializable {

   /**
    * Constructors without a Location never trace automatically, because traceAutomatically returns
    * at once while location is null.
    */
   public BaseExceptionInfo(Throwable action) {
      init(null,action,null);
   }

   public BaseExceptionInfo(Location location, Throwable action) {
      init(null,action,null);
      this.location = location;

      // this call might be slightly expensive
      traceAutomatically();
   }

   public BaseExceptionInfo(Throwable action, Throwable cause) {
      init(null,action,cause);
   }

   public BaseExceptionInfo(Location location, Throwable action, Throwable cause) {
      init(null,action,cause);
      this.location = location;

      // this call might be slightly expensive
      traceAutomatically();
   }

   public BaseExceptionInfo(LocalizableText message, Throwable action) {
      init(message,action,null);
   }

   public BaseExceptionInfo(Location location, LocalizableText message, Throwable action) {
      init(message,action,null);
      this.location = location;

      // this call might be slightly expensive
      traceAutomatically();
   }

   public BaseExceptionInfo(LocalizableText message, Throwable action, Throwable cause) {
      init(message,action,cause);
   }

   public BaseExceptionInfo(Location location, LocalizableText message, Throwable action, Throwable cause) {
      init(message,action,cause);
      this.location = location;

      // this call might be slightly expensive
      traceAutomatically();
   }

   /**
    * Only the constructors that take a Category save original log settings, so restoreLogSettings
    * can return to them; with the other constructors it resets everything to null and 701.
    */
   public BaseExceptionInfo(Category category, int severity, Location location, LocalizableText message, Throwable action, Throwable cause) {
      init(message,action,cause);

      // set log values into local variables
      saveLogSettings(category, severity, location);

      traceAutomatically();
   }

   public BaseExceptionInfo(ResourceAccessor msgBundle, String msgKey, Throwable action) {
      // The (Object[]) cast picks the constructor that takes an arguments array, which would
      // otherwise be ambiguous with the overload taking a cause.
      this(msgBundle,msgKey,(Object[])null,action,null);
   }

   public BaseExceptionInfo(Location location, ResourceAccessor msgBundle, String msgKey, Throwable action) {
      this(msgBundle,msgKey,(Object[])null,action,null);
      // The location is set after the delegated constructor has returned, so the delegate itself
      // does not trace, and the trace happens only once, below.
      this.location = location;

      // this call might be slightly expensive
      traceAutomatically();
   }

   public BaseExceptionInfo(ResourceAccessor msgBundle, String msgKey, Throwable action, Throwable cause) {
      this(msgBundle,msgKey,(Object[])null,action,cause);
   }

   public BaseExceptionInfo(Location location, ResourceAccessor msgBundle, String msgKey, Throwable action, Throwable cause) {
      this(msgBundle,msgKey,(Object[])null,action,cause);
      this.location = location;

      // this call might be slightly expensive
      traceAutomatically();
   }

   public BaseExceptionInfo(ResourceAccessor msgBundle, String msgKey, Object[] arguments, Throwable action) {
      this(msgBundle,msgKey,arguments,action,null);
   }

   public BaseExceptionInfo(Location location, ResourceAccessor msgBundle, String msgKey, Object[] arguments, Throwable action) {
      this(msgBundle,msgKey,arguments,action,null);
      this.location = location;

      // this call might be slightly expensive
      traceAutomatically();
   }

   public BaseExceptionInfo(ResourceAccessor msgBundle, String msgKey, Object[] arguments, Throwable action, Throwable cause) {
      init(new LocalizableTextFormatter(msgBundle,msgKey,arguments),action,cause);
   }

   public BaseExceptionInfo(Location location, ResourceAccessor msgBundle, String msgKey, Object[] arguments, Throwable action, Throwable cause) {
      init(new LocalizableTextFormatter(msgBundle,msgKey,arguments),action,cause);
      this.location = location;

      // this call might be slightly expensive
      traceAutomatically();
   }

   public BaseExceptionInfo(Category category, int severity, Location location, ResourceAccessor msgAccessor, String msgKey, Object[] arguments, Throwable action, Throwable cause) {
      init(new LocalizableTextFormatter(msgAccessor,msgKey,arguments),action,cause);

      // set log values into local variables
      saveLogSettings(category, severity, location);

      traceAutomatically();
   }

   public BaseExceptionInfo(ResourceAccessor msgAccessor, LocalizableText.Msg msgEnum, Throwable action, Throwable cause) {
      init(new LocalizableTextFormatter(msgAccessor,msgEnum),action,cause);
   }

   public BaseExceptionInfo(Location location, ResourceAccessor msgAccessor, LocalizableText.Msg msgEnum, Throwable action, Throwable cause) {
      init(new LocalizableTextFormatter(msgAccessor,msgEnum),action,cause);
      this.location = location;

      // this call might be slightly expensive
      traceAutomatically();
   }

   /**
    * A plain string message is taken as already localized, so getLocalizedMessage returns it
    * unchanged for every locale and time zone.
    */
   public BaseExceptionInfo(String message, Throwable action) {
      init(null,action,null);
      localizedMessage=message;
      isMessageLocalized=true;

      // this call might be slightly expensive
      traceAutomatically();
   }

   /**
    * <p>Store further data within the object after inialization</p>
    *
    * @throws IllegalStateException
    *      - you can only overwrite the self-reference the runt-time,
    *        e.g. a cause which was <code>null</code>
    * @throws IllegalArgumentException
    *      - the <code>cause</code> cannot be oneself
    */
   public Throwable initCause(Throwable cause) {
      // A cause equal to action is the marker for no cause, so the cause can be set only once and
      // only while no cause has been given yet.
      if (this.cause != action)
         throw new IllegalStateException("Can't overwrite cause");
      if (cause == action)
         throw new IllegalArgumentException("Self-causation not permitted");
      // Passing null leaves the cause unset, so initCause can still be called again afterwards.
      if (cause != null) this.cause=cause;
      return action;
   }

   // common initialization for all constructors
   private void init(LocalizableText localizableMessage, Throwable action, Throwable cause) {
      // check arguments
      if (action == null)  throw new IllegalArgumentException("Null-action not permitted");
      // A missing cause is stored as action itself, which is why a real cause may never equal
      // action; otherwise it would be read back as no cause.
      if (cause == action) throw new IllegalArgumentException("Self-causation not permitted");

      // extract the action and the cause argument
      this.action = action;
      // Storing action in place of a null cause lets every check compare cause with action instead
      // of testing for null.
      this.cause = (cause != null) ? cause : action;

      // internalize
      this.localizableMessage = localizableMessage;
   }

   /**
    * Does not print anything.
    *
    * @param stream
    */
   public void printStackTrace(PrintStream stream) {
   }

   /**
    * Does not print anything.
    *
    * @param writer
    */
   public void printStackTrace(PrintWriter writer) {
   }

   /**
    * Does not print anything.
    */
   public void printStackTrace() {
   }

   /**
    * Traces are computed lazily and cached; the cache flag is transient, so after deserialization
    * the next call appends a fresh trace to the stored one.
    */
   public String getStackTraceString() {
      if (IsStackTraceUpToDate == false) updateStackTraceString();
      return actionStackTrace;
   }

   public String getNestedStackTraceString() {
      if (IsStackTraceUpToDate == false) updateStackTraceString();
      StringBuffer sb = new StringBuffer();
      sb.append(actionStackTrace);

      // Log the stack trace of all the nested causes, but only if the JDK is
      // lower than 1.4! We make this check, because JDK 1.4 has already
      // logged the stack trace of all the causes.

      if (!isJDKHigherThan1_3()) {
         // On newer JDKs the action's own trace already contains the causes, so this branch stops
         // them from being printed twice.
         if (getCause() != null && getCause() instanceof IBaseException) {
             sb.append("-------- caused by --------\n");
             sb.append(((IBaseException) getCause()).getNestedStackTraceString());
         }
         else if (getCause() != null) {
             sb.append("-------- caused by --------\n");
             sb.append(this.causeStackTrace);
         }
      }
      return sb.toString();
   }

  /**
    * Extracts and stores the stack trace of the action and, if the cause is
    * not an IBaseException, the stack trace of the cause. Traces stored
    * before are kept and the new ones are appended to them.
    */
   private void updateStackTraceString() {
     // This assumes action implements IBaseException; any other Throwable throws a
     // ClassCastException here.
     String temp= ((IBaseException) action).getSystemStackTraceString();
     // save the stack trace of cause
     if (getCause() != null && !(getCause() instanceof IBaseException)) {
        // After deserialization the old cause trace is kept and the cause is shown again below a
        // separator, using the frames of this action's trace.
        if (this.causeStackTrace != null) {
           StringBuffer sb = new StringBuffer();
           sb.append(this.causeStackTrace).append("-------- predecessor system --------\n");
           // The text from the first newline onward drops the first line of temp, which holds the
           // exception's own message, and keeps only its frames.
           sb.append(getCause().toString()).append(temp.substring(temp.indexOf("\n",0)));
           this.causeStackTrace=sb.toString();
        } else {
           StringWriter w = new StringWriter();
           getCause().printStackTrace(new PrintWriter(w));
           this.causeStackTrace = w.toString();
        }
     }
     // save the stack trace of action
     if (this.actionStackTrace==null) this.actionStackTrace=temp;
     else {
        StringBuffer sb = new StringBuffer();
        sb.append(this.actionStackTrace).append("-------- predecessor system --------\n");
        sb.append(temp);
        this.actionStackTrace=sb.toString();
     }
     IsStackTraceUpToDate = true;
   }

   // we need the cause for automatically logging
   public Throwable getCause() {
      // Translates the action-as-cause marker back to null for callers.
      return (cause!=action) ? cause : null;
   }

   public LocalizableText getLocalizableMessage() {
     return localizableMessage;
   }

   public void finallyLocalize() {
      finallyLocalize(IBaseException.defaultLocale,TimeZone.getDefault());
   }

   public void finallyLocalize(Locale l) {
      finallyLocalize(l,TimeZone.getDefault());
   }

   public void finallyLocalize(TimeZone z) {
      finallyLocalize(IBaseException.defaultLocale,z);
   }

   public void finallyLocalize(Locale l, TimeZone z) {
      // Without a LocalizableText there is nothing to localize, and the cause is not visited
      // either.
      if (localizableMessage==null) return;

      try {
         /* Use the locale argument to localize the message.
          * At first try to use the locale specified in the argument.
          * Otherwise use the default locale IBaseException.defaultLocale.
        */
        if (l==null) localizableMessage.setLocale(IBaseException.defaultLocale);
        else localizableMessage.setLocale(l);

        // Use the time zone argument to localize date/time.
        // Otherwise use the time zone of the user's system (local time zone).
        if (z==null) localizableMessage.setTimeZone(TimeZone.getDefault());
        else localizableMessage.setTimeZone(z);

        localizableMessage.finallyLocalize();

        // Localization walks down the chain of IBaseException causes; a plain Throwable cause ends
        // it.
        if (getCause() != null && getCause() instanceof IBaseException)
         ((IBaseException) getCause()).finallyLocalize(l,z);
      } catch (LocalizationException ex) {
  	    // The failure is only logged, so callers never see a LocalizationException.
  	    classLocation.logT(Severity.ERROR," Localization failed because of a LocalizationException.");
      }
   }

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
   public String getLocalizedMessage() {
      return getLocalizedMessage(IBaseException.defaultLocale,TimeZone.getDefault());
   }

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
   public String getLocalizedMessage(Locale l) {
      return getLocalizedMessage(l,TimeZone.getDefault());
   }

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
   public String getLocalizedMessage(TimeZone z) {
      return getLocalizedMessage(IBaseException.defaultLocale,z);
   }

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
   public String getLocalizedMessage(Locale l, TimeZone z) {
      // A message passed as a plain string overrides every other source, whatever locale or time
      // zone is asked for.
      if (isMessageLocalized) return localizedMessage;
      // first use the message from the localizableTextFormatter, if present
      if (localizableMessage!=null) {
         /* Use the locale argument to localize the message.
          * At first try to use the locale specified in the argument.
          * Otherwise use the default locale IBaseException.defaultLocale.
          */
         // Use the timezone of the argument to localize date/time.
         // Otherwise use the timezone of the user's system (local timezone).
         if (z==null) localizableMessage.setTimeZone(TimeZone.getDefault());
         else localizableMessage.setTimeZone(z);
         if (l==null) localizableMessage.setLocale(IBaseException.defaultLocale);
         else localizableMessage.setLocale(l);

         // The format result is returned directly; on failure the method falls through to the
         // cause's message.
         String message=null;
         try {
            // format the message with the specified locale and time zone
            return localizableMessage.format();
         } catch (LocalizationException e) {
            classLocation.logT(Severity.ERROR," Localization failed because of a LocalizationException.");
         }
      }
      // if the cause is an IBaseException, take its localized message
      if (getCause() != null && getCause() instanceof IBaseException)
         return ((IBaseException) getCause()).getLocalizedMessage(l,z);
      // fallback to the system message
      else if (getCause() != null)
         return getCause().getLocalizedMessage();
         else return null;
   }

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
    *      				All the messages of the nested exception chain
    */
   public String getNestedLocalizedMessage() {
     return getNestedLocalizedMessage(IBaseException.defaultLocale,TimeZone.getDefault());
   }

   /**
    * This method localizes the values of all the messages of the chained Throwables
    * with the locale specified as a parameter and default timezone for the system.
    * The method is same as the "String getNestedLocalizedMessage()" method, but with
    * the locale specification.
    * @param l
     *     				Specifies the locale in which the message will be localized
    * @return
    * 			    	All the messages of the nested exception chain
    */
   public String getNestedLocalizedMessage(Locale l) {
     return getNestedLocalizedMessage(l,TimeZone.getDefault());
   }

   /**
    * This method localizes the values of all the messages of the chained Throwables
    * with the timezone specified as a parameter and default locale for the system.
    * The method is same as the "String getNestedLocalizedMessage()" method, but with
    * the timezone specification.
    * @param z
     *  			Specifies the time zone in which the message will be localized
    * @return
    * 			    	All the messages of the nested exception chain
    */
   public String getNestedLocalizedMessage(TimeZone z) {
      return getNestedLocalizedMessage(IBaseException.defaultLocale,z);
   }

   /**
    * This method localizes the values of all the messages of the chained Throwables
    * with the locale and timezone specified as parameters.
    * The method is same as the "String getNestedLocalizedMessage()" method, but with
    * the locale and timezone specification.
    * @param l
     *     				Specifies the locale in which the message will be localized
    * @param z
     *  			Specifies the time zone in which the message will be localized
    * @return
    * 			    	All the messages of the nested exception chain
    */
   public String getNestedLocalizedMessage(Locale l, TimeZone z) {

      String parentMessage = null;
      // The parent's message is only used when this object has a LocalizableText; a message passed
      // as a plain string is left out of the nested message.
      if (getLocalizableMessage() != null)
         parentMessage=((IBaseException) action).getLocalizedMessage(l,z);
      if (getCause() == null)
         return parentMessage;
      else {
         String msg=null;
         // localize the message of the cause
         if (getCause() instanceof IBaseException)
            msg=((IBaseException) getCause()).getNestedLocalizedMessage(l,z);
         // otherwise use the system's localized message
         else
            msg= getCause().getLocalizedMessage();
         // Messages are joined with ": ", for example "Cannot connect: Host unreachable"; if
         // either part is null, the other is returned alone.
         if (msg!= null && parentMessage!= null) {
            StringBuffer sb = new StringBuffer();
            sb.append(parentMessage).append(": ").append(msg);
            return sb.toString();
         } else if (msg!=null) {
            return msg;
         } else {
            return parentMessage;
         }
      }
   }

   //**************************************************************************************
   //private methods
   //**************************************************************************************

   //overwrite the default handling for serialization
   private synchronized void writeObject(ObjectOutputStream out) throws IOException {
      // Computes the traces before serializing, because the transient flag and the log settings
      // are not written; the receiving side keeps only the stored strings.
      if (IsStackTraceUpToDate == false) updateStackTraceString();
      else IsStackTraceUpToDate = true;
      out.defaultWriteObject();
   }

   /*******************************************************************************
    *  public methods for logging
    ******************************************************************************/

   /**
    * Returns the Category set for this message. This method is used by the log()
    * method. It returns category that is set by the BaseException constructor
    * or using the setLogSettings(Category category, int severity, Location location)
    * method.
    *
    * @return Category
    *      the Category of the message for this exception
    */
   public Category getLogCategory() {
      return category;
   }

   /**
    * Returns the Severity set for this message. This method is used by the log()
    * method. It returns severity that is set by the BaseException constructor
    * or using the setLogSettings(Category category, int severity, Location location)
    * method.
    *
    * @return int
    *      the Severity of the message for this exception
    */
   public int getLogSeverity() {
      return severity;
   }

   /**
    * Returns the Location set for this message. This method is used by the log()
    * method. It returns location that is set by the BaseException constructor
    * or using the setLogSettings(Category category, int severity, Location location)
    * method.
    *
    * @return Location
    *      the Location of the message for this exception
    */
   public Location getLogLocation() {
      return location;
   }

   /**
    * Sets new category, severity and location for logging.
    * These new values are considered only for the log() method.
    *
    * @param category
    *      the new Category to be set for this message
    * @param severity
    *      the new Severity to be set for this message
    * @param location
    *      the new Location to be set for this message
    */
   public void setLogSettings(Category category, int severity, Location location) {
      this.category = category;
      this.severity = severity;
      this.location = location;
   }

   /**
    * Logs the error message using the stored Category, Severity and Location
    * and traces the nested stack trace to the stored Location.
    */
   public void log() {
      if (category!=null) {
         // get the message by calling getLocalizedMessage(), otherwise it
         // returns the description from the Throwable superclass
       	 String message = ((IBaseException) action).getLocalizedMessage(IBaseException.defaultLocale);
       	 // toString never returns null, so the null test that follows always passes.
       	 if (message==null) message=action.toString();
         // log the message only if not null
         if (message!=null) {
            LocalizableText tmp = ((IBaseException) action).getLocalizableMessage();
            // For a formatter, the category's bundle name is swapped while the message is logged
            // and then restored; other messages are logged directly.
            if (tmp instanceof LocalizableTextFormatter) {
               LocalizableTextFormatter aLocalizableTextFormatter = (LocalizableTextFormatter)tmp;
               String bName= category.getResourceBundleName();
               category.setResourceBundleName(aLocalizableTextFormatter.getResourceBundleName());
               category.log(this.severity,this.location,(Object) null, message);
               category.setResourceBundleName(bName);
            }
            else //default exception message logging
               category.log(this.severity,this.location,(Object) null, message);
         }
      }

      // The stack trace is logged to the location even when no category is set.
      if (location!=null) {
         location.logT(severity, IBaseException.audit, "Exception {0}", new Object[]{getNestedStackTraceString()});
  	   }
   }

   /**
    * The difference with the method "void log()" is that this method does not change the
    * current severity, location and category of this exception. The difference with the
    * method "void trace()" is that this method makes the trace information
    * catogory audit too.
    *
    * @return void
    */
   public void trace(int severity, Location location) {
      if (location!=null) {
         location.logT(severity, IBaseException.audit, "Exception {0}", new Object[]{getNestedStackTraceString()});
      }
   }

   public void trace(int severity, Location location, String text) {
      if (location!=null) {
         location.logT(severity, IBaseException.audit, text, "Exception {0}", new Object[]{getNestedStackTraceString()});
      }
   }

   /**
    * Restore the logging information from the constructor parameters.
    */
   public void restoreLogSettings() {
      this.category = originalCategory;
      this.location = originalLocation;
      this.severity = originalSeverity;
   }

   private transient Category category = null;
   private transient Category originalCategory = null;
   /**
    * 701 is the default severity until log settings are given.
    */
   private transient int severity = Severity.NONE;
   private transient int originalSeverity = Severity.NONE;
   private transient Location location = null;
   private transient Location originalLocation = null;

   /**
    * The constructor parameters can contain logging information that will be restored
    * to the log-fields using the restoreLogSettings() method.
    */
   private void saveLogSettings(Category aCategory, int aSeverity, Location aLocation) {
      this.category = aCategory;
      this.severity = aSeverity;
      this.location = aLocation;
      this.originalCategory = this.category;
      this.originalSeverity = this.severity;
      this.originalLocation = this.location;
   }

   private void traceAutomatically() {
     try {
       // Runs only when the location has path tracing enabled, so the cost is paid only then.
       if (location!=null && location.bePath()) {
         // A new Exception records the current call stack, so the trace shows where this info
         // object was built, including this method's own frames.
         Vector exceptionElements = getStackTraceElements(new Exception());
         StringBuffer outMessage = new StringBuffer("");
         if (exceptionElements.size()>0) {
           outMessage.append(": ");
           outMessage.append(getLocalizedMessage());
           outMessage.append("\n");
           while (exceptionElements.size()>0) {
             outMessage.append(((String)exceptionElements.remove(0)).toString());
             outMessage.append("\n");
           }
         }
         String stackTrace=outMessage.toString();
         String cause="";
         StringWriter w = new StringWriter();
         if (getCause() != null) {
           getCause().printStackTrace(new PrintWriter(w));
           //If we are running in JDK Version higher than 1.3 then we already have
           //a "Caused by:" so we do not need to substitute it by "-------- caused by --------"
           if (!isJDKHigherThan1_3()) {
              cause="-------- caused by --------\n"+w.toString();
           } else {
              cause="Caused by: "+w.toString();
           }
           // drop one of two trailing CR LF pairs
           char tmp13 = (char)13;
           char tmp10 = (char)10;
           // Removes one of two trailing CR LF pairs so the logged message does not end in a blank
           // line; a single LF ending is left as it is.
           if ((""+tmp13+tmp10+tmp13+tmp10).equals(cause.substring(cause.length()-4)))
              cause=cause.substring(0,cause.length()-2);
         }
         String message=new StringBuffer().append(stackTrace).append(cause).toString();
         location.logT(Severity.PATH,"Exception {0}",new Object[]{message});
       }
     } catch (Exception ex) {
        StringWriter w = new StringWriter();
        ((Throwable)ex).printStackTrace(new PrintWriter(w));
        //An unexpected exception in traceAutomatically is not delivered to the caller, only printed to the console.
        System.out.println(new StringBuffer("traceAutomatically() fails because of an Exception: ").append(w).toString());
     }
   }

   //Call printStackTrace on the given exception instance
   //and break the resulting string into lines.
   private Vector getStackTraceElements(Exception ex) {
     StringWriter w = new StringWriter();
     ((Throwable)ex).printStackTrace(new PrintWriter(w));
     String stackTrace = w.toString();
     StringReader pipe = new StringReader(stackTrace);
     BufferedReader br = new BufferedReader(pipe);
     // 20 is only the initial capacity; the Vector grows as needed.
     Vector exceptionElements = new Vector(20);
     try {
       String line = br.readLine();
       while (line!=null) {
         exceptionElements.add(line);
         line = br.readLine();
       }
     } catch (Exception ex2) {
       classLocation.logT(Severity.ERROR,new StringBuffer(" IOException while trying to get stack trace elements: ").append(ex2.getMessage()).toString());
     }
     return exceptionElements;
   }

   private boolean isJDKHigherThan1_3() {
     String version=System.getProperty("java.version");
     if(version==null) {
       classLocation.logT(Severity.WARNING,"The java.version property provided by the JDK is null!");
       // A missing version counts as a newer JDK, so cause traces are not added twice.
       return true;
     }
     // versions from Java 9 on no longer start with "1."
     if (!version.startsWith("1.")) {
       // From Java 9 on the version string has no "1." prefix, so parsing the third character
       // would give the wrong answer.
       return true;
     }
     //The output of System.getProperty("java.version"); should be something like 1.3.0 or 1.4.1 or
     // 1.4.2_04, so the third symbol is the minor version digit.
     //If the JDK version is unknown, true is returned, so that
     // the messages are not logged twice.
     try {
       // The third character is the minor digit, for example "1.3.1" gives 3, which is below 4 and
       // so returns false, while "1.4.2_04" gives 4 and returns true.
       if (Integer.parseInt(version.substring(2,3)) < 4)
         return false;
       else return true;
     } catch (NumberFormatException ex) {
       classLocation.logT(Severity.ERROR," NumberFormatException while trying to check if JDK Version is higher than 1.3.");
       // An unparsable version counts as an older JDK, so cause traces are appended by hand.
       return false;
     }
   }

   /*******************************************************************************
    *  private data structures
    ******************************************************************************/

   /* track the chain of exception-objects */
   private Throwable action;
   /**
    * Holds action itself when there is no cause; read it through getCause.
    */
   private Throwable cause;

   /* the stack traces of the action and of its cause */
   private String actionStackTrace;
   private String causeStackTrace;
   /**
    * Transient, so it is false after deserialization and the traces are rebuilt and appended on
    * next use.
    */
   private transient boolean IsStackTraceUpToDate;

   private LocalizableText localizableMessage;

   /* for logging purposes store a localized message using the foundation's domain */
   private boolean isMessageLocalized = false;
   private String localizedMessage=null;

   /**
    * Resolves the class reflectively and caches it in a static field instead of using a class
    * literal; static initialization order matters, since classForName must be usable here.
    */
   private static final Location classLocation= Location.getLocation(BaseExceptionInfo.classBaseExceptionInfo==null?(BaseExceptionInfo.classBaseExceptionInfo=classForName("com.sap.exception.BaseExceptionInfo")):BaseExceptionInfo.classBaseExceptionInfo);

   /*******************************************************************************
    *  serialization
    ******************************************************************************/
   private static final long serialVersionUID = 38151717837638447L;

   /*******************************************************************************
    *  runtime class loading
    ******************************************************************************/
   static Class classForName(String str) {
      try {
         return Class.forName(str);
      } catch (ClassNotFoundException x) {
         // A missing class turns into an Error when the class is first initialized.
         throw new NoClassDefFoundError(x.getMessage());
      }
   }
   static Class classBaseExceptionInfo; // BaseExceptionInfo
}
