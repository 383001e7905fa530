package com.sap.security.api.umap;

import com.sap.security.api.UMException;

/**
 * Thrown when no logon data (mapped user and password, ticket) can be given for a system.
 * The reason code tells why.
 */
public class NoLogonDataAvailableException extends UMException {

  private static final long serialVersionUID = 1L;

  /**
   * The reason is kept as given, with no range check, and getReason returns it unchanged.
   */
  private int mReason;

  public NoLogonDataAvailableException(String message, int reason) {
    super(message);
    mReason = reason;
  }

  public int getReason() {
    return mReason;
  }
}
