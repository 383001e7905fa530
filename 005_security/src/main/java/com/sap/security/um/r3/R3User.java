/*
 * Holds one user record in memory for an R3UserFactory. It offers read accessors for names,
 * contact data, locale, time zone and read-only external roles, and throws
 * FeatureNotAvailableException for the address, permission and other features it does not support.
 * Each editable value lives in a ModifyTracker field. A caller must call prepare() before any
 * setter, since prepare() snapshots every tracker, and then call either commit(), which hands the
 * object to the factory, or rollback(), which restores the snapshot. Values from the store arrive
 * through update(Map), keyed by the string constants at the top, and transient links are rebuilt
 * on demand after deserialization.
 */
package com.sap.security.um.r3;

import com.sap.security.Security;
import com.sap.security.um.SSOUser;
import com.sap.security.usermanagement.FeatureNotAvailableException;
import com.sap.security.usermanagement.IUserAccount;
import com.sap.security.usermanagement.IUserFactory;
import com.sap.security.usermanagement.IUserMaint;
import com.sap.security.usermanagement.UMException;
import com.sap.security.usermanagement.UMRuntimeException;
import com.sap.tc.logging.Location;

import java.io.Serializable;
import java.security.AccessControlException;
import java.security.Permission;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class R3User extends SSOUser implements IUserMaint, Serializable {

    private static final String GET_USER_FACTORY_METHOD = "getUserFactory()";
    /**
     * Logging location for this class. The Class object is loaded by name once through loadClass
     * and cached in the static r3UserClass, and later lookups reuse it.
     */
    private static final Location LOCATION = Location.getLocation(R3User.r3UserClass == null ? (R3User.r3UserClass = loadClass("com.sap.security.um.r3.R3User")) : R3User.r3UserClass);
    /**
     * Names matching the fields of the same value. update(Map) reads most of them as keys, and
     * isModified(String) looks them up as field names. A name with no such field, such as
     * NAMESPACES, makes that lookup end in UMRuntimeException.
     */
    static final String NAMESPACES = "m_namespaces";
    static final String COMPANYID = "m_companyid";
    static final String TITLE = "m_title";
    static final String SALUTATION = "m_salutation";
    static final String FIRSTNAME = "m_firstname";
    static final String LASTNAME = "m_lastname";
    static final String DEPARTMENT = "m_department";
    static final String JOBTITLE = "m_jobtitle";
    static final String EMAIL = "m_email";
    static final String TELEPHONE = "m_telephone";
    static final String FAX = "m_fax";
    static final String LOCALE = "m_locale";
    static final String TIMEZONE = "m_timezone";
    static final String UNIQUEID = "m_uniqueid";
    static final String NEWUSER = "m_newuser";
    static final String LASTMODIFIED = "m_lastmodified";
    /**
     * Key under which update(Map) finds a logon ticket. The ticket is then stored in the
     * credentials map under a longer qualified key.
     */
    static final String TICKET = "SAPLogonTicket";
    /**
     * Sentinel for a store that cannot report a modification date. lastModified() throws, and
     * toString() prints a notice, only when m_lastmodified equals this exact value.
     */
    static final Date DATE_NOT_SUPPORTED = new Date(Long.MAX_VALUE);
    /**
     * The only attribute namespace and name recognised by getAttribute and getAttributeNames.
     */
    public static final String UM_READONLY = "UM_READONLY";
    public static final String EXTERNAL_ROLES_ATTRIBUTE = "EXTERNAL_ROLES";
    /**
     * Each tracker holds one editable value. All twelve are also listed, in a fixed order, by
     * trackers(), which both prepare() and rollback() use.
     */
    private final ModifyTracker m_companyid = new ModifyTracker(null, "");
    private final ModifyTracker m_title = new ModifyTracker(null, "");
    private final ModifyTracker m_salutation = new ModifyTracker(null, "");
    private final ModifyTracker m_firstname = new ModifyTracker(null, "");
    private final ModifyTracker m_lastname = new ModifyTracker(null, "");
    private final ModifyTracker m_department = new ModifyTracker(null, "");
    private final ModifyTracker m_jobtitle = new ModifyTracker(null, "");
    private final ModifyTracker m_email = new ModifyTracker(null, "");
    private final ModifyTracker m_telephone = new ModifyTracker(null, "");
    private final ModifyTracker m_fax = new ModifyTracker(null, "");
    /**
     * Locale and time zone trackers hold Locale and TimeZone objects rather than strings, and get
     * null instead of an empty string as their second argument.
     */
    private final ModifyTracker m_locale = new ModifyTracker(null, null);
    private final ModifyTracker m_timezone = new ModifyTracker(null, null);
    /**
     * Serves as unique ID, name, uid and display name at once, and is set only through
     * update(Map).
     */
    private String m_uniqueid;
    /**
     * Holds either a date supplied by update(Map) or DATE_NOT_SUPPORTED.
     */
    private Date m_lastmodified;
    /**
     * Time of the first prepare() in the current cycle; commit() and rollback() clear it.
     */
    private Date m_preparedate;
    /**
     * External role names. getAttribute returns a copy, so changing the returned array does not
     * alter this one.
     */
    private String m_roles[] = new String[0];
    /**
     * Set from update(Map) and cleared by a successful commit(). It gates setUserAccount and
     * counts as a modification in isModified().
     */
    private boolean m_newuser = false;
    private boolean m_prepared = false;
    /**
     * Values captured by prepare(), index-aligned with trackers(). The field is transient, so
     * after deserialization it is null and rollback() restores nothing.
     */
    private transient Object m_rollbackValues[];
    /**
     * Key for finding the factory again through Security when m_userfactory is null. It stays null
     * when the one-argument constructor was used.
     */
    private String m_ufkey;
    /**
     * Transient, so it is null after deserialization; getUserFactory() rebuilds it from m_ufkey.
     */
    private transient R3UserFactory m_userfactory;
    /**
     * Created lazily by getCredentials(). Being transient, credentials such as the logon ticket
     * are not serialized with the user.
     */
    private transient Map m_credentials;
    /**
     * Account built at construction and returned by getUserAccount() unless setUserAccount()
     * supplied another.
     */
    private R3UserAccount m_implicitAccount;
    private IUserAccount m_account;
    static Class r3UserClass;
    static Class r3UserFactoryClass;

    public R3User(R3UserFactory userFactory) {
        m_userfactory = userFactory;
        m_implicitAccount = new R3UserAccount(this);
    }

    public R3User(R3UserFactory userFactory, String userFactoryKey) {
        m_userfactory = userFactory;
        m_ufkey = userFactoryKey;
        m_implicitAccount = new R3UserAccount(this);
    }

    /**
     * Guard used by every tracker setter and by commit(). Those calls fail with UMRuntimeException
     * unless prepare() has run since the last commit or rollback.
     */
    void checkPrepared() {
        if (!m_prepared) {
            throw new UMRuntimeException("Maintaing user data not allowed - call prepare() first");
        } else {
            return;
        }
    }

    /**
     * Outside the prepared state this is false even if trackers hold changed values. Inside it, a
     * new user counts as modified even when no tracker changed.
     */
    public boolean isModified() {
        return m_prepared ? m_newuser || m_companyid.isModified() || m_title.isModified() || m_salutation.isModified() || m_firstname.isModified() || m_lastname.isModified() || m_department.isModified() || m_jobtitle.isModified() || m_telephone.isModified() || m_fax.isModified() || m_email.isModified() || m_locale.isModified() || m_timezone.isModified() : false;
    }

    // Looks up the tracker field of the given name via reflection.
    boolean isModified(String fieldname) {
        // getClass() gives the runtime class, so the field must be declared in exactly that class.
        // A field that is not a ModifyTracker, such as m_uniqueid, yields false, and a missing
        // field or any reflection failure is wrapped in UMRuntimeException.
        try {
            Object o = getClass().getDeclaredField(fieldname).get(this);
            if (o instanceof ModifyTracker) {
                return ((ModifyTracker) o).isModified();
            } else {
                return false;
            }
        } catch (Exception ex) {
            throw new UMRuntimeException(ex, (new StringBuffer()).append("while trying to check if field \"").append(fieldname).append("\" is modified").toString());
        }
    }

    /**
     * Only the pair UM_READONLY / EXTERNAL_ROLES is answered, with a fresh copy of m_roles. Any
     * other pair, including null arguments, gives null.
     */
    public String[] getAttribute(String namespace, String name) {
        if ("UM_READONLY".equals(namespace) && "EXTERNAL_ROLES".equals(name)) {
            String result[] = new String[m_roles.length];
            System.arraycopy(m_roles, 0, result, 0, m_roles.length);
            return result;
        } else {
            return null;
        }
    }

    public String[] getAttributeNamespaces() {
        return (new String[] {
            "UM_READONLY"
        });
    }

    public String[] getAttributeNames(String namespace) {
        if ("UM_READONLY".equals(namespace)) {
            return (new String[] {
                "EXTERNAL_ROLES"
            });
        } else {
            return null;
        }
    }

    public boolean setAttribute(String namespace, String name, String values[]) {
        throw new FeatureNotAvailableException("setAttribute(String, String, String[]) is not available in this implementation");
    }

    /**
     * getName, getUniqueID, getUid and getDisplayName all return m_uniqueid, so each is null until
     * update(Map) supplies it.
     */
    public String getName() {
        return m_uniqueid;
    }

    public String getUniqueID() {
        return m_uniqueid;
    }

    public String getUid() {
        return m_uniqueid;
    }

    public String getDisplayName() {
        return m_uniqueid;
    }

    /**
     * Normalizes before storing, so " ab12 " becomes "AB12", while null passes through unchanged.
     * The result is whatever the tracker's setValue reports.
     */
    public boolean setCompanyId(String companyId) {
        checkPrepared();
        if (companyId != null) {
            companyId = companyId.trim().toUpperCase();
        }
        return m_companyid.setValue(companyId);
    }

    public String getCompanyId() {
        return (String) m_companyid.getValue();
    }

    /**
     * A company user needs a non-null, non-empty company ID. A blank ID such as "   " passed to
     * setCompanyId is trimmed to "" and so counts as no company.
     */
    public boolean isCompanyUser() {
        String companyId = (String) m_companyid.getValue();
        return companyId != null && !companyId.equals("");
    }

    public boolean setDisplayName(String displayName) {
        throw new FeatureNotAvailableException("setDisplayName() is not available in this implementation");
    }

    public boolean setTitle(String title) {
        checkPrepared();
        return m_title.setValue(title);
    }

    public String getTitle() {
        return (String) m_title.getValue();
    }

    public boolean setSalutation(String salutation) {
        checkPrepared();
        return m_salutation.setValue(salutation);
    }

    public String getSalutation() {
        return (String) m_salutation.getValue();
    }

    public boolean setDepartment(String department) {
        checkPrepared();
        return m_department.setValue(department);
    }

    public String getDepartment() {
        return (String) m_department.getValue();
    }

    public boolean setFirstName(String firstName) {
        checkPrepared();
        return m_firstname.setValue(firstName);
    }

    public String getFirstName() {
        return (String) m_firstname.getValue();
    }

    public boolean setLastName(String lastName) {
        checkPrepared();
        return m_lastname.setValue(lastName);
    }

    public String getLastName() {
        return (String) m_lastname.getValue();
    }

    public boolean setJobTitle(String jobTitle) {
        checkPrepared();
        return m_jobtitle.setValue(jobTitle);
    }

    public String getJobTitle() {
        return (String) m_jobtitle.getValue();
    }

    public boolean setTimeZone(TimeZone timezone) {
        checkPrepared();
        return m_timezone.setValue(timezone);
    }

    public TimeZone getTimeZone() {
        return (TimeZone) m_timezone.getValue();
    }

    public boolean setLocale(Locale locale) {
        checkPrepared();
        return m_locale.setValue(locale);
    }

    public Locale getLocale() {
        return (Locale) m_locale.getValue();
    }

    /**
     * Address fields, cell phone, currency, creation date, permission checks, display name changes
     * and setAttribute are unsupported. Their getters and setters throw
     * FeatureNotAvailableException instead of returning null.
     */
    public boolean setStreet(String street) {
        throw new FeatureNotAvailableException("setStreet() is not available in this implementation");
    }

    public String getStreet() {
        throw new FeatureNotAvailableException("getStreet() is not available in this implementation");
    }

    public boolean setCity(String city) {
        throw new FeatureNotAvailableException("setCity() is not available in this implementation");
    }

    public String getCity() {
        throw new FeatureNotAvailableException("getCity() is not available in this implementation");
    }

    public boolean setZip(String zip) {
        throw new FeatureNotAvailableException("setZip() is not available in this implementation");
    }

    public String getZip() {
        throw new FeatureNotAvailableException("getZip() is not available in this implementation");
    }

    public boolean setState(String state) {
        throw new FeatureNotAvailableException("setState() is not available in this implementation");
    }

    public String getState() {
        throw new FeatureNotAvailableException("getState() is not available in this implementation");
    }

    public boolean setCountry(String country) {
        throw new FeatureNotAvailableException("setCountry() is not available in this implementation");
    }

    public String getCountry() {
        throw new FeatureNotAvailableException("getCountry() is not available in this implementation");
    }

    public boolean setEmail(String email) {
        checkPrepared();
        return m_email.setValue(email);
    }

    public String getEmail() {
        return (String) m_email.getValue();
    }

    public boolean setFax(String fax) {
        checkPrepared();
        return m_fax.setValue(fax);
    }

    public String getFax() {
        return (String) m_fax.getValue();
    }

    public boolean setTelephone(String telephone) {
        checkPrepared();
        return m_telephone.setValue(telephone);
    }

    public String getTelephone() {
        return (String) m_telephone.getValue();
    }

    public String getCellPhone() {
        throw new FeatureNotAvailableException("getCellPhone() is not available in this implementation");
    }

    public boolean setCellPhone(String cellPhone) {
        throw new FeatureNotAvailableException("setCellPhone() is not available in this implementation");
    }

    public boolean hasPermission(Permission permission) {
        throw new FeatureNotAvailableException("hasPermission() is not available in this implemenation");
    }

    public void checkPermission(Permission permission) throws AccessControlException {
        throw new FeatureNotAvailableException("checkPermission() is not available in this implementation");
    }

    /**
     * Creates the map on first call and keeps it, so callers and update(Map) share one mutable
     * map.
     */
    public Map getCredentials() {
        Map result = m_credentials;
        if (result == null) {
            result = new HashMap();
            m_credentials = result;
        }
        return result;
    }

    /**
     * A second call while prepared changes nothing, so the snapshot and prepare date stay from the
     * first call. The values captured here are what rollback() restores.
     */
    public IUserMaint prepare() {
        if (!m_prepared) {
            m_prepared = true;
            m_preparedate = new Date();
            ModifyTracker trackers[] = trackers();
            m_rollbackValues = new Object[trackers.length];
            for (int i = 0; i < trackers.length; i++) {
                m_rollbackValues[i] = trackers[i].getValue();
            }
        }
        return this;
    }

    /**
     * The array order defines the index pairing with m_rollbackValues. Because prepare() and
     * rollback() both build it here, a new tracker added here is covered by both; isModified()
     * lists trackers separately.
     */
    private ModifyTracker[] trackers() {
        return new ModifyTracker[] {
            m_companyid, m_title, m_salutation, m_firstname, m_lastname, m_department,
            m_jobtitle, m_email, m_telephone, m_fax, m_locale, m_timezone
        };
    }

    public boolean isPrepared() {
        return m_prepared;
    }

    Date getPrepareDate() {
        return m_preparedate;
    }

    boolean isNewUser() {
        return m_newuser;
    }

    /**
     * Returns the cached factory, or looks one up by m_ufkey when the cache is null, as after
     * deserialization. A missing or wrongly typed entry is logged and null is returned, and the
     * cache stays empty so the next call tries again.
     */
    public IUserFactory getUserFactory() {
        if (m_userfactory == null) {
            IUserFactory idsr = Security.getUserFactory(m_ufkey);
            if (idsr == null) {
                StringBuffer sb = new StringBuffer();
                sb.append("Cannot restore callback reference to user factory.\n");
                sb.append("No user factory is registered in the Security class ");
                sb.append("with key \"").append(m_ufkey).append("\"");
                LOCATION.errorT("getUserFactory()", sb.toString());
            } else if (false == (idsr instanceof R3UserFactory)) {
                StringBuffer sb = new StringBuffer();
                sb.append("The user factory registered in the Security class ");
                sb.append("with key \"").append(m_ufkey).append(" has an incorrect type.\n");
                sb.append("Found: ").append(idsr.getClass().getName()).append(" ");
                // Class object of R3UserFactory, loaded once and cached in r3UserFactoryClass,
                // used here only for the message.
                sb.append("Required: ").append((r3UserFactoryClass == null ? (r3UserFactoryClass = loadClass("com.sap.security.um.r3.R3UserFactory")) : r3UserFactoryClass).getName());
                LOCATION.errorT("getUserFactory()", sb.toString());
            } else {
                m_userfactory = (R3UserFactory) idsr;
            }
        }
        return m_userfactory;
    }

    /**
     * The prepared state is cleared only after commitUser returns. If that call throws, the object
     * stays prepared and can be rolled back or committed again. m_rollbackValues is left as is and
     * replaced at the next prepare().
     */
    public void commit() throws UMException {
        checkPrepared();
        ((R3UserFactory) getUserFactory()).commitUser(this);
        m_prepared = false;
        m_preparedate = null;
        m_newuser = false;
    }

    /**
     * Tracker values go back to those held at prepare(), and the prepared state is cleared, so
     * isModified() returns false until the next prepare().
     */
    public void rollback() {
        // When not prepared, or when the snapshot was lost through serialization, values stay as
        // they are and only the prepared state is cleared. m_newuser is not changed here.
        if (m_prepared && m_rollbackValues != null) {
            ModifyTracker trackers[] = trackers();
            for (int i = 0; i < trackers.length; i++) {
                trackers[i].reset(m_rollbackValues[i]);
            }
        }
        m_rollbackValues = null;
        m_prepared = false;
        m_preparedate = null;
    }

    public String getCurrency() {
        throw new FeatureNotAvailableException("getCurrency() is not available in this implementation");
    }

    public boolean setCurrency(String value) {
        throw new FeatureNotAvailableException("setCurrency() is not available in this implementation");
    }

    public Date created() {
        throw new FeatureNotAvailableException("created() is not available in this implementation");
    }

    /**
     * Throws when the store marked the date as unsupported. Otherwise it returns the stored date,
     * which is null until update(Map) supplies one.
     */
    public Date lastModified() {
        if (DATE_NOT_SUPPORTED.equals(m_lastmodified)) {
            throw new FeatureNotAvailableException("lastModified() is not with this SAP release");
        } else {
            return m_lastmodified;
        }
    }

    /**
     * Falls back to the implicit account built by the constructor when no account was set
     * explicitly.
     */
    public IUserAccount getUserAccount() throws UMException {
        return (m_account == null ? m_implicitAccount : m_account);
    }

    /**
     * Allowed only while the user is new, that is, before a successful commit(). The account's
     * logon UID must equal getDisplayName(): an account with UID "USER1" fits only a user whose
     * unique ID is "USER1".
     */
    public void setUserAccount(IUserAccount userAccount) throws UMException {
        if (!m_newuser) {
            throw new UMException("setUserAccount() can only be called for new users");
        }
        if (!getDisplayName().equals(userAccount.getLogonUid()))
            throw new UMException((new StringBuffer()).append("The account's logon UID \"").append(userAccount.getLogonUid()).append("\" does not match this user's display name \"").append(getDisplayName()).append("\"").toString());
        m_account = userAccount;
    }

    public R3UserAccount getImplicitUserAccount() {
        return m_implicitAccount;
    }

    /**
     * The last-modified text shows the unsupported marker in preference to the new-user notice.
     * Tracker fields are appended through their own toString, not through getValue().
     */
    public String toString() {
        String strLastModified = null;
        if (DATE_NOT_SUPPORTED.equals(m_lastmodified))
            strLastModified = "feature not available (SAP release < 6.10)";
        else
        if (m_newuser)
            strLastModified = "not commited to store yet";
        else
            strLastModified = String.valueOf(m_lastmodified);
        String strPrepared = m_prepared ? (new StringBuffer()).append("yes, on ").append(m_preparedate).toString() : "no";
        StringBuffer sb = new StringBuffer();
        sb.append((new StringBuffer()).append(getClass().getName()).append(":\n").toString());
        sb.append((new StringBuffer()).append("   UniqueID:           \"").append(m_uniqueid).append("\"\n").toString());
        sb.append((new StringBuffer()).append("   Display Name:       \"").append(m_uniqueid).append("\"\n").toString());
        sb.append((new StringBuffer()).append("   Salutation:         \"").append(m_salutation).append("\"\n").toString());
        sb.append((new StringBuffer()).append("   Title:              \"").append(m_title).append("\"\n").toString());
        sb.append((new StringBuffer()).append("   First Name:         \"").append(m_firstname).append("\"\n").toString());
        sb.append((new StringBuffer()).append("   Last Name:          \"").append(m_lastname).append("\"\n").toString());
        sb.append((new StringBuffer()).append("   Email:              \"").append(m_email).append("\"\n").toString());
        sb.append((new StringBuffer()).append("   Phone:              \"").append(m_telephone).append("\"\n").toString());
        sb.append((new StringBuffer()).append("   Fax:                \"").append(m_fax).append("\"\n").toString());
        sb.append((new StringBuffer()).append("   Locale:             \"").append(m_locale).append("\"\n").toString());
        sb.append((new StringBuffer()).append("   Time Zone:          \"").append(m_timezone).append("\"\n").toString());
        sb.append((new StringBuffer()).append("   Company ID:         \"").append(m_companyid).append("\"\n").toString());
        sb.append((new StringBuffer()).append("   Job Title:          \"").append(m_jobtitle).append("\"\n").toString());
        sb.append((new StringBuffer()).append("   Department:         \"").append(m_department).append("\"\n").toString());
        sb.append((new StringBuffer()).append("   Prepared:           \"").append(strPrepared).append("\"\n").toString());
        sb.append((new StringBuffer()).append("   Currently Modified: \"").append(isModified()).append("\"\n").toString());
        sb.append((new StringBuffer()).append("   Last Modified:      \"").append(strLastModified).append("\"\n").toString());
        return sb.toString();
    }

    /**
     * Loads store values without going through the setters, so no prepare() is needed and trackers
     * are reset rather than set. Only keys present in the map are applied, so a partial map leaves
     * the other fields untouched. m_newuser must map to a Boolean and EXTERNAL_ROLES to a String
     * array.
     */
    void update(Map map) {
        // The ticket goes into getCredentials() under the key com.sap.security.SAPLogonTicket,
        // creating the credentials map if needed.
        if (map.containsKey("SAPLogonTicket"))
            getCredentials().put("com.sap.security.SAPLogonTicket", map.get("SAPLogonTicket"));
        if (map.containsKey("m_companyid"))
            m_companyid.reset(map.get("m_companyid"));
        if (map.containsKey("m_title"))
            m_title.reset(map.get("m_title"));
        if (map.containsKey("m_salutation"))
            m_salutation.reset(map.get("m_salutation"));
        if (map.containsKey("m_firstname"))
            m_firstname.reset(map.get("m_firstname"));
        if (map.containsKey("m_lastname"))
            m_lastname.reset(map.get("m_lastname"));
        if (map.containsKey("m_department"))
            m_department.reset(map.get("m_department"));
        if (map.containsKey("m_jobtitle"))
            m_jobtitle.reset(map.get("m_jobtitle"));
        if (map.containsKey("m_email"))
            m_email.reset(map.get("m_email"));
        if (map.containsKey("m_telephone"))
            m_telephone.reset(map.get("m_telephone"));
        if (map.containsKey("m_fax"))
            m_fax.reset(map.get("m_fax"));
        if (map.containsKey("m_locale"))
            m_locale.reset(map.get("m_locale"));
        if (map.containsKey("m_timezone"))
            m_timezone.reset(map.get("m_timezone"));
        if (map.containsKey("m_uniqueid"))
            m_uniqueid = (String) map.get("m_uniqueid");
        if (map.containsKey("m_lastmodified"))
            m_lastmodified = (Date) map.get("m_lastmodified");
        if (map.containsKey("m_newuser"))
            m_newuser = ((Boolean) map.get("m_newuser")).booleanValue();
        // The array is kept as given, and getAttribute later hands out copies of it.
        if (map.containsKey("EXTERNAL_ROLES"))
            m_roles = (String[]) map.get("EXTERNAL_ROLES");
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an Error, so static initializers
     * such as LOCATION's need no catch.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
