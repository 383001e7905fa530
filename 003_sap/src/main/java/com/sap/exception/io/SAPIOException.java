/*
 * Gives an IOException the localizable message, cause, stack traces and log settings of
 * IBaseException by handing each interface method to one BaseExceptionInfo made in the
 * constructor. The constructors never pass a message or cause to IOException, so getMessage and
 * getCause are overridden to read from that object, and toString and printStackTrace then show its
 * text and causes. Every method dereferences info, so any new constructor must set it.
 */
package com.sap.exception.io;

import com.sap.exception.BaseExceptionInfo;
import com.sap.exception.IBaseException;
import com.sap.localization.LocalizableText;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.TimeZone;

/**
 * IOException with the message, cause, stack traces and log settings of
 * {@link com.sap.exception.BaseException}, so it can be thrown where an IOException is declared.
 * All of this is kept in a {@link BaseExceptionInfo}, to which the methods of
 * {@link IBaseException} are handed on.
 */
public class SAPIOException extends IOException implements IBaseException {

   private static final long serialVersionUID = 4130468407387396419L;

   /**
    * Holds message, cause, stack traces and log settings of this exception.
    */
   private BaseExceptionInfo info;

   public SAPIOException(Location location, Throwable cause) {
      info = new BaseExceptionInfo(location, this, cause);
   }

   /**
    * The plain message is taken as already localized.
    */
   public SAPIOException(String message, Throwable cause) {
      // This info constructor is given no cause, so the cause is attached in a second step through
      // the info object.
      info = new BaseExceptionInfo(message, this);
      info.initCause(cause);
   }

   /**
    * Overridden so that a cause set later is stored in info, where getCause reads it, and not in
    * Throwable's own cause field.
    */
   public Throwable initCause(Throwable cause) {
      return info.initCause(cause);
   }

   public Throwable getCause() {
      return info.getCause();
   }

   public LocalizableText getLocalizableMessage() {
      return info.getLocalizableMessage();
   }

   /**
    * Throwable's message field stays null here, so the message is the info object's localized text
    * in the default locale.
    */
   public String getMessage() {
      return getLocalizedMessage();
   }

   public String getLocalizedMessage() {
      return info.getLocalizedMessage();
   }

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
    * super.printStackTrace goes through Throwable's printing, which calls the overridden
    * getLocalizedMessage and getCause, so the text and causes held in info still appear.
    */
   public String getSystemStackTraceString() {
      StringWriter w = new StringWriter();
      PrintWriter pw = new PrintWriter(w);
      super.printStackTrace(pw);
      // Flushing moves any text the PrintWriter still buffers into the StringWriter before it is
      // read.
      pw.flush();
      return w.toString();
   }

   public String getStackTraceString() {
      return info.getStackTraceString();
   }

   public String getNestedStackTraceString() {
      return info.getNestedStackTraceString();
   }

   public void setLogSettings(Category category, int severity, Location location) {
      info.setLogSettings(category, severity, location);
   }

   public void log() {
      info.log();
   }
}
