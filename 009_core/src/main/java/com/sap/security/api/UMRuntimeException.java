/*
 * Keeps a nested cause in m_throwable, which getCause returns in place of RuntimeException's own
 * cause.
 */
package com.sap.security.api;

/**
 * Base of the unchecked exceptions of the user management.
 */
public class UMRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  protected Throwable m_throwable;

  public UMRuntimeException() {
    super();
  }

  public UMRuntimeException(String message) {
    super(message);
  }

  public UMRuntimeException(Throwable nestedException) {
    // With only a cause, its message becomes this message; a null cause gives a null message
    // instead of failing.
    super(nestedException == null ? null : nestedException.getMessage());
    m_throwable = nestedException;
  }

  public UMRuntimeException(Throwable nestedException, String message) {
    super(message);
    m_throwable = nestedException;
  }

  public Throwable getCause() {
    return m_throwable;
  }
}
