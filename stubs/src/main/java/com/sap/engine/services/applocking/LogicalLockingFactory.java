// Stand-in for the application server engine's application locking (bound in naming as
// "LogicalLockingFactory").
package com.sap.engine.services.applocking;

import com.sap.engine.frame.core.locking.TechnicalLockException;

public interface LogicalLockingFactory {

  /**
   * The locking of the names beginning with namePrefix.
   */
  public LogicalLocking createLogicalLocking(String namePrefix, String description) throws TechnicalLockException;
}
