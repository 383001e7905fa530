// Replacement for the outside logging library, written over java.util.logging.
package com.sap.tc.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Log controller for a subject area, named by a path such as "/System/Security". Categories form
 * a hierarchy by their paths; the java.util.logging logger of a category has the path with dots
 * ("System.Security"). The methods ending in T take plain text patterns; the others take a key
 * into the resource bundle set on the category, or plain text when there is none.
 */
public class Category extends LogController {

    private static final Map<String, Category> CATEGORIES = new ConcurrentHashMap<>();

    public static final Category SYSTEM = getCategory("/System");
    public static final Category APPLICATIONS = getCategory("/Applications");
    public static final Category SYS_SECURITY = getCategory("/System/Security");
    public static final Category SYS_SERVER = getCategory("/System/Server");

    private Category(String name) {
        super(name, loggerName(name));
    }

    private static String loggerName(String path) {
        String n = path.replace('/', '.');
        while (n.startsWith(".")) n = n.substring(1);
        return n;
    }

    /** Category of an absolute path ("/System/Security/Audit"). */
    public static Category getCategory(String name) {
        String path = (name == null) ? "/" : name.trim();
        if (!path.startsWith("/")) path = "/" + path;
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return CATEGORIES.computeIfAbsent(path, Category::new);
    }

    /** Category of a path relative to a parent category ("WS/Policy" below "/System/Security"). */
    public static Category getCategory(Category parent, String name) {
        String base = (parent == null) ? "" : parent.getName();
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        String rel = (name == null) ? "" : name;
        while (rel.startsWith("/")) rel = rel.substring(1);
        return getCategory(base + "/" + rel);
    }

    private LogRecord logText(int severity, Location loc, String method, String msg, Object[] args, Throwable t) {
        return write(severity, loc, this, method, null, msg, args, t);
    }

    // ---- generic

    public LogRecord logT(int severity, Location loc, String msg) {
        return logText(severity, loc, null, msg, null, null);
    }

    public LogRecord logT(int severity, Location loc, String method, String msg) {
        return logText(severity, loc, method, msg, null, null);
    }

    public LogRecord logT(int severity, Location loc, String msg, Object[] args) {
        return logText(severity, loc, null, msg, args, null);
    }

    public LogRecord logT(int severity, Location loc, String method, String msg, Object[] args) {
        return logText(severity, loc, method, msg, args, null);
    }

    /** Writes a message given by a code (or localizable object) with its clear text. */
    public LogRecord log(int severity, Location loc, Object msgCode, String msgClear) {
        return write(severity, loc, this, null, msgCode == null ? null : msgCode.toString(), msgClear, null, null);
    }

    public LogRecord log(int severity, Location loc, String method, String msgCode, String msgClear) {
        return write(severity, loc, this, method, msgCode, msgClear, null, null);
    }

    public LogRecord log(int severity, Location loc, String method, String msgCode, Object[] args, String msgClear) {
        return write(severity, loc, this, method, msgCode, msgClear, args, null);
    }

    public LogRecord logThrowable(int severity, Location loc, String method, String msg, Throwable t) {
        return write(severity, loc, this, method, msg, null, null, t);
    }

    public LogRecord logThrowableT(int severity, Location loc, String msg, Throwable t) {
        return logText(severity, loc, null, msg, null, t);
    }

    public LogRecord logThrowableT(int severity, Location loc, String method, String msg, Throwable t) {
        return logText(severity, loc, method, msg, null, t);
    }

    public LogRecord logThrowable(int severity, Location loc, String method, String msgCode, Object[] args,
            String msgClear, Throwable t) {
        return write(severity, loc, this, method, msgCode, msgClear, args, t);
    }

    // ---- by severity

    public LogRecord infoT(Location loc, String msg) {
        return logText(Severity.INFO, loc, null, msg, null, null);
    }

    public LogRecord infoT(Location loc, String msg, Object[] args) {
        return logText(Severity.INFO, loc, null, msg, args, null);
    }

    public LogRecord infoT(Location loc, String method, String msg) {
        return logText(Severity.INFO, loc, method, msg, null, null);
    }

    public LogRecord infoT(Location loc, String method, String msg, Object[] args) {
        return logText(Severity.INFO, loc, method, msg, args, null);
    }

    public LogRecord info(Location loc, String msg) {
        return write(Severity.INFO, loc, this, null, msg, null, null, null);
    }

    public LogRecord warningT(Location loc, String msg) {
        return logText(Severity.WARNING, loc, null, msg, null, null);
    }

    public LogRecord warningT(Location loc, String msg, Object[] args) {
        return logText(Severity.WARNING, loc, null, msg, args, null);
    }

    public LogRecord warningT(Location loc, String method, String msg) {
        return logText(Severity.WARNING, loc, method, msg, null, null);
    }

    public LogRecord warningT(Location loc, String method, String msg, Object[] args) {
        return logText(Severity.WARNING, loc, method, msg, args, null);
    }

    public LogRecord warning(Location loc, String method, String msg, Object[] args) {
        return write(Severity.WARNING, loc, this, method, msg, null, args, null);
    }

    public LogRecord errorT(Location loc, String msg) {
        return logText(Severity.ERROR, loc, null, msg, null, null);
    }

    public LogRecord errorT(Location loc, String msg, Object[] args) {
        return logText(Severity.ERROR, loc, null, msg, args, null);
    }

    public LogRecord errorT(Location loc, String method, String msg) {
        return logText(Severity.ERROR, loc, method, msg, null, null);
    }

    public LogRecord errorT(Location loc, String method, String msg, Object[] args) {
        return logText(Severity.ERROR, loc, method, msg, args, null);
    }

    public LogRecord error(Location loc, String method, String msg, Object[] args) {
        return write(Severity.ERROR, loc, this, method, msg, null, args, null);
    }

    public LogRecord fatalT(Location loc, String msg) {
        return logText(Severity.FATAL, loc, null, msg, null, null);
    }

    public LogRecord fatalT(Location loc, String msg, Object[] args) {
        return logText(Severity.FATAL, loc, null, msg, args, null);
    }

    public LogRecord fatalT(Location loc, String method, String msg, Object[] args) {
        return logText(Severity.FATAL, loc, method, msg, args, null);
    }

    public LogRecord fatal(Location loc, String msg) {
        return write(Severity.FATAL, loc, this, null, msg, null, null, null);
    }
}
