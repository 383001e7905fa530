package com.sap.security.core.acl.imp.wcm;

/**
 * Iterator over a list of IAclEntry objects.
 */
public interface IAclEntryListIterator {

  public boolean hasNext();

  /**
   * Call hasNext before next; the interface offers no remove.
   */
  public IAclEntry next();
}
