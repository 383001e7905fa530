package com.sap.security.core.tools;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

/**
 * Helper class for performance tracing.
 */
public class PerformanceTracer {

    /**
     * Performance output goes to its own trace location, so it can be switched on separately from
     * the rest of the trace.
     */
    private static String TRACE_LOCATION = "com.sap.security.core.performance"; 
    // attributes
    private static Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    private static String EMPTY_MESSAGE = "NO DETAILED MESSAGE PROVIDED";
    
    // singleton instance
    private static PerformanceTracer mInstance = new PerformanceTracer();
    // the location
    private Location mLocation;
    
    /**
     * Created once when the class loads; the location is looked up only once.
     */
    private PerformanceTracer() {
        // initialize to individual performance trace
        mLocation = Location.getLocation(TRACE_LOCATION);
    }
    
    /**
     * Retrieves the singleton instance
     * @return the singleton instance
     */
    public static PerformanceTracer getInstance() {
        return mInstance;
    }
    /**
     * Flag indicating activity of the trace. To avoid overhead
     * in the caller code a check should be done first to enable
     * (or not) the call if tracing is active or not.
     * 
     * @return {@code true} if tracing has been activated, {@code false}
     * otherwise.
     */
    public boolean isActive() {
        // Debug level also counts as active, so callers guarding with this check still log when
        // only debug is on.
        return mLocation.beInfo() || mLocation.beDebug();
    }
    
    /**
     * Flag indicating if the trace at the caching level has been enabled.
     * 
     * @return {@code true} if tracing has been activated, {@code false}
     * otherwise.
     */
    public boolean isCacheAccessActive() {
        // Cache access tracing is tied to the path severity, a finer level than info or debug.
        return mLocation.bePath();
    }
    /**
     * Retrieves for a character array its string representation.

     * @param charArray the character array
     * @return its string representation
     */
    public static String getStringRepresentation(char[] charArray) {
        if(charArray != null) {
            StringBuffer result = new StringBuffer();
            result.append("size=");
            result.append(charArray.length);
            result.append(" [");
            for(int i = 0; i < charArray.length; i++) {
                result.append("\"");
                result.append(charArray[i]);
                result.append("\"");
                if(i < charArray.length-1) {
                    result.append(",");
                }
            }
            result.append("]");
            return result.toString();
        }
        // A null array is shown the same as an empty one.
        return "size=0 []";
    }
    /**
     * Retrieves for an object array its string representation.

     * @param objArray the object array
     * @return its string representation
     */
    public static String getStringRepresentation(Object[] objArray) {
        if(objArray != null) {
            StringBuffer result = new StringBuffer();
            result.append("size=");
            result.append(objArray.length);
            result.append(" [");
            for(int i = 0; i < objArray.length; i++) {
                result.append("\"");
                // A null element is shown as null.
                result.append(String.valueOf(objArray[i]));
                result.append("\"");
                if(i < objArray.length-1) {
                    result.append(",");
                }
            }
            result.append("]");
            return result.toString();
        }
        return "size=0 []";
    }
    /**
     * Logs a message, with the exception details if given. At debug level
     * the caller path is traced as well.
     * @param message the log message
     * @param args arguments required for log message interpolation
     * @param thr the exception object (trapped or not)
     */
    public void log(String message, Object[] args, Throwable thr) {
        if(args == null) {
            args = EMPTY_OBJECT_ARRAY;
        }
        if(message == null) {
            if(thr == null) {
                message = EMPTY_MESSAGE;
            } 
            else {
                // With no message and a throwable whose message is null, the logged message stays
                // null.
                message = thr.getMessage();
            }
        }
        // The debug branch is checked first, so at debug level the message is logged once with the
        // caller trace and the info branch is skipped.
        if(mLocation.beDebug()) {
            // a trace exception is created to capture the caller path
            Exception traceException = new Exception("NO ERROR: CALLER TRACE EXCEPTION");
            if(thr != null) {
                // Severity 100 is used here for debug and 300 below for info, matching the two
                // branches.
                mLocation.traceThrowableT(Severity.DEBUG, "performanceTrace", message, args, thr);
            }
            else {
                mLocation.debugT("performanceTrace", message, args);
            }
            mLocation.traceThrowableT(Severity.DEBUG, "performanceTrace", "NO ERROR: CALLER TRACE EXCEPTION", EMPTY_OBJECT_ARRAY, traceException);
        }
        else if(mLocation.beInfo()) {
            // no caller path at info level
            if(thr != null) {
                mLocation.traceThrowableT(Severity.INFO, "performanceTrace", message, args, thr);
            }
            else {
                mLocation.infoT("performanceTrace", message, args);
            }
        }
    }
    /**
     * Logs a message.
     * @param message the log message
     * @param args arguments required for log message interpolation
     */
    public void log(String message, Object[] args) {
        log(message, args, null);
    }
    /**
     * Logs an exception.
     * @param thr the exception object (trapped or not)
     */
    public void log(Throwable thr) {
        log(null, null, thr);
    }
}
