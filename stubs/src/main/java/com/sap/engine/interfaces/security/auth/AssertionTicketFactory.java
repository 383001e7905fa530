// Stand-in for the engine's assertion ticket factory (com.sap.engine.interfaces.security.auth), as 020's
// AssertionTicketRetriever looks it up by reflection: assertion tickets of the logged-on user made by 022's
// SAPLogonTicketHelper (user management's ticket key, keystore view TicketKeystore).
package com.sap.engine.interfaces.security.auth;

import com.sap.security.core.server.jaas.SAPLogonTicketHelper;
import com.sap.security.core.ticket.imp.Ticket;

/**
 * Creates SAP authentication assertion tickets of the user logged on to the current request for a
 * recipient system and client.
 */
public class AssertionTicketFactory {

  private static final AssertionTicketFactory FACTORY = new AssertionTicketFactory();

  public static AssertionTicketFactory getFactory() {
    return FACTORY;
  }

  /** The Base64 assertion ticket for the recipient system and client. */
  public String createAssertionTicket(String recipientSID, String recipientClient) throws Exception {
    return ((Ticket) SAPLogonTicketHelper.createAssertionTicket(recipientSID, recipientClient)).getTicket();
  }
}
