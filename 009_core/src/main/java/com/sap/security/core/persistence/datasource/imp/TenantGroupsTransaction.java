/*
 * Rejects every create, delete or update of a group principal whose data source is a tenant group
 * data source, and does nothing for all other principals. Each write method reads the databag's ID
 * parts, tests the first against "GRUP" and the second with TenantGroups.isTenantGroupDatasource,
 * and on a match throws PersistenceException naming the third part. Nothing is queued or written,
 * so commit and rollback have no work to do.
 */
package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;

public class TenantGroupsTransaction implements IDataSourceTransaction {
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/TenantGroupsTransaction.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
    public static final IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);
    private TenantGroups mDatasource;

    public TenantGroupsTransaction(TenantGroups aContextDatasource) {
        mDatasource = aContextDatasource;
    }

    public void createPrincipalDatabag(IInternalPrincipalDatabag aPrincipalDatabag) throws PersistenceException {
        // A null databag is accepted silently instead of being rejected.
        if (aPrincipalDatabag == null) return;
        String[] idParts = aPrincipalDatabag.getIDParts();
        // Parts 0 and 1 are read for every non-null databag, so getIDParts must return at least
        // two elements; part 2 is read only when building the error message. For example, parts
        // {"GRUP", a tenant group source, "T1"} yield "Group <uniqueID> of tenant group T1 cannot
        // be created."
        if (idParts[0].equals("GRUP")
            && TenantGroups.isTenantGroupDatasource(idParts[1])) {
            throw new PersistenceException(new StringBuffer().append("Group ")
                    .append(aPrincipalDatabag.getUniqueID())
                    .append(" of tenant group ")
                    .append(idParts[2])
                    .append(" cannot be created.").toString());
        }
    }

    public void deletePrincipalDatabag(IPrincipalDatabag aPrincipalDatabag) throws PersistenceException {
        if (aPrincipalDatabag == null) return;
        String[] idParts = aPrincipalDatabag.getIDParts();

        // Deletion follows the same rule as creation and differs only in the message text.
        if (idParts[0].equals("GRUP")
            && TenantGroups.isTenantGroupDatasource(idParts[1])) {
            throw new PersistenceException(new StringBuffer().append("Group ")
                    .append(aPrincipalDatabag.getUniqueID())
                    .append(" of tenant group ")
                    .append(idParts[2])
                    .append(" cannot be deleted.").toString());
        }
    }

    public void updatePrincipalDatabag(IInternalPrincipalDatabagMaint aPrincipalDatabag) throws PersistenceException {
        if (aPrincipalDatabag == null) return;
        String[] idParts = aPrincipalDatabag.getIDParts();
        // Updates are refused under the same test, so tenant group membership cannot be changed
        // through this transaction.
        if (idParts[0].equals("GRUP")
            && TenantGroups.isTenantGroupDatasource(idParts[1])) {
            throw new PersistenceException(new StringBuffer().append("Group ")
                    .append(aPrincipalDatabag.getUniqueID())
                    .append(" of tenant group ")
                    .append(idParts[2])
                    .append(" cannot be updated.").toString());
        }
    }

    /**
     * Commit has nothing to apply because the write methods record no pending work.
     */
    public void commit() throws PersistenceException {
       //do nothing
    }

    public void rollback() {
       //do nothing
    }

    /**
     * Always returns false for any argument, including null, without consulting the data source.
     */
    public boolean bindNewPrincipalDatabag(IInternalPrincipalDatabag aPrincipalDatabag)
        throws PersistenceException {
        return false;
    }
}
