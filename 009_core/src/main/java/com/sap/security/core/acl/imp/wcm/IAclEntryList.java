package com.sap.security.core.acl.imp.wcm;

/**
 * A list of IAclEntry objects.
 */
public interface IAclEntryList {

  /**
   * size counts the entries; iterator returns them one by one.
   */
  public int size();

  public IAclEntryListIterator iterator();
}
