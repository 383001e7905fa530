package com.sap.security.core.acl.imp.wcm;

/**
 * Class AclLoadClassException
 *
 * 
 */
public class AclLoadClassException extends AclException {
  static final long serialVersionUID = 5504772490126050200L;

  /**
   * Constructor.
   *
   * @param className name of the class that could not be loaded.
   */
  public AclLoadClassException(String className) {
    // The message holds only the class name, with no underlying cause attached.
    super("failed to load class " + className);
  }
}
