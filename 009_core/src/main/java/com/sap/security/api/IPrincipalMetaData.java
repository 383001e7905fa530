/*
 * Describes one principal type, named by an int type and a string identifier, with namespaced
 * attributes and a title set for each Locale.
 */
package com.sap.security.api;

import java.util.Locale;

public interface IPrincipalMetaData {

  public String[] getAttribute(String namespace, String name);
  public int getPrincipalType();
  public String getPrincipalTypeIdentifier();
  public boolean setAttribute(String namespace, String name, String[] values);
  public void setTitle(String title, Locale locale);
}
