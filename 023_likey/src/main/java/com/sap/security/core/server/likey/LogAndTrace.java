package com.sap.security.core.server.likey;

/**
 * Receiver of the trace and error lines the licence classes write.
 */
public interface LogAndTrace {

  /**
   * Writes a line to the trace.
   *
   * @param message The line to write.
   */
  void writeTrace(String message);

  /**
   * Writes an error line.
   *
   * @param message The line to write.
   */
  void writeError(String message);
}
