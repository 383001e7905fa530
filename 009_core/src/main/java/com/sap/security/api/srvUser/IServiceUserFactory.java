/*
 * Checks whether a user, given as IUser or by unique ID, is a service user.
 */
package com.sap.security.api.srvUser;

import com.sap.security.api.IConfigurable;
import com.sap.security.api.IUser;
import com.sap.security.api.UMException;

public interface IServiceUserFactory extends IConfigurable {

  public boolean isServiceUser(IUser user) throws UMException;

  public boolean isServiceUser(String uniqueID) throws UMException;
}
