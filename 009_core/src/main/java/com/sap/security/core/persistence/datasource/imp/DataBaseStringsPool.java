package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.PersistenceMap;

/**
 * Describes a string pool for DataBaseDataSource.
 *
 */
public class DataBaseStringsPool
{
  /**
   * Version identifier
   */
  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/DataBaseStringsPool.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
  /**
   * These short codes are the second-level keys of the pool; each statement kind needs its own
   * distinct code.
   */
  public final static String INSERT_STATEMENT_STRINGS = "ISS";
  public final static String INSERT_STATEMENT_BLOBS = "ISB";
  public final static String DELETE_STATEMENT_WITH_VALUE = "DSV";
  public final static String DELETE_STATEMENT_WITHOUT_VALUE = "DS";
  public final static String SEARCH_STATEMENT_ONE_ATTRIBUTE = "SS";
  public final static String SEARCH_STATEMENT_DIRECT_PARENTS = "DP";
  public final static String SEARCH_STATEMENT_DELETE_PRINCIPAL_STRINGS = "DELS";
  public final static String SEARCH_STATEMENT_DELETE_PRINCIPAL_BLOBS = "DELB";
  public final static String SEARCH_STATEMENT_EXISTS_WITH_ATTRIBUTE = "EXA";
  public final static String SEARCH_STATEMENT_EXISTS_NO_ATTRIBUTE = "EXNA";
  public final static String QUERY_STATEMENT_LOGON_UID = "UID";
  public final static String QUERY_STATEMENT_LOGON_UNIQUE_ID = "ID";
  public final static String QUERY_STATEMENT_LOGON_PWD = "PWD";
  public final static String QUERY_STATEMENT_LOGON_CERT = "X509";
  public final static String POPULATE_STATEMENT_SINGLE_ATTRIBUTE_STRINGS = "SAS";
  public final static String POPULATE_STATEMENT_SINGLE_ATTRIBUTE_BLOBS = "SAB";
  public final static String MODIFY_DATABAG_STATEMENT_STRINGS = "MS";
  public final static String MODIFY_DATABAG_STATEMENT_BLOBS = "MB";
  /**
   * Three levels: client, then statement type, then namespace$$attribute key, mapping to the SQL
   * string.
   */
  private IPersistenceMap mStatementPool  = new PersistenceMap();

  /**
   * Search a SQL String in the string pool of the current client.
   *
   * @param key  Namespace and attribute name as key following the pattern namespace$$attribute.
   * @param type Statement type, one of the statement type constants of this class.
   */
  public String getDataBaseString(String key, String type)
   throws PersistenceException
  {
    try
    {
      // The pool is split by client, so a string stored under one client is not found under
      // another.
      IPersistenceMap mStatements = (IPersistenceMap)mStatementPool.get(InternalUMFactory.getClient());
      if(mStatements!=null)
      {
        IPersistenceMap stmts = (IPersistenceMap)mStatements.get(type);
        if(stmts!=null)
          return (String)stmts.get(key);
        else
          return null;
      }
      else
        return null;
    }
    catch(Exception ex)
    {
      throw new PersistenceException(ex);
    }
  }

  /**
   * Stores a SQL string in the string pool of the current client.
   *
   * @param key  Namespace and attribute name as key following the pattern namespace$$attribute.
   * @param type Statement type, one of the statement type constants of this class.
   * @param dataBaseString SQL string including table and database specific statements
   */
  public void storeDataBaseString(String key, String type, String dataBaseString)
   throws PersistenceException
  {
    try
    {
      String client = InternalUMFactory.getClient();
      IPersistenceMap mStatements = (IPersistenceMap)mStatementPool.get(client);
      if(mStatements==null)
      {
        mStatements = new PersistenceMap();
        // The first string of a client also creates the client and type maps in one go.
        mStatementPool.put(client,mStatements);

        IPersistenceMap stmts = new PersistenceMap();
        stmts.put(key,dataBaseString);
        mStatements.put(type,stmts);
      }
      else
      {
        IPersistenceMap stmts = (IPersistenceMap)mStatements.get(type);
        if(stmts==null)
          stmts = new PersistenceMap();
        // An existing key is overwritten, so the last stored SQL wins.
        stmts.put(key,dataBaseString);
        // Putting the type map back is needed when it was newly created; for an existing map it is
        // a repeated put of the same object.
        mStatements.put(type,stmts);
      }
    }
    catch(Exception ex)
    {
      throw new PersistenceException(ex);
    }
  }
}
