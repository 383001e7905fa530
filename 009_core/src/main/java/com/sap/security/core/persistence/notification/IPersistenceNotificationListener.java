package com.sap.security.core.persistence.notification;

import java.io.Serializable;

/**
 * Listener that receives notification events about changes to the
 * persistence.
 */
public interface IPersistenceNotificationListener extends Serializable {
    /**
     * Version marker for this listener interface. Implementations inherit it unless they declare
     * their own VERSIONSTRING, which hides this one.
     */
    String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/notification/IPersistenceNotificationListener.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

    /**
     * Callback that is used to pass relevant Notification Events to the
     * listener.
     *
     * @param persistenceNotification The Notification event
     * @throws NotificationException in case the notification process that is
     *                   initiated with this call failed.
     */
    void notify(IPersistenceNotification persistenceNotification)
            throws NotificationException;
}
