/*
 * Defines the catalogue of configuration error messages and routes each one to tracing, logging or
 * both. Each ID constant holds a fixed id and a default text, both tied to this class. The class
 * name also serves as the resource bundle name in BUNDLE. Every per-message _log helper calls
 * logAndTrace with WARNING severity and the security category "destinations". The helpers differ
 * only in the output mode string they pass.
 */
package com.sap.security.core.server.destinations.api;

import com.sap.security.core.server.util0.IDMessage;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogRecord;
import com.sap.tc.logging.Severity;

public class ConfigurationMessage extends IDMessage {

  /**
   * BUNDLE is this class's fully qualified name, so the bundle is looked up under the class name.
   * The Class object is loaded once through loadClass and cached in configurationMessageClass, and
   * every later initializer reuses that cached object.
   */
  public static final String BUNDLE = ConfigurationMessage.configurationMessageClass == null ? (ConfigurationMessage.configurationMessageClass = loadClass("com.sap.security.core.server.destinations.api.ConfigurationMessage")).getName() : ConfigurationMessage.configurationMessageClass.getName();
  /**
   * Both prefixes are "_policy". The constructor passes the literal directly rather than these
   * constants, so editing a constant here does not change what the constructor uses.
   */
  public static final String PREFIX_IN_BUNDLE = "_policy";
  public static final String PREFIX_IN_OUTPUT = "_policy";
  public static final Msg1 ID0000_NO_CONFIG_FILE = new Msg1("0000", "No configuration file {0} found in classpath (See note 1161197 for additional information)", ConfigurationMessage.configurationMessageClass == null ? (ConfigurationMessage.configurationMessageClass = loadClass("com.sap.security.core.server.destinations.api.ConfigurationMessage")) : ConfigurationMessage.configurationMessageClass);
  public static final Msg2 ID0001_ERROR_READING_CONFIG = new Msg2("0001", "Error loading configuration. Exception {0} occured, message was: {2} (See note 1161197 for additional information)", ConfigurationMessage.configurationMessageClass == null ? (ConfigurationMessage.configurationMessageClass = loadClass("com.sap.security.core.server.destinations.api.ConfigurationMessage")) : ConfigurationMessage.configurationMessageClass);
  public static final Msg0 ID0002_NO_KEYSTORE_SERVICE = new Msg0("0002", "Keystore service not availble. (See note 1161197 for additional information)", ConfigurationMessage.configurationMessageClass == null ? (ConfigurationMessage.configurationMessageClass = loadClass("com.sap.security.core.server.destinations.api.ConfigurationMessage")) : ConfigurationMessage.configurationMessageClass);
  public static final Msg1 ID0003_SOCKET_ERROR = new Msg1("0003", "Unable to create socket:{0} (See note 1161197 for additional information)", ConfigurationMessage.configurationMessageClass == null ? (ConfigurationMessage.configurationMessageClass = loadClass("com.sap.security.core.server.destinations.api.ConfigurationMessage")) : ConfigurationMessage.configurationMessageClass);
  public static final Msg1 ID0004_URLCONNECTION_ERROR = new Msg1("0004", "Unable to create URLConnection:{0} (See note 1161197 for additional information)", ConfigurationMessage.configurationMessageClass == null ? (ConfigurationMessage.configurationMessageClass = loadClass("com.sap.security.core.server.destinations.api.ConfigurationMessage")) : ConfigurationMessage.configurationMessageClass);
  public static final Msg0 ID0005_NO_SSO2_TOKEN = new Msg0("0005", "No SSO2 security token found for user (See note 1161197 for additional information)", ConfigurationMessage.configurationMessageClass == null ? (ConfigurationMessage.configurationMessageClass = loadClass("com.sap.security.core.server.destinations.api.ConfigurationMessage")) : ConfigurationMessage.configurationMessageClass);
  public static final Msg1 ID0006_DST_ERROR = new Msg1("0006", "Error while creating destination. Error was {0} (See note 1161197 for additional information)", ConfigurationMessage.configurationMessageClass == null ? (ConfigurationMessage.configurationMessageClass = loadClass("com.sap.security.core.server.destinations.api.ConfigurationMessage")) : ConfigurationMessage.configurationMessageClass);

  /**
   * The ID0000 to ID0002 helpers pass "trace", so logAndTrace clears doLog. These messages reach
   * only the trace location and never the category log.
   */
  public static final void ID0000_NO_CONFIG_FILE_log(IDMessage msg, Location loc, String retCode, Exception exception) {
    logAndTrace(msg, loc, retCode, exception, Category.getCategory(Category.SYS_SECURITY, "destinations"), Severity.WARNING, "trace");
  }

  public static final void ID0001_ERROR_READING_CONFIG_log(IDMessage msg, Location loc, String retCode, Exception exception) {
    logAndTrace(msg, loc, retCode, exception, Category.getCategory(Category.SYS_SECURITY, "destinations"), Severity.WARNING, "trace");
  }

  public static final void ID0002_NO_KEYSTORE_SERVICE_log(IDMessage msg, Location loc, String retCode, Exception exception) {
    logAndTrace(msg, loc, retCode, exception, Category.getCategory(Category.SYS_SECURITY, "destinations"), Severity.WARNING, "trace");
  }

  /**
   * The ID0003 to ID0006 helpers pass "log+trace", which matches neither special string, so both
   * the trace entry and the category log record are written.
   */
  public static final void ID0003_SOCKET_ERROR_log(IDMessage msg, Location loc, String retCode, Exception exception) {
    logAndTrace(msg, loc, retCode, exception, Category.getCategory(Category.SYS_SECURITY, "destinations"), Severity.WARNING, "log+trace");
  }

  public static final void ID0004_URLCONNECTION_ERROR_log(IDMessage msg, Location loc, String retCode, Exception exception) {
    logAndTrace(msg, loc, retCode, exception, Category.getCategory(Category.SYS_SECURITY, "destinations"), Severity.WARNING, "log+trace");
  }

  public static final void ID0005_NO_SSO2_TOKEN_log(IDMessage msg, Location loc, String retCode, Exception exception) {
    logAndTrace(msg, loc, retCode, exception, Category.getCategory(Category.SYS_SECURITY, "destinations"), Severity.WARNING, "log+trace");
  }

  public static final void ID0006_DST_ERROR_log(IDMessage msg, Location loc, String retCode, Exception exception) {
    logAndTrace(msg, loc, retCode, exception, Category.getCategory(Category.SYS_SECURITY, "destinations"), Severity.WARNING, "log+trace");
  }

  /**
   * Hands the base message and its arguments to IDMessage, together with BUNDLE and "_policy" as
   * both the bundle prefix and the output prefix.
   */
  public ConfigurationMessage(BaseMsg baseMessage, Object[] objects) {
    super(baseMessage, objects, BUNDLE, "_policy", "_policy");
  }

  /**
   * Chooses the outputs from logtype: "log" writes only the log, "trace" writes only the trace,
   * and any other value writes both. Example: ID0003_SOCKET_ERROR_log with exception e calls
   * loc.traceThrowableT(WARNING, text, e) and then msg.log(WARNING, cat, loc, retCode).
   */
  public static final void logAndTrace(IDMessage msg, Location loc, String retCode, Exception exception, Category cat, int severity, String logtype) {
    boolean doLog = true;
    boolean doTrace = true;
    LogRecord logRecord = null;
    if("log".equals(logtype))
      doTrace = false; // log only
    if("trace".equals(logtype))
      doLog = false; // trace only
    
    // Tracing is skipped when loc or msg is null. With an exception, the throwable variant is used
    // whatever the severity. Without one, the severity must equal one of the six Severity
    // constants tested below, or nothing is traced.
    if(doTrace && loc != null && msg != null)
      if(exception != null) {
        logRecord = loc.traceThrowableT(severity, msg.formatNonLocalized(), exception);
      } else {
        if(severity == Severity.DEBUG)
          logRecord = loc.debugT(msg.formatNonLocalized());
        if(severity == Severity.PATH)
          logRecord = loc.pathT(msg.formatNonLocalized());
        if(severity == Severity.INFO)
          logRecord = loc.infoT(msg.formatNonLocalized());
        if(severity == Severity.WARNING)
          logRecord = loc.warningT(msg.formatNonLocalized());
        if(severity == Severity.ERROR)
          logRecord = loc.errorT(msg.formatNonLocalized());
        if(severity == Severity.FATAL)
          logRecord = loc.fatalT(msg.formatNonLocalized());
      }
    
    // Logging goes through the message's own log method with the category and return code, and it
    // runs whether or not tracing took place.
    if(doLog)
      msg.log(severity, cat, loc, retCode);
  }
  
  /**
   * This field has no initializer, so the Class stored into it by the earlier static initializers
   * is kept. An explicit initializer here would run after them in textual order and reset it.
   */
  static Class configurationMessageClass;
  /**
   * Wraps ClassNotFoundException in NoClassDefFoundError. Because that is an Error, it propagates
   * directly out of static initialization and the class fails to load.
   */
  static Class loadClass(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException classnotfoundexception) {
      throw new NoClassDefFoundError(classnotfoundexception.getMessage());
    }
  }
}
