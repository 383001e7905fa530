// Stand-in for the application server engine's configuration manager: the committed tree, kept
// in a folder on disk (one file per root configuration) so that it survives a restart, the
// write locks of the roots and the change listeners. Its first start makes the services'
// property sheets (cluster_data) and the security service's user management configurations.
package com.sap.engine.core.configuration.impl;

import com.sap.engine.frame.core.configuration.ChangeEvent;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationChangedListener;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.engine.frame.core.configuration.ConfigurationLockedException;
import com.sap.engine.frame.core.configuration.addons.PropertySheet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConfigurationStore implements ConfigurationHandlerFactory {

  private static final String SUFFIX = ".cfg";

  private final File folder;

  /** committed roots; a committed tree is never changed, commits replace it */
  final Map<String, Node> roots = new ConcurrentHashMap<>();

  private final Map<String, HandlerImpl> writeLocks = new HashMap<>();

  private final List<Object[]> listeners = new ArrayList<>();

  private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "configuration change events");
    t.setDaemon(true);
    return t;
  });

  /**
   * Opens the configuration manager kept in folder (created when missing).
   */
  public ConfigurationStore(File folder) throws IOException {
    this.folder = folder;
    if (!folder.isDirectory() && !folder.mkdirs()) {
      throw new IOException("cannot create configuration folder " + folder);
    }
    File[] files = folder.listFiles();
    for (int i = 0; i < files.length; i++) {
      String fileName = files[i].getName();
      if (fileName.endsWith(SUFFIX)) {
        InputStream in = new FileInputStream(files[i]);
        try {
          roots.put(decode(fileName.substring(0, fileName.length() - SUFFIX.length())), Node.read(in));
        } finally {
          in.close();
        }
      }
    }
    if (!roots.containsKey("cluster_data")) {
      createClusterData();
    }
  }

  /**
   * The engine's service property sheets, made under cluster_data/server/cfg/services on the
   * first start: the service's name, then its properties (KEY=DEFAULT).
   */
  private static final String[][] SERVICE_PROPERTIES = {
    {"com.sap.security.core.ume.service",
      "ume.persistence.data_source_configuration=dataSourceConfiguration_database_only.xml",
      "ume.authenticationFactory=com.sap.security.core.logon.imp.SAPJ2EEAuthenticator",
      "ume.logonAuthenticationFactory=com.sap.security.core.logon.imp.SAPJ2EEAuthenticator",
      "ume.login.context=ticket", "ume.login.context.default=ticket", "ume.login.guest_user.uniqueids=Guest",
      "ume.superadmin.activated=FALSE", "login.ticket_keyalias=SAPLogonTicketKeypair",
      "login.ticket_keystore=TicketKeystore", "login.ticket_lifetime=8", "com.sap.security.core.umap.key=",
      "ume.logon.security_policy.auto_unlock_time=60", "ume.logon.security_policy.password_expire_days=99999",
      "ume.logon.security_policy.lock_after_invalid_attempts=6", "ume.logon.security_policy.useridmaxlength=20",
      "ume.logon.r3master.adapterid=master", "ume.r3.connection.master.poolmaxsize=10",
      "ume.r3.connection.master.poolmaxwait=10000", "ume.r3.connection.master.ashost=", "ume.r3.connection.master.sysnr=",
      "ume.r3.connection.master.client=", "ume.r3.connection.master.user=", "ume.r3.connection.master.passwd=",
      "ume.r3.connection.master.lang=", "ume.r3.connection.master.msghost=", "ume.r3.connection.master.msserv=",
      "ume.r3.connection.master.group=", "ume.r3.connection.master.r3name=", "ume.r3.connection.master.gwhost=",
      "ume.r3.connection.master.gwserv=", "ume.r3.connection.master.snc_lib=", "ume.r3.connection.master.snc_mode=",
      "ume.r3.connection.master.snc_myname=", "ume.r3.connection.master.snc_partnername=",
      "ume.r3.connection.master.snc_qop="},
    {"security", "LoginModuleClassLoaders="},
  };

  /** Configurations of the security service's user management data, made on the first start. */
  private static final String[] SECURITY_CONFIGURATIONS = {"userstores/UME User Store/configuration", "configurations"};

  /**
   * First start: the root cluster_data with the service property sheets, and the security
   * service's configurations of the user management.
   */
  private void createClusterData() throws IOException {
    try {
      HandlerImpl handler = new HandlerImpl(this);
      Configuration services = handler.createRootConfiguration("cluster_data").createSubConfiguration("server")
          .createSubConfiguration("cfg").createSubConfiguration("services");
      for (String[] service : SERVICE_PROPERTIES) {
        PropertySheet sheet = services.createSubConfiguration(service[0], Configuration.CONFIG_TYPE_PROPERTYSHEET)
            .getPropertySheetInterface();
        for (int i = 1; i < service.length; i++) {
          int eq = service[i].indexOf('=');
          sheet.createPropertyEntry(service[i].substring(0, eq), service[i].substring(eq + 1), "");
        }
      }
      if (!roots.containsKey("security")) {
        Configuration security = handler.createRootConfiguration("security");
        for (String path : SECURITY_CONFIGURATIONS) {
          Configuration c = security;
          for (String name : path.split("/")) {
            c = c.existsSubConfiguration(name) ? c.getSubConfiguration(name) : c.createSubConfiguration(name);
          }
        }
      }
      handler.commit();
      handler.closeAllConfigurations();
    } catch (ConfigurationException e) {
      throw new IOException("cannot create cluster_data in " + folder + ": " + e, e);
    }
  }

  public File getFolder() {
    return folder;
  }

  public ConfigurationHandler getConfigurationHandler() {
    return new HandlerImpl(this);
  }

  synchronized void lock(String root, HandlerImpl handler) throws ConfigurationLockedException {
    HandlerImpl owner = writeLocks.get(root);
    if (owner != null && owner != handler) {
      throw new ConfigurationLockedException("configuration " + root + " is locked for write by another handler");
    }
    writeLocks.put(root, handler);
  }

  synchronized void unlock(String root, HandlerImpl handler) {
    if (writeLocks.get(root) == handler) {
      writeLocks.remove(root);
    }
  }

  /**
   * Makes the given roots the committed ones (null deletes a root), writes them to disk and tells
   * the listeners of the changed paths.
   */
  void commit(Map<String, Node> changedRoots, Map<String, Integer> changedPaths) throws ConfigurationException {
    synchronized (this) {
      for (Iterator<Map.Entry<String, Node>> i = changedRoots.entrySet().iterator(); i.hasNext();) {
        Map.Entry<String, Node> e = i.next();
        File file = new File(folder, encode(e.getKey()) + SUFFIX);
        try {
          if (e.getValue() == null) {
            roots.remove(e.getKey());
            Files.deleteIfExists(file.toPath());
          } else {
            File tmp = new File(folder, encode(e.getKey()) + ".tmp");
            OutputStream out = new FileOutputStream(tmp);
            try {
              e.getValue().write(out);
            } finally {
              out.close();
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            roots.put(e.getKey(), e.getValue());
          }
        } catch (IOException ex) {
          throw new ConfigurationException("cannot write configuration " + e.getKey() + " to " + folder + ": " + ex, ex);
        }
      }
    }
    fireChanges(changedPaths);
  }

  private void fireChanges(Map<String, Integer> changedPaths) {
    List<Object[]> registered;
    synchronized (listeners) {
      registered = new ArrayList<>(listeners);
    }
    for (Object[] registration : registered) {
      final ConfigurationChangedListener listener = (ConfigurationChangedListener) registration[0];
      String path = (String) registration[1];
      List<ChangeEvent> details = new ArrayList<>();
      for (Map.Entry<String, Integer> changed : changedPaths.entrySet()) {
        // a change at the path or below it, or the deletion of a configuration above it
        if (changed.getKey().equals(path) || changed.getKey().startsWith(path + "/")
            || (path.startsWith(changed.getKey() + "/") && (changed.getValue() & ChangeEvent.ACTION_DELETED) != 0)) {
          details.add(new ChangeEvent(changed.getKey(), changed.getValue(), null));
        }
      }
      if (!details.isEmpty()) {
        final ChangeEvent event = new ChangeEvent(path, ChangeEvent.ACTION_MODIFIED, details.toArray(new ChangeEvent[0]));
        events.execute(() -> listener.configurationChanged(event));
      }
    }
  }

  void addListener(ConfigurationChangedListener listener, String path) {
    synchronized (listeners) {
      listeners.add(new Object[] {listener, path});
    }
  }

  void removeListener(ConfigurationChangedListener listener, String path) {
    synchronized (listeners) {
      for (Iterator<Object[]> i = listeners.iterator(); i.hasNext();) {
        Object[] registration = i.next();
        if (registration[0] == listener && path.equals(registration[1])) {
          i.remove();
        }
      }
    }
  }

  private static String encode(String name) {
    try {
      return URLEncoder.encode(name, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String decode(String name) {
    try {
      return URLDecoder.decode(name, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
