// Replacement for the outside logging library, written over java.util.logging.
package com.sap.tc.logging;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Trace controller for a place in the code, named after a package or class
 * ("com.example.Foo"). Locations form a hierarchy by their dotted names; a location writes its errors
 * only until a severity is set for it or a location above it. The methods ending in T take plain text
 * patterns; {0}-style placeholders are filled from the arguments.
 */
public class Location extends LogController {

    private static final Map<String, Location> LOCATIONS = new ConcurrentHashMap<>();

    private Location(String name) {
        super(name, name);
    }

    public static Location getLocation(String name) {
        return LOCATIONS.computeIfAbsent(name == null ? "" : name, Location::new);
    }

    public static Location getLocation(Class<?> clazz) {
        return getLocation(clazz.getName());
    }

    private LogRecord trace(int severity, Category cat, String method, String msg, Object[] args, Throwable t) {
        return write(severity, this, cat, method, null, msg, args, t);
    }

    // ---- generic

    public LogRecord logT(int severity, String msg) {
        return trace(severity, null, null, msg, null, null);
    }

    public LogRecord logT(int severity, String msg, Object[] args) {
        return trace(severity, null, null, msg, args, null);
    }

    public LogRecord logT(int severity, Category cat, String msg, Object[] args) {
        return trace(severity, cat, null, msg, args, null);
    }

    public LogRecord logT(int severity, Category cat, String method, String msg) {
        return trace(severity, cat, method, msg, null, null);
    }

    public LogRecord logT(int severity, Category cat, String method, String msg, Object[] args) {
        return trace(severity, cat, method, msg, args, null);
    }

    /** Writes a message whose text may be a key into the resource bundle set on this location. */
    public LogRecord log(int severity, Category cat, String msg, Object[] args) {
        return write(severity, this, cat, null, msg, null, args, null);
    }

    // ---- debug

    public boolean beDebug(Category cat) {
        return beDebug();
    }

    public LogRecord debugT(String msg) {
        return trace(Severity.DEBUG, null, null, msg, null, null);
    }

    public LogRecord debugT(String msg, Object[] args) {
        return trace(Severity.DEBUG, null, null, msg, args, null);
    }

    public LogRecord debugT(String method, String msg) {
        return trace(Severity.DEBUG, null, method, msg, null, null);
    }

    public LogRecord debugT(String method, String msg, Object[] args) {
        return trace(Severity.DEBUG, null, method, msg, args, null);
    }

    public LogRecord debugT(Category cat, String method, String msg) {
        return trace(Severity.DEBUG, cat, method, msg, null, null);
    }

    public LogRecord debugT(Category cat, String method, String msg, Object[] args) {
        return trace(Severity.DEBUG, cat, method, msg, args, null);
    }

    // ---- path

    public LogRecord pathT(String msg) {
        return trace(Severity.PATH, null, null, msg, null, null);
    }

    public LogRecord pathT(String method, String msg) {
        return trace(Severity.PATH, null, method, msg, null, null);
    }

    // ---- info

    public LogRecord infoT(String msg) {
        return trace(Severity.INFO, null, null, msg, null, null);
    }

    public LogRecord infoT(String msg, Object[] args) {
        return trace(Severity.INFO, null, null, msg, args, null);
    }

    public LogRecord infoT(String method, String msg) {
        return trace(Severity.INFO, null, method, msg, null, null);
    }

    public LogRecord infoT(String method, String msg, Object[] args) {
        return trace(Severity.INFO, null, method, msg, args, null);
    }

    public LogRecord infoT(Category cat, String method, String msg) {
        return trace(Severity.INFO, cat, method, msg, null, null);
    }

    public LogRecord info(Category cat, String msg) {
        return write(Severity.INFO, this, cat, null, msg, null, null, null);
    }

    public LogRecord info(Category cat, Throwable t) {
        return trace(Severity.INFO, cat, null, String.valueOf(t), null, t);
    }

    // ---- warning

    public LogRecord warningT(String msg) {
        return trace(Severity.WARNING, null, null, msg, null, null);
    }

    public LogRecord warningT(String msg, Object[] args) {
        return trace(Severity.WARNING, null, null, msg, args, null);
    }

    public LogRecord warningT(String method, String msg) {
        return trace(Severity.WARNING, null, method, msg, null, null);
    }

    public LogRecord warningT(String method, String msg, Object[] args) {
        return trace(Severity.WARNING, null, method, msg, args, null);
    }

    public LogRecord warningT(Category cat, String method, String msg) {
        return trace(Severity.WARNING, cat, method, msg, null, null);
    }

    public LogRecord warning(Category cat, Throwable t) {
        return trace(Severity.WARNING, cat, null, String.valueOf(t), null, t);
    }

    // ---- error

    public LogRecord errorT(String msg) {
        return trace(Severity.ERROR, null, null, msg, null, null);
    }

    public LogRecord errorT(String msg, Object[] args) {
        return trace(Severity.ERROR, null, null, msg, args, null);
    }

    public LogRecord errorT(String method, String msg) {
        return trace(Severity.ERROR, null, method, msg, null, null);
    }

    public LogRecord errorT(String method, String msg, Object[] args) {
        return trace(Severity.ERROR, null, method, msg, args, null);
    }

    public LogRecord errorT(Category cat, String method, String msg) {
        return trace(Severity.ERROR, cat, method, msg, null, null);
    }

    // ---- fatal

    public LogRecord fatalT(String msg) {
        return trace(Severity.FATAL, null, null, msg, null, null);
    }

    public LogRecord fatalT(String msg, Object[] args) {
        return trace(Severity.FATAL, null, null, msg, args, null);
    }

    public LogRecord fatalT(String method, String msg) {
        return trace(Severity.FATAL, null, method, msg, null, null);
    }

    public LogRecord fatalT(String method, String msg, Object[] args) {
        return trace(Severity.FATAL, null, method, msg, args, null);
    }

    // ---- throwables

    public LogRecord traceThrowableT(int severity, String msg, Throwable t) {
        return trace(severity, null, null, msg, null, t);
    }

    public LogRecord traceThrowableT(int severity, String msg, Object[] args, Throwable t) {
        return trace(severity, null, null, msg, args, t);
    }

    public LogRecord traceThrowableT(int severity, String method, String msg, Throwable t) {
        return trace(severity, null, method, msg, null, t);
    }

    public LogRecord traceThrowableT(int severity, String method, String msg, Object[] args, Throwable t) {
        return trace(severity, null, method, msg, args, t);
    }

    public LogRecord traceThrowableT(int severity, Category cat, String msg, Object[] args, Throwable t) {
        return trace(severity, cat, null, msg, args, t);
    }

    /** Traces a caught throwable as a warning. */
    public LogRecord catching(Throwable t) {
        return trace(Severity.WARNING, null, null, "Caught " + t, null, t);
    }

    public LogRecord catching(String method, Throwable t) {
        return trace(Severity.WARNING, null, method, "Caught " + t, null, t);
    }

    public LogRecord catching(Category cat, Throwable t) {
        return trace(Severity.WARNING, cat, null, "Caught " + t, null, t);
    }

    /** Traces a throwable about to be thrown: a path trace, like entering and exiting. */
    public LogRecord throwing(Throwable t) {
        return trace(Severity.PATH, null, null, "Throwing " + t, null, null);
    }

    public LogRecord throwing(String method, Throwable t) {
        return trace(Severity.PATH, null, method, "Throwing " + t, null, null);
    }

    public LogRecord throwing(Category cat, Throwable t) {
        return trace(Severity.PATH, cat, null, "Throwing " + t, null, null);
    }

    /** Traces the message as an error when the assertion does not hold. */
    public LogRecord assertion(String method, boolean assertion, String msg) {
        return assertion ? null : trace(Severity.ERROR, null, method, "Assertion failed: " + msg, null, null);
    }

    // ---- method entry and exit, traced at severity PATH

    public LogRecord entering() {
        return trace(Severity.PATH, null, null, "Entering method", null, null);
    }

    public LogRecord entering(String method) {
        return trace(Severity.PATH, null, method, "Entering method", null, null);
    }

    public LogRecord entering(Object[] args) {
        return trace(Severity.PATH, null, null, "Entering method with " + Arrays.deepToString(args), null, null);
    }

    public LogRecord entering(String method, Object[] args) {
        return trace(Severity.PATH, null, method, "Entering method with " + Arrays.deepToString(args), null, null);
    }

    public LogRecord entering(Category cat, String method) {
        return trace(Severity.PATH, cat, method, "Entering method", null, null);
    }

    public LogRecord entering(Category cat, String method, Object[] args) {
        return trace(Severity.PATH, cat, method, "Entering method with " + Arrays.deepToString(args), null, null);
    }

    public LogRecord exiting() {
        return trace(Severity.PATH, null, null, "Exiting method", null, null);
    }

    public LogRecord exiting(String method) {
        return trace(Severity.PATH, null, method, "Exiting method", null, null);
    }

    /** Traces the exit of a method with its result. */
    public LogRecord exiting(Object result) {
        return trace(Severity.PATH, null, null, "Exiting method with " + text(result), null, null);
    }

    public LogRecord exiting(String method, Object result) {
        return trace(Severity.PATH, null, method, "Exiting method with " + text(result), null, null);
    }

    private static String text(Object o) {
        return (o instanceof Object[]) ? Arrays.deepToString((Object[]) o) : String.valueOf(o);
    }
}
