package com.sap.security.core.session.imp;

import com.sap.security.api.ticket.InfoUnit;

/**
 * A verified logon ticket as the ticket cache keeps it: its user, info units and validity.
 */
interface ICachedTicket {

  /** The user the ticket was issued for. */
  String getUser();

  /** The info unit with the ID, null if the ticket has none. */
  InfoUnit getInfoUnit(int id);

  /** When the ticket was created, in milliseconds since 1970. */
  long getCreationTime();

  /** When the ticket expires, in milliseconds since 1970. */
  long getExpiryTime();
}
