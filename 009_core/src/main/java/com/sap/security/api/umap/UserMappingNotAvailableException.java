/*
 * Unchecked exception, since it extends UMRuntimeException, that carries only a message.
 */
package com.sap.security.api.umap;

import com.sap.security.api.UMRuntimeException;

public class UserMappingNotAvailableException extends UMRuntimeException {

  private static final long serialVersionUID = 1L;

  public UserMappingNotAvailableException(String message) {
    super(message);
  }
}
