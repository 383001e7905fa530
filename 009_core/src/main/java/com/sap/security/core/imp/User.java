package com.sap.security.core.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.IRole;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserFactory;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.PrincipalIterator;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.api.umap.system.ISystemLandscapeObject;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSourceMetaData;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceMap;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.role.IServiceAction;
import com.sap.security.core.role.PermissionData;
import com.sap.security.core.role.imp.PermissionRoles;
import com.sap.security.core.umap.imp.UserMappingUtils;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.SecurityAudit;
import com.sap.security.core.util.imp.Util;

import java.security.AccessControlException;
import java.security.Permission;
import java.security.Permissions;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
* Class implementing the IUser interface which represents a UME user.
* The class provides some protected methods, which can be used for
* implementing the IUser interface.
* <br><br>
* This class is reserved for SAP internal use only!
* You should not use this class directly in your code!
*/
public class User extends com.sap.security.core.imp.Principal implements com.sap.security.api.IUser {

  /**
  * Version string of this class
  */
  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/User.java#7 $ from $DateTime: 2013/12/16 17:14:47 $ ($Change: 27434 $)";

  static final long serialVersionUID = 7470814208608214542L;

  /**
  * Tracing facility
  */
  private static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

  /**
  * User attributes in namespace com.sap.security.core.usermanagement:
  */
  public static final String FIRSTNAME = "firstname";
  public static final String LASTNAME = "lastname";
  public static final String NAME = "name";
  public static final String SALUTATION = "salutation";
  public static final String TITLE = "title";
  public static final String JOBTITLE = "jobtitle";
  public static final String COMPANY = "company";
  public static final String COMPANYID = "companyid";
  public static final String DEPARTMENT = "department";
  public static final String POSITION = "position";

  public static final String CURRENCY = "currency";
  public static final String EMAIL = "email";
  public static final String TELEPHONE = "telephone";
  public static final String MOBILE = "mobile";
  public static final String FAX = "fax";
  public static final String STREETADDRESS = "streetaddress";
  public static final String CITY = "city";
  public static final String ZIP = "zip";
  public static final String POBOX = "pobox";
  public static final String COUNTRY = "country";
  public static final String STATE = "state";
  public static final String DATEFORMAT = "dateformat";

  public static final String LOCALE = "locale";
  public static final String TIMEZONE = "timezone";

  public static final String LOCKREASON_OLD = "lockReason";
  public static final String LOCKPERSON_OLD = "lockperson";
  public static final String LOCKMESSAGE_OLD = "lockmessage";
  public static final String UNLOCKPERSON_OLD = "unlockperson";
  public static final String UNLOCKMESSAGE_OLD = "unlockmessage";
  public static final String UNLOCKDATE_OLD = "unlockdate";

  public static final String PRIVACY_STATEMENT_LINK = "ps_link";
  public static final String PRIVACY_STATEMENT_VERSION = "ps_version";
  public static final String PRIVACY_STATEMENT_TIMESTAMP = "ps_timestamp";
    
  public static final String ACCESSIBILITYLEVEL = "accessibilitylevel";

  public static final String REFERENCEUSER = "referenceuser";

  public static final String ANONYMOUS = "anonymous";

  public static final String DISPLAYNAME_TEMPLATE = "ume.users.displayname_template";

  public static final String DEFAULT_DISPLAYNAME_TEMPLATE = "{lastname}, {firstname}";

  /**
  * Attributes to read for User
  */
  public static AttributeList USER_DEFAULT_ATTRIBUTES;

  /**
  * Attributes to read for Action
  */
  public static AttributeList ROLE_ACTION_ATTRIBUTES = new AttributeList(false);
  static {
    ROLE_ACTION_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement","uniquename", 1);
    ROLE_ACTION_ATTRIBUTES.addAttribute("com.sap.security.core.role","actions", 1);

    USER_DEFAULT_ATTRIBUTES = new AttributeList(false);
    USER_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "firstname", 1);
    USER_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "lastname", 1);
    USER_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "email", 1);
    USER_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "displayname", 1);
    USER_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "uniquename", 1);
    USER_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "timezone", 1);
    USER_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "salutation", 1);
    USER_DEFAULT_ATTRIBUTES.addAttribute("$serviceUser$", "SERVICEUSER_ATTRIBUTE", 1);
    USER_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "accessibilitylevel", 1);
    USER_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "locale", 1);

    // read the reference system mapping attribute if a master system is configured
    try {
      // Any failure while looking up the master system is only traced, so class loading still
      // succeeds, just without the mapping attribute.
      if (UserMappingUtils.isMasterSystemConfigured()) {
        if (UserMappingUtils.usePlainAttrForReferenceSystemMapping()) {
          USER_DEFAULT_ATTRIBUTES.addAttribute("$usermapping$", "REFERENCE_SYSTEM_USER", 1);
        }
        else {
          ISystemLandscapeObject masterSystem = UserMappingUtils.getMasterSystem();
          if (masterSystem != null) {
            String attrName = UserMappingUtils.getMappingAttributeName(masterSystem);
            // The mapping attribute name here depends on the configured master system, which is
            // why it cannot be a fixed constant like the plain attribute.
            USER_DEFAULT_ATTRIBUTES.addAttribute("$usermapping$", attrName, 2);
          }
        }
      }
    }
    catch (Exception e) {
      if (trace.beDebug()) {
        trace.debugT("<init>", e);
      }
    }

    // These entries are read with every user, so extra portal attributes come back with the first
    // load instead of costing separate reads.
    USER_DEFAULT_ATTRIBUTES.addAttribute("com.sapportals.portal.navigation", "uipmode", 1);
    USER_DEFAULT_ATTRIBUTES.addAttribute("com.sap.portal.dsm", "DebugControlFlag", 1);
    USER_DEFAULT_ATTRIBUTES.addAttribute("com.sap.portal.aidebug", "AppIntegratorDebugMode", 1);
    USER_DEFAULT_ATTRIBUTES.addAttribute("PrimaryHelpNS", "PrimaryHelpFlag", 1);

    // also read every attribute referenced by the display name template
    String displayNameTemplate = UMFactory.getProperties().get(User.DISPLAYNAME_TEMPLATE, User.DEFAULT_DISPLAYNAME_TEMPLATE);
    String currentToken = null;
    int startIndex = displayNameTemplate.indexOf('{');
    // If a '{' has no later '}', indexOf from startIndex returns -1 and the loop never starts.
    // Example: "{lastname}, {firstname}" adds lastname and firstname; "j_user" is skipped because
    // it is resolved from the logon ID, not read as an attribute.
    int endIndex = displayNameTemplate.indexOf('}', startIndex);
    int index = 0;
    boolean hasMoreTokens = (endIndex > startIndex);
    while (hasMoreTokens) {
      currentToken = displayNameTemplate.substring(startIndex+1, endIndex);
      if (!currentToken.equals("j_user")) {
        USER_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", currentToken, 1);
      }
      index = endIndex+1;
      startIndex = displayNameTemplate.indexOf('{', index);
      endIndex = displayNameTemplate.indexOf('}', startIndex);
      // A trailing '{' with no '}' ends the scan; the startIndex check stops a search from -1
      // matching a stray '}'.
      hasMoreTokens = ((endIndex > startIndex) && (startIndex != -1));
    }
  }

  /**
   * Both permission caches are transient and are rebuilt lazily after deserialization or
   * refresh(); refresh() clears them so changed roles take effect.
   */
  private transient IPersistenceMap _permissionsCache = null;
  private transient PermissionData[] _permissionsData = null;

  /**
   * Account IDs are cached here; an empty collection counts as not cached, so a user with no
   * accounts is looked up again on every call.
   */
  private IPersistenceCollection mAccountIDs = null;

  protected Locale mLocale = null;

  private TimeZone mTimeZone = null;

  /**
  * creates a user object for the user which has the given uniqueID.
  * @param uniqueID the uniqueID of the user
  * @throws UMRuntimeException if the uniqueID is invalid or the requested user doesn't exist in the user management.
  */
  public User(String uniqueID) {
    this(uniqueID, true);
  }

  /**
   * creates a user object for the user which has the given uniqueID and inits the User with the attributes
   * @param uniqueID the uniqueID of the user
   * @param attributes the attributes to populate
   * @throws UMRuntimeException if the uniqueID is invalid or if checkExistence is true and the requested user 
   * doesn't exist in the user management.
   */
  public User(String uniqueID, AttributeList attributes) {
    this(uniqueID, true, attributes);
  }

  /**
   * creates a user object for the user which has the given uniqueID. Optionally, the existence of the user can be
   * checked. If checkExistence is false, the user is accepted, and will be popluated upon first read/write access.
   * @param uniqueID the uniqueID of the user
   * @param checkExistence defines, if it should be checked that the user exists
   * @throws UMRuntimeException if the uniqeID is invalid or if checkExistence is true and the requested user 
   * doesn't exist in the user management.
   */
  public User(String uniqueID, boolean checkExistence) {
    super(uniqueID, checkExistence, null);
  }

  /**
   * creates a user object for the user which has the given uniqueID. Optionally, the existence of the user can be
   * checked. If checkExistence is false, the user is accepted, and will be popluated upon first read/write access.
   * This method also populates the User with the given attributes.
   * @param uniqueID the uniqueID of the user
   * @param checkExistence defines, if it should be checked that the user exists
   * @param attributes the attributes to populate
   * @throws UMRuntimeException if the uniqeID is invalid or if checkExistence is true and the requested user 
   * doesn't exist in the user management.
   */
  public User(String uniqueID, boolean checkExistence, AttributeList attributes) {
    super(uniqueID, checkExistence, attributes);
  }
  
  /**
   * Creates a user object from a principal datbag
   * @param principal a prinicpal databag
   */
  public User(IPrincipalDatabag principal) {
    // No existence check or init happens here; the databag is taken as given.
    super.mPrincipalDatabag = principal;
  }

  /**
   * updates the attributes of the user
   */
  synchronized public void refresh() throws UMException {
    super.refresh();
    this.mLocale = null;
    this._permissionsCache = null;
    this._permissionsData = null;
  }

  /**
  * Method for initializing internal members.
  */
  synchronized protected void init(String uniqueID) {
    // A caller-supplied attribute list wins; the shared default list is only a fallback and must
    // not be changed per user.
    if (mAttributeList == null) {
      mAttributeList = USER_DEFAULT_ATTRIBUTES;
    }
    try {
      boolean checkExistence = true;
      // Existence is always checked here, whatever flag the constructor got, so a deferred user
      // that does not exist fails on first access.
      mPrincipalDatabag = PrincipalDatabagFactory.getInstance().getPrincipalDatabag(uniqueID, mAttributeList, checkExistence);
    }
    catch (PersistenceException ex) {
      if (trace.beError()) {
        trace.errorT("init", "Error while populating \"" + uniqueID + "\"", ex);
      }
      throw new UMRuntimeException(ex);
    }

    if (mPrincipalDatabag == null) {
      throw new UMRuntimeException("User " + uniqueID + " doesn't exist!");
    }
    // Cleared only after a databag was found, so a failed init is retried on the next getter call.
    this.mExistenceNotChecked = false;
  }

  /**
   * Constructor for internal use (e.g. cloning)
   */
  protected User() {}

 /**
  * This method is not supported for a readonly User.
  * @throws UMRuntimeException
  */
  public void save() throws UMException {
    throw new UMRuntimeException("User " + this.getUniqueID() + " doesn't support the save() method!");
  }

 /**
  * This method is not supported for a readonly User.
  * @throws UMRuntimeException
  */
  public void commit() throws UMException {
    throw new UMRuntimeException("User " + this.getUniqueID() + " doesn't support the commit() method!");
  }

  /**
  * Returns the unique ID of the user's principal databag.
  * @return the unique ID of the user
  */
  public String getUid() {
    return this.mPrincipalDatabag.getUniqueID();
  }

  /**
  * Returns the jobtitle of the user.
  * @return the jobtitle of the user
  */
  public String getJobTitle() {
    if(this.mExistenceNotChecked) {
      this.init(this.mPrincipalDatabag.getUniqueID());
    }
    return super.getAttributeValueString("com.sap.security.core.usermanagement","jobtitle");
  }

  /**
  * Returns an array of IUserAccount objects for this user.
  * @return All user accounts of this user
  */
  public IUserAccount[] getUserAccounts() throws UMException {
    // The first branch queries the account factory and fills the cache; later calls rebuild
    // accounts one by one from the cached IDs.
    if (this.mAccountIDs == null || this.mAccountIDs.isEmpty()) {
      IPersistenceCollection accountIDs = new PersistenceCollection();
      IUserAccount[] accounts = UMFactory.getUserAccountFactory().getUserAccounts(this.getUniqueID());
      if (accounts != null) {
        for (int i = 0; i < accounts.length; i++) {
          accountIDs.add(accounts[i].getUniqueID());
        }
      }
      if (accountIDs.isEmpty() && trace.beWarning()) {
        trace.warningT("getUserAccounts", "User \"" + this.getUniqueID() + "\" (uniquename=\"" + getUniqueName() + "\") has no account assigned.");
      }
      this.mAccountIDs = accountIDs;
      return accounts;
    }
    else {
      // Iterates over a clone so a concurrent change to the cached IDs cannot break the loop or
      // the array size.
      IPersistenceCollection resultVector = (IPersistenceCollection)this.mAccountIDs.clone();
      int size = resultVector.size();
      IUserAccount[] result = new IUserAccount[size];
      int i = 0;
      java.util.Iterator iter = resultVector.iterator();
      while (iter.hasNext()) {
        result[i++] = UMFactory.getUserAccountFactory().getUserAccount((String)iter.next());
      }
      return result;
    }
  }

  /**
  * Returns the department of the user.
  * @return the department of the user
  */
  public String getDepartment() {
    if(this.mExistenceNotChecked) {
      this.init(this.mPrincipalDatabag.getUniqueID());
    }
    return super.getAttributeValueString("com.sap.security.core.usermanagement","department");
  }

  /**
   * Returns the display name for a user.
   * The display name is generated according to the template given in the property
   * ume.users.displayname_template. If the users has entered a custom value for
   * the displayname attribute, this takes precedence over the tamplate valus.
   * The displayname should be used only for displaying purposes, for other purposes
   * the uniqueID or the uniquename of the user should be used.
   * @return the display name of the user
   */
  public String getDisplayName() {
    if(this.mExistenceNotChecked) {
      this.init(this.mPrincipalDatabag.getUniqueID());
    }

    // A stored displayname attribute always wins over the template.
    String displayName = super.getAttributeValueString("com.sap.security.core.usermanagement","displayname");
    if (displayName == null) {
      String displayNameTemplate = UMFactory.getProperties().get(User.DISPLAYNAME_TEMPLATE, User.DEFAULT_DISPLAYNAME_TEMPLATE);
      boolean allTokensOK = true;
      boolean atLeastOneOK = false;
      String currentToken = null;
      String[] currentValues = null;

      int startIndex = displayNameTemplate.indexOf('{');
      int endIndex = displayNameTemplate.indexOf('}', startIndex);
      boolean hasMoreTokens = (endIndex > startIndex);

      StringBuffer result = new StringBuffer();
      int index = 0;

      while (hasMoreTokens) {
        // Copies the literal text before each token. Example: with "{lastname}, {firstname}" the
        // ", " between the tokens is copied on the second pass.
        result.append(displayNameTemplate.substring(index, startIndex));

        currentToken = displayNameTemplate.substring(startIndex+1, endIndex);

        if (currentToken.equals("j_user")) {
          try {
            IUserAccount[] accounts = this.getUserAccounts();
            if (accounts != null && accounts.length > 0) {
              // Only the first account's logon ID is used for the j_user token.
              result.append(accounts[0].getLogonUid());
              atLeastOneOK = true;
            }
            else {
              allTokensOK = false;
            }
          }
          catch (UMException umex) {
            allTokensOK = false;
            if (trace.beDebug()) {
              trace.debugT("getDisplayName", umex);
            }
          }
        }
        else {
          if (!"displayname".equals(currentToken)) {
            currentValues = this.getAttribute("com.sap.security.core.usermanagement", currentToken);
          }
          else {
            // Getting displayname through getAttribute would lead back into this method, so the
            // token is treated as missing.
            currentValues = null; // reading again the displayname attr. would cause endless loop
          }
          if (currentValues != null && currentValues.length != 0 && currentValues[0] != null) {
            result.append(currentValues[0]);
            atLeastOneOK = true;
          }
          else {
            allTokensOK = false;
          }
        }
        index = endIndex+1;
        startIndex = displayNameTemplate.indexOf('{', index);
        endIndex = displayNameTemplate.indexOf('}', startIndex);
        hasMoreTokens = ((endIndex > startIndex) && (startIndex != -1));
        if (!hasMoreTokens) {
          // Appends the literal text after the last token, such as a closing suffix.
          result.append(displayNameTemplate.substring(index, displayNameTemplate.length()));
        }
      }
      // index stays 0 only when the template has no complete token, so the whole template is
      // returned as literal text.
      if (index == 0) {
        result.append(displayNameTemplate);
      }
      // return whatever we could get
      if (atLeastOneOK) {
        return result.toString();
      }
      // fall back to the first logon ID if we couln't read a value for the attributes referenced by the template
      else {
        try {
          IUserAccount[] accounts = this.getUserAccounts();
          String logonid = null;
          if (accounts != null && accounts.length > 0) {
            for (int i = 0; i < accounts.length; i++) {
              // The first non-null logon ID among all accounts is used; if there is none, the
              // unique name is the last fallback.
              logonid = accounts[i].getLogonUid();
              if (logonid != null) {
                return logonid;
              }
            }
          }
        }
        catch (UMException umex) {
          if (trace.beDebug()) {
            trace.debugT("getDisplayName", umex);
          }
        }

        return this.getUniqueName();
      }
    }
    else {
      return displayName;
    }
  }

  /**
  * Returns the title of the user.
  * @return the title of the user
  */
  public String getTitle() {
    if(this.mExistenceNotChecked) {
      this.init(this.mPrincipalDatabag.getUniqueID());
    }
    return super.getAttributeValueString("com.sap.security.core.usermanagement","title");
  }

  /**
  * Returns the salutation of the user.
  * @return the salutation of the user
  */
  public String getSalutation() {
    if(this.mExistenceNotChecked) {
      this.init(this.mPrincipalDatabag.getUniqueID());
    }
    return super.getAttributeValueString("com.sap.security.core.usermanagement","salutation");
  }

  /**
  * Returns the firstname of the user.
  * @return the firstname of the user
  */
  public String getFirstName() {
    if(this.mExistenceNotChecked) {
      this.init(this.mPrincipalDatabag.getUniqueID());
    }
    return super.getAttributeValueString("com.sap.security.core.usermanagement","firstname");
  }

  /**
  * Returns the lastname of the user
  * @return the lastname of the user
  */
  public String getLastName() {
    if(this.mExistenceNotChecked) {
      this.init(this.mPrincipalDatabag.getUniqueID());
    }
    return super.getAttributeValueString("com.sap.security.core.usermanagement","lastname");
  }

  /**
  * Returns the street of the user.
  * @return the street of the user
  */
  public String getStreet() {
    if(this.mExistenceNotChecked) {
      this.init(this.mPrincipalDatabag.getUniqueID());
    }
    return super.getAttributeValueString("com.sap.security.core.usermanagement","streetaddress");
  }

  /**
  * Returns the city of the user.
  * @return the city of the user
  */
  public String getCity() {
    if(this.mExistenceNotChecked) {
      this.init(this.mPrincipalDatabag.getUniqueID());
    }
    return super.getAttributeValueString("com.sap.security.core.usermanagement","city");
  }

  /**
  * Returns the zipcode of the user.
  * @return the zipcode of the user
  */
  public String getZip() {
    if(this.mExistenceNotChecked) {
      this.init(this.mPrincipalDatabag.getUniqueID());
    }
    return super.getAttributeValueString("com.sap.security.core.usermanagement","zip");
  }

  /**
  * Returns the state of the user
  * @return the state of the user
  */
  public String getState() {
    if(this.mExistenceNotChecked) {
      this.init(this.mPrincipalDatabag.getUniqueID());
    }
    return super.getAttributeValueString("com.sap.security.core.usermanagement","state");
  }

  /**
  * Returns the country of the user.
  * @return the country of the user
  */
  public String getCountry() {
    if(this.mExistenceNotChecked) {
      this.init(this.mPrincipalDatabag.getUniqueID());
    }
    return super.getAttributeValueString("com.sap.security.core.usermanagement","country");
  }

  /**
  * Returns the locale of the user as string. Default value is null.
  * @return the locale (language) of the user as string
  */
  public String getLocaleString() {
    // Unlike the other getters, this reads the attribute without the lazy init check.
    return super.getAttributeValueString("com.sap.security.core.usermanagement", "locale");
  }

  /**
  * Returns the locale of the user.
  * Returns null if no locale is set or the stored locale is invalid.
  * @return the locale (language) of the user
  */
  public Locale getLocale() {
    String mn = "public Locale getLocale()";
    if(this.mExistenceNotChecked) {
      this.init(this.mPrincipalDatabag.getUniqueID());
    }
    // The parsed locale is cached until refresh replaces the databag; an invalid string is not
    // cached and is parsed again on each call.
    if(this.mLocale != null) {
      return this.mLocale;
    }

    String localeString = super.getAttributeValueString("com.sap.security.core.usermanagement","locale");
    if(localeString == null) {
      return null;
    }

    this.mLocale = Util.createLocale(localeString);
    if (this.mLocale != null) {
      return this.mLocale;
    }
    else {
      if (trace.beDebug()) {
        trace.debugT(mn, "Locale \"" + localeString + "\" of user \"" + this.mPrincipalDatabag.getUniqueID() + "\" is invalid. Returning null.");
      }
      return null;
    }
  }

  /**
  * Returns the timzone of the user.
  * @return the timezone of the user
  */
  public TimeZone getTimeZone() {
    if (this.mExistenceNotChecked) {
        this.init(this.mPrincipalDatabag.getUniqueID());
      }
    String timeZoneID = super.getAttributeValueString("com.sap.security.core.usermanagement","timezone");

      // The cached time zone is returned without comparing it to the current attribute value,
      // which is read only for the trace output.
      if (this.mTimeZone != null) {
        if (trace.beInfo()) {
          StringBuffer buf = new StringBuffer()
          .append("TimeZone value for UniqueIdOfUser ")
          .append(this.mPrincipalDatabag.getUniqueID())
          .append(": ")
          .append((timeZoneID == null) ? "null" : timeZoneID);
          trace.infoT("getTimeZone", buf.toString());
          }

          return this.mTimeZone;
      }

    if (timeZoneID == null) {
      return null;
    }


    // TimeZone.getTimeZone returns GMT for an unknown ID, so an invalid stored value gives GMT
    // rather than null.
    this.mTimeZone = TimeZone.getTimeZone(timeZoneID);

    return this.mTimeZone;

  }

  /**
  * Returns the currency of the user.
  * @return the currency of the user
  */
  public String getCurrency() {
    if(this.mExistenceNotChecked) {
      this.init(this.mPrincipalDatabag.getUniqueID());
    }
    return super.getAttributeValueString("com.sap.security.core.usermanagement","currency");
  }

  /**
  * Returns the office phonenumber of the user.
  * @return the phonenumber of the user
  */
  public String getTelephone() {
    if(this.mExistenceNotChecked) {
      this.init(this.mPrincipalDatabag.getUniqueID());
    }
    return super.getAttributeValueString("com.sap.security.core.usermanagement","telephone");
  }

  /**
  * Returns the cellphone number of the user.
  * @return the cellphone number of the user
  */
  public String getCellPhone() {
    if(this.mExistenceNotChecked) {
      this.init(this.mPrincipalDatabag.getUniqueID());
    }
    return super.getAttributeValueString("com.sap.security.core.usermanagement","mobile");
  }

  /**
  * Returns the faxnumber of the user.
  * @return the faxnumber of the user
  */
  public String getFax() {
    if(this.mExistenceNotChecked) {
      this.init(this.mPrincipalDatabag.getUniqueID());
    }
    return super.getAttributeValueString("com.sap.security.core.usermanagement","fax");
  }

  /**
  * Returns the email address of the user.
  * @return the email address of the user
  */
  public String getEmail() {
    if(this.mExistenceNotChecked) {
      this.init(this.mPrincipalDatabag.getUniqueID());
    }
    return super.getAttributeValueString("com.sap.security.core.usermanagement","email");
  }

  /**
  * Checks whether the user has a non-empty company.
  * @return true if a company is set for the user
  */
  public boolean isCompanyUser() {
    // Calls getCompany twice; a null or empty string both count as no company.
    return ((this.getCompany() != null) && (!"".equals(this.getCompany())));
  }

  /**
  * Returns the name of the company the user is working for.
  * @return the name of the company
  */
  public String getCompany() {
    if(this.mExistenceNotChecked) {
      this.init(this.mPrincipalDatabag.getUniqueID());
    }
    return super.getAttributeValueString("com.sap.security.core.usermanagement","company");
  }

  public IUserFactory getUserFactory() {
    return UMFactory.getUserFactory();
  }

  /**
  * @return IUserMaint a modifiable user working on a modify databag of this user
  * @exception UMException
  */
  protected IUserMaint prepare() throws UMException {
    if (this.mExistenceNotChecked) {
      this.init(this.mPrincipalDatabag.getUniqueID());
    }
    // Changes go to a separate modify databag wrapped in UserMaint; this read-only object stays
    // unchanged.
    return new UserMaint(PrincipalDatabagFactory.getInstance().getModifyPrincipalDatabag(this.mPrincipalDatabag));
  }
  /**
   * First searches for the permissions in the cache and otherwise calculates them from the user's roles.
   * @param permission the permission to check.
   * @return true if this user has the specified permission.
   */
  public boolean hasPermission(Permission permission) {
    String methodName = "hasPermission(Permission)";
    // Check cache
    synchronized (this) {
      // The whole lookup runs under the user's lock, so the cache is created and filled at most
      // once at a time.
      if (null == this._permissionsCache) {
        this._permissionsCache = new PersistenceMap();
      }
      
      // Permissions are cached per class loader, because PermissionData resolves the permission
      // class through the given loader. The bootstrap loader shows up as null and is mapped to the
      // system loader so it can serve as a map key.
      ClassLoader loader = permission.getClass().getClassLoader();
      if (loader == null) {
        loader = ClassLoader.getSystemClassLoader();
      }
      
      Permissions permissions = (Permissions) this._permissionsCache.get(loader);
      
      if (permissions == null) {
        if (this._permissionsData == null) {		
          if (trace.beDebug()) {
            trace.debugT(methodName,"No permission data found");
          }
          // Role-derived permission data is computed once and shared by all loaders; only the
          // resolution into Permission objects is done per loader.
          this._permissionsData = getPermissionsData(this);
        }
        permissions = getPermissions(this._permissionsData, loader);
        this._permissionsCache.put(loader, permissions);
      } 
      
      boolean allowed = permissions.implies(permission);
      if (trace.beDebug()) {
        StringBuffer sb = new StringBuffer("Result: ");
        sb.append(allowed);
        sb.append(", permission: ");
        sb.append(permission.toString());
        trace.debugT(methodName, sb.toString());
      }
      return allowed;
    }
  }

  public void checkPermission(Permission permission) throws AccessControlException {
    // Denials and grants are audited only when their audit event is enabled; a denial always
    // throws.
    if (! hasPermission(permission))  {
      if (SecurityAudit.isLogged("ACCESS.ERROR")) {
        IPersistenceMap detailsMap = new PersistenceMap();
        detailsMap.put("Permission", permission.toString());
        SecurityAudit.log("ACCESS.ERROR", null, detailsMap);
      }
      throw new AccessControlException("No authorization", permission);
    }
    else {
      if (SecurityAudit.isLogged("ACCESS.OK")) {
        IPersistenceMap detailsMap = new PersistenceMap();
        detailsMap.put("Permission", permission.toString());
        SecurityAudit.log("ACCESS.OK", null, detailsMap);
      }
    }
  }

  public boolean equals(Object another) {
    if (!(another instanceof IUser)) {
      return false;
    }
    IUser u = (IUser)another;
    // Equality and hash rely only on the unique ID, so any IUser with the same ID is equal. Both
    // need a databag, otherwise they throw NullPointerException.
    return this.mPrincipalDatabag.getUniqueID().equals(u.getUniqueID());
  }

  public int hashCode() {
    return this.mPrincipalDatabag.getUniqueID().hashCode();
  }

  /**
  * Returns the name of the user, which is the unique name of the user.
  */
  public String getName() {
    return super.getUniqueName();
  }

  /**
   * returns the accessibility level of the User or 0 if the accessibility level is not
   * set for the User
   * @return int
   */
  public int getAccessibilityLevel() {
    if (this.mExistenceNotChecked) {
      this.init(this.mPrincipalDatabag.getUniqueID());
    }
    String level = super.getAttributeValueString("com.sap.security.core.usermanagement", "accessibilitylevel");

    if(level == null) {
      return 0;
    }

    // A stored value that is not a number throws NumberFormatException; only a missing value gives
    // 0.
    return Integer.parseInt(level);
  }


  /* (non-Javadoc)
   * @see com.sap.security.api.IPrincipal#getAttribute(java.lang.String, java.lang.String)
   */
  public String[] getAttribute(String namespace, String name) {
    // Known usermanagement attributes go through the typed getters, so locale and time zone come
    // back in normalized form and accessibility level defaults to "0".
    if ("com.sap.security.core.usermanagement".equals(namespace)) {
      String string;
      Locale loc;
      TimeZone tz;
      int acclevel;
      if ("firstname".equals(name)) {
        string = this.getFirstName();
        return (string == null) ? null : new String[] {string};
      } else if ("lastname".equals(name)) {
        string = this.getLastName();
        return (string == null) ? null : new String[] {string};
      } else if ("name".equals(name)) {
        string = this.getName();
        return (string == null) ? null : new String[] {string};
      } else if ("salutation".equals(name)) {
        string = this.getSalutation();
        return (string == null) ? null : new String[] {string};
      } else if ("title".equals(name)) {
        string = this.getTitle();
        return (string == null) ? null : new String[] {string};
      } else if ("jobtitle".equals(name)) {
        string = this.getJobTitle();
        return (string == null) ? null : new String[] {string};
      } else if ("company".equals(name)) {
        string = this.getCompany();
        return (string == null) ? null : new String[] {string};
      } else if ("department".equals(name)) {
        string = this.getDepartment();
        return (string == null) ? null : new String[] {string};
      } else if ("currency".equals(name)) {
        string = this.getCurrency();
        return (string == null) ? null : new String[] {string};
      } else if ("email".equals(name)) {
        string = this.getEmail();
        return (string == null) ? null : new String[] {string};
      } else if ("telephone".equals(name)) {
        string = this.getTelephone();
        return (string == null) ? null : new String[] {string};
      } else if ("mobile".equals(name)) {
        string = this.getCellPhone();
        return (string == null) ? null : new String[] {string};
      } else if ("fax".equals(name)) {
        string = this.getFax();
        return (string == null) ? null : new String[] {string};
      } else if ("streetaddress".equals(name)) {
        string = this.getStreet();
        return (string == null) ? null : new String[] {string};
      } else if ("city".equals(name)) {
        string = this.getCity();
        return (string == null) ? null : new String[] {string};
      } else if ("zip".equals(name)) {
        string = this.getZip();
        return (string == null) ? null : new String[] {string};
      } else if ("country".equals(name)) {
        string = this.getCountry();
        return (string == null) ? null : new String[] {string};
      } else if ("state".equals(name)) {
        string = this.getState();
        return (string == null) ? null : new String[] {string};
      } else if ("locale".equals(name)) {
        loc = this.getLocale();
        return (loc == null) ? null : new String[] {loc.toString()};
      } else if ("timezone".equals(name)) {
        tz = this.getTimeZone();
        return (tz == null) ? null : new String[] {tz.getID()};
      } else if ("accessibilitylevel".equals(name)) {
      	acclevel = this.getAccessibilityLevel();
        // Never null: an unset level is reported as "0".
        return new String[] {Integer.toString(acclevel)};
      }
      
    }
    return super.getAttribute(namespace, name);
  }

/**
 * Adds the user to the group with the given uniqueID and updates the
 * cached direct groups of the databag without reading them again.
 *
 * @throws  UMException
 */
public void addToGroup(String id) throws UMException {
        // The persistent change is made first; the cached direct groups are then patched so they
        // match without reading them again.
        com.sap.security.api.UMFactory.getGroupFactory().addUserToGroup(getUniqueID(), id);

        IPersistenceCollection mDirectGroups = mPrincipalDatabag.getDirectParents("GRUP");
        // The contains check keeps the cached collection free of duplicates.
        if (mDirectGroups != null && !mDirectGroups.contains(id)) {
                mDirectGroups.add(id);
        }
        // drop already calculated parents
        mParentsOfInterest = null;
        mAllParents = null;
}

/**
 * Removes the user from the group with the given uniqueID and updates the
 * cached direct groups of the databag without reading them again.
 *
 * @throws  UMException
 */
public void removeFromGroup(String id) throws UMException {
        com.sap.security.api.UMFactory.getGroupFactory().removeUserFromGroup(getUniqueID(), id);

        IPersistenceCollection mDirectGroups = mPrincipalDatabag.getDirectParents("GRUP");
        if (mDirectGroups != null && mDirectGroups.contains(id)) {
                mDirectGroups.remove(id);
        }
        // drop already calculated parents
        mParentsOfInterest = null;
        mAllParents = null;
}

/**
 * Adds this user to the role with the given uniqueID and updates the
 * cached direct roles of the databag without reading them again.
 *
 * @throws  UMException
 */
public void addToRole(String id) throws UMException {
        com.sap.security.api.UMFactory.getRoleFactory().addUserToRole(getUniqueID(), id);

        IPersistenceCollection mDirectRoles = mPrincipalDatabag.getDirectParents("ROLE");
        if (mDirectRoles != null && !mDirectRoles.contains(id)) {
                mDirectRoles.add(id);
        }

        // drop already calculated parents
        mAllParents = null;
        mParentsOfInterest = null;
}

/**
 * Removes this user from the role with the given uniqueID and updates the
 * cached direct roles of the databag without reading them again.
 *
 * @throws  UMException
 */
public void removeFromRole(String id) throws UMException {
        com.sap.security.api.UMFactory.getRoleFactory().removeUserFromRole(getUniqueID(), id);

        IPersistenceCollection mDirectRoles = mPrincipalDatabag.getDirectParents("ROLE");
        if (mDirectRoles != null && mDirectRoles.contains(id)) {
                mDirectRoles.remove(id);
        }

        // drop already calculated parents
        mAllParents = null;
        mParentsOfInterest = null;
}

public Iterator getUserAccountUniqueIDs() throws UMException {
  // Shares the cache with getUserAccounts, so whichever runs first decides how the IDs were found.
  if (this.mAccountIDs == null || this.mAccountIDs.isEmpty()) {
    // search the user accounts that reference this user
    SearchCriteria sc = new SearchCriteria("UACC");
    sc.addEqualsElement("com.sap.security.core.usermanagement", "userid", getUniqueID(), true);
    // restrict the search to the data source of the user
    IDataSourceMetaData dsmd = getOwnDataSourceMetaData();
    if (dsmd != null) {
      // When the user's data source is known, the search stays within it; otherwise all data
      // sources are searched.
      sc.setDataSourcesToSearch(new String[] {dsmd.getDataSourceID()});
    }
    IPersistenceCollection searchResult = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
    this.mAccountIDs = searchResult;
  }
  return new PrincipalIteratorImpl(this.mAccountIDs, PrincipalIteratorImpl.TYPE_UNIQUEIDS_NOT_CHECKED);
}

  /**
   * getPermissions
   * @param permissionsData PermissionData[]
   * @param loader ClassLoader
   * @return Permissions
   */
  private static Permissions getPermissions(PermissionData[] permissionsData,
                                            ClassLoader loader) {
    String methodName = "getPermissions";
    if (trace.bePath()) {
      trace.entering("getPermissions", new Object[] { permissionsData, loader });
    }

    Permissions permissions = new Permissions();

    for (int i = 0; i < permissionsData.length; i++) {
      PermissionData permData = permissionsData[i];
      Permission perm = permData.get(loader);
      // A permission that the loader cannot resolve is skipped, so it is denied for callers from
      // that loader and not treated as an error.
      if (null != perm) {
        if (trace.beDebug()) {
          trace.debugT("getPermissions","Adding permission: " + perm.toString());
        }
        permissions.add(perm);
      }
    }

    if (trace.bePath()) {
      trace.exiting("getPermissions", permissions);
    }

    return permissions;
  }

  /**
  * Returns an array of PermissionData objects for this user.
  * For the active super user it contains only the AllPermission.
  * @return The PermissionData objects for this user.
  */
  private static PermissionData[] getPermissionsData(IUser user) {
    Set permissionSet = calculatePermissions(user);
    PermissionData[] permissionData = new PermissionData[permissionSet.size()];
    return (PermissionData[]) permissionSet.toArray(permissionData);
  }

  /**
   * calculate
   *
   * @param user IUser
   * @return Set
   */
  private static Set calculatePermissions(IUser user) {
    String methodName = "calculatePermissions(IUser)";
    if (trace.bePath()) {
      trace.entering("calculatePermissions(IUser)");
    }

    Set permissionSet = new HashSet();

    // Superadmin check
    try {
      // The superuser gets only AllPermission, and no roles are read. If this check fails, it
      // falls through to the normal role-based calculation.
      if (PrincipalDatabagFactory.getInstance().isSuperUserActive() && user.getUniqueID().equals("USER.SUPERUSER_DATASOURCE.SAPASTERISK")) {
        PermissionData ALL_PERMISSION_DATA = new PermissionData("java.security.AllPermission", "AllPermission", "*");
        permissionSet.add(ALL_PERMISSION_DATA);
        if (trace.beInfo()) {
          trace.infoT("calculatePermissions(IUser)","User is SuperAdmin; it has all permissions!");
        }
        return permissionSet;
      }
    }
    catch(Exception e) {
      if (trace.beDebug()) {
        trace.debugT("calculatePermissions(IUser)", e);
      }
    }

    // Get permissions from roles
    Iterator roles = new PrincipalIterator(user.getRoles(true), 1);
    // Get actions from roles
    while (roles.hasNext()) {
      String uniqueID = (String) roles.next();
      try {
        // Only the unique name and actions are loaded for each role, which is enough to collect
        // permissions.
        IRole role = ((RoleFactory) UMFactory.getRoleFactory()).getReadonlyRole(uniqueID,ROLE_ACTION_ATTRIBUTES);

        if (trace.beDebug()) {
          trace.debugT("calculatePermissions(IUser)","Getting the role: " + role.getUniqueName());
        }

        Iterator actionIter = PermissionRoles.getActions(role);
        while (actionIter.hasNext()) {
          IServiceAction action = (IServiceAction) actionIter.next();
          if (trace.beDebug()) {
            trace.debugT("calculatePermissions(IUser)","Getting the Action: " + action.toString());
          }

          Iterator permIter = action.getPermissions();
          while(permIter.hasNext()) {
            // A HashSet removes permissions that several roles or actions grant more than once.
            permissionSet.add(permIter.next());
          }
        }
      }
      catch (Exception e) {
        if (trace.beWarning()) {
          trace.warningT("calculatePermissions(IUser)","Principal not found!",e);
        }
      }
    }

    if (trace.bePath()) {
      trace.exiting("calculatePermissions(IUser)");
    }

    return permissionSet;
  }

}
