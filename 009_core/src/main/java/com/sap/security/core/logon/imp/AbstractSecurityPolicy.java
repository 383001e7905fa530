/*
 * Implements a configurable security policy for logon IDs and passwords. Each getter reads a
 * setting by key with a built-in default, and each setter clamps or passes a value through the
 * abstract typed get/set methods that subclasses back with storage. Validation and generation
 * share two engines: validateWord checks a string against length, case, letter/digit and
 * special-character counts, and generateWord builds a random string meeting those counts. Password
 * checks add user-ID containment, comma-separated impermissible patterns and a hashed history
 * lookup through the user account. Logon-ID paths first repair inconsistent length settings, and a
 * logon ID stored by setUserName serves as the fallback user for password checks.
 */
package com.sap.security.core.logon.imp;

import com.sap.security.api.ISecurityPolicy;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.InvalidPasswordException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.codesecurity.permission.ProtectedCallPermission;
import com.sap.security.core.imp.AbstractPrincipal;
import com.sap.security.core.imp.TenantFactory;
import com.sap.security.core.imp.UserAccountFactory;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.Message;
import com.sap.security.core.util.SecurityUtils;
import com.sap.security.core.util.imp.PasswordHash;
import com.sap.security.core.util.imp.Util;
import com.sap.security.core.util.resources.CoreMessageBean;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.security.Permission;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

/**
 * Subclasses decide how keys are read and written through the eight abstract typed accessors at
 * the end of the class. Every policy getter and setter here is built on them, so what a getter
 * returns for a key that was never stored is up to the subclass.
 */
abstract public class AbstractSecurityPolicy implements ISecurityPolicy {

    /** constant for version-string  */
    public static final String VERSIONSTRING =
      "$Id: //engine/j2ee.ume/ApplDev_stream/src/com.sap.security.core.sda/_tc~sec~ume~core/java/com/sap/security/core/logon/imp/SecurityPolicy.java#3 $ "
      + "from $DateTime: 2008/10/14 18:40:05 $ "
      + "($Change: 221632 $)";

    /**
     * Class-level trace keyed by the version string; generateLogonId and the history-check failure
     * path log through it, while the other methods log through the per-instance mTrace location.
     */
    private final static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);
    /**
     * Location object for logging and tracing
     */
    Location mTrace = Location.getLocation(abstractSecurityPolicyClass == null 
      ? (abstractSecurityPolicyClass = classForName("com.sap.security.core.logon.imp.AbstractSecurityPolicy"))
      : abstractSecurityPolicyClass);

          
    /**
     * Static caches shared by every instance and subclass; the matching getters fill them on first
     * call, and from then on they return the cached Date without reading the configuration again.
     */
    static Date dPasswordLastChangeDateDefault = null;
    static Date dPasswordSuccessfulCheckDateDefault = null;
    /**
     * Text handed to getDateValue as the fallback when no date is configured; how it is parsed is
     * decided by the subclass.
     */
    static final String defaultDate = "12/31/9999";


    /**
     * Short date format fixed to the US locale, shared by all instances and subclasses.
     */
    protected  static final DateFormat df =
      DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);


    protected  static final Date dateForConfig =
      new Date(253402210800000L);


    /**
     * Fully qualified class name used as the target of the ProtectedCallPermission built in
     * checkPermission.
     */
    private static final String SM_CLASSNAME = (AbstractSecurityPolicy.abstractSecurityPolicyClass == null 
      ? (abstractSecurityPolicyClass = classForName("com.sap.security.core.logon.imp.AbstractSecurityPolicy"))
      : AbstractSecurityPolicy.abstractSecurityPolicyClass).getName();

    /**
     * Method name paired with SM_CLASSNAME in the permission that setUserName demands when a
     * security manager is present.
     */
    private static final String SM_METH_SETSECURITYPOLICY = "setSecurityPolicy";

    private final String emptyString = "";

    /*
       Defaults
    */
    private final int defaultLogonIDMinLength = 1;
    private final int defaultLogonIDMaxLength = 20;
    private final int defaultLogonIDLowerCase = 0;
    /**
     * allowedminLength is the floor the min-length setters apply, and allowedmaxLengthJAVA is the
     * ceiling the max-length setters apply.
     */
    private final int allowedminLength = 1;
    private final int allowedmaxLengthABAP = 12;
    private final int allowedmaxLengthJAVA = 200;
    private final int defaultPasswordMinLength = 6;
    private final int defaultPasswordMaxLength = 10;
    private final int defaultPasswordMixedCase = 0;

    private final int defaultHistoryLength = 0;
    private final int defaultAutoUnlockTime = 60;
    private final int defaultNumberOfSpecialChars = 0;
    private final int defaultNumberOfDigits = 0;
    private final int defaultInvalidAttempts = 6;
    private final int defaultPasswordExpireDays = 99999;
    private final int defaultMaxIdelTime = 0;

    private final boolean defaultUserIDInPasswordAllowed = true;
    private final boolean defaultOldInNewAllowed = true;
    private final boolean defaultPasswordChangeAllowed = true;
    private final boolean defaultEnforcePolicyAtLogon = false;
    private final boolean defaultCertLogonRequired = false;
    /**
     * Set only through setUserName. validatePasswordInternal uses it when no logon ID is passed
     * in, and toString prints it.
     */
    private String logonId = null;
    /**
     * Filled lazily by the field initializers above and never reset, so the lookup by name happens
     * once per class loader.
     */
    static Class abstractSecurityPolicyClass;

    public int getLogonIdMinLength() {
        return getIntegerValue("ume.logon.security_policy.useridminlength", defaultLogonIDMinLength);
    }

    public int getLogonIdMaxLength() {
        return getIntegerValue("ume.logon.security_policy.useridmaxlength", defaultLogonIDMaxLength);
    }

    public int getLogonIdNumericDigitsRequired() {
        return getIntegerValue("ume.logon.security_policy.userid_digits", defaultNumberOfDigits);
    }

    public int getLogonIdSpecialCharRequired() {
        return getIntegerValue("ume.logon.security_policy.userid_special_char_required", defaultNumberOfSpecialChars);
    }

    public int getLogonIdLowerCaseRequired() {
        return getIntegerValue("ume.logon.security_policy.userid_lowercase", defaultLogonIDLowerCase);
    }

    /**
     * Values below 1 are raised to 1, so a stored minimum of 0 or less can only come from outside
     * this setter; checkSecPolLogonIdConfig repairs negatives.
     */
    public void setLogonIdMinLength(int length) {
        if (length < allowedminLength) {
            length = allowedminLength;
        }
        setIntegerValue("ume.logon.security_policy.useridminlength", length);
    }

    /**
     * Only an upper bound is enforced: 500 is stored as 200, while 0 or a negative passes through
     * and is replaced by the default in checkSecPolLogonIdConfig.
     */
    public void setLogonIdMaxLength(int length) {
        int allowedMaxLength = allowedmaxLengthJAVA;
        if ( length > allowedMaxLength) {
            length = allowedMaxLength;
        }
        setIntegerValue("ume.logon.security_policy.useridmaxlength", length);
    }

    public void setLogonIdNumericDigitsRequired(int length) {
        setIntegerValue("ume.logon.security_policy.userid_digits", length);
    }

    public void setLogonIdSpecialCharRequired(int length) {
        setIntegerValue("ume.logon.security_policy.userid_special_char_required", length);
    }

    public void setLogonIdLowerCaseRequired(int length) {
        setIntegerValue("ume.logon.security_policy.userid_lowercase", length);
    }

    /**
     * Reads the configuration only while the static cache is null. With several subclasses,
     * whichever instance calls first decides the value for all of them.
     */
    public Date getPasswordSuccessfulCheckDateDefault() {
        if (dPasswordSuccessfulCheckDateDefault == null) {
            dPasswordSuccessfulCheckDateDefault =
              getDateValue("ume.logon.security_policy.password_successful_check_date_default", defaultDate);
        }
        return dPasswordSuccessfulCheckDateDefault;
    }

    public Date getPasswordLastChangeDateDefault() {
        if (dPasswordLastChangeDateDefault == null) {
            dPasswordLastChangeDateDefault =
              getDateValue("ume.logon.security_policy.password_last_change_date_default", defaultDate);
        }
        return dPasswordLastChangeDateDefault;
    }



    /**
     * A null date is ignored rather than stored. The write does not touch the static cache read by
     * the getter.
     */
    public void setPasswordSuccessfulCheckDateDefault(Date newDate) {
        if (null == newDate) {
            return;
        }
        setDateValue("ume.logon.security_policy.password_successful_check_date_default", newDate);
    }

    public void setPasswordPasswordLastChangeDateDefault(Date newDate) {
        if (null == newDate) {
            return;
        }
        setDateValue("ume.logon.security_policy.password_last_change_date_default", newDate);
    }

    public int getPasswordMinLength() {
        return getIntegerValue("ume.logon.security_policy.password_min_length", defaultPasswordMinLength);
    }

    public int getPasswordMaxLength() {
        return getIntegerValue("ume.logon.security_policy.password_max_length", defaultPasswordMaxLength);
    }

    public int getPasswordMixCaseRequired() {
        return getIntegerValue("ume.logon.security_policy.password_mix_case_required", defaultPasswordMixedCase);
    }

    public int getPasswordAlphaNumericRequired() {
        return getIntegerValue("ume.logon.security_policy.password_alpha_numeric_required", defaultNumberOfDigits);
    }

    public int getPasswordSpecialCharRequired() {
        return getIntegerValue("ume.logon.security_policy.password_special_char_required", defaultNumberOfSpecialChars);
    }

    public int getPasswordHistory() {
        return getIntegerValue("ume.logon.security_policy.password_history", defaultHistoryLength);
    }

    public String getPasswordImpermissiblePattern() {
        return  getStringValue("ume.logon.security_policy.password_impermissible", emptyString);
    }

    /**
     * Same clamping as the logon-ID minimum: anything below 1 is stored as 1.
     */
    public void setPasswordMinLength(int length) {
        if (length < allowedminLength) {
            length = allowedminLength;
        }
        setIntegerValue("ume.logon.security_policy.password_min_length", length);
    }

    /**
     * Caps at 200 with no lower bound, so a maximum below the minimum is stored as given and later
     * fails every password on length.
     */
    public void setPasswordMaxLength(int length) {
        int allowedMaxLength = allowedmaxLengthJAVA;
        if ( length > allowedMaxLength) {
            length = allowedMaxLength;
        }
        setIntegerValue("ume.logon.security_policy.password_max_length", length);
    }

    public void setPasswordMixCaseRequired(int length) {
        setIntegerValue("ume.logon.security_policy.password_mix_case_required", length);
    }

    public void setPasswordAlphaNumericRequired(int length) {
        setIntegerValue("ume.logon.security_policy.password_alpha_numeric_required", length);
    }

    public void setPasswordSpecialCharRequired(int length) {
        setIntegerValue("ume.logon.security_policy.password_special_char_required", length);
    }

    /**
     * A negative history size is stored as 0, which disables the history check in
     * validatePasswordInternal.
     */
    public void setPasswordHistory(int length) {
        if (length < 0) {
            length = 0;
        }
        setIntegerValue("ume.logon.security_policy.password_history", length);
    }


    /**
     * Null and empty both become the empty string, which yields no patterns when the list is split
     * during validation.
     */
    public void setPasswordImpermissiblePattern(String psImpermissiblePattern) {
        if (psImpermissiblePattern == null || psImpermissiblePattern.length() == 0) {
            psImpermissiblePattern = emptyString;
        }
        setStringValue("ume.logon.security_policy.password_impermissible", psImpermissiblePattern);
    }




    public boolean getUseridInPasswordAllowed() {
        return getBooleanValue("ume.logon.security_policy.userid_in_password_allowed", defaultUserIDInPasswordAllowed);
    }

    public boolean getOldInNewAllowed() {
        return getBooleanValue("ume.logon.security_policy.oldpass_in_newpass_allowed", defaultOldInNewAllowed);
    }

    public boolean getPasswordChangeAllowed() {
        return getBooleanValue("ume.logon.security_policy.password_change_allowed", defaultPasswordChangeAllowed);
    }

    public void setUseridInPasswordAllowed(boolean b) {
        setBooleanValue("ume.logon.security_policy.userid_in_password_allowed", b);
    }

    public void setOldInNewAllowed(boolean allow) {
        setBooleanValue("ume.logon.security_policy.oldpass_in_newpass_allowed", allow);
    }

    public void setPasswordChangeAllowed(boolean a) {
        setBooleanValue("ume.logon.security_policy.password_change_allowed", a);
    }

    public int getLockAfterInvalidAttempts() {
        return getIntegerValue("ume.logon.security_policy.lock_after_invalid_attempts", defaultInvalidAttempts);
    }

    public int getAutoUnlockTime() {
        return getIntegerValue("ume.logon.security_policy.auto_unlock_time", defaultAutoUnlockTime);
    }

    /**
     * getUniqueName returns null in this class, so the 0 result for a policy named "technical"
     * (any case) only occurs when a subclass supplies that name; otherwise the configured or
     * default day count is returned.
     */
    public int getPasswordExpiredDays() {
        String thisUniqueName = getUniqueName();
        if (null != thisUniqueName && thisUniqueName.equalsIgnoreCase("technical")) {
            return 0;
        }
        return getIntegerValue("ume.logon.security_policy.password_expire_days", defaultPasswordExpireDays);
    }

    public boolean getEnforcePolicyAtLogon() {
        return getBooleanValue("ume.logon.security_policy.enforce_policy_at_logon", defaultEnforcePolicyAtLogon);
    }

    /**
     * A negative count is replaced by the default of 6 rather than rejected; 0 is stored as given.
     */
    public void setLockAfterInvalidAttempts(int count) {
        if (count < 0) {
            count = defaultInvalidAttempts;
        }
        setIntegerValue("ume.logon.security_policy.lock_after_invalid_attempts", count);
    }

    /**
     * A negative time is replaced by the default of 60; 0 is stored as given.
     */
    public void setAutoUnlockTime(int time) {
        if (time < 0) {
            time = defaultAutoUnlockTime;
        }
        setIntegerValue("ume.logon.security_policy.auto_unlock_time", time);
    }

    /**
     * Values of 1 or less are replaced by the default 99999: setting 1 stores 99999, while setting
     * 2 stores 2.
     */
    public void setPasswordExpiredDays(int days) {
        if (days <= 1) {
            days = defaultPasswordExpireDays;
        }
        setIntegerValue("ume.logon.security_policy.password_expire_days", days);
    }

    public void setEnforcePolicyAtLogon(boolean enforcePolicyAtLogon) {
        setBooleanValue("ume.logon.security_policy.enforce_policy_at_logon", enforcePolicyAtLogon);
    }

    /**
     * Returns true or throws; it never returns false. The exception carries the message key of the
     * first failed rule, and the policy itself for formatting.
     */
    public boolean isLogonIdValid(String logonId) throws InvalidLogonIdExceptionExtended {

        final String mn = "isLogonIdValid(String logonId)";

        if (mTrace.beInfo()) {
            mTrace.infoT(mn  ,  "Validating Logon ID=\"{0}\"\n against \n\"{1}\""  ,  new Object [] {logonId, this.toString()});
            if (mTrace.beDebug()) {
                traceCallerStack();
            }
        }

        if (logonId == null) {
            mTrace.errorT(mn, "LOGONID_IS_NULL");
            throw new InvalidLogonIdExceptionExtended(this, "LOGONID_IS_NULL");
        }

        // A client-prefixed ID is reduced to the part after the prefix, so only that part is
        // measured and validated.
        String[] parts = TenantFactory.splitClientId(logonId);
        if (parts[0] != null) {
            logonId = parts[1];
        }

        // Repairs stored length settings before they are read, so the comparisons below see a
        // consistent minimum and maximum.
        this.checkSecPolLogonIdConfig();

        // Length is tested here before validateWord, which tests it again; these early checks give
        // a logon ID the LOGONID_TOO_LONG and LOGONID_TOO_SHORT keys without reaching the
        // character rules.
        if (logonId.length() > getLogonIdMaxLength() ) {
            mTrace.errorT(mn, "LOGONID_TOO_LONG");
            throw new InvalidLogonIdExceptionExtended(this, "LOGONID_TOO_LONG");
        }

        if (logonId.length() < getLogonIdMinLength() ) {
            mTrace.errorT(mn, "LOGONID_TOO_SHORT");
            throw new InvalidLogonIdExceptionExtended(this, "LOGONID_TOO_SHORT");
        }

        // Element 0 of the result is null on success or a message key from validateWord on the
        // first rule that failed.
        Object[] result = validateLogonId(logonId);
        String pwdMsg = (String)result[0];
        if (pwdMsg != null) {

            mTrace.errorT(mn, pwdMsg);
            throw new InvalidLogonIdExceptionExtended(this, pwdMsg);
        }

        mTrace.infoT(mn, "result after validating Logon ID= OK");

        return true;
    }


    /**
     * Builds a candidate ID from the logon-ID settings, then retries by recursion for as long as a
     * user with that ID is found. Each collision adds one stack frame.
     */
    public String  generateLogonId() throws InvalidLogonIdExceptionExtended {

        final String mn = "generateLogonId()";

        this.checkSecPolLogonIdConfig();
        // Letters and uppercase are passed as 0, so those counts add only what the SecurityUtils
        // helpers return for a count of 0. Lowercase, digits and specials follow the logon-ID
        // settings.
        String word = generateWord(0,// no alpha required for logon id
                                   getLogonIdNumericDigitsRequired(),
                                   getLogonIdMaxLength(),
                                   getLogonIdMinLength(),
                                   getLogonIdLowerCaseRequired(),
                                   0,// no upper case required for logon id
                                   getLogonIdSpecialCharRequired());
        // generateWord fills up to the maximum length but adds the required characters even when
        // they exceed it, so this guards against a required count larger than the maximum.
        if (word.length() > getLogonIdMaxLength() ) {
            throw new InvalidLogonIdExceptionExtended(this,
              "LOGONID_TOO_LONG");
        }

        // validate the word with some "known" user - might not exist at all
        try {
            // A returned user means the ID is taken, while a UMException is taken to mean it is
            // free. Any UMException, whatever its cause, ends the loop with the current word.
            UMFactory.getUserFactory().getUserByLogonID(word);
            // user is defined, generate new id
            return generateLogonId();
        }
        catch (UMException umex) {
            trace.debugT(mn, "No user with such logon ID exist => the return the ID as result", umex);
            // not such user, we are done
        }

        return word;
    }

    /**
     * Stores the user whose logon ID password checks fall back on. The permission check throws a
     * SecurityException before the field is changed if the caller lacks the permission.
     */
    public void setUserName(String logonId) {

        checkPermission();

        this.logonId = logonId;
    }

    /**
     * Validates without the history lookup (third argument false), so a password reused from
     * history is accepted here. The other rules still apply.
     */
    public boolean isPasswordValidAtLogon(String pass, String logonId)
      throws InvalidPasswordExceptionExtended {
        boolean pswdValid = true;
        String pwdMsg = (String)validatePasswordInternal(pass, logonId, false)[0];
        if (pwdMsg != null) {
            pswdValid = false;
            throw new InvalidPasswordExceptionExtended(this, pwdMsg);
        }
        return pswdValid;
    }

    /**
     * Includes the history lookup through validatePassword and, like the logon-ID check, returns
     * true or throws with the first failing key.
     */
    public boolean isPasswordValid(String pass, String logonId)
      throws InvalidPasswordException {
        boolean pswdValid = true;
        String pwdMsg = this.validatePassword(pass, logonId);
        if (pwdMsg != null) {
            pswdValid = false;
            throw new InvalidPasswordExceptionExtended(this, pwdMsg);
        }
        return pswdValid;
    }

    public boolean isPasswordValid(String pass)
      throws InvalidPasswordException {
        boolean pswdValid = true;
        String pwdMsg = this.validatePassword(pass);
        if (pwdMsg != null) {
            pswdValid = false;
            throw new InvalidPasswordExceptionExtended(this, pwdMsg);
        }
        return pswdValid;
    }


    /**
     * Check if the password is allowed according to the security policy for the given user,
     * including the password history.
     * @param pass  password to check
     * @param userLogonId  user ID
     * @return a message key indicating the problem with the password. If there is no problem
     *         null is returned.
     * @see #validatePassword( String )
     */
    public String validatePassword(String pass, String userLogonId)
    {
        // History is checked only when a logon ID is known: userLogonId, or the stored logonId
        // when that is null.
        return (String)validatePasswordInternal(pass, userLogonId, true)[0];
    }

    /**
     * Check if the password is allowed according to the security policy. If password is not valid the method returns
     * an error message key.
     * @param pass an object literal containing password
     * @return a String containing the error message key, or null if the password is valid
     * @see com.sap.security.api.ISecurityPolicy#validatePassword(String, String)
     */
    public String validatePassword(String pass)
    {
        // Passing null makes validatePasswordInternal fall back to the logon ID stored by
        // setUserName for the containment and history checks.
        return (String)validatePasswordInternal(pass, null, true)[0];
    }

    /**
     * Generate password compliant with policy
     * @return a string containing a generated password
     */
    public String generatePassword()
    {
        // One setting feeds both the letter and the digit minimum, and another feeds both the
        // upper- and lower-case minimum. A value of 2 for both therefore asks for 2 letters, 2
        // digits, 2 uppercase and 2 lowercase.
        return generateWord(getPasswordAlphaNumericRequired(),
                            getPasswordAlphaNumericRequired(),
                            getPasswordMaxLength(),
                            getPasswordMinLength(),
                            getPasswordMixCaseRequired(),
                            getPasswordMixCaseRequired(), // for password min upper case == min lower case
                            getPasswordSpecialCharRequired());
    }

    /**
     * Generate password compliant with policy AND different from user id
     * @return a string containing a generated password
     */
    public String generatePassword(String userid)
    {
        String password = generatePassword();

        // Regenerates until the full validation passes, including the user-ID containment, pattern
        // and history rules. No iteration limit exists, so settings that generated words can never
        // satisfy keep this loop running.
        while (null != validatePassword(password, userid)) {
          password = generatePassword();
        }

        return password;
    }



    /**
     * A max idle time of 0, the default, is what toString treats as unset.
     */
    public int getPasswordMaxIdleTime() {
        return getIntegerValue("ume.logon.security_policy.password_max_idle_time", defaultMaxIdelTime);
    }

    public void setPasswordMaxIdleTime(int time) {
        if ( time < 0 ) {
            time = defaultMaxIdelTime;
        }
        setIntegerValue("ume.logon.security_policy.password_max_idle_time", time);
    }

    public boolean getCertLogonRequired() {
        return getBooleanValue("ume.logon.security_policy.cert_logon_required", defaultCertLogonRequired);
    }


    public int getCookieLifeTime(){
      return getIntegerValue("ume.logon.security_policy.cookie_life_time", 172800); // 2 days = 172800 sec
    }

/**
 * Always returns true.
 *
 * @return boolean
 */
    public boolean getPasswordChangeRequired() {
      return true;
    }


/**
 * Empty implementation
 */

    public void setPasswordChangeRequired(boolean a) {}


/**
 * Empty implementation
 */

    public void setCertLogonRequired(boolean a) {}


/**
 * Does nothing
 */

    public void setCookieLifeTime(int lifeTime) {
    }


/**
 * Return the localized error message for the error key of the given exception.
 * @param locale -- java.util.Locale
 * @param ex -- Exception, from which error key is got;
 * if ex == null returns null.
 * @return String error message or null if ex == null
 */
    public String getLocalizedMessage(Locale locale, Exception ex) {

      // The exception's message is used as the lookup key, so this works for exceptions whose
      // message is one of the policy's message keys.
      String rc = null;
      if ( ex != null )
        rc = getLocalizedMessage ( locale, ex.getMessage() );

      return rc;
    }


/**
 * Return the localized error message for the given error key.
 * @param locale -- java.util.Locale
 * @param key -- String, hasmap key to get error text
 * if key == null returns null.
 * @return String error message or null if key == null
 */
    public String getLocalizedMessage(Locale locale, String key) {
      // Keys not in the list below return the raw template text from the message bean without
      // arguments filled in.
      String rc = null;
      if( key != null ){
        CoreMessageBean coreMessageBean = CoreMessageBean.getInstance ( locale );

        // update conf values if methods are not called
        this.checkSecPolLogonIdConfig();

        rc         = coreMessageBean.get( key );
        // Each recognised key gets the current configured count inserted into its template. For
        // PASSWORD_TOO_SHORT with a minimum of 6, the text is printed with 6 as its argument.
        if ( "ALPHANUM_REQUIRED_FOR_PSWD" .equals( key ) ) {
           Message msg = new Message(rc, new Integer(this.getPasswordAlphaNumericRequired()));
           rc = coreMessageBean.print(msg);
        } else if ( "MIXED_CASE_REQUIRED_FOR_PSWD".equals( key ) ) {
          Message msg = new Message(rc, new Integer(this.getPasswordMixCaseRequired()));
          rc = coreMessageBean.print(msg);
        } else if ( "PASSWORD_CONTAINED_IN_HISTORY".equals( key ) ) {
          Message msg = new Message(rc, new Integer(this.getPasswordHistory()));
          rc = coreMessageBean.print(msg);
        } else if ( "PASSWORD_TOO_LONG".equals( key ) ) {
          Message msg = new Message(rc, new Integer(this.getPasswordMaxLength()));
          rc = coreMessageBean.print(msg);
        } else if ( "PASSWORD_TOO_SHORT".equals( key ) ) {
          Message msg = new Message(rc, new Integer(this.getPasswordMinLength()));
          rc = coreMessageBean.print(msg);
        } else if ( "SPEC_CHARS_REQUIRED_FOR_PSWD".equals( key ) ) {
          Message msg = new Message(rc, new Integer(this.getPasswordSpecialCharRequired()));
          rc = coreMessageBean.print(msg);
        } else if ( "LOGONID_TOO_LONG".equals( key ) ) {
          Message msg = new Message(rc, new Integer(this.getLogonIdMaxLength()));
          rc = coreMessageBean.print(msg);
        } else if ( "LOGONID_TOO_SHORT".equals( key ) ) {
          Message msg = new Message(rc, new Integer(this.getLogonIdMinLength()));
          rc = coreMessageBean.print(msg);
        } else if ( "ALPHANUM_REQUIRED_FOR_LOGONID".equals( key ) ) {
          Message msg = new Message(rc, new Integer(this.getLogonIdNumericDigitsRequired()));
          rc = coreMessageBean.print(msg);
        } else if ( "MIXED_CASE_REQUIRED_FOR_LOGONID".equals( key ) ) {
          Message msg = new Message(rc, new Integer(this.getLogonIdLowerCaseRequired()));
          rc = coreMessageBean.print(msg);
        } else if ( "SPEC_CHARS_REQUIRED_FOR_LOGONID".equals( key ) ) {
          Message msg = new Message(rc, new Integer(this.getLogonIdSpecialCharRequired()));
          rc = coreMessageBean.print(msg);
        }
      }
      return rc;
    }


/**
 * Returns null
 */

    public String getUniqueID() {
      return null;
    }


/**
 * Returns null
 */
    public String getUniqueName() {
      return null;
    }


/**
 * Always returns true. The operation does NOT have any effect.
 * @return boolean
 */

    public boolean setUniqueName(String uniqueName) {
      return true;
    }

/**
 * Does nothing
 */


    public void commit() throws UMException {
    }


/**
 * Does nothing
 */
    public void rollback() {
    }

/**
 * Does nothing
 */
    public void save() throws UMException {
    }



    /** check permission
     */
    private void checkPermission() {

        // With no security manager from UMFactory the call is unrestricted. Otherwise
        // checkPermission throws if the caller's context lacks the protected-call permission.
        SecurityManager sm = UMFactory.getSecurityManager();
        if (sm != null) {
            // check if caller has permission to call protected method
            Permission p = new ProtectedCallPermission(SM_CLASSNAME, SM_METH_SETSECURITYPOLICY);
            sm.checkPermission(p);
        }
    }



     /**
      * Applies the rules in a fixed order and returns at the first failure: user-ID containment,
      * the word rules, the impermissible patterns, then history. Element 0 is null on success; a
      * history failure also carries the history size as element 1.
      */
     private Object[] validatePasswordInternal(String pass, String logonid, boolean checkHistory)
     {

         final String mn = "validatePasswordInternal(String pass, boolean checkHistory)";

         if (mTrace.beInfo()) {
            mTrace.infoT(mn, "Validating Password.\n check password history = " + checkHistory + "\n" + "method parameter logonid" + logonid + "\n" + "against \n\"{0}\"", new Object[] {this.toString()});
            if (mTrace.beDebug()) {
               traceCallerStack();
            }
         }


        String logonidUsedForChecks = null;

        // The explicit argument wins over the logon ID stored by setUserName. When both are null,
        // the containment and history checks are skipped.
        if ( logonid == null ) {
            logonidUsedForChecks = this.logonId;
        } else {
            logonidUsedForChecks = logonid;
        }

        // This account lookup only feeds the info trace; exceptions from it are logged and do not
        // affect the result.
        if ( mTrace.beInfo() ) {

            if ( logonidUsedForChecks != null ) {
               String secPolicyFromAccount = null;
               try {
                  IUserAccount thisAccount = UMFactory.getUserAccountFactory().getUserAccountByLogonId( logonidUsedForChecks );
                  secPolicyFromAccount = thisAccount.getSecurityPolicy();
               } catch (Exception ex) {
                  mTrace.infoT(mn, "Exception when retreiving user: " + ex.getMessage());
               }
               mTrace.infoT(mn, "Validating Password.\n logonidUsedForChecks: " + logonidUsedForChecks + "\n" +
                                "Account security policy: " + secPolicyFromAccount + "\n" +
                                "Current instance security policy name: " + this.getUniqueID());

            } else {
               mTrace.infoT(mn, "Validating Password.\n logonidUsedForChecks: " + logonidUsedForChecks + "\n");

            }
        }

        // Comparison is on uppercased copies and in both directions. For logon ID "jdoe" and
        // password "xJDOE1", "XJDOE1" contains "JDOE", so USERID_CONTAINED_IN_PASSWORD is
        // returned; the password "DO" would also fail because "JDOE" contains it.
        if (!getUseridInPasswordAllowed() && logonidUsedForChecks != null ) {

            String tUserId = logonidUsedForChecks.toUpperCase();
            String tPass = pass.toUpperCase();

            // case-insensitive containment check in both directions
            if (tUserId.indexOf(tPass) >= 0 || tPass.indexOf(tUserId) >= 0) {
                if (mTrace.beInfo()) {
                    mTrace.infoT(mn, "result after validating password= \n\"{0}\"", new Object [] {"USERID_CONTAINED_IN_PASSWORD"});
                }
                return new Object [] {"USERID_CONTAINED_IN_PASSWORD"};
            }
        }

        // Positive counts are minimums, 0 means no requirement, and a negative count forbids that
        // character class, as handled in validateWord.
        Object[] result = validateWord(pass,
                                       getPasswordAlphaNumericRequired(),
                                       getPasswordAlphaNumericRequired(),
                                       getPasswordMaxLength(),
                                       getPasswordMinLength(),
                                       getPasswordMixCaseRequired(),
                                       getPasswordMixCaseRequired(),
                                       getPasswordSpecialCharRequired(), true);

        // Patterns are taken from the comma-separated setting and are only tried when the word
        // rules passed. The first match sets NEW_PASSWORD_INVALID and stops the loop.
        if ( result[0] == null ) {
          HashSet passwordForbiddenPattern = Util.getHashSetFromCommaSeparatedList(getPasswordImpermissiblePattern());

          if ( !passwordForbiddenPattern.isEmpty() ) {
            Iterator it = passwordForbiddenPattern.iterator();
            String currentPattern;
            while (it.hasNext()) {
              currentPattern = (String)it.next();
              if ( Util.patternMatch(pass, currentPattern, true) ) {
                // password does not pass impermissiblePassword check
                // first matching impermissible password
                result = new Object[] { "NEW_PASSWORD_INVALID" };
                break;
              }
            }
          }
        }


        // History needs all four conditions: history requested, no earlier failure, a known logon
        // ID and a positive history size. If the account is read-only-loaded and its data source
        // enforces the policy itself, this lookup is skipped.
        if ( checkHistory &&  result[0] == null && (logonidUsedForChecks != null) && (getPasswordHistory() > 0) ) {
            try {
                // Get access to user's account and check password history
                IUserAccount uacc =
                  ((UserAccountFactory)UMFactory.getUserAccountFactory()).getReadonlyUserAccountByLogonId(logonidUsedForChecks, null, false, null);

                // the history is only checked here if the data source does not enforce the policy itself
                if ( !((AbstractPrincipal)uacc).isPolicyEnforcedByDataSource() && this.isPasswordInHistory(pass, getPasswordHistory(), uacc) ) {
                    result = new Object[] {"PASSWORD_CONTAINED_IN_HISTORY", new Integer (getPasswordHistory())};
                }


            } catch(UMException umex) {
                // An account that cannot be read only produces a trace entry, and the password
                // keeps whatever result it already had.
                if (trace.beInfo() ) {
                    trace.infoT("validatePassword", "Cannot check password history of user \""+logonidUsedForChecks+"\" because account object is not accessible.", umex);
                }
            }
        }


        if (mTrace.beInfo()) {
            if (result[0] == null) {
                mTrace.infoT(mn, "result after validating password= \n\"{0}\"", new Object [] {"OK"});
            } else {
                mTrace.infoT(mn, "result after validating password= \n\"{0}\"", new Object [] {result[0]});
            }
        }

        return result;
     }


    /**
     * A null entry never matches. Otherwise the first 17 characters of the entry are skipped and
     * the rest is compared as the stored hash against a hash of the candidate password.
     */
    private boolean hashEqualsHistoryEntry(String entry, String password, IUserAccount uacc) {

        if (entry != null) {

            String hash = entry.substring(17);
            try {


                // When this repository flag is set, the logon UID is split by TenantFactory and
                // its second part seeds the hash instead of the full UID. Choosing the wrong
                // branch would make every comparison fail.
                if ( PrincipalDatabagFactory.getInstance().isNotGlobalRepositoryAvailable() ) {
                    String[] parts = TenantFactory.splitClientId( uacc.getLogonUid() );
                    return new PasswordHash(parts[1], password).checkHash(hash);
                }
                else {
                    return new PasswordHash(uacc.getLogonUid(), password).checkHash(hash);
                }
            }
            catch (PersistenceException pex) {

              // Persistence errors surface as an unchecked UMRuntimeException, which leaves
              // validatePasswordInternal, since it catches only UMException.
              throw new UMRuntimeException( pex );
            }
        }
        return false;
    }


    /**
     * Checks the password history in user account for specific password
     * @param pass password to check
     * @param historyLength length to check
     * @param uacc user account
     * @return true if password is already part of history
     */
    private boolean isPasswordInHistory(String pass, int historyLength, IUserAccount uacc) {

      // Returns false for a non-positive length, a missing history attribute or an account without
      // a logon UID. Only the newest historyLength entries are compared.
      final String mn = "private boolean isPasswordInHistory(String pass, int historyLength, IUserAccount uacc)";

      if (historyLength > 0) {

        String history[] = (((AbstractPrincipal)uacc).getAttributeInternal("com.sap.security.core.usermanagement", "passwordhistory"));


        if (mTrace.beInfo()) {
           mTrace.infoT("private boolean isPasswordInHistory(String pass, int historyLength, IUserAccount uacc)", "Check if password is in history for user = \n\"{0}\" \nThe user has \"{1}\" old passwords in his history." ,   new Object [] {uacc.toString(), (history == null) ? new Integer(0) : new Integer(history.length)});
        }

        if (history != null && uacc.getLogonUid() != null) {

            // Sorts the array returned by getAttributeInternal in place, ignoring case, so the
            // entry prefix decides the order before the scan from the end.
            Arrays.sort(history, String.CASE_INSENSITIVE_ORDER);

            int size = history.length;
            int counter = 0;

            // newest entries are at the end after sorting
            for (int i = size -1; i >= 0 && (counter < historyLength); counter++, i--) {
              // With 5 entries and a history length of 3, indices 4, 3 and 2 are tested. With 2
              // entries and length 3, the index limit stops the loop after indices 1 and 0.
              if (hashEqualsHistoryEntry(history[i], pass, uacc)) {
                if (mTrace.beInfo()) {
                  mTrace.infoT("private boolean isPasswordInHistory(String pass, int historyLength, IUserAccount uacc)", "Password found in history for user: " + uacc.getLogonUid() + " . Check within last " + historyLength + " passwords. Returning true.");
                }
                return true;
              }
            }


         }


      }

      if (mTrace.beInfo()) {
         mTrace.infoT("private boolean isPasswordInHistory(String pass, int historyLength, IUserAccount uacc)", "Password NOT found in history for user: " + uacc.getLogonUid() + " . Check within last " + historyLength + " passwords. Returning false.");
      }

      return false;
    }


    /**
     * Reuses the word engine with letters and uppercase passed as 0 and isPassword false, so
     * failures use the LOGONID_* message keys.
     */
    private Object[] validateLogonId(String logonId) {

        return  validateWord(logonId,
                             0, // no alpha for logon id required
                             getLogonIdNumericDigitsRequired(),
                             getLogonIdMaxLength(),
                             getLogonIdMinLength(),
                             getLogonIdLowerCaseRequired(),
                             0, // no upper case for logon id required
                             getLogonIdSpecialCharRequired(), false);
    }


   /**
    * This method is called in order to check the security policy configuration
    * for logon ID. It will fix some things, like negative minimum length.
    */
    protected void checkSecPolLogonIdConfig(){
      // Writes corrected values back through setIntegerValue, so a repair persists in whatever
      // storage the subclass uses. Later repairs re-read the values written by earlier ones.
      final String mn = "checkSecPolLogonIdConfig()";

      try{

        // Only negative minimums are replaced; a minimum of 0 is kept.
        if( getLogonIdMinLength() < 0 ){
          // -> use default:
          mTrace.errorT(mn, "The minimum length of the logon id is too short (must be at least "+allowedminLength+"). Using default value "+defaultLogonIDMinLength+".");
          setIntegerValue("ume.logon.security_policy.useridminlength", defaultLogonIDMinLength);
        }
        // A maximum of 0 or less becomes the default 20 before the comparison with the minimum
        // below.
        if( getLogonIdMaxLength() <= 0 ){
          mTrace.errorT(mn, "The maximum length of the logon id is too short (must be at least "+allowedminLength+"). Using default value "+defaultLogonIDMaxLength+".");
          setIntegerValue("ume.logon.security_policy.useridmaxlength", defaultLogonIDMaxLength);
        }
        // The minimum is written as the new maximum. So with min 25 the stored max becomes 25.
        if( getLogonIdMaxLength() < getLogonIdMinLength() ){
          mTrace.errorT(mn, "The minimum length of logon id is greater than the maximum length. Using minimum length as maximum ("+getLogonIdMinLength()+").");
          setIntegerValue("ume.logon.security_policy.useridmaxlength", getLogonIdMinLength());
        }

        // When the required lowercase, digit and special counts together exceed the maximum, their
        // sum is added to the old maximum. With 5, 10 and 10 against a maximum of 20, the sum 25
        // exceeds 20 and 45 is stored.
        if( (getLogonIdLowerCaseRequired()+getLogonIdNumericDigitsRequired()+getLogonIdSpecialCharRequired())
             > getLogonIdMaxLength()){
          mTrace.errorT(mn, "Corrupt security policy configuration (count of lower case, numeric digits and special chars exceeds maximum length). Increasing maximum logon id length to "+getLogonIdMaxLength());

          int maxLength = getLogonIdLowerCaseRequired()+getLogonIdNumericDigitsRequired()+
             getLogonIdSpecialCharRequired()+getLogonIdMaxLength();

          setIntegerValue("ume.logon.security_policy.useridmaxlength",
             maxLength);
        }
      }catch( Exception ex ){
        // Any failure while reading or writing settings is only logged, so validation continues
        // with whatever values are stored.
        mTrace.errorT(mn, "Corrupt security policy configuration: probelem in setting default values.");
      }

    }

    /**
     * Returns a shuffled string built from the required characters of each class plus random
     * filler drawn from the allowed set. The result can be longer than the maximum when the
     * required counts exceed it.
     */
    private String  generateWord(int pAlpha, int pNumeric, int maxlen, int minlen, int pLowerCase, int pUpperCase, int specialchar) {

       int len=0;

       // The target length is the maximum whenever one is set, else the minimum, else 8. With min
       // 6 and max 10, len is 10; with min 4 and max 0, len is 4.
       if ( minlen == 0 ) {
          if (maxlen == 0 ) {
            len = 8;
          } else {
            len = maxlen;
          }
      } else if (maxlen == 0) {
          len = minlen;
      } else {
          len = maxlen;
      }

      // Uppercase letters are always in the filler set. Digits, lowercase and specials are added
      // only when their count is 0 or more, so a negative count keeps that class out of the random
      // filler.
      StringBuffer allowedChars = new StringBuffer("");
      allowedChars.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ");

      String alpha = null;
      String numeric = null;
      String ucase = null;
      String lcase = null;
      String spchar = null;

      // A count of 0 still calls the helper; the code relies only on the length of the string
      // returned, so whatever the helper yields for 0 is counted towards the target.
      if ( pAlpha >= 0 ) {
         alpha = SecurityUtils.getUCaseLetterChars(pAlpha);
      }

      if ( pNumeric >= 0) {
         numeric = SecurityUtils.getNumericChars(pNumeric);
         allowedChars.append("1234567890");
      }

      if ( pLowerCase >= 0) {
         lcase = SecurityUtils.getLCaseLetterChars(pLowerCase);
         allowedChars.append("abcdefghijklmnopqrstuvwxyz");
      }

      if ( pUpperCase >= 0) {
         ucase = SecurityUtils.getUCaseLetterChars(pUpperCase);
      }


      if ( specialchar >= 0) {
           spchar = SecurityUtils.getSpecialChars(specialchar);
           allowedChars.append("~@#$%&*");
      }

      StringBuffer retval = new StringBuffer();
      int length = 0;

      if  ( alpha != null ) {
         length += alpha.length();
         retval.append(alpha);
      }

      if  ( numeric != null) {
         length += numeric.length();
         retval.append(numeric);
      }

      if  ( ucase != null) {
         length += ucase.length();
         retval.append(ucase);
      }

      if ( lcase != null) {
          length += lcase.length();
          retval.append(lcase);
      }


      if ( spchar != null ) {
          length += spchar.length();
          retval.append(spchar);
      }

      // Filler covers the gap to the target length. If the helpers return 2 uppercase, 2 digits, 1
      // more uppercase and 1 lowercase, length is 6 and 4 random characters bring a target of 10
      // to 10; a gap of 0 or less adds nothing.
      int remaininglen = len - length;

      if ( remaininglen > 0 ) {
         retval.append(SecurityUtils.generateRandomChars(remaininglen, allowedChars.toString()));
      }

      // Shuffling spreads the required characters, which were appended in class order, across the
      // result.
      return SecurityUtils.randomize(retval.toString());

    }


   /**
    * Checks in fixed order and returns at the first failure: whitespace, length, case, letters and
    * digits, then specials. A negative count forbids a class, 0 skips it and a positive value is a
    * minimum. Element 0 holds the key or null, and element 1, when present, a count for the
    * message.
    */
   private Object[] validateWord(String word,
                                 int pAlpha,
                                 int pNumeric,
                                 int maxlen,
                                 int minlen,
                                 int pLowerCase,
                                 int pUpperCase,
                                 int specialchar, boolean isPassword) {

      // String.trim removes only leading and trailing characters up to the space character, so "pa
      // ss" passes here while " pass" fails; the interior space later counts as a special
      // character.
      if ( word.length() != word.trim().length() ) {
         return new Object[] { "WHITESPACES_NOT_ALLOWED" };
      }

      // The configured limit is returned as the second element so the message can state it.
      if ( word.length() > maxlen ) {
         return new Object[]  { isPassword  ?  "PASSWORD_TOO_LONG"  :  "LOGONID_TOO_LONG", new Integer(maxlen) };
      }

      if ( word.length() < minlen ) {
         return new Object[]  { isPassword  ?  "PASSWORD_TOO_SHORT" : "LOGONID_TOO_SHORT", new Integer(minlen) };
      }

      // Counts case-bearing letters only: for "Ab1!" uppercase and lowercase are 1 each, and
      // digits and symbols count as neither.
      if ( (pLowerCase > 0) || (pUpperCase > 0)) {
         // if we reach here we need to check for mix case

         int uppercase = 0;
         int lowercase = 0;

         for (int i=0; i < word.length(); i++) {
             char ch = word.charAt(i);

             if (Character.isUpperCase(ch)) {
               uppercase++;
             }

             if (Character.isLowerCase(ch)) {
                 lowercase++;
             }
         }

         if ( (uppercase < pUpperCase) || (lowercase < pLowerCase) ) {

            return new Object[] {isPassword  ?  "MIXED_CASE_REQUIRED_FOR_PSWD"  :  "MIXED_CASE_REQUIRED_FOR_LOGONID", new Integer(this.getPasswordMixCaseRequired())};
         }
      }

      // Reached whenever the lowercase count is negative, even after the mixed-case check above;
      // any lowercase character then fails with the mixed-case key.
      if (
          (pLowerCase < 0)
         ) {
         // if we reach here there should be NO lower case chars

         int lowercase = 0;

         for (int i=0; i < word.length(); i++) {
             char ch = word.charAt(i);

             if (Character.isLowerCase(ch)) {
                 lowercase++;
              }
         }

         if ( (lowercase!=0) ) {
            return new Object[] {isPassword?  "MIXED_CASE_REQUIRED_FOR_PSWD"  :  "MIXED_CASE_REQUIRED_FOR_LOGONID", new Integer(this.getPasswordMixCaseRequired())};
         }
       }

      // Character.isLetter counts both cases and Character.isDigit counts any Unicode decimal
      // digit. "abc12" gives 3 letters and 2 digits, which passes minimums of 2 and 2 but fails a
      // digit minimum of 3.
      if ( (pAlpha > 0) || (pNumeric > 0) ) {
         // we reach here if there is some alpha or numeric required

         int alpha = 0;
         int numeric = 0;

         for (int i=0; i < word.length(); i++) {
            char ch = word.charAt(i);

            if ( Character.isLetter(ch) ) {
               alpha++;
            }

            if (Character.isDigit(ch)) {
                numeric++;
            }
         }

         if ( alpha < pAlpha ||  numeric < pNumeric) {
              return new Object[] {isPassword?  "ALPHANUM_REQUIRED_FOR_PSWD"  :  "ALPHANUM_REQUIRED_FOR_LOGONID", new Integer(this.getPasswordAlphaNumericRequired())};
         }
      }

      // A negative letter count forbids letters: one letter anywhere in the word fails with the
      // alphanumeric key.
      if ( (pAlpha < 0) ) {
         // we reach here if there should happen to be NO alpha chars
         int alpha = 0;

         for (int i=0; i < word.length(); i++) {
            char ch = word.charAt(i);

            if ( Character.isLetter(ch) ) {
               alpha++;
            }
         }

         if ( alpha != 0 || alpha < pAlpha ) { // test if there are alphabetic chars

              return new Object[] {isPassword ? "ALPHANUM_REQUIRED_FOR_PSWD" : "ALPHANUM_REQUIRED_FOR_LOGONID", new Integer (this.getPasswordAlphaNumericRequired())};
         }
      }

      // A negative digit count forbids digits in the same way; one digit fails.
      if ( (pNumeric < 0) ) {

         int numeric = 0;

         for (int i=0; i < word.length(); i++) {
            char ch = word.charAt(i);

            if (Character.isDigit(ch)) {
                numeric++;
            }
         }

         if ( numeric != 0 || numeric < pNumeric ) {
              return new Object[] {isPassword ? "ALPHANUM_REQUIRED_FOR_PSWD" : "ALPHANUM_REQUIRED_FOR_LOGONID", new Integer(this.getPasswordAlphaNumericRequired())};
         }

      }


      // Anything that is neither letter nor digit counts as special, including interior spaces and
      // punctuation: "a!b#" has 2.
      if ( (specialchar > 0) ) {
         // we reach here if special chars are specified

         int special_char = 0;

         for (int i=0; i < word.length(); i++) {
            char ch = word.charAt(i);

            if ( !Character.isLetterOrDigit(ch) ) {
               special_char++;
            }

         }

         if ( special_char < specialchar  ) {
              return new Object[] {isPassword  ?  "SPEC_CHARS_REQUIRED_FOR_PSWD"  :  "SPEC_CHARS_REQUIRED_FOR_LOGONID", new Integer(this.getPasswordSpecialCharRequired())};
         }
      }

      // A negative special count forbids such characters; a single one fails.
      if ( (specialchar < 0) ) {

         int special_char = 0;

         for (int i=0; i < word.length(); i++) {
            char ch = word.charAt(i);

            if (!Character.isLetterOrDigit(ch)) {
                special_char++;
            }

         }

         if (special_char != 0 || special_char < specialchar) {
              return new Object[] {isPassword ? "SPEC_CHARS_REQUIRED_FOR_PSWD" : "SPEC_CHARS_REQUIRED_FOR_LOGONID", new Integer(this.getPasswordSpecialCharRequired())};
         }

      }

      // A one-element array holding null signals success to callers that test element 0.
      return new Object[1];   }


    /** getIntegerValue */
    abstract int getIntegerValue(String key, int defaultValue);

    /** setIntegerValue */
    abstract void setIntegerValue(String key, int value);

    /** getStringValue */
    abstract String getStringValue(String key, String defaultValue);

    /** setStringValue */
    abstract void setStringValue(String key, String value);

    /** getBooleanValue */
    abstract boolean getBooleanValue(String key, boolean defaultValue);

    /** setBooleanValue */
    abstract void setBooleanValue(String key, boolean value);

    /** getDateValue */
    abstract Date getDateValue(String key, String defaultValue);

    /** setDateValue */
    abstract void setDateValue(String key, Date value);


    /**
     * Used by the info traces in the validation methods to show the policy a value was checked
     * against. Settings that are 0 or false are only listed when unconditional below.
     */
    public String toString() {
       StringBuffer buf = new StringBuffer();
       buf.append("*JAVA Security Policy settings: \n\n");
       // A null unique ID prints as "default" for a DefaultSecurityPolicy and as "null" for any
       // other subclass.
       if (this.getUniqueID() != null) {
           buf.append("* Policy Name = " + this.getUniqueID() +"\n");
       }
       else if (this instanceof DefaultSecurityPolicy) {
           buf.append("* Policy Name = default\n");
       }
       else  {
           buf.append("* Policy Name = " + this.getUniqueID() +"\n");
       }


       buf.append("* User = " + logonId + "\n");
       buf.append("* Auto unlock time in minutes = " + getAutoUnlockTime() + "\n");
       if (getCertLogonRequired()) {
           buf.append("* Certificate logon required = " + getCertLogonRequired() + "\n");
       }

       if (getEnforcePolicyAtLogon()) {
           buf.append("* Enforce Security Policy at Logon = " + getEnforcePolicyAtLogon() + "\n");
       }
       
       // Calling this getter from toString fills the static date cache if it is still empty.
       buf.append("* Password last change date default = " + getPasswordLastChangeDateDefault() + "\n");


       buf.append("* Lock password after invalid attempts = " + getLockAfterInvalidAttempts() + "\n");


       if (getLogonIdLowerCaseRequired() != 0) {
          buf.append("* Lower case required in logon ID = " + getLogonIdLowerCaseRequired() + "\n");
       }

       buf.append("* Logon ID max length = " + getLogonIdMaxLength() + "\n");
       buf.append("* Logon ID min length = " + getLogonIdMinLength() + "\n");

       if (getLogonIdNumericDigitsRequired() != 0) {
          buf.append("* Digits required in logon ID = " + getLogonIdNumericDigitsRequired() + "\n");
       }

       if (getLogonIdSpecialCharRequired() != 0) {
          buf.append("* Special chars required in logon ID = " + getLogonIdSpecialCharRequired() + "\n");
       }

       if (getOldInNewAllowed()) {
           buf.append("* Old password in new allowed = " + getOldInNewAllowed() + "\n");
       }


       if (getPasswordAlphaNumericRequired() != 0) {
           buf.append("* Minimum number of alphabetic and numeric characters in passwords = " + getPasswordAlphaNumericRequired() + "\n");
       }



       buf.append("* Password change allowed for endusers = " + getPasswordChangeAllowed() + "\n");

       buf.append("* Password expire days = " + getPasswordExpiredDays() + "\n");
       buf.append("* Password history size = " + getPasswordHistory() + "\n");

       if (getPasswordMaxIdleTime() != 0) {
           buf.append("* Password max idle time = " + getPasswordMaxIdleTime() + "\n");
       }

       buf.append("* Password max length = " + getPasswordMaxLength() + "\n");
       buf.append("* Password min length = " + getPasswordMinLength() + "\n");

       if (getPasswordMixCaseRequired() != 0 ) {
          buf.append("* Minimum number of upper and lower case letters in passwords = " + getPasswordMixCaseRequired() + "\n");
       }

       if (getPasswordSpecialCharRequired() != 0 ) {
          buf.append("* Minimum number of special characters in passwords = " + getPasswordSpecialCharRequired() + "\n");
       }


       return buf.toString();
    }


   /**
    * Creates an exception only to log its stack trace at debug level, showing which components
    * requested a validation; nothing is thrown.
    */
   private void traceCallerStack() {
      final String method = "traceCallerStack()";

      if ( mTrace.beDebug() ) {
         // trace caller stack in order to find out the source of a validateXXX request
         UMException e = new UMException("This is not an error. The following stacktrace illustrates the stack of components involved in validation against Security Policy.");
         mTrace.traceThrowableT(Severity.DEBUG, method, e);
      }
   }


    /**
     * Turns a checked ClassNotFoundException into a NoClassDefFoundError, so the static and
     * instance field initializers that call this need no try block.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
 }
