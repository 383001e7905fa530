// Stand-in for the application server engine's administration adapter, the built-in service
// "adminadapter": service properties and states of the server node, and the HTTP ports of the
// dispatcher node (the boot's Jetty).
package com.sap.engine.boot;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ApplicationServiceFrame;
import com.sap.engine.services.adminadapter.interfaces.ComponentAdministrator;
import com.sap.engine.services.adminadapter.interfaces.ComponentDescriptor;
import com.sap.engine.services.adminadapter.interfaces.RemoteAdminInterface;
import com.sap.engine.services.adminadapter.interfaces.ServiceAdministrator;

class AdminAdapter implements ApplicationServiceFrame, RemoteAdminInterface, ServiceAdministrator, ComponentAdministrator {

  private final Kernel kernel;

  private ApplicationServiceContext context;

  AdminAdapter(Kernel kernel) {
    this.kernel = kernel;
  }

  public void start(ApplicationServiceContext serviceContext) {
    context = serviceContext;
    serviceContext.getContainerContext().getObjectRegistry().registerInterface(this);
  }

  public void stop() {
    context.getContainerContext().getObjectRegistry().unregisterInterface();
  }

  public ServiceAdministrator getServiceAdministrator() {
    return this;
  }

  public String getServiceProperty(int clusterId, String service, String key) {
    if (clusterId == kernel.dispatcher.getClusterId()) {
      if ("http".equals(service) && "Ports".equals(key)) {
        return kernel.httpPort > 0 ? "(Port: " + kernel.httpPort + ", Type: http, BindAddress: " + kernel.httpHost + ")" : "";
      }
      return null;
    }
    ServiceRuntime runtime = clusterId == kernel.clusterId ? service(service) : null;
    return runtime == null ? null : runtime.getProperty(key);
  }

  private ServiceRuntime service(String name) {
    synchronized (kernel) {
      return kernel.services.get(name);
    }
  }

  public ComponentDescriptor getDescriptor(int clusterId, String component) {
    final boolean running;
    if (clusterId == kernel.dispatcher.getClusterId()) {
      running = "http".equals(component) && kernel.httpPort > 0;
    } else {
      running = clusterId == kernel.clusterId && service(component) != null;
    }
    return new ComponentDescriptor() {
      public byte getStatus() {
        return running ? STATUS_RUNNING : STATUS_STOPPED;
      }
    };
  }
}
