package com.sap.security.core.server.destinations.lib;

import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.lang.reflect.Method;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;

/**
 * Class that provides an interface to SAP's assertion ticket code.
 * This class contains two parts, one running in the unprivileged
 * application container and one part in the privileged system container.
 * The latter part implements the class GetAssertionTicketPrivAction
 * which will create the assertion ticket that is then returned by
 * the getAssertionTicket method.  
 */
public final class AssertionTicketRetriever {

	/**
	 * Shared by all instances and filled on first use; written without locking, so concurrent
	 * first calls may each look up the factory.
	 */
	static Object _assertionTicketFactory = null;
	static Method _createAssertionTicketMethod = null;
	
	private String targetSID = null; 
	private String targetClient = null;
	
	final Location LOCATION = Location.getLocation(AssertionTicketRetriever.class);
	final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "destinations");
	
	public AssertionTicketRetriever(String targetSID,String targetClient) {
		this.targetClient = targetClient;
		this.targetSID = targetSID;
	}

	/** Retrieve an assertion ticket for the current user. 
	 * calls doPrivileged to use the system container permissions in order
	 * to execute the operation of requesting the ticket.      
	 * Returns null if the ticket could not be retrieved.
	 */
	protected String getAssertionTicket() {
		try {
			// Runs the action with an empty set of protection domains plus the caller's domain
			// combiner, so only the privileges of this code's domain apply inside doPrivileged.
			AccessControlContext newAcc =  new AccessControlContext(
						new AccessControlContext(new ProtectionDomain[0]),
						AccessController.getContext().getDomainCombiner()
					);
			// The action catches everything itself and returns null, so in practice this catch
			// sees only failures outside run().
			String ticket = AccessController.doPrivileged(
						new GetAssertionTicketPrivAction(targetSID,targetClient), newAcc);
			return ticket;
		} catch (Exception ex) {
			CATEGORY.logT(Severity.WARNING,LOCATION,
					"Assertion ticket could not be retrieved. Error was " + ex.getLocalizedMessage());
			LOCATION.traceThrowableT(Severity.ERROR,
                    "Assertion ticket could not be retrieved",
                    ex);
			return null;
		}
	}


	/** Privileged action that creates an assertion ticket for the current user
	 * for the given client and system, using the engine's assertion ticket factory.
	 * Returns null if the ticket could not be created.
	 */	
	private class GetAssertionTicketPrivAction implements PrivilegedExceptionAction<String> {
		/**
		 * Looks up the engine factory by reflection, so this library has no compile-time
		 * dependency on it.
		 */
		private final Location LOCATION = Location
				.getLocation(GetAssertionTicketPrivAction.class);
		private String _recipientSID;
		private String _recipientClient;

		public GetAssertionTicketPrivAction(String recipientSID,
				String recipientClient) {
			_recipientSID = recipientSID;
			_recipientClient = recipientClient;
		}

		public String run() throws Exception {
			String method = "run()"; //$NON-NLS-1$
			try {
				// retrieve the assertion ticket object if not existent
				if ((_createAssertionTicketMethod == null) || (_assertionTicketFactory == null)) {
					Class assertionTicketFactoryClass = Class
							.forName("com.sap.engine.interfaces.security.auth.AssertionTicketFactory");
					Method getAssertionTicketFactoryMethod = assertionTicketFactoryClass
							.getMethod("getFactory", (Class[])null);
					AssertionTicketRetriever._assertionTicketFactory = getAssertionTicketFactoryMethod
							.invoke(null, (Object[])null);
					AssertionTicketRetriever._createAssertionTicketMethod = assertionTicketFactoryClass
							.getMethod("createAssertionTicket", String.class,
									String.class);
				}
				// generate the assertion ticket
				String ticketString = (String) AssertionTicketRetriever._createAssertionTicketMethod
						.invoke(AssertionTicketRetriever._assertionTicketFactory,
								_recipientSID, _recipientClient);
				if (ticketString == null) {
                    LOCATION.errorT(method, "The JAAS method responsible for the generation of SAP Authentication Assertion Tickets returned "
                                    + "null instead of a valid ticket string.");
                    // Caught by the handler below, so a null ticket ends as a null return after
                    // tracing.
                    throw new Exception("Could not get ticket.");
				}
				return ticketString;
			} catch (Throwable e) {
				LOCATION.traceThrowableT(Severity.ERROR, method,
						"An error occurred while trying to generate an SAP authentication assertion ticket.", e);
				return null;
			}
		}
	} // end of class
}
