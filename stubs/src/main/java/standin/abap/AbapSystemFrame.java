// Stand-in for the ABAP systems the connector (com.sap.mw.jco, com.sap.conn.jco) reaches: a service of
// the server start that sets up in-process stand-in systems (com.sap.mw.jco.AbapSystem) from its settings.
package standin.abap;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ApplicationServiceFrame;
import com.sap.engine.frame.ServiceException;
import com.sap.mw.jco.AbapSystem;
import com.sap.mw.jco.UserModules;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Settings (service properties):
 * <pre>
 * system.SID=HOST:SYSNR            a system reached by direct connection to HOST, system number SYSNR,
 *                                  and by load balancing over its message server on HOST (system ID SID)
 * user.SID.CLIENT.USER=PW[,ROLE..] a user of the system's client, with password and roles
 * trust.SID=FILE                   the system accepts the logon tickets signed by the certificates in
 *                                  FILE (a keystore, read without password, or certificate file), e.g.
 *                                  the user management's ticket keystore of the server start
 * </pre>
 * Each system runs the user and role function modules (UserModules) besides RFC_PING and
 * RFC_SYSTEM_INFO.
 */
public class AbapSystemFrame implements ApplicationServiceFrame {

  private final List<AbapSystem> systems = new ArrayList<AbapSystem>();

  public void start(ApplicationServiceContext context) throws ServiceException {
    Properties p = context.getServiceState().getProperties();
    for (Iterator<Map.Entry<Object, Object>> i = p.entrySet().iterator(); i.hasNext();) {
      Map.Entry<Object, Object> e = i.next();
      String key = (String) e.getKey();
      if (!key.startsWith("system.")) {
        continue;
      }
      String sid = key.substring("system.".length());
      String address = ((String) e.getValue()).trim();
      int colon = address.lastIndexOf(':');
      if (colon < 0) {
        throw new ServiceException(new IllegalArgumentException("system." + sid + " must be HOST:SYSNR, not " + address));
      }
      AbapSystem system = new AbapSystem(sid, address.substring(0, colon));
      UserModules.install(system);
      String prefix = "user." + sid + ".";
      for (Iterator<Map.Entry<Object, Object>> j = p.entrySet().iterator(); j.hasNext();) {
        Map.Entry<Object, Object> u = j.next();
        String userKey = (String) u.getKey();
        int dot = userKey.indexOf('.', prefix.length());
        if (userKey.startsWith(prefix) && dot > 0) {
          String[] values = ((String) u.getValue()).split(",");
          String[] roles = new String[values.length - 1];
          for (int r = 1; r < values.length; r++) {
            roles[r - 1] = values[r].trim();
          }
          system.addUser(userKey.substring(prefix.length(), dot), userKey.substring(dot + 1), values[0].trim(), roles);
        }
      }
      String trust = p.getProperty("trust." + sid);
      try {
        for (X509Certificate c : trust == null ? new ArrayList<X509Certificate>() : certificates(new File(trust.trim()))) {
          system.trustTicketIssuer(c);
        }
      } catch (Exception x) {
        throw new ServiceException(new IllegalArgumentException("trust." + sid + ": no certificates in " + trust, x));
      }
      system.register(address.substring(0, colon), address.substring(colon + 1));
      system.registerMessageServer(address.substring(0, colon));
      systems.add(system);
    }
  }

  /** The certificates of a keystore file (JKS or PKCS12) or of a certificate file (DER or PEM). */
  private static List<X509Certificate> certificates(File file) throws Exception {
    List<X509Certificate> result = new ArrayList<X509Certificate>();
    try {
      KeyStore store = KeyStore.getInstance(file, (char[]) null);
      for (String alias : Collections.list(store.aliases())) {
        if (store.getCertificate(alias) instanceof X509Certificate) {
          result.add((X509Certificate) store.getCertificate(alias));
        }
      }
    } catch (KeyStoreException notAKeystore) {
      try (InputStream in = new FileInputStream(file)) {
        for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
          result.add((X509Certificate) c);
        }
      }
    }
    if (result.isEmpty()) {
      throw new KeyStoreException("no certificate");
    }
    return result;
  }

  public void stop() {
    for (AbapSystem system : systems) {
      system.unregister();
    }
    systems.clear();
  }
}
