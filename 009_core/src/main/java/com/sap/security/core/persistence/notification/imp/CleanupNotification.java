/*
 * Serializable notification event that carries the unique ID of a principal to clean up, plus the
 * ID of the data source that raised it.
 */
package com.sap.security.core.persistence.notification.imp;

import com.sap.security.core.persistence.notification.IPersistenceNotification;
import com.sap.security.core.persistence.notification.NotificationException;

/**
 * Notification event that carries the unique ID of a principal to clean up.
 */
public class CleanupNotification implements IPersistenceNotification {

    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/notification/imp/CleanupNotification.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";

    static final long serialVersionUID = -6671770537280869560L;

    private String mUniqueID;
    /**
     * Set only through setCaller, never by a constructor, so it stays null until a caller is
     * assigned.
     */
    private String mCaller;

    /**
     * {@inheritDoc}
     */
    public String getCaller() {
        return mCaller;
    }

    /**
     * {@inheritDoc}
     */
    public void setCaller(String dataSourceID) {
        mCaller = dataSourceID;
    }

    /**
     * Leaves the unique ID null; only the one-argument constructor refuses a null ID.
     */
    public CleanupNotification() {
    }

    public CleanupNotification(String uniqueIDOfPrincipalToCleanup)
            throws NotificationException {
        // A null ID is refused with a NotificationException, so any event built through this
        // constructor always holds a non-null ID.
        if (uniqueIDOfPrincipalToCleanup == null) {
            throw new NotificationException(
                    "CleanupNotification for principal to cleanup \"null\" is" +
                            " not allowed."
            );
        }
        mUniqueID = uniqueIDOfPrincipalToCleanup;
    }

    public String getUniqueID() {
        return mUniqueID;
    }
}
