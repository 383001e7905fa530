/*
 * Checked exception a notification listener throws when passing on a persistence change fails; as
 * a PersistenceException, it is also caught by callers that handle persistence errors.
 */
package com.sap.security.core.persistence.notification;

import com.sap.security.core.persistence.datasource.PersistenceException;

public class NotificationException extends PersistenceException {

    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/notification/NotificationException.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";

    static final long serialVersionUID = 6276688010757344839L;

    public NotificationException() {
    }

    /**
     * Keeps the underlying failure as the reason, as PersistenceNotificationListener does when it
     * wraps a PersistenceException.
     */
    public NotificationException(Throwable reason) {
        super(reason);
    }

    public NotificationException(String reason) {
        super(reason);
    }
}
