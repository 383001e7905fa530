package com.sap.security.core.util.imp;

import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.util.IUMTrace;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Configurator;
import com.sap.tc.logging.FileLog;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.PropertiesConfigurator;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.TraceFormatter;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Provides the tracing capability to log messages other than logging into
 * Category log.
 * 
 * The supported debugging features are<br>
 * 1. general messages #com.sap.tc.logging.Location<br>
 * 2. log messages #com.sap.tc.logging.Category<br>
 * 
 * It also handles the exception levels, which decide whether the stack trace
 * of an exception is written.
 */
public class UMTrace_EX implements IUMTrace {

    private static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/util/imp/UMTrace_EX.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)";

    /**
     * Read once at class load. All static settings below come from these properties.
     */
    private static final IUMParameters props             = UMFactory.getProperties();

    private Location       loc;                                // Direct trace

    private Category       cat;                                // Category trace

    private String         className                    = null;

    private static final String DEFAULT_UM_LOCATION       = "com.sap.security.core.usermanagement";
    private static final String DEFAULT_CATEGORY          = "/System/Security/Audit";

    private static final String EXLOG_CONFIG_FILE         = "ume.trace.external_config_file"; // external logging configuration file

    private static final String DEBUGLEVEL_PROPERTY       = "ume.trace.trace_level";          // Parameter in
    // ume
    // Properties-file
    private static final String DEBUG_EXCEPTION_LEVEL_PROPERTY = "ume.trace.debug_exception_level";

    /**
     * Static and shared by all instances, so every init without an external configuration rereads
     * it and overwrites it for everyone.
     */
    private static int debuglevel;
    private static int exception_level             = 1;

    private static String TRACE_FILE_PROPERTY      = "ume.trace.trace_file";           // Parameter in
    // ume
    // Properties-file
    private static String default_trace_file       = "sapum.trace";

    private static String traceFileName            = null;

    private static FileLog traceFile                = null;
    private static String LOG_FILE_PROPERTY        = "logFile";                        // Parameter in
    // ume
    // Properties-file
    private static String default_log_file         = "sapum.log";

    private static String logFileName              = null;
    
    private static FileLog logFile                  = null;

    private static boolean useExConfigFile         = false;

    /**
     * Used by adjustParameters, whose note text hard-codes 10, so the two have to change together.
     */
    private static int MAX_ARGUMENTS_LENGTH        = 10;                               // Length of

    // array of
    // arguments
    // which are
    // printed

    /**
     * This name can be used to distinguish the source of the tracing for
     * location tracing
     */
    private String _additionalName                 = null;

    static {
        // The trace file receives Location output, and the log file receives Category output,
        // which also includes the category name (%c). Both are created at class load, whether or
        // not an external configuration file is used.
        traceFileName = props.get(TRACE_FILE_PROPERTY, default_trace_file);
        traceFile = new FileLog(traceFileName);
        TraceFormatter traceFormatter = new TraceFormatter("%24d %l [%t] %s: %m");
        traceFile.setFormatter(traceFormatter);
        
        logFileName = props.get(LOG_FILE_PROPERTY, default_log_file);
        logFile = new FileLog(logFileName);
        TraceFormatter logFormatter = new TraceFormatter("%24d %l %c [%t] %s: %m");
        logFile.setFormatter(logFormatter);

        // A non-empty external configuration file switches the whole class to that file. The file
        // is applied once here and then reread with the periodicity given by ume.trace.reload_time
        // (default 5).
        String configFile = props.getFile(EXLOG_CONFIG_FILE, null);
        if ((configFile != null) && !configFile.equals("")) {
            useExConfigFile = true;
            Configurator propConfig = new PropertiesConfigurator(new File(configFile));
            propConfig.configure();
            int reloadtime = props.getNumber("ume.trace.reload_time", 5);
            propConfig.setPeriodicity(reloadtime);
        }
        else
            useExConfigFile = false;

        // A bad exception level value is reported on stderr and the default of 1 is kept.
        try {
            exception_level = props.getNumber(DEBUG_EXCEPTION_LEVEL_PROPERTY, exception_level);
        }
        catch (Exception e) {
            System.err.println(e);
        }
    }

    /**
     * Returns a string representation of the object.
     * 
     * @return a string representation of the object.
     * 
     */
    public String toString() {

        // Shows the static settings shared by all instances next to this instance's class name.
        StringBuffer sb = new StringBuffer("Class: UMTrace; ");

        sb.append("className : " + className).append(" \n");
        sb.append("tracefile : " + traceFile).append(" \n");
        sb.append("internal log level : " + debuglevel).append(" \n");
        sb.append("debug exception level : " + exception_level).append(" \n");

        return sb.toString();
    }

    /**
     * Returns whether the severity level is at least Severity.DEBUG.
     * 
     * @return whether the severity level is at least Severity.DEBUG
     */
    public boolean beDebug() {
        // The be* checks ask the Location only, so they reflect the trace severity, not the
        // category severity.
        return loc.beDebug();
    }

    /**
     * Returns whether the severity level is at least Severity.INFO.
     * 
     * @return whether the severity level is at least Severity.INFO
     */
    public boolean beInfo() {
        return loc.beInfo();
    }

    /**
     * Returns whether the severity level is at least Severity.PATH.
     * 
     * @return whether the severity level is at least Severity.PATH
     */
    public boolean bePath() {
        return loc.bePath();
    }

    /**
     * Returns whether the severity level is at least Severity.WARNING.
     * 
     * @return whether the severity level is at least Severity.WARNING
     */
    public boolean beWarning() {
        return loc.beWarning();
    }

    /**
     * Returns whether the severity level is at least Severity.ERROR.
     * 
     * @return whether the severity level is at least Severity.ERROR.
     */
    public boolean beError() {
        return loc.beError();
    }

    /**
     * Traces a debug message.
     * 
     * @param methodName
     *            The name of the method where the message originates
     * @param message
     *            The message to trace
     */
    public void debugT(String methodName, String message) {
        methodName = adjustMessage(methodName);
        // The additional name is prefixed in braces so that several tracers in one class can be
        // told apart, e.g. "{x}method".
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        loc.debugT(methodName, message);
    }

    /**
     * Traces a debug message.
     * 
     * @param methodName
     *            The name of the method where the message originates
     * @param message
     *            The message (may be parameterized) to trace
     * @param args
     *            A list of objects (Strings or Throwables) which are used to
     *            fill the parameters of the message.
     */
    public void debugT(String methodName, String message, Object[] args) {
        methodName = adjustMessage(methodName);
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        String adjustedMessage = adjustParameters(message, args);
        loc.debugT(methodName, adjustedMessage, args);
    }

    /**
     * Traces a debug message.
     * 
     * @param methodName
     *            The name of the method where the exception occurred
     * @param exc
     *            The thrown exception
     */
    public void debugT(String methodName, Throwable exc) {
        // Every Throwable variant follows the same scheme. The exception fills {0}, and its stack
        // trace is added as {1} only when exception_level reaches that severity's threshold. The
        // thresholds are debug 5, info 3, warning 2, error 1 and fatal 0. With the default
        // exception_level of 1, only error and fatal traces carry stack traces.
        methodName = adjustMessage(methodName);
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        methodName = methodName + " Exception : {0} ";
        if (exception_level >= 5) {
            String stackTrace = getStackTrace(exc);
            methodName = methodName + " {1} ";
            loc.debugT(methodName, new Object[]{exc, stackTrace});
        }
        else {
            loc.debugT(methodName, new Object[]{exc});
        }
    }

    /**
     * Traces a debug message.
     * 
     * @param methodName
     *            The name of the method where the exception occurred
     * @param message
     *            The message to trace
     * @param exc
     *            The thrown exception
     */
    public void debugT(String methodName, String message, Throwable exc) {
        methodName = adjustMessage(methodName);
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        message = message + " Exception : {0} ";
        if (exception_level >= 5) {
            String stackTrace = getStackTrace(exc);
            message = message + " {1} ";
            loc.debugT(methodName, message, new Object[]{exc, stackTrace});
        }
        else {
            loc.debugT(methodName, message, new Object[]{exc});
        }
    }

    /**
     * Traces entering of a (debug) method.
     * 
     * @param methodName
     *            The name of the method where the entering occurred.
     */
    public void entering(String methodName) {
        methodName = adjustMessage(methodName);
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        loc.entering(methodName);
    }

    /**
     * Traces entering of a (debug) method.
     * 
     * @param methodName
     *            The name of the method where the entering occurred.
     * @param arguments
     *            The arguments of the method as an object array; these can be
     *            serialized to strings
     */
    public void entering(String methodName, Object[] arguments) {
        methodName = adjustMessage(methodName);
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        loc.entering(methodName, arguments);
    }

    /**
     * Traces exiting of a (debug) method.
     * 
     * @param methodName
     *            The name of the method which is exited
     * @param result
     *            The result object of the method. This can be serialized to a
     *            string
     */
    public void exiting(String methodName, Object result) {
        methodName = adjustMessage(methodName);
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        loc.exiting(methodName, result);
    }

    /**
     * Traces exiting of a (debug) method.
     * 
     * @param methodName
     *            The name of the method which is exited
     */
    public void exiting(String methodName) {
        methodName = adjustMessage(methodName);
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        loc.exiting(methodName);
    }

    /**
     * Traces an informational message.
     * 
     * @param methodName
     *            The name of the method where the message originates
     * @param message
     *            The message to trace
     */
    public void infoT(String methodName, String message) {
        methodName = adjustMessage(methodName);
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        loc.infoT(methodName, message);
    }

    /**
     * Traces an informational message.
     * 
     * @param methodName
     *            The name of the method where the message originates
     * @param message
     *            The message (may be parameterized) to trace
     * @param args
     *            A list of objects (Strings or Throwables) which are used to
     *            fill the parameters of the message
     */
    public void infoT(String methodName, String message, Object[] args) {
        methodName = adjustMessage(methodName);
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        String adjustedMessage = adjustParameters(message, args);
        loc.infoT(methodName, adjustedMessage, args);
    }

    /**
     * Traces an informational message.
     * 
     * @param methodName
     *            The name of the method where the exception occurred
     * @param exc
     *            The exception to trace
     */
    public void infoT(String methodName, Throwable exc) {
        methodName = adjustMessage(methodName);
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        methodName = methodName + " Exception : {0} ";
        if (exception_level >= 3) {
            String stackTrace = getStackTrace(exc);
            methodName = methodName + " {1} ";
            loc.infoT(methodName, new Object[]{exc, stackTrace});
        }
        else {
            loc.infoT(methodName, new Object[]{exc});
        }
    }

    /**
     * Traces an informational message.
     * 
     * @param methodName
     *            The name of the method where the exception occurred
     * @param message
     *            The message to trace
     * @param exc
     *            The exception to trace
     */
    public void infoT(String methodName, String message, Throwable exc) {
        methodName = adjustMessage(methodName);
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        message = message + " Exception : {0} ";
        if (exception_level >= 3) {
            String stackTrace = getStackTrace(exc);
            message = message + " {1} ";
            loc.infoT(methodName, message, new Object[]{exc, stackTrace});
        }
        else {
            loc.infoT(methodName, message, new Object[]{exc});
        }
    }

    /**
     * Traces a warning message.
     * 
     * @param methodName
     *            The name of the method where the message originates
     * @param message
     *            The message to trace
     */
    public void warningT(String methodName, String message) {
        methodName = adjustMessage(methodName);
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        loc.warningT(methodName, message);
    }

    /**
     * Traces a warning message.
     * 
     * @param methodName
     *            The name of the method where the message originates
     * @param message
     *            The message (may be parameterized) to trace
     * @param args
     *            A list of objects (Strings or Throwables) which are used to
     *            fill the parameters of the message
     */
    public void warningT(String methodName, String message, Object[] args) {
        methodName = adjustMessage(methodName);
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        String adjustedMessage = adjustParameters(message, args);
        loc.warningT(methodName, adjustedMessage, args);
    }

    /**
     * Traces a warning message.
     * 
     * @param methodName
     *            The name of the method where the exception occurred
     * @param exc
     *            The exception to trace
     */
    public void warningT(String methodName, Throwable exc) {
        methodName = adjustMessage(methodName);
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        methodName = methodName + " Exception : {0} ";
        if (exception_level >= 2) {
            String stackTrace = getStackTrace(exc);
            methodName = methodName + " {1} ";
            loc.warningT(methodName, new Object[]{exc, stackTrace});
        }
        else {
            loc.warningT(methodName, new Object[]{exc});
        }
    }

    /**
     * Traces a warning message.
     * 
     * @param methodName
     *            The name of the method where the exception occurred
     * @param message
     *            The message to trace
     * @param exc
     *            The exception to trace
     */
    public void warningT(String methodName, String message, Throwable exc) {
        methodName = adjustMessage(methodName);
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        message = message + " Exception : {0} ";
        if (exception_level >= 2) {
            String stackTrace = getStackTrace(exc);
            message = message + " {1} ";
            loc.warningT(methodName, message, new Object[]{exc, stackTrace});
        }
        else {
            loc.warningT(methodName, message, new Object[]{exc});
        }
    }

    /**
     * Traces an error message.
     * 
     * @param methodName
     *            The name of the method where the message originates
     * @param message
     *            The message to trace
     */
    public void errorT(String methodName, String message) {
        methodName = adjustMessage(methodName);
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        loc.errorT(methodName, message);
    }

    /**
     * Traces an error message.
     * 
     * @param methodName
     *            The name of the method where the message originates
     * @param message
     *            The message (may be parameterized) to trace
     * @param args
     *            A list of objects (Strings or Throwables) which are used to
     *            fill the parameters of the message
     */
    public void errorT(String methodName, String message, Object[] args) {
        methodName = adjustMessage(methodName);
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        String adjustedMessage = adjustParameters(message, args);
        loc.errorT(methodName, adjustedMessage, args);
    }

    /**
     * Traces an error message.
     * 
     * @param methodName
     *            The name of the method where the exception occurred
     * @param exc
     *            The exception to trace
     */
    public void errorT(String methodName, Throwable exc) {
        methodName = adjustMessage(methodName);
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        methodName = methodName + " Exception : {0} ";
        if (exception_level >= 1) {
            String stackTrace = getStackTrace(exc);
            methodName = methodName + " {1} ";
            loc.errorT(methodName, new Object[]{exc, stackTrace});
        }
        else {
            loc.errorT(methodName, new Object[]{exc});
        }
    }

    /**
     * Traces an error message.
     * 
     * @param methodName
     *            The name of the method where the exception occurred
     * @param message
     *            The message to trace
     * @param exc
     *            The exception to trace
     */
    public void errorT(String methodName, String message, Throwable exc) {
        methodName = adjustMessage(methodName);
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        message = message + " Exception : {0} ";
        if (exception_level >= 1) {
            String stackTrace = getStackTrace(exc);
            message = message + " {1} ";
            loc.errorT(methodName, message, new Object[]{exc, stackTrace});
        }
        else {
            loc.errorT(methodName, message, new Object[]{exc});
        }
    }

    /**
     * Traces a fatal message.
     * 
     * @param methodName
     *            The name of the method where the message originates
     * @param message
     *            The message to trace
     */
    public void fatalT(String methodName, String message) {
        methodName = adjustMessage(methodName);
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        loc.fatalT(methodName, message);
    }

    /**
     * Traces a fatal message.
     * 
     * @param methodName
     *            The name of the method where the message originates
     * @param message
     *            The message (may be parameterized) to trace
     * @param args
     *            A list of objects (Strings or Throwables) which are used to
     *            fill the parameters of the message
     */
    public void fatalT(String methodName, String message, Object[] args) {
        methodName = adjustMessage(methodName);
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        String adjustedMessage = adjustParameters(message, args);
        loc.fatalT(methodName, adjustedMessage, args);
    }

    /**
     * Traces a fatal message.
     * 
     * @param methodName
     *            The name of the method where the exception occurred
     * @param exc
     *            The exception to trace
     */
    public void fatalT(String methodName, Throwable exc) {
        methodName = adjustMessage(methodName);
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        methodName = methodName + " Exception : {0} ";
        // Fatal traces always include the stack trace unless exception_level is configured below
        // 0.
        if (exception_level >= 0) {
            String stackTrace = getStackTrace(exc);
            methodName = methodName + " {1} ";
            loc.fatalT(methodName, new Object[]{exc, stackTrace});
        }
        else {
            loc.fatalT(methodName, new Object[]{exc});
        }
    }

    /**
     * Traces a fatal message.
     * 
     * @param methodName
     *            The name of the method where the exception occurred
     * @param message
     *            The message to trace
     * @param exc
     *            The exception to trace
     */
    public void fatalT(String methodName, String message, Throwable exc) {
        methodName = adjustMessage(methodName);
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        message = message + " Exception : {0} ";
        if (exception_level >= 0) {
            String stackTrace = getStackTrace(exc);
            message = message + " {1} ";
            loc.fatalT(methodName, message, new Object[]{exc, stackTrace});
        }
        else {
            loc.fatalT(methodName, message, new Object[]{exc});
        }
    }

    /**
     * Unlike the trace methods, this passes methodName through without the additional name or the
     * changelist suffix. Levels follow getSeverity, so an unknown level logs as ERROR.
     */
    public void log(int level, String methodName, String message) {
        int severityLevel = getSeverity(level);
        cat.logT(severityLevel, loc, methodName, message);
    }

    /**
     * Traces a developer assertion.
     * 
     * @param methodName
     *            The name of the method where the assertion is checked
     * @param assertion
     *            The boolean which must be true; if false the message is
     *            traced
     * @param message
     *            The message to trace in case of error
     */
    public void assertion(String methodName, boolean assertion, String message) {
        methodName = adjustMessage(methodName);
        if (_additionalName != null) methodName = "{" + _additionalName + "}" + methodName;
        // The message is traced only when assertion is false.
        loc.assertion(methodName, assertion, message);
    }

    /**
     * Invoke to initialize a UMTrace object <p>
     * ( initializes a UMTrace object )<br>
     * 
     * @param cName
     *            The name of the related class
     * @param component
     *            The related component (not used)
     */
    public void init(String cName, int component) {

        // The component number is ignored, and the additional name is cleared.
        this.init(cName);
    }

    /**
     * This method is added to distinguish between different usages of UMTrace to
     * have different context when used in the same class.
     *  
     */
    public void init(String cName, String additionalName) {
        // The order matters here. getClassName also stores into the className field as a side
        // effect, and adjustClassName then trims anything that still carries ".java".
        cName = getClassName(cName);
        cName = adjustClassName(cName);
        _additionalName = additionalName;
        className = cName;

        // Get the Location Trace for specified class.
        try {
            cat = Category.getCategory(DEFAULT_CATEGORY);

            // Names outside com.sap.security are moved under that tree. For example,
            // "com.sapportals.portal.a.B" becomes the location "com.sap.security.portal.a.B", and
            // any other name is hung below DEFAULT_UM_LOCATION.
            if (className.startsWith("com.sap.security") == false) {
                String tk = "com.sapportals.portal.";
                if (className.startsWith(tk)) {
                    String _mName = "com.sap.security.portal." + className.substring(tk.length());
                    loc = Location.getLocation(_mName);
                } else {
                    loc = Location.getLocation(DEFAULT_UM_LOCATION + "." + cName);
                }
            }
            else {
                loc = Location.getLocation(cName);
            }
        }
        catch (Exception ex) {
            // If the location cannot be obtained, tracing falls back to the default category and
            // location, so loc and cat are set either way.
            String msg = "UMTrace_EX.java:Classname = " + cName
                    + " to get the Location Object is illegal";
            System.err.println(msg);
            System.out.println(msg);
            cat = Category.getCategory(DEFAULT_CATEGORY);
            loc = Location.getLocation(DEFAULT_UM_LOCATION);
        }

        // When an external configuration file is in use, severities and file logs are left
        // entirely to it. Otherwise each init applies trace_level (default 2, i.e. WARNING) to
        // both loc and cat and attaches the shared file logs.
        if (!useExConfigFile) {
            debuglevel = props.getNumber(DEBUGLEVEL_PROPERTY, 2);
            int _lvl = getSeverity(debuglevel);
            loc.setEffectiveSeverity(_lvl);
            cat.setEffectiveSeverity(_lvl);
            if (traceFile != null) loc.addLog(traceFile);
            if (logFile != null) cat.addLog(logFile);
        }
    }

    /**
     * Invoke to initialize a UMTrace object <p>
     * ( initializes a UMTrace object )<br>
     * 
     * @param className
     *            The name of the related class
     */
    public void init(String className) {

        // Clears any previous additional name on this instance.
        init(className, null);
    }

    /**
     * extract out the java file name
     *  
     */
    private String getClassName(String versionString) {
        /**
         * full version string: <version> ::=
         * $Id:<revision><date><time><changelist>:<location> e.g. $Id:
         * //<depot path>/com/.../<Name>.java#<revision> $ from
         * $DateTime: <date> <time> $ ($Change: <changelist> $)
         * <revision> ::= /<name>/<branch>{<revision>}
         * #<changeinlevelnumber> <date> ::=
         * <yyyy>/(<mm>/)(<dd>) <time> ::=
         * (<hh>:)(<mm>:)(<ss>)) <changelist> ::= <changelistnumber>
         * <location> ::= /<name>{/<name>}.java
         */

        final String versionTag = "$Id: ";
        // When the argument contains "$Id: ", it is treated as a version string and parsed.
        // Otherwise it is taken as the class name unchanged.
        int idPos = versionString.indexOf(versionTag);

        if (idPos != -1)
            parseVersionString(versionString, idPos);
        else
            className = versionString;

        return className;
    }

    /**
     * Extracts date/time, changelist, version, location and class name from
     * the version string.
     */
    private void parseVersionString(String versionString, int idPos) {
        final String DATETIME_TOKEN = "$DateTime: ";
        final String CHANGELIST_TOKEN = "$Change: ";

        final String DATETIME_PREFIX = ": ";
        final String DATETIME_POSTFIX = " $";

        final String CHANGELIST_PREFIX = ": ";
        final String CHANGELIST_POSTFIX = " $";

        final String VERSION_PREFIX = "#";
        final String VERSION_POSTFIX = " $";

        final String LOCATION_PREFIX = ": ";
        final String LOCATION_POSTFIX = "#";

        final String CLASSNAME_PREFIX = "com/";
        final String CLASSNAME_POSTFIX = ".java#";

        // A malformed version string makes substring throw. The exception is only printed, so
        // fields assigned before the failure keep their values and later ones stay as they were.
        try {
            int datetimePos = versionString.indexOf(DATETIME_TOKEN);
            // Date/time and changelist are optional and are only extracted when their tokens are
            // present. version, location and className are always attempted.
            if (datetimePos != -1) {
                datetime = versionString.substring(versionString.indexOf(DATETIME_PREFIX,
                        datetimePos) + DATETIME_PREFIX.length(), versionString
                        .indexOf(DATETIME_POSTFIX, datetimePos + 1));
            }

            int changelistPos = versionString.indexOf(CHANGELIST_TOKEN);
            if (changelistPos != -1) {
                changelist = versionString.substring(versionString.indexOf(CHANGELIST_PREFIX,
                        changelistPos) + CHANGELIST_PREFIX.length(), versionString.indexOf(
                        CHANGELIST_POSTFIX, changelistPos + 1));
            }

            // For this class's own VERSIONSTRING, version is the text between "#" and " $", i.e.
            // "1". className is cut from "com/" to ".java#", giving
            // "com.sap.security.core.util.imp.UMTrace_EX".
            version = versionString.substring(versionString.indexOf(VERSION_PREFIX, idPos)
                    + VERSION_PREFIX.length(), versionString.indexOf(VERSION_POSTFIX, idPos + 1));
            location = versionString.substring(versionString.indexOf(LOCATION_PREFIX, idPos)
                    + LOCATION_PREFIX.length(), versionString.indexOf(LOCATION_POSTFIX, idPos + 1));
            className = versionString.substring(versionString.indexOf(CLASSNAME_PREFIX, idPos),
                    versionString.indexOf(CLASSNAME_POSTFIX, idPos)).replace('/', '.');

        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Filled by parseVersionString. changelist is the only one read later, by adjustMessage.
     */
    private String version = null;
    private String changelist = null;
    private String datetime = null;
    private String location = null;

    /**
     * convert debug level to logging level
     * 
     *  
     */
    private static final int getSeverity(int debuglevel) {
        // Any level outside 0 to 5 maps to ERROR.
        int severity = Severity.ERROR;

        switch (debuglevel) {
        case IUMTrace.FATAL:
            return Severity.FATAL;
        case IUMTrace.ERROR:
            return Severity.ERROR;
        case IUMTrace.WARNING:
            return Severity.WARNING;
        case IUMTrace.INFO:
            return Severity.INFO;
        case IUMTrace.PATH:
            return Severity.PATH;
        case IUMTrace.DEBUG:
            return Severity.DEBUG;

        }
        return severity;
    }

    /**
     * Removes the version control decoration from the class name: takes the
     * substring from "com" up to ".java" and replaces '/' by '-'.
     *  
     */
    private String adjustClassName(String className) {
        String _cName = className;

        String startToken = "com";
        String endToken = ".java";

        int index1 = className.indexOf(startToken);
        int index2 = className.indexOf(endToken);

        if ((index1 != -1) && (index2 != -1) && (index1 < index2)) {
            _cName = className.substring(index1, index2);
            _cName = _cName.replace('/', '-');
        }
        return _cName;
    }

    /**
     * This method helps in the case were parameterized tracing is used
     * BUT the string "{" is NOT part of the pattern: placeholders for the
     * arguments (at most MAX_ARGUMENTS_LENGTH) are appended.
     * 
     *  
     */
    private String adjustParameters(String message, Object[] args) {
        String _msg = message;
        if ((null != args) && (_msg.indexOf('{') == -1)) {
            StringBuffer msgSB = new StringBuffer(_msg);
            int length = args.length;
            boolean tooLong = false;
            if (args.length > MAX_ARGUMENTS_LENGTH) {
                length = MAX_ARGUMENTS_LENGTH;
                tooLong = true;
            }

            for (int i = 0; i < length; i++) {
                msgSB.append(" {" + i + "}, ");
            }

            // With more than MAX_ARGUMENTS_LENGTH arguments, only placeholders {0} to {9} are
            // written. The trailing separator stays and a note is appended instead, so the
            // cut-back below never runs.
            if (tooLong) {
                msgSB.append(" Array too large, only the first 10 objects were outputted.");
                return msgSB.toString();
            }

            _msg = msgSB.toString();
            // drop the trailing separator
            int index = _msg.lastIndexOf(',');
            // index - 1 drops the "}" of the last placeholder together with ", ", so the "}" is
            // added back here.
            if (index != -1) _msg = _msg.substring(0, index - 1) + "}";
        }

        return _msg;
    }

    /**
     * The trace is framed by BEGIN/END lines and starts on a new line, so it stands apart from the
     * message text in the log.
     */
    private String getStackTrace(Throwable exc) {

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println();
        pw.println("------ [BEGIN] Exception ------");
        exc.printStackTrace(pw);
        pw.println("------ [END] Exception ------");
        String stacktrace_string = sw.toString();
        sw.flush();
        return stacktrace_string;
    }

    /**
     * Appends the changelist to the given text when the trace level is at
     * least 4 (path).
     *  
     */
    private String adjustMessage(String message) {
        // debuglevel is static and is only set in init when no external configuration file is
        // used. Otherwise it stays 0 and this suffix is never added. At level 4 or above, "m"
        // becomes "m[cl=<changelist>]". If the name given to init was not a version string,
        // changelist is null and the suffix reads "[cl=null]".
        if (debuglevel >= 4) {
            StringBuffer sb = new StringBuffer(message);
            sb.append("[cl=").append(changelist).append("]");
            return sb.toString();
        }
        return message;
    }

    /**
     * Traces an info message.
     * 
     * @param message
     *            the message to log
     * @param arguments
     *            the message's arguments
     */
    public void logInfoT(String message, Object[] arguments) {
        // The logXxxT methods write to the audit category with loc as the source. Like every
        // tracing method, they need init to have run first, since loc and cat are only assigned
        // there.
        cat.infoT(loc, message, arguments);
    }

    /**
     * Traces a warning message.
     * 
     * @param message
     *            the message to log
     * @param arguments
     *            the message's arguments
     */
    public void logWarningT(String message, Object[] arguments) {
        cat.warningT(loc, message, arguments);
    }

    /**
     * Traces an error message.
     * 
     * @param message
     *            the message to log
     * @param arguments
     *            the message's arguments
     */
    public void logErrorT(String message, Object[] arguments) {
        cat.errorT(loc, message, arguments);
    }

    /**
     * Traces a fatal message.
     * 
     * @param message
     *            the message to log
     * @param arguments
     *            the message's arguments
     */
    public void logFatalT(String message, Object[] arguments) {
        cat.fatalT(loc, message, arguments);
    }
}
