// Replacement for the outside logging library, written over java.util.logging.
package com.sap.tc.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Formats a record after a pattern of placeholders, one line per record (plus the stack trace
 * of an attached throwable):
 * %d date and time, %l location, %c category, %t thread, %s severity, %m message, %% a percent
 * sign. A width may follow the percent sign, right-aligned, or left-aligned with a minus
 * ("%-13l"); longer values are not cut.
 */
public class TraceFormatter extends Formatter {

    private static final String DEFAULT_PATTERN = "%24d %-40l [%t] %s: %m";
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

    private final String pattern;

    public TraceFormatter() {
        this(DEFAULT_PATTERN);
    }

    public TraceFormatter(String pattern) {
        this.pattern = (pattern == null) ? DEFAULT_PATTERN : pattern;
    }

    public String format(java.util.logging.LogRecord r) {
        StringBuilder sb = new StringBuilder();
        int n = pattern.length();
        for (int i = 0; i < n; i++) {
            char ch = pattern.charAt(i);
            if (ch != '%' || i + 1 >= n) {
                sb.append(ch);
                continue;
            }
            int j = i + 1;
            boolean left = pattern.charAt(j) == '-';
            if (left) j++;
            int width = 0;
            while (j < n && Character.isDigit(pattern.charAt(j))) {
                width = width * 10 + (pattern.charAt(j) - '0');
                j++;
            }
            if (j >= n) {
                sb.append(pattern, i, n);
                break;
            }
            String value = field(pattern.charAt(j), r);
            if (value == null) {
                sb.append(pattern, i, j + 1);
            } else {
                int pad = width - value.length();
                if (!left) for (int k = 0; k < pad; k++) sb.append(' ');
                sb.append(value);
                if (left) for (int k = 0; k < pad; k++) sb.append(' ');
            }
            i = j;
        }
        sb.append(System.lineSeparator());
        if (r.getThrown() != null) {
            StringWriter sw = new StringWriter();
            r.getThrown().printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        return sb.toString();
    }

    /** Value of one placeholder; null for an unknown one, which is copied as it stands. */
    private String field(char c, java.util.logging.LogRecord r) {
        LogRecord own = (r instanceof LogRecord) ? (LogRecord) r : null;
        switch (c) {
            case 'd':
                return DATE.format(r.getInstant());
            case 'l':
                String loc = (own != null) ? own.getLocationName() : r.getSourceClassName();
                return (loc != null) ? loc : String.valueOf(r.getLoggerName());
            case 'c':
                String cat = (own != null) ? own.getCategoryName() : null;
                return (cat != null) ? cat : "";
            case 't':
                return Thread.currentThread().getName();
            case 's':
                return Severity.name(LogRecord.severityOf(r));
            case 'm':
                return formatMessage(r);
            case '%':
                return "%";
            default:
                return null;
        }
    }
}
