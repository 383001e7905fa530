/*
 * TicketException subclass that adds no behavior and carries only a message.
 */
package com.sap.security.api.ticket;

public class TicketVerifyException extends TicketException {

  private static final long serialVersionUID = 1L;

  public TicketVerifyException(String message) {
    super(message);
  }
}
