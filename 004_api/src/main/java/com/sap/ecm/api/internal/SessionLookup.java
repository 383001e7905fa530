package com.sap.ecm.api.internal;

import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;

import com.sap.ecm.api.ServiceException;

/**
 * Where and as whom a call goes to the document service. The service URL (its CMIS AtomPub URL,
 * or its browser binding URL ending in "/json") is a setting: the system property ecm.server.url,
 * or ecm.server.url.&lt;destination&gt; for a named destination.
 */
public class SessionLookup {

	public static final String SERVER_URL = "ecm.server.url";

	/**
	 * A single factory is shared by every lookup.
	 */
	private static final SessionFactory SESSION_FACTORY = SessionFactoryImpl.newInstance();

	private final String destination;
	private final String tenantId;
	private final String user;

	public SessionLookup() {
		this(null, null, null);
	}

	public SessionLookup(String destination, String tenantId, String user) {
		this.destination = destination;
		this.tenantId = tenantId;
		this.user = user;
	}

	public String getEcmServerUrl() {
		// Destination "x" reads ecm.server.url.x, and the plain property is not used as a
		// fallback.
		String property = destination == null ? SERVER_URL : SERVER_URL + "." + destination;
		String url = System.getProperty(property);
		// A blank value counts as unset. The property is read on every call, so a change takes
		// effect on the next call.
		if (url == null || url.trim().length() == 0) {
			throw new ServiceException("No document service URL: system property " + property + " is not set");
		}
		return url.trim();
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getUser() {
		return user;
	}

	public static SessionFactory getOpenCmisSessionFactory() {
		return SESSION_FACTORY;
	}
}
