package com.sap.security.core.role;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.lang.reflect.Constructor;
import java.security.Permission;

/**
 * This class uses Java Reflection to create
 * an object for a given Java Permissions class name.
 */
public class PermissionData {
    private String clazz;
    private String name;
    private String value;

    private int hash = 0; //caching of hashcode since object is immutable

    private static IUMTrace trace = InternalUMFactory.getTrace(PermissionData.class.getName());

    //arguments for creation of an java.security.Permission by reflection
    private static final Class[] PERMISSION_ARGS = new Class[]{String.class, String.class};

    /**
     * Creates a new <code>PermissionData</code> instance.
     */
    public PermissionData(String clazz, String name, String value) {
        this.clazz = clazz;
        this.name = name;
        this.value = value;
    }

    /**
     * Returns a Permission object of the specified permission class, loaded with the given class loader
     * @return Permission a Permission object of the specified permission class, or <code>null</code> if it could not be created
     */
    public Permission get(ClassLoader classLoader) {
        final String METHODNAME = "get";

        // The cache is keyed per class loader, so the same class name loaded by two loaders gives
        // two distinct Permission objects.
        Permission permission = PermissionsCache.getInstance().getPermission(clazz, name, value, classLoader);
        if (permission == null) {
            try {
                //load the class
                Class cls = Class.forName(clazz, true, classLoader);
                // The permission class must have a public constructor taking (String name, String
                // value); otherwise the failure is traced as an error and null is returned.
                Constructor c = cls.getConstructor(PERMISSION_ARGS);
                permission = (Permission)c.newInstance(name, value);

                if (trace.beDebug()) {
                    trace.debugT(METHODNAME, "Classloader: " + classLoader.toString() + "; Permission class " + clazz + " loaded");
                }
                // Only successfully built permissions are cached, so a missing class is looked up
                // again on every call.
                PermissionsCache.getInstance().putPermission(clazz, name, value, permission, classLoader);
            } catch (ClassNotFoundException e) {
                if (trace.beInfo()) {
                    trace.infoT(METHODNAME, "Classloader: " + classLoader.toString() + "; Permission class " + clazz + " not found");
                }
            } catch (Exception e) {
                trace.errorT(METHODNAME, "Failed to load " + toString() + " with classloader " + classLoader.toString(), e);
            }
        }

        return permission;
    }

    /**
     * Returns the clazz.
     * @return String
     */
    public String getClazz() {
        return clazz;
    }

    /**
     * Returns the name.
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the value.
     * @return String
     */
    public String getValue() {
        return value;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return (clazz + '(' + name + ',' + value + ')');
    }

    /**
     * @see java.lang.Object#equals(Object)
     */
    public boolean equals(Object anObject) {
        if (anObject == null) {
            return false;
        }

        if (anObject instanceof PermissionData) {
            PermissionData other = (PermissionData)anObject;
            // clazz is assumed non-null, while name and value may be null and are compared
            // null-safely.
            if (! this.clazz.equals(other.clazz)) {
                return false;
            }

            if (name == null) {
                if (other.name != null) {
                    return false;
                }
            } else {
                if (! name.equals(other.name)) {
                    return false;
                }
            }

            if (value == null) {
                return (other.value == null);
            } else {
                return value.equals(other.value);
            }

        } else {
            return false;
        }
    }
    /**
     * @see java.lang.Object#hashCode
     */
    public int hashCode() {
        final int IMULT = 31;
        // A computed hash of 0 is not remembered and is simply recomputed each time, which gives
        // the same result because the fields never change after construction.
        if (0 == hash) { // caching of hashcode

            hash = clazz.hashCode();

            if (name != null) {
                hash += IMULT * name.hashCode();
            }
            if (value != null) {
                // Value is weighted by 31*31 and name by 31, so swapping name and value usually
                // changes the hash.
                hash += ( IMULT * 31 ) * value.hashCode();
            }
        }
        return hash;
    }
}
