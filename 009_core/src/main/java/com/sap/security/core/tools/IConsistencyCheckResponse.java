package com.sap.security.core.tools;

import java.util.Collection;
import java.util.Map;

/**
 * Result of a check on one principal: an error type, a solution strategy with its targets, log
 * messages, and optionally nested responses as suggested actions.
 */
public interface IConsistencyCheckResponse {
  
  /**
   * The default error type identifier for OK.
   */
  public static final String DEFAULT_ERROR_TYPE = "no_error";
  
  /**
   * Solution strategy identifier "delete principal".
   */
  public static final String SOLUTION_DELETE_PRINCIPAL = "DELETE_PRINCIPAL";
  
  /**
   * Solution strategy identifier "delete attribute".
   */
  public static final String SOLUTION_DELETE_ATTRIBUTE = "DELETE_ATTRIBUTE";
  
  /**
   * Solution strategy identifier "delete values".
   */
  public static final String SOLUTION_DELETE_VALUES = "DELETE_VALUES";

  /**
   * Solution strategy identifier "ACTION_COLLECTION".
   */
  public static final String SOLUTION_ACTION_COLLECTION = "ACTION_COLLECTION";
  
  /**
   * The severities of log messages.
   */
  public static final String LOG_SEVERITY_ERROR   = "ERROR";
  /**
   * Same values as in IConsistencyCheckRequest, so either set may be passed to addLogMessage.
   */
  public static final String LOG_SEVERITY_WARNING = "WARNING";
  public static final String LOG_SEVERITY_INFO    = "INFO";
  
  /**
   * The keys for details.
   */
  public static final String KEY_ERROR_TYPE       = "error";
  /**
   * Keys of the map returned by getDetails().
   */
  public static final String KEY_SOLUTION         = "solution";
  public static final String KEY_DISPLAY_MESSAGE  = "display_message";
  
  /**
   * Sets the error type for this response.
   *
   * @param errorType the error type.
   */
  public void setErrorType(String errorType);
  
  /**
   * Gets the error type for this response.
   * 
   * @return the error type.
   */
  public String getErrorType();
  
  /**
   * Adds a detail to the details map.
   * 
   * @param key the key.
   * @param value the value.
   */
  public void setDetail(String key, Exception value);
  
  /**
   * Adds a detail to the details map.
   * 
   * @param key the key.
   * @param value the value.
   */
  public void setDetail(String key, String value);
  
  /**
   * Gets the details map.
   * 
   * @return the details map.
   */
  public Map getDetails();

  /**
   * Sets the solution strategy to be SOLUTION_DELETE_PRINCIPAL.
   * 
   * @param ids the IDs of the principals to be deleted.
   */
  public void setSolutionDeletePrincipals(Collection ids);

  /**
   * Sets the solution strategy to be SOLUTION_DELETE_ATTRIBUTE.
   * 
   * @param ids the IDs of the principal. 
   * @param namespace the namespace of the attribute to delete.
   * @param attribute the attribute to be deleted.
   */
  public void setSolutionDeleteAttribute(Collection ids, String namespace, String attribute);
  
  /**
   * Sets the solution strategy to be SOLUTION_DELETE_VALUES.
   * 
   * @param ids the IDs of the principals.
   * @param namespace the namespace.
   * @param attribute the attribute.
   * @param values the values to delete.
   */
  public void setSolutionDeleteAttributeValues(Collection ids,
          String namespace,
          String attribute,
          Collection values);
  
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
  
  /**
   * Requests that further checks be aborted.
   */
  public void abortFurtherChecks();
  
  
  /**
   * Adds a response as an action suggestion.
   *  
   * @param action the response to add.
   */
  public void addResponse(IConsistencyCheckResponse action);
}
