// Stand-in for the ABAP connector (com.sap.mw.jco): called members only; function modules run in an in-process stand-in ABAP system (AbapSystem).
package com.sap.mw.jco;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for an ABAP system reached by the connector: it lives in this process, is reached
 * under the addresses it is registered for (application server host and system number, or
 * message server host and system ID), checks logons against its user table (per client: user,
 * password, lock flag, roles) and runs the function modules registered with it.
 */
public class AbapSystem {

  /** A function module: its interface and what it does. */
  public interface FunctionModule {

    /** The interface: import, export and table parameters (each list may be null). */
    public JCO.Function template();

    /** Runs the module on the parameters of a call; fails with a JCO.AbapException to raise one. */
    public void execute(Session session, JCO.Function function);
  }

  /** A user of one client. */
  public static class User {
    final String name;
    String password;
    boolean locked;
    final Set<String> roles = new LinkedHashSet<String>();

    User(String name, String password) {
      this.name = name;
      this.password = password;
    }
  }

  private static final Map<String, AbapSystem> ADDRESSES = new HashMap<String, AbapSystem>();

  private final String systemID;
  private final String host;
  private final String codepage = "1100";
  private final Map<String, Map<String, User>> clients = new HashMap<String, Map<String, User>>();
  private final Map<String, FunctionModule> modules = new HashMap<String, FunctionModule>();
  private final List<String> addresses = new ArrayList<String>();

  public AbapSystem(String systemID, String host) {
    this.systemID = systemID;
    this.host = host;
    addModule("RFC_PING", new FunctionModule() {
      public JCO.Function template() {
        return new JCO.Function("RFC_PING");
      }

      public void execute(Session session, JCO.Function function) {
      }
    });
    addModule("RFC_SYSTEM_INFO", new FunctionModule() {
      public JCO.Function template() {
        JCO.Structure rfcsi = new JCO.Structure("RFCSI");
        for (String f : new String[] {"RFCPROTO", "RFCCHARTYP", "RFCINTTYP", "RFCFLOTYP", "RFCDEST", "RFCHOST", "RFCSYSID",
            "RFCDATABS", "RFCDBHOST", "RFCDBSYS", "RFCSAPRL", "RFCMACH", "RFCOPSYS", "RFCTZONE", "RFCDAYST", "RFCIPADDR",
            "RFCKERNRL", "RFCHOST2", "RFCSI_RESV"}) {
          rfcsi.addInfo(f, JCO.TYPE_CHAR, 32);
        }
        JCO.ParameterList exports = new JCO.ParameterList();
        exports.addInfo("RFCSI_EXPORT", JCO.TYPE_STRUCTURE, rfcsi.getTabLength(), -1, 0, null, null, 0, rfcsi.getMetaData(), null);
        return new JCO.Function("RFC_SYSTEM_INFO", null, exports, null);
      }

      public void execute(Session session, JCO.Function function) {
        JCO.Structure s = function.getExportParameterList().getStructure("RFCSI_EXPORT");
        s.put("RFCPROTO", "011");
        s.put("RFCCHARTYP", codepage);
        s.put("RFCSYSID", systemID);
        s.put("RFCDEST", AbapSystem.this.host + "_" + systemID);
        s.put("RFCHOST", AbapSystem.this.host);
        s.put("RFCHOST2", AbapSystem.this.host);
        // the system runs in this process, so its address is this host's
        String ip;
        try {
          ip = java.net.InetAddress.getLocalHost().getHostAddress();
        } catch (java.net.UnknownHostException e) {
          ip = java.net.InetAddress.getLoopbackAddress().getHostAddress();
        }
        s.put("RFCIPADDR", ip);
        s.put("RFCOPSYS", System.getProperty("os.name"));
      }
    });
  }

  public String getSystemID() {
    return systemID;
  }

  /** Makes the system reachable by direct connection to this application server. */
  public synchronized void register(String ashost, String sysnr) {
    bind(("as:" + ashost + "/" + sysnr).toLowerCase(Locale.ENGLISH));
  }

  /** Makes the system reachable by load balancing over this message server. */
  public synchronized void registerMessageServer(String mshost) {
    bind(("ms:" + mshost + "/" + systemID).toLowerCase(Locale.ENGLISH));
  }

  /**
   * Makes the system reachable as the server program registered at the gateway gwhost, service
   * gwserv under the program ID program (connections of jco.client.type E).
   */
  public synchronized void registerServer(String gwhost, String gwserv, String program) {
    bind(("tp:" + gwhost + "/" + gwserv + "/" + program).toLowerCase(Locale.ENGLISH));
  }

  private void bind(String address) {
    synchronized (ADDRESSES) {
      ADDRESSES.put(address, this);
    }
    addresses.add(address);
  }

  /** The system is no longer reachable. */
  public synchronized void unregister() {
    synchronized (ADDRESSES) {
      for (String a : addresses) {
        if (ADDRESSES.get(a) == this) {
          ADDRESSES.remove(a);
        }
      }
    }
    addresses.clear();
  }

  public synchronized void addUser(String client, String user, String password, String... roles) {
    Map<String, User> users = clients.get(client);
    if (users == null) {
      users = new HashMap<String, User>();
      clients.put(client, users);
    }
    User u = new User(user.toUpperCase(Locale.ENGLISH), password);
    for (String r : roles) {
      u.roles.add(r);
    }
    users.put(u.name, u);
  }

  /** Removes the user from the client's user table. */
  public synchronized void removeUser(String client, String user) {
    Map<String, User> users = clients.get(client);
    if (users != null && user != null) {
      users.remove(user.toUpperCase(Locale.ENGLISH));
    }
  }

  public synchronized void addModule(String name, FunctionModule module) {
    modules.put(name.toUpperCase(Locale.ENGLISH), module);
  }

  synchronized FunctionModule module(String name) {
    return modules.get(name.toUpperCase(Locale.ENGLISH));
  }

  /** The users of a client, sorted by name. */
  synchronized List<User> getUsers(String client) {
    Map<String, User> users = clients.get(client);
    List<User> result = new ArrayList<User>(users == null ? new ArrayList<User>() : users.values());
    result.sort((a, b) -> a.name.compareTo(b.name));
    return result;
  }

  /** The user of a client, or null. */
  public synchronized User getUser(String client, String user) {
    Map<String, User> users = clients.get(client);
    return users == null || user == null ? null : users.get(user.toUpperCase(Locale.ENGLISH));
  }

  /** Connects to a registered server program: it takes calls without a logon. */
  static Session connectServer(Properties p) {
    return find(p).new Session(p.getProperty("jco.client.client", ""), "", p.getProperty("jco.client.lang", "EN"));
  }

  static AbapSystem find(Properties p) {
    String address;
    String ashost = p.getProperty("jco.client.ashost");
    if ("E".equals(p.getProperty("jco.client.type"))) {
      address = "tp:" + p.getProperty("jco.client.gwhost", "") + "/" + p.getProperty("jco.client.gwserv", "") + "/"
          + p.getProperty("jco.client.tpname", "");
    } else if (ashost != null && ashost.length() > 0) {
      address = "as:" + ashost + "/" + p.getProperty("jco.client.sysnr", "");
    } else {
      address = "ms:" + p.getProperty("jco.client.mshost", "") + "/" + p.getProperty("jco.client.r3name", "");
    }
    synchronized (ADDRESSES) {
      AbapSystem system = ADDRESSES.get(address.toLowerCase(Locale.ENGLISH));
      if (system == null) {
        throw new JCO.Exception(JCO.Exception.JCO_ERROR_COMMUNICATION, "JCO_ERROR_COMMUNICATION",
            "Connect to SAP gateway failed: partner " + address.substring(3) + " not reached");
      }
      return system;
    }
  }

  /** Connects and logs on with the properties of a client. */
  static Session logon(Properties p) {
    AbapSystem system = find(p);
    String client = p.getProperty("jco.client.client", "");
    String user = p.getProperty("jco.client.user", "");
    if (p.getProperty("jco.client.mysapsso2", "").length() > 0 && user.length() == 0) {
      throw new JCO.Exception(JCO.Exception.JCO_ERROR_LOGON_FAILURE, "RFC_ERROR_LOGON_FAILURE",
          "Logon with SAP logon tickets is not accepted by system " + system.systemID);
    }
    synchronized (system) {
      if (!system.clients.containsKey(client)) {
        throw new JCO.Exception(JCO.Exception.JCO_ERROR_LOGON_FAILURE, "RFC_ERROR_LOGON_FAILURE",
            "Client " + client + " is not available in system " + system.systemID);
      }
      User u = system.getUser(client, user);
      if (u == null || u.password == null || !u.password.equals(p.getProperty("jco.client.passwd"))) {
        throw new JCO.Exception(JCO.Exception.JCO_ERROR_LOGON_FAILURE, "RFC_ERROR_LOGON_FAILURE",
            "Name or password is incorrect (repeat logon)");
      }
      if (u.locked) {
        throw new JCO.Exception(JCO.Exception.JCO_ERROR_LOGON_FAILURE, "RFC_ERROR_LOGON_FAILURE",
            "User is locked. Please notify the person responsible");
      }
      return system.new Session(client, u.name, p.getProperty("jco.client.lang", "EN"));
    }
  }

  /** A logged-on connection. */
  public class Session {

    private final String client;
    private final String user;
    private final String language;
    private boolean valid = true;

    Session(String client, String user, String language) {
      this.client = client;
      this.user = user;
      this.language = language;
    }

    public AbapSystem getSystem() {
      return AbapSystem.this;
    }

    public String getClient() {
      return client;
    }

    public String getUser() {
      return user;
    }

    boolean isValid() {
      return valid;
    }

    void ping() {
    }

    JCO.Attributes attributes(String clientCodepage) {
      return new JCO.Attributes(user, client, language, systemID, host, codepage);
    }

    void execute(JCO.Function function) {
      FunctionModule m = module(function.getName());
      if (m == null) {
        throw new JCO.AbapException("FU_NOT_FOUND", "Function module \"" + function.getName() + "\" not found");
      }
      try {
        m.execute(this, function);
        valid = true;
      } catch (JCO.Exception e) {
        throw e;
      } catch (RuntimeException e) {
        valid = false;
        throw new JCO.Exception(JCO.Exception.JCO_ERROR_SYSTEM_FAILURE, "RFC_ERROR_SYSTEM_FAILURE", String.valueOf(e));
      }
    }

    /** The interface of a function module: one field per parameter, flagged by kind; null if unknown. */
    JCO.MetaData functionInterface(String name) {
      FunctionModule m = module(name);
      if (m == null) {
        return null;
      }
      JCO.Function f = m.template();
      JCO.MetaData fi = new JCO.MetaData(f.getName());
      addParameters(fi, f.getImportParameterList(), JCO.MetaData.IMPORT_PARAMETER);
      addParameters(fi, f.getExportParameterList(), JCO.MetaData.EXPORT_PARAMETER);
      addParameters(fi, f.getTableParameterList(), JCO.MetaData.TABLE_PARAMETER);
      return fi;
    }

    private void addParameters(JCO.MetaData fi, JCO.ParameterList list, int flag) {
      if (list != null) {
        for (int i = 0; i < list.getFieldCount(); i++) {
          fi.add(list.getName(i), list.getType(i), list.getLength(i), list.defaults.get(i), list.fieldMetaData.get(i), flag);
        }
      }
    }

    /** The export parameters of a function module, or null. */
    JCO.MetaData exportInterface(String name) {
      FunctionModule m = module(name);
      return m == null || m.template().getExportParameterList() == null ? null : m.template().getExportParameterList();
    }

    /** The definition of a structure or table type used by one of the modules, or null. */
    JCO.MetaData structureDefinition(String name) {
      List<FunctionModule> all;
      synchronized (AbapSystem.this) {
        all = new ArrayList<FunctionModule>(modules.values());
      }
      for (FunctionModule m : all) {
        JCO.Function f = m.template();
        for (JCO.ParameterList list : new JCO.ParameterList[] {f.getImportParameterList(), f.getExportParameterList(), f.getTableParameterList()}) {
          for (int i = 0; list != null && i < list.getFieldCount(); i++) {
            JCO.MetaData md = list.fieldMetaData.get(i);
            if (md != null && name.equalsIgnoreCase(md.getName())) {
              return md.getMetaData();
            }
          }
        }
      }
      return null;
    }
  }
}
