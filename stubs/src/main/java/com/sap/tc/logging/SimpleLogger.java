// Replacement for the outside logging library, written over java.util.logging.
package com.sap.tc.logging;

/**
 * Writes a message with a message code both to a category (log) and to a location (trace), each
 * when it lets the severity through.
 */
public final class SimpleLogger {

    private SimpleLogger() {
    }

    public static boolean isWritable(int severity, Location loc) {
        return loc != null && loc.beLogged(severity);
    }

    public static void log(int severity, Category cat, Location loc, String msgCode, String msg) {
        log(severity, cat, loc, msgCode, msg, null);
    }

    public static void log(int severity, Category cat, Location loc, String msgCode, String msg, Object[] args) {
        String text = (msgCode == null ? "" : "[" + msgCode + "] ") + LogController.format(msg, args);
        if (cat != null) cat.write(severity, loc, cat, null, null, text, null, null);
        if (loc != null) loc.write(severity, loc, cat, null, null, text, null, null);
    }

    /** Traces a throwable with its stack trace to the location. */
    public static void traceThrowable(int severity, Location loc, Throwable t, String msgCode, String msg, Object[] args) {
        String text = (msgCode == null ? "" : "[" + msgCode + "] ") + LogController.format(msg, args);
        if (loc != null) loc.write(severity, loc, null, null, null, text, null, t);
    }
}
