// Replacement for the outside logging library, written over java.util.logging.
package com.sap.tc.logging;

import java.util.logging.Level;

/**
 * Severity levels as int values. A higher value is more severe; a controller or log writes a
 * message when the message severity is at least its effective severity.
 */
public final class Severity {

    public static final int ALL = 0;
    public static final int DEBUG = 100;
    public static final int PATH = 200;
    public static final int INFO = 300;
    public static final int WARNING = 400;
    public static final int ERROR = 500;
    public static final int FATAL = 600;
    public static final int NONE = 701;

    private Severity() {
    }

    /** Maps a severity onto the java.util.logging level its messages are written at. */
    static Level toLevel(int severity) {
        if (severity <= ALL) return Level.ALL;
        if (severity <= DEBUG) return Level.FINEST;
        if (severity <= PATH) return Level.FINER;
        if (severity <= INFO) return Level.INFO;
        if (severity <= WARNING) return Level.WARNING;
        if (severity < NONE) return Level.SEVERE;
        return Level.OFF;
    }

    /** Maps a java.util.logging level back onto the nearest severity. */
    static int fromLevel(Level level) {
        int v = level.intValue();
        if (v == Level.ALL.intValue()) return ALL;
        if (v <= Level.FINEST.intValue()) return DEBUG;
        if (v <= Level.FINE.intValue()) return PATH;
        if (v <= Level.INFO.intValue()) return INFO;
        if (v <= Level.WARNING.intValue()) return WARNING;
        if (v <= Level.SEVERE.intValue()) return ERROR;
        return NONE;
    }

    /** Name of a severity as written by formatters. */
    static String name(int severity) {
        switch (severity) {
            case ALL: return "All";
            case DEBUG: return "Debug";
            case PATH: return "Path";
            case INFO: return "Info";
            case WARNING: return "Warning";
            case ERROR: return "Error";
            case FATAL: return "Fatal";
            case NONE: return "None";
            default: return Integer.toString(severity);
        }
    }

    /** Parses a severity given by name or number (as in configuration files); -1 if unknown. */
    static int parse(String text) {
        String t = text.trim();
        for (int s : new int[] {ALL, DEBUG, PATH, INFO, WARNING, ERROR, FATAL, NONE}) {
            if (name(s).equalsIgnoreCase(t)) return s;
        }
        try {
            return Integer.parseInt(t);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
