package com.sap.exception;

import com.sap.localization.LocalizableText;
import com.sap.localization.ResourceAccessor;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Checked exception with a localizable message, a cause and log settings. All of this is kept in
 * a {@link BaseExceptionInfo}, to which the methods of {@link IBaseException} are handed on.
 */
public class BaseException extends Exception implements IBaseException {

   /**
    * Fixed so that serialized instances stay readable. info is not transient, so it is part of the
    * serialized form.
    */
   private static final long serialVersionUID = -6404128155236591413L;

   /**
    * Holds message, cause, stack traces and log settings of this exception.
    */
   private BaseExceptionInfo info;

   /**
    * Every constructor must create info, because all the overridden methods below dereference it.
    * The implicit super() never sets Throwable's own cause.
    */
   public BaseException() {
      info = new BaseExceptionInfo(this);
   }

   public BaseException(Throwable cause) {
      info = new BaseExceptionInfo(this, cause);
   }

   public BaseException(Location location, Throwable cause) {
      info = new BaseExceptionInfo(location, this, cause);
   }

   public BaseException(Location location, LocalizableText message, Throwable cause) {
      info = new BaseExceptionInfo(location, message, this, cause);
   }

   public BaseException(Location location, ResourceAccessor msgAccessor, String msgKey, Object[] arguments, Throwable cause) {
      info = new BaseExceptionInfo(location, msgAccessor, msgKey, arguments, this, cause);
   }

   /**
    * Overridden so that the cause is kept in info. Throwable's own cause field stays unset.
    */
   public Throwable initCause(Throwable cause) {
      return info.initCause(cause);
   }

   /**
    * The cause is kept in the info object; Throwable's printStackTrace reaches it through this
    * method.
    */
   public Throwable getCause() {
      return info.getCause();
   }

   public LocalizableText getLocalizableMessage() {
      return info.getLocalizableMessage();
   }

   /**
    * The message is the localized message in the default locale, so toString and the printed
    * stack trace show the text of the localizable message.
    */
   public String getMessage() {
      return getLocalizedMessage();
   }

   public String getLocalizedMessage() {
      return info.getLocalizedMessage();
   }

   /**
    * The overloads without a Locale or TimeZone leave the default to the info object.
    */
   public String getLocalizedMessage(Locale l) {
      return info.getLocalizedMessage(l);
   }

   public String getLocalizedMessage(TimeZone z) {
      return info.getLocalizedMessage(z);
   }

   public String getLocalizedMessage(Locale l, TimeZone z) {
      return info.getLocalizedMessage(l, z);
   }

   public String getNestedLocalizedMessage() {
      return info.getNestedLocalizedMessage();
   }

   public String getNestedLocalizedMessage(Locale l) {
      return info.getNestedLocalizedMessage(l);
   }

   public String getNestedLocalizedMessage(TimeZone z) {
      return info.getNestedLocalizedMessage(z);
   }

   public String getNestedLocalizedMessage(Locale l, TimeZone z) {
      return info.getNestedLocalizedMessage(l, z);
   }

   public void finallyLocalize() {
      info.finallyLocalize();
   }

   public void finallyLocalize(Locale l) {
      info.finallyLocalize(l);
   }

   public void finallyLocalize(TimeZone z) {
      info.finallyLocalize(z);
   }

   public void finallyLocalize(Locale l, TimeZone z) {
      info.finallyLocalize(l, z);
   }

   /**
    * The stack trace as Throwable prints it (including the causes).
    */
   public String getSystemStackTraceString() {
      StringWriter w = new StringWriter();
      PrintWriter pw = new PrintWriter(w);
      // Throwable's printing calls the overridden getMessage and getCause, so this output shows
      // the info message and cause.
      super.printStackTrace(pw);
      pw.flush();
      return w.toString();
   }

   /**
    * Unlike getSystemStackTraceString, this text is built by the info object.
    */
   public String getStackTraceString() {
      return info.getStackTraceString();
   }

   public String getNestedStackTraceString() {
      return info.getNestedStackTraceString();
   }

   /**
    * The settings are handed to the info object, which log() also uses.
    */
   public void setLogSettings(Category category, int severity, Location location) {
      info.setLogSettings(category, severity, location);
   }

   public void log() {
      info.log();
   }
}
