package com.sap.security.core.ws.wss.tokens.timestamptrace;

/**
 * Holds no state or behavior beyond a no-argument constructor.
 */
public class TimestampTrace {

  /**
   * Constructor for TimestampTrace.
   */
  public TimestampTrace() {
    super();
  }
}
