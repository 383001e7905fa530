// Replacement for the outside logging library, written over java.util.logging.
package com.sap.tc.logging;

/** Log writing to standard output. */
public class ConsoleLog extends Log {

    public ConsoleLog() {
        this(null);
    }

    public ConsoleLog(Formatter formatter) {
        super(formatter);
    }

    void write(java.util.logging.LogRecord r) {
        String text = getFormatter().format(r);
        synchronized (System.out) {
            System.out.print(text);
            System.out.flush();
        }
    }
}
