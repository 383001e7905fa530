/*
 * Chooses which logon-data class to create for a user mapping. The choice depends on the backend
 * system's logon method and, for ticket logon, on its "AuthenticationTicketType" attribute. A
 * missing system or logon method defaults to "SAPLOGONTICKET", and a missing ticket type defaults
 * to "SAP Logon Ticket". Unknown values are logged to the category and end in
 * NoLogonDataAvailableException. Exceptions thrown by the chosen constructor, such as a missing
 * logon ticket, pass straight to the caller.
 */
package com.sap.security.core.umap.imp.authndata;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IUser;
import com.sap.security.api.umap.NoLogonDataAvailableException;
import com.sap.security.api.umap.system.ISystemLandscapeObject;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.umap.imp.UserMappingDataImp;
import com.sap.security.core.umap.imp.UserMappingUtils;
import com.sap.tc.logging.Location;

public class AuthnDataFactory {

	public static AbstractAuthnData getAuthnData(UserMappingDataImp userMappingData) throws NoLogonDataAvailableException {
		String method = "getAuthnData(UserMappingDataImp userMappingData)";
		
		IPrincipal principal = userMappingData.getPrincipal();
		
		// A null principal also fails the instanceof test, so it gets the same
		// IllegalStateException as a group or role.
		if (!(principal instanceof IUser)) {
			throw new IllegalStateException("Authentication data can only be provided for users,"
				+ " but not for other principal types."
			);
		}
		
		IUser user = (IUser) principal;
		ISystemLandscapeObject system = userMappingData.getSystem();
		// A null system gives a null logon method, which falls into the default branch below. The
		// system is still passed to the logging helpers as null.
		String logonMethod = (system != null) ? system.getLogonMethod() : null;
		if (logonMethod == null) {
			if (LOC.beInfo()) {
				LOC.infoT("There is no logon method defined for system {0}. Using default logon method \"{1}\". (User: {2})",
					new Object[] {
						UserMappingUtils.getLoggingStringForSystem(system),
						"SAPLOGONTICKET",
						UserMappingUtils.getLoggingStringForPrincipal(user)
					}
				);
			}
			logonMethod = "SAPLOGONTICKET";
		}

		// Comparisons are case-sensitive. For example, "saplogonticket" matches no branch and ends
		// in the unsupported-method error with code 12.
		if (logonMethod.equals("SAPLOGONTICKET")) {
			/* assertion ticket vs. logon ticket */
			String ticketType =
				(system != null) ? system.getAttribute("AuthenticationTicketType") : null;
			if (ticketType == null) {
				// This info message is written without the beInfo guard used for the missing logon
				// method above.
				LOC.infoT("Attribute \"{0}\" of backend system {1} does not contain a value."
					+ "Using default ticket type \"{2}\".",
					new Object[] {
						"AuthenticationTicketType",
						UserMappingUtils.getLoggingStringForSystem(system),
					"SAP Logon Ticket"
					}
				);
				ticketType = "SAP Logon Ticket";
			}
			if ("SAP Logon Ticket".equals(ticketType)) {
				return new LogonTicketAuthnData(user, userMappingData);
			}
			else if ("SAP Assertion Ticket".equals(ticketType)) {
				return new AssertionTicketAuthnData(user, userMappingData);
			}
			else {
				// An unknown ticket type throws code 0, so callers cannot tell it apart from a
				// ticket creation failure by code alone.
				InternalUMFactory.CATEGORY.error(LOC, method,
					"The attribute \"{0}\" of the backend system with alias \"{1}\" has the invalid value \"{2}\".\n"
					+ "Cannot generate an SAP authentication assertion ticket for user {3} and the specified backend system.\n"
					+ "Please adjust the value of the system attribute. Supported values are \"{4}\" and \"{5}\".",
					new Object[] {
						"AuthenticationTicketType",
						UserMappingUtils.getLoggingStringForSystem(system),
						ticketType,
						UserMappingUtils.getLoggingStringForPrincipal(user),
						"SAP Logon Ticket",
						"SAP Assertion Ticket"
					}
				);
				throw new NoLogonDataAvailableException("Invalid system configuration.", 0);
			}
		}
		else if (logonMethod.equals("UIDPW")) {
			return new UIDPWAuthnData(user, userMappingData);
		}
		else if (logonMethod.equals("X509CERT")) {
			return new X509CertAuthnData(user, userMappingData);
		}
		else if (logonMethod.equals("NONE")) {
			LOC.debugT(method,
				"System with alias {0} has logon method \"{1}\", so no logon data will be provided for user {2}.",
				new Object[] {
					UserMappingUtils.getLoggingStringForSystem(system),
					logonMethod,
					UserMappingUtils.getLoggingStringForPrincipal(user)
				}
			);
			// "NONE" is a valid setting, so it is traced only at debug level. It still reaches the
			// caller as an exception, with code 13, rather than as a null result.
			throw new NoLogonDataAvailableException("System does not require credentials.", 13);
		}
		else {
			InternalUMFactory.CATEGORY.error(LOC, method,
				"The attribute \"{0}\" of the backend system with alias \"{1}\" has the invalid value \"{2}\".\n"
				+ "Cannot provide authentication data for user {3} and the specified backend system.\n"
				+ "Please adjust the value of the system attribute. Supported values are \"{4}\", \"{5}\" and \"{6}\".",
				new Object[] {
					"logonmethod",
					UserMappingUtils.getLoggingStringForSystem(system),
					logonMethod,
					UserMappingUtils.getLoggingStringForPrincipal(user),
					"SAPLOGONTICKET",
					"UIDPW",
					"X509CERT"
				}
			);
			// The exception message contains the rejected value, while the category log lists the
			// supported values.
			throw new NoLogonDataAvailableException(
				"Logon method is not supported: " + logonMethod,
				12
			);
		}
	}
	
	private static final Location LOC = Location.getLocation(AuthnDataFactory.class);
}
