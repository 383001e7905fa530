/*
 * Declares two operations on a Map of logon data: enrich fills it and may throw
 * NoLogonDataAvailableException, and saveLogonData stores it.
 */
package com.sap.security.api.umap;

import com.sap.security.api.UMException;
import java.util.Map;

public interface IUserMappingData {

  public void enrich(Map logonData) throws NoLogonDataAvailableException;
  public void saveLogonData(Map logonData) throws UMException;
}
