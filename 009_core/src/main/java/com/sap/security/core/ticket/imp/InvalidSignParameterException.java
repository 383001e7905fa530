/*
 * A TicketException subtype carrying only a message, for invalid signing parameters. It adds no
 * state of its own.
 */
package com.sap.security.core.ticket.imp;

import com.sap.security.api.ticket.TicketException;

public class InvalidSignParameterException extends TicketException {

  static final long   serialVersionUID = -4789767053085189024L;

  public InvalidSignParameterException(String msg) {
    super(msg);    
  }
}
