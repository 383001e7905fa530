// Stand-in for the application server engine: the engine's core managers.
package com.sap.engine.frame.core;

import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.engine.frame.core.locking.LockingContext;
import com.sap.engine.frame.core.pool.PoolContext;
import com.sap.engine.frame.core.thread.ThreadSystem;

public interface CoreContext {

  public ConfigurationHandlerFactory getConfigurationHandlerFactory();

  public LockingContext getLockingContext();

  public ThreadSystem getThreadSystem();

  public PoolContext getPoolContext();
}
