package com.sap.security.core.role;

import com.sap.security.api.UMException;

/**
 * Exception if an action requested does not exist 
 */
public class NoSuchActionException extends UMException {

  /**
   * Constructs a NoSuchActionException with the action unique ID specified as the detail message 
   * @param actionUniqueId The message
   */
  public NoSuchActionException(String actionUniqueId) {
    // The unique ID itself becomes the detail message, so it shows up verbatim in logs.
    super(actionUniqueId);
  }
  
  /**
   * Constructs a NoSuchActionException for an action that is not defined for the given service
   * @param service the service on which the action should occur
   * @param actionName the name of the action
   */
  public NoSuchActionException(IService service, String actionName)
  {
    // Dereferences service to build the message, so a null service throws NullPointerException
    // here.
    super("Service action \"" + actionName + "\" not defined for service \"" + service.getName() + "\"");
  }


  
  /**
   * Constructs a NoSuchActionException with the specified cascaded exception
   * @param thr The cascaded throwable
   */
  public NoSuchActionException(Throwable thr) {
    super(thr);
  }

}
