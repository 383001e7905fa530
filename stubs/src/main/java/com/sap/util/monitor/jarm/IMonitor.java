// Stand-in for the request performance monitor (com.sap.util.monitor.jarm): replacement written
// for this project, called members only.
package com.sap.util.monitor.jarm;

/**
 * Measures the time spent in the components of one request.
 */
public interface IMonitor {

  public void startComponent(String component);

  public void startComponent(int level, String component);

  public void endComponent(String component);

  public void endComponent(int level, String component);

  /** Notes an action within a component, at the given level. */
  public void compAction(int level, String component, String action);

  public void setUser(String user);

  /** Ends the request. */
  public void endRequest(String request);
}
