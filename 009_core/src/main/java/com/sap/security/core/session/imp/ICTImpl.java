/*
 * Copies a verified Ticket's user, its info units keyed by ID, and its start and expiry times
 * once, in the constructor. All getters then answer from these copies and never touch the ticket
 * again.
 */
package com.sap.security.core.session.imp;

import com.sap.security.api.ticket.InfoUnit;
import com.sap.security.api.ticket.TicketException;
import com.sap.security.core.ticket.imp.Ticket;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * The data of a verified ticket, copied once so the cache holds no ticket object.
 */
class ICTImpl implements ICachedTicket {

  private final String user;
  private final Map infoUnits = new HashMap();
  private final long creationTime;
  private final long expiryTime;

  /**
   * @throws TicketException if the ticket cannot be read
   */
  ICTImpl(Ticket ticket) throws TicketException {
    user = ticket.getUser();
    for (Enumeration e = ticket.getInfoUnits(); e.hasMoreElements();) {
      InfoUnit iu = (InfoUnit) e.nextElement();
      // If several info units share an ID, only the first one enumerated is kept and returned by
      // getInfoUnit.
      if (!infoUnits.containsKey(Integer.valueOf(iu.getID()))) {
        infoUnits.put(Integer.valueOf(iu.getID()), iu);
      }
    }
    Calendar start = ticket.getStartValidDate();
    // A missing start date falls back to the time of construction. A missing expiry date makes
    // expiryTime equal to creationTime.
    creationTime = start == null ? System.currentTimeMillis() : start.getTimeInMillis();
    Calendar end = ticket.getExpirationDate();
    expiryTime = end == null ? creationTime : end.getTimeInMillis();
  }

  public String getUser() {
    return user;
  }

  public InfoUnit getInfoUnit(int id) {
    return (InfoUnit) infoUnits.get(Integer.valueOf(id));
  }

  public long getCreationTime() {
    return creationTime;
  }

  public long getExpiryTime() {
    return expiryTime;
  }
}
