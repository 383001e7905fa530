/*
 * Extends IUser and IPrincipalMaint with the writable side of a user: setters for name, address,
 * contact, currency, locale and time zone data, which return a boolean, plus adding and removing
 * group and role memberships by ID.
 */
package com.sap.security.api;

import java.util.Locale;
import java.util.TimeZone;

public interface IUserMaint extends IUser, IPrincipalMaint {

  /** Users take a display name without a check that could fail (both implementations). */
  public boolean setDisplayName(String displayname);

  /**
   * Unlike the other setters, this one returns no boolean and declares UMException, so callers
   * handle failure as an exception.
   */
  public void setAccessibilityLevel(int value) throws UMException;
  public boolean setCellPhone(String cellphone);
  public boolean setCity(String city);
  public boolean setCompany(String companyid);
  public boolean setCountry(String country);
  public boolean setCurrency(String currency);
  public boolean setDepartment(String department);
  public boolean setEmail(String email);
  public boolean setFax(String fax);
  public boolean setFirstName(String firstname);
  public boolean setJobTitle(String jobtitle);
  public boolean setLastName(String lastname);
  public boolean setLocale(Locale locale);
  public boolean setSalutation(String salutation);
  public boolean setState(String state);
  public boolean setStreet(String street);
  public boolean setTelephone(String telephone);
  public boolean setTimeZone(TimeZone timezone);
  public boolean setTitle(String title);
  public boolean setZip(String zip);
  /**
   * Membership changes take the unique ID of the group or role and, like setAccessibilityLevel,
   * report failure only through UMException.
   */
  public void addToGroup(String id) throws UMException;
  public void addToRole(String id) throws UMException;
  public void removeFromGroup(String id) throws UMException;
  public void removeFromRole(String id) throws UMException;
}
