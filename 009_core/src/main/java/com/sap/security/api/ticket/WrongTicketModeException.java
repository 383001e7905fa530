/*
 * TicketException subclass that adds no behavior and passes its message straight to the base.
 */
package com.sap.security.api.ticket;

public class WrongTicketModeException extends TicketException {

  private static final long serialVersionUID = 1L;

  public WrongTicketModeException(String message) {
    super(message);
  }
}
