package com.sap.security.core.server.jaas;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns exceptions into text for the trace.
 */
public class ExceptionLogger {

    /**
     * Returns the stack trace of the given throwable, with its causes, as printed by
     * <code>printStackTrace()</code>.
     *
     * @param t the throwable
     * @return the stack trace text, or an empty string for <code>null</code>
     */
    public static String getStackTrace(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        // Flushed so that no text is still held in the PrintWriter when the buffer is read.
        pw.flush();
        return sw.toString();
    }
}
