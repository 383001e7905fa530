package com.sap.security.core.acl.imp;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.acl.IAcl;
import com.sap.security.api.acl.IAclManager;
import com.sap.security.api.acl.PermissionStatus;
import com.sap.security.api.srvUser.IServiceUserFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.acl.imp.wcm.AclException;
import com.sap.security.core.acl.imp.wcm.AclPersistenceException;
import com.sap.security.core.acl.imp.wcm.IAclPermission;
import com.sap.security.core.acl.imp.wcm.IAclPermissionList;
import com.sap.security.core.acl.imp.wcm.IAclPermissionListIterator;
import com.sap.security.core.acl.imp.wcm.ObjectType;
import com.sap.security.core.acl.imp.wcm.jdbc.JDBCAclManager;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.SecurityAudit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Access Control List Manager that manages permissions and the ACLs assigned to objects, backed by a WCM ACL manager.
 */
public class AclManager implements IAclManager, com.sap.security.api.IConfigurable {

  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/acl/imp/AclManager.java#2 $ from $DateTime: 2013/01/17 09:20:07 $ ($Change: 26971 $)";

  public static final IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

  private static final ObjectType LEAF_OBJECT_TYPE = new ObjectType("leaf");

  private com.sap.security.core.acl.imp.wcm.IAclManager wcmAclManager = null;

  private static Map serviceUserIDs = null;
  
  private boolean mTxSupport;

  /**
   * No-op; the manager is configured through init(String).
   */
  public synchronized void initialize(Properties properties) throws UMException {
    return;
  }
  
  /**
   * sets transaction support
   * @param txSupport new value
   */
  public void setTxSupport(boolean txSupport)
  {
    mTxSupport = txSupport;
  }

  /**
   * {@inheritDoc}
   */
  public void init(String applicationId) throws UMException {
    // Transaction hook support starts off on every init; a caller must call setTxSupport(true)
    // after init to turn it back on.
    mTxSupport = false;
    try {
      // A second init call keeps the existing backend and only logs a warning, so the first
      // applicationId stays in effect.
      if (wcmAclManager == null) {
        wcmAclManager = new JDBCAclManager(applicationId, "default");
        // Make sure the owner permission exists
        addPermission("owner", null);
        
        // The listener is registered only on the first successful init, so repeated init calls do
        // not add duplicate role listeners.
        UMFactory.getRoleFactory().registerListener(new ACLRoleListener(this), 2);
      }
      else {
        trace.warningT("init(String)", "ACL manager is already initialized!");
      }
    }
    catch (AclException exc) {
      trace.errorT("init(String)", exc);
      // The AclException is flattened into a message here, so callers get a UMException with no
      // cause attached.
      throw new UMException("AclManager couldn't be initialized because of " + exc.toString());
    }
  }

  /**
   * registers the service user (set unique ID) for this client
   * 
   * @param uniqueID unique ID of the service user for this client
   * @throws UMException if invalid service user ID passed
   */
  public static void registerServiceUser(String uniqueID) throws UMException {
    // Null IDs and IDs that the service user factory rejects both end at the throw below. The
    // method returns normally only after a successful registration.
    if (uniqueID != null) {
      IServiceUserFactory srvUserF = UMFactory.getServiceUserFactory();
      if (srvUserF.isServiceUser(uniqueID)) {
        // This is double-checked creation of the shared map. The lock is taken only while the map
        // is still null, and the inner check stops two threads that raced past the outer check
        // from both creating it. The map is a plain HashMap, so puts for different clients are not
        // serialised.
        if (serviceUserIDs == null) {
          // only lock if the service user IDs hash map is not yet initialized
          synchronized (AclManager.class) {
            if (serviceUserIDs == null) {
              // The client count is used only as the starting capacity; the map can still grow
              // past it.
              serviceUserIDs = new HashMap(InternalUMFactory.getClientNumber());
            }
          }
        }
        // There is one service user per client. Registering again for the same client replaces the
        // earlier ID.
        serviceUserIDs.put(InternalUMFactory.getClient(), uniqueID);
        trace.infoT("registerServiceUser(String)", "Registered service user: " + uniqueID);
        return;
      }
    }

    throw new UMException("Registration of service user failed: " + uniqueID);
  }

  /**
   * Returns the unique ID of the service user which has all ACL permissions for this client.
   * 
   * @return the unique ID of the service user
   */
  protected static String getServiceUserID() throws UMException {
    // This returns null both before any registration and when the current client has no registered
    // service user.
    return (serviceUserIDs != null) ? (String) serviceUserIDs.get(InternalUMFactory.getClient()) : null;
  }

  /**
   * Ask for the maximum length of object ids a user is allowed to use.
   * 
   * @return maximum length of object id
   */
  public int getMaxObjectIdLength() {
    try {
    // Every public method follows the same bracket. When mTxSupport is set, the
    // running-transaction hook is switched on at entry and always reset to false in finally. The
    // reset sets false rather than restoring an earlier value, so a nested call turns the hook off
    // before the outer call finishes; for example, isAllowed calling hasPermission, or
    // getPermissions calling getAllPermissions.
    if (mTxSupport) {
      InternalUMFactory.setHookInRunningTransaction(mTxSupport);
    }
    // This limit is a fixed value; it is not read from the backend.
    return 255;
    }
    finally {
      if (mTxSupport) {
          InternalUMFactory.setHookInRunningTransaction(false);
        }
    }
  }

  /**
   * Ask for the maximum length of permission names.
   * 
   * @return maximum length of permission names
   */
  public int getMaxPermissionNameLength() {
    try {
    if (mTxSupport) {
      InternalUMFactory.setHookInRunningTransaction(mTxSupport);
    }
      // This limit is a fixed value; it is not read from the backend.
      return 127;
    }
    finally {
      if (mTxSupport) {
          InternalUMFactory.setHookInRunningTransaction(false);
        }
    }
  }

  /**
   * Creates a new ACL without entries (except that for the caller the owner permission is granted).
   * 
   * @param caller caller trying to create the new ACL
   * @param objectId id of the object to which the ACL will be assigned
   * @return new IAcl or null if no ACL was created
   * @throws UMException
   */
  public IAcl createAcl(IPrincipal caller, String objectId) throws UMException {
    try {
    if (mTxSupport) {
      InternalUMFactory.setHookInRunningTransaction(mTxSupport);
    }
    String methodName = "createAcl(IPrincipal, String)";
    
    com.sap.security.core.acl.imp.wcm.IAcl wcmAcl;
    try {
      // Every ACL is created with the single "leaf" object type. getAllPermissions queries
      // supported permissions with the same type, so the two must stay in step.
      wcmAcl = wcmAclManager.createAcl(caller, objectId, LEAF_OBJECT_TYPE);

      if (wcmAcl == null) {
        // A null result means the backend created nothing. In that case no owner entry is added
        // and no audit record is written.
        return null;
      }

      Acl newAcl = new Acl(wcmAcl, wcmAclManager);

      // Assign the owner permission to the owner
      if (newAcl.createAclEntry(caller, caller, "owner", false) == null) {
        // If the owner grant fails, the failure is only traced. The ACL still exists and is
        // returned with no owner entry.
        trace.errorT(methodName, "Couldn't assign the owner permission to the owner!");
      }
      if (SecurityAudit.isLogged("ACL.CREATE")) {
        Map details = new HashMap();
        // The caller is dereferenced here, so a null caller fails at this point at the latest.
        details.put("owner", caller.getUniqueID());
        SecurityAudit.log("ACL.CREATE", objectId, details);
      }
      return newAcl;
    }
    catch (AclException exc) {
      trace.errorT(methodName, exc);
      throw new UMException(exc.toString());
    }
    }
    finally {
      if (mTxSupport) {
          InternalUMFactory.setHookInRunningTransaction(false);
        }
    }
  }

  /**
   * Loads an ACL by its identifier.
   * 
   * @param objectId string that uniquely identifies the object to which the ACL is assigned.
   * @return IAcl or null no ACL exists with the objectId
   * @throws UMException
   */
  public IAcl getAcl(String objectId) throws UMException {
    try {
    if (mTxSupport) {
      InternalUMFactory.setHookInRunningTransaction(mTxSupport);
    }
    try {
      com.sap.security.core.acl.imp.wcm.IAcl wcmAcl = wcmAclManager.getAcl(objectId);
      if (wcmAcl != null) {
        return new Acl(wcmAcl, wcmAclManager);
      }
      else {
        return null;
      }
    }
    catch (AclPersistenceException ape) {
      trace.errorT("getAcl(String)", ape);
      throw new UMException(ape.toString());
    }
    }
    finally {
      if (mTxSupport) {
          InternalUMFactory.setHookInRunningTransaction(false);
        }
    }
  }

  /**
   * Loads ACLs by their identifiers.
   * 
   * @param objectIds array of strings that uniquely identifies the objects to which ACLs are assigned.
   * @return array of IAcl (same order like objectIds array; null if no corresponding ACL found)
   * @throws UMException
   * 
   */
  public IAcl[] getAcls(String[] objectIds) throws UMException {
    try {
    if (mTxSupport) {
      InternalUMFactory.setHookInRunningTransaction(mTxSupport);
    }
    try {
      com.sap.security.core.acl.imp.wcm.IAcl[] wcmAcls = wcmAclManager.getAcls(objectIds);
      // The result array has the same length as the backend result, and a missing ACL stays null
      // at its index.
      IAcl[] sapallAcls = new Acl[wcmAcls.length];
      for (int i = 0; i < wcmAcls.length; i++) {
        if (wcmAcls[i] == null) {
          sapallAcls[i] = null;
        }
        else {
          sapallAcls[i] = new Acl(wcmAcls[i], wcmAclManager);
        }
      }
      return sapallAcls;

    }
    catch (AclPersistenceException ape) {
      trace.errorT("getAcls(String[])", ape);
      throw new UMException(ape.toString());
    }
    }
    finally {
      if (mTxSupport) {
          InternalUMFactory.setHookInRunningTransaction(false);
        }
    }
  }

  /**
   * Delete an ACL.
   * 
   * 
   * @param caller
   *          calling principal
   * @param objectId
   *          string that uniquely identifies the object to which the ACL is assigned.
   * @return true if ACL has been deleted and false otherwise
   * @throws UMException
   */
  public boolean removeAcl(IPrincipal caller, String objectId) throws UMException {
    try {
    if (mTxSupport) {
      InternalUMFactory.setHookInRunningTransaction(mTxSupport);
    }
    String methodName = "removeAcl(IPrincipal, String)";
    
    try {
      // An audit record is written only when the backend reports an actual deletion.
      boolean mu = wcmAclManager.removeAcl(caller, objectId);
      if (mu) {
        if (SecurityAudit.isLogged("ACL.DELETE")) {
          SecurityAudit.log("ACL.DELETE", objectId, null);
        }
      }
      return mu;
    }
    catch (AclException exc) {
      trace.errorT(methodName, exc);
      throw new UMException(exc.toString());
    }
    }
    finally {
      if (mTxSupport) {
          InternalUMFactory.setHookInRunningTransaction(false);
        }
    }
  }

  /**
   * Delete an ACL.
   * 
   * 
   * @param caller
   *          calling principal
   * @param acl
   *          ACL to be deleted
   * @return true if ACL has been deleted and false otherwise
   * @throws UMException
   */
  public boolean removeAcl(IPrincipal caller, IAcl acl) throws UMException {
    try {
    if (mTxSupport) {
      InternalUMFactory.setHookInRunningTransaction(mTxSupport);
    }
    String methodName = "removeAcl(IPrincipal, IAcl)";
    
    try {
      // Only the object ID of the given ACL is used, so a null acl throws a NullPointerException
      // before the backend is called.
      boolean mu = wcmAclManager.removeAcl(caller, acl.getObjectId());
      if (mu) {
        if (SecurityAudit.isLogged("ACL.DELETE")) {
          SecurityAudit.log("ACL.DELETE", acl.getObjectId(), null);
        }
      }
      return mu;
    }
    catch (AclException exc) {
      trace.errorT(methodName, exc);
      throw new UMException(exc.toString());
    }
    }
    finally {
      if (mTxSupport) {
          InternalUMFactory.setHookInRunningTransaction(false);
        }
    }
  }

  /**
   * Delete several ACLs.
   * 
   * 
   * @param caller
   *          calling principal
   * @param objectIds
   *          array of strings that uniquely identifies the objects to which ACLs are assigned.
   * @return true if all ACLs have been deleted, false if at least one ACL couldn't be deleted.
   * @throws UMException
   */
  public boolean removeAcls(IPrincipal caller, String[] objectIds) throws UMException {
    try {
    if (mTxSupport) {
      InternalUMFactory.setHookInRunningTransaction(mTxSupport);
    }
    String methodName = "removeAcls(IPrincipal, String[])";
    
    try {
      boolean status = true;
      // The loop does not stop at a failed removal; the remaining IDs are still tried. A backend
      // exception aborts the loop, but earlier deletions stay in effect, and so do their audit
      // records.
      for (int i = 0; i < objectIds.length; i++) {
        if (!wcmAclManager.removeAcl(caller, objectIds[i])) {
          status = false;
        }
        else {
          if (SecurityAudit.isLogged("ACL.DELETE")) {
            SecurityAudit.log("ACL.DELETE", objectIds[i], null);
          }
        }
      }
      return status;
    }
    catch (AclException exc) {
      trace.errorT(methodName, exc);
      throw new UMException(exc.toString());
    }
    }
    finally {
      if (mTxSupport) {
          InternalUMFactory.setHookInRunningTransaction(false);
        }
    }
  }

  /**
   * Check if a permission is granted on an object to an identity.
   * 
   * @param objectId
   * @param principal
   * @param permission
   * @return true if permission has been granted on the object.
   * @throws UMException
   */
  public boolean hasPermission(String objectId, IPrincipal principal, String permission) throws UMException {
    try {
    if (mTxSupport) {
      InternalUMFactory.setHookInRunningTransaction(mTxSupport);
    }
    String methodName = "hasPermission(String, IPrincipal, String)";
    
    try {
      // Check parameter
      if (principal == null) {
        String message = "Invalid parameter - principal is 'null'!";
        trace.warningT(methodName, message);
        throw new UMException(message);
      }

      // An unknown permission name is reported as an error instead of returning false.
      IAclPermission aclPermission = wcmAclManager.getPermission(permission);
      if (aclPermission == null) {
        String message = "Invalid parameter - permission doesn't exist: " + permission;
        trace.warningT(methodName, message);
        throw new UMException(message);
      }

      // any check that returns always true must come after
      // any argument check that throws an exception !!!

      if (serviceUserIDs != null && serviceUserIDs.size() > 0 
              && principal.getUniqueID().equals((String)serviceUserIDs.get(InternalUMFactory.getClient()))) {

        // the registered service user of this client has all ACL permissions
        trace.infoT(methodName, "Principal is the registered service user -> has all ACL permissions");
        return true;
      }
      
      // This bypass needs all three conditions: the principal is a user, the factory reports it as
      // a service user, and its unique name matches. It applies to every object, whether an ACL
      // exists or not.
      if (principal instanceof IUser && UMFactory.getServiceUserFactory().isServiceUser((IUser)principal) 
              && "pcd_service".equals(((IUser)principal).getUniqueName())) {
        // the pcd_service user has all ACL permissions regardless of the client
        trace.infoT(methodName, "pcd_service user has all ACL permissions");
        return true;
      }
      
      // get assigned ACL
      com.sap.security.core.acl.imp.wcm.IAcl wcmAcl = wcmAclManager.getAcl(objectId);
      // A missing ACL is treated as no grant. Access can then come only from the
      // AclManagerPermission fallback below.
      if (wcmAcl == null || wcmAcl.checkPermission(principal, aclPermission) == false) {
        // no ACL or no permission found -> check for AclManagerPermission
        if (principal instanceof IUser) {
          IUser user = (IUser)principal;
          // A user who holds the global AclManagerPermission for this permission name passes on
          // any object, ACL or not. Principals that are not users cannot take this path.
          if (user.hasPermission(new AclManagerPermission(permission)) == true) {
            if (trace.beDebug()) {
              trace.debugT(methodName, principal.getDisplayName() + " has AclManagerPermission " + permission
                  + " on object " + objectId);
            }
           return true;
          }
        }
        if (trace.beDebug()) {
          trace.debugT(methodName, principal.getDisplayName() + " doesn't have permission " + permission
              + " on object " + objectId);
        }
        return false;
      }
      else {
        if (trace.beDebug()) {
          trace.debugT(methodName,
                  principal.getDisplayName() + " has permission " + permission + " on object " + objectId);
        }
        return true;
      }

    }
    catch (AclPersistenceException ape) {
      trace.errorT(methodName, ape);
      throw new UMException(ape);
    }
    }
    finally {
      if (mTxSupport) {
          InternalUMFactory.setHookInRunningTransaction(false);
        }
    }
  }

  /**
   * Check if a permission is granted on an object to an identity and register it to the SecurityAuditLogger.
   * 
   * @param objectId
   * @param principal
   * @param permission
   * @return true if permission has been granted on the object.
   * @throws UMException
   */
  public boolean isAllowed(String objectId, IPrincipal principal, String permission) throws UMException {
    try {
    if (mTxSupport) {
      InternalUMFactory.setHookInRunningTransaction(mTxSupport);
    }
    boolean result;
    // Null-principal and unknown-permission errors propagate from hasPermission before any audit
    // record is written.
    result = hasPermission(objectId, principal, permission);

    if (result) {
      if (SecurityAudit.isLogged("ACCESS.OK")) {
        Map details = new HashMap();
        // A service-user or pcd_service bypass is also audited as ACCESS.OK, because the audit
        // sees only the boolean result.
        details.put("Principal", principal.getUniqueID());
        details.put("Permission", permission);
        SecurityAudit.log("ACCESS.OK", objectId, details);
      }
    }
    else {
      if (SecurityAudit.isLogged("ACCESS.ERROR")) {
        Map details = new HashMap();
        details.put("Principal", principal.getUniqueID());
        details.put("Permission", permission);
        SecurityAudit.log("ACCESS.ERROR", objectId, details);
      }
    }

    return result;
    }
    finally {
      if (mTxSupport) {
          InternalUMFactory.setHookInRunningTransaction(false);
        }
    }
  }

  /**
   * Check if a permission is granted on all of the objects to an identity. This means: either the user has the
   * AclManagerPermission for the given permission or has the permission on all objects.
   * 
   * @param objectIds
   *          the IDs of the actual objects
   * @param principal
   *          principal to perform check of permission under
   * @param permission
   *          name of permission to check
   * @return true if principal has permission on all objects, else false. Objects without an ACL count as not
   *          permitted.
   * @throws UMException
   */
  public boolean isAllowed(String[] objectIds, IPrincipal principal, String permission) throws UMException {
    try {
    if (mTxSupport) {
      InternalUMFactory.setHookInRunningTransaction(mTxSupport);
    }
    String methodName = "isAllowed(String[], IPrincipal, String)";
    
    boolean allowed = true;

    try {
      // Check parameter
      if (principal == null) {
        String message = "Invalid parameter - principal is 'null'!";
        trace.warningT(methodName, message);
        throw new UMException(message);
      }

      IAclPermission aclPermission = wcmAclManager.getPermission(permission);
      if (aclPermission == null) {
        String message = "Invalid parameter - permission doesn't exist: " + permission;
        trace.warningT(methodName, message);
        throw new UMException(message);
      }

      // The joined IDs form the audit object name; for example, {"a","b"} becomes "a, b". This
      // list is built even when no audit is written.
      StringBuffer ids = new StringBuffer();
      for (int i = 0; i < objectIds.length; i++) {
        if (i != 0) {
          ids.append(", ");
        }
        ids.append(objectIds[i]);
      }

      // This method has only the pcd_service bypass. It does not check the registered service user
      // of the client, unlike hasPermission.
      if (principal instanceof IUser && UMFactory.getServiceUserFactory().isServiceUser((IUser)principal)
              && "pcd_service".equals(((IUser)principal).getUniqueName())) {
        // the pcd_service user has all ACL permissions regardless of the client
        trace.infoT(methodName, "pcd_service user has all ACL permissions");
        return true;
      }
      
      // get assigned ACL
      com.sap.security.core.acl.imp.wcm.IAcl[] wcmAcls = wcmAclManager.getAcls(objectIds);
      // check permission on every ACL
      IAclPermission wcmPermission = wcmAclManager.getPermission(permission);
      // An empty objectIds array leaves allowed true, so the call returns true. The first missing
      // ACL or denied object stops the check.
      for (int i = 0; i < wcmAcls.length; i++) {
        if (wcmAcls[i] == null || wcmAcls[i].checkPermission(principal, wcmPermission) == false) {
          allowed = false;
          break;
        }
      }

      if (allowed) {
        if (SecurityAudit.isLogged("ACCESS.OK")) {
          Map details = new HashMap();
          details.put("Principal", principal.getUniqueID());
          details.put("Permission", permission);
          SecurityAudit.log("ACCESS.OK", ids.toString(), details);
        }
        // When access comes from the ACLs, ACCESS.OK is written once for the whole joined ID list,
        // not once per object.
        return true;
      }
      else {
        // no ACL or no permission found -> check for AclManagerPermission
        if (principal instanceof IUser) {
          IUser user = (IUser)principal;
          if (user.hasPermission(new AclManagerPermission(permission)) == true) {
            if (SecurityAudit.isLogged("ACCESS.OK")) {
              Map details = new HashMap();
              details.put("Principal", principal.getUniqueID());
              details.put("Permission", permission);
              SecurityAudit.log("ACCESS.OK", ids.toString(), details);
            }
            return true;
          }
        }

        if (SecurityAudit.isLogged("ACCESS.ERROR")) {
          Map details = new HashMap();
          details.put("Principal", principal.getUniqueID());
          details.put("Permission", permission);
          SecurityAudit.log("ACCESS.ERROR", ids.toString(), details);
        }
        return false;
      }
    }
    catch (AclPersistenceException ape) {
      trace.errorT(methodName, ape);
      throw new UMException(ape);
    }
    }
    finally {
      if (mTxSupport) {
        InternalUMFactory.setHookInRunningTransaction(false);
      }
    }

  }

  /**
   * Adds a new permission to the set of possible permissions.
   * 
   * @param permission
   *          name of permission to add
   * @param members
   *          list of permissions (names) that will be sub permissions of the added one.
   * @return true if the permission has been added and false if the permission already exists or couldn't be
   *          created.
   * @throws UMException
   */
  public boolean addPermission(String permission, List members) throws UMException {
    try {
    if (mTxSupport) {
      InternalUMFactory.setHookInRunningTransaction(mTxSupport);
    }
    String methodName = "addPermission()";

    try {
      // An existing name returns false, which is what lets init repeat its "owner" registration.
      if (wcmAclManager.getPermission(permission) != null) {
        trace.infoT(methodName, "Permission: " + permission + " already exists!");
        return false;
      }

      IAclPermission newPermission = wcmAclManager.createPermissionAndAddSupportedPermission(permission);
      if (newPermission == null) {
        trace.infoT(methodName, "Permission " + permission + " couldn't be added!");
        return false;
      }
      else {
        if (trace.beDebug()) {
          trace.debugT(methodName, "Permission " + permission + " created.");
        }
      }

      // add members if necessary
      if (members != null) {
        for (int i = 0; i < members.size(); i++) {
          IAclPermission memberPerm = wcmAclManager.getPermission((String)members.get(i));
          // A member name that cannot be resolved is skipped with a warning. The new permission is
          // kept, and the method still returns true.
          if (memberPerm == null) {
            trace.warningT(methodName, "Couldn't add member " + (String)members.get(i) + " to permission "
                + permission);
          }
          else {
            newPermission.addMember(memberPerm);
            if (trace.beDebug()) {
              trace.debugT(methodName, "Member " + (String)members.get(i) + " added to permission " + permission);
            }
          }
        }
      }
      // force refresh of permissionCache
      ((JDBCAclManager)wcmAclManager).clearPermissionCache();
      return true;
    }
    catch (AclException exc) {
      String msg = "Couldn't add permission " + permission;
      trace.infoT(methodName, msg + "; " + exc.toString());
      // Unlike most methods here, this keeps the cause exception.
      throw new UMException(exc, msg);
    }
    }
    finally {
      if (mTxSupport) {
          InternalUMFactory.setHookInRunningTransaction(false);
        }
    }
  }

  /**
   * Adds a permission as member to an existing permission.
   * 
   * @param permission
   *          name of permission to which a new sub permission will be added.
   * @param member
   *          name of permission that will be a new sub permission of the permission
   * @return true if the new member has been added
   * @throws UMException
   */
  public boolean addPermissionMember(String permission, String member) throws UMException {
    try {
    if (mTxSupport) {
      InternalUMFactory.setHookInRunningTransaction(mTxSupport);
    }
    String methodName = "addPermissionMember(...)";
    
    // check permission
    try {
      IAclPermission perm = null;
      if ((perm = wcmAclManager.getPermission(permission)) == null) {
        trace.infoT(methodName, "Permission: " + permission + " doesn't exists!");
        return false;
      }
      // get member permission
      IAclPermission memberPerm = wcmAclManager.getPermission(member);
      if (memberPerm == null) {
        trace.warningT(methodName, "Member permission " + member + " doesn't exist!");
        return false;
      }
      // add member
      if (perm.isMember(memberPerm)) {
        trace.infoT(methodName, member + " is already a member of permission " + permission);
      }
      else {
        perm.addMember(memberPerm);
        if (trace.beDebug()) {
          trace.debugT(methodName, "Member " + member + " added to permission " + permission);
        }
        // force refresh of permissionCache
        ((JDBCAclManager)wcmAclManager).clearPermissionCache();
      }
      return true;
    }
    catch (AclException exc) {
      trace.errorT(methodName, exc);
      throw new UMException("Couldn't add permission member " + member + " because of " + exc.toString());
    }
    }
    finally {
      if (mTxSupport) {
          InternalUMFactory.setHookInRunningTransaction(false);
        }
    }
  }

  /**
   * Removes a permission from the set of possible permission.
   * 
   * @param permission
   *          (full qualified) name of the permission to be removed
   * @return false if permission does not exist or couldn't be removed, true otherwise.
   * @throws UMException
   */
  public boolean removePermission(String permission) throws UMException {
    try {
    if (mTxSupport) {
      InternalUMFactory.setHookInRunningTransaction(mTxSupport);
    }
    String methodName = "removePermission(String)";
    
    try {
      // Get permission
      IAclPermission perm = wcmAclManager.getPermission(permission);
      if (perm == null) {
        trace.infoT(methodName, "Permission " + permission + " not found!");
        return false;
      }

      // remove the permission
      if (wcmAclManager.removePermission(perm)) {
        if (trace.beDebug()) {
          trace.debugT(methodName, "Permission " + permission + " removed!");
        }
      }
      else {
        trace.infoT(methodName, "Permission" + permission + " couldn't be removed!");
        return false;
      }
      // force refresh of permissionCache
      ((JDBCAclManager)wcmAclManager).clearPermissionCache();
      return true;
    }
    catch (AclException exc) {
      // The exception is not traced here; only the cause is carried on.
      throw new UMException(exc, "Couldn't remove permission " + permission);
    }
    }
    finally {
      if (mTxSupport) {
          InternalUMFactory.setHookInRunningTransaction(false);
        }
    }
  }

  /**
   * Get a list of all permissions that have specified "objectType" as the prefix of the name.
   *
   * @param objectType
   *          (non-null) object type name. If the empty string ("") is passed all global
   *          permissions are returned (names without a '.')
   * @return list of strings with the names of the permissions.
   * @throws UMException
   */
  public List getPermissions(String objectType) throws UMException {
    try {
    if (mTxSupport) {
      InternalUMFactory.setHookInRunningTransaction(mTxSupport);
    }
    String methodName = "getPermissions(String)";
    
    // Check parameter:
    if (objectType == null) {
      throw new IllegalArgumentException("objectType must not be null!");
    }

    // From all scope permissions extract only those of the queried type
    List allPerm = getAllPermissions();
    // An empty type selects global permissions, meaning names without a '.'.
    boolean globalPermissions = (objectType.length() == 0);
    int separatorIdx;
    // The list is filtered in place from the end, so removing an entry does not shift entries that
    // are still to be checked.
    for (int i = allPerm.size() - 1; i >= 0; i--) {
      separatorIdx = ((String)allPerm.get(i)).indexOf('.');
      if (globalPermissions) {
        if (separatorIdx != -1) {
          allPerm.remove(i);
        }
      }
      else if (separatorIdx < 0 || !objectType.equals(((String)allPerm.get(i)).substring(0, separatorIdx))) {
        allPerm.remove(i);
      }
    }
    
    String message;
    if (globalPermissions) {
        message = "Got all global permissions.";
    }
    else {
        message = "Got all permissions for object type: " + objectType;
    }
    
    trace.infoT(methodName, message);
    return allPerm;
    }
    finally {
      if (mTxSupport) {
          InternalUMFactory.setHookInRunningTransaction(false);
        }
    }
  }

  /**
   * Returns the fully qualified names of all defined permissions.
   * 
   * @return list of strings with the (fully qualified) name of all permissions.
   * @throws UMException
   * 
   */
  public List getAllPermissions() throws UMException {
    try {
      if (mTxSupport) {
        InternalUMFactory.setHookInRunningTransaction(mTxSupport);
      }
      String methodName = "getAllPermissions()";

    try {
      // Get a list of all supported permissions
      IAclPermissionList allPermList = wcmAclManager.getSupportedPermissions(LEAF_OBJECT_TYPE);
      int size = allPermList.size();
      List allPerm = new ArrayList(size);
      IAclPermissionListIterator permissions = allPermList.iterator();
      // The loop runs for the size reported up front, not over hasNext, so the iterator must yield
      // exactly that many entries.
      for (int i = 0; i < size; i++) {
        allPerm.add(permissions.next().getName());
      }

      trace.infoT(methodName, "Got all permissions");
      return allPerm;
    }
    catch (AclException exc) {
      trace.errorT(methodName, "Couldn't get all permissions", exc);
      throw new UMException("Couldn't get all permissions because of " + exc.toString());
    }
    }
    finally {
      if (mTxSupport) {
          InternalUMFactory.setHookInRunningTransaction(false);
        }
    }
  }
  
  /**
   * Get the status of a permission
   * 
   * @param objectId
   * @param principal
   * @param permission
   * @return permission status
   */
  public PermissionStatus getPermissionStatus(String objectId, IPrincipal principal, String permission) throws UMException {
        try {
      if (mTxSupport) {
          InternalUMFactory.setHookInRunningTransaction(mTxSupport);
        }
      IAcl acl = getAcl(objectId);
      if (acl == null) {
          return PermissionStatus.IS_UNDEFINED;
      }
      
      // This asks the ACL alone. The service-user bypasses and the AclManagerPermission fallback
      // of hasPermission do not apply here.
      if (acl.isOwner(principal) || acl.isAllowed(principal, permission)) {
          return PermissionStatus.IS_ALLOWED;
      }
      
      return PermissionStatus.IS_DENIED;
        }
        finally {
          if (mTxSupport) {
              InternalUMFactory.setHookInRunningTransaction(false);
            }
        }
  }

  /**
   * Delete all pointers to a principal.
   * 
   * @param principal
   *          principal for which entries are deleted
   * @throws UMException
   */
  public void deletePrincipal(IPrincipal principal) throws UMException {
    try {
      if (mTxSupport) {
        InternalUMFactory.setHookInRunningTransaction(mTxSupport);
      }

      if (principal == null) {
        // A null principal is rejected with a UMException instead of being passed on to the ID
        // overload.
        throw new UMException("principal is NULL!");
      }

      deletePrincipal(principal.getUniqueID());
    }
    finally {
      if (mTxSupport) {
        InternalUMFactory.setHookInRunningTransaction(false);
      }
    }
  }

  /**
   * Delete all pointers to a principal.
   * 
   * @param principalID
   *          principal ID (String) for which entries are deleted
   * @throws UMException
   */
  public void deletePrincipal(String principalID) throws UMException {
    try {
      if (mTxSupport) {
        InternalUMFactory.setHookInRunningTransaction(mTxSupport);
      }
      try {
        wcmAclManager.deletePrincipal(principalID);
      }
      catch (AclPersistenceException ape) {
        trace.errorT("deletePrincipal(String)", ape);
        throw new UMException(ape.toString());
      }
    }
    finally {
      if (mTxSupport) {
        InternalUMFactory.setHookInRunningTransaction(false);
      }
    }
  }

  /**
   * Get a list of all IAcl handles
   * 
   * @throws UMException
   */
  public List getAllAcls() throws UMException {
    try {
      if (mTxSupport) {
        InternalUMFactory.setHookInRunningTransaction(mTxSupport);
      }
      return wcmAclManager.getAllAcls();
    }
    catch (AclPersistenceException ape) {
      trace.errorT("getAllAcls()", ape);
      throw new UMException(ape.toString());
    }
    finally {
      if (mTxSupport) {
          InternalUMFactory.setHookInRunningTransaction(false);
        }
    }
  }

  /**
   * Search IAcl handles by the given id
   * 
   * @param id
   *          id to search for
   * @throws UMException
   */
  public List searchAcls(String id) throws UMException {
    try {
      if (mTxSupport) {
        InternalUMFactory.setHookInRunningTransaction(mTxSupport);
      }
      return wcmAclManager.searchAcls(id);
    }
    catch (AclPersistenceException ape) {
      trace.errorT("searchAcls(String id)", ape);
      throw new UMException(ape.toString());
    }
    finally {
      if (mTxSupport) {
          InternalUMFactory.setHookInRunningTransaction(false);
        }
    }
  }

  /**
   * Removes a permission as member from an existing permission.
   * 
   * @param permission
   *          name of permission of which a member is wanted to be deleted
   * @param member
   *          name of permission that will be deleted as a member
   * @return true if the member could be removed
   * @throws UMException
   *           to indicate a permission doesn't exist
   */
  public boolean removePermissionMember(String permission, String member) throws UMException {
    try {
    if (mTxSupport) {
      InternalUMFactory.setHookInRunningTransaction(mTxSupport);
    }
    String methodName = "removePermissionMember(String permission, String member)";
    // check parent permission
    IAclPermission parent = wcmAclManager.getPermission(permission);
    if (parent == null) {
      String message = "Invalid parameter - permission doesn't exist: " + permission;
      trace.warningT(methodName, message);
      throw new UMException(message);
    }
    // check child permission passed as member
    IAclPermission child = wcmAclManager.getPermission(member);
    if (child == null) {
      String message = "Invalid parameter - permission doesn't exist: " + member;
      trace.warningT(methodName, message);
      throw new UMException(message);
    }
    // Unlike addPermissionMember, this does not clear the permission cache. A missing parent or
    // member throws instead of returning false.
    return parent.removeMember(child);
    }
    finally {
      if (mTxSupport) {
          InternalUMFactory.setHookInRunningTransaction(false);
        }
    }
  }

  /**
   * Get the members of a permission.
   * 
   * @param permission
   *          name of permission
   * @throws UMException
   *           to indicate a permission doesn't exist
   */
  public List getPermissionMembers(String permission) throws UMException {
    try {
    if (mTxSupport) {
      InternalUMFactory.setHookInRunningTransaction(mTxSupport);
    }
    String methodName = "getPermissionMembers(String permission)";
    // check parent permission
    IAclPermission parent = wcmAclManager.getPermission(permission);
    if (parent == null) {
      String message = "Invalid parameter - permission doesn't exist: " + permission;
      trace.warningT(methodName, message);
      throw new UMException(message);
    }

    // get the members, save them in an array list and return it
    IAclPermissionList wcmList = parent.getMembers();
    IAclPermissionListIterator wcmIt = wcmList.iterator();
    ArrayList members = new ArrayList(wcmList.size());
    while (wcmIt.hasNext()) {
      members.add(wcmIt.next().getName());
    }
    return members;
    }
    finally {
      if (mTxSupport) {
          InternalUMFactory.setHookInRunningTransaction(false);
        }
    }
  }

  /**
   * Registers objectName as the name of the ACL object with the SecurityAudit. Nothing is done if objectID is null or
   * objectName is null or empty.
   * 
   * @param objectID
   *          the ID of the ACL object
   * @param objectName
   *          the name of the ACL object, can be null.
   * @param comment
   *          not used.
   */
  public void logAclInfo(String objectID, String objectName, String comment) {
      try {
      if (mTxSupport) {
        InternalUMFactory.setHookInRunningTransaction(mTxSupport);
      }
    if (objectID != null) {
      // A null or empty name is ignored, so an existing registered name for this object is kept.
      if (objectName != null && objectName.length() > 0) {
        // use objectName for logging
          SecurityAudit.setObjectName(objectID, objectName);
      } 
    }
      }
      finally {
        if (mTxSupport) {
            InternalUMFactory.setHookInRunningTransaction(false);
          }
      }
  }
}
