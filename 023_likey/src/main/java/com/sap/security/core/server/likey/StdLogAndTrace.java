package com.sap.security.core.server.likey;

/**
 * LogAndTrace on the standard streams: trace lines go to standard output, error lines to standard
 * error.
 */
public class StdLogAndTrace implements LogAndTrace {

  @Override
  public void writeTrace(String message) {
    // Trace and error lines go to separate streams, so their relative order may not be kept.
    System.out.println(message);
  }

  @Override
  public void writeError(String message) {
    System.err.println(message);
  }
}
