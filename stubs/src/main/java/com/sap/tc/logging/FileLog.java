// Replacement for the outside logging library, written over java.util.logging.
package com.sap.tc.logging;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;

/**
 * Log writing to a file through a java.util.logging file handler, opened (appending) at the first
 * record. With a size limit the output rotates over a number of files: the pattern's "%g" (or a
 * ".n" suffix when the pattern has none) is the generation, 0 being the newest.
 */
public class FileLog extends Log {

    private final String pattern;
    private final int limit;
    private final int count;
    private FileHandler file;

    public FileLog(String pattern) {
        this(pattern, 0, 1, null);
    }

    public FileLog(String pattern, Formatter formatter) {
        this(pattern, 0, 1, formatter);
    }

    public FileLog(String pattern, int limit, int count, Formatter formatter) {
        super(formatter);
        this.pattern = pattern;
        this.limit = Math.max(0, limit);
        this.count = Math.max(1, count);
    }

    synchronized void write(java.util.logging.LogRecord r) throws IOException {
        if (file == null) {
            File dir = new File(pattern).getAbsoluteFile().getParentFile();
            if (dir != null) dir.mkdirs();
            file = new FileHandler(pattern, limit, count, true);
            file.setLevel(Level.ALL);
            file.setEncoding("UTF-8");
        }
        file.setFormatter(getFormatter());
        file.publish(r);
        file.flush();
    }

    synchronized void close() {
        if (file != null) file.close();
        file = null;
    }

    public String toString() {
        return pattern;
    }
}
