/*
 * Defines message constants for failures in destination storage operations (add, get, update,
 * remove, list), secure-storage lookups and configuration-listener registration, plus static
 * helpers that write them. Each constant pairs an ID and a pattern with numbered placeholders with
 * this class. The class name also serves as BUNDLE, the bundle name every EncryptedStorageMessage
 * instance hands to IDMessage. Each ID..._log method fixes WARNING severity, the log+trace type
 * and a security category with subcategory destinations, then delegates to logAndTrace.
 * logAndTrace decides from the type string whether to write a trace entry, a log entry or both.
 */
package com.sap.security.core.server.destinations.io;

import com.sap.security.core.server.util0.IDMessage;
import com.sap.tc.logging.Location;

/**
 * This is a sub class for message localization
 */
public class EncryptedStorageMessage extends IDMessage {

	/**
	 * Cached Class object shared by all static initializers below. It starts null, the first
	 * initializer to run fills it through classForName, and every later one reuses it instead of
	 * loading the class again.
	 */
	static Class encryptedStorageMessageClass;


    /**
     * All eight message constants sit on this one line, and the first of them (ID0005) fills the
     * class cache. The digit in each constant's type matches the number of placeholders in its
     * pattern: Msg4 patterns use {0} to {3}, Msg3 patterns use {0} to {2}, and Msg2 patterns use
     * {0} and {1}. IDs are not in numeric order, so search by ID rather than position.
     */
    public final static Msg4 ID0005_ERROR_ADD = new Msg4("0005", "An exception ({0}) occured while calling the add operation for type {1}, destination {2}. The error was {3}. (See note 1161197 for additional information)", encryptedStorageMessageClass == null ? (encryptedStorageMessageClass = classForName("com.sap.security.core.server.destinations.io.EncryptedStorageMessage")) : encryptedStorageMessageClass);    public final static Msg2 ID0000_SEC_STORAGE_NAMING_EX = new Msg2("0000", "A NamingException occured during lookup of secure storage {0}. The error was {1}. (See note 1161197 for additional information)", encryptedStorageMessageClass == null ? (encryptedStorageMessageClass = classForName("com.sap.security.core.server.destinations.io.EncryptedStorageMessage")) : encryptedStorageMessageClass);    public final static Msg2 ID0001_SEC_STORAGE_REMOTE_EX = new Msg2("0001", "A RemoteException occured during lookup of secure storage {0}. The error was {1}. (See note 1161197 for additional information)", encryptedStorageMessageClass == null ? (encryptedStorageMessageClass = classForName("com.sap.security.core.server.destinations.io.EncryptedStorageMessage")) : encryptedStorageMessageClass);    public final static Msg4 ID0006_ERROR_REMOVE = new Msg4("0006", "An exception ({0}) occured while calling the remove operation for type {1}, destination {2}. The error was {3}. (See note 1161197 for additional information)", encryptedStorageMessageClass == null ? (encryptedStorageMessageClass = classForName("com.sap.security.core.server.destinations.io.EncryptedStorageMessage")) : encryptedStorageMessageClass);    public final static Msg3 ID0100_ERROR_CONFIGURATION_MANAGER = new Msg3("0100", "An exception occured while registering as configuration change listener for {0}. The error was {1} {2}. (See note 1161197 for additional information)", encryptedStorageMessageClass == null ? (encryptedStorageMessageClass = classForName("com.sap.security.core.server.destinations.io.EncryptedStorageMessage")) : encryptedStorageMessageClass);    public final static Msg3 ID0002_ERROR_READING_LIST = new Msg3("0002", "An exception ({0}) occured while calling the list operation for type {1}. The error was {2}. (See note 1161197 for additional information)", encryptedStorageMessageClass == null ? (encryptedStorageMessageClass = classForName("com.sap.security.core.server.destinations.io.EncryptedStorageMessage")) : encryptedStorageMessageClass);    public final static Msg4 ID0004_ERROR_UPDATE = new Msg4("0004", "An exception ({0}) occured while calling the update operation for type {1}, destination {2}. The error was {3}. (See note 1161197 for additional information)", encryptedStorageMessageClass == null ? (encryptedStorageMessageClass = classForName("com.sap.security.core.server.destinations.io.EncryptedStorageMessage")) : encryptedStorageMessageClass);    public final static Msg4 ID0003_ERROR_GET = new Msg4("0003", "An exception ({0}) occured while calling the get operation for type {1}, destination {2}. The error was {3}. (See note 1161197 for additional information)", encryptedStorageMessageClass == null ? (encryptedStorageMessageClass = classForName("com.sap.security.core.server.destinations.io.EncryptedStorageMessage")) : encryptedStorageMessageClass);    
    

    /**
     * Runs after the constants, so the cache is already set and the ternary only guards
     * initialization order; the value is the fully qualified name of this class.
     */
    public static final String BUNDLE = (encryptedStorageMessageClass == null ? (encryptedStorageMessageClass = classForName("com.sap.security.core.server.destinations.io.EncryptedStorageMessage")) : encryptedStorageMessageClass).getName();
    /**
     * Both prefixes are the same string, passed unchanged to IDMessage by the constructor.
     */
    public static final String PREFIX_IN_BUNDLE = "_policy";
    public static final String PREFIX_IN_OUTPUT = "_policy";

    /**
     * Same body as the seven other ..._log methods, and only the name differs. The msg argument is
     * not checked against the constant the name refers to, so any IDMessage passed in is written
     * with these settings.
     */
    public static final void ID0005_ERROR_ADD_log(IDMessage msg, Location location, String sublocation, java.lang.Exception ex) {
        int severity = com.sap.tc.logging.Severity.WARNING;
        String subcategory = "destinations";
        // log+trace matches neither special case in logAndTrace, so both the trace entry and the
        // log entry are written.
        String type = "log+trace";

        // Looks up the destinations subcategory below the system security category on each call
        // rather than caching it.
        com.sap.tc.logging.Category category = com.sap.tc.logging.Category.getCategory(com.sap.tc.logging.Category.SYS_SECURITY, subcategory);

        logAndTrace(msg, location, sublocation, ex, category, severity, type);
    }

    public static final void ID0000_SEC_STORAGE_NAMING_EX_log(IDMessage msg, Location location, String sublocation, java.lang.Exception ex) {
        int severity = com.sap.tc.logging.Severity.WARNING;
        String subcategory = "destinations";
        String type = "log+trace";

        com.sap.tc.logging.Category category = com.sap.tc.logging.Category.getCategory(com.sap.tc.logging.Category.SYS_SECURITY, subcategory);

        logAndTrace(msg, location, sublocation, ex, category, severity, type);
    }

    public static final void ID0001_SEC_STORAGE_REMOTE_EX_log(IDMessage msg, Location location, String sublocation, java.lang.Exception ex) {
        int severity = com.sap.tc.logging.Severity.WARNING;
        String subcategory = "destinations";
        String type = "log+trace";

        com.sap.tc.logging.Category category = com.sap.tc.logging.Category.getCategory(com.sap.tc.logging.Category.SYS_SECURITY, subcategory);

        logAndTrace(msg, location, sublocation, ex, category, severity, type);
    }

    public static final void ID0006_ERROR_REMOVE_log(IDMessage msg, Location location, String sublocation, java.lang.Exception ex) {
        int severity = com.sap.tc.logging.Severity.WARNING;
        String subcategory = "destinations";
        String type = "log+trace";

        com.sap.tc.logging.Category category = com.sap.tc.logging.Category.getCategory(com.sap.tc.logging.Category.SYS_SECURITY, subcategory);

        logAndTrace(msg, location, sublocation, ex, category, severity, type);
    }

    public static final void ID0100_ERROR_CONFIGURATION_MANAGER_log(IDMessage msg, Location location, String sublocation, java.lang.Exception ex) {
        int severity = com.sap.tc.logging.Severity.WARNING;
        String subcategory = "destinations";
        String type = "log+trace";

        com.sap.tc.logging.Category category = com.sap.tc.logging.Category.getCategory(com.sap.tc.logging.Category.SYS_SECURITY, subcategory);

        logAndTrace(msg, location, sublocation, ex, category, severity, type);
    }

    public static final void ID0002_ERROR_READING_LIST_log(IDMessage msg, Location location, String sublocation, java.lang.Exception ex) {
        int severity = com.sap.tc.logging.Severity.WARNING;
        String subcategory = "destinations";
        String type = "log+trace";

        com.sap.tc.logging.Category category = com.sap.tc.logging.Category.getCategory(com.sap.tc.logging.Category.SYS_SECURITY, subcategory);

        logAndTrace(msg, location, sublocation, ex, category, severity, type);
    }

    public static final void ID0004_ERROR_UPDATE_log(IDMessage msg, Location location, String sublocation, java.lang.Exception ex) {
        int severity = com.sap.tc.logging.Severity.WARNING;
        String subcategory = "destinations";
        String type = "log+trace";

        com.sap.tc.logging.Category category = com.sap.tc.logging.Category.getCategory(com.sap.tc.logging.Category.SYS_SECURITY, subcategory);

        logAndTrace(msg, location, sublocation, ex, category, severity, type);
    }

    public static final void ID0003_ERROR_GET_log(IDMessage msg, Location location, String sublocation, java.lang.Exception ex) {
        int severity = com.sap.tc.logging.Severity.WARNING;
        String subcategory = "destinations";
        String type = "log+trace";

        com.sap.tc.logging.Category category = com.sap.tc.logging.Category.getCategory(com.sap.tc.logging.Category.SYS_SECURITY, subcategory);

        logAndTrace(msg, location, sublocation, ex, category, severity, type);
    }

    /**
     * Type log suppresses tracing and type trace suppresses logging; any other string, including
     * log+trace or null, keeps both. Tracing uses the non-localized text of msg, while logging
     * hands the message object itself to msg.log.
     */
    public static final void logAndTrace(IDMessage msg, Location location, String sublocation, java.lang.Exception ex, com.sap.tc.logging.Category category, int severity, String type) {
        boolean logMsg = true;
        boolean traceMsg = true;
        com.sap.tc.logging.LogRecord traceRecord = null;

        if ("log".equals(type)) {
            traceMsg = false;
        }
        if ("trace".equals(type)) {
            logMsg = false;
        }

        if (traceMsg) {
            // Tracing needs both location and msg; without either, only the log step below can
            // run.
            if (location != null && msg != null) {
                if (ex != null) {
                    // With an exception, the severity is passed straight through, so any severity
                    // value reaches the trace along with the throwable.
                    traceRecord = location.traceThrowableT(severity, msg.formatNonLocalized(), ex);
                } else {
                    // Without an exception, the severity picks one of six level-specific calls. A
                    // value matching none of DEBUG, PATH, INFO, WARNING, ERROR or FATAL writes no
                    // trace entry. Example: WARNING from the ..._log methods goes to warningT.
                    if (severity == com.sap.tc.logging.Severity.DEBUG) {
                        traceRecord = location.debugT(msg.formatNonLocalized());
                    }
                    if (severity == com.sap.tc.logging.Severity.PATH) {
                        traceRecord = location.pathT(msg.formatNonLocalized());
                    }
                    if (severity == com.sap.tc.logging.Severity.INFO) {
                        traceRecord = location.infoT(msg.formatNonLocalized());
                    }
                    if (severity == com.sap.tc.logging.Severity.WARNING) {
                        traceRecord = location.warningT(msg.formatNonLocalized());
                    }
                    if (severity == com.sap.tc.logging.Severity.ERROR) {
                        traceRecord = location.errorT(msg.formatNonLocalized());
                    }
                    if (severity == com.sap.tc.logging.Severity.FATAL) {
                        traceRecord = location.fatalT(msg.formatNonLocalized());
                    }
                }
            }
        }
        if (logMsg) {
            msg.log(severity, category, location, sublocation);
        }
    }


    /**
     * Builds a message instance from one of the constants and its argument values, always with
     * BUNDLE and the _policy prefixes.
     */
    public EncryptedStorageMessage(BaseMsg baseMsg, Object[] args) {
        super(baseMsg, args, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT);
    }


	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError, an unchecked Error,
	 * because static field initializers cannot throw checked exceptions.
	 */
	static Class classForName(String className) {
	    try {
	        return Class.forName(className);
	    } catch (ClassNotFoundException e) {
	        throw new NoClassDefFoundError(e.getMessage());
	    } 
	}
}
