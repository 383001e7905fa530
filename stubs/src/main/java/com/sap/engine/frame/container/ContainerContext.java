// Stand-in for the application server engine: the service container as a service sees it.
package com.sap.engine.frame.container;

import com.sap.engine.frame.container.registry.ObjectRegistry;

public interface ContainerContext {

  public ObjectRegistry getObjectRegistry();
}
