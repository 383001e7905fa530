/*
 * Creates an assertion ticket for one user and backend system once, in the constructor, and then
 * puts that same ticket string into every carrier passed to enrich. The local logon id comes from
 * the user's first account, and the recipient SID and client come from the system attributes
 * "r3name" and "client". A nested privileged action produces the ticket by calling a helper class
 * located through reflection. Any failure while creating it becomes a
 * NoLogonDataAvailableException with code 0, so an instance is only returned when creation
 * finished without error.
 */
package com.sap.security.core.umap.imp.authndata;

import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.umap.NoLogonDataAvailableException;
import com.sap.security.api.umap.system.ISystemLandscapeObject;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.umap.imp.UserMappingDataImp;
import com.sap.security.core.umap.imp.UserMappingUtils;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.Properties;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

public class AssertionTicketAuthnData extends AbstractAuthnData {
	
	AssertionTicketAuthnData(IUser user, UserMappingDataImp userMappingData) throws NoLogonDataAvailableException {
		super(user, userMappingData);
		String method = "AssertionTicketAuthnData(IUser user, UserMappingDataImp userMappingData)";
		
		ISystemLandscapeObject system = userMappingData.getSystem();
		
		String localUser;
		try {
			// Only the first user account is used. A UMException from getUserAccounts is logged to
			// the category and rethrown as NoLogonDataAvailableException code 0.
			localUser = user.getUserAccounts()[0].getLogonUid();
		} catch (UMException ex) {
			InternalUMFactory.CATEGORY.error(LOC, method,
				"User {0} does not have an associated user account.\n" +
				"Cannot generate an SAP authentication assertion ticket for that user and backend system {1}.\n" +
				"Please run the UME consistency check tool to check for inconcistencies in user management data and repair them.",
				new Object[]{UserMappingUtils.getLoggingStringForPrincipal(user), UserMappingUtils.getLoggingStringForSystem(system)}
			);
			LOC.traceThrowableT(Severity.ERROR, "Could not get user account for user.", ex);
			throw new NoLogonDataAvailableException("User has no user account.", 0);
		}
		
		try {			
			// The authentication scheme is always "default"; only the SID and client vary per
			// system.
			String authScheme = "default";
			String recipientSID = system.getAttribute("r3name");
			String recipientClient = system.getAttribute("client");

			// Run the ticket creation with no protection domains of its own, keeping the caller's domain combiner
			AccessControlContext acc = new AccessControlContext(
					new AccessControlContext(new ProtectionDomain[0]),
					AccessController.getContext().getDomainCombiner()
			);
			// A checked exception from run arrives here wrapped in PrivilegedActionException. The
			// catch below handles it the same way as any other failure, and also catches a failed
			// cast of the result to String.
			_assertionTicket = (String) AccessController.doPrivileged(
					new GetAssertionTicketPrivAction(user, system,
							localUser, authScheme, recipientSID, recipientClient),
							acc
			);

			if (LOC.beInfo()) {
				LOC.infoT("Successfully created SAP authentication assertion ticket"
					+ " for user {0} and backend system {1} with the following properties:"
					+ "\nLocal user             : \"{2}\""
					+ "\nAuthentication scheme  : \"{3}\""
					+ "\nRecipient system SID   : \"{4}\""
					+ "\nRecipient system client: \"{5}\"",
					new Object[] {
						UserMappingUtils.getLoggingStringForPrincipal(user),
						UserMappingUtils.getLoggingStringForSystem(system),
						localUser,
						authScheme,
						recipientSID,
						recipientClient
					}
				);
			}
		} catch (Exception ex) {
			// Whatever the cause, the caller gets the same code-0 exception; the underlying
			// throwable appears only in this trace.
			LOC.traceThrowableT(Severity.ERROR, "Creating assertion ticket failed for an unknown reason.", ex);
			throw new NoLogonDataAvailableException("Creating assertion ticket failed for an unknown reason.", 0);
		}
	}
	
	public String getType() {
		return "assertion ticket";
	}
	
	/**
	 * For connection properties, the user is set to the placeholder "$MYSAPSSO2$" and the ticket
	 * goes in the password field. Any earlier user or password values are overwritten.
	 */
	public void enrichI(Properties jcoProps) {
		jcoProps.setProperty("jco.client.user", "$MYSAPSSO2$");
		jcoProps.setProperty("jco.client.passwd", _assertionTicket);
	}
	
	public void enrichI(HttpURLConnection connection) {
		// setRequestProperty replaces any MYSAPSSO2 header already set on the connection instead
		// of adding a second one.
		connection.setRequestProperty("MYSAPSSO2", _assertionTicket);
	}
	
	public void enrichI(SOAPMessage message) {
		MimeHeaders headers = message.getMimeHeaders();
		// setHeader replaces every existing MYSAPSSO2 MIME header value with this ticket.
		headers.setHeader("MYSAPSSO2", _assertionTicket);
	}
	
	/**
	 * Set once by the constructor and only read by the enrichI methods afterwards.
	 */
	private String _assertionTicket;
	
	private static final String ASSERTION_TICKET_HEADER_NAME = "MYSAPSSO2";
	private static final Location LOC = Location.getLocation(AssertionTicketAuthnData.class);
	
	
	/**
	 * Creates the ticket under the restricted context built by the constructor. The helper's
	 * checked exceptions leave run as UMException.
	 */
	private static class GetAssertionTicketPrivAction implements PrivilegedExceptionAction {
			
		public GetAssertionTicketPrivAction(IUser user, ISystemLandscapeObject system, String localUser, String authScheme, String recipientSID, String recipientClient) {
			_user = user;
			_system = system;
			_localUser = localUser;
			_authScheme = authScheme;
			_recipientSID = recipientSID;
			_recipientClient = recipientClient;
		}
		
		public Object run() throws Exception {
			String method = "run()";
			try {
				// The helper class is looked up by name on first use. Its Method object is kept in
				// a static field, so later instances skip the lookup.
				if (_createAssertionTicketMethod == null) {
					Class sapLogonTicketHelperClass = Class.forName("com.sap.security.core.server.jaas.SAPLogonTicketHelper");
					_createAssertionTicketMethod = sapLogonTicketHelperClass.getMethod("createAssertionTicket",
							new Class[] {
								String.class,
								String.class,
								String.class,
								String.class
					});
				}
				// The target is null, so createAssertionTicket is called as a static method with
				// the four strings in the order it was looked up with: local user, scheme, SID,
				// client.
				Object ticketObject = _createAssertionTicketMethod.invoke(null,
						new Object[] {
							_localUser,
							_authScheme,
							_recipientSID,
							_recipientClient
				});
				// A null result is logged here and thrown as UMException. The catch below then
				// logs it a second time and wraps it again.
				if (ticketObject == null) {
					LOCATION.errorT(method, "The JAAS method responsible for the generation of SAP Authentication Assertion Tickets returned null instead of a valid ticket object"
						+ " for user {0} and backend system {1}.",
						new Object[] {
							UserMappingUtils.getLoggingStringForPrincipal(_user),
							UserMappingUtils.getLoggingStringForSystem(_system)
						}
					);
					throw new UMException("Could not get ticket.");
				}
				if (_getTicketMethod == null) {
					// getTicket is taken from the runtime class of the first ticket object seen,
					// and that cached Method is reused for all later ticket objects.
					_getTicketMethod = ticketObject.getClass().getMethod("getTicket", new Class[0]);
				}
				return _getTicketMethod.invoke(ticketObject, new Object[0]);
			} catch (Throwable th) {
				LOCATION.traceThrowableT(Severity.ERROR, method, "An error occurred while trying to generate an SAP authentication assertion ticket"
					+ " for user {0} and backend system {1}.",
					new Object[] {
						UserMappingUtils.getLoggingStringForPrincipal(_user),
						UserMappingUtils.getLoggingStringForSystem(_system)
					},
					th
				);
				throw new UMException(th, "Ticket generation failed.");
			}
		}
				
		private IUser _user;
		private ISystemLandscapeObject _system;
		private String _localUser;
		private String _authScheme;
		private String _recipientSID;
		private String _recipientClient;
		private static Method _getTicketMethod = null;		
		private static Method _createAssertionTicketMethod = null;
		
		private static final Location LOCATION = Location.getLocation(GetAssertionTicketPrivAction.class);
	}
}
