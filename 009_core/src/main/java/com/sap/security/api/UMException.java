package com.sap.security.api;

/**
 * Base of the checked exceptions of the user management. The nested cause is kept in
 * <code>m_throwable</code>, which subclasses may set directly.
 */
public class UMException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Public, so subclasses can set the cause. getCause returns this field instead of the
   * Throwable's own cause.
   */
  public Throwable m_throwable;

  public UMException() {
    super();
  }

  public UMException(String message) {
    super(message);
  }

  public UMException(Throwable nestedException) {
    // Without a message, the nested message is used; a null cause leaves the message null.
    super(nestedException == null ? null : nestedException.getMessage());
    m_throwable = nestedException;
  }

  public UMException(Throwable nestedException, String message) {
    super(message);
    m_throwable = nestedException;
  }

  public Throwable getCause() {
    return m_throwable;
  }
}
