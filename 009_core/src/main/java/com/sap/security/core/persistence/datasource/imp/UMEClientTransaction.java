package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IDistributedTransaction;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.IPrincipalDatabagFactory;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.DistributedTransaction;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactoryInstance;
import com.sap.security.core.util.IUMTrace;

/**
 * The transaction interface for the UME client data source. The current
 * implementation does not include rollback capabilities. Be aware that this
 * implementation is not thread safe!
 */
public class UMEClientTransaction implements IDataSourceTransaction {

    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/UMEClientTransaction.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

    /**
     * Every call on this class reads or replaces these fields without synchronization, so an
     * instance must be used by one thread at a time.
     */
    private UMEClientDataSource mDataSource;
    private IDistributedTransaction mTransaction;
    private IPrincipalDatabagFactory mFactory;

    private static IUMTrace mTrace = InternalUMFactory.getTrace(UMEClientTransaction.VERSIONSTRING);

    /**
     * 
     * @param dataSource
     *            the data source the transaction is bound to.
     * @throws PersistenceException
     *             if something goes wrong while setting up the transaction
     */
    public UMEClientTransaction(UMEClientDataSource dataSource) throws PersistenceException {
        mDataSource = dataSource;
        mFactory = PrincipalDatabagFactory.getInstance();
        // The cast assumes PrincipalDatabagFactory.getInstance() returns a
        // PrincipalDatabagFactoryInstance; any other factory implementation fails here with a
        // ClassCastException.
        mTransaction = new DistributedTransaction(mFactory.isPerformanceMonitorActivated(), null,
                (PrincipalDatabagFactoryInstance)mFactory);
    }

    /**
     * calls the factory to create a new principal.
     */
    public void createPrincipalDatabag(IInternalPrincipalDatabag principal) throws PersistenceException {
        mFactory.createPrincipalDatabag(mTransaction, principal);
    }

    /**
     * calls the factory to delete a principal. Therefore the unique id has to
     * be set.
     */
    public void deletePrincipalDatabag(IPrincipalDatabag principal) throws PersistenceException {
        ((IInternalPrincipalDatabag) principal).setUniqueID(principal.getUniqueID());
        // The unique id is written back onto the principal before the factory call, so the
        // principal must also implement IInternalPrincipalDatabag or the cast above throws.
        mFactory.deletePrincipalDatabag(principal, mTransaction);
    }

    /**
     * calls the factory to update a principal. Therefore the unique id has
     * to be set.
     */
    public void updatePrincipalDatabag(IInternalPrincipalDatabagMaint principalMaint) throws PersistenceException {
        // The unique id is read and written back on the same object before the factory sees it, so
        // the update carries the id the principal already reports.
        principalMaint.setUniqueID(principalMaint.getUniqueID());
        mFactory.updatePrincipalDatabag(principalMaint, mTransaction);
    }

    /**
     * <p>
     * Commit the current transaction. if the data source is not able to perform a
     * commit a persistence exception is thrown.
     * </p>
     * <p>
     * If an exception is thrown the transaction scope is unknown. So a rollback
     * should be performed.
     * </p>
     */
    public void commit() throws PersistenceException {
        // If the commit throws, mTransaction is not replaced and still holds the pending work;
        // call rollback to discard it before reusing this object.
        mDataSource.commitDistributedTransaction(mTransaction);
        // The fresh transaction uses the no-argument constructor, so it no longer gets the
        // performance monitor flag or factory that the constructor passed.
        mTransaction = new DistributedTransaction();
    }

    /**
     * resets the transaction. This method performs a rollback. However
     * currently no rollback capabilities are implemented here.
     */
    public void rollback() throws PersistenceException {
        // Rollback only drops the collected work by replacing the transaction; changes the data
        // source has already applied are not undone.
        mTransaction = new DistributedTransaction();
    }

    /**
     * calls the datasource to bind the new principal.
     * 
     * @return the result of the data source binding
     */
    public boolean bindNewPrincipalDatabag(final IInternalPrincipalDatabag principal) throws PersistenceException {
        // Binding goes straight to the data source and is not recorded in mTransaction, so commit
        // and rollback do not affect it.
        return mDataSource.bindNewPrincipalDatabag(principal);
    }
}
