// Stand-in for the application server engine: what a service reaches of the engine.
package com.sap.engine.frame;

import com.sap.engine.frame.cluster.ClusterContext;
import com.sap.engine.frame.container.ContainerContext;
import com.sap.engine.frame.core.CoreContext;
import com.sap.engine.frame.state.ServiceState;

public interface ServiceContext {

  public CoreContext getCoreContext();

  public ContainerContext getContainerContext();

  public ServiceState getServiceState();

  public ClusterContext getClusterContext();
}
