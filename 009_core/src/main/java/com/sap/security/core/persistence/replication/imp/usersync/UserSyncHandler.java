package com.sap.security.core.persistence.replication.imp.usersync;

import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.replication.IMessageHandler;
import com.sap.security.core.util.IUMTrace;

import java.util.Hashtable;

/**
 * message handler for synchronization of users
 */
public class UserSyncHandler implements IMessageHandler {

    public static final String VERSIONSTRING =
        "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/replication/imp/usersync/UserSyncHandler.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)";
    static final IUMTrace trace =
        InternalUMFactory.getTrace(VERSIONSTRING);
    /**
     * Static flag, refreshed from SyncService each time a handler is constructed, and shared by
     * all instances.
     */
    static boolean _isServiceEnabled;

    /**
     * Constructs instance.
     */
    public UserSyncHandler() {
        _isServiceEnabled = SyncService.isServiceEnabled();
    }

    /**
     * Handling of create message
     * @param users users to be synchronized.
     * @exception com.sap.security.api.UMException Exception
     */
    public void onCreateMessage(IUser[] users) throws UMException {
        // check if synced user tables service is enabled
        if (_isServiceEnabled) {

            // A null array is skipped with a warning rather than passed on to SyncService.
            if (null == users) {
                trace.warningT(
                    "onCreateMessage",
                    "no sync takes place, user is null");
            } else {
                // The operation name passed here is what saveSyncUser stores upper-cased and
                // getSyncUserStatus later matches.
                SyncService.autoSyncUsers(users, "CREATE");
            }
        }
    }

    /**
     * Handling of update message
     * @param users users to be synchronized.
     * @exception com.sap.security.api.UMException Exception
     */
    public void onUpdateMessage(IUser[] users) throws UMException {
// check if synced users from the service is enabled
        if (_isServiceEnabled) {

            if (null == users) {
                trace.warningT(
                    "onUpdateMessage",
                    "no sync takes place, user is null");
            } else {
                SyncService.autoSyncUsers(users, "UPDATE");
            }
        }
    }

    /**
     * Handling of delete message
     * @param uniqueNames unique names of the deleted users.
     * @exception com.sap.security.api.UMException Exception
     */
    public void onDeleteMessage(String[] uniqueNames, Hashtable excludesys)
    throws UMException {

        if (_isServiceEnabled) {

            if (null == uniqueNames) {
                trace.warningT(
                    "onDeleteMessage",
                    "no sync takes place, user is null");
            } else {
                SyncService.syncDeletedUsers(uniqueNames);
            }
        }
    }

    /**
     * Handling of rolechange message
     * @param uniqueids String[]
     * @exception com.sap.security.api.UMException Exception
     */
    public void onRoleChangeMessage(String[] uniqueids) throws UMException {
        // no operation here
    }
}
