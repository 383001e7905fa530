package com.sap.security.um.r3;

import com.sap.security.usermanagement.FeatureNotAvailableException;
import com.sap.security.usermanagement.IUnique;
import com.sap.security.usermanagement.IUserAccount;
import com.sap.security.usermanagement.UMException;
import com.sap.security.usermanagement.UMRuntimeException;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

//-------------------------------------------------------------------------------

/**
 * This class represents the account of a backend user.
 */
public class R3UserAccount
implements Serializable, IUserAccount, IUnique {

    /**
     * Key of the validity start in the map passed to update(); isModified() also reads it as a
     * field name by reflection, so it must match the field name exactly.
     */
    static final String VALIDFROM                       = "m_validfrom";
    /**
     * Field name of the validity end, used the same way; renaming the field without this constant
     * makes isModified() throw.
     */
    static final String VALIDTO                         = "m_validto";
    /**
     * Key for the password change flag in update(); that field is a plain boolean, so isModified()
     * always reports false for it.
     */
    static final String PWCHANGEREQUIRED                = "m_pwchangerequired";
    /**
     * Key and field name of the lock state, used by update() and by isModified().
     */
    static final String LOCKED                          = "m_locked";


    /**
     * Sentinel date at the largest millisecond value a Date can hold, kept apart from any real
     * validity date.
     */
    static final Date DATE_NOT_SUPPORTED = new Date(Long.MAX_VALUE);



    /**
     * Backing user that supplies the id, the logon name, the creation and modification dates, and
     * the user factory used for delete, commit and password checks.
     */
    private R3User m_implicitUser;
    /**
     * Start of validity, null until set or loaded; the tracker records whether a setter changed it
     * after the last update().
     */
    private final ModifyTracker m_validfrom = new ModifyTracker(null,null);
    private final ModifyTracker m_validto = new ModifyTracker(null,null);
    /**
     * Lock state starts as FALSE, so isLocked() never unboxes a null before a value is loaded.
     */
    private final ModifyTracker m_locked  = new ModifyTracker(null,Boolean.FALSE);
    private boolean m_pwchangerequired = false;
    /**
     * Transient, so passwords are not serialized with the account; at most one of the password
     * setters' groups is held at a time.
     */
    private transient String m_oldpw, m_initialpw, m_productivepw;


    //-------------------------------------------------------------------------------
    public R3UserAccount(R3User implicitUser) {
        m_implicitUser = implicitUser;
    }
    //-------------------------------------------------------------------------------
    public R3User getImplicitUser() {
        return m_implicitUser;
    }
    //-------------------------------------------------------------------------------
    /**
     * If a certain date is set as validFrom date for user account,
     * the user will be not able to logon before that date and time
     *
     * @return the first valid Logon time for this account
     */
    public Date getValidFromDate() {
        // Returns null while no start date is known.
        return (Date)m_validfrom.getValue();
    }
    //-------------------------------------------------------------------------------
    /**
     * Sets the begin of the validity period for the user identified by this account
     * @param validFrom begin of the period
     */
    public void setValidFromDate(Date validFrom) {
        m_validfrom.setValue(validFrom);
    }
    //-------------------------------------------------------------------------------
    /**
     * If a certain date is set as validTo date for user account,
     * the user will be not able to logon after that date and time
     *
     * @return the last valid Logon time for this account
     */
    public Date getValidToDate() {
        return (Date)m_validto.getValue();
    }
    //-------------------------------------------------------------------------------
    /**
     * Sets the end of the validity period for the user identified by this account
     * @param validTo end of the period
     */
    public void setValidToDate(Date validTo) {
        m_validto.setValue(validTo);
    }
    //-------------------------------------------------------------------------------
    /**
     * Gives the information if one or more of the passwords were set,
     * which require a password change
     * @return true if change password at first logon is necessary or password has expired
     */
    public boolean isPasswordChangeRequired() {
        // Set by setPassword(String), cleared by setPassword(old,new) when an old password is
        // given, and otherwise taken from update().
        return m_pwchangerequired;
    }
    //-------------------------------------------------------------------------------
    /**
     * Sets initialPassword in a clean way. Any old passwords will be cleared
     * in order to avoid side-effects.
     * Setting an initial password requires a password change.
     * @param initialPassword
     */
    public void setPassword(String initialPassword) {
        // drop old passwords
        clearPasswords();
        // A null initial password leaves all passwords cleared and the change flag unchanged.
        if (null != initialPassword ) {
          m_initialpw = initialPassword;
          m_pwchangerequired = true;
        }
    }
    //-------------------------------------------------------------------------------
    /**
     * Silently changes the password
     * Any old passwords will be cleared
     * in order to avoid side-effects.
     * @param oldPassword -
     * @param newPassword -
     */
    public void setPassword(String oldPassword,String newPassword) {
        // drop old passwords
        clearPasswords();
        // The flag is cleared only when an old password is present; a null old password keeps the
        // previous flag.
        if (null != oldPassword ) {
          m_oldpw = oldPassword;
          m_pwchangerequired = false;
        }
        // Old and new password are kept independently, so a call with only a new password leaves
        // the old one null.
        if (null != newPassword) {
          m_productivepw = newPassword;
        }
    }
    //-------------------------------------------------------------------------------
    String getInitialPassword() {
        return m_initialpw;
    }
    //-------------------------------------------------------------------------------
    String getOldPassword() {
        return m_oldpw;
    }
    //-------------------------------------------------------------------------------
    String getProductivePassword() {
        return m_productivepw;
    }
    //-------------------------------------------------------------------------------
    void clearPasswords() {
        m_initialpw = null;
        m_oldpw = null;
        m_productivepw = null;
    }
    //-------------------------------------------------------------------------------
    void update(Map updatedValues) {
        // Only keys present in the map are applied; reset() takes the loaded value as the
        // unmodified baseline rather than marking a change.
        if (updatedValues.containsKey(LOCKED))
            m_locked.reset(updatedValues.get(LOCKED));
        if (updatedValues.containsKey(VALIDFROM))
            m_validfrom.reset(updatedValues.get(VALIDFROM));
        if (updatedValues.containsKey(VALIDTO))
            m_validto.reset(updatedValues.get(VALIDTO));
        // The value must be a Boolean; a null or any other type throws here.
        if (updatedValues.containsKey(PWCHANGEREQUIRED))
            m_pwchangerequired = ((Boolean)updatedValues.get(PWCHANGEREQUIRED)).booleanValue();
    }
    //-------------------------------------------------------------------------------
    boolean isModified(String fieldname) {
        // Looks the field up on the runtime class, so a subclass would not see these private
        // fields and would fail.
        try {
            Object o = this.getClass().getDeclaredField(fieldname).get(this);
            // Only tracked fields can report changes; any other existing field reads as
            // unmodified.
            if (o instanceof ModifyTracker)
                return ((ModifyTracker)o).isModified();
            else
                return false;
        }
        catch(Exception e) {
            // An unknown field name or an access failure ends up here as a runtime exception.
            throw new UMRuntimeException(e,"while trying to check if field \""+ fieldname + "\" is modified");
        }
    }
    //-------------------------------------------------------------------------------
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.getClass().getName()+":\n");
        // getLogonUid() goes through the backing user, so toString() throws if that user is null;
        // passwords are never printed.
        sb.append("   Logon Uid:                \""+ getLogonUid() +"\"\n");
        sb.append("   Locked:                   \""+ m_locked +"\"\n");
        sb.append("   Valid From:               \""+ m_validfrom +"\"\n");
        sb.append("   Valid To:                 \""+ m_validto +"\"\n");
        sb.append("   Password Change Required: \""+ m_pwchangerequired +"\"\n");
        return sb.toString();
   }
    //------------------------------------------------------------------------------
// implementation of IUnique interface
    public String getUniqueID() {
        return m_implicitUser.getUniqueID();
    }
    /**
     *
     * Date of account creation
     */
    public Date created() {
        return m_implicitUser.created();
    }
    /**
     *
     * Date of last account modification
     */
    public Date lastModified() {
        return m_implicitUser.lastModified();
    }
// implementation of IUserAccount interface
    /**
     *
     * Get Logon Uid
     */
    public String getLogonUid() {
        // The logon id is the display name of the backing user, not its unique id.
        return m_implicitUser.getDisplayName();
    }
    /**
     *
     * Check if User is locked
     */
    public boolean isLocked() {
        // Unboxes the tracked value; a null passed to update() under LOCKED would throw here.
        return ((Boolean)m_locked.getValue()).booleanValue();
    }
    /**
     *
     * Lock the user
     */
    public void setLocked(boolean lock, int reason) {
        // The lock reason is ignored; only the flag is tracked.
        m_locked.setValue(new Boolean(lock));
    }
    /**
     *
     * Retrieve reason why user is locked
     */
    public int getLockReason() {
        throw new FeatureNotAvailableException("getLockReason() is not available in this implementation");
    }
    /**
     *
     * Date and Time of the last failed logon attempt
     */
    public Date getLastFailedLogonDate(){
        throw new FeatureNotAvailableException("getLastFailedLogonDate() is not available in this implementation");
    }
    /**
     *
     * Set the date and time of the last failed logon attempt
     */
    public void setLastFailedLogonDate(Date timeStamp){
        throw new FeatureNotAvailableException("setLastFailedLogonDate() is not available in this implementation");
    }
    /**
     *
     * Number of failed logon attempts
     */
    public int getFailedLogonAttempts(){
        throw new FeatureNotAvailableException("getFailedLogonAttempts() is not available in this implementation");
    }
    /**
     *
     * Sets the number of failed logon attempts
     */
    public void setFailedLogonAttempts(int attempts){
        throw new FeatureNotAvailableException("setFailedLogonAttempts() is not available in this implementation");
    }
    /**
     *
     * Increments the number of failed logon attempts by 1
     */
    public void incrementFailedLogonAttempts(){
        throw new FeatureNotAvailableException("incrementFailedLogonAttempts() is not available in this implementation");
    }
    /**
     *
     * Resets the numbers of failed logon attempts to zero
     */
    public void resetFailedLogonAttempts(){
        throw new FeatureNotAvailableException("resetFailedLogonAttempts() is not available in this implementation");
    }
    /**
     *
     * Date and Time of the last successful logon attempt
     */
    public Date getLastSuccessfulLogonDate(){
        throw new FeatureNotAvailableException("getLastSuccessfulLogonDate() is not available in this implementation");
    }
    /**
     *
     * Set the date and time of the last successful logon attempt
     */
    public void setLastSuccessfulLogonDate(Date timeStamp){
        throw new FeatureNotAvailableException("setLastSuccessfulLogonDate() is not available in this implementation");
    }
    /**
     *
     * Get number of successful logons
     */
    public int getSuccessfulLogonCounts(){
        throw new FeatureNotAvailableException("getSuccessfulLogonCounts() is not available in this implementation");
    }
    /**
     *
     * Increments the number of successful logon attempts by 1
     */
    public void incrementSuccessfulLogonCounts(){
        throw new FeatureNotAvailableException("incrementSuccessfulLogonCounts() is not available in this implementation");
    }
    /**
     *
     * Sets the number of successful logons
     */
    public void setSuccessfulLogonCounts(int counts){
        throw new FeatureNotAvailableException("setSuccessfulLogonCounts() is not available in this implementation");
    }
    /**
     *
     * Get date when the password was changed last time
     */
    public Date getLastPasswordChangedDate(){
        throw new FeatureNotAvailableException("getLastPasswordChangedDate() is not available in this implementation");
    }   /**
     *
     * Sets the flag to force the user to change the password
     * at the next login
     */
    public void setPasswordChangeRequired(boolean chng){
        throw new FeatureNotAvailableException("setPasswordChangeRequired() is not available in this implementation");
    }
    /**
     *
     * Save the changes made to the account
     */
    public void save() {
        // saving not defined in this UM
    }
    /**
     *
     * Delete the account
     */
    public void delete() throws UMException {
        // Assumes the backing user's factory is an R3UserFactory; any other factory causes a
        // ClassCastException.
        R3UserFactory factory = (R3UserFactory)m_implicitUser.getUserFactory();
        factory.deleteUser(m_implicitUser.getUniqueID());
    }
    /**
     *
     * Get the certificates assigned to the user.
     */
    public X509Certificate[] getCertificates() {
        throw new FeatureNotAvailableException("getCertificates() is not available in this implementation");
    }
    /**
     *
     * Set the certificates allowed to assign to the user.
     */
    public void setCertificates(X509Certificate[] certificate) {
        throw new FeatureNotAvailableException("setCertificates() is not available in this implementation");
    }
    /**
     *
     * Checks a user given password
     */
    public boolean checkPassword(String password) {
        R3UserFactory factory = (R3UserFactory)m_implicitUser.getUserFactory();
        // Verified by the factory against the logon id, not the unique id.
        return factory.checkPassword(this.getLogonUid(), password);
    }
    //-------------------------------------------------------------------------------
    /**
     * No-op in this implementation.
     */
    public void prepare() {
    }
    //-------------------------------------------------------------------------------
    /**
     * Writes the pending modifications of this account
     * (LOCKED, VALIDFROM, VALIDTO and passwords) through the user factory.
     */
    public void commit() throws UMException {
        R3UserFactory factory = (R3UserFactory)m_implicitUser.getUserFactory();
        // The factory reads pending changes from this object, so setters take effect only after
        // commit(); save() does nothing.
        factory.commitAccount(this);
    }
    //-------------------------------------------------------------------------------
    /**
     * No-op in this implementation.
     */
    public void rollback() {
     }
    //-------------------------------------------------------------------------------

    public void setApprove(boolean approved, String companyname) {
        throw new FeatureNotAvailableException("setApprove() is not available in this implementation");
    }
    //-------------------------------------------------------------------------------
}
