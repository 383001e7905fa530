// Stand-in for the request performance monitor (com.sap.util.monitor.jarm): replacement written
// for this project, called members only. Component times are written to java.util.logging at
// level FINE under the logger "com.sap.util.monitor.jarm".
package com.sap.util.monitor.jarm;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Monitor of one request (task) of a user.
 */
public class TaskMonitor implements IMonitor {

  private static final Logger LOG = Logger.getLogger("com.sap.util.monitor.jarm");

  private String mUser;
  private final String mRequest;
  private final Map mStarts = new HashMap();

  private TaskMonitor(String user, String request) {
    mUser = user;
    mRequest = request;
  }

  /** A monitor for the request of the user (user may be null). */
  public static IMonitor getRequestMonitor(String user, String request) {
    return new TaskMonitor(user, request);
  }

  public void startComponent(String component) {
    startComponent(0, component);
  }

  public void startComponent(int level, String component) {
    synchronized (mStarts) {
      mStarts.put(component, Long.valueOf(System.nanoTime()));
    }
  }

  public void endComponent(String component) {
    endComponent(0, component);
  }

  public void endComponent(int level, String component) {
    Long start;
    synchronized (mStarts) {
      start = (Long) mStarts.remove(component);
    }
    if (start != null && LOG.isLoggable(Level.FINE)) {
      LOG.fine(mRequest + " (" + mUser + "): " + component + " took "
          + (System.nanoTime() - start.longValue()) / 1000 + " us");
    }
  }

  public void compAction(int level, String component, String action) {
    if (LOG.isLoggable(Level.FINEST)) {
      LOG.finest(mRequest + " (" + mUser + "): " + component + ": " + action);
    }
  }

  public void setUser(String user) {
    mUser = user;
  }

  public void endRequest(String request) {
    synchronized (mStarts) {
      mStarts.clear();
    }
    if (LOG.isLoggable(Level.FINE)) {
      LOG.fine(request + " (" + mUser + ") ended");
    }
  }
}
