// Replacement for the outside logging library, written over java.util.logging.
package com.sap.tc.logging;

import java.text.MessageFormat;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Common base of locations (trace by code place) and categories (log by subject). Each controller
 * writes through the java.util.logging logger of the same name, so its threshold follows the
 * logger hierarchy: a severity set on a controller applies to all controllers below it that have
 * none of their own.
 */
public abstract class LogController {

    /** Controllers by the name of their java.util.logging logger. */
    private static final Map<String, LogController> BY_LOGGER = new ConcurrentHashMap<>();

    private final String name;
    private final Logger logger;
    private volatile int severity = -1;
    private volatile String resourceBundleName;

    LogController(String name, String loggerName) {
        this.name = name;
        this.logger = Logger.getLogger(loggerName);
        BY_LOGGER.put(loggerName, this);
    }

    public String getName() {
        return name;
    }

    /** Sets the lowest severity this controller (and the ones below it) writes. */
    public void setEffectiveSeverity(int severity) {
        this.severity = severity;
        logger.setLevel(Severity.toLevel(severity));
    }

    /**
     * Lowest severity written, taken from this controller or the nearest one above it. Where none
     * is set but the root's, locations (traces) write their errors only and categories (logs)
     * follow the root logger (INFO).
     */
    public int getEffectiveSeverity() {
        for (Logger l = logger; l != null; l = l.getParent()) {
            Level level = l.getLevel();
            if (level == null) continue;
            LogController c = BY_LOGGER.get(l.getName());
            if (c != null && c.severity >= 0 && Severity.toLevel(c.severity).equals(level)) {
                return c.severity;
            }
            if (l.getParent() == null && this instanceof Location) break;
            return Severity.fromLevel(level);
        }
        return this instanceof Location ? Severity.ERROR : Severity.INFO;
    }

    /** Attaches a log (output destination) to this controller; it also receives the output of the controllers below. */
    public synchronized void addLog(Log log) {
        for (java.util.logging.Handler h : logger.getHandlers()) {
            if (h == log.handler()) return;
        }
        logger.addHandler(log.handler());
    }

    public void setResourceBundleName(String resourceBundleName) {
        this.resourceBundleName = resourceBundleName;
    }

    public String getResourceBundleName() {
        return resourceBundleName;
    }

    public boolean beLogged(int severity) {
        return severity < Severity.NONE && severity >= getEffectiveSeverity();
    }

    public boolean beDebug() {
        return beLogged(Severity.DEBUG);
    }

    public boolean bePath() {
        return beLogged(Severity.PATH);
    }

    public boolean beInfo() {
        return beLogged(Severity.INFO);
    }

    public boolean beWarning() {
        return beLogged(Severity.WARNING);
    }

    public boolean beError() {
        return beLogged(Severity.ERROR);
    }

    /**
     * Writes one message if this controller lets the severity through.
     *
     * @param loc location the message is written for
     * @param cat category the message is written for, may be null
     * @param method method name, may be null
     * @param key key of the pattern in the resource bundle set on this controller, may be null
     * @param clear pattern used when there is no key or the bundle lacks it; the key itself when null
     * @param args arguments for {0}-style placeholders, may be null
     * @param t throwable to attach, may be null
     * @return the record written, null if nothing was written
     */
    LogRecord write(int severity, Location loc, Category cat, String method, String key, String clear,
            Object[] args, Throwable t) {
        if (!beLogged(severity)) return null;
        String text = format(resolve(key, clear), args);
        if (method != null) text = method + ": " + text;
        LogRecord r = new LogRecord(severity, text, loc != null ? loc.getName() : null,
                cat != null ? cat.getName() : null);
        r.setLoggerName(logger.getName());
        r.setSourceClassName(loc != null ? loc.getName() : name);
        r.setSourceMethodName(method);
        r.setThrown(t);
        logger.log(r);
        return r;
    }

    /** Text of a message: from the resource bundle when one is set and has the key. */
    private String resolve(String key, String clear) {
        String bundle = resourceBundleName;
        if (bundle != null && key != null) {
            try {
                return ResourceBundle.getBundle(bundle).getString(key);
            } catch (MissingResourceException e) {
                // not in the bundle: the text is used as given
            }
        }
        if (clear != null) return clear;
        return key == null ? "" : key;
    }

    static String format(String pattern, Object[] args) {
        if (args == null || pattern == null) return String.valueOf(pattern);
        try {
            return MessageFormat.format(pattern, args);
        } catch (IllegalArgumentException e) {
            StringBuilder sb = new StringBuilder(pattern);
            for (Object a : args) sb.append(' ').append(a);
            return sb.toString();
        }
    }
}
