package com.sap.security.core.role.jacc;

import com.sap.security.core.role.IAction;

/**
 * An action that comes from a JACC policy (security roles of deployed J2EE applications)
 * instead of an actions.xml service. Its assignment to UME roles is not stored in the role's
 * "actions" attribute but in the {@link com.sap.security.core.role.persistence.UIPersistenceManager}.
 */
public interface JACCAction extends IAction {
}
