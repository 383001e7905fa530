package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.IPersistenceSearchResult;
import com.sap.security.core.util.IUMTrace;

import java.util.Vector;

/**
 *  Result of a principal databag search in the database datasource.
 *
 */
public class DataBaseSearchResult implements IPersistenceSearchResult
{
  /**
   * Version identifier
   */
  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/DataBaseSearchResult.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
  private static IUMTrace     mTrace                   = InternalUMFactory.getTrace(VERSIONSTRING);
  /**
   * The vector is kept as passed, not copied; callers see and change the same instance.
   */
  private Vector              m_results;

  /**
   * Creates an instance that contains the principal databag ids that are resulted from a search operation in
   * the database datasource.
   *
   * @param results  Vector of ids
   */
  public DataBaseSearchResult(Vector results)
  {
    m_results = results;
  }

  /**
   * Returns null if the constructor was given null.
   */
  public Vector getPrincipalDatabagIDsForSearchElement()
  {
    return m_results;
  }
}
