package com.sap.security.core.util.imp;

import com.sap.security.core.util.IUMTrace;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.FileLog;
import com.sap.tc.logging.Severity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * Implements methods to trace debug messages.
 * All trace calls are delegated to an external trace implementation
 * which is loaded in init().
 */
public class UMTrace implements IUMTrace {

    private static final String VERSIONSTRING =
          "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/util/imp/UMTrace.java#2 $ "
        + "from "
        + "$DateTime: 2004/03/22 15:49:10 $"
        + " "
        + "($Change: 15082 $)";

    private static final boolean useExTrace = true;

    private static String traceFile = "";
    private static final String FILESEPARATOR = "/";
    private static int internalLogLevel;
    private static int debugExceptionLevel;
    private static PrintStream output = null;

    // Implementation class instantiated in init()
    private final static String EXTERNAL_TRACE_CLASS =
        "com.sap.security.core.util.imp.UMTrace_630";

    private static final String TRACE_FILE_PROPERTY = "ume.trace.trace_file";
    private static final String DEBUG_LEVEL_PROPERTY = "ume.trace.trace_level";
    private static final String USE_INTERNAL_TRACE = "ume.trace.internal_trace";

    private static final int DEFAULT_DEBUG_LEVEL = 2;
    private static final String DEBUG_EXCEPTION_LEVEL =
        "ume.trace.debug_exception_level";
    private static final int DEFAULT_EXCEP_LEVEL = 4;
    private static final int TRACEMAXLINECOUNT = 10000;
    // trace level cache renew time in millis (every 10 seconds)
    private static final int LEVELCACHETIME = 10000;

    private static int tracelinecount = 0;

    private static final String DEFAULT_CATEGORY = "/System/Security/Audit";
    private static final String DEBUGLEVEL_PROPERTY = "ume.trace.trace_level";

    //	Logging - LogFileProperties
    private static final String LOG_FILE_PROPERTY = "logFile";
    private static final String DEFAULT_LOG_FILE = "sapum.log";
    private static String logFileName = null;
    private static FileLog logFile = null;
    private static int logLevel;
    private static Category cat;

    //	cached trace level flags of the external tracer; each flag is
    //	renewed once its time stamp has expired
    private boolean _isPath = false;
    private boolean _isDebug = false;
    private boolean _isInfo = false;
    private boolean _isError = false;
    private boolean _isWarning = false;

    private long _debugTimeStamp = 0;
    private long _pathTimeStamp = 0;
    private long _infoTimeStamp = 0;
    private long _warningTimeStamp = 0;
    private long _errorTimeStamp = 0;

    // external trace instance to trace implementations
    private IUMTrace externalTrace = null;
    private static final int USERMANAGEMENT_COMPONENT = 0;

    /**
     * Calls init(String); the component is ignored.
     */
    public void init(String clientClassName, int component) {
        init(clientClassName);
    }

    /**
     * Determines the class name and creates and initializes the external
     * trace instance.
     */
    public void init(String clientClassName) {

        // The class name, version, location, datetime and changelist are taken from the client
        // string before the external tracer is created, so they are set even if loading fails.
        className = getClassName(clientClassName);
        try {
            // The implementation is loaded by name, so a missing or failing class is only printed
            // here and externalTrace stays null; every later trace call would then fail on the
            // null reference.
            Class exTraceClass = Class.forName(EXTERNAL_TRACE_CLASS);
            externalTrace = (IUMTrace) exTraceClass.newInstance();
            externalTrace.init(clientClassName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls init(String); the additional name is ignored.
     */
    public void init(String clientClassName, String additionalName) {
        init(clientClassName);
    }

    private String version = null;
    private String changelist = null;
    private String datetime = null;
    private String location = null;
    private String className = null;

    public String toString() {
        // Requires a successful init(); externalTrace is null otherwise and this throws.
        externalTrace.toString();
        StringBuffer sb = new StringBuffer(externalTrace.toString());
        sb.append("changelist : " + changelist).append("\n");
        sb.append("datetime : " + datetime).append("\n");
        return sb.toString();
    }

    /**
     * This method returns information about the current severity level. The
     * severity level evaluates as debug message severity OR path message
     * severity OR information severity OR warning OR error
     * @return boolean
     */
    public boolean beDebug() {

        // Each level flag is fetched from the external tracer at most once per LEVELCACHETIME
        // (10000 ms); a level change takes up to 10 seconds to show here. The initial time stamp
        // of 0 forces a fetch on the first call.
        if (System.currentTimeMillis() > _debugTimeStamp) {
            _isDebug = externalTrace.beDebug();
            _debugTimeStamp = System.currentTimeMillis() + LEVELCACHETIME;
        }
        return _isDebug;
    }

    /**
     * This method returns information about the current severity level. The
     * severity level evaluates as path message severity OR information severity
     * OR warning OR error
     * @return boolean
     */
    public boolean bePath() {

        // Same 10-second cache as beDebug, with its own time stamp, so each level is refreshed
        // independently.
        if (System.currentTimeMillis() > _pathTimeStamp) {
            _isPath = externalTrace.bePath();
            _pathTimeStamp = System.currentTimeMillis() + LEVELCACHETIME;
        }
        return _isPath;
    }

    /**
     * This method returns information about the current severity level. The
     * severity level evaluates as information severity OR warning OR error
     * @return boolean
     */
    public boolean beInfo() {

        // Cached for 10 seconds like the other level checks.
        if (System.currentTimeMillis() > _infoTimeStamp) {
            _isInfo = externalTrace.beInfo();
            _infoTimeStamp = System.currentTimeMillis() + LEVELCACHETIME;
        }
        return _isInfo;
    }

    /**
     * This method returns information about the current severity level. The
     * severity level eevaluates as warning OR error
     * @return boolean
     */
    public boolean beWarning() {

        // Cached for 10 seconds like the other level checks.
        if (System.currentTimeMillis() > _warningTimeStamp) {
            _isWarning = externalTrace.beWarning();
            _warningTimeStamp = System.currentTimeMillis() + LEVELCACHETIME;
        }
        return _isWarning;
    }

    /**
     * This method returns information about the current severity level. The
     * severity level evaluates as fatal OR error
     * @return boolean
     */
    public boolean beError() {

        // Cached for 10 seconds; errorT and fatalT do not consult this flag and always forward.
        if (System.currentTimeMillis() > _errorTimeStamp) {
            _isError = externalTrace.beError();
            _errorTimeStamp = System.currentTimeMillis() + LEVELCACHETIME;
        }
        return _isError;
    }

    /**
     * @param methodName
     * @param message
     */
    public void debugT(String methodName, String message) {
        // Skips the delegate call entirely while the cached debug flag is false, avoiding message
        // work in the external tracer.
        if (beDebug()) {
            externalTrace.debugT(methodName, message);
        }
    }

    /**
     * @param methodName
     * @param message
     * @param args
     */
    public void debugT(String methodName, String message, Object[] args) {
        if (beDebug()) {
            externalTrace.debugT(methodName, message, args);
        }
    }

    /**
     * @param methodName
     * @param exc
     */
    public void debugT(String methodName, Throwable exc) {
        if (beDebug()) {
            externalTrace.debugT(methodName, exc);
        }
    }

    /**
     * @param methodName
     * @param message
     * @param exc
     */
    public void debugT(String methodName, String message, Throwable exc) {
        if (beDebug()) {
            externalTrace.debugT(methodName, message, exc);
        }
    }

    /**
     * @param methodName
     */
    public void entering(String methodName) {
        // Entering and exiting traces are gated by the path level, not debug.
        if (bePath()) {
            externalTrace.entering(methodName);
        }
    }

    /**
     * @param methodName
     * @param arguments
     */
    public void entering(String methodName, Object[] arguments) {
        if (bePath()) {
            externalTrace.entering(methodName, arguments);
        }
    }

    /**
     * @param methodName
     */
    public void exiting(String methodName) {
        if (bePath()) {
            externalTrace.exiting(methodName);
        }
    }

    /**
     * @param methodName
     * @param result
     */
    public void exiting(String methodName, Object result) {
        if (bePath()) {
            externalTrace.exiting(methodName, result);
        }
    }

    /**
     * @param methodName
     * @param message
     */
    public void infoT(String methodName, String message) {

        if (beInfo()) {
            externalTrace.infoT(methodName, message);
        }
    }

    /**
     * @param methodName
     * @param message
     * @param args
     */
    public void infoT(String methodName, String message, Object[] args) {
        if (beInfo()) {
            externalTrace.infoT(methodName, message, args);
        }
    }

    /**
     * @param methodName
     * @param exc
     */
    public void infoT(String methodName, Throwable exc) {
        if (beInfo()) {
            externalTrace.infoT(methodName, exc);
        }
    }

    /**
     * @param methodName
     * @param message
     * @param exc
     */
    public void infoT(String methodName, String message, Throwable exc) {
        if (beInfo()) {
            externalTrace.infoT(methodName, message, exc);
        }
    }

    /**
     * @param methodName
     * @param message
     */
    public void warningT(String methodName, String message) {

        if (beWarning()) {
            externalTrace.warningT(methodName, message);
        }
    }

    /**
     * @param methodName
     * @param message
     * @param args
     */
    public void warningT(String methodName, String message, Object[] args) {
        if (beWarning()) {
            externalTrace.warningT(methodName, message, args);
        }
    }

    /**
     * @param methodName
     * @param exc
     */
    public void warningT(String methodName, Throwable exc) {
        if (beWarning()) {
            externalTrace.warningT(methodName, exc);
        }
    }

    public void warningT(String methodName, String message, Throwable exc) {
        if (beWarning()) {
            externalTrace.warningT(methodName, message, exc);
        }
    }

    /**
     * @param methodName
     * @param message
     */
    public void errorT(String methodName, String message) {

        // Error messages bypass the level cache and are always handed to the external tracer,
        // which decides what to write.
        externalTrace.errorT(methodName, message);
    }

    /**
     * @param methodName
     * @param message
     * @param args
     */
    public void errorT(String methodName, String message, Object[] args) {
        externalTrace.errorT(methodName, message, args);
    }

    /**
     * @param methodName
     * @param exc
     */
    public void errorT(String methodName, Throwable exc) {
        externalTrace.errorT(methodName, exc);
    }

    /**
     * @param methodName
     * @param message
     * @param exc
     */
    public void errorT(String methodName, String message, Throwable exc) {
        externalTrace.errorT(methodName, message, exc);
    }

    /**
     * @param severity
     * @param methodName
     * @param message
     */
    public void log(int severity, String methodName, String message) {

        // The method name gets a changelist suffix when the internal level is 4 or higher.
        String newMethodName = adjustMethodName(methodName);
        externalTrace.log(severity, newMethodName, message);
    }

    /**
     * @param methodName
     * @param assertion
     * @param message
     */
    public void assertion(String methodName, boolean assertion, String message) {

        String newMethodName = adjustMethodName(methodName);
        externalTrace.assertion(newMethodName, assertion, message);
    }

    /**
     * @param methodName
     * @param message
     */
    public void fatalT(String methodName, String message) {

        // Fatal messages are never filtered here.
        externalTrace.fatalT(methodName, message);
    }

    /**
     * @param methodName
     * @param message
     * @param args
     */
    public void fatalT(String methodName, String message, Object[] args) {

        externalTrace.fatalT(methodName, message, args);
    }

    /**
     * @param methodName
     * @param message
     * @param exc
     */
    public void fatalT(String methodName, String message, Throwable exc) {

        externalTrace.fatalT(methodName, message, exc);
    }

    /**
     * @param methodName
     * @param exc
     */
    public void fatalT(String methodName, Throwable exc) {

        externalTrace.fatalT(methodName, exc);
    }

    /**
     * @return boolean
     */
    private boolean isDebug() {

        // Internal levels run from 0 (fatal) to 5 (debug); a message passes when the configured
        // level is at least its own. For example, level 3 enables info, warning and error but not
        // path or debug.
        if (5 <= internalLogLevel) {
            return true;
        }
        return false;
    }

    /**
     * @return boolean
     */
    private boolean isPath() {

        if (4 <= internalLogLevel) {
            return true;
        }
        return false;
    }

    /**
     * @return boolean
     */
    private boolean isInfo() {

        if (3 <= internalLogLevel) {
            return true;
        }
        return false;
    }

    /**
     * @return boolean
     */
    private boolean isWarning() {

        if (2 <= internalLogLevel) {
            return true;
        }
        return false;
    }

    /**
     * @return boolean
     */
    private boolean isError() {

        if (1 <= internalLogLevel) {
            return true;
        }
        return false;
    }

    private static final String ID_TOKEN = "$Id: ";
    private static final String DATETIME_TOKEN = "$DateTime: ";
    private static final String CHANGELIST_TOKEN = "$Change: ";
    private static final String DATETIME_PREFIX = ": ";
    private static final String DATETIME_POSTFIX = " $";
    private static final String CHANGELIST_PREFIX = ": ";
    private static final String CHANGELIST_POSTFIX = " $";
    private static final String VERSION_PREFIX = "#";
    private static final String VERSION_POSTFIX = " $";
    private static final String LOCATION_PREFIX = ": ";
    private static final String LOCATION_POSTFIX = "#";
    private static final String CLASSNAME_PREFIX = "com/";
    private static final String CLASSNAME_POSTFIX = ".java#";

    /**
     * Returns the class name taken from a version string, or the given
     * string itself if it is not a version string.
     * @param versionString
     */
    private String getClassName(String versionString) {

        // A string containing "$Id: " is treated as a version string and parsed; anything else is
        // used as the class name unchanged.
        int idPos = versionString.indexOf(ID_TOKEN);

        if (idPos != -1) {
            parseVersionString(versionString, idPos);
        } else { // backward compatibility: plain class name
            className = versionString;
        }

        return className;
    }

    private void parseVersionString(String versionString, int idPos) {
        try {
            // The datetime is the text between ": " after "$DateTime" and the next " $". From
            // "$DateTime: 2004/03/22 15:49:10 $" it yields "2004/03/22 15:49:10"; when the token
            // is absent, datetime stays null.
            int datetimePos = versionString.indexOf(DATETIME_TOKEN);
            if (datetimePos != -1) { // non-standard version string: no datetime
                datetime =
                    versionString
                        .substring(
                            versionString.indexOf(DATETIME_PREFIX, datetimePos)
                                + DATETIME_PREFIX.length(),
                            versionString
                                .indexOf(
                                    DATETIME_POSTFIX,
                                    datetimePos + 1));
            }

            // From "($Change: 15082 $)" this yields "15082"; when absent, changelist stays null
            // and adjustMethodName appends "[cl:null]".
            int changelistPos = versionString.indexOf(CHANGELIST_TOKEN);
            if (changelistPos != -1) { // non-standard version string: no changelist
                changelist =
                    versionString
                        .substring(
                            versionString
                                .indexOf(CHANGELIST_PREFIX, changelistPos)
                                + CHANGELIST_PREFIX.length(),
                            versionString.indexOf(
                                CHANGELIST_POSTFIX,
                                changelistPos + 1));
            }

            // The version is the text after "#" up to " $", e.g. "2" from "...UMTrace.java#2 $".
            version =
                versionString.substring(
                    versionString.indexOf(VERSION_PREFIX, idPos)
                        + VERSION_PREFIX.length(),
                    versionString
                        .indexOf(VERSION_POSTFIX, idPos + 1));

            location =
                versionString.substring(
                    versionString.indexOf(LOCATION_PREFIX, idPos)
                        + LOCATION_PREFIX.length(),
                    versionString.indexOf(
                        LOCATION_POSTFIX,
                        idPos + 1));

            // The class name is the path from "com/" up to ".java#", with slashes turned into
            // dots, e.g. "com.sap.security.core.util.imp.UMTrace". The ID must contain both
            // markers, or substring throws.
            className =
                versionString.substring(
                    versionString.indexOf(CLASSNAME_PREFIX, idPos),
                    versionString.indexOf(CLASSNAME_POSTFIX, idPos))
                    .replace(
                    '/',
                    '.');
        } catch (Exception exception) {
            // A malformed version string only prints a trace; any fields parsed before the failure
            // keep their values, and the rest stay as they were.
            exception.printStackTrace();
        }
    }

    /**
     * Diese Methode Datum/Zeit
     * @return String
     */
    private String getDate() {

        StringBuffer b = new StringBuffer();
        Date currentDate = new Date(System.currentTimeMillis());
        b
            .append(
                DateFormat
                    .getDateInstance(DateFormat.SHORT)
                    .format(currentDate)
                + ' ');
        b.append(DateFormat.getTimeInstance().format(currentDate) + ' ');
        return b.toString();
    }

    /**
     * Diese Methode Fehlerart
     * @return String
     */
    private String getSeverityMsg(int level) {

        String msg = null;
        switch (level) {
            case IUMTrace.DEBUG :
                msg = "DEBUG";
                break;
            case IUMTrace.PATH :
                msg = "PATH";
                break;
            case IUMTrace.INFO :
                msg = "INFO";
                break;
            case IUMTrace.WARNING :
                msg = "WARNING";
                break;
            case IUMTrace.ERROR :
                msg = "ERROR";
                break;
            case IUMTrace.FATAL :
                msg = "FATAL";
                break;
            default :
                msg = "ALL";
        }
        return msg;
    }

    // maps a trace level to the logging severity value
    private static int getSeverity(int level) {

        // Trace levels 5 to 0 map to severities 100 to 600 in steps of 100; any other level maps
        // to 500, the same as error.
        switch (level) {
            case IUMTrace.DEBUG :
                return Severity.DEBUG;
            case IUMTrace.PATH :
                return Severity.PATH;
            case IUMTrace.INFO :
                return Severity.INFO;
            case IUMTrace.WARNING :
                return Severity.WARNING;
            case IUMTrace.ERROR :
                return Severity.ERROR;
            case IUMTrace.FATAL :
                return Severity.FATAL;
            default :
                return Severity.ERROR;
        }
    }

    /**
     * @param message
     */
    private synchronized void debug(String message) {
        // Artificial restriction of the trace file
        if (traceFile != null
            && tracelinecount++ > TRACEMAXLINECOUNT) {
            System.err.println("starting new trace file");
            // Creates a new trace file

            try {
                tracelinecount = 0;
                if (output != null && ((output != System.out)))
                    output.close();
                output = null;
                File file = new File(traceFile);
                String date = Long.toString(System.currentTimeMillis());
                StringBuffer sb = new StringBuffer();
                sb.append(traceFile).append("_").append(date);
                File bakfile = new File(sb.toString());
                bakfile.delete();
                file.renameTo(bakfile);
                file.delete();
                // Appends instead of truncating, in case the rename failed and the old file is
                // still present.
                output = new PrintStream(new FileOutputStream(traceFile, true));

            } catch (IOException e) {
                System.err.println(e);
            }

            // Falls back to standard output if the new file could not be opened, so the println
            // below has a target.
            if (output == null)
                output = System.out;
        }

        // If no rotation has happened yet and output was never set, output is still null here.
        output.println(message);
    }

    /**
     * @param message
     * @param messageArgs
     * @param methodName
     * @param severity
     */
    private void debug(
        int severity,
        String methodName,
        String message,
        Object[] messageArgs) {

        // Check the actual severity level
        if (severity <= internalLogLevel) {
            if (message == null) {
                message = "null";
            }
            StringBuffer msgT = new StringBuffer();
            msgT.append(message).append("|");
            msgT.append("arguments = {");
            // Non-null arguments are each followed by a comma, but null entries get no separator.
            // For example, {"a", null, "b"} prints as "a,nullb,". A null array would throw here.
            if (messageArgs.length != 0) {
                for (int i = 0; i < messageArgs.length; i++) {
                    if (messageArgs[i] != null) {
                        msgT.append(messageArgs[i].toString()).append(",");
                    } else {
                        msgT.append("null");
                    }
                }
            } else {
                msgT.append("null");
            }

            msgT.append("}");
            debug(severity, methodName, msgT.toString());
        }
    }

    /**
     * @param messageArgs
     * @param methodName
     * @param severity
     */
    private void debug(int severity, String methodName, Object[] messageArgs) {
        // Check the actual severity level
        if (severity <= internalLogLevel) {

            StringBuffer msgT = new StringBuffer();
            msgT.append("arguments = {");
            if (messageArgs.length != 0) {
                for (int i = 0; i < messageArgs.length; i++) {
                    if (messageArgs[i] != null) {
                        msgT.append(messageArgs[i].toString()).append(",");
                    } else {
                        msgT.append("null");
                    }
                }
            } else {
                msgT.append("null");
            }
            msgT.append("}");
            debug(severity, methodName, msgT.toString());
        }
    }

    /**
     * @param exc
     * @param severity
     */
    private void debug(int severity, Throwable exc) {
        // Check the actual severity level
        if (severity <= internalLogLevel) {
            // Full stack traces are printed only when the severity is within debugExceptionLevel;
            // otherwise only the exception's toString() is printed.
            if (severity <= debugExceptionLevel) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                pw.println("------ [BEGIN] Exception ------");
                exc.printStackTrace(pw);
                pw.println("------ [END] Exception ------");
                // Flushes the PrintWriter's output into the StringWriter before its text is read.
                sw.flush();
                debug(sw.toString());
            } else {
                debug(new StringBuffer("------ Exception: ")
                 .append(exc.toString()).toString());
            }
        }
    }

    /**
     * @param method
     * @param severity
     */
    private void debug(int severity, String method) {
        // Check the actual severity level
        if (severity <= internalLogLevel) {
            StringBuffer msgT = new StringBuffer(getDate());
            msgT.append(" | ").append(getSeverityMsg(severity));
            msgT.append(" | ").append(className);
            msgT.append(".").append(method);
            debug(msgT.toString());
        }
    }

    /**
     * @param message
     * @param method
     * @param severity
     */
    private void debug(int severity, String method, String message) {
        // Check the actual severity level
        if (severity <= internalLogLevel) {
            if (message == null)
                message = "null";
            StringBuffer msgT = new StringBuffer(getDate());
            msgT.append(" | ").append(getSeverityMsg(severity));
            msgT.append(" | ").append(className);
            msgT.append("|").append(method).append(": MSG=\"");
            msgT.append(message).append("\"");
            debug(msgT.toString());
        }
    }

    /**
     * @param method
     * @return String
     */
    private String adjustMethodName(String method) {

        // Throws on a null method name, because a StringBuffer cannot be constructed from null.
        StringBuffer sb = new StringBuffer(method);

        // if severity path is on add changelist
        if (internalLogLevel >= 4) {
            sb.append("[cl:").append(changelist).append("]");
        }

        return sb.toString();
    }

    /**
     * 
     * @param message Sting message to display.
     * @param arguments Optional list of parameter strings to substitute into the text.
     */
    public void logInfoT(String message, Object[] arguments) {

        externalTrace.logInfoT(message, arguments);
    }

    /**
     * @param message User-friendly string describing event.
     * @param arguments Optional list of parameters to be substituted into the string.
     */
    public void logWarningT(String message, Object[] arguments) {

        externalTrace.logWarningT(message, arguments);
    }

    /**
     * 
     * @param message User-friendly string describing event.
     * @param arguments Optional list of parameters to be substituted into the string.
     */
    public void logErrorT(String message, Object[] arguments) {

        externalTrace.logErrorT(message, arguments);
    }

    /**
     * @param message User-friendly string describing event.
     * @param arguments Optional list of parameters to be substituted into the string.
     */
    public void logFatalT(String message, Object[] arguments) {

        externalTrace.logFatalT(message, arguments);
    }

}
