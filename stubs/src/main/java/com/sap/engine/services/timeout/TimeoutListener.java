// Stand-in for the application server engine's timeout service: a listener called at its times.
package com.sap.engine.services.timeout;

public interface TimeoutListener {

  /**
   * Asked at each time: true lets timeout() run.
   */
  public boolean check();

  public void timeout();
}
