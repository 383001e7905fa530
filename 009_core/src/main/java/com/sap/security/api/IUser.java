/*
 * User principal that is also a java.security.Principal. It exposes profile fields, locale and
 * time zone, permission checks, navigation to groups and roles, and its user accounts. Transient
 * attributes are set and read apart from the stored attributes of IPrincipal.
 */
package com.sap.security.api;

import java.security.Permission;
import java.security.Principal;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public interface IUser extends IPrincipal, Principal {

  /**
   * checkPermission returns nothing, so a denial can show only as an exception, whereas
   * hasPermission answers with a boolean.
   */
  public void checkPermission(Permission permission);
  public int getAccessibilityLevel();
  public String getCellPhone();
  public String getCity();
  public String getCompany();
  public String getCountry();
  public String getCurrency();
  public String getDepartment();
  public String getEmail();
  public String getFax();
  public String getFirstName();
  public String getJobTitle();
  public String getLastName();
  public Locale getLocale();
  /**
   * getName also satisfies java.security.Principal.
   */
  public String getName();
  public String getSalutation();
  public String getState();
  public String getStreet();
  public String getTelephone();
  public TimeZone getTimeZone();
  public String getTitle();
  /**
   * Transient values are any Object, unlike the String arrays that getAttribute returns.
   */
  public Object getTransientAttribute(String namespace, String name);
  public String getUniqueName();
  /**
   * Accounts come either as IDs through an iterator or as IUserAccount objects, and both calls may
   * throw UMException.
   */
  public Iterator getUserAccountUniqueIDs() throws UMException;
  public IUserAccount[] getUserAccounts() throws UMException;
  public IUserFactory getUserFactory();
  public String getZip();
  public boolean hasPermission(Permission permission);
  public boolean isCompanyUser();
  public boolean setTransientAttribute(String ns, String attributeName, Object attributeValue);
  public Iterator getParentGroups(boolean recursive);
  public Iterator getRoles(boolean recursive);
  public boolean isMemberOfGroup(String parentId, boolean recursive);
  public boolean isMemberOfRole(String parentId, boolean recursive);
}
