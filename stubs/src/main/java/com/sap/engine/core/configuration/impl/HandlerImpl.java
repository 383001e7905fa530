// Stand-in for the application server engine's configuration manager: a handler works on its own
// copy of each root it opened for write (locked for it), committed or dropped as a whole.
package com.sap.engine.core.configuration.impl;

import com.sap.engine.frame.core.configuration.ChangeEvent;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationChangedListener;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.NameAlreadyExistsException;
import com.sap.engine.frame.core.configuration.NameNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class HandlerImpl implements ConfigurationHandler {

  private final ConfigurationStore store;

  /** root name -> working copy (null value: the root is deleted) */
  private final Map<String, Node> working = new HashMap<>();

  /** roots whose working copy differs from the committed one */
  private final Set<String> changedRoots = new LinkedHashSet<>();

  /** changed path -> ChangeEvent actions */
  private final Map<String, Integer> changedPaths = new LinkedHashMap<>();

  private final List<ConfigurationImpl> open = new ArrayList<>();

  HandlerImpl(ConfigurationStore store) {
    this.store = store;
  }

  static String rootOf(String path) {
    int slash = path.indexOf('/');
    return slash < 0 ? path : path.substring(0, slash);
  }

  static String normalize(String path) throws ConfigurationException {
    if (path == null) {
      throw new NameNotFoundException("configuration path is null");
    }
    StringBuilder result = new StringBuilder();
    for (String part : path.split("/")) {
      if (part.length() > 0) {
        result.append(result.length() == 0 ? "" : "/").append(part);
      }
    }
    if (result.length() == 0) {
      throw new NameNotFoundException("empty configuration path \"" + path + "\"");
    }
    return result.toString();
  }

  /**
   * The node at path as this handler sees it (its working copy first), or null.
   */
  synchronized Node find(String path, boolean write) {
    String root = rootOf(path);
    Node node = working.containsKey(root) ? working.get(root) : (write ? null : store.roots.get(root));
    if (node != null && path.length() > root.length()) {
      for (String name : path.substring(root.length() + 1).split("/")) {
        node = node.children.get(name);
        if (node == null) {
          break;
        }
      }
    }
    return node;
  }

  synchronized void changed(String path) {
    changed(path, ChangeEvent.ACTION_MODIFIED);
  }

  synchronized void changed(String path, int action) {
    changedRoots.add(rootOf(path));
    changedPaths.merge(path, action, (a, b) -> a | b);
  }

  private synchronized void lockRoot(String root) throws ConfigurationException {
    store.lock(root, this);
    if (!working.containsKey(root)) {
      Node committed = store.roots.get(root);
      if (committed != null) {
        working.put(root, committed.copy());
      }
    }
  }

  public Configuration openConfiguration(String path, int access) throws ConfigurationException {
    path = normalize(path);
    String root = rootOf(path);
    boolean write = access == Configuration.WRITE_ACCESS;
    synchronized (this) {
      if (write) {
        lockRoot(root);
      }
      if (find(path, write) == null) {
        if (write) {
          releaseIfUnused(root);
        }
        throw new NameNotFoundException("configuration " + path + " does not exist");
      }
      ConfigurationImpl cfg = new ConfigurationImpl(this, path, write, null);
      open.add(cfg);
      return cfg;
    }
  }

  public Configuration openConfiguration(String path, int access, boolean consistentRead) throws ConfigurationException {
    return openConfiguration(path, access);
  }

  public synchronized String[] getAllRootNames() {
    Set<String> names = new LinkedHashSet<>(store.roots.keySet());
    for (Map.Entry<String, Node> e : working.entrySet()) {
      if (e.getValue() == null) {
        names.remove(e.getKey());
      } else {
        names.add(e.getKey());
      }
    }
    return names.toArray(new String[0]);
  }

  public synchronized Configuration createRootConfiguration(String name) throws ConfigurationException {
    name = normalize(name);
    if (name.indexOf('/') >= 0) {
      throw new ConfigurationException("root configuration name contains '/': " + name);
    }
    lockRoot(name);
    if (working.get(name) != null) {
      throw new NameAlreadyExistsException("configuration " + name + " exists already");
    }
    working.put(name, new Node(Configuration.CONFIG_TYPE_STANDARD));
    changed(name, ChangeEvent.ACTION_CREATED);
    ConfigurationImpl cfg = new ConfigurationImpl(this, name, true, null);
    open.add(cfg);
    return cfg;
  }

  /**
   * Removes the node at path from this handler's working copy.
   */
  synchronized void delete(String path) throws ConfigurationException {
    String root = rootOf(path);
    if (path.equals(root)) {
      working.put(root, null);
    } else {
      Node parent = find(path.substring(0, path.lastIndexOf('/')), true);
      if (parent == null || parent.children.remove(path.substring(path.lastIndexOf('/') + 1)) == null) {
        throw new NameNotFoundException("configuration " + path + " does not exist");
      }
    }
    changed(path, ChangeEvent.ACTION_DELETED);
  }

  public void commit() throws ConfigurationException {
    Map<String, Node> commit = new HashMap<>();
    Map<String, Integer> paths;
    synchronized (this) {
      for (String root : changedRoots) {
        Node node = working.get(root);
        commit.put(root, node);
        // the committed tree stays as it is: go on working on a copy
        working.put(root, node == null ? null : node.copy());
      }
      paths = new LinkedHashMap<>(changedPaths);
      changedRoots.clear();
      changedPaths.clear();
    }
    if (!commit.isEmpty()) {
      store.commit(commit, paths);
    }
  }

  public synchronized void rollback() {
    for (String root : changedRoots) {
      Node committed = store.roots.get(root);
      if (committed == null) {
        working.remove(root);
      } else {
        working.put(root, committed.copy());
      }
    }
    changedRoots.clear();
    changedPaths.clear();
  }

  public synchronized void closeConfiguration(Configuration configuration) {
    ConfigurationImpl cfg = (ConfigurationImpl) configuration.getOpenRoot();
    if (open.remove(cfg)) {
      cfg.closed = true;
      if (cfg.write) {
        releaseIfUnused(rootOf(cfg.getPath()));
      }
    }
  }

  /**
   * Drops the working copy of root (with uncommitted changes) and its lock when no configuration
   * of it stays open for write.
   */
  private void releaseIfUnused(String root) {
    for (ConfigurationImpl cfg : open) {
      if (cfg.write && rootOf(cfg.getPath()).equals(root)) {
        return;
      }
    }
    working.remove(root);
    if (changedRoots.remove(root)) {
      changedPaths.keySet().removeIf(p -> rootOf(p).equals(root));
    }
    store.unlock(root, this);
  }

  public synchronized void closeAllConfigurations() {
    for (ConfigurationImpl cfg : new ArrayList<>(open)) {
      closeConfiguration(cfg);
    }
  }

  public void addConfigurationChangedListener(ConfigurationChangedListener listener, String path) {
    store.addListener(listener, listenerPath(path));
  }

  private static String listenerPath(String path) {
    try {
      return normalize(path);
    } catch (ConfigurationException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public void addConfigurationChangedListener(ConfigurationChangedListener listener, String path, int mask) throws ConfigurationException {
    // The mask is ignored in this stub, so the listener gets every change at or below the path and
    // every deletion above it. The engine's handler passes on only the change actions named in the
    // mask.
    store.addListener(listener, normalize(path));
  }

  public void removeConfigurationChangedListener(ConfigurationChangedListener listener, String path) {
    store.removeListener(listener, listenerPath(path));
  }
}
