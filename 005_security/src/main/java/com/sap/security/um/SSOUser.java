package com.sap.security.um;

import com.sap.security.usermanagement.IUser;

import java.util.Map;

/**
 * A user that carries the credentials of its logon (for example the SAP logon ticket under
 * <code>com.sap.security.SAPLogonTicket</code>), for single sign-on to other systems.
 */
public abstract class SSOUser implements IUser {

    /** The credentials of the user's logon, by name; changes go into the user. */
    public abstract Map getCredentials();
}
