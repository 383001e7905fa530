package com.sap.security.usermanagement;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * The logon account of a user: logon ID, password, lock state, validity and logon statistics.
 * Changes are made between <code>prepare()</code> and <code>commit()</code>.
 */
public interface IUserAccount {

    public String getLogonUid();

    public Date created();

    public Date lastModified();

    public Date getValidFromDate();

    public void setValidFromDate(Date validFrom);

    public Date getValidToDate();

    public void setValidToDate(Date validTo);

    public boolean isPasswordChangeRequired();

    public void setPasswordChangeRequired(boolean changeRequired);

    /** Sets an initial password (the user must change it at the next logon). */
    public void setPassword(String initialPassword);

    /** Changes the password from the old to the new one. */
    public void setPassword(String oldPassword, String newPassword);

    public boolean checkPassword(String password);

    public Date getLastPasswordChangedDate();

    public boolean isLocked();

    /**
     * The reason is kept with the lock and read back by getLockReason.
     */
    public void setLocked(boolean lock, int reason);

    public int getLockReason();

    public Date getLastFailedLogonDate();

    public void setLastFailedLogonDate(Date timeStamp);

    public int getFailedLogonAttempts();

    public void setFailedLogonAttempts(int attempts);

    public void incrementFailedLogonAttempts();

    public void resetFailedLogonAttempts();

    public Date getLastSuccessfulLogonDate();

    public void setLastSuccessfulLogonDate(Date timeStamp);

    public int getSuccessfulLogonCounts();

    public void setSuccessfulLogonCounts(int counts);

    public void incrementSuccessfulLogonCounts();

    /**
     * The certificates with which this account can log on.
     */
    public X509Certificate[] getCertificates();

    public void setCertificates(X509Certificate[] certificates);

    public void setApprove(boolean approved, String companyName);

    /**
     * Starts a change. The setters belong between this call and commit() or rollback().
     */
    public void prepare();

    /**
     * Stores the changes made since prepare(); failure is a UMException.
     */
    public void commit() throws UMException;

    /**
     * Drops the changes made since prepare().
     */
    public void rollback();

    public void save();

    public void delete() throws UMException;
}
