/*
 * Editable view of a user. prepare() opens a change, and each setter records its value and reports
 * with a boolean whether the value was taken. commit() then writes the changes, or rollback()
 * drops them, and isModified tells whether anything changed in between.
 */
package com.sap.security.usermanagement;

import java.util.Locale;
import java.util.TimeZone;

/**
 * A user being changed: the setters are allowed between <code>prepare()</code> and
 * <code>commit()</code> or <code>rollback()</code>. Each setter returns whether the value was
 * taken.
 */
public interface IUserMaint extends IUser {

    public IUserMaint prepare();

    public boolean isPrepared();

    public boolean isModified();

    /**
     * Only commit may fail with a checked UMException; rollback declares none.
     */
    public void commit() throws UMException;

    public void rollback();

    public boolean setAttribute(String namespace, String name, String[] values);

    public boolean setDisplayName(String displayName);

    public boolean setCompanyId(String companyId);

    public boolean setTitle(String title);

    public boolean setSalutation(String salutation);

    public boolean setDepartment(String department);

    public boolean setFirstName(String firstName);

    public boolean setLastName(String lastName);

    public boolean setJobTitle(String jobTitle);

    public boolean setTimeZone(TimeZone timezone);

    public boolean setLocale(Locale locale);

    public boolean setStreet(String street);

    public boolean setCity(String city);

    public boolean setZip(String zip);

    public boolean setState(String state);

    public boolean setCountry(String country);

    public boolean setEmail(String email);

    public boolean setFax(String fax);

    public boolean setTelephone(String telephone);

    public boolean setCellPhone(String cellPhone);

    public boolean setCurrency(String currency);

    /**
     * Unlike the other setters it returns nothing and may throw UMException, so a rejected account
     * shows as an exception rather than as false.
     */
    public void setUserAccount(IUserAccount userAccount) throws UMException;
}
