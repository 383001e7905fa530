// Stand-in for the application server engine's timeout service (service "timeout", also bound in
// naming as "timeout"): calls listeners after a delay and then repeatedly.
package com.sap.engine.services.timeout;

public interface TimeoutManager {

  /**
   * Calls the listener (check(), then timeout() if it agreed) after delayTime ms, then every
   * repeatTime ms (0: once), occurrences times in all (0 or less: without end). With
   * waitForTimeoutEvent the next time is counted from the end of the previous call, else from its
   * start. The calls run in the service's own threads, whatever systemThread says.
   */
  public void registerTimeoutListener(TimeoutListener listener, boolean waitForTimeoutEvent, long delayTime,
      long repeatTime, long occurrences, boolean systemThread);

  public void unregisterTimeoutListener(TimeoutListener listener);
}
