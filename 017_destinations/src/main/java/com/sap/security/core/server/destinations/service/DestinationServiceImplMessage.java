/*
 * Defines the message catalogue of the destination service: each public constant pairs a
 * four-digit ID with a text holding numbered placeholders, and each ID has a matching static _log
 * method that fixes severity, subcategory under SYS_SECURITY, and whether the message is logged,
 * traced or both. All those methods funnel into logAndTrace, which writes a non-localized trace
 * entry to the caller's Location and separately asks the message to log itself to the category. A
 * message instance is built from a constant and its arguments through the constructor and can then
 * be handed to a _log method. The static class reference is filled by the first initializer that
 * needs it and reused by the rest, so every constant depends on loadClass succeeding during class
 * initialization.
 */
package com.sap.security.core.server.destinations.service;

import com.sap.security.core.server.util0.IDMessage;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogRecord;
import com.sap.tc.logging.Severity;

public class DestinationServiceImplMessage extends IDMessage
{
  /**
   * Cached Class object for this type; it starts null and is set by whichever static initializer
   * runs first, which is BUNDLE's because it is declared first in the class.
   */
  static Class destinationServiceImplMessageClass;

  /**
   * The bundle name is this class's own fully qualified name; this initializer performs the load
   * and caches the Class, so the message constants below reuse it instead of loading again.
   */
  public static final String BUNDLE = (destinationServiceImplMessageClass == null ? destinationServiceImplMessageClass = loadClass("com.sap.security.core.server.destinations.service.DestinationServiceImplMessage") : destinationServiceImplMessageClass).getName();
  /**
   * Both prefixes hold the same value, which the constructor passes as literals for its two prefix
   * arguments.
   */
  public static final String PREFIX_IN_BUNDLE = "_policy";
  public static final String PREFIX_IN_OUTPUT = "_policy";
  /**
   * Msg3 texts carry placeholders {0} to {2}; for this ID the arguments are destination name, type
   * and error text, in that order.
   */
  public static final Msg3 ID0105_ERROR_STORE_DESTINATION = new Msg3("0105", "An error occurred while storing the destination {0} of type {1}. The error was {2}. (See note 1161197 for additional information)", destinationServiceImplMessageClass == null ? destinationServiceImplMessageClass = loadClass("com.sap.security.core.server.destinations.service.DestinationServiceImplMessage") : destinationServiceImplMessageClass);
  /**
   * The text contains literal newlines, so the configuration report spans three lines in the trace
   * output.
   */
  public static final Msg3 ID0011_CONFIGURATION_INFO = new Msg3("0011", "Destination type: {0} \nStorage class: {1} \nStorage configuration {2} (See note 1161197 for additional information)", destinationServiceImplMessageClass == null ? destinationServiceImplMessageClass = loadClass("com.sap.security.core.server.destinations.service.DestinationServiceImplMessage") : destinationServiceImplMessageClass);
  /**
   * Msg2 texts carry two placeholders, here the destination type followed by the error.
   */
  public static final Msg2 ID0102_ERROR_LISTING_DESTINATIONS = new Msg2("0102", "An error occurred while listing the destinations of type {0}. The error was {1}. (See note 1161197 for additional information)", destinationServiceImplMessageClass == null ? destinationServiceImplMessageClass = loadClass("com.sap.security.core.server.destinations.service.DestinationServiceImplMessage") : destinationServiceImplMessageClass);
  /**
   * Msg1 texts carry a single placeholder, the error text.
   */
  public static final Msg1 ID0200_ERROR_READING_KEYSTORE_VIEWS = new Msg1("0200", "An error occured while reading the keystore views. The error was {0}. (See note 1161197 for additional information)", destinationServiceImplMessageClass == null ? destinationServiceImplMessageClass = loadClass("com.sap.security.core.server.destinations.service.DestinationServiceImplMessage") : destinationServiceImplMessageClass);
  public static final Msg3 ID0100_ERROR_READING_DESTINATION = new Msg3("0100", "An error occurred while reading the destination {0}, type {1}. The error was {2}. (See note 1161197 for additional information)", destinationServiceImplMessageClass == null ? destinationServiceImplMessageClass = loadClass("com.sap.security.core.server.destinations.service.DestinationServiceImplMessage") : destinationServiceImplMessageClass);
  public static final Msg3 ID0101_ERROR_INSTANTIATING_DESTINATION = new Msg3("0101", "An error occurred while creating a new instance for destination {0}, type {1} . The error was {2}. (See note 1161197 for additional information)", destinationServiceImplMessageClass == null ? destinationServiceImplMessageClass = loadClass("com.sap.security.core.server.destinations.service.DestinationServiceImplMessage") : destinationServiceImplMessageClass);
  public static final Msg2 ID0021_STORAGE__ERROR = new Msg2("0021", "Error storing data for destination type {0}. The error was: {1}. (See note 1161197 for additional information)", destinationServiceImplMessageClass == null ? destinationServiceImplMessageClass = loadClass("com.sap.security.core.server.destinations.service.DestinationServiceImplMessage") : destinationServiceImplMessageClass);
  public static final Msg3 ID0030_DESTINATION_IO = new Msg3("0030", "Error during access of destination store of destinations type {0} for destination {1}: {2} (See note 1161197 for additional information)", destinationServiceImplMessageClass == null ? destinationServiceImplMessageClass = loadClass("com.sap.security.core.server.destinations.service.DestinationServiceImplMessage") : destinationServiceImplMessageClass);
  /**
   * Audit texts with IDs 1000 to 1003 take destination name, type and user, and their _log methods
   * route to the destinations/audit subcategory instead of destinations.
   */
  public static final Msg3 ID1000_AUDIT_GET_DESTINATION = new Msg3("1000", "Returned destination {0}, type {1} to user {2}. (See note 1161197 for additional information)", destinationServiceImplMessageClass == null ? destinationServiceImplMessageClass = loadClass("com.sap.security.core.server.destinations.service.DestinationServiceImplMessage") : destinationServiceImplMessageClass);
  public static final Msg3 ID0104_ERROR_UPDATE_DESTINATION = new Msg3("0104", "An error occurred while updating the destination {0} of type {1}. The error was {2}. (See note 1161197 for additional information)", destinationServiceImplMessageClass == null ? destinationServiceImplMessageClass = loadClass("com.sap.security.core.server.destinations.service.DestinationServiceImplMessage") : destinationServiceImplMessageClass);
  public static final Msg1 ID0300_ERROR_READING_SSO2 = new Msg1("0300", "No SSO2 security token available. The error was {0}. (See note 1161197 for additional information)", destinationServiceImplMessageClass == null ? destinationServiceImplMessageClass = loadClass("com.sap.security.core.server.destinations.service.DestinationServiceImplMessage") : destinationServiceImplMessageClass);
  /**
   * Authorization texts 1100 and 1101 take role, policy and principal as their three arguments.
   */
  public static final Msg3 ID1101_AUTHORIZATION_ERROR = new Msg3("1101", "Technical error while executing authorization check for role {0} of security policy {1} for principal {2} (See note 1161197 for additional information)", destinationServiceImplMessageClass == null ? destinationServiceImplMessageClass = loadClass("com.sap.security.core.server.destinations.service.DestinationServiceImplMessage") : destinationServiceImplMessageClass);
  public static final Msg3 ID1100_AUTHORIZATION_FAILED = new Msg3("1100", "Remote access to destination service was denied by security role {0} of security policy {1} for principal {2} (See note 1161197 for additional information)", destinationServiceImplMessageClass == null ? destinationServiceImplMessageClass = loadClass("com.sap.security.core.server.destinations.service.DestinationServiceImplMessage") : destinationServiceImplMessageClass);
  public static final Msg3 ID1003_AUDIT_STORE_DESTINATION = new Msg3("1003", "Stored destination {0}, type {1} to user {2}. (See note 1161197 for additional information)", destinationServiceImplMessageClass == null ? destinationServiceImplMessageClass = loadClass("com.sap.security.core.server.destinations.service.DestinationServiceImplMessage") : destinationServiceImplMessageClass);
  public static final Msg3 ID1001_AUDIT_UPDATE_DESTINATION = new Msg3("1001", "Updated destination {0}, type {1} to user {2}. (See note 1161197 for additional information)", destinationServiceImplMessageClass == null ? destinationServiceImplMessageClass = loadClass("com.sap.security.core.server.destinations.service.DestinationServiceImplMessage") : destinationServiceImplMessageClass);
  public static final Msg3 ID1002_AUDIT_DELETE_DESTINATION = new Msg3("1002", "Deleted destination {0}, type {1} to user {2}. (See note 1161197 for additional information)", destinationServiceImplMessageClass == null ? destinationServiceImplMessageClass = loadClass("com.sap.security.core.server.destinations.service.DestinationServiceImplMessage") : destinationServiceImplMessageClass);
  public static final Msg3 ID0103_ERROR_REMOVE_DESTINATION = new Msg3("0103", "An error occurred while removing the destination {0} of type {1}. The error was {2}. (See note 1161197 for additional information)", destinationServiceImplMessageClass == null ? destinationServiceImplMessageClass = loadClass("com.sap.security.core.server.destinations.service.DestinationServiceImplMessage") : destinationServiceImplMessageClass);
  /**
   * Ping failures use error wording, but the matching _log method writes them at INFO, not
   * WARNING.
   */
  public static final Msg3 ID0400_PING_ERROR = new Msg3("0400", "An error occurred while pinging the destination {0} of type {1}. The error was {2}. (See note 1161197 for additional information)", destinationServiceImplMessageClass == null ? destinationServiceImplMessageClass = loadClass("com.sap.security.core.server.destinations.service.DestinationServiceImplMessage") : destinationServiceImplMessageClass);

  /**
   * Binds a message constant to its arguments and hands the bundle name and both prefixes to
   * IDMessage; the args order must follow the placeholder numbers in the constant's text, e.g.
   * {name, type, error} for ID0105.
   */
  public DestinationServiceImplMessage(IDMessage.BaseMsg baseMsg, Object[] args)
  {
    super(baseMsg, args, BUNDLE, "_policy", "_policy");
  }

  /**
   * Resolves a class by name with the caller's class loader; ClassNotFoundException is rethrown as
   * NoClassDefFoundError, an unchecked Error, so the helper can be called from static field
   * initializers, where a checked exception could not propagate.
   */
  static Class loadClass(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage()); }
  }

  /**
   * Each _log method only fixes severity, subcategory and type before delegating; here WARNING
   * with "log+trace", which matches neither check in logAndTrace, so the message is both traced
   * and logged.
   */
  public static final void ID0105_ERROR_STORE_DESTINATION_log(IDMessage msg,Location location,String sublocation,Exception ex)
  {
    int severity = Severity.WARNING;
    String subcategory = "destinations";
    String type = "log+trace";
    Category category = Category.getCategory(Category.SYS_SECURITY,subcategory);
    logAndTrace(msg,location, sublocation,ex,category,severity,type);
  }

  /**
   * INFO and trace only: the configuration report goes to the location trace and never to the
   * category log.
   */
  public static final void ID0011_CONFIGURATION_INFO_log(IDMessage msg,Location location,String sublocation,Exception ex)
  {
    int severity = Severity.INFO;
    String subcategory = "destinations";
    String type = "trace";
    Category category = Category.getCategory(Category.SYS_SECURITY,subcategory);
    logAndTrace(msg,location, sublocation,ex,category,severity,type);
  }

  /**
   * Same routing as ID0105: a warning that is written to both the trace and the log.
   */
  public static final void ID0102_ERROR_LISTING_DESTINATIONS_log(IDMessage msg,Location location,String sublocation,Exception ex)
  {
    int severity = Severity.WARNING;
    String subcategory = "destinations";
    String type = "log+trace";
    Category category = Category.getCategory(Category.SYS_SECURITY,subcategory);
    logAndTrace(msg,location, sublocation,ex,category,severity,type);
  }

  /**
   * Trace-only warning; if the caller passes a null Location nothing is written at all, since the
   * log path is disabled for this type.
   */
  public static final void ID0200_ERROR_READING_KEYSTORE_VIEWS_log(IDMessage msg,Location location,String sublocation,Exception ex)
  {
    int severity = Severity.WARNING;
    String subcategory = "destinations";
    String type = "trace";
    Category category = Category.getCategory(Category.SYS_SECURITY,subcategory);
    logAndTrace(msg,location, sublocation,ex,category,severity,type);
  }

  /**
   * Trace-only warning, like 0101, 0021 and 0030; when an exception is passed, its stack trace is
   * attached to the trace entry.
   */
  public static final void ID0100_ERROR_READING_DESTINATION_log(IDMessage msg,Location location,String sublocation,Exception ex)
  {
    int severity = Severity.WARNING;
    String subcategory = "destinations";
    String type = "trace";
    Category category = Category.getCategory(Category.SYS_SECURITY,subcategory);
    logAndTrace(msg,location, sublocation,ex,category,severity,type);
  }

  /**
   * Trace-only warning for a failed instance creation; no category log entry is produced.
   */
  public static final void ID0101_ERROR_INSTANTIATING_DESTINATION_log(IDMessage msg,Location location,String sublocation,Exception ex)
  {
    int severity = Severity.WARNING;
    String subcategory = "destinations";
    String type = "trace";
    Category category = Category.getCategory(Category.SYS_SECURITY,subcategory);
    logAndTrace(msg,location, sublocation,ex,category,severity,type);
  }

  /**
   * Trace-only warning for storage errors of a whole destination type.
   */
  public static final void ID0021_STORAGE__ERROR_log(IDMessage msg,Location location,String sublocation,Exception ex)
  {
    int severity = Severity.WARNING;
    String subcategory = "destinations";
    String type = "trace";
    Category category = Category.getCategory(Category.SYS_SECURITY,subcategory);
    logAndTrace(msg,location, sublocation,ex,category,severity,type);
  }

  /**
   * Trace-only warning for store access errors on a single destination.
   */
  public static final void ID0030_DESTINATION_IO_log(IDMessage msg,Location location,String sublocation,Exception ex)
  {
    int severity = Severity.WARNING;
    String subcategory = "destinations";
    String type = "trace";
    Category category = Category.getCategory(Category.SYS_SECURITY,subcategory);
    logAndTrace(msg,location, sublocation,ex,category,severity,type);
  }

  /**
   * Audit entry: INFO to the destinations/audit subcategory, log only, so no trace entry appears
   * even when a Location is given.
   */
  public static final void ID1000_AUDIT_GET_DESTINATION_log(IDMessage msg,Location location,String sublocation,Exception ex)
  {
    int severity = Severity.INFO;
    String subcategory = "destinations/audit";
    String type = "log";
    Category category = Category.getCategory(Category.SYS_SECURITY,subcategory);
    logAndTrace(msg,location, sublocation,ex,category,severity,type);
  }

  /**
   * Warning written to both trace and log, like the store and remove errors.
   */
  public static final void ID0104_ERROR_UPDATE_DESTINATION_log(IDMessage msg,Location location,String sublocation,Exception ex)
  {
    int severity = Severity.WARNING;
    String subcategory = "destinations";
    String type = "log+trace";
    Category category = Category.getCategory(Category.SYS_SECURITY,subcategory);
    logAndTrace(msg,location, sublocation,ex,category,severity,type);
  }

  /**
   * Warning written to both trace and log when no SSO2 token is available.
   */
  public static final void ID0300_ERROR_READING_SSO2_log(IDMessage msg,Location location,String sublocation,Exception ex)
  {
    int severity = Severity.WARNING;
    String subcategory = "destinations";
    String type = "log+trace";
    Category category = Category.getCategory(Category.SYS_SECURITY,subcategory);
    logAndTrace(msg,location, sublocation,ex,category,severity,type);
  }

  /**
   * Log only at WARNING; the ex argument has no effect here, because the trace branch is the only
   * place logAndTrace uses it and that branch is skipped.
   */
  public static final void ID1101_AUTHORIZATION_ERROR_log(IDMessage msg,Location location,String sublocation,Exception ex)
  {
    int severity = Severity.WARNING;
    String subcategory = "destinations";
    String type = "log";
    Category category = Category.getCategory(Category.SYS_SECURITY,subcategory);
    logAndTrace(msg,location, sublocation,ex,category,severity,type);
  }

  /**
   * Log only at WARNING, so a denied remote access reaches the category log but not the trace.
   */
  public static final void ID1100_AUTHORIZATION_FAILED_log(IDMessage msg,Location location,String sublocation,Exception ex)
  {
    int severity = Severity.WARNING;
    String subcategory = "destinations";
    String type = "log";
    Category category = Category.getCategory(Category.SYS_SECURITY,subcategory);
    logAndTrace(msg,location, sublocation,ex,category,severity,type);
  }

  /**
   * Audit entry for stores, routed like ID1000: INFO, audit subcategory, log only.
   */
  public static final void ID1003_AUDIT_STORE_DESTINATION_log(IDMessage msg,Location location,String sublocation,Exception ex)
  {
    int severity = Severity.INFO;
    String subcategory = "destinations/audit";
    String type = "log";
    Category category = Category.getCategory(Category.SYS_SECURITY,subcategory);
    logAndTrace(msg,location, sublocation,ex,category,severity,type);
  }

  /**
   * Audit entry for updates, with the same routing as the other audit IDs.
   */
  public static final void ID1001_AUDIT_UPDATE_DESTINATION_log(IDMessage msg,Location location,String sublocation,Exception ex)
  {
    int severity = Severity.INFO;
    String subcategory = "destinations/audit";
    String type = "log";
    Category category = Category.getCategory(Category.SYS_SECURITY,subcategory);
    logAndTrace(msg,location, sublocation,ex,category,severity,type);
  }

  /**
   * Audit entry for deletes, with the same routing as the other audit IDs.
   */
  public static final void ID1002_AUDIT_DELETE_DESTINATION_log(IDMessage msg,Location location,String sublocation,Exception ex)
  {
    int severity = Severity.INFO;
    String subcategory = "destinations/audit";
    String type = "log";
    Category category = Category.getCategory(Category.SYS_SECURITY,subcategory);
    logAndTrace(msg,location, sublocation,ex,category,severity,type);
  }

  /**
   * Warning written to both trace and log.
   */
  public static final void ID0103_ERROR_REMOVE_DESTINATION_log(IDMessage msg,Location location,String sublocation,Exception ex)
  {
    int severity = Severity.WARNING;
    String subcategory = "destinations";
    String type = "log+trace";
    Category category = Category.getCategory(Category.SYS_SECURITY,subcategory);
    logAndTrace(msg,location, sublocation,ex,category,severity,type);
  }

  /**
   * Ping failures are trace-only at INFO, so they stay out of the category log.
   */
  public static final void ID0400_PING_ERROR_log(IDMessage msg,Location location,String sublocation,Exception ex)
  {
    int severity = Severity.INFO;
    String subcategory = "destinations";
    String type = "trace";
    Category category = Category.getCategory(Category.SYS_SECURITY,subcategory);
    logAndTrace(msg,location, sublocation,ex,category,severity,type);
  }

  /**
   * Shared writer behind all _log methods; type selects the sinks: "log" turns tracing off,
   * "trace" turns logging off, and any other string, such as "log+trace", keeps both on.
   */
  public static final void logAndTrace(IDMessage msg,Location location,String sublocation,Exception ex,Category category,int severity,String type)
  {
    // Both sinks start enabled, so a type string matching neither check writes to both.
    boolean logMsg = true;
    boolean traceMsg = true;
    LogRecord traceRecord = null;
    if("log".equals(type))
      traceMsg = false;

    if("trace".equals(type))
      logMsg = false;

    // Tracing needs both a Location and a message; without them this step is skipped and only the
    // log step can still run.
    if(traceMsg && (location != null) && (msg != null))
    {
      // With an exception, the throwable variant is used for every severity, so the stack trace is
      // recorded alongside the formatted text.
      if (ex != null) {
        traceRecord = location.traceThrowableT(severity, msg.formatNonLocalized(), ex);
      } else {
        // Without an exception, the severity picks the matching Location method through separate
        // checks, each formatting the text without localization; a severity matching none of them
        // produces no trace entry.
        if(severity == Severity.DEBUG)
          traceRecord = location.debugT(msg.formatNonLocalized());

        if(severity == Severity.PATH)
          traceRecord = location.pathT(msg.formatNonLocalized());

        if(severity == Severity.INFO)
          traceRecord = location.infoT(msg.formatNonLocalized());

        if(severity == Severity.WARNING)
          traceRecord = location.warningT(msg.formatNonLocalized());

        if(severity == Severity.ERROR)
          traceRecord = location.errorT(msg.formatNonLocalized());

        if(severity == Severity.FATAL)
          traceRecord = location.fatalT(msg.formatNonLocalized());

      }
    }

    // Logging is delegated to the message itself with category, location and sublocation, and runs
    // whether or not a trace entry was written.
    if (logMsg) {
      msg.log(severity, category, location, sublocation);
    }
  }
}
