// Stand-in for the ABAP connector (com.sap.mw.jco): called members only; function modules run in an in-process stand-in ABAP system (AbapSystem).
package com.sap.mw.jco;

import com.sap.security.api.ticket.InfoUnit;
import com.sap.security.core.ticket.imp.Ticket;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for an ABAP system reached by the connector: it lives in this process, is reached
 * under the addresses it is registered for (application server host and system number, or
 * message server host and system ID), checks logons against its user table (per client: user,
 * password, lock flag, roles) and runs the function modules registered with it. A logon with
 * jco.client.getsso2=1 gets a logon ticket the system signs with its own key (DSA); a logon with
 * a logon or assertion ticket (jco.client.mysapsso2, no user) is accepted when the ticket verifies
 * against the system's own certificate or one of the issuers it trusts (trustTicketIssuer), an
 * assertion ticket only when it names this system and client as recipient.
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
  private final List<X509Certificate> ticketIssuers = new ArrayList<X509Certificate>();
  private KeyPair ticketKey;
  private X509Certificate ticketCertificate;

  /** Info units of an assertion ticket: recipient client and system. */
  private static final int RECIPIENT_CLIENT = 15;
  private static final int RECIPIENT_SID = 16;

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

  /** Logon tickets signed with this certificate's key are accepted (the issuing server's certificate). */
  public synchronized void trustTicketIssuer(X509Certificate certificate) {
    ticketIssuers.add(certificate);
  }

  /** The certificate of the key this system signs its logon tickets with (made on first use). */
  public synchronized X509Certificate getTicketCertificate() {
    if (ticketCertificate == null) {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
        generator.initialize(1024);
        ticketKey = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + systemID);
        long now = System.currentTimeMillis();
        ticketCertificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
            BigInteger.valueOf(now), new Date(now), new Date(now + 3650L * 24 * 3600 * 1000), name, ticketKey.getPublic())
            .build(new JcaContentSignerBuilder("SHA1withDSA").build(ticketKey.getPrivate())));
      } catch (Exception e) {
        throw new IllegalStateException("No ticket key for system " + systemID, e);
      }
    }
    return ticketCertificate;
  }

  /** A logon ticket for the user of the client, valid for 8 hours. */
  synchronized String issueTicket(String client, String user) {
    try {
      X509Certificate certificate = getTicketCertificate();
      Ticket ticket = new Ticket();
      ticket.setMode(Ticket.MODE_CREATE);
      ticket.setUser(user);
      ticket.setSystemID(systemID);
      ticket.setSystemClient(client);
      ticket.setValidTime(8);
      ticket.setPrivateKeyPair(ticketKey.getPrivate(), new iaik.x509.X509Certificate(certificate.getEncoded()));
      ticket.create();
      return ticket.getTicket();
    } catch (Exception e) {
      throw new JCO.Exception(JCO.Exception.JCO_ERROR_SYSTEM_FAILURE, "RFC_ERROR_SYSTEM_FAILURE", "No logon ticket issued: " + e.getMessage());
    }
  }

  /** The user a logon or assertion ticket logs on; fails (logon failure) if the ticket does not verify or is not for this system. */
  String ticketUser(String b64ticket, String client) {
    List<X509Certificate> trusted;
    synchronized (this) {
      trusted = new ArrayList<X509Certificate>(ticketIssuers);
      if (ticketCertificate != null) {
        trusted.add(ticketCertificate);
      }
    }
    try {
      Ticket ticket = new Ticket();
      ticket.setCertificates(trusted.toArray(new X509Certificate[0]));
      ticket.setTicket(b64ticket.trim().replace("%2B", "+").replace("%2F", "/").replace("%3D", "="));
      ticket.verify();
      InfoUnit sid = ticket.getInfoUnit(RECIPIENT_SID);
      InfoUnit recipientClient = ticket.getInfoUnit(RECIPIENT_CLIENT);
      if ((sid != null && !systemID.equals(sid.getString("UTF-8"))) || (recipientClient != null && !client.equals(recipientClient.getString("UTF-8")))) {
        throw new IllegalArgumentException("the assertion ticket is for another system or client");
      }
      return ticket.getUser();
    } catch (Exception e) {
      throw new JCO.Exception(JCO.Exception.JCO_ERROR_LOGON_FAILURE, "RFC_ERROR_LOGON_FAILURE",
          "Logon ticket not accepted by system " + systemID + ": " + e.getMessage());
    }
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
    String ticket = p.getProperty("jco.client.mysapsso2", "");
    boolean ticketLogon = ticket.length() > 0 && user.length() == 0;
    if (ticketLogon) {
      user = system.ticketUser(ticket, client);
    }
    synchronized (system) {
      if (!system.clients.containsKey(client)) {
        throw new JCO.Exception(JCO.Exception.JCO_ERROR_LOGON_FAILURE, "RFC_ERROR_LOGON_FAILURE",
            "Client " + client + " is not available in system " + system.systemID);
      }
      User u = system.getUser(client, user);
      if (u == null || (!ticketLogon && (u.password == null || !u.password.equals(p.getProperty("jco.client.passwd"))))) {
        throw new JCO.Exception(JCO.Exception.JCO_ERROR_LOGON_FAILURE, "RFC_ERROR_LOGON_FAILURE",
            "Name or password is incorrect (repeat logon)");
      }
      if (u.locked) {
        throw new JCO.Exception(JCO.Exception.JCO_ERROR_LOGON_FAILURE, "RFC_ERROR_LOGON_FAILURE",
            "User is locked. Please notify the person responsible");
      }
      Session session = system.new Session(client, u.name, p.getProperty("jco.client.lang", "EN"));
      if ("1".equals(p.getProperty("jco.client.getsso2"))) {
        session.ticket = system.issueTicket(client, u.name);
      }
      return session;
    }
  }

  /** A logged-on connection. */
  public class Session {

    private final String client;
    private final String user;
    private final String language;
    private boolean valid = true;
    private String ticket;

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
      JCO.Attributes attributes = new JCO.Attributes(user, client, language, systemID, host, codepage);
      attributes.ssoTicket = ticket;
      return attributes;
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
