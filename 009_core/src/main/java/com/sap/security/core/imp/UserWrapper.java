/*
 * Presents a user through the IUser interface by handing every read to a read-only user that the
 * user factory supplies and that is held only through a weak reference, so it can be collected and
 * fetched again later. All lookups go through getCachedUser, which reloads the user when the
 * reference is empty or cleared. It then runs the attribute permission check for the namespace and
 * name each getter passes. The unique ID, and the name when the first constructor is used, are
 * kept directly, so getUid, getUniqueID, equals and hashCode never load anything. refresh drops
 * the held user so the next read fetches it again, and toString reports whatever is already
 * available without loading.
 */
package com.sap.security.core.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserFactory;
import com.sap.security.api.PrincipalNotAccessibleException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.util.monitor.jarm.ConfMonitor;
import com.sap.util.monitor.jarm.IMonitor;
import com.sap.util.monitor.jarm.TaskMonitor;

import java.lang.ref.WeakReference;
import java.security.AccessControlException;
import java.security.Permission;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Read-only wrapper around a user. All read methods delegate to a cached
 * read-only user, which is loaded on demand through the user factory and
 * held by a weak reference. Attribute access is checked for read permission
 * before the value is returned.
 * <p>
 *
 * @see AbstractWrapper
 */

public class UserWrapper extends AbstractWrapper implements
  com.sap.security.api.IUser {

  static final long serialVersionUID = 7758717574292526016L;
  
  /**
   * Set only by the user-based constructor; while it stays null, getName has to load the user to
   * answer.
   */
  private String name = null;
  
  public static final String VERSIONSTRING =
    "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/UserWrapper.java#4 $ from " +
    "$DateTime: 2013/02/13 09:57:55 $ ($Change: 27017 $)";

  public UserWrapper(IUser user,
                    AttributeList attrList) {
    // The unique ID comes from the given user, so equals and hashCode work without any factory
    // call.
    super(((IPrincipal) user).getUniqueID(),
        attrList);
    // Caching the name up front lets getName answer without loading the user or running a
    // permission check.
    name = ((java.security.Principal)user).getName();
    // Held weakly, so the garbage collector may clear it; getCachedUser then fetches the user
    // again from the factory.
    super.mReadonlyPrincipal = new WeakReference<>(user);
  }
  
  /**
   * Attaches no user here, so unless the superclass already holds a reference, the first read
   * loads the user through getCachedUser and getName must do the same.
   */
  public UserWrapper(String uniqueID, AttributeList attrList) {
    super(uniqueID, attrList);
  }

  public Iterator getParents(String[] principalTypeIdentifiers, boolean recursive) {

    // Relation lookups are checked against the parent-relation attribute in the relation
    // namespace, not against a profile attribute.
    return ((IPrincipal) getCachedUser(
        "com.sap.security.core.usermanagement.relation",
        "PRINCIPAL_RELATION_PARENT_ATTRIBUTE",
        true)).getParents(principalTypeIdentifiers, recursive);
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getUid()
	 */
  public String getUid() {
    // Answered from the stored unique ID, with no load and no permission check.
    return getUniqueID();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getJobTitle()
	 */
  public String getJobTitle() {
    // Like the profile getters that follow, the namespace and attribute name given to
    // getCachedUser choose the read permission checked before the value is taken from the loaded
    // user; a load failure reaches the caller as PrincipalNotAccessibleException.
    return getCachedUser(
        "com.sap.security.core.usermanagement",
        "jobtitle",
        true).getJobTitle();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getDepartment()
	 */
  public String getDepartment() {
    return getCachedUser(
        "com.sap.security.core.usermanagement",
        "department",
        true).getDepartment();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getDisplayName()
	 */
  public String getDisplayName() {
    return ((IPrincipal) getCachedUser(
        "com.sap.security.core.usermanagement",
        "displayname",
        true)).getDisplayName();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getTitle()
	 */
  public String getTitle() {
    return getCachedUser(
        "com.sap.security.core.usermanagement",
        "title",
        true).getTitle();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getSalutation()
	 */
  public String getSalutation() {
    return getCachedUser(
        "com.sap.security.core.usermanagement",
        "salutation",
        true).getSalutation();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getFirstName()
	 */
  public String getFirstName() {
    return getCachedUser(
        "com.sap.security.core.usermanagement",
        "firstname",
        true).getFirstName();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getLastName()
	 */
  public String getLastName() {
    return getCachedUser(
        "com.sap.security.core.usermanagement",
        "lastname",
        true).getLastName();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getStreet()
	 */
  public String getStreet() {
    // The permission checked is for the attribute named streetaddress.
    return getCachedUser(
        "com.sap.security.core.usermanagement",
        "streetaddress",
        true).getStreet();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getCity()
	 */
  public String getCity() {
    return getCachedUser(
        "com.sap.security.core.usermanagement",
        "city",
        true).getCity();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getZip()
	 */
  public String getZip() {
    return getCachedUser(
        "com.sap.security.core.usermanagement",
        "zip",
        true).getZip();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getState()
	 */
  public String getState() {
    return getCachedUser(
        "com.sap.security.core.usermanagement",
        "state",
        true).getState();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getCountry()
	 */
  public String getCountry() {
    return getCachedUser(
        "com.sap.security.core.usermanagement",
        "country",
        true).getCountry();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getLocale()
	 */
  public Locale getLocale() {
    return getCachedUser(
        "com.sap.security.core.usermanagement",
        "locale",
        true).getLocale();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getTimeZone()
	 */
  public TimeZone getTimeZone() {
    return getCachedUser(
        "com.sap.security.core.usermanagement",
        "timezone",
        true).getTimeZone();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getCurrency()
	 */
  public String getCurrency() {
    return getCachedUser(
        "com.sap.security.core.usermanagement",
        "currency",
        true).getCurrency();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getTelephone()
	 */
  public String getTelephone() {
    return getCachedUser(
        "com.sap.security.core.usermanagement",
        "telephone",
        true).getTelephone();
  }

  
  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getCellPhone()
	 */
  public String getCellPhone() {
    // The permission checked is for the attribute named mobile.
    return getCachedUser(
        "com.sap.security.core.usermanagement",
        "mobile",
        true).getCellPhone();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getFax()
	 */
  public String getFax() {
    return getCachedUser(
        "com.sap.security.core.usermanagement",
        "fax",
        true).getFax();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getEmail()
	 */
  public String getEmail() {
    return getCachedUser(
        "com.sap.security.core.usermanagement",
        "email",
        true).getEmail();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#isCompanyUser()
	 */
  public boolean isCompanyUser() {
    // Shares the company attribute check with getCompany.
    return getCachedUser(
        "com.sap.security.core.usermanagement",
        "company",
        true).isCompanyUser();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getCompany()
	 */
  public String getCompany() {

    return getCachedUser(
        "com.sap.security.core.usermanagement",
        "company",
        true).getCompany();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getUserFactory()
	 */
  public IUserFactory getUserFactory() {
    // Passing null namespace and name skips the attribute permission check, so only loading the
    // user is required.
    return getCachedUser(null, null, true).getUserFactory();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#hasPermission(java.security.Permission)
	 */
  public boolean hasPermission(Permission perm) {
    // The permission question is answered entirely by the loaded user; no attribute check comes
    // first.
    return getCachedUser(null, null, true).hasPermission(perm);
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#checkPermission(java.security.Permission)
	 */
  public void checkPermission(Permission perm) throws AccessControlException {
    getCachedUser(null, null, true).checkPermission(perm);
  }

  public IUserAccount[] getUserAccounts() throws UMException {
    return getCachedUser(null, null, true).getUserAccounts();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getAccessibilityLevel()
	 */
  public int getAccessibilityLevel() {
    // Goes through the same permission check as the string getters, on the accessibilitylevel
    // attribute.
    return getCachedUser(
        "com.sap.security.core.usermanagement",
        "accessibilitylevel",
        true).getAccessibilityLevel();

  }

  /**
   * Wraps the role lookup in request monitoring when the monitoring component level is 2; at any
   * other level no monitor is created.
   */
  public Iterator getRoles(boolean recursive) {

    IMonitor localRequestMonitor = null;
    String componentName = "UME:AbstractPrincipal:getRoles";

    try {

      //monitoring
      if (ConfMonitor.getComponentLevel() == 2) {// create monitors only when appropriate level is set
        // getUniqueName itself goes through getCachedUser with a check on uniquename, so with
        // monitoring on, the user is loaded and that check runs before the role lookup.
        localRequestMonitor = TaskMonitor.getRequestMonitor(getUniqueName(), componentName);
        localRequestMonitor.startComponent(componentName);
      }

      return getCachedUser(
          "com.sap.security.core.usermanagement.relation",
          "PRINCIPAL_RELATION_PARENT_ATTRIBUTE",
          true).getRoles(recursive);

    } finally {

      //monitoring
      if (localRequestMonitor != null) {
        // Runs in finally so the component and request are closed even when the lookup throws; the
        // null test covers the case where monitoring was off.
        localRequestMonitor.endComponent(componentName);
        localRequestMonitor.endRequest(componentName);
      }

    }
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getParentGroups(boolean)
	 */
  public Iterator getParentGroups(boolean recursive) {
    return getCachedUser(
        "com.sap.security.core.usermanagement.relation",
        "PRINCIPAL_RELATION_PARENT_ATTRIBUTE",
        true).getParentGroups(recursive);
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#isMemberOfRole(java.lang.String, boolean)
	 */
  public boolean isMemberOfRole(String roleId, boolean recursive) {
    return getCachedUser(
        "com.sap.security.core.usermanagement.relation",
        "PRINCIPAL_RELATION_PARENT_ATTRIBUTE",
        true).isMemberOfRole(roleId, recursive);
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#isMemberOfGroup(java.lang.String, boolean)
	 */
  public boolean isMemberOfGroup(String groupId, boolean recursive) {
    return getCachedUser(
        "com.sap.security.core.usermanagement.relation",
        "PRINCIPAL_RELATION_PARENT_ATTRIBUTE",
        true).isMemberOfGroup(groupId, recursive);
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.api.IUser#getUniqueName()
	 */
  public String getUniqueName() {
    return getCachedUser(
        "com.sap.security.core.usermanagement",
        "uniquename",
        true).getUniqueName();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
  public boolean equals(Object another) {
    // The instanceof test also returns false for a null argument.
    if (!(another instanceof IUser))
      return false;
    IUser u = (IUser) another;
    
    // Equality rests only on the unique ID, so any IUser whose getUniqueID matches is equal,
    // whatever its class.
    return (super.mUniqueID.equals(((IPrincipal) u).getUniqueID()));
    
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
  public int hashCode() {
    // Hashes the same unique ID that equals compares, which keeps the two consistent.
    return super.mUniqueID.hashCode();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.core.imp.IAbstractWrapper#getName()
	 */
  public String getName() {
    // The name cached by the user-based constructor is returned without loading the user or
    // checking permission.
    if (name != null){
        return name;
    }
    
    // Without a cached name, reading it requires loading the user and passing the uniquename read
    // check.
    return ((java.security.Principal) getCachedUser(
        "com.sap.security.core.usermanagement",
        "uniquename",
        true)).getName();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.core.imp.IAbstractWrapper#getUniqueID()
	 */
  public String getUniqueID() {
    // Read straight from the superclass field, with no load and no permission check.
    return super.mUniqueID;
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.core.imp.IAbstractWrapper#created()
	 */
  public Date created() {
    Date createdTs = ((IPrincipal) getCachedUser(
        "com.sap.security.core.usermanagement",
        "PRINCIPAL_CREATION_DATE",
        true)).created();
    return createdTs;
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.core.imp.IAbstractWrapper#lastModified()
	 */
  public Date lastModified() {
    Date modifiedTs = ((IPrincipal) getCachedUser(
        "com.sap.security.core.usermanagement",
        "PRINCIPAL_MODIFY_DATE",
        true)).lastModified();
    return modifiedTs;
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.core.imp.IAbstractWrapper#getAttribute
	 *  (java.lang.String, java.lang.String)
	 */
  public String[] getAttribute(String namespace, String name) {
    // The permission checked is for the very attribute requested; if namespace or name is null,
    // the check is skipped and the call still goes to the user.
    return ((IPrincipal) getCachedUser(namespace, name, true)).getAttribute(namespace, name);
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.core.imp.IAbstractWrapper#getBinaryAttribute
	 *  (java.lang.String, java.lang.String)
	 */
  public byte[] getBinaryAttribute(String namespace, String name) {
    return ((IPrincipal) getCachedUser(namespace, name, true)).getBinaryAttribute(namespace, name);
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.core.imp.IAbstractWrapper#getAttributeNamespaces()
	 */
  public String[] getAttributeNamespaces() {
    // Lists namespaces without any per-attribute permission check.
    return ((IPrincipal) getCachedUser(null, null, true)).getAttributeNamespaces();
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.core.imp.IAbstractWrapper#getAttributeNames
	 *    (java.lang.String)
	 */

  public String[] getAttributeNames(String namespace) {
    // Returns attribute names without checking read permission on each of them.
    return ((IPrincipal) getCachedUser(null, null, true)).getAttributeNames(namespace);
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.core.imp.IAbstractWrapper#isExistenceChecked()
	 */

  public boolean isExistenceChecked() {
    return ((IPrincipal) getCachedUser(null, null, true)).isExistenceChecked();
  }

  /**
   * Invalidates the cache entry of this user and drops the cached
   * read-only user.
   */

  public void refresh() throws UMException {
    // The factory entry for this unique ID is invalidated first, then the held reference is
    // dropped, so the next getCachedUser call has to ask the factory again.
    com.sap.security.api.UMFactory.getUserFactory().invalidateCacheEntry(super.mUniqueID);
    super.mReadonlyPrincipal = null;
  }


  /** ************************************************************************
   * returns a cached Readonly user.
   * Verify if the read permission is granted in namespace/name, if namespace/name
   *    is not null
   *    
   * @param namespace the attribute namespace
   * @param name the attribute name
   * @param read if set to true the read access the attribute has to be
   *              checked, otherwise the write access
   * @return the readonly user
   * @throws PrincipalNotAccessibleException if the user could not be read
   **************************************************************************
   */

  private IUser getCachedUser(String namespace, String name, boolean read) {
    // Loads the user when needed, then checks permission. The local variable keeps a strong
    // reference until return, so the weak reference cannot be cleared between loading and use.
    // Every caller here passes read as true.
    UserFactory uf = null;
    try {
      IUser u = null;
      if (super.mReadonlyPrincipal != null) {
        u = (IUser) super.mReadonlyPrincipal.get();
      }
      // u is null either when no reference was ever held or when the collector has cleared it.
      if (u == null) {
        // With an attribute list, the factory is asked for the user with those attributes;
        // otherwise the call with only the unique ID is used.
        if (super.mAttributeList == null) {
          uf = (UserFactory) UMFactory.getUserFactory();
          u = uf.getReadonlyUser(super.mUniqueID);
        } else {
          uf = (UserFactory) UMFactory.getUserFactory();
          u = uf.getReadonlyUser(super.mUniqueID, super.mAttributeList);
        }
        // Stores the freshly loaded user weakly so later calls can reuse it until it is collected.
        super.mReadonlyPrincipal = new WeakReference<>(u);
      }
      
      // The permission check runs only when both namespace and name are given; callers pass two
      // nulls to skip it.
      if (namespace != null && name != null){
          ((AbstractPrincipal) u).checkPermission(namespace, name, read);
      }
     
      return u;
    } catch (UMException umex) {
      // UMException is wrapped in this unchecked exception so the IUser getters need no throws
      // clause.
      throw new PrincipalNotAccessibleException(umex);
    }
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.core.imp.AbstractWrapper#getWrappedPrincipal()
	 */

  public IUser getWrappedPrincipal() {
    // Returns the underlying read-only user with no attribute check; a caller that keeps it holds
    // a strong reference, which stops it from being collected meanwhile.
    return getCachedUser(null, null, true);
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.security.core.imp.IAbstractWrapper#isMutable()
	 */

  public boolean isMutable() {
    return ((IPrincipal) getCachedUser(null, null, true)).isMutable();
  }



  public String getAttributeType(String namespace, String name) {
    // Checked against the same namespace and name whose type is requested.
    return ((IPrincipal) getCachedUser(namespace, name, true)).getAttributeType(namespace, name);
  }

  /**
   * Builds a text dump without calling getCachedUser, so it never runs a permission check or
   * stores a new reference. It prefers the user already held, then the factory cache, and
   * otherwise a banner with the class name, current time and unique ID.
   */
  public String toString() {
    StringBuffer res = new StringBuffer();
    res.append("Transient data:\n");
    /* check if transient databag */
    if (super.mTransientPrincipalDatabag != null) {
      res.append(super.mTransientPrincipalDatabag.toString());
    } else {
      res.append("No transient data set.\n");
    }
    /* persistent data */
    res.append("Persistent data:\n");
    IUser localUser = null;
    if (super.mReadonlyPrincipal != null) {
      localUser = (IUser) super.mReadonlyPrincipal.get();
    }
    if (localUser != null) {
      res.append(((Object) localUser).toString());
    } else {
      // Asks only the factory cache; when that gives null, the banner below is printed instead.
      IUser userFromCache =
        ((UserFactory) UMFactory.getUserFactory()).getReadonlyUserFromCache(
            super.mUniqueID);
      if (userFromCache != null) {
        res.append(((Object) userFromCache).toString());
      } else {
        res.append("***************************************************************************\n");
        res.append("* ");
        res.append(getClass().getName());
        res.append(" ");
        res.append(new Date().toString());
        res.append("\n");
        if (super.mUniqueID != null) {
          res.append("* UniqueID: ");
          res.append(super.mUniqueID + "\n");
        } else {
          res.append("* No UniqueID available because the principal databag is not bound \n");
          res.append("* or not populated by the factory.\n");
        }
        res.append("***************************************************************************\n");
      }
    }
    return res.toString();
  }

  public Iterator getUserAccountUniqueIDs() throws UMException {
    // Like getUserAccounts, this runs no attribute permission check before delegating.
    return getCachedUser(null, null, true).getUserAccountUniqueIDs();
  }
  
  
}
