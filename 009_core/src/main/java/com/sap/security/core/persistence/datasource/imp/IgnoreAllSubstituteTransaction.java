package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;

/**
 * Transaction for the IgnoreAllSubstituteDataSource.
 * @see IDataSourceTransaction
 */
public class IgnoreAllSubstituteTransaction implements IDataSourceTransaction
{
	/**
	 * Stored only; no method of this class reads it.
	 */
	private String mDatasourceID;
	
	/**
	 * Creates a dummy instance for the IgnoreAllSubstituteDataSource.
	 */
	public IgnoreAllSubstituteTransaction(String datasourceID) {
		mDatasourceID = datasourceID;
	}
	
	/**
	 * Does nothing.
	 *
	 * @param principal  IInternalPrincipalDatabag which should be persisted
	 * @throws PersistenceException
	 */
	public void createPrincipalDatabag(IInternalPrincipalDatabag principal) throws PersistenceException
	{
	}
	
	/**
	 * Does nothing.
	 *
	 * @param principal  IPrincipalDatabag which should be deleted
	 * @throws PersistenceException
	 */
	public void deletePrincipalDatabag(IPrincipalDatabag principal) throws PersistenceException
	{
	}
	
	/**
	 * Does nothing.
	 *
	 * @param principalMaint  IInternalPrincipalDatabag which should be persisted
	 * @throws PersistenceException
	 */
	public void updatePrincipalDatabag(IInternalPrincipalDatabagMaint principalMaint) throws PersistenceException
	{
	}
	
	/**
	 * Does nothing.
	 *
	 * @throws PersistenceException
	 */
	public void commit() throws PersistenceException
	{
	}
	
	/**
	 * Does nothing
	 *
	 * @throws PersistenceException
	 */
	public void rollback() throws PersistenceException
	{
	}
	
	/**
	 * Does nothing
	 */
	public boolean bindNewPrincipalDatabag(IInternalPrincipalDatabag principal) throws PersistenceException
	{
		return false;
	}
}
