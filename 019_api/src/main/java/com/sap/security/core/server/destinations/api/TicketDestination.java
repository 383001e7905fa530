package com.sap.security.core.server.destinations.api;

/**
 * Allows the configuration of tickets for certain authentication types.
 */
public interface TicketDestination {

  /**
   * Check, whether SSO2 (SAP Logon Ticket) is used for authentication by the destination.
   * @return true, if SSO2 is used.
   */
  public boolean requireLogonTicket();

  /**
   * Check, whether Assertion Ticket (SAP Assertion Ticket) is used for authentication by the destination.
   * @return true, if Assertion Ticket is used.
   */
  public boolean requireAssertionTicket();
  
  /**
   * Set logon ticket to be used for connection.
   * @param ticket destination SSO2 ticket.
   */
  public void setLoginTicket(String ticket);
  
  /**
   * Set assertion ticket to be used for connection.
   * @param ticket destination assertion ticket.
   */
  public void setAssertionTicket(String ticket);

  /**
   * Returns the destination SID.
   *
   * @return String value of SID
   **/
  public String getDestinationSID();

  /**
   * Returns the destination Client.
   *
   * @return String value of client
   **/
  public String getDestinationClient();

}
