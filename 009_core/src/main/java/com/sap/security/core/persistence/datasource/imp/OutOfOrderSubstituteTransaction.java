/*
 * Implements a data source transaction that refuses every change. Creating, deleting or updating a
 * principal databag and committing each throw a PersistenceException naming the configured data
 * source ID. Rollback returns quietly, and binding a new databag reports false without throwing.
 * The only state is that ID, set once in the constructor.
 */
package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;

public class OutOfOrderSubstituteTransaction implements IDataSourceTransaction {

  /**
   * Used only to build the exception messages; a null ID would simply appear as "null" in the
   * text.
   */
  private String mDatasourceID;

  public OutOfOrderSubstituteTransaction(String datasourceID) {
    mDatasourceID = datasourceID;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.sap.security.core.persistence.datasource.IDataSourceTransaction
   * #createPrincipalDatabag(com.sap.security.core.persistence.IInternalPrincipalDatabag)
   */
  public void createPrincipalDatabag(IInternalPrincipalDatabag principal)
    throws PersistenceException {
    // Throws before the principal is looked at, so a null argument gets the same exception as a
    // real one.
    throw new PersistenceException("Datasource " + mDatasourceID + " is currently out of order.");
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.sap.security.core.persistence.datasource.IDataSourceTransaction
   * #deletePrincipalDatabag(com.sap.security.core.persistence.IPrincipalDatabag)
   */
  public void deletePrincipalDatabag(IPrincipalDatabag principal) throws PersistenceException {
    throw new PersistenceException("Datasource " + mDatasourceID + " is currently out of order.");
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.sap.security.core.persistence.datasource.IDataSourceTransaction#updatePrincipalDatabag
   * (com.sap.security.core.persistence.IInternalPrincipalDatabagMaint)
   */
  public void updatePrincipalDatabag(IInternalPrincipalDatabagMaint principalMaint)
    throws PersistenceException {
    // Update fails the same way as create and delete, so no write path on this data source ever
    // succeeds.
    throw new PersistenceException("Datasource " + mDatasourceID + " is currently out of order.");
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.sap.security.core.persistence.datasource.IDataSourceTransaction#commit
   * ()
   */
  public void commit() throws PersistenceException {
    // Commit throws as well, so a transaction on this data source can never end as a successful
    // commit.
    throw new PersistenceException("Datasource " + mDatasourceID + " is currently out of order.");
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.sap.security.core.persistence.datasource.IDataSourceTransaction#rollback
   * ()
   */
  public void rollback() throws PersistenceException {
    // do nothing; a rollback does not throw an exception.
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.sap.security.core.persistence.datasource.IDataSourceTransaction
   * #bindNewPrincipalDatabag(com.sap.security.core.persistence.IInternalPrincipalDatabag)
   */
  public boolean bindNewPrincipalDatabag(IInternalPrincipalDatabag principal)
    throws PersistenceException {
    // Returns false rather than throwing, so callers see that nothing was bound. The principal is
    // ignored.
    return false;
  }
}
