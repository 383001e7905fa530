/*
 * Checked exception carrying only a message; the other ticket exceptions extend it.
 */
package com.sap.security.api.ticket;

public class TicketException extends Exception {

  private static final long serialVersionUID = 1L;

  public TicketException(String message) {
    super(message);
  }
}
