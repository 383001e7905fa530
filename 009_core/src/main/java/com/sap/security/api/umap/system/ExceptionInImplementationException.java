/*
 * UMException subclass declaring only a serialVersionUID, so only the implicit no-argument
 * constructor exists.
 */
package com.sap.security.api.umap.system;

import com.sap.security.api.UMException;

public class ExceptionInImplementationException extends UMException {

  private static final long serialVersionUID = 1L;
}
