// Stand-in for the application server engine's administration adapter: the state of a component.
package com.sap.engine.services.adminadapter.interfaces;

public interface ComponentDescriptor {

  public static final byte STATUS_STOPPED = 0;

  public static final byte STATUS_RUNNING = 5;

  /**
   * STATUS_RUNNING or STATUS_STOPPED.
   */
  public byte getStatus();
}
