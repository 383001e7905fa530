/*
 * A transaction in which every operation is an empty body: create, delete and update store
 * nothing, and commit and rollback have no effect. None of the methods throws, even though
 * PersistenceException is declared on each. bindNewPrincipalDatabag always answers false. With no
 * fields, calls have no effect on one another, so any order of calls is accepted.
 */
package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;

/**
 * Has no fields, so instances carry no state between calls and are interchangeable.
 */
public class RemoteRolesDataSourceTransaction implements IDataSourceTransaction {

    /**
     * @see com.sap.security.core.persistence.datasource.IDataSourceTransaction
     *      #createPrincipalDatabag(com.sap.security
     *      .core.persistence.IInternalPrincipalDatabag)
     */
    public void createPrincipalDatabag(IInternalPrincipalDatabag principal) throws PersistenceException {
    }

    /**
     * @see com.sap.security.core.persistence.datasource.IDataSourceTransaction
     *      #deletePrincipalDatabag(com
     *      .sap.security.core.persistence.IPrincipalDatabag)
     */
    public void deletePrincipalDatabag(IPrincipalDatabag principal) throws PersistenceException {
    }

    /**
     * @see com.sap.security.core.persistence.datasource.IDataSourceTransaction
     *      #updatePrincipalDatabag(com.sap
     *      .security.core.persistence.IInternalPrincipalDatabagMaint)
     */
    public void updatePrincipalDatabag(IInternalPrincipalDatabagMaint principalMaint) throws PersistenceException {
    }

    /**
     * @see com.sap.security.core.persistence.datasource.IDataSourceTransaction#commit()
     */
    public void commit() throws PersistenceException {
    }

    /**
     * @see com.sap.security.core.persistence.datasource.IDataSourceTransaction#rollback()
     */
    public void rollback() throws PersistenceException {
    }

    /**
     * @see com.sap.security.core.persistence.datasource.IDataSourceTransaction
     *      #bindNewPrincipalDatabag(com.sap
     *      .security.core.persistence.IInternalPrincipalDatabag)
     */
    public boolean bindNewPrincipalDatabag(IInternalPrincipalDatabag principal) throws PersistenceException {
        // Returns false for any argument, including null, because the body never looks at the
        // principal.
        return false;
    }

}
