/*
 * Editable logon account tied to an assigned user. It covers password checks and changes, X.509
 * certificates, lock state, validity dates, a security policy, and counters of successful and
 * failed logons. It also declares again the group and role membership methods of IGroup.
 */
package com.sap.security.api;

import java.util.Iterator;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

public interface IUserAccount extends IPrincipalMaint {

  /**
   * checkPassword answers with a boolean, while checkPasswordExtended returns an int and may throw
   * UMException.
   */
  public boolean checkPassword(String pass);
  public int checkPasswordExtended(String pass) throws UMException;
  /**
   * The certificate methods also declare CertificateException next to UMException.
   */
  public void deleteCertificates(X509Certificate[] certificate) throws UMException, CertificateException;
  public IUser getAssignedUser() throws UMException;
  public String getAssignedUserID();
  public X509Certificate[] getCertificates() throws UMException, CertificateException;
  /**
   * The failed-attempt count is read here and changed by incrementFailedLogonAttempts,
   * resetFailedLogonAttempts and setFailedLogonAttempts, none of which declares an exception.
   */
  public int getFailedLogonAttempts();
  public String getHashedPassword() throws UMException;
  public Date getLastFailedLogonDate();
  public Date getLastPasswordChangedDate();
  public Date getLastSuccessfulLogonDate();
  public int getLockReason();
  /**
   * getLogonUid returns the logon ID as a String, separate from getAssignedUserID.
   */
  public String getLogonUid();
  public Date getPreviousSuccessfulLogonDate();
  public String getSecurityPolicy();
  public int getSuccessfulLogonCounts();
  public Date getValidFromDate();
  public Date getValidToDate();
  public void incrementFailedLogonAttempts();
  public void incrementSuccessfulLogonCounts();
  /**
   * There are four lock queries; setLocked takes both a flag and an int reason, and getLockReason
   * reads an int.
   */
  public boolean isLocked();
  public boolean isPasswordChangeRequired();
  public boolean isPasswordDisabled();
  public boolean isPasswordLocked();
  public boolean isUserAccountLocked();
  public Date lockDate();
  public void resetFailedLogonAttempts();
  public void setCertificates(X509Certificate[] certificate) throws UMException, CertificateException;
  public void setFailedLogonAttempts(int attempts);
  public void setLastFailedLogonDate(Date timeStamp);
  public void setLastLogoutDate(Date timeStamp);
  public void setLastSuccessfulLogonDate(Date timeStamp);
  public void setLocked(boolean lock, int reason);
  /**
   * One setter takes only the new password, the other the old and new one, and both throw
   * InvalidPasswordException.
   */
  public void setPassword(String pass) throws InvalidPasswordException;
  public void setPassword(String oldpass, String newpass) throws InvalidPasswordException;
  public void setPasswordChangeRequired(boolean chng);
  public void setPasswordDisabled();
  /**
   * setSecurityPolicy takes a unique name and may throw UMException; getSecurityPolicy returns a
   * String.
   */
  public void setSecurityPolicy(String uniquename) throws UMException;
  public void setSuccessfulLogonCounts(int counts);
  public void setValidFromDate(Date date);
  public void setValidToDate(Date date);
  public Iterator getParentGroups(boolean recursive);
  public Iterator getRoles(boolean recursive);
  public boolean isMemberOfGroup(String parentId, boolean recursive);
  public boolean isMemberOfRole(String parentId, boolean recursive);
  /**
   * These four return nothing, so failure shows only as UMException.
   */
  public void addToGroup(String id) throws UMException;
  public void addToRole(String id) throws UMException;
  public void removeFromGroup(String id) throws UMException;
  public void removeFromRole(String id) throws UMException;
}
