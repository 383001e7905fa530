package com.sap.security.core.server.https;

import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Debug stream for SSL connections: what is written goes, line by line, to the debug trace of this
 * class and, if one is given, to another stream as well.
 */
public class LoggingOutputStream extends OutputStream {

	private static final Location LOCATION = Location.getLocation(LoggingOutputStream.class);

	private final OutputStream out;
	private final StringBuffer line = new StringBuffer();

	public LoggingOutputStream(OutputStream out) {
		this.out = out;
	}

	/**
	 * @return true if the debug trace of this class is switched on.
	 */
	public static boolean loggingAktiv() {
		return LOCATION.beDebug();
	}

	public synchronized void write(int b) throws IOException {
		if (out != null) {
			// Every byte reaches the other stream at once; only the trace is buffered per line.
			out.write(b);
		}
		if (b == '\n') {
			flushLine();
		} else if (b != '\r') {
			// Each byte becomes the character 0-255 of the same value. '\r' is dropped, so CRLF
			// and LF lines trace alike.
			line.append((char) (b & 0xff));
		}
	}

	public synchronized void flush() throws IOException {
		if (out != null) {
			out.flush();
		}
	}

	public synchronized void close() throws IOException {
		// A last line without '\n' is traced only on close; flush() does not trace it.
		flushLine();
		if (out != null) {
			out.close();
		}
	}

	private void flushLine() {
		if (line.length() > 0) {
			LOCATION.debugT(line.toString());
			line.setLength(0);
		}
	}
}
