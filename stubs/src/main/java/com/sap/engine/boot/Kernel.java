// Stand-in for the application server engine: what all services of the running server share --
// the configuration manager, locks, threads, buffer pool, the cluster (this server node, and the
// HTTP front, Jetty, as dispatcher node with the next id), the registry of service and provided
// interfaces, and the container event listeners.
package com.sap.engine.boot;

import com.sap.engine.core.configuration.impl.ConfigurationStore;
import com.sap.engine.frame.cluster.ClusterElement;
import com.sap.engine.frame.cluster.monitor.ClusterMonitor;
import com.sap.engine.frame.container.event.ContainerEventListener;
import com.sap.engine.frame.core.CoreContext;
import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.engine.frame.core.locking.LockingContext;
import com.sap.engine.frame.core.locking.ServerInternalLocking;
import com.sap.engine.frame.core.pool.PoolContext;
import com.sap.engine.frame.core.thread.ClientThreadContext;
import com.sap.engine.frame.core.thread.ThreadContext;
import com.sap.engine.frame.core.thread.ThreadSystem;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

class Kernel implements CoreContext, LockingContext, ThreadSystem, PoolContext, ClusterMonitor, ClusterElement {

  final ConfigurationStore configuration;

  final int clusterId;

  final Shell shell = new Shell();

  /** the dispatcher node: the HTTP front */
  final ClusterElement dispatcher;

  /** where Jetty listens (port 0: no web apps) */
  volatile String httpHost;

  volatile int httpPort;

  /** service name -> runtime, in start order */
  final Map<String, ServiceRuntime> services = new LinkedHashMap<>();

  /** name -> interface registered with registerInterfaceProvider (and the engine's "shell") */
  final Map<String, Object> providedInterfaces = new LinkedHashMap<>();

  final Locks locks = new Locks();

  private static final Map<String, Integer> contextObjectIds = new HashMap<>();

  private static final ThreadLocal<ThreadContextImpl> threadContexts = ThreadLocal.withInitial(ThreadContextImpl::new);

  Kernel(ConfigurationStore configuration, int clusterId) {
    this.configuration = configuration;
    this.clusterId = clusterId;
    providedInterfaces.put("shell", shell);
    dispatcher = new ClusterElement() {
      public int getClusterId() {
        return clusterId + 1;
      }

      public String getName() {
        return "dispatcher" + (clusterId + 1);
      }

      public byte getType() {
        return DISPATCHER;
      }

      public byte getState() {
        return RUNNING;
      }

      public InetAddress getAddress() {
        return InetAddress.getLoopbackAddress();
      }
    };
  }

  /**
   * Calls each registered container event listener (services in start order).
   */
  void fire(Consumer<ContainerEventListener> event) {
    List<ContainerEventListener> listeners = new ArrayList<>();
    synchronized (this) {
      for (ServiceRuntime service : services.values()) {
        if (service.listener != null) {
          listeners.add(service.listener);
        }
      }
    }
    for (ContainerEventListener listener : listeners) {
      try {
        event.accept(listener);
      } catch (RuntimeException e) {
        System.err.println("container event listener " + listener.getClass().getName() + " failed: " + e);
      }
    }
  }

  void provide(String name, Object impl) {
    synchronized (this) {
      providedInterfaces.put(name, impl);
    }
    fire(l -> l.interfaceAvailable(name, impl));
  }

  void withdraw(String name) {
    boolean removed;
    synchronized (this) {
      removed = providedInterfaces.remove(name) != null;
    }
    if (removed) {
      fire(l -> l.interfaceNotAvailable(name));
    }
  }

  /**
   * Binds value under name, making the contexts of a composite name ("jdbc/DS") as needed.
   */
  static void rebind(String name, Object value) {
    try {
      Context context = new InitialContext();
      String[] parts = name.split("/");
      for (int i = 0; i < parts.length - 1; i++) {
        Object next;
        try {
          next = context.lookup(parts[i]);
        } catch (javax.naming.NameNotFoundException e) {
          next = context.createSubcontext(parts[i]);
        }
        context = (Context) next;
      }
      context.rebind(parts[parts.length - 1], value);
    } catch (NamingException | ClassCastException e) {
      System.err.println("cannot bind " + name + ": " + e);
    }
  }

  static void unbind(String name) {
    try {
      new InitialContext().unbind(name);
    } catch (NamingException e) {
      System.err.println("cannot unbind " + name + ": " + e);
    }
  }

  // CoreContext

  public ConfigurationHandlerFactory getConfigurationHandlerFactory() {
    return configuration;
  }

  public LockingContext getLockingContext() {
    return this;
  }

  public ThreadSystem getThreadSystem() {
    return this;
  }

  public PoolContext getPoolContext() {
    return this;
  }

  // LockingContext

  public ServerInternalLocking createServerInternalLocking(String namespace, String description) {
    if (namespace == null || namespace.length() == 0) {
      throw new IllegalArgumentException("lock namespace is empty");
    }
    return locks.locking(namespace);
  }

  // ThreadSystem

  public ThreadContext getThreadContext() {
    return threadContexts.get();
  }

  public void startThread(Runnable task, boolean system) {
    // Each task gets a new thread here, while the engine runs tasks in pooled threads.
    Thread thread = new Thread(task, (system ? "system" : "application") + " thread " + task.getClass().getName());
    thread.setDaemon(system);
    thread.start();
  }

  // PoolContext: buffers are not reused here, the released ones are left to the garbage collector

  public void release(byte[] buffer) {
  }

  // ClusterMonitor and the one node

  public ClusterElement getCurrentParticipant() {
    return this;
  }

  public ClusterElement[] getParticipants() {
    return new ClusterElement[] {dispatcher, this};
  }

  public ClusterElement getParticipant(int id) {
    return id == clusterId ? this : id == dispatcher.getClusterId() ? dispatcher : null;
  }

  public int getClusterId() {
    return clusterId;
  }

  public String getName() {
    return "server" + clusterId;
  }

  public byte getType() {
    return SERVER;
  }

  public byte getState() {
    return RUNNING;
  }

  public InetAddress getAddress() {
    return InetAddress.getLoopbackAddress();
  }

  /**
   * The objects attached to one thread, by name and by id.
   */
  static class ThreadContextImpl implements ClientThreadContext {

    private final Map<Integer, Object> objects = new HashMap<>();

    public int getContextObjectId(String name) {
      synchronized (contextObjectIds) {
        Integer id = contextObjectIds.get(name);
        if (id == null) {
          id = contextObjectIds.size();
          contextObjectIds.put(name, id);
        }
        return id;
      }
    }

    public Object getContextObject(int id) {
      return objects.get(id);
    }

    public Object getContextObject(String name) {
      return objects.get(getContextObjectId(name));
    }

    void setContextObject(String name, Object object) {
      objects.put(getContextObjectId(name), object);
    }
  }
}
