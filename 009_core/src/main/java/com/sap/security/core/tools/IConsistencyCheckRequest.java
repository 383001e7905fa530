package com.sap.security.core.tools;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMException;

/**
 * Passed to each consistency check plugin for one principal; the plugin reports findings through
 * the response it creates here.
 */
public interface IConsistencyCheckRequest { 

  /**
   * The different possible severities of log messages.
   */
  public static final String LOG_SEVERITY_ERROR   = "ERROR";
  /**
   * These values match the severity constants of IConsistencyCheckResponse.
   */
  public static final String LOG_SEVERITY_WARNING = "WARNING";
  public static final String LOG_SEVERITY_INFO    = "INFO";
  
  /**
   * Returns the principal ID.
   * 
   * @return the principal ID.
   */
  public String getPrincipalID();
  
  /**
   * Returns the principal of this request.
   * 
   * @return the principal.
   */
  public IPrincipal getPrincipal() throws UMException;
  
  /**
   * Returns the principal type.
   * 
   * @return the principal type.
   */
  public String getPrincipalTypeIdentifier() throws UMException;
  
  /**
   * Creates a new response object.
   * 
   * @return the new response object.
   */
  public IConsistencyCheckResponse createResponse(String errorType, String solution);
  
  /**
   * Adds a new message to the log.
   * 
   * @param severity the severity of the message.
   * @param message the message.
   * @param exception an {@link Exception} to be logged with the message. May be {@code null}.
   */
  public void addLogMessage(String severity,
                            String message,
                            Exception exception);
}
