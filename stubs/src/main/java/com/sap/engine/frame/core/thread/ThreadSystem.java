// Stand-in for the application server engine: the thread manager.
package com.sap.engine.frame.core.thread;

public interface ThreadSystem {

  /**
   * The context of the calling thread (a ClientThreadContext).
   */
  public ThreadContext getThreadContext();

  /**
   * Runs the task in a thread of the server; a system thread when system is true.
   */
  public void startThread(Runnable task, boolean system);
}
