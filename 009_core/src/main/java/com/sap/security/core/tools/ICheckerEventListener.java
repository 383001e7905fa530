package com.sap.security.core.tools;

/**
 * Callbacks for progress of a check and a repair run; progress is reported as a percentage.
 */
public interface ICheckerEventListener {
  
  /**
   * Event that gets fired when check is starting.
   */
  public void checkProcessStarted();
  
  /**
   * Event that gets fired when check is finished.
   */
  public void checkProcessFinished();
  
  /**
   * Event that gets fired when repair is starting.
   */
  public void repairProcessStarted();
  
  /**
   * Event that gets fired when repair is finished.
   */
  public void repairProcessFinished();
  
  /**
   * Event that gets fired to indicate the progress of check.
   */
  public void checkProgressChanged(int percent);
  
  /**
   * Event that gets fired to indicate the progress of repair.
   */
  public void repairProgressChanged(int percent);
}
