/*
 * Receives persistence notifications for one client and, for cleanup notifications only, drops the
 * named principal from the role caches. Role IDs are also reported to RoleFactory as removed;
 * other notification types are ignored.
 */
package com.sap.security.core.imp;

import com.sap.security.api.UMException;
import com.sap.security.core.persistence.notification.IPersistenceNotification;
import com.sap.security.core.persistence.notification.IPersistenceNotificationListener;
import com.sap.security.core.persistence.notification.NotificationException;
import com.sap.security.core.persistence.notification.imp.CleanupNotification;

/**
 * Role cleanup listener.<br>
 * 
 */
public class RoleCleanupListener implements IPersistenceNotificationListener {

	static final long serialVersionUID = 1250166734391295515L;

	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/RoleCleanupListener.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";

	/**
	 * Client passed with every RoleFactory call.
	 */
	private String mClient = null;

	/**
	 * Creates a role cleanup listener.
	 */
	public RoleCleanupListener(String client) {
		mClient = client;
	}

	/**
	 * Callback method for role cleanup.
	 */
	public void notify(IPersistenceNotification persistenceNotification)
			throws NotificationException {
		if (persistenceNotification instanceof CleanupNotification) {
			CleanupNotification cNotification = (CleanupNotification) persistenceNotification;
			String uniqueID = cNotification.getUniqueID();
			// remove role from cache
			try {
				// Only IDs with the ROLE prefix get the removal call; every cleaned-up ID is
				// invalidated.
				if (uniqueID.startsWith("ROLE")) {
					RoleFactory.removeRolePerformed(mClient, uniqueID, true);
				}
				RoleFactory.invalidateRoleInCache(mClient, uniqueID);
			} catch (UMException umex) {
				// Cache failures surface to the notifier as NotificationException.
				throw new NotificationException(umex);
			}
		}
	}

}
