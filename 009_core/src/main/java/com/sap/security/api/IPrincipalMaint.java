/*
 * Editable principal with attribute and display-name setters plus save, commit and rollback. The
 * attribute setters return booleans and declare no exception, while save, commit and
 * setDisplayName may throw UMException.
 */
package com.sap.security.api;

public interface IPrincipalMaint extends IPrincipal {

  public boolean addAttributeValue(String namespace, String name, String value);
  public void commit() throws UMException;
  public boolean isModified();
  public boolean removeAttributeValue(String namespace, String name, String value);
  public void rollback();
  public void save() throws UMException;
  public boolean setAttribute(String namespace, String name, String[] values);
  public boolean setBinaryAttribute(String namespace, String name, byte[] value);
  public boolean setDisplayName(String displayname) throws UMException;
}
