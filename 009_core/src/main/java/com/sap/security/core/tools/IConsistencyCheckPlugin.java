package com.sap.security.core.tools;

/**
 *  Interface that must be implemented by each consistency check plugin.
 *
 */
public interface IConsistencyCheckPlugin {
  
  /**
   * The method that performs the consistency checks on a principal.
   * 
   * @param request the check request for the principal.
   * @return the response.
   * @see IConsistencyCheckRequest
   * @see IConsistencyCheckResponse
   */
  public IConsistencyCheckResponse handleCheckRequest(IConsistencyCheckRequest request);
}
