// Stand-in for the ABAP systems the connector (com.sap.mw.jco, com.sap.conn.jco) reaches: a service of
// the server start that sets up in-process stand-in systems (com.sap.mw.jco.AbapSystem) from its settings.
package standin.abap;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ApplicationServiceFrame;
import com.sap.engine.frame.ServiceException;
import com.sap.mw.jco.AbapSystem;
import com.sap.mw.jco.UserModules;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Settings (service properties):
 * <pre>
 * system.SID=HOST:SYSNR            a system reached by direct connection to HOST, system number SYSNR
 * user.SID.CLIENT.USER=PW[,ROLE..] a user of the system's client, with password and roles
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
      system.register(address.substring(0, colon), address.substring(colon + 1));
      systems.add(system);
    }
  }

  public void stop() {
    for (AbapSystem system : systems) {
      system.unregister();
    }
    systems.clear();
  }
}
