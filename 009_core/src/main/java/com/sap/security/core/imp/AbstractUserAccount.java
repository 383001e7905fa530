package com.sap.security.core.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.AttributeValueAlreadyExistsException;
import com.sap.security.api.ISecurityPolicy;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.InvalidPasswordException;
import com.sap.security.api.NoSuchUserAccountException;
import com.sap.security.api.PrincipalNotAccessibleException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.api.UserAccountAlreadyExistsException;
import com.sap.security.api.ticket.TicketException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.logon.imp.AbstractSecurityPolicy;
import com.sap.security.core.persistence.IDistributedTransaction;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.IPrincipalDatabagFactory;
import com.sap.security.core.persistence.IPrincipalDatabagMaint;
import com.sap.security.core.persistence.datasource.DuplicateKeyException;
import com.sap.security.core.persistence.datasource.IDataSourceMetaData;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceMap;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.imp.PrincipalDatabagMaint;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.util.Base64;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.imp.PasswordHash;
import com.sap.security.core.util.imp.Util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * The user account: the logon ID ("j_user") of a user, its password hash ("j_password"), the
 * assigned user ("userid"), certificates and the logon state (lock, validity, logon counters).
 * All values are attributes of the namespace "com.sap.security.core.usermanagement"; dates are
 * stored as milliseconds since 1970, flags as "true"/"false".
 */
public abstract class AbstractUserAccount extends AbstractPrincipal implements IUserAccount {

    public static final String VERSIONSTRING = "AbstractUserAccount";

    static final long serialVersionUID = 1L;

    private static final IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

    private static final String NS = "com.sap.security.core.usermanagement";

    private static final String LOGON_UID = "j_user";
    private static final String PASSWORD = "j_password";
    private static final String ASSIGNED_USER = "userid";
    private static final String CERTIFICATES = "javax.servlet.request.X509Certificate";
    private static final String CERTIFICATE_HASH = "certificatehash";
    private static final String LOCKED = "islocked";
    private static final String LOCK_REASON = "lockreason";
    private static final String LOCK_DATE = "lockdate";
    private static final String PASSWORD_CHANGE_REQUIRED = "passwordchangerequired";
    private static final String PASSWORD_DISABLED = "ispassworddisabled";
    private static final String PASSWORD_LOCKED = "ispasswordlocked";
    private static final String VALID_FROM = "validfrom";
    private static final String VALID_TO = "validto";
    private static final String FAILED_LOGON_ATTEMPTS = "failedlogonattempts";
    private static final String LAST_FAILED_LOGON = "lastfailedlogon";
    private static final String LAST_SUCCESSFUL_LOGON = "lastsuccessfullogon";
    private static final String PREVIOUS_SUCCESSFUL_LOGON = "previoussuccessfullogon";
    private static final String SUCCESSFUL_LOGON_COUNT = "successfullogoncount";
    private static final String LAST_PASSWORD_CHANGE = "lastpasswordchange";
    private static final String LAST_LOGOUT = "lastlogout";
    private static final String SECURITY_POLICY = "securitypolicy";

    /** Result of {@link #checkPasswordExtended(String)}: the password is right. */
    private static final int PASSWORD_OK = 0;
    /** Result of {@link #checkPasswordExtended(String)}: the password is wrong. */
    private static final int PASSWORD_WRONG = 1;
    /** Result of {@link #checkPasswordExtended(String)}: no password can be checked. */
    private static final int PASSWORD_DISABLED_OR_LOCKED = 2;

    /**
     * The attributes read for an account when no other list is given.
     */
    public static final AttributeList ABSTRACT_USER_ACCOUNT_DEFAULT_ATTRIBUTES = new AttributeList(false);

    static {
        // The password attribute is not in this list, so the hash never comes in with these reads;
        // getHashedPassword reads it on its own.
        String[] names = {LOGON_UID, ASSIGNED_USER, LOCKED, LOCK_REASON, LOCK_DATE,
            PASSWORD_CHANGE_REQUIRED, PASSWORD_DISABLED, PASSWORD_LOCKED, VALID_FROM, VALID_TO,
            FAILED_LOGON_ATTEMPTS, LAST_FAILED_LOGON, LAST_SUCCESSFUL_LOGON,
            PREVIOUS_SUCCESSFUL_LOGON, SUCCESSFUL_LOGON_COUNT, LAST_PASSWORD_CHANGE, LAST_LOGOUT,
            SECURITY_POLICY, "displayname", "PRINCIPAL_TYPE_ATTRIBUTE"};
        for (int i = 0; i < names.length; i++) {
            ABSTRACT_USER_ACCOUNT_DEFAULT_ATTRIBUTES.addAttribute(NS, names[i], 1);
        }
    }

    /** False while a new account has no user assigned: such an account cannot be committed. */
    private boolean mCommitAllowed = true;

    /**
     * A new, empty account; it becomes persistent on commit.
     */
    public AbstractUserAccount() throws PersistenceException {
        // A null unique ID marks the account as new, and commit then creates it instead of
        // updating it.
        PrincipalDatabagMaint newPrincipal = new PrincipalDatabagMaint(null);
        newPrincipal.setAttributeValues(NS, "PRINCIPAL_TYPE_ATTRIBUTE", convertToVector("UACC"));
        mPrincipalDatabag = newPrincipal;
        // The databag is already changeable, so prepare has nothing to do. Commit stays refused
        // until assignUser gives it a user.
        mPrepared = true;
        mCommitAllowed = false;
    }

    public AbstractUserAccount(X509Certificate certificate) throws UMException, TicketException {
        this(certificate, null, null);
    }

    public AbstractUserAccount(X509Certificate certificate, String[] dataSources) throws UMException, TicketException {
        this(certificate, null, dataSources);
    }

    /**
     * The account that holds the certificate (found by the hash of its encoding).
     */
    public AbstractUserAccount(X509Certificate certificate, AttributeList populateAttributes, String[] dataSources)
            throws UMException, TicketException {
        // A null list is replaced by the default list in init.
        mAttributeList = populateAttributes;
        String hash;
        try {
            hash = certificateHash(certificate);
        } catch (CertificateException e) {
            throw new UMException(e, "Cannot read the certificate");
        }
        // The hash is searched case-sensitively. No hit throws NoSuchUserAccountException; more
        // than one hit throws UMException.
        init(findAccount(CERTIFICATE_HASH, hash, true, dataSources));
        // The databag is only read, so the first setter calls prepare to get a changeable one.
        mPrepared = false;
    }

    public AbstractUserAccount(String uniqueID, boolean isLogonId) throws UMException {
        this(uniqueID, null, isLogonId, null);
    }

    public AbstractUserAccount(String uniqueID, boolean isLogonId, String[] dataSources) throws UMException {
        this(uniqueID, null, isLogonId, dataSources);
    }

    public AbstractUserAccount(String uniqueID, AttributeList populateAttributes, boolean isLogonId) throws UMException {
        this(uniqueID, populateAttributes, isLogonId, null);
    }

    /**
     * The account of the unique ID or, with isLogonId, of the logon ID (compared ignoring case).
     */
    public AbstractUserAccount(String uniqueID, AttributeList populateAttributes, boolean isLogonId, String[] dataSources)
            throws UMException {
        // Checked before the search, so a null ID never reaches the data sources.
        if (uniqueID == null) {
            throw new NoSuchUserAccountException("Cannot find user account when the ID is null!");
        }
        mAttributeList = populateAttributes;
        // A logon ID is first resolved to the unique ID, ignoring case. A unique ID is used
        // directly, and init throws UMRuntimeException if no account has it.
        init(isLogonId ? findAccount(LOGON_UID, uniqueID, false, dataSources) : uniqueID);
        mPrepared = false;
    }

    /**
     * The account of the given databag, taken as it is.
     */
    public AbstractUserAccount(final IPrincipalDatabag principalDatabag) throws PersistenceException {
        mPrincipalDatabag = principalDatabag;
        // A changeable databag counts as prepared, so prepare does not ask the factory for another
        // one.
        mPrepared = principalDatabag instanceof IPrincipalDatabagMaint;
    }

    /** The unique ID of the one account whose attribute has the value. */
    private static String findAccount(String attribute, String value, boolean caseSensitive, String[] dataSources)
            throws UMException {
        SearchCriteria sc = new SearchCriteria("UACC");
        sc.addEqualsElement(NS, attribute, value, caseSensitive);
        if (dataSources != null) {
            sc.setDataSourcesToSearch(dataSources);
        }
        IPersistenceCollection result = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
        if (result == null || result.isEmpty()) {
            throw new NoSuchUserAccountException("User account with " + attribute + " \"" + value + "\" not found!");
        }
        // Several hits are an error rather than a pick, since the value would not name one
        // account.
        if (result.size() > 1) {
            throw new UMException("More than one user account with " + attribute + " \"" + value + "\" found: " + result);
        }
        return (String) result.getOnlyElement();
    }

    private static String certificateHash(X509Certificate certificate) throws CertificateException {
        // setCertificates stores hashes made by this same method, so a stored hash matches the one
        // searched for at logon. getEncoded gives the DER encoding.
        return Base64.encode(Util.createMD5HashValue(certificate.getEncoded()));
    }

    /**
     * Reads the databag of the account.
     * @throws UMRuntimeException if the account does not exist
     */
    protected synchronized void init(String uniqueID) {
        // The fallback applies only when no constructor set a list.
        if (mAttributeList == null) {
            mAttributeList = ABSTRACT_USER_ACCOUNT_DEFAULT_ATTRIBUTES;
        }
        try {
            mPrincipalDatabag = PrincipalDatabagFactory.getInstance().getPrincipalDatabag(uniqueID, mAttributeList, true);
        } catch (PersistenceException ex) {
            if (mTrace.beError()) {
                mTrace.errorT("init", "Error while populating \"" + uniqueID + "\"", ex);
            }
            throw new UMRuntimeException(ex);
        }
        // The factory returned no databag, so the ID names no account.
        if (mPrincipalDatabag == null) {
            throw new UMRuntimeException("User account " + uniqueID + " doesn't exist!");
        }
        // Set after a successful read, so getString does not call init again.
        mExistenceNotChecked = false;
    }

    // ------------------------------------------------------------------ values

    private String getString(String attribute) {
        // The first read of an account whose existence was not yet checked loads its databag here.
        if (mExistenceNotChecked) {
            init(mPrincipalDatabag.getUniqueID());
        }
        return getAttributeValueString(NS, attribute);
    }

    private int getInt(String attribute) {
        String v = getString(attribute);
        if (v == null) {
            // A missing or non-numeric value reads as 0; e.g. "abc" gives 0 and " 3 " gives 3.
            return 0;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private boolean getBoolean(String attribute) {
        // Only "true", in any case, is true; null and every other value are false.
        return "true".equalsIgnoreCase(getString(attribute));
    }

    private Date getDate(String attribute) {
        String v = getString(attribute);
        if (v == null || v.trim().length() == 0) {
            return null;
        }
        try {
            // The value holds milliseconds since 1970; e.g. "86400000" is one day after that
            // start. Blank or non-numeric values give null.
            return new Date(Long.parseLong(v.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Sets a value. Logon state may also change on accounts read for display (logon, logout);
     * such an account is made changeable for it.
     */
    private void setValue(String attribute, Object value) {
        try {
            // Setters do not declare PersistenceException, so a failure to make the account
            // changeable comes as UMRuntimeException.
            prepare();
        } catch (PersistenceException e) {
            throw new UMRuntimeException(e);
        }
        setAttributeValues(NS, attribute, value);
    }

    private void setDate(String attribute, Date date) {
        // A null date clears the attribute.
        setValue(attribute, date == null ? null : Long.toString(date.getTime()));
    }

    /** Makes the account changeable (its changes are written on commit). */
    public void prepare() throws PersistenceException {
        if (!mPrepared) {
            // The read-only databag is replaced by a changeable one from the factory; mPrepared
            // makes this happen once.
            mPrincipalDatabag = PrincipalDatabagFactory.getInstance().getModifyPrincipalDatabag(mPrincipalDatabag);
            mPrepared = true;
        }
    }

    // ------------------------------------------------------------------ logon ID, user

    public String getLogonUid() {
        return getString(LOGON_UID);
    }

    /** Sets the logon ID of a new account. */
    public void setLogonUid(String logonUid) {
        setValue(LOGON_UID, logonUid);
    }

    public String getAssignedUserID() {
        return getString(ASSIGNED_USER);
    }

    public IUser getAssignedUser() throws UMException {
        String userID = getAssignedUserID();
        if (userID == null) {
            return null;
        }
        return UMFactory.getUserFactory().getUser(userID);
    }

    /** Assigns the account to the user; a new account can then be committed. */
    public void assignUser(String userUniqueID) {
        setValue(ASSIGNED_USER, userUniqueID);
        // Assigning null makes a new account uncommittable again.
        mCommitAllowed = userUniqueID != null;
    }

    public void setCommitAllowed(boolean commitAllowed) {
        mCommitAllowed = commitAllowed;
    }

    // ------------------------------------------------------------------ password

    public boolean checkPassword(String pass) {
        try {
            // Every failure, exceptions included, counts as a wrong password here.
            return checkPasswordExtended(pass) == PASSWORD_OK;
        } catch (UMException e) {
            if (mTrace.beDebug()) {
                mTrace.debugT("checkPassword", e);
            }
            return false;
        }
    }

    /**
     * @return 0 if the password is right, 1 if it is wrong, 2 if the password is disabled or
     *         locked (no password check possible)
     */
    public int checkPasswordExtended(String pass) throws UMException {
        // The hash is read before the flags, because the catch below needs it.
        String hash = getHashedPassword();
        try {
            // A disabled or locked password is reported before the password itself is compared.
            if (isPasswordDisabled() || isPasswordLocked()) {
                return PASSWORD_DISABLED_OR_LOCKED;
            }
        } catch (PrincipalNotAccessibleException e) {
            // no data source keeps the flags of a directory or ABAP account the user management
            // never wrote: its data source alone checks the password
            if (hash != null || getUniqueID() == null) {
                // The exception is rethrown when a local hash exists or the account is new. Only a
                // stored account without a hash goes on to its data source.
                throw e;
            }
        }
        if (hash == null && getUniqueID() != null) {
            // no local hash: the account's data source checks the password (LDAP bind, ABAP logon)
            IPrincipalDatabagFactory factory = PrincipalDatabagFactory.getInstance();
            IDataSourceMetaData home = factory.getDataSourceMetaDataOfPrincipalsHomeDataSource(mPrincipalDatabag);
            // Only a home data source that checks credentials is asked; otherwise the check falls
            // through and, without a hash, gives wrong.
            if (home != null && home.isUsedForCheckingCredentials()) {
                PersistenceMap credentials = new PersistenceMap();
                credentials.put(LOGON_UID, getLogonUid());
                // A null password is sent as "".
                credentials.put(PASSWORD, pass == null ? "" : pass);
                credentials.put("uniqueIDOfPrincipal", getUniqueID());
                credentials.put("dataSourceIDs", new String[] {home.getDataSourceID()});
                // Only the result 1 counts as right; any other result is wrong.
                return factory.checkCredentials(mPrincipalDatabag, credentials) == 1 ? PASSWORD_OK : PASSWORD_WRONG;
            }
        }
        // No hash or no password is always wrong, never right.
        if (hash == null || pass == null) {
            return PASSWORD_WRONG;
        }
        return new PasswordHash(getLogonUid(), pass).checkHash(hash) ? PASSWORD_OK : PASSWORD_WRONG;
    }

    /** The stored password hash, read from the data source (it is not kept in the cache). */
    public String getHashedPassword() throws UMException {
        // A new account has no stored data yet, so the value set in memory is returned.
        if (getUniqueID() == null) {
            return getAttributeValueString(NS, PASSWORD);
        }
        AttributeList password = new AttributeList(false);
        password.addAttribute(NS, PASSWORD, 1);
        // A separate read with only the password attribute, since the default attribute list never
        // holds it.
        IPrincipalDatabag bag = PrincipalDatabagFactory.getInstance().getPrincipalDatabag(getUniqueID(), password, true);
        if (bag == null) {
            return null;
        }
        IPersistenceCollection values = ((IInternalPrincipalDatabag) bag).getValues(NS, PASSWORD);
        if (values == null || values.isEmpty()) {
            return null;
        }
        // Of several stored values, only the first is used.
        return (String) values.iterator().next();
    }

    /**
     * Sets the password, after the security policy accepted it. The password must be changed at
     * the next logon unless the account is a new one.
     */
    public void setPassword(String pass) throws InvalidPasswordException {
        checkPolicy(pass);
        storePassword(pass);
        // A new account (null unique ID) need not change it; a password set on an existing account
        // must be changed at the next logon.
        setPasswordChangeRequired(getUniqueID() != null);
    }

    /**
     * Changes the password; the old one must be right.
     */
    public void setPassword(String oldpass, String newpass) throws InvalidPasswordException {
        // The old password is checked first. A disabled or locked password fails this check too,
        // so this way cannot change it.
        if (!checkPassword(oldpass)) {
            throw new InvalidPasswordException("The old password is wrong");
        }
        checkPolicy(newpass);
        storePassword(newpass);
        setPasswordChangeRequired(false);
    }

    private void checkPolicy(String pass) throws InvalidPasswordException {
        // Null is refused before the policy is asked.
        if (pass == null) {
            throw new InvalidPasswordException("The password must not be null");
        }
        ISecurityPolicy policy = UMFactory.getSecurityPolicy();
        // Only an AbstractSecurityPolicy is asked; with any other policy every non-null password
        // passes this check.
        if (policy instanceof AbstractSecurityPolicy) {
            ((AbstractSecurityPolicy) policy).isPasswordValid(pass, getLogonUid());
        }
    }

    /**
     * Hands the clear password to the data sources: those that keep passwords store its hash
     * (text files, database), LDAP and ABAP set it in the directory or system.
     */
    private void storePassword(String pass) {
        setValue(PASSWORD, pass);
        // A new password also re-enables a disabled one and records the time of the change.
        setDate(LAST_PASSWORD_CHANGE, new Date());
        setValue(PASSWORD_DISABLED, "false");
    }

    public boolean isPasswordChangeRequired() {
        return getBoolean(PASSWORD_CHANGE_REQUIRED);
    }

    public void setPasswordChangeRequired(boolean chng) {
        setValue(PASSWORD_CHANGE_REQUIRED, String.valueOf(chng));
    }

    public boolean isPasswordDisabled() {
        return getBoolean(PASSWORD_DISABLED);
    }

    /** Removes the password: the account can then only log on by other means. */
    public void setPasswordDisabled() {
        // Disabling removes the stored password too, so enabling it again takes a new one through
        // setPassword.
        setValue(PASSWORD, null);
        setValue(PASSWORD_DISABLED, "true");
    }

    public boolean isPasswordLocked() {
        return getBoolean(PASSWORD_LOCKED);
    }

    public Date getLastPasswordChangedDate() {
        return getDate(LAST_PASSWORD_CHANGE);
    }

    // ------------------------------------------------------------------ lock

    public boolean isLocked() {
        return getBoolean(LOCKED);
    }

    public boolean isUserAccountLocked() {
        return isLocked();
    }

    public int getLockReason() {
        return getInt(LOCK_REASON);
    }

    public Date lockDate() {
        return getDate(LOCK_DATE);
    }

    /**
     * Locks the account with the reason, or unlocks it (which also resets the failed logon
     * attempts).
     */
    public void setLocked(boolean lock, int reason) {
        // Unlocking clears the reason, the date, the password lock and the failed attempts, so the
        // next logon starts fresh.
        setValue(LOCKED, String.valueOf(lock));
        if (lock) {
            setValue(LOCK_REASON, Integer.toString(reason));
            setDate(LOCK_DATE, new Date());
        } else {
            setValue(LOCK_REASON, null);
            setValue(LOCK_DATE, null);
            setValue(PASSWORD_LOCKED, "false");
            setFailedLogonAttempts(0);
        }
    }

    // ------------------------------------------------------------------ validity

    public Date getValidFromDate() {
        return getDate(VALID_FROM);
    }

    public void setValidFromDate(Date date) {
        setDate(VALID_FROM, date);
    }

    public Date getValidToDate() {
        return getDate(VALID_TO);
    }

    public void setValidToDate(Date date) {
        setDate(VALID_TO, date);
    }

    // ------------------------------------------------------------------ logon state

    public int getFailedLogonAttempts() {
        return getInt(FAILED_LOGON_ATTEMPTS);
    }

    public void setFailedLogonAttempts(int attempts) {
        setValue(FAILED_LOGON_ATTEMPTS, Integer.toString(attempts));
    }

    /**
     * Counts a failed logon; at the number the security policy allows the password is locked.
     */
    public void incrementFailedLogonAttempts() {
        // The new count is stored before the limit is checked; e.g. with a limit of 3, the third
        // failure locks the password. The account lock is left as it is. A limit of 0 or less
        // never locks.
        int attempts = getFailedLogonAttempts() + 1;
        setFailedLogonAttempts(attempts);
        setLastFailedLogonDate(new Date());
        ISecurityPolicy policy = UMFactory.getSecurityPolicy();
        if (policy instanceof AbstractSecurityPolicy) {
            int max = ((AbstractSecurityPolicy) policy).getLockAfterInvalidAttempts();
            if (max > 0 && attempts >= max) {
                setValue(PASSWORD_LOCKED, "true");
            }
        }
    }

    public void resetFailedLogonAttempts() {
        setFailedLogonAttempts(0);
    }

    public Date getLastFailedLogonDate() {
        return getDate(LAST_FAILED_LOGON);
    }

    public void setLastFailedLogonDate(Date timeStamp) {
        setDate(LAST_FAILED_LOGON, timeStamp);
    }

    public Date getLastSuccessfulLogonDate() {
        return getDate(LAST_SUCCESSFUL_LOGON);
    }

    /** The date becomes the last successful logon; the one before becomes the previous one. */
    public void setLastSuccessfulLogonDate(Date timeStamp) {
        // The old date is read before it is overwritten. After the first logon there is no
        // previous date, and none is set.
        Date last = getLastSuccessfulLogonDate();
        if (last != null) {
            setDate(PREVIOUS_SUCCESSFUL_LOGON, last);
        }
        setDate(LAST_SUCCESSFUL_LOGON, timeStamp);
    }

    public Date getPreviousSuccessfulLogonDate() {
        return getDate(PREVIOUS_SUCCESSFUL_LOGON);
    }

    public int getSuccessfulLogonCounts() {
        return getInt(SUCCESSFUL_LOGON_COUNT);
    }

    public void setSuccessfulLogonCounts(int counts) {
        setValue(SUCCESSFUL_LOGON_COUNT, Integer.toString(counts));
    }

    public void incrementSuccessfulLogonCounts() {
        setSuccessfulLogonCounts(getSuccessfulLogonCounts() + 1);
    }

    public void setLastLogoutDate(Date timeStamp) {
        setDate(LAST_LOGOUT, timeStamp);
    }

    // ------------------------------------------------------------------ security policy

    public String getSecurityPolicy() {
        return getString(SECURITY_POLICY);
    }

    public void setSecurityPolicy(String uniquename) throws UMException {
        setValue(SECURITY_POLICY, uniquename);
    }

    // ------------------------------------------------------------------ certificates

    /** The certificates of the account, none if it has none. */
    public X509Certificate[] getCertificates() throws UMException, CertificateException {
        // Values that are not byte arrays are skipped, and no values give an empty array. A value
        // that cannot be parsed throws CertificateException.
        IPersistenceCollection values = getAttributeValuesBlobArray(NS, CERTIFICATES);
        ArrayList certs = new ArrayList();
        if (values != null) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (Iterator it = values.iterator(); it.hasNext();) {
                Object v = it.next();
                if (v instanceof byte[]) {
                    certs.add(cf.generateCertificate(new ByteArrayInputStream((byte[]) v)));
                }
            }
        }
        return (X509Certificate[]) certs.toArray(new X509Certificate[certs.size()]);
    }

    /** Replaces the certificates of the account (and the hashes logon by certificate uses). */
    public void setCertificates(X509Certificate[] certificates) throws UMException, CertificateException {
        IPersistenceCollection encodings = new PersistenceCollection();
        IPersistenceCollection hashes = new PersistenceCollection();
        if (certificates != null) {
            for (int i = 0; i < certificates.length; i++) {
                // Encodings and hashes are built in the same order. A null or empty array clears
                // both attributes, which also ends logon by certificate.
                encodings.add(certificates[i].getEncoded());
                hashes.add(certificateHash(certificates[i]));
            }
        }
        setValue(CERTIFICATES, encodings.isEmpty() ? null : encodings);
        setValue(CERTIFICATE_HASH, hashes.isEmpty() ? null : hashes);
    }

    /** Removes the given certificates from the account. */
    public void deleteCertificates(X509Certificate[] certificates) throws UMException, CertificateException {
        X509Certificate[] current = getCertificates();
        ArrayList keep = new ArrayList();
        for (int i = 0; i < current.length; i++) {
            boolean delete = false;
            for (int j = 0; certificates != null && j < certificates.length; j++) {
                // Certificates are compared with equals, which for certificates compares the
                // encoded forms. A null argument deletes nothing.
                if (current[i].equals(certificates[j])) {
                    delete = true;
                }
            }
            if (!delete) {
                keep.add(current[i]);
            }
        }
        // The rest is written back through setCertificates, so the hashes are built again from the
        // kept certificates.
        setCertificates((X509Certificate[]) keep.toArray(new X509Certificate[keep.size()]));
    }

    // ------------------------------------------------------------------ membership

    public void addToGroup(String id) throws UMException {
        UMFactory.getGroupFactory().addUserToGroup(getUniqueID(), id);
        // The change goes to the group factory at once, not at commit; the cached parent lists are
        // dropped so they are read again.
        mParentsOfInterest = null;
        mAllParents = null;
    }

    public void removeFromGroup(String id) throws UMException {
        UMFactory.getGroupFactory().removeUserFromGroup(getUniqueID(), id);
        mParentsOfInterest = null;
        mAllParents = null;
    }

    public void addToRole(String id) throws UMException {
        // The change goes to the role factory at once, not at commit; the cached parent lists are
        // dropped so they are read again.
        UMFactory.getRoleFactory().addUserToRole(getUniqueID(), id);
        mParentsOfInterest = null;
        mAllParents = null;
    }

    public void removeFromRole(String id) throws UMException {
        UMFactory.getRoleFactory().removeUserFromRole(getUniqueID(), id);
        mParentsOfInterest = null;
        mAllParents = null;
    }

    // ------------------------------------------------------------------ persistence

    /**
     * Writes the account in a transaction of its own: a new account is created, an existing one
     * updated. A new account without a user is refused (IUserFactory.commitUser commits it with
     * its new user, which the transaction assigns to it).
     */
    public void commit() throws UMException {
        boolean newAccount = getUniqueID() == null;
        IPrincipalDatabagFactory factory = PrincipalDatabagFactory.getInstance();
        // Refused before any check or transaction, so a new account without a user writes nothing.
        if (!mCommitAllowed) {
            throw new UMException("The user account \"" + getLogonUid() + "\" has no user assigned and cannot be committed.");
        }
        beforeCommit();
        IDistributedTransaction dTrans = null;
        try {
            dTrans = factory.createDistributedTransaction();
            // This only stages the writes in dTrans; they happen on dTrans.commit.
            commit(factory, dTrans, newAccount);
            dTrans.commit();
            afterCommit(newAccount);
        } catch (DuplicateKeyException dkex) {
            // For a new account a duplicate key is reported as an existing logon ID; for an
            // existing one as a duplicate attribute value.
            if (newAccount) {
                throw new UserAccountAlreadyExistsException("User account with logon ID \"" + getLogonUid() + "\" already exists.");
            }
            throw new AttributeValueAlreadyExistsException(dkex);
        } finally {
            if (dTrans != null) {
                // The rollback runs on every path, after a successful dTrans.commit too.
                dTrans.rollback();
            }
        }
    }

    /**
     * Checks before the commit: the logon ID set and the data free of leading or trailing spaces.
     */
    public void beforeCommit() throws UMException {
        if (getLogonUid() == null) {
            throw new UMException("The user account has no logon ID.");
        }
        if (mPrincipalDatabag.containsIllegalData()) {
            throw new UMException("Namespaces, attributes and values must not contain leading or trailing spaces.");
        }
    }

    /**
     * Creates or updates the databag within the transaction; the caller commits it.
     */
    public void commit(IPrincipalDatabagFactory factory, IDistributedTransaction dTrans, boolean newAccount)
            throws UMException {
        if (newAccount) {
            // For a new account the factory returns the created databag, which replaces the one in
            // memory.
            mPrincipalDatabag = factory.createPrincipalDatabag(dTrans, (IPrincipalDatabagMaint) mPrincipalDatabag);
        } else {
            factory.updatePrincipalDatabag((IPrincipalDatabagMaint) mPrincipalDatabag, dTrans);
        }
    }

    /**
     * After the commit the account continues with the committed state and no pending changes.
     */
    public void afterCommit(boolean newAccount) throws UMException {
        // A fresh databag with the committed unique ID. For an existing account the pending
        // changes are merged over the committed data, and the cache entry is then dropped so
        // readers load the new state.
        IInternalPrincipalDatabagMaint clean = new PrincipalDatabagMaint(mPrincipalDatabag.getUniqueID());
        clean.assimilatePrincipalDatabag((IInternalPrincipalDatabag) mPrincipalDatabag);
        if (!newAccount) {
            clean.mergePrincipalDatabag((IInternalPrincipalDatabagMaint) mPrincipalDatabag);
        }
        mPrincipalDatabag = clean;
        UMFactory.getUserAccountFactory().invalidateCacheEntry(mPrincipalDatabag.getUniqueID());
    }

    /** Changes are written on commit. */
    public void save() throws UMException {
    }

    /**
     * Deletes the account from the data sources.
     */
    public void delete() throws UMException {
        IPrincipalDatabagFactory factory = PrincipalDatabagFactory.getInstance();
        IDistributedTransaction dTrans = null;
        try {
            dTrans = factory.createDistributedTransaction();
            // Deleted in a transaction of its own; the rollback in finally runs on every path, as
            // in commit.
            factory.deletePrincipalDatabag(mPrincipalDatabag, dTrans);
            dTrans.commit();
        } finally {
            if (dTrans != null) {
                dTrans.rollback();
            }
        }
    }
}
