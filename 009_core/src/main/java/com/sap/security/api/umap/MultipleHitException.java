package com.sap.security.api.umap;

import com.sap.security.api.UMException;

/**
 * Thrown when an inverse user mapping finds more than one user.
 */
public class MultipleHitException extends UMException {

  private static final long serialVersionUID = 1L;

  /**
   * A UMException, so callers that catch UMException also get an inverse mapping with several
   * hits.
   */
  public MultipleHitException(String message, String[] userIDs) {
    super(message);
  }
}
