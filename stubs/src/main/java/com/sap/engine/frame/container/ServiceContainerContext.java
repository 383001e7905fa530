// Stand-in for the application server engine: the container context of a service.
package com.sap.engine.frame.container;

public interface ServiceContainerContext extends ContainerContext {
}
