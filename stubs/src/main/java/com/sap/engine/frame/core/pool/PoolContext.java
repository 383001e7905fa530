// Stand-in for the application server engine: pools of byte buffers.
package com.sap.engine.frame.core.pool;

public interface PoolContext {

  /**
   * Gives a buffer back to the pool.
   */
  public void release(byte[] buffer);
}
