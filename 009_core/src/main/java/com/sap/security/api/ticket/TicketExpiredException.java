/*
 * TicketException subclass that adds no behavior and carries only a message.
 */
package com.sap.security.api.ticket;

public class TicketExpiredException extends TicketException {

  private static final long serialVersionUID = 1L;

  public TicketExpiredException(String message) {
    super(message);
  }
}
