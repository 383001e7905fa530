// Stand-in for the application server engine: a committed change of the configuration manager.
package com.sap.engine.frame.core.configuration;

public class ChangeEvent {

  public static final int ACTION_MODIFIED = 1;

  public static final int ACTION_CREATED = 2;

  public static final int ACTION_DELETED = 4;

  private final String path;

  private final int action;

  private final ChangeEvent[] details;

  public ChangeEvent(String path, int action, ChangeEvent[] details) {
    this.path = path;
    this.action = action;
    this.details = details;
  }

  /**
   * Path of the configuration the listener was registered for (of the detailed events: of the
   * changed configuration).
   */
  public String getPath() {
    return path;
  }

  /**
   * ACTION_MODIFIED, ACTION_CREATED and/or ACTION_DELETED (bits).
   */
  public int getAction() {
    return action;
  }

  /**
   * One event for each configuration changed by the commit.
   */
  public ChangeEvent[] getDetailedChangeEvents() {
    return details == null ? new ChangeEvent[0] : details.clone();
  }

  public String toString() {
    return "ChangeEvent[" + path + ", " + action + "]";
  }
}
