/*
 * Creates, looks up and deletes permissions kept as user management principals through UMFactory's
 * principal factory. Each principal is wrapped in the private StoredPermission, which reads the
 * principal's attributes on every call instead of copying them. A UMException from the principal
 * layer is rethrown as PermissionException, and a missing principal as NoSuchPermissionException.
 * StoredPermission can also build a java.security.Permission from the stored class name, name and
 * joined values through PermissionData.
 */
package com.sap.security.core.role.imp;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.NoSuchPrincipalException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.role.IPermission;
import com.sap.security.core.role.IPermissionFactory;
import com.sap.security.core.role.NoSuchPermissionException;
import com.sap.security.core.role.PermissionData;
import com.sap.security.core.role.PermissionException;

/**
 * Keeps permissions as principals of type {@link #PERMISSION_TYPE} ("PERM") with the
 * attributes "classname", "name" and "value" (one value per action string) in the user
 * management namespace. A new permission is committed at once.
 */
public class PermissionFactory implements IPermissionFactory {

    /**
     * StoredPermission reads all three attributes back from this same namespace, so changing it
     * would leave permissions that are already stored unreadable.
     */
    static final String NS = IPrincipal.DEFAULT_NAMESPACE;
    static final String ATTR_CLASS = "classname";
    static final String ATTR_NAME = "name";
    static final String ATTR_VALUE = "value";

    public PermissionFactory() {
    }

    public IPermission newPermission(String className, String name, String value) throws PermissionException {
        // A null action becomes an empty value array, not a one-element array holding null, so
        // getValue later returns null for it.
        return newPermission(className, name, value == null ? new String[0] : new String[] { value });
    }

    public IPermission newPermission(String className, String name, String[] values) throws PermissionException {
        // The class name is the only required input; a null name or null values are stored as
        // empty attributes.
        if (className == null) throw new PermissionException("Permission class missing");
        try {
            IPrincipalMaint p = UMFactory.getPrincipalFactory().newPrincipal(PERMISSION_TYPE);
            p.setAttribute(NS, ATTR_CLASS, new String[] { className });
            p.setAttribute(NS, ATTR_NAME, name == null ? new String[0] : new String[] { name });
            p.setAttribute(NS, ATTR_VALUE, values == null ? new String[0] : values);
            // The principal is committed before it is wrapped; if the commit fails, the caller
            // gets a PermissionException and no permission object.
            p.commit();
            return new StoredPermission(p);
        } catch (UMException e) {
            throw new PermissionException("Could not create permission " + className + "(" + name + ")", e);
        }
    }

    public IPermission getPermission(String uniqueID) throws NoSuchPermissionException, PermissionException {
        try {
            IPrincipal p = UMFactory.getPrincipalFactory().getPrincipal(uniqueID);
            // A null result and NoSuchPrincipalException both end as NoSuchPermissionException;
            // every other UMException becomes a plain PermissionException.
            if (p == null) throw new NoSuchPermissionException(uniqueID);
            return new StoredPermission(p);
        } catch (NoSuchPrincipalException e) {
            throw new NoSuchPermissionException(uniqueID);
        } catch (UMException e) {
            throw new PermissionException(e);
        }
    }

    /**
     * IDs are loaded one by one in array order; the first unknown or failing ID throws, and no
     * partial iterator is returned. A null array gives an empty iterator, and a repeated ID gives
     * repeated entries.
     */
    public Iterator getPermissions(String[] uniqueIDs) throws NoSuchPermissionException, PermissionException {
        List list = new ArrayList();
        if (uniqueIDs != null) {
            for (int i = 0; i < uniqueIDs.length; i++) {
                list.add(getPermission(uniqueIDs[i]));
            }
        }
        return list.iterator();
    }

    public void deletePermission(String uniqueID) throws PermissionException {
        try {
            UMFactory.getPrincipalFactory().deletePrincipal(uniqueID);
        } catch (UMException e) {
            throw new PermissionException(e);
        }
    }

    /**
     * Deletions run in array order and stop at the first failure, so earlier IDs stay deleted and
     * later ones are left in place.
     */
    public void deletePermissions(String[] uniqueIDs) throws PermissionException {
        if (uniqueIDs == null) return;
        for (int i = 0; i < uniqueIDs.length; i++) {
            deletePermission(uniqueIDs[i]);
        }
    }

    /** A permission read from its principal. */
    private static final class StoredPermission implements IPermission {
        /**
         * The wrapper holds the principal itself, so every getter sees its current attribute
         * values.
         */
        private final IPrincipal principal;

        StoredPermission(IPrincipal principal) {
            this.principal = principal;
        }

        private String first(String attr) {
            String[] v = principal.getAttribute(NS, attr);
            // Gives null both when the attribute is missing and when it has no values.
            return (v == null || v.length == 0) ? null : v[0];
        }

        public String getClassName() {
            return first(ATTR_CLASS);
        }

        public String getName() {
            return first(ATTR_NAME);
        }

        /** @return the values joined by "," (the form of a permission's action string) */
        public String getValue() {
            // For example, values {"read", "write"} give "read,write", a single value is returned
            // unchanged, and no values give null.
            String[] v = getValues();
            if (v.length == 0) return null;
            StringBuffer sb = new StringBuffer(v[0]);
            for (int i = 1; i < v.length; i++) sb.append(',').append(v[i]);
            return sb.toString();
        }

        public String[] getValues() {
            String[] v = principal.getAttribute(NS, ATTR_VALUE);
            // A missing attribute yields an empty array, which lets getValue index into the result
            // without a null check.
            return v == null ? new String[0] : v;
        }

        /**
         * @return the permission built by its class's (String, String) constructor, loaded with
         *         the class loader
         */
        public Permission getJavaPermission(ClassLoader classLoader) throws PermissionException {
            // Without a class loader, the factory's own loader is used. The action string passed
            // on is the comma-joined getValue, which is null when there are no values.
            Permission p = new PermissionData(getClassName(), getName(), getValue())
                .get(classLoader != null ? classLoader : PermissionFactory.class.getClassLoader());
            if (p == null) throw new PermissionException("Permission class " + getClassName() + " could not be instantiated");
            return p;
        }

        public String getUniqueID() {
            return principal.getUniqueID();
        }

        public String toString() {
            // Any missing part is printed as "null".
            return getClassName() + "(" + getName() + ", " + getValue() + ")";
        }
    }
}
