package com.sap.security.um.r3;

import javax.security.auth.callback.Callback;

public class TicketCallback implements Callback {
	
	public String m_ticket;
	
	/**
	 * Returns the ticket contained in the callback.
	 * 
	 * @return Returns the ticket.
	 */
	public String getTicket() {
		return m_ticket;
	}
	
	/**
	 * Sets the ticket contained in the callback.
	 * 
	 * @param ticket The ticket 
	 */
	public void setTicket(String ticket) {
		m_ticket = ticket;
	}
	
	/**
	 * Clears the ticket in the callback.
	 *
	 */
	public void clearTicket(){
		// Only the reference is dropped; the String's characters cannot be overwritten.
		m_ticket = null;
	}
	
}
