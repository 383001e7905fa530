/*
 * Four checks against the ABAP system, by user name, alias, certificate or ticket. Each returns a
 * LoginResult naming the user logged on. UserLockedException, a subclass of
 * AuthenticationFailedException, lets callers tell a locked account apart.
 */
package com.sap.security.um.r3;

import com.sap.security.usermanagement.AuthenticationFailedException;
import com.sap.security.usermanagement.UserLockedException;

import java.security.cert.CertificateException;

/**
 * Checks credentials against the ABAP system. Each check throws when the credentials do not
 * authenticate a user.
 */
interface LoginCheck {

    public LoginResult checkUserPassword(String user, String password, String language)
        throws AuthenticationFailedException, UserLockedException;

    public LoginResult checkAliasPassword(String alias, String password, String language)
        throws AuthenticationFailedException, UserLockedException;

    public LoginResult checkUserCertificate(String user, String b64certificate, String language)
        throws AuthenticationFailedException, UserLockedException, CertificateException;

    /**
     * The ticket is the only input here, and no language is passed, unlike the other three checks.
     */
    public LoginResult checkTicket(String b64ticket)
        throws AuthenticationFailedException, UserLockedException;
}
