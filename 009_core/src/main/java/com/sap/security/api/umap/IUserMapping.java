/*
 * Declares user mapping lookups keyed by a system alias or a system landscape object: a back-end
 * user name for an IUser, a reverse lookup from mapping info and a system type byte, per-principal
 * mapping data, and a crypto configuration check.
 */
package com.sap.security.api.umap;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.umap.system.ISystemLandscapeObject;
import java.util.Map;

public interface IUserMapping {

  public String getInverseMappingData(String systemAlias, String mappingInfo, byte systemType) throws UMException;
  /**
   * This overload differs from the one below only by the extra Map parameter.
   */
  public String getR3UserName(IUser p, String systemAlias, Map ignored, boolean bGenerateId) throws UMException;
  public IUserMappingData getUserMappingData(ISystemLandscapeObject systemObject, IPrincipal p);
  public boolean checkCryptoConfiguration(ISystemLandscapeObject systemObject);
  public String getR3UserName(IUser p, String systemAlias, boolean bGenerateId) throws UMException;
}
