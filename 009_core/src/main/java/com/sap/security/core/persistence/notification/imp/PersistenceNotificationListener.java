/*
 * Passes each persistence notification on to the shared PrincipalDatabagFactory instance. Any
 * PersistenceException raised there is turned into a NotificationException, so callers of the
 * listener interface see only the exception it declares.
 */
package com.sap.security.core.persistence.notification.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.notification.IPersistenceNotification;
import com.sap.security.core.persistence.notification.IPersistenceNotificationListener;
import com.sap.security.core.persistence.notification.NotificationException;
import com.sap.security.core.util.IUMTrace;

public class PersistenceNotificationListener
        implements IPersistenceNotificationListener {

    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/notification/imp/PersistenceNotificationListener.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";

    static final long serialVersionUID = 3997729439302833484L;

    /**
     * The trace is looked up once, when the class loads, keyed by this class's version string.
     */
    private static transient IUMTrace mTrace = InternalUMFactory.getTrace(
            PersistenceNotificationListener.VERSIONSTRING);

    /**
     * Synchronized on the listener object, so notifications delivered through one listener reach
     * the factory one at a time.
     */
    public synchronized void notify(
            IPersistenceNotification persistenceNotification)
            throws NotificationException {
        try {
            PrincipalDatabagFactory.getInstance().notify(persistenceNotification);
        } catch (PersistenceException pex) {
            // The original PersistenceException is kept as the reason of the wrapper.
            throw new NotificationException(pex);
        }
    }
}
