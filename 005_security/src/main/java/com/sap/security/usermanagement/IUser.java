/*
 * Read-only view of a user, made of fixed profile getters, attributes kept under a namespace and
 * name, permission checks, and links to its factory and account. prepare() returns an IUserMaint,
 * the editable view whose setters apply between prepare and commit or rollback.
 */
package com.sap.security.usermanagement;

import java.security.AccessControlException;
import java.security.Permission;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A user of the user management (read access). Attributes outside the fixed ones are kept
 * in namespaces.
 */
public interface IUser extends IUnique {

    public String getName();

    public String getUid();

    public String getDisplayName();

    /**
     * Returns an array, so one attribute can hold several values; the namespaces and names to
     * query come from the two methods below.
     */
    public String[] getAttribute(String namespace, String name);

    public String[] getAttributeNamespaces();

    public String[] getAttributeNames(String namespace);

    public String getCompanyId();

    public boolean isCompanyUser();

    public String getTitle();

    public String getSalutation();

    public String getDepartment();

    public String getFirstName();

    public String getLastName();

    public String getJobTitle();

    public TimeZone getTimeZone();

    public Locale getLocale();

    public String getStreet();

    public String getCity();

    public String getZip();

    public String getState();

    public String getCountry();

    public String getEmail();

    public String getFax();

    public String getTelephone();

    public String getCellPhone();

    public String getCurrency();

    public boolean hasPermission(Permission permission);

    public void checkPermission(Permission permission) throws AccessControlException;

    public IUserFactory getUserFactory();

    /**
     * Declares UMException, unlike the other getters.
     */
    public IUserAccount getUserAccount() throws UMException;

    public Date created();

    public Date lastModified();

    public IUserMaint prepare();
}
