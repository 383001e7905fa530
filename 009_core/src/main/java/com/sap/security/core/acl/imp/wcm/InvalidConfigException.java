package com.sap.security.core.acl.imp.wcm;

/**
 * Class InvalidConfigException.
 *
 * 
 */
public class InvalidConfigException extends AclException {
  static final long serialVersionUID = 3110199686953200820L;

  /**
   * Constructor.
   *
   */
  public InvalidConfigException() {
  }

  /**
   * Constructor.
   *
   * @param message descriptive message
   */
  public InvalidConfigException(String message) {
    // Use this form to describe which configuration value is invalid.
    super(message);
  }
}
