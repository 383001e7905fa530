/*
 * Write side of a data source, obtained from IDataSource.beginTransaction: create, delete and
 * update databag calls, ended with commit or rollback.
 */
package com.sap.security.core.persistence.datasource;

import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPrincipalDatabag;

public interface IDataSourceTransaction {
  public static final String VERSIONSTRING =
      "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/" +
      "IDataSourceTransaction.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

  /**
   * Each write takes a different databag view: create takes an IInternalPrincipalDatabag, delete a
   * plain IPrincipalDatabag, and update the IInternalPrincipalDatabagMaint interface.
   */
  public void createPrincipalDatabag(IInternalPrincipalDatabag persistentData)
    throws PersistenceException;


  public void deletePrincipalDatabag(IPrincipalDatabag persistentData)
    throws PersistenceException;


  public void updatePrincipalDatabag(IInternalPrincipalDatabagMaint persistentData)
    throws PersistenceException;


  public void commit()
    throws PersistenceException;


  public void rollback()
    throws PersistenceException;


  public boolean bindNewPrincipalDatabag(IInternalPrincipalDatabag databagToSearch)
    throws PersistenceException;
}
