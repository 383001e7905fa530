/*
 * Abstract base for classes that add a user's logon data for a mapped backend system to an
 * outgoing request. The request can be a Properties set of connection settings, an
 * HttpURLConnection or a SOAPMessage. Each public enrich call first runs the subclass's matching
 * enrichI hook. Only if that hook returns without an exception does it then log and audit the use,
 * so a failed enrichment leaves no audit event. The user and mapping data given to the constructor
 * are kept for the subclasses and for the log text.
 */
package com.sap.security.core.umap.imp.authndata;

import com.sap.security.api.IUser;
import com.sap.security.api.umap.NoLogonDataAvailableException;
import com.sap.security.core.umap.imp.UserMappingDataImp;
import com.sap.security.core.umap.imp.UserMappingUtils;
import com.sap.tc.logging.Location;

import java.net.HttpURLConnection;
import java.util.Properties;

import javax.xml.soap.SOAPMessage;

public abstract class AbstractAuthnData {
	protected IUser _user;
	protected UserMappingDataImp _userMappingData;
	
	protected AbstractAuthnData(IUser user, UserMappingDataImp userMappingData) {
		this._user = user;
		this._userMappingData = userMappingData;
	}
	
	/**
	 * Returns the label that logUsage puts into the info message, such as "assertion ticket".
	 */
	public abstract String getType();
	
	/**
	 * All three enrich overloads follow the same order: enrichI must succeed before logUsage runs.
	 * If it throws NoLogonDataAvailableException, that exception passes straight to the caller.
	 */
	public void enrich(Properties jcoProps) throws NoLogonDataAvailableException {
		enrichI(jcoProps);
		logUsage();
	}

	public void enrich(HttpURLConnection connection) throws NoLogonDataAvailableException {
		enrichI(connection);
		logUsage();
	}
	
	public void enrich(SOAPMessage message) throws NoLogonDataAvailableException {
		enrichI(message);
		logUsage();
	}
	
	protected abstract void enrichI(Properties jcoProps) throws NoLogonDataAvailableException;
	protected abstract void enrichI(HttpURLConnection connection) throws NoLogonDataAvailableException;
	protected abstract void enrichI(SOAPMessage message) throws NoLogonDataAvailableException;
	
	/**
	 * The info trace is built only when info level is on, but the "USERMAPPING.USE" audit event is
	 * written on every call.
	 */
	protected void logUsage() {
		if (LOC.beInfo()) {
			LOC.infoT("Successfully added logon data of type {0} for user {1} and system {2}.", new Object[] {
				getType(),
				UserMappingUtils.getLoggingStringForPrincipal(_user),
				UserMappingUtils.getLoggingStringForSystem(_userMappingData.getSystem())
			});
		}
		UserMappingUtils.writeSecurityAuditEvent("USERMAPPING.USE", _userMappingData);
	}

	private static final Location LOC = Location.getLocation(AbstractAuthnData.class);
}
