/*
 * Passes on the logon ticket the user already holds rather than creating a new one. The
 * constructor reads the transient attribute "MYSAPSSO2_STRING" from namespace
 * "com.sap.security.core.usermanagement". If that attribute is missing, it logs an info message
 * and throws NoLogonDataAvailableException with code 6. The enrichI methods then put the ticket
 * into connection properties as the password, or add it to HTTP and SOAP requests as a MYSAPSSO2
 * cookie.
 */
package com.sap.security.core.umap.imp.authndata;

import com.sap.security.api.IUser;
import com.sap.security.api.umap.NoLogonDataAvailableException;
import com.sap.security.core.umap.imp.UserMappingDataImp;
import com.sap.security.core.umap.imp.UserMappingUtils;
import com.sap.tc.logging.Location;

import java.net.HttpURLConnection;
import java.util.Properties;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

public class LogonTicketAuthnData extends AbstractAuthnData {

	LogonTicketAuthnData(IUser user, UserMappingDataImp userMappingData) throws NoLogonDataAvailableException {
		super(user, userMappingData);
		
		// A value that is not a String here makes the cast throw ClassCastException, not
		// NoLogonDataAvailableException.
		this._logonTicket = (String) user.getTransientAttribute("com.sap.security.core.usermanagement", "MYSAPSSO2_STRING");
		
		if (_logonTicket == null) {
			if (LOC.beInfo()) {
				LOC.infoT("Cannot provide the SAP logon ticket of user {0} because there is no existing logon ticket."
					+ " Most likely the reason is that the user has not been authenticated."
					+ " Systems which are configured to use SAP logon tickets (not SAP authentication assertion tickets)"
					+ " can only be used for connections of authenticated users.",
					new Object[] {
						UserMappingUtils.getLoggingStringForPrincipal(user)
					}
				);
			}
			
			throw new NoLogonDataAvailableException("No logon ticket available.", 6);
		}
		
		else {
			if (LOC.beInfo()) {
				LOC.infoT("Successfully retrieved the existing SAP logon ticket of user {0}.",
					new Object[] {UserMappingUtils.getLoggingStringForPrincipal(user)}
				);
			}
		}
	}

	public String getType() {
		return "logon ticket";
	}

	public void enrichI(Properties jcoProps) {
		// Same placeholder user and password layout as the assertion ticket, so the receiving side
		// handles both ticket kinds alike.
		jcoProps.setProperty("jco.client.user", "$MYSAPSSO2$");
		jcoProps.setProperty("jco.client.passwd", _logonTicket);
	}

	public void enrichI(HttpURLConnection connection) {
		// The ticket is appended to the existing Cookie header. For example, "A=1" becomes "A=1;
		// MYSAPSSO2=<ticket>". Calling this twice on one connection appends the cookie twice.
		String headerValueForTicket = "MYSAPSSO2=" + _logonTicket;
		String existingHeaderValue = connection.getRequestProperty(COOKIE_HEADER_NAME);
		String newHeaderValue;
		if (existingHeaderValue != null) {
			newHeaderValue = existingHeaderValue + "; " + headerValueForTicket;
		}
		else {
			newHeaderValue = headerValueForTicket;
		}
		
		connection.setRequestProperty(COOKIE_HEADER_NAME, newHeaderValue);
	}

	public void enrichI(SOAPMessage message) {
		String headerValueForTicket = "MYSAPSSO2=" + _logonTicket;
		MimeHeaders headers = message.getMimeHeaders();
		// Only the first existing Cookie value is merged. setHeader then replaces all Cookie
		// values, so headers "A=1" and "B=2" become a single "A=1; MYSAPSSO2=<ticket>".
		String[] existingHeaders = headers.getHeader(COOKIE_HEADER_NAME);
		String newHeaderValue;
		if (existingHeaders != null && existingHeaders.length > 0) {
			newHeaderValue = existingHeaders[0] + "; " + headerValueForTicket;
		}
		else {
			newHeaderValue = headerValueForTicket;
		}
		headers.setHeader(COOKIE_HEADER_NAME, newHeaderValue);
	}
	
	/**
	 * Never null once construction succeeds, because the constructor throws instead.
	 */
	private String _logonTicket;
	
	private static final String COOKIE_HEADER_NAME = "Cookie";
	private static final Location LOC = Location.getLocation(LogonTicketAuthnData.class);
}
