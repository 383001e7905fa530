// Stand-in for the ABAP connector, version 3 API (com.sap.conn.jco): called members only, handing on to the com.sap.mw.jco stand-in.
package com.sap.conn.jco;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Destinations by name. Their logon data (jco.client.* properties, jco.destination.peak_limit for
 * the number of connections) are registered with registerDestination.
 */
public class JCoDestinationManager {

  /**
   * Only this map holds destinations; JCo asks a registered DestinationDataProvider instead.
   */
  private static final Map<String, Destination> DESTINATIONS = new HashMap<String, Destination>();

  private JCoDestinationManager() {
  }

  public static JCoDestination getDestination(String name) throws JCoException {
    synchronized (DESTINATIONS) {
      Destination d = DESTINATIONS.get(name);
      if (d == null) {
        throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE", "Destination " + name + " does not exist");
      }
      return d;
    }
  }

  /** Registers (or replaces) the logon data of a destination; null removes it. */
  public static void registerDestination(String name, Properties properties) {
    synchronized (DESTINATIONS) {
      if (properties == null) {
        DESTINATIONS.remove(name);
      } else {
        DESTINATIONS.put(name, new Destination(name, properties));
      }
    }
  }
}
