package com.sap.security.api;

import java.util.Map;

/**
 * Type-neutral factory for principals. It fetches, searches, creates and deletes them, links them
 * to parents, and tells whether an attribute may be modified. It also manages an
 * IPrincipalMetaData for each type, which is named either by an int principalType or by a String
 * principalTypeIdentifier.
 */
public interface IPrincipalFactory extends IConfigurable {

  public void addPrincipalToParent(String customObjectId, String parentPrincipalId) throws UMException;
  /**
   * Returns the editable IPrincipalMaint, whereas getPrincipal returns an IPrincipal, which
   * declares no setters.
   */
  public IPrincipalMaint getMutablePrincipal(String uniqueId) throws UMException;
  public IPrincipal getPrincipal(String uniqueID) throws UMException;
  public IPrincipal getPrincipal(String uniqueID, AttributeList attributeList) throws UMException;
  /**
   * The modifiability check has two overloads: one takes a principal's unique ID, the other a
   * principal already in hand.
   */
  public boolean isPrincipalAttributeModifiable(String uniqueId, String namespace, String attributename) throws UMException;
  public boolean isPrincipalAttributeModifiable(IPrincipal principal, String namespace, String attributename) throws UMException;
  /**
   * mode and caseSensitive match the parameters of the IPrincipalSearchFilter setters, and the
   * signature leaves the key and value types of the raw searchAttributes Map open.
   */
  public ISearchResult simplePrincipalSearch(String searchCriteria, String principalType, int mode, boolean caseSensitive, Map searchAttributes) throws UMException;
  public void deregisterPrincipalMetaData(String principalTypeIdentifier) throws UMException;
  public IPrincipalMetaData[] getAvailablePrincipalMetaData() throws UMException;
  public IPrincipalMetaData getPrincipalMetaData(String principalTypeIdentifier) throws UMException;
  public IPrincipalSearchFilter getPrincipalSearchFilter(boolean orMode, String principalTypeIdentifier) throws UMException;
  public String getPrincipalType(String uniqueId) throws UMException;
  public String getPrincipalTypeIdentifier(String uniqueId) throws UMException;
  /**
   * Metadata is created here, filled through its setAttribute and setTitle, and handed to
   * registerPrincipalMetaData; deregisterPrincipalMetaData removes it by identifier.
   */
  public IPrincipalMetaData newPrincipalMetaData(String principalTypeIdentifier, int principalType) throws UMException;
  public void registerPrincipalMetaData(IPrincipalMetaData metadata) throws UMException;
  public ISearchResult searchPrincipals(IPrincipalSearchFilter filter) throws UMException;
  /**
   * newPrincipal declares no exception, while the IPrincipalMaint it returns carries save, commit
   * and rollback.
   */
  public IPrincipalMaint newPrincipal(String principalTypeIdentifier);
  public void deletePrincipal(String uniqueID) throws UMException;
}
