package com.sap.security.core.server.vsi.service.configuration;

import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.service.VSIServiceRuntimeInterface;

/**
 * Gives access to the runtime service object that the configuration classes drive; implementations
 * may throw when it cannot be provided.
 */
public interface VSIRuntimeConfig {

  /**
   * @return the VSI Scanner Service Object
   * @exception VSIServiceException
   */
  public VSIServiceRuntimeInterface getRuntimeInterface() throws VSIServiceException;
}
