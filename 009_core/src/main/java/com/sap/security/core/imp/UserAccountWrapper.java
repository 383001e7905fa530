package com.sap.security.core.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.InvalidPasswordException;
import com.sap.security.api.PrincipalNotAccessibleException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;

import java.lang.ref.WeakReference;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;

/**
 * Wraps a user account that is held only through a weak reference and is identified by its unique
 * ID. Each method re-resolves the account through the user account factory, checks read or write
 * access on the attribute it touches, then delegates. Getters request read access and setters
 * request write access.
 */
public class UserAccountWrapper extends AbstractWrapper implements IUserAccount {
    
    static final long serialVersionUID = -2917107199076759210L;    
    public final static String VERSIONSTRING = 
    "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/UserAccountWrapper.java#4 $ from $DateTime: 2011/01/20 14:45:09 $ ($Change: 25777 $)";
    
    public UserAccountWrapper(IUserAccount userAccount, AttributeList attrList) {
        // The unique ID is taken from the given account and is the only identity the wrapper
        // keeps. Equality, hashing and every reload are keyed on it. The account must also
        // implement IPrincipal or this cast fails.
        super(((IPrincipal)userAccount).getUniqueID(), attrList); 
        // Held weakly so the wrapper does not keep the account alive. If it is collected,
        // getCachedUserAccount loads it again from the factory by mUniqueID.
        mReadonlyPrincipal = new WeakReference(userAccount);
    }
    

    /**
     * Get all the parents of the Principal
     *
     * @param principalTypeIdentifiers identifier for the parents for selection. Can be null, if parents of all types are requested.
     *                                 The allowed identifiers are ABAPConstants.PRINCIPAL_TYPE_GROUP = 0x1, ABAPConstants.PRINCIPAL_TYPE_ROLE = 0x2
     * @param recursive                 true => the transitive closure of the parents of the principal is returned.
     *
     * @return an Iterator containing the parents (<code>Principal</code> objects) of the principal.
     *         The parent are directly assigned parents, parents assigned via recursive relations and assigned nested ABAP security roles
     *
     * @throws InvalidPrincipalTypeException if the principalTypeIdentifiers contains unallowed values.
     *

     * @see com.sap.security.api.IPrincipal
     */
     public Iterator getParents(String[] principalTypeIdentifiers ,boolean recursive){    	    	
    	// All relation reads check the same parent-relation attribute in the relation namespace,
    	// whatever parent type is requested.
    	IPrincipal p =  (IPrincipal) getCachedUserAccount("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_PARENT_ATTRIBUTE", true);
    	return p.getParents(principalTypeIdentifiers, recursive);
    }

    /**
     * Tests the <code>IUserAccount</code> object for equality with the given object.
     *
     * @param   another the object to compare this <code>IUserAccount</code> object against.
     *
     * @return true, if <code>IUserAccount</code> objects are the same
     *         Two <code>IUserAccount</code> objects are defined as the same if they have the same UniqueID.
     *
     * @see     java.lang.Object
     */
    public boolean equals(Object another) {
        // Any IUserAccount counts, not only wrappers. A wrapper therefore compares equal to the
        // account it wraps when the unique IDs match.
        if (!(another instanceof IUserAccount))
           return false;
        IUserAccount u = (IUserAccount)another;
        // Equality rests solely on the unique ID, so two wrappers with different attribute lists
        // for the same account are equal.
        return mUniqueID.equals((((IPrincipal)u).getUniqueID()));      
     }


    /**
     * Create a hash code for this <code>IUserAccount</code> object.
     *
     * @return the hash code of this <code>IUserAccount</code> object.
     *
     * @see     java.lang.Object
     */
    public int hashCode() {
        // Uses the same field as equals, keeping the equals and hashCode contract for hash-based
        // collections.
        return mUniqueID.hashCode();
    }
    

    
    /**
     * Create a String representation of this UserAccount object. The String representation  will contain all attributes, authorizations
     * and status of this UserAccount object.
     *
     * @return the String representation of this UserAccount object.
     *
     * @see    java.lang.Object
     */
    public String toString() {
        // Builds the text without calling getCachedUserAccount. No permission check is made and
        // nothing is reloaded into mReadonlyPrincipal.
        StringBuffer res = new StringBuffer();
        res.append("Transient data:\n");
        // Transient data is printed first. If none is set, a placeholder line stands in for it.
        if (mTransientPrincipalDatabag != null) {
            res.append(mTransientPrincipalDatabag.toString());
        } else {
            res.append("No transient data set.\n");
        }
        
        res.append("Persistent data:\n");
        IUserAccount localUserAccount = null;
        // The weak reference may be null after refresh(), so it is checked before calling get().
        if (mReadonlyPrincipal != null) {
        	localUserAccount = (IUserAccount)mReadonlyPrincipal.get();
        }
        if (localUserAccount != null) {
        	res.append(localUserAccount.toString());
        } else {
        	// If the weakly held account is gone, only the factory's cache is consulted. This
        	// lookup does not store the result in mReadonlyPrincipal.
        	IUserAccount uaccFromCache = ((UserAccountFactory)UMFactory.getUserAccountFactory()).getReadonlyUserAccountFromCache(mUniqueID);        	
        	if (uaccFromCache != null) {
        		res.append(uaccFromCache.toString());
        	} else {
	        	// Fallback banner used when the account is neither held nor cached. It names the
	        	// wrapper class, the current time and, if known, the unique ID.
	        	res.append("***************************************************************************\n");
	            res.append("* ");
	            res.append(this.getClass().getName());
	            res.append(" ");            
	            res.append(new Date().toString());
	            res.append("\n");
	            // The unique ID can be null here, so the banner prints an explanatory line instead
	            // of the ID.
	            if( mUniqueID != null ){
	                res.append("* UniqueID: ");
	                res.append(mUniqueID + "\n");
	            } else {
	                res.append("* No UniqueID available because the principal databag is not bound \n");
	                res.append("* or not populated by the factory.\n");
	            }        
	            res.append("***************************************************************************\n");
        	}
        }
        
        return res.toString();
    }

    /**
     * Get the logon UID for a user account.
     *
     * @return the logon UID.
     *
     * @see    java.lang.Object
     */
    public String getLogonUid() {
        // The logon ID is guarded by a read check on j_user.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "j_user", true);
        return uacc.getLogonUid();
    }


    /**
     * Get the valid-from date for a user account.
     *
     * @return the valid-from date.
     * @see    java.lang.Object
     */
    public Date getValidFromDate() {
        // Read check on validfrom before the date is returned.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "validfrom", true);
        return uacc.getValidFromDate();
    }

    /**
     * Get the wrapped IUserAccount object.
     *
     * @return the wrapped IUserAccount object.
     * @see    java.lang.Object
     */
    public IUserAccount getWrappedPrincipal() {
        // Returns the underlying account itself. Calls made on it afterwards no longer pass
        // through this wrapper's attribute checks.
        IUserAccount pr = getCachedUserAccount(null, null, true);
        return pr;
    }


    /**
     * Set the valid-from date for a user account.
     *
     * @param  date the new valid-from date
     *
     * @see    java.lang.Object
     *
     * @throws NumberRangeException    if the new date is behind the validity period
     * @throws NumberRangeException    if the new date is equal with or behind the valid-to date resulting in an empty validity period
     * @throws PermissionDeniedException if the user is not allowed to change the valid-from date
     */
    public void setValidFromDate(java.util.Date date) {
        // Write check on validfrom. Range checks against the valid-to date are left to the
        // account.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "validfrom", false);
        uacc.setValidFromDate(date);
    }


    
    /**
     * Get the valid-to date for a user account.
     *
     * @return the valid-to date.
     * @throws PermissionDeniedException
     * @see    java.lang.Object
     */
    public Date getValidToDate(){
        // Read check on validto.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "validto", true);
        return uacc.getValidToDate();
    }

    /**
     * Get the user for a user account.
     *
     * @return the user for the user account.
     * @see    java.lang.Object
     */
    public IUser getAssignedUser() throws UMException {
        // The assigned user is guarded by a read check on userid.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "userid", true);
        return uacc.getAssignedUser();
    }
    
    /**
     * Set the valid-to date for a user account. A <code>null</code> value disable validity checking for "to date".
     *
     * @param  date of invalidation of the user account
     *
     * @throws NumberRangeException  if the new date is equal with or before the valid-from date resulting in an empty validity period
     */
    public void setValidToDate(Date date){
        // Write check on validto. A null date is passed through unchanged.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "validto", false);
        uacc.setValidToDate(date);
    }


    /**
     * Gets the current lock status of this user account.
     *
     * @return true = locked, false = not locked
     */
    public boolean isLocked() {
        // The overall lock flag needs read access on islocked.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "islocked", true);
        return uacc.isLocked();
    }

    /**
     * Checks whether this user account is currently locked due to an password error.
     *
     * @return true = locked. false = not locked
     */
    public boolean isPasswordLocked() {
        // The password-lock state is checked against its own attribute, separate from islocked.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "ispasswordlocked", true);
        return uacc.isPasswordLocked();
    }

 

    /**
     * Checks whether this user account is currently locked due to an administrator's lock.
     *
     * @return true = locked. false = not locked
     */
    public boolean isUserAccountLocked() {
        // The administrator lock is checked against isaccountlocked.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "isaccountlocked", true);
        return uacc.isUserAccountLocked();
    }

    

    /**
     * Lock/unlock this user account.
     */
    public void setLocked(boolean lock, int reason) {
        // Locking and unlocking need write access on islocked. The lock reason is passed on
        // unchanged.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "islocked", false);
        uacc.setLocked(lock,reason);
    }

    /**
     * Get the UniqueID of the assigned and valid user.
     * <p>
     * The UniqueID of the assigned user of the current validity is returned.
     *
     * @return Returns the UniqueID of the user to which this user account is (current) assigned. Optionally it returns the user name if
     *         the uniqueID does not point to that user. If the user can not found in the UME database,
     *         the UniqueID value is returned just as it is set in the account.
     *         If there is no UniqueID set, it returns null.
     *
     * @throws PermissionDeniedException
     */
    public String getAssignedUserID(){
        // Uses the same userid read check as getAssignedUser.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "userid", true);
        return uacc.getAssignedUserID();
    }


    /**
     * Get the reason of lock of this user account.
     *
     * @return LOCK_REASON_NOT_LOCKED, PASSWORD_ERRORS, ADMIN_LOCKED as defined above.
     */
    public int getLockReason() {
        // The lock reason has its own read-checked attribute.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "lockreason", true);
        return uacc.getLockReason();
    }

    

    /**
     * Get the date of last failed logon attempt with this user account.
     *
     * @return the value of last failed logon date.
     */
    public Date getLastFailedLogonDate() {
        // Read check on lastfailedlogon.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "lastfailedlogon", true);
        return uacc.getLastFailedLogonDate();
    }

    /**
     * Set the date of last failed logon
     *
     * @param timeStamp the new time stamp value
     */
    public void setLastFailedLogonDate(Date timeStamp) {
        // Write check on lastfailedlogon.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "lastfailedlogon", false);
        uacc.setLastFailedLogonDate(timeStamp);
    }

    /**
     * Get the number of consecutive failed logon attempts with this user account since the last successful logon.
     *
     * @return the value of the failed logon attempt counter.
     */
    public int getFailedLogonAttempts() {
        // Read check on failedlogonattempts.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "failedlogonattempts", true);
        return uacc.getFailedLogonAttempts();
    }

    /**
     * Set the value of failed logon counts
     *
     * @param attempts the new counter value
     */
    public void setFailedLogonAttempts(int attempts) {
        // Setting, incrementing and resetting the failed-logon counter all need write access on
        // failedlogonattempts.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "failedlogonattempts", false);
        uacc.setFailedLogonAttempts(attempts);
    }

    /**
     * Increment the failed logon counter by 1.
     */
    public void incrementFailedLogonAttempts() {
        // Incrementing needs write access on failedlogonattempts, the same as setting the counter.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "failedlogonattempts", false);
        uacc.incrementFailedLogonAttempts();
    }

    /**
     * Reset the failed logon counter to 0.
     */
    public void resetFailedLogonAttempts() {
        // Resetting needs write access on failedlogonattempts, the same as setting the counter.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "failedlogonattempts", false);
        uacc.resetFailedLogonAttempts();
    }

    /**
     * Get the date of the last successful logon with this user account.
     *
     * @return the value of the last successful logon date.
     */
    public Date getLastSuccessfulLogonDate() {
        // Read check on lastsuccessfullogon.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "lastsuccessfullogon", true);
        return uacc.getLastSuccessfulLogonDate();
    }

    /**
     * Set the date of last successful logon
     *
     * @param timeStamp the new time stamp value
     */
    public void setLastSuccessfulLogonDate(Date timeStamp) {
        // Write check on lastsuccessfullogon.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "lastsuccessfullogon", false);
        uacc.setLastSuccessfulLogonDate(timeStamp);
    }

    /**
     * Get the number of successful logons with this user account since creation of this user account.
     *
     * @return the number of successful logons
     */
    public int getSuccessfulLogonCounts() {
        // Read check on successfullogoncount.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "successfullogoncount", true);
        return uacc.getSuccessfulLogonCounts();
    }

    /**
     * Increment the successful logon count up by one.
     */
    public void incrementSuccessfulLogonCounts() {
        // Increment and set both need write access on successfullogoncount.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "successfullogoncount", false);
        uacc.incrementSuccessfulLogonCounts();
    }

    /**
     * Set/reset the value of successful logon counter
     */
    public void setSuccessfulLogonCounts(int counts) {
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "successfullogoncount", false);
        uacc.setSuccessfulLogonCounts(counts);
    }

    /**
     * Returns true if the user of this user account has to change password at next logon.
     *
     * @return true = password must be changed, false = not changed
     */
    public boolean isPasswordChangeRequired() {
        // Read check on passwordchangerequired.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "passwordchangerequired", true);
        return uacc.isPasswordChangeRequired();
    }

    /**
     * Get the date of last successful password change of the user using this user account.
     *
     * @return the last successful password change date. null if there was never a successful password change
     */
    public Date getLastPasswordChangedDate() {
        // Read check on lastpasswordchange. The account returns null when the password was never
        // changed.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "lastpasswordchange", true);
        return uacc.getLastPasswordChangedDate();
    }

    /**
     * Returns true if a SAP Web Authentication user is locked to not using his password.
     */
    public boolean isPasswordDisabled() {
        // Read check on ispassworddisabled.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "ispassworddisabled", true);
        return uacc.isPasswordDisabled();
    }

    /**
     * Set a flag to prohibit Web Authentication with password for this user.
     */
    public void setPasswordDisabled() {
        // Disabling the password needs write access on ispassworddisabled.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "ispassworddisabled", false);
        uacc.setPasswordDisabled();
    }

    /**
     * Set the flag to force this user to change the password at next logon.
     *
     * @param chng true = user will be forced to change his password, false = he will not asked for a new password at next login attempt.
     */
    public void setPasswordChangeRequired(boolean chng) {
        // Write check on passwordchangerequired.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "passwordchangerequired", false);
        uacc.setPasswordChangeRequired(chng);
    }

    /**
     * Set the password for this user account. The new password must match the current password policy. If not the InvalidPasswordException
     * will describe the policy breach.
     *
     * @param pass new password for the user.
     *
     * @throws InvalidPasswordException
     */
    public void setPassword(java.lang.String pass) throws InvalidPasswordException {
        // Write check on j_password before the password is set without the old one.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "j_password", false);
        uacc.setPassword(pass);
    }

    /**
     * Access-Class: PERSONALIZATION_WRITE_ACCESS, VIEW_MANAGEMENT_WRITE_ACCESS
     *
     * @param oldpass old password of the user.
     * @param newpass new password for the user account.
     *
     * @throws InvalidPasswordException
     */
    public void setPassword(String oldpass, String newpass) throws InvalidPasswordException {
        // Uses the same j_password write check as the single-argument variant.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "j_password", false);
        uacc.setPassword(oldpass,newpass);
    }

    /**
     * Save the changes made to a user account principal.
     *
     * @throws PermissionDeniedException
     */
    public void save() throws UMException{
        // No attribute check is made. The account must implement IPrincipalMaint, otherwise the
        // cast below throws ClassCastException.
        IUserAccount uacc = getCachedUserAccount(null, null, true);
        ((IPrincipalMaint) uacc).save();
    }

    public java.security.cert.X509Certificate[] getCertificates() throws java.security.cert.CertificateException, UMException {
        // The certificate attribute uses the servlet request attribute key as its name. Getting,
        // setting and deleting all check that one attribute.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "javax.servlet.request.X509Certificate", true);
        return uacc.getCertificates();
    }

    public void setCertificates(java.security.cert.X509Certificate[] certificate) throws java.security.cert.CertificateException, UMException {
        // Write check on the certificate attribute before replacing the certificates.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "javax.servlet.request.X509Certificate", false);
        uacc.setCertificates(certificate);
    }

    public void deleteCertificates(X509Certificate[] certificate) throws java.security.cert.CertificateException, UMException {
        // Deleting certificates needs the same write access as setting them.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "javax.servlet.request.X509Certificate", false);
        uacc.deleteCertificates(certificate);
    }

    /**
     * Checks whether the given password is correct for this user account.
     *
     * @param pass the password to check
     *
     * @return true = correct and matches the password policy
     *         false = incorrect or does not match the password policy
     */
    public boolean checkPassword(java.lang.String pass) {
        // No attribute check is made. The password is passed straight to the account.
        IUserAccount uacc = getCachedUserAccount(null, null, true);
        return uacc.checkPassword(pass);
    }

    /**
     * Commit a IUserAccount 
     * 
     * @throws com.sap.security.api.PrincipalLockedException if password was wrong!
     * @throws com.sap.security.api.InvalidPasswordException if password was wrong!
     * @throws UMException
     */
    public void commit()throws UMException{
        ((IPrincipalMaint)getCachedUserAccount(null, null, true)).commit();        
    }
    
    /**
     * Rollback to the last committed state of a user account.
     */
    public void rollback(){
        ((IPrincipalMaint) getCachedUserAccount(null, null, true)).rollback();        
    }    

    public java.util.Date created(){
        // The creation date is guarded by a read check on PRINCIPAL_CREATION_DATE.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "PRINCIPAL_CREATION_DATE", true);
        return uacc.created();
    }

    /**
     * Get the date of the last changes made to the user account
     *
     * @return date  the date of the last changes made to the user account or null if never changed or created before the configuration of the date attributes.
     */
    public java.util.Date lastModified(){
        // Read check on PRINCIPAL_MODIFY_DATE.
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "PRINCIPAL_MODIFY_DATE", true);
        return uacc.lastModified();
    }

    /**
     * The lock date is read-checked on lockdate.
     */
    public java.util.Date lockDate(){
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "lockdate", true);
        return uacc.lockDate();
    }

    /**
     * Reading the hashed password requires read access on j_password, the same attribute the
     * setters need write access to.
     */
    public String getHashedPassword() throws UMException {
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "j_password", true);
        return uacc.getHashedPassword();
    }
    
    /**
     * Write check on lastlogout.
     */
    public void setLastLogoutDate(java.util.Date timeStamp) {
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "lastlogout", false);
        uacc.setLastLogoutDate(timeStamp);
    }
    
    /**
     * The previous successful logon is checked separately from the last one.
     */
    public java.util.Date getPreviousSuccessfulLogonDate() {
        IUserAccount uacc = getCachedUserAccount("com.sap.security.core.usermanagement", "previoussuccessfullogon", true);
        return uacc.getPreviousSuccessfulLogonDate();
    }   
    
    /**
     * Get all the roles of the principal.
     *
     * @param  recursive true  - the transitive closure of the parents of the principal is
     *                           returned.
     *                   false - only the direct parents are returned.
     * @return Iterator containing the roles of the principal.
     *         The Roles are directly assigned roles, roles assigned via recursive relations and assigned nested ABAP security roles
     * @throws PermissionDeniedException
     *
     * @see com.sap.security.api.IRole
     */
    public Iterator getRoles(boolean recursive){
        // Same relation-attribute read check as getParents, then delegates role lookup to the
        // account.
        IUserAccount p = getCachedUserAccount("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_PARENT_ATTRIBUTE", true);
        return  p.getRoles(recursive);
    }

    /**
     * Get all the groups of the user account.
     *
     * @param  recursive true  - the transitive closure of the parents of the principal is
     *                           returned.
     *                   false - only the direct parents are returned.
     * @return Iterator containing the groups of the principal.
     * @throws PermissionDeniedException
     *
     * @see com.sap.security.api.IGroup
     */
    public Iterator getParentGroups(boolean recursive){
    	// Group parents are checked against the same relation attribute as roles and all parents.
    	IUserAccount p = getCachedUserAccount("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_PARENT_ATTRIBUTE", true);
        return p.getParentGroups(recursive);
    }

    /**
     * Is the user account member of a Role?
     *
     * @param  roleId   id of Role.
     * @param  recursive true  - the membership may be the result of a recursive relation.
     *                   false - the Role must be a direct parent of the user account
     *
     * @return <code>true</code>  if the user account is a member of the Role.
     *         <code>false</code> otherwise.
     */
    public boolean isMemberOfRole(String roleId, boolean recursive){ 
    	// Membership tests use the relation attribute for the read check before delegating.
    	IUserAccount p = getCachedUserAccount("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_PARENT_ATTRIBUTE", true);
		return p.isMemberOfRole(roleId, recursive);
    }

    /**
     * Is the user account member of a Group?
     *
     * @param  groupId   id of Group.
     * @param  recursive true  - the membership may be the result of a recursive relation.
     *                   false - the Group must be a direct parent of the user account
     *
     * @return <code>true</code>  if the user account is a member of the Group.
     *         <code>false</code> otherwise.
     */
    public boolean isMemberOfGroup(String groupId, boolean recursive){
    	// Same relation read check as isMemberOfRole.
    	IUserAccount p = getCachedUserAccount("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_PARENT_ATTRIBUTE", true);
        return p.isMemberOfGroup(groupId, recursive);
    }

    /**
     * Add this user account to the selected group.
     *
     * @param  id the unqiue ID of the group.
     *
     * @throws PermissionDeniedException
     */
    public void addToGroup(String id) throws UMException {
    	// Changing group membership is checked against the same relation attribute as reading
    	// parents, with read set to false.
    	IUserAccount p = getCachedUserAccount("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_PARENT_ATTRIBUTE", false);
    	p.addToGroup(id);
    }

    /**
     * Remove this user from the selected Group.
     *
     * @param  id the unqiue ID of the Group.
     *
     * @throws PermissionDeniedException
     */
    public void removeFromGroup(String id) throws UMException{
    	// Removal uses the same relation attribute and access flag as addToGroup.
    	IUserAccount p = getCachedUserAccount("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_PARENT_ATTRIBUTE", false);
    	p.removeFromGroup(id);
    }

    /**
     * Add this user account to the selected Role.
     *
     * @param  id the id of the role.
     * @throws PermissionDeniedException
     */
    public void addToRole(String id) throws UMException{
    	// Role assignment follows the same relation check as group assignment.
    	IUserAccount p = getCachedUserAccount("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_PARENT_ATTRIBUTE", false);
    	p.addToRole(id);
        
    }

    /**
     * remove this user account from the selected Role.
     *
     * @param  id the id of the Role.
     *
     * @throws PermissionDeniedException
     */
    public void removeFromRole(String id) throws UMException{
    	// Same relation attribute and flag as addToRole.
    	IUserAccount p = getCachedUserAccount("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_PARENT_ATTRIBUTE", false);
    	p.removeFromRole(id);
    }
    
    
    
   
    /**
     * No attribute check is made, as in checkPassword.
     */
    public int checkPasswordExtended(String pass) throws UMException {
        IUserAccount uacc = getCachedUserAccount(null, null, true);
        return uacc.checkPasswordExtended(pass);
    }
    
    /**
     * Add the string <value> to the multiplicity attribute <name> in namespace <namespace>.
     *
     * @param   namespace namespace of the attribute to add <value>.
     * @param   name      name of the attribute to add <value>.
     * @param   value     the new value to add.
     *
     * @return Returns always true
     *
     * @throws  PermissionDeniedException if the sap tranport system is used and it cannot be
     *                                    determined whether the logged in user has the
     *                                    permission to modify this attribute.
     *                                    An example could be that the transport system runs
     *                                    into errors.
     *
     * To remove a value from a multiplicity attribute, use the <code>removeAttributeValue()</code> method.
     * The new value is always added at the end of the existent list of values.
     */
    public boolean addAttributeValue(String namespace,String name,String value){
        // The permission check uses the caller's namespace and name, so access is decided by the
        // attribute being modified. The account must implement IPrincipalMaint or this cast fails.
        IPrincipalMaint pr = (IPrincipalMaint) getCachedUserAccount(namespace, name, false);
        return pr.addAttributeValue(namespace,name,value);
    }

    /**
     * Remove the string <value> from the multiplicity attribute <name> in namespace <namespace>. Only one single occurence of the value is
     * removed from the list of values. If the value is not part of the attribute values, nothing is done, the method returns false.
     *
     * @param   namespace namespace of the attribute to remove <value>.
     * @param   name      name of the attribute to remove <value>.
     * @param   value value to remove.
     *
     * @return true if the method was succesful, false otherwise.
     *
     * @throws  PermissionDeniedException if the sap tranport system is used and it cannot be
     *                                    determined whether the logged in user has the
     *                                    permission to modify this attribute.
     *                                    An example could be that the transport system runs
     *                                    into errors.
     */
    public boolean removeAttributeValue(String namespace,String name,String value){
        // Write check on the caller's attribute before one value is removed.
        IPrincipalMaint pr = (IPrincipalMaint) getCachedUserAccount(namespace, name, false);
        return pr.removeAttributeValue(namespace,name,value);
    }

    /*
     * Sets values to the attribute <name> in namespace <namespace>.
     * Values can only be defined if this IPrincipal object is in state "active".
     *
     * @param  namespace namespace of the attribute to set.
     * @param  name      name of the attribute to be set.
     * @param  values    the values to set. Invalidates previously set values of this attribute.
     *
     * @return true if the method was succesful, false otherwise.
     *
     * @throws PermissionDeniedException if the backend system is an SAP transportsystem and the user represented by this object does not have permission to 
     *                                   perform this operation (transportsystem returns ER_NO_ACCESS).
     *                                   An example could be that the transport system runs into errors.
     */
    public boolean setAttribute(String namespace,String name,String[] values){
        // Write check on the attribute whose values are replaced.
        IPrincipalMaint pr = (IPrincipalMaint) getCachedUserAccount(namespace, name, false);
        return pr.setAttribute(namespace,name,values);
    }

    /**
     * Sets an binary attribute to the attribute <name> in namespace <namespace>. Set null to value to remove the attribute. The maximum length
     * of the value object depends on the setting for the specific attribute. The length is checked against the max-length settings of the
     * repository schema. If the length of the byte array exceeds these limits no error is thrown on the setBinaryAttribute() method but a
     * UMRuntimeException is thrown on the commit.
     *
     * @param namespace  namespace of the attribute to set.
     * @param name       name of the attribute to be set.
     * @param value      the new value to set. May invalidate previously another type of value of this attribute. Null removes this attribute.
     *
     * @return true if the method was succesful, false otherwise.
     *
     * @throws SizeLimitExceededException       if the length of value exceeds <maxLength> setting in the repository schema.
     * @throws PermissionDeniedException        if the sap tranport system is used and it cannot be
     *                                          determined whether the logged in user has the
     *                                          permission to modify this attribute.
     *                                          An example could be that the transport system runs
     *                                          into errors.
     */
    public boolean setBinaryAttribute(String namespace,String name,byte[] value){
        // Write check on the binary attribute being set or, with a null value, removed.
        IPrincipalMaint pr = (IPrincipalMaint) getCachedUserAccount(namespace, name, false);
        return pr.setBinaryAttribute(namespace,name,value);

    }
    
    
    
    /**
     * Same IPrincipalMaint requirement as save. It reports the modification state of the currently
     * resolved account.
     */
    public boolean isModified(){
        return ((IPrincipalMaint) getCachedUserAccount(null, null, true)).isModified();
    }

    /**
     * Set the display name for the principal. The display name has no relation to the uniqueID, the display name can be changed
     * after the instance has been created.
     */
    public boolean setDisplayName(String displayName) throws UMException{
        // Write check on displayname before the new name is set.
        IPrincipalMaint pr = (IPrincipalMaint) getCachedUserAccount("com.sap.security.core.usermanagement", "displayname", false);
        return pr.setDisplayName(displayName);
    }

    /**
     * Returns the UniqueID of the wrapped user account.
     *
     * @return the UniqueID.
     */
    public String getUniqueID(){
        // Answers from the stored ID without loading the account or checking permissions, so it
        // works even when the account cannot be loaded.
        return mUniqueID;
    }
        
    /**
     * Get the attribute values for <name> in <namespace>. The result is an array the values of the attribute.
     * The array will not be null but empty if no such attribute or no values for the attribute exist.
     *
     * @param  namespace namespace of the needed SingleValued attribute.
     * @param  name      name of the needed SingleValued attribute.
     *
     * @return array with values of the attribute. If <code>null</code> the attribute exists, but has no values.
     *
    */
    public String[] getAttribute(String namespace,String name){
        // Read check on the requested attribute before its values are returned.
        IPrincipal pr = (IPrincipal) getCachedUserAccount(namespace, name, true);
        return pr.getAttribute(namespace,name);
    }    
    
    
    /**
     * Get the attribute value for <name> in <namespace> as byte array. The result is a byte array value of the attribute.
     * The array will not be null but empty if no such attribute or no value for the attribute exists.
     *
     * @param   namespace namespace of the needed SingleValued attribute.
     * @param   name      name of the needed SingleValued attribute.
     *
     * @return array with values of the attribute.
     *
    */
    public byte[] getBinaryAttribute(String namespace,String name){
        // Read check on the requested binary attribute.
        IPrincipal pr = (IPrincipal) getCachedUserAccount(namespace, name, true);
        return pr.getBinaryAttribute(namespace,name);
    }

    /**
     * Get the list of attribute namespaces known to this principal. The result is an array the attributes of the principal. The array will not
     * be null but empty if no such attribute or no values for the attribute exist. The names are sorted in an alphabetic order, the user
     * defined namespaces are shown at the end of this list.
     *
     * @return array with namespaces of the attribute.
     */
    public String[] getAttributeNamespaces(){
        // Passes null, null, so no attribute check is made. The namespace list comes straight from
        // the account.
        IPrincipal pr = (IPrincipal)  getCachedUserAccount(null, null, true);
        return pr.getAttributeNamespaces();
    }


    /**
     * Get the list of attributes known to this principal.
     *
     * @param  namespace namespace for which the attribute names should be returned,
     *
     * @return array with the names of the attributes in the given namespace.
     */
    public String[] getAttributeNames(String namespace){
        // No attribute check is made, although a namespace is given. Only the names are returned,
        // not values.
        IPrincipal pr = (IPrincipal)  getCachedUserAccount(null, null, true);
        return pr.getAttributeNames(namespace);
    }

    
    /**
     * Returns the display name for the Principal. The display name  can be used to display the name of the principal in different
     * presentations. The display name has no relationship or
     * mapping to the UniqueID! Therefore, the display name can be set via the setDisplayName method.
     * The attribute value in namespace PropertyNames.CORE_NAMESPACE for the key PropertyNames.DISPLAYNAME is displayed if it can not
     * be found during runtime.
     *
     * If no attribute exists the uniqueID value is returned.
     * @return the display name of this principal.
     */ 
    public String getDisplayName(){
        // Read check on displayname.
        IPrincipal pr = (IPrincipal)  getCachedUserAccount("com.sap.security.core.usermanagement", "displayname", true);
        return pr.getDisplayName();
    };

    /**
     * Returns true if a check has been performed!
     *
     * @return if a framework check was already performed.
     */
    public boolean isExistenceChecked(){  
        IPrincipal pr = (IPrincipal)  getCachedUserAccount(null, null, true);
        return pr.isExistenceChecked();
     }
    
    /**
     * Invalidates the data in the UME cache, all future method calls will get the current data from persistence.
     * 
     * @throws UMException
     */
    public void refresh() throws UMException{
        // The factory cache entry is invalidated before the weak reference is dropped. The next
        // getCachedUserAccount call then loads from persistence instead of picking up the old
        // cached object.
        UMFactory.getUserAccountFactory().invalidateCacheEntry(mUniqueID);
        // Clearing the reference forces the next access to go back to the factory, even if the old
        // account is still reachable elsewhere.
        mReadonlyPrincipal = null;   
    }
    /**
     * Get the cached user account from the factory. An access control will be executed if necessary.
     * Of course also the backend access control will be executed during the sync of the principal. 
     * 
     * @param namespace is the namesapce to access control.
     * @param attribute is the attribute to to access control.
     * @param read flag to define whether it will be a read or a write access request.
     * @return the cached user account
     */
    private IUserAccount getCachedUserAccount(String namespace, String attribute, boolean read){
        // Resolves the account behind this wrapper and, when both namespace and attribute are
        // given, checks access to that attribute before returning it. Every public accessor except
        // getUniqueID goes through here, so the account is reloaded on demand and the check
        // happens on each call, not once per wrapper.
        try{
            IUserAccount uacc = null;
            // mReadonlyPrincipal is null after refresh() and holds a cleared referent once the
            // garbage collector has reclaimed the account. Both cases fall through to a fresh load
            // below.
            if(mReadonlyPrincipal != null){
                uacc = (IUserAccount) mReadonlyPrincipal.get();
            }
            if(uacc == null){
                // With an attribute list, the factory is asked for the account with those
                // attributes. Without one, it falls back to the plain lookup by unique ID.
                if (mAttributeList == null)
                    uacc = ((UserAccountFactory)UMFactory.getUserAccountFactory()).getReadonlyUserAccount(mUniqueID);
                else
                    uacc = ((UserAccountFactory)UMFactory.getUserAccountFactory()).getReadonlyUserAccount(mUniqueID, mAttributeList);
                // The reloaded account is again held only weakly, so the next call may need to
                // load it once more. Callers must not expect the same instance across calls.
                mReadonlyPrincipal = new WeakReference(uacc);
            }          
            // A null namespace or a null attribute skips the attribute check entirely. Calls that
            // pass null, null therefore get the account without any per-attribute permission check
            // here.
            if(namespace != null && attribute != null) 
                ((AbstractPrincipal)uacc).checkPermission(namespace, attribute, read);
            
            return uacc;
        } catch(UMException umex){
            // getCachedUserAccount declares no checked exceptions, so
            // PrincipalNotAccessibleException must be unchecked. Wrapping the UMException lets the
            // interface methods without a throws clause still report a failed load or a denied
            // permission.
            throw new PrincipalNotAccessibleException(umex);
        }    
    }
    
    /**
     * Returns true if the underlying object of this wrapper is modifyable.
     * @return true if the underlying object of this instance is mutable, false if the object is not able to be set to "acitve".
     */
    public boolean isMutable(){
        // No attribute check is made, and the mutability reported is that of the account resolved
        // right now.
        IPrincipal pr = (IPrincipal) getCachedUserAccount(null, null, true);
        return pr.isMutable();
    }
    
    /**
     * Get the Type for an attribute.
     *
     * @param namespace namespace of the attribute.
     * @param attributeName   name of th attribute.
     *
     * @return The type data type a String value of the attribute.
     *
     * @throws PermissionDeniedException
     */
    public String getAttributeType(String namespace, String attributeName){
        // The type lookup is guarded by a read check on the same attribute.
        IPrincipal pr = (IPrincipal) getCachedUserAccount(namespace, attributeName, true);
        return (pr.getAttributeType(namespace, attributeName));
    }

    /**
     * Get the name of the security policy assoziated with this user or null of no such policy 
     * is assoziated here.
     * 
     * If this user is a member of one or more groups the method returns the security policy of 
     * one a principal from the group membership. There is no guraantee that the correct 
     * security policy will be returned. The behaviour of this method depends on the sequence 
     * arrangements of groups attache to a group.
     *  
     * @return name of the security policy or the empty string if no such policy with the 
     *         user is assoziated.
     * @see #setSecurityPolicy(String)
     */
    public String getSecurityPolicy(){
        // No attribute check is made. The policy name comes straight from the account.
        IUserAccount uacc = getCachedUserAccount(null,null,true);
        return uacc.getSecurityPolicy();
    }
    
    /**
     * Set a security policy for this user. The policy must exist in the UME engine and be 
     * configured properly.
     * 
     * Assoziate null to remove the policy.
     * @param uniquename name of the security policy.
     * @throws UMException
     * @see #getSecurityPolicy()
     */
    public void setSecurityPolicy(String uniquename) throws UMException{
        IUserAccount uacc = getCachedUserAccount(null,null,true);
        uacc.setSecurityPolicy(uniquename);
    }
}
