// Stand-in for the request performance monitor (com.sap.util.monitor.jarm): replacement written
// for this project, called members only.
package com.sap.util.monitor.jarm;

/**
 * Monitor configuration. The component level comes from the system property
 * "jarm.component.level" (0, monitoring off, when unset).
 */
public final class ConfMonitor {

  private ConfMonitor() {
  }

  public static int getComponentLevel() {
    return Integer.getInteger("jarm.component.level", 0).intValue();
  }
}
