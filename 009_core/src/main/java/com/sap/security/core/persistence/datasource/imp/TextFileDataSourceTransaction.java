package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;

import java.util.Vector;

/**
 * Buffers create, update and delete requests in call order and replays them against the text file
 * persistence only on commit.
 */
public class TextFileDataSourceTransaction implements IDataSourceTransaction {

    public final static String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/TextFileDataSourceTransaction.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

    // constants for action type definition
    private final static int ADD_ACTION    = 0;
    private final static int UPDATE_ACTION = 1;
    private final static int DELETE_ACTION = 2;

    private TextFilePersistence mTextFilePersistence;
    private Vector mActions;
    private static IUMTrace mTrace = InternalUMFactory.getTrace(TextFileDataSourceTransaction.VERSIONSTRING);

    /**
     * Constructor
     * @param aTextFilePersistence - instance of textfile persitence to do modifications
     */
    public TextFileDataSourceTransaction(TextFilePersistence aTextFilePersistence) {

        if (mTrace.bePath()) {
            mTrace.entering("constructor", new Object[] {aTextFilePersistence});
        }

        mActions = new Vector();
        mTextFilePersistence = aTextFilePersistence;

        if (mTrace.bePath()) {
            mTrace.exiting("constructor");
        }
    }

    /**
     * Adds a new entry for resolvable by commit to the pending actions
     *<BR>
     * @param aPrincipalDatabag principal databag represents the created information
     * @exception PersistenceException - exceptions to report
     *
     */
    public void createPrincipalDatabag(IInternalPrincipalDatabag aPrincipalDatabag)
        throws PersistenceException {

        if (mTrace.bePath()) {
            mTrace.entering("createPrincipalDatabag", new Object[] {aPrincipalDatabag});
        }

        // Nothing is written yet; a null databag is queued as well and only reaches the
        // persistence at commit.
        mActions.add(new ActionWrapper(ADD_ACTION, aPrincipalDatabag));

        if (mTrace.bePath()) {
            mTrace.exiting("createPrincipalDatabag");
        }
    }

    /**
     * Adds a new entry for resolvable by commit to the pending actions
     *<BR>
     * @param aPrincipalDatabag principal databag to be deleted
     * @exception PersistenceException - exceptions to report
     *
     */
    public void deletePrincipalDatabag(IPrincipalDatabag aPrincipalDatabag)
        throws PersistenceException {

        if (mTrace.bePath()) {
            mTrace.entering("deletePrincipalDatabag", new Object[] {aPrincipalDatabag});
        }

        mActions.add(new ActionWrapper(DELETE_ACTION, aPrincipalDatabag));

        if (mTrace.bePath()) {
            mTrace.exiting("deletePrincipalDatabag");
        }
    }

    /**
     * Adds a new entry for resolvable by commit to the pending actions
     *<BR>
     * @param aPrincipalDatabag principal databag represents the updated information
     * @exception PersistenceException - exceptions to report
     *
     */
    public void updatePrincipalDatabag(IInternalPrincipalDatabagMaint aPrincipalDatabag)
        throws PersistenceException {

        if (mTrace.bePath()) {
            mTrace.entering("updatePrincipalDatabag", new Object[] {aPrincipalDatabag});
        }

        mActions.add(new ActionWrapper(UPDATE_ACTION, aPrincipalDatabag));

        if (mTrace.bePath()) {
            mTrace.exiting("updatePrincipalDatabag");
        }
    }

    /**
     * commits all pending actions for this transaction
     *<BR>
     * @exception PersistenceException - exceptions to report
     *
     */
    public void commit() throws PersistenceException {

        if (mTrace.bePath()) {
            mTrace.entering("commit");
        }

        // Actions run in the order they were queued, so a create followed by an update of the same
        // databag works only in that order. The list is not cleared afterwards, so a second commit
        // replays every action again.
        int lActionSize = mActions.size();

        for (int i=0; i < lActionSize; i++) {

            ActionWrapper lAW = (ActionWrapper)mActions.elementAt(i);

            // The casts rely on each action type having been queued by the matching method; an
            // unknown type is skipped. If one call throws, later actions are not run and earlier
            // ones stay written.
            switch (lAW.getActionType()) {

                case ADD_ACTION:
                    mTextFilePersistence.createPrincipalDatabag((IInternalPrincipalDatabag)lAW.getPrincipalDatabag());
                    break;
                case UPDATE_ACTION:
                    mTextFilePersistence.updatePrincipalDatabag((IInternalPrincipalDatabagMaint)lAW.getPrincipalDatabag());
                    break;
                case DELETE_ACTION:
                    mTextFilePersistence.deletePrincipalDatabag(lAW.getPrincipalDatabag());
                    break;
            }
        }

        if (mTrace.bePath()) {
            mTrace.exiting("commit");
        }
    }

    /**
     * Roles back all pending actions for this transaction
     *<BR>
     *
     */
    public void rollback() {

        if (mTrace.bePath()) {
            mTrace.entering("rollback");
        }

        // forget all pending actions
        mActions = new Vector();

        if (mTrace.bePath()) {
            mTrace.exiting("rollback");
        }
    }

    /**
     *<BR>
     * return true if a new IPrincipalDatabag could be creted in this db
     * @exception PersistenceException - exceptions to report
     * @return the result of the text file persistence
     */
    public boolean bindNewPrincipalDatabag(IInternalPrincipalDatabag aPrincipalDatabag) throws PersistenceException {

        if (mTrace.bePath()) {
            mTrace.entering("bindNewPrincipalDatabag", new Object[] {aPrincipalDatabag});
        }

        // Passed straight through rather than queued, so the answer reflects the current
        // persistence state, not pending actions.
        boolean lResult = mTextFilePersistence.bindNewPrincipalDatabag(aPrincipalDatabag);

        if (mTrace.bePath()) {
            mTrace.exiting("bindNewPrincipalDatabag", new Boolean(lResult));
        }

        return lResult;
    }


    /**
     * Pairs an action type with its databag. equals and hashCode both dereference the databag and
     * throw on a null one; hashCode joins type and unique ID, e.g. type 1 and ID "U1" give the
     * hash of "1U1".
     */
    public class ActionWrapper {

        private int mActionType;
        private IPrincipalDatabag mPrincipalDatabag;

        public ActionWrapper(int aActionType, IPrincipalDatabag aPrincipalDatabag) {
            mActionType = aActionType;
            mPrincipalDatabag = aPrincipalDatabag;
        }

        public boolean equals(Object aObject) {
            if (!(aObject instanceof ActionWrapper)) {
                return false;
            }
            ActionWrapper lAW = (ActionWrapper)aObject;
            return (lAW.getActionType() == mActionType) && lAW.getPrincipalDatabag().equals(mPrincipalDatabag);

        }
        public int hashCode() {
            StringBuffer result = new StringBuffer();
            result.append(mActionType).append(mPrincipalDatabag.getUniqueID());
            return result.toString().hashCode();

        }

        public IPrincipalDatabag getPrincipalDatabag() {
            return mPrincipalDatabag;
        }

        public int getActionType() {
            return mActionType;
        }

        public String toString() {
            StringBuffer res = new StringBuffer();
            switch (mActionType) {
                case ADD_ACTION:
                    res.append("ADD:\n");
                    break;
                case UPDATE_ACTION:
                    res.append("UPDATE:\n");
                    break;
                case DELETE_ACTION:
                    res.append("DELETE:\n");
                    break;
            }
            res.append(mPrincipalDatabag.toString());
            return res.toString();
        }
    }
}
