package com.sap.security.core.role;

import com.sap.security.api.UMException;

/**
 *  Class should be thrown if a service action declaration is missing.
 */
public class NoSuchActionException extends UMException {

    static final long serialVersionUID = -7714431351027811220L;

    /** Thrown if the service action specified by the given action name is not defined
     *  in the specified service definition.
     *  @param service The relevant service definition.
     *  @param actionName The name of the missing action.
     */
    public NoSuchActionException(IService service, String actionName) {
        // The service argument must be non-null, since its name is read to build the message.
        super("Service action \"" + actionName + "\" not defined for service \""
            + service.getName() + "\"");
    }

    /** Thrown if an action with the given ID is not defined.
     *  @param actionUniqueId The ID of the missing action.
     */
    public NoSuchActionException(String actionUniqueId) {
        super("Action with id \"" + actionUniqueId + "\" not defined");
    }
}
