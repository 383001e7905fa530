/*
 * Produces an assertion ticket string for the target system ID and client given at construction.
 * The usePriviliged flag chooses whether the inner action is called directly or run through
 * AccessController.doPrivileged with a specially built context. Both retrieval methods share this
 * flow and log the same message on failure. getAssertionTicket then returns null, while
 * getAssertionTicketWithException rethrows. The inner action reads the outer fields at the moment
 * it runs.
 */
package com.sap.security.core.server.destinations.service;

import com.sap.security.core.server.jaas.SAPAuthenticationAssertionTicket;
import com.sap.security.core.server.jaas.SAPLogonTicketHelper;
import com.sap.security.core.server.util0.IDMessage;
import com.sap.security.core.ticket.imp.Ticket;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;

/**
 * Helper class to create assertion tickets within a privileged action.
 */
public final class AssertionTicketRetriever 
{
  private String targetSID = null;
  private String targetClient = null;
  /**
   * Set once in the constructor; true sends every retrieval through doPrivileged.
   */
  private boolean usePriviliged;

  /**
   * These logging fields are per instance, not static.
   */
  final Location LOCATION = Location.getLocation(AssertionTicketRetriever.class);
  final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "destinations");

  /**
   * constructor
   * @param sid target SID
   * @param client client number
   */
  public AssertionTicketRetriever (String sid, String client, boolean usePriviliged)
  {
    this.targetClient = client;
    this.targetSID = sid;
    this.usePriviliged = usePriviliged;
  }

  /**
   * retrieves the assertion ticket
   * @return the assertion ticket or null in case of errors obtaining it.
   */
  protected String getAssertionTicket ()
  {
    try
    {
      if (!usePriviliged)
      {
        // Without the privileged path, run() executes on the caller's own stack, so any permission
        // check inside it sees every caller's protection domain.
        String ticket = (String) (new GetAssertionTicketInternalPrivilegedAction()).run();
        return ticket;
      }
      else
      {
        // The outer context holds no protection domains of its own but keeps the current
        // DomainCombiner, so doPrivileged stops the callers' domains from limiting checks inside
        // the action while that combiner still applies.
        AccessControlContext newAcc = new AccessControlContext (new AccessControlContext(new ProtectionDomain[0]), AccessController.getContext().getDomainCombiner());
        String ticket = (String) AccessController.doPrivileged(new GetAssertionTicketInternalPrivilegedAction(), newAcc);
        return ticket;
      }
    }
    catch (Exception ex)
    {
      LOCATION.catching(CATEGORY, ex);
      IDMessage message = AssertionTicketRetrieverMessage.ID0001_OBTAIN_ASSERTION_TICKET.create(ex.getMessage());

      // Logged at warning with the exception message filling the placeholder; the null return is
      // the only failure signal the caller gets.
      AssertionTicketRetrieverMessage.ID0001_OBTAIN_ASSERTION_TICKET_log(message, LOCATION, "getAssertionTicket", ex);
      return null;
    }
  }

  /**
   * retrieves the assertion ticket
   * @return the assertion ticket; errors obtaining it are logged and rethrown.
   */
  protected String getAssertionTicketWithException() throws Exception
  {
    try
    {
      if (! usePriviliged)
      {
        return (String) (new GetAssertionTicketInternalPrivilegedAction()).run();
      }
      else
      {
        AccessControlContext newAcc = new AccessControlContext (new AccessControlContext(new ProtectionDomain[0]), AccessController.getContext().getDomainCombiner());

        return (String) AccessController.doPrivileged(new GetAssertionTicketInternalPrivilegedAction(), newAcc);
      }
    }
    catch (Exception ex)
    {
      LOCATION.catching(CATEGORY, ex);
      IDMessage message = AssertionTicketRetrieverMessage.ID0001_OBTAIN_ASSERTION_TICKET.create(ex.getMessage());
      AssertionTicketRetrieverMessage.ID0001_OBTAIN_ASSERTION_TICKET_log(message, LOCATION, "getAssertionTicket", ex);
      // Logs the same way as getAssertionTicket, but the original exception then reaches the
      // caller.
      throw ex;
    }
  }

  class GetAssertionTicketInternalPrivilegedAction implements PrivilegedExceptionAction
  {
    GetAssertionTicketInternalPrivilegedAction ()
    {
    }

    public Object run() throws Exception
    {
      // The ticket is created for the stored SID and client each time run is called.
      SAPAuthenticationAssertionTicket ticket = SAPLogonTicketHelper.createAssertionTicket(targetSID,targetClient);
      return ((Ticket) ticket).getTicket();
    }
  }
}
