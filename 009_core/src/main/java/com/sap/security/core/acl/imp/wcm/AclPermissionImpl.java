package com.sap.security.core.acl.imp.wcm;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Class AclPermissionImpl implements common code for ACL permissions.
 *
 * 
 */
public abstract class AclPermissionImpl implements IAclPermission {
    /**
     * The class is resolved lazily through classForName and cached in a static field the first
     * time an instance is created.
     */
    Location myLoc = Location.getLocation(aclPermissionImplClass == null ? (aclPermissionImplClass = classForName("com.sap.security.core.acl.imp.wcm.AclPermissionImpl")) : aclPermissionImplClass);
    /**
     * Sorting order for known permission names; any other name gets 0 from getSortIndex.
     */
    private static Hashtable s_sortIndices = new Hashtable(20);
    static Class aclPermissionImplClass;
    static Class iAclPermissionClass;

  static
  {
    s_sortIndices.put("fullcontrol",Integer.valueOf(0));
    s_sortIndices.put("readwrite",Integer.valueOf(1));
    s_sortIndices.put("read",Integer.valueOf(2));
    s_sortIndices.put("write",Integer.valueOf(3));
    s_sortIndices.put("delete",Integer.valueOf(4));
    // These indices overlap the ones above, so for example "readwrite" and "changeappr" both sort
    // at 1 and their relative order is not fixed.
    s_sortIndices.put("changeappr",Integer.valueOf(1));
    s_sortIndices.put("sub_unsubscribe",Integer.valueOf(2));
    s_sortIndices.put("sub_active",Integer.valueOf(3));
    s_sortIndices.put("sub_passive",Integer.valueOf(4));
    s_sortIndices.put("sub_folder",Integer.valueOf(5));
  }
  
  /**
   * Gets the description of this Permission object.
   *
   * @return a short description of the current permission.
   */
  public final String getDescription() throws AclPersistenceException {
    String mn = "getDescription()";

    // AclPersistenceException is rethrown; on any other exception the name is returned.
    try {
      // The bundle base name is the fully qualified name of IAclPermission, and the permission
      // name is the key; a missing bundle or key falls back to the name itself.
      return ResourceBundle.getBundle((iAclPermissionClass == null ? (iAclPermissionClass = classForName("com.sap.security.core.acl.imp.wcm.IAclPermission")) : iAclPermissionClass).getName()).getString(getName());
    } catch (AclPersistenceException ex) {
      throw ex;
    } catch (Exception ex) {
      myLoc.traceThrowableT(Severity.DEBUG, mn, "", ex);
      return getName();
    }
  }

  /**
   * Gets the description of this Permission object.
   *
   * @param locale the locale
   * @return a short description of the current permission.
   */
  public final String getDescription(Locale locale) throws AclPersistenceException {
    String mn = "getDescription(Locale locale)";
    
    // AclPersistenceException is rethrown; on any other exception the name is returned.
    try {
      // Same lookup as above, but for the given locale, using the normal ResourceBundle fallback
      // chain.
      return ResourceBundle.getBundle((iAclPermissionClass == null ? (iAclPermissionClass = classForName("com.sap.security.core.acl.imp.wcm.IAclPermission")) : iAclPermissionClass).getName(), locale).getString(getName());
    } catch (AclPersistenceException ex) {
        throw ex;
    } catch (Exception ex) {
      myLoc.traceThrowableT(Severity.DEBUG, mn, "", ex);
      return getName();
    }
  }
  
  /**
   * Gets the index (used for sorting) of the current permission. Smaller indices must be
   * placed first.
   *
   * <p>The sort indices for the known permission names are stored statically in this object,
   * for all other permissions the sort index is 0.</p>
   *
   * @return the sort index of this permission.
   */
  public final int getSortIndex() throws AclPersistenceException {
    // Unknown names and names mapped to 0 both yield 0, so they cannot be told apart from
    // "fullcontrol".
    Integer sortIndex = (Integer)s_sortIndices.get(getName());
    if (sortIndex == null)
      return 0;
    else
      return sortIndex.intValue();
  }

  /**
   * Adds a member permission to this composite permission.
   *
   * @param permission the permission to add
   * @return true (added), false (already a member)
   */
  public abstract boolean addMember(IAclPermission permission) throws AclPersistenceException, PermissionExistsException, PredefinedPermissionException, PermissionUsedException;

  /**
   * Gets the members of a composite permission.
   *
   * @return member permission objects of this permission
   */
  public abstract IAclPermissionList getMembers() throws AclPersistenceException;

  /**
   * Gets the name of the current permission.
   *
   * @return the name of the permission.
   */
  public abstract String getName() throws AclPersistenceException;

  /**
   * Checks whether the specified permission is contained in the current permission.
   *
   * @param permission the permission that should be checked.
   * @return true if the specified permission is contained in the current permission,
   * otherwise false.
   */
  public abstract boolean isContained(IAclPermission permission) throws AclPersistenceException;

  /**
   * Checks whether this permission is atomic, i.e. not a composite permission.
   *
   * @return true if this is an atomic permission, otherwise false.
   */
  public abstract boolean isAtomic() throws AclPersistenceException;


  /**
   * Checks whether the specified permission is a member of the current permission.
   *
   * @param member the permission to check.
   * @return true if the specified permission is a member of the current permission.
   */
  public abstract boolean isMember(IAclPermission member) throws AclPersistenceException;

  /**
   * Checks if this permission is a predefined permission or a custom permission
   * (ie defined explicitely by the application).
   *
   * @return true if this is predefined permission, otherwise false.
   */
  public abstract boolean isPredefined() throws AclPersistenceException;

  /**
   * Removes a member permission from this composite permission.
   *
   * @param permission the permission to remove.
   * @return true, false
   */
  public abstract boolean removeMember(IAclPermission permission) throws AclPersistenceException, PredefinedPermissionException, PermissionUsedException;
  
  /**
   * Turns a missing class into an Error, so callers need not handle a checked exception.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
