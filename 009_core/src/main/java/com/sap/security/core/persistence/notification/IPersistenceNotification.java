package com.sap.security.core.persistence.notification;

import java.io.Serializable;

/**
 * The interface for Notification events that will be passed to the
 * <tt>IPersistenceNotificationListener</tt>.
 */
public interface IPersistenceNotification extends Serializable {
    /**
     * Version marker for this interface. It is a constant, so every implementing class inherits it
     * as a static field.
     */
    String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/notification/IPersistenceNotification.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

    /**
     * This identifies the node that caused the notification.
     *
     * @return The id of the datasource that caused the notification. May be
     *         <tt>null</tt>.
     */
    String getCaller();

    /**
     * Sets the identifier of the datasource that caused the notification.
     *
     * @param dataSourceID The identifier to set.
     */
    void setCaller(String dataSourceID);
}
