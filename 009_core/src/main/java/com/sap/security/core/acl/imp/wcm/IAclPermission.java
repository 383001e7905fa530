package com.sap.security.core.acl.imp.wcm;

import java.util.Locale;

/**
 * Implementations are compared by equals()/hashCode(), and their names act as keys for sort
 * indices and description lookups.
 */
public interface IAclPermission {

    /**
     * <p>Default permissions for the classes
     *    implementing ACE functionality. In future this
     *    structures can be changed, but they must
     *    include all these permissions.</p>
     */
    public static final String ACL_PERMISSION_FULL_CONTROL = "fullcontrol";
    /**
     * These strings are used as keys in AclPermissionImpl's sort table and as resource bundle
     * keys. Changing a value silently drops its sort index, which falls back to 0, and its
     * description, which falls back to the raw name.
     */
    public static final String ACL_PERMISSION_READ = "read";
    public static final String ACL_PERMISSION_WRITE = "write";
    public static final String ACL_PERMISSION_READWRITE = "readwrite";
    public static final String ACL_PERMISSION_DELETE = "delete";
    public static final String ACL_PERMISSION_SUBSCRIPTION_UNSUBSCRIBE = "sub_unsubscribe";
    public static final String ACL_PERMISSION_SUBSCRIPTION_ACTIVE = "sub_active";
    public static final String ACL_PERMISSION_SUBSCRIPTION_PASSIVE = "sub_passive";
    public static final String ACL_PERMISSION_SUBSCRIPTION_FOLDER = "sub_folder";
    public static final String ACL_PERMISSION_CHANGE_APPROVER = "changeappr";
    /**
     * Neither "deletecollab" nor "foldersettings" has an entry in the sort table, so both sort
     * with index 0, the same as full control.
     */
    public static final String ACL_PERMISSION_DELETE_COLLABORATION = "deletecollab";
    public static final String ACL_PERMISSION_FOLDERSETTINGS = "foldersettings";

    /**
     * <p>Method for checking whether the permission
     *    is atomic or not. For optimization of
     *    check operations (each check can contain thousands
     *    of permission checks).</p>
     */
    public boolean isAtomic() throws AclPersistenceException;

    /**
     * <p>Method for checking whether the permission
     *    is a member of the passed-in composed permission.
     *    For non-composed permissions this method has to
     *    return 'false'.</p>
     */
    public boolean isMember(IAclPermission permission) throws AclPersistenceException;

    /**
     * <p>Method for retrieving pointers to the list of
     *    permissions contained or included into the ovarall
     *    structure of permissions. For non-composed permissions
     *    this method has to return <tt>null</tt>.</p>
     */
    public IAclPermissionList getMembers() throws AclPersistenceException;

    /**
     * <p>Method for adding the permission as a
     *    member of the passed-in composed permission.
     *    For non-composed permissions this method has to
     *    raise an exception.</p>
     */
    public boolean addMember(IAclPermission permission)
            throws AclPersistenceException,PermissionExistsException,PredefinedPermissionException,PermissionUsedException;

    /**
     * <p>Method for removing the permission as a
     *    member of the passed-in composed permission.
     *    For non-composed permissions this method has to
     *    raise an exception.</p>
     */
    public boolean removeMember(IAclPermission permission)
            throws AclPersistenceException,PredefinedPermissionException,PermissionUsedException;

    /**
     * <p>Method for checking whether the permission
     *    is predefined and can not be changed or deleted,
     *    follows from the name of permissions of WCM
     *    implementation.</p>
     */
    public boolean isPredefined() throws AclPersistenceException;

    /**
     * <p>Method for checking whether the permission
     *    is a contained or included by passed-in permission
     *    into the ovarall structure of permission. Firstly,
     *    the method checks whether these permissions are
     *    equal, and if this is the case the method returns
     *    'true'. Secondly, the method takes <tt>getMembers()</tt>
     *    list and passes them to <tt>isContained(...)</tt>
     *    method. If the result is 'true' for any of elements -
     *    the <tt>true</tt> will be the result of the method,
     *    otherwise 'false' will be returned. The transitive
     *    closure is don't applied in permissions.</p>
     */
    public boolean isContained(IAclPermission permission) throws AclPersistenceException;

    /**
     * <p>Retrieval the permission name.
     *    The system validates whether the submitted
     *    name is one of values assigned to
     *    <tt>ACL_PERMISSION_...</tt> constants. In this
     *    case no database operations are performed and
     *    permissions are merely descriptors for the
     *    appropriate actions.</p>
     */
    public String getName() throws AclPersistenceException;

    /**
     * <p>This method retrieves the description of permission
     *    using the default Locale.</p>
     */
    public String getDescription() throws AclPersistenceException;

    /**
     * <p>This method retrieves the description of permission
     *    taking custom Locale object.</p>
     */
    public String getDescription(Locale locale) throws AclPersistenceException;

    /**
     * <p>This method retrieves the index in an infinte numeric
     *    hierarchy of permissions for sorting them. If index
     *    can not be found for some user-defined permission then
     *    the default index 0 will be returned.</p>
     */
    public int getSortIndex() throws AclPersistenceException;

    /**
     * <p>This metod is to check whther anyobject is equal to
     *    an ACE permission. It is redefined in further
     *    implementations.</p>
     */
    public boolean equals(Object obj);

    /**
     * <p>This method must implement the hashCode method
     *    taking into account the diffrent implementations
     *    of IAclPermission. It provides an implementation
     *    that is compatible with the <tt>equals()</tt>
     *    method defined above.
     */
    public int hashCode();

}
