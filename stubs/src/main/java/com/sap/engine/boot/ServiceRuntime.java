// Stand-in for the application server engine: one service of the running server -- its frame and
// the context handed to it (state and properties, object registry, cluster and messages).
package com.sap.engine.boot;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ApplicationServiceFrame;
import com.sap.engine.frame.cluster.ClusterContext;
import com.sap.engine.frame.cluster.ClusterException;
import com.sap.engine.frame.cluster.message.ListenerAlreadyRegisteredException;
import com.sap.engine.frame.cluster.message.MessageAnswer;
import com.sap.engine.frame.cluster.message.MessageContext;
import com.sap.engine.frame.cluster.message.MessageListener;
import com.sap.engine.frame.cluster.monitor.ClusterMonitor;
import com.sap.engine.frame.container.ContainerContext;
import com.sap.engine.frame.container.ServiceContainerContext;
import com.sap.engine.frame.container.event.ContainerEventListener;
import com.sap.engine.frame.container.registry.ObjectRegistry;
import com.sap.engine.frame.core.CoreContext;
import com.sap.engine.frame.state.ServiceState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

class ServiceRuntime implements ApplicationServiceContext, ServiceState, ServiceContainerContext,
    ObjectRegistry, ClusterContext, MessageContext {

  final String name;

  final ApplicationServiceFrame frame;

  private final Kernel kernel;

  private final Properties properties;

  volatile ContainerEventListener listener;

  volatile Object serviceInterface;

  private volatile Object managementInterface;

  private volatile MessageListener messageListener;

  private final List<String> providerNames = new ArrayList<>();

  ServiceRuntime(Kernel kernel, String name, ApplicationServiceFrame frame, Properties properties) {
    this.kernel = kernel;
    this.name = name;
    this.frame = frame;
    this.properties = properties;
  }

  // ApplicationServiceContext

  public CoreContext getCoreContext() {
    return kernel;
  }

  public ContainerContext getContainerContext() {
    return this;
  }

  public ServiceState getServiceState() {
    return this;
  }

  public ClusterContext getClusterContext() {
    return this;
  }

  // ServiceState

  public String getServiceName() {
    return name;
  }

  public Properties getProperties() {
    return properties;
  }

  public String getProperty(String key) {
    return properties.getProperty(key);
  }

  public String getProperty(String key, String defaultValue) {
    return properties.getProperty(key, defaultValue);
  }

  /**
   * The listener is told at once of the interfaces available now, then of later events.
   */
  public void registerContainerEventListener(ContainerEventListener listener) {
    this.listener = listener;
    List<Map.Entry<String, Object>> available;
    synchronized (kernel) {
      available = new ArrayList<>(kernel.providedInterfaces.entrySet());
    }
    for (Map.Entry<String, Object> e : available) {
      listener.interfaceAvailable(e.getKey(), e.getValue());
    }
  }

  public void unregisterContainerEventListener() {
    listener = null;
  }

  public void registerManagementInterface(Object managementInterface) {
    this.managementInterface = managementInterface;
  }

  public void unregisterManagementInterface() {
    managementInterface = null;
  }

  public Object getManagementInterface() {
    return managementInterface;
  }

  // ContainerContext

  public ObjectRegistry getObjectRegistry() {
    return this;
  }

  // ObjectRegistry

  /**
   * The service interface is also bound in naming under the service name.
   */
  public void registerInterface(Object serviceInterface) {
    this.serviceInterface = serviceInterface;
    Kernel.rebind(name, serviceInterface);
    kernel.fire(l -> l.serviceInterfaceRegistered(name, serviceInterface));
  }

  public void unregisterInterface() {
    if (serviceInterface != null) {
      serviceInterface = null;
      Kernel.unbind(name);
      kernel.fire(l -> l.serviceInterfaceUnregistered(name));
    }
  }

  public void registerInterfaceProvider(String interfaceName, Object interfaceImpl) {
    synchronized (providerNames) {
      providerNames.add(interfaceName);
    }
    kernel.provide(interfaceName, interfaceImpl);
  }

  public void unregisterInterfaceProvider(String interfaceName) {
    synchronized (providerNames) {
      providerNames.remove(interfaceName);
    }
    kernel.withdraw(interfaceName);
  }

  /**
   * Withdraws what the service left registered when it stopped.
   */
  void cleanUp() {
    List<String> names;
    synchronized (providerNames) {
      names = new ArrayList<>(providerNames);
      providerNames.clear();
    }
    for (String interfaceName : names) {
      kernel.withdraw(interfaceName);
    }
    unregisterInterface();
    listener = null;
    messageListener = null;
  }

  public Object getServiceInterface(String serviceName) {
    ServiceRuntime service;
    synchronized (kernel) {
      service = kernel.services.get(serviceName);
    }
    return service == null ? null : service.serviceInterface;
  }

  public Object getProvidedInterface(String interfaceName) {
    synchronized (kernel) {
      return kernel.providedInterfaces.get(interfaceName);
    }
  }

  // ClusterContext

  public ClusterMonitor getClusterMonitor() {
    return kernel;
  }

  public MessageContext getMessageContext() {
    return this;
  }

  // MessageContext: the one node is this server, messages go to this service's own listener

  public void registerListener(MessageListener listener) throws ListenerAlreadyRegisteredException {
    if (messageListener != null) {
      throw new ListenerAlreadyRegisteredException("service " + name + " has a message listener already");
    }
    messageListener = listener;
  }

  public void unregisterListener() {
    messageListener = null;
  }

  private MessageListener receiver(int clusterId) throws ClusterException {
    if (clusterId != kernel.clusterId) {
      throw new ClusterException("no cluster node " + clusterId + " (this server is node " + kernel.clusterId + ")");
    }
    MessageListener receiver = messageListener;
    if (receiver == null) {
      throw new ClusterException("service " + name + " has no message listener");
    }
    return receiver;
  }

  public void send(int clusterId, int messageType, byte[] body, int offset, int length) throws ClusterException {
    receiver(clusterId).receive(kernel.clusterId, messageType, body, offset, length);
  }

  /**
   * The timeout is ignored in this stub: the answer comes from this service's own listener, called
   * on the same thread, so the call returns only when receiveWait returns, however long that
   * takes.
   */
  public MessageAnswer sendAndWaitForAnswer(int clusterId, int messageType, byte[] body, int offset, int length,
      long timeout) throws ClusterException {
    try {
      return receiver(clusterId).receiveWait(kernel.clusterId, messageType, body, offset, length);
    } catch (ClusterException e) {
      throw e;
    } catch (Exception e) {
      throw new ClusterException("service " + name + " failed to answer: " + e.getMessage(), e);
    }
  }
}
