package com.sap.security.saml2.idp.core.persistence;

import com.sap.security.saml2.idp.api.IdPServiceAccessor;
import com.sap.security.saml2.idp.api.cache.ICacheAccess;
import com.sap.security.saml2.idp.api.locking.ILocking;
import com.sap.security.saml2.idp.api.persistence.IDatabaseAccess;
import com.sap.security.saml2.idp.api.persistence.IDatabaseContext;
import com.sap.security.saml2.idp.api.persistence.IdPPersistenceException;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.transaction.TransactionTicket;
import com.sap.transaction.TxManager;

import javax.sql.DataSource;

/**
 * This is the implementation of the IDatabaseAccess interface.
 * It contains the transaction managemant.
 * 
 *
 */
public class DatabaseAccessImpl implements IDatabaseAccess {

    private static final Location LOC = Location.getLocation(DatabaseAccessImpl.class);

    private DataSource mDataSource = null;

    private ICacheAccess mCacheAccess = null;

    private ILocking mLocking = null;

    public DatabaseAccessImpl(DataSource datasource, ICacheAccess cacheAccess, ILocking locking) {
        mDataSource = datasource;
        mCacheAccess = cacheAccess;
        mLocking = locking;
    }

    /**
     * From now on every operation will be done in the same transaction until the
     * transaction will be commited or rolled back by calling commit or rollback
     * on the returning object.
     * If there is a transaction context open when the <tt>createIsolatedTransaction</tt>
     * parameter is true a nested transaction will be opened.
     * If the parameter is false or no transaction context is open so a normal 
     * transaction will be opened.
     * 
     * @param createIsolatedTransaction If this parameter is true a complete 
     *                                  isolated transaction will be opened.
     * @return Returns an object which holds the transaction context.
     * 
     * @throws IdPPersistenceException If an error occurs while creating the database context.
     */
    public IDatabaseContext beginTransaction(boolean createIsolatedTransaction)
        throws IdPPersistenceException {

        // Any failure, including in ticket creation or fetching the request, is wrapped in
        // IdPPersistenceExceptionImpl.
        try {
            TransactionTicket ticket = null;
            if (createIsolatedTransaction) {
                // requiresNew suspends the current transaction context and starts an independent
                // one.
                ticket = TxManager.requiresNew();
                if (LOC.beDebug()) {
                    LOC.debugT("Transaction successfully opened. Ticket=" + ticket.toString());
                }
            }
            else {
                // required joins an existing transaction or starts one if none is open.
                ticket = TxManager.required();
                if (LOC.beDebug()) {
                    LOC.debugT("Transaction successfully opened. Ticket=" + ticket.toString());
                }
            }
            // The context carries the current HTTP servlet request from the IdP service.
            return new DatabaseContextImpl(mDataSource, ticket, mCacheAccess, mLocking, IdPServiceAccessor
            		.getIdPService().getHttpServletRequest());
        } catch (Exception e) {
            if (LOC.beDebug())
                LOC.traceThrowableT(Severity.DEBUG, "Exception while starting transaction.", e);
            
            throw new IdPPersistenceExceptionImpl(LOC, e);
        }
    }

    /**
     * Commit all changes in the current transaction.
     * After this call the current context will not be valid and can not
     * be used anymore.
     * 
     * @param context The transaction context which has to be commited.
     * @throws IdPPersistenceException If an error occurs while commiting the
     *                                 transaction.
     */
    public void commitTransaction(IDatabaseContext context) throws IdPPersistenceException {
        try {
            TransactionTicket ticket = null;
            try {
                // to close connection will cause the flush will be done here
                // and in case of any constraint violation this will cause an exception to be thrown!
                ((DatabaseContextImpl) context).closeConnection();

                // A context already marked for rollback is not committed, but its level is still
                // left below.
                ticket = context.getTransactionTicket();
                if (ticket != null && !context.isMarkedForRollback()) {
                    TxManager.commitLevel(ticket);
                    if (LOC.beDebug()) {
                        LOC.debugT("Transaction successfully comitted. Ticket=" + ticket.toString());
                    }
                }
            } finally {
                // Leaving the level runs even when closeConnection or commitLevel throws, so the
                // transaction level is never left open.
                if (ticket != null) {
                    TxManager.leaveLevel(ticket);
                    ((DatabaseContextImpl) context).removeTicket();
                    if (LOC.beDebug()) {
                        LOC.debugT("Transaction context left after commit. Ticket=" + ticket.toString());
                    }
                }
            }
        } catch (Exception e) {
            if (LOC.beError()) {
                LOC.traceThrowableT(Severity.ERROR, "Exception caught while committing transaction.", e);
            }

            throw new IdPPersistenceExceptionImpl(LOC, e);
        }

    }

    /**
     * Mark a transaction for rollback.
     * After this call the current context will not be valid and can not
     * be used anymore.
     * If the transaction is marked for rollback only so nothing will be done
     * except closing the transaction level!
     * 
     * 
     * @param context The transaction context which has to be rolled back.
     * @throws IdPPersistenceException If an error occurs while rolling back the
     *                                 transaction.
     */
    public void rollbackTransaction(IDatabaseContext context) throws IdPPersistenceException {
        // A null context is ignored, so this can run unconditionally in cleanup paths.
        if (context == null) {
            return;
        }
        try {
            TransactionTicket ticket = null;
            try {
                ((DatabaseContextImpl) context).closeConnection();

                ticket = context.getTransactionTicket();
                // Only marks rollback; the actual rollback happens when the level is left. An
                // already marked context needs no second mark.
                if (ticket != null && !context.isMarkedForRollback()) {
                    TxManager.setRollbackOnly();
                    if (LOC.beDebug()) {
                        LOC.debugT("Transaction marked for rollback. Ticket=" + ticket.toString());
                    }
                }
            } finally {
                // Runs even if closing the connection fails, so the level is always left once a
                // ticket was read.
                if (ticket != null) {
                    TxManager.leaveLevel(ticket);
                    ((DatabaseContextImpl) context).removeTicket();
                    if (LOC.beDebug()) {
                        LOC.debugT("Transaction context left after rollback. Ticket=" + ticket.toString());
                    }
                }

            }
        } catch (Exception e) {
            if (LOC.beError()) {
                LOC.traceThrowableT(Severity.ERROR, "Exception caught while rollback transaction.", e);
            }

            throw new IdPPersistenceExceptionImpl(LOC, e);
        }

    }

}
