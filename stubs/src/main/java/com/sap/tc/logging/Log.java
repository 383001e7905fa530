// Replacement for the outside logging library, written over java.util.logging.
package com.sap.tc.logging;

import java.util.logging.ErrorManager;
import java.util.logging.Handler;

/**
 * Output destination attached to controllers with {@link LogController#addLog(Log)}. It is a
 * java.util.logging handler that writes the records of at least its own effective severity,
 * formatted by its formatter.
 */
public abstract class Log {

    private volatile int severity = Severity.ALL;
    private volatile Formatter formatter;

    private final Handler handler = new Handler() {
        public void publish(java.util.logging.LogRecord r) {
            int s = LogRecord.severityOf(r);
            if (s < severity || severity >= Severity.NONE) return;
            try {
                write(r);
            } catch (Exception e) {
                reportError(null, e, ErrorManager.WRITE_FAILURE);
            }
        }

        public void flush() {
        }

        public void close() {
            Log.this.close();
        }
    };

    Log(Formatter formatter) {
        this.formatter = (formatter != null) ? formatter : new TraceFormatter();
    }

    final Handler handler() {
        return handler;
    }

    public void setEffectiveSeverity(int severity) {
        this.severity = severity;
    }

    public int getEffectiveSeverity() {
        return severity;
    }

    public void setFormatter(Formatter formatter) {
        if (formatter != null) this.formatter = formatter;
    }

    Formatter getFormatter() {
        return formatter;
    }

    /** Writes one record. */
    abstract void write(java.util.logging.LogRecord r) throws Exception;

    void close() {
    }
}
