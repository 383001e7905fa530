package com.sap.security.core.server.destinations.api;

import com.sap.security.core.server.util0.IDException;
import com.sap.security.core.server.util0.IDMessage;

/**
 * Exception which is thrown by the interface API.
 */
public class DestinationException extends IDException {

  /**
   * This exception is thrown, if something generic happens that is rooted in unknown or unexpected problems.
   *
   * @param msg the error message. Should be part of the message bundle.
   * @param rootException the originating exception.
   *
   * @see DestinationMessage
   */
  public DestinationException(IDMessage msg, Throwable rootException) {
    // The message carries the destination bundle and prefix, while the root cause is kept as the
    // chained throwable.
    super(msg, rootException);
  }
}
