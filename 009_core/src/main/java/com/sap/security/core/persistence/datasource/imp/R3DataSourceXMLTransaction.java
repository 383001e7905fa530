/*
 * Forwards create, delete and update of principal databags to an R3PersistenceXML, passing this
 * transaction along as a second argument. A JDBC connection can be stored with putDBConnection and
 * read back with getDBConnection. Commit and rollback do nothing but trace. Every method wraps its
 * work in entry and exit trace calls that run only when path tracing is on.
 */
package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;

import java.sql.Connection;

public class R3DataSourceXMLTransaction implements IDataSourceTransaction
{
    /** $Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/R3DataSourceXMLTransaction.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $) */
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/R3DataSourceXMLTransaction.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
    /**
     * Receives every delegated operation; it is set once in the constructor and not checked, so a
     * null here shows up as a NullPointerException on the first delegated call.
     */
    private R3PersistenceXML mR3Persistence;
    /**
     * Null until putDBConnection is called; this class never opens, commits or closes the
     * connection itself.
     */
    private Connection       mConnection;
    /**
     * Shared by all instances; created once, when the class loads, from the version string.
     */
    private static IUMTrace  mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

    /**
     * The constructor.
     * 
     * @param r3Persistence the persistence that performs the operations
     */
    public R3DataSourceXMLTransaction(R3PersistenceXML r3Persistence)
    {
        // The bePath guard keeps the argument array from being built when path tracing is off.
        if (mTrace.bePath())
        {
            mTrace.entering("constructor",
                new Object[] { r3Persistence });
        }

        mR3Persistence = r3Persistence;

        if (mTrace.bePath())
        {
            mTrace.exiting("constructor");
        }
    }

    /**
     * @see com.sap.security.core.persistence.datasource.IDataSourceTransaction#createPrincipalDatabag(com.sap.security.core.persistence.IInternalPrincipalDatabag)
     */
    public void createPrincipalDatabag(IInternalPrincipalDatabag principal)
        throws PersistenceException
    {
        if (mTrace.bePath())
        {
            mTrace.entering("createPrincipalDatabag",
                new Object[] { principal });
        }

        // The transaction itself is passed as the second argument; a PersistenceException from the
        // persistence propagates to the caller and skips the exit trace below.
        mR3Persistence.createPrincipalDatabag(principal,
            this);

        if (mTrace.bePath())
        {
            mTrace.exiting("createPrincipalDatabag");
        }
    }

    /**
     * @see com.sap.security.core.persistence.datasource.IDataSourceTransaction#deletePrincipalDatabag(com.sap.security.core.persistence.IPrincipalDatabag)
     */
    public void deletePrincipalDatabag(IPrincipalDatabag principal)
        throws PersistenceException
    {
        if (mTrace.bePath())
        {
            mTrace.entering("deletePrincipalDatabag",
                new Object[] { principal });
        }

        // Same delegation pattern as create: this transaction goes along, and a failure leaves the
        // exit trace unwritten.
        mR3Persistence.deletePrincipalDatabag(principal,
            this);

        if (mTrace.bePath())
        {
            mTrace.exiting("deletePrincipalDatabag");
        }
    }

    /**
     * @see com.sap.security.core.persistence.datasource.IDataSourceTransaction#updatePrincipalDatabag(com.sap.security.core.persistence.IInternalPrincipalDatabagMaint)
     */
    public void updatePrincipalDatabag(
        IInternalPrincipalDatabagMaint principalMaint)
        throws PersistenceException
    {
        if (mTrace.bePath())
        {
            mTrace.entering("updatePrincipalDatabag",
                new Object[] { principalMaint });
        }

        // Takes the maintenance view of the databag rather than the plain databag, and passes this
        // transaction like the other write calls.
        mR3Persistence.updatePrincipalDatabag(principalMaint,
            this);

        if (mTrace.bePath())
        {
            mTrace.exiting("updatePrincipalDatabag");
        }
    }

    /**
     * Stores the connection without validation; a later call replaces it, and passing null clears
     * it.
     */
    public void putDBConnection(Connection connection)
    {
        if (mTrace.bePath())
        {
            mTrace.entering("putDBConnection",
                new Object[] { connection });
        }

        mConnection = connection;

        if (mTrace.bePath())
        {
            mTrace.exiting("putDBConnection");
        }
    }

    /**
     * Returns whatever putDBConnection stored last, or null if it was never called.
     */
    public Connection getDBConnection()
    {
        if (mTrace.bePath())
        {
            mTrace.entering("getDBConnection");
        }

        if (mTrace.bePath())
        {
            mTrace.exiting("getDBConnection",
                mConnection);
        }

        return mConnection;
    }

    /**
     * @see com.sap.security.core.persistence.datasource.IDataSourceTransaction#commit()
     */
    public void commit() throws PersistenceException
    {
        // Only traces: nothing is committed on mConnection and no PersistenceException is raised
        // here, so the declared exception never comes from this body.
        if (mTrace.bePath())
        {
            mTrace.entering("commit");
        }

        if (mTrace.bePath())
        {
            mTrace.exiting("commit");
        }
    }

    /**
     * @see com.sap.security.core.persistence.datasource.IDataSourceTransaction#rollback()
     */
    public void rollback()
    {
        // Only traces, like commit; this override declares no checked exception, so callers
        // holding this type need no try block.
        if (mTrace.bePath())
        {
            mTrace.entering("rollback");
        }

        if (mTrace.bePath())
        {
            mTrace.exiting("rollback");
        }
    }

    /**
     * @see com.sap.security.core.persistence.datasource.IDataSourceTransaction#bindNewPrincipalDatabag(com.sap.security.core.persistence.IInternalPrincipalDatabag)
     */
    public boolean bindNewPrincipalDatabag(IInternalPrincipalDatabag principal)
        throws PersistenceException
    {
        if (mTrace.bePath())
        {
            mTrace.entering("bindNewPrincipalDatabag",
                new Object[] { principal });
        }

        // Unlike create, delete and update, this delegation does not pass the transaction, so the
        // persistence gets only the principal.
        boolean result = mR3Persistence.bindNewPrincipalDatabag(principal);

        if (mTrace.bePath())
        {
            // The primitive result is boxed because the trace call takes an Object for the return
            // value.
            mTrace.exiting("bindNewPrincipalDatabag",
                new Boolean(result));
        }

        return result;
    }
}
