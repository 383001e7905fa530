/*
 * Keeps the remote role data sources of the principal databag factory in step with producer
 * events. An added producer gets one RemoteRolesDataSource registered under ID_PREFIX plus its ID.
 * A removed producer's source is removed by that same ID, and an alias rename only clears the role
 * cache.
 */
package com.sap.security.core.persistence.remote.fpn.imp;

import com.sap.security.core.imp.RoleFactory;
import com.sap.security.core.persistence.datasource.IDataSourceMetaData;
import com.sap.security.core.persistence.datasource.imp.RemoteRolesDataSource;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.remote.fpn.IRemoteProducerAccessListener;

public class RemoteProducerAccessListener implements IRemoteProducerAccessListener {

    public void producerAdded(String producerID) throws Exception {
        if (producerID == null) throw new Exception("Parameter producerID must not be null.");
        // Rejects lowercase letters, since uppercasing changes them: "Abc" fails here, while
        // "ABC_1" passes every check.
        if (!producerID.equals(producerID.toUpperCase())) {
            throw new Exception("Producer ID must not contain mixed case characters.");
        }
        if ((producerID.length() > 10) || (producerID.length() == 0)) {
            throw new Exception("Producer ID must have 1-10 characters.");
        }
        // Only A to Z, 0 to 9 and underscore pass; characters that uppercase to themselves, such
        // as '-', are caught here.
        for (int i=0; i<producerID.length(); i++) {
            char c = producerID.charAt(i);
            if ((c<'A' || c>'Z') && (c<'0' || c>'9') && (c != '_')) {
                throw new Exception("Illegal character found: \"" + c + "\". Allowed characters are [A-Z],[0-9],_");
            }
        }
        // Nothing to do if a data source for this producer is already registered
        IDataSourceMetaData [] dsmd = PrincipalDatabagFactory.getInstance().getDataSourceMetaData();
        for (int i=0; i<dsmd.length; i++) {
            if (dsmd[i].getDataSourceID().equals(RemoteRolesDataSource.ID_PREFIX + producerID)) return;
        }
        RemoteRolesDataSource ds = new RemoteRolesDataSource(producerID);
        ds.init(null);
        PrincipalDatabagFactory.getInstance().addDataSource(ds);
    }
    
    public void producerRemoved(String producerID) throws Exception {
        // The ID is not validated here; it is used as given to build the data source ID.
        PrincipalDatabagFactory.getInstance().removeDataSource(RemoteRolesDataSource.ID_PREFIX + producerID);
    }
    
    public void producerAliasRenamed(String producerID, String oldProducerAlias, String newProducerAlias) 
        throws Exception {
        RoleFactory.invalidateCache();
    }
    
}
