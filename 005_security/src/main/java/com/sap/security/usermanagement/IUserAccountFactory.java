package com.sap.security.usermanagement;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * Provider of user accounts. Credentials maps use the keys
 * <code>com.sap.security.SAPUser</code>, <code>com.sap.security.SAPAliasUser</code>,
 * <code>com.sap.security.SAPPassword</code>, <code>com.sap.security.SAPLanguage</code>,
 * <code>com.sap.security.SAPLogonTicket</code> and <code>javax.servlet.http.X509Certificate</code>.
 */
public interface IUserAccountFactory extends IConfigurable {

    /**
     * Creates an account for a logon ID that is not in use yet.
     */
    public IUserAccount getNewUserAccount(String logonUid) throws UMException;

    public IUserAccount getUserAccount(String logonUid) throws UMException;

    /**
     * A certificate that cannot be read or mapped throws CertificateException.
     */
    public IUserAccount getUserAccount(X509Certificate certificate) throws CertificateException, UMException;

    /**
     * Finds the account named by the credentials. The keys are those listed for this interface.
     */
    public IUserAccount getUserAccount(Map credentials) throws UMException, CertificateException;

    /** Checks the credentials and returns the account they authenticate. */
    public IUserAccount getAuthenticatedUserAccount(Map credentials)
        throws UMException, AuthenticationFailedException, UserLockedException, CertificateException;

    /** Accounts (IUserAccount objects) matching the filter, at most maxCount. */
    public ISearchResult search(UserAccountSearchFilter filter, int maxCount);
}
