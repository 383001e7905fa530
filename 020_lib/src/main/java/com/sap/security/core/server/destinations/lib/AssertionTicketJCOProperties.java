package com.sap.security.core.server.destinations.lib;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Properties whose jco.client.mysapsso2 value is fetched anew as an assertion ticket on every read
 * through get or getProperty, never kept in the table.
 */
public class AssertionTicketJCOProperties extends Properties {
		
	private transient AssertionTicketRetriever _ticketRetriever = null; 
	private String targetSID;
	private String targetClient;
	private final String SSO2_AUTHENTICATION = "jco.client.mysapsso2";
	
	/**
	 * Placeholder stored under the ticket key so that key shows up in keys and propertyNames;
	 * reads of that key never return it.
	 */
	private final String SSO2_AUTH_DUMMY_VALUE =  "DUMMY SSO2 ASSERTION TICKET ADDED BY " +this.getClass().getName();
	
	/*
	 * Properties that use an AssertionTicketRetriever
	 * to retrieve assertion tickets whenever the jco.client.mysapsso2 property is get.
	 */
	AssertionTicketJCOProperties(String targetSID,String targetClient) {
		this.targetClient = targetClient;
		this.targetSID = targetSID;
		
		// Only the key is needed here; the real ticket is produced on read.
		setProperty(SSO2_AUTHENTICATION, SSO2_AUTH_DUMMY_VALUE);
	} 

	/**
	 * Built lazily and kept out of serialization, so a deserialized copy builds a new retriever on
	 * first ticket read.
	 */
	private synchronized AssertionTicketRetriever getTicketRetriever()  {
		if (_ticketRetriever == null) {
			_ticketRetriever = new AssertionTicketRetriever(targetSID,targetClient);
		}
		return _ticketRetriever;
	}
	
	public String getProperty(String key,String defaultValue) {
		String value = null;
		// A blank or missing ticket yields defaultValue, not the placeholder.
		if (key.equals(SSO2_AUTHENTICATION)) {
			value = getTicketRetriever().getAssertionTicket();
			if(value == null || value.trim().length()==0) {
				return defaultValue;
			} else {
				return value;
			}			
		} else {
			// Non-String values are treated as absent, as in Properties.getProperty, but default
			// properties are not consulted.
			Object o = super.get(key);
			value = (o instanceof String)?(String) o:null;
		}
		return (value ==null)?defaultValue:value;
	}

	public String getProperty (String key) {
		return getProperty(key, null);
	}
	
    /**
     * Creates and returns a copy of this objects. Since the assertion ticket
     * should never be copied to some other object, the ticket information
     * will be retrieved again by the copy.
     *
     * @return     a clone of this object copied from the current object,
     *             not including the assertion ticket.
     *
     * @see java.lang.Cloneable
     */
	public synchronized Object clone() {
		// The new instance sets its own placeholder; the loop below copies the placeholder rather
		// than a ticket, so the copy fetches its own tickets.
		AssertionTicketJCOProperties clonedObject = new AssertionTicketJCOProperties(targetSID,targetClient);
		Enumeration propertyNameEnumeration = super.propertyNames();
		while (propertyNameEnumeration.hasMoreElements()) {			
			String propertyName = (String) propertyNameEnumeration.nextElement();
			String propertyValue = super.getProperty(propertyName);
			clonedObject.put(propertyName, propertyValue);
		}
		return clonedObject;
	}

	public synchronized Object get(Object key) {
		// Returns null when no ticket could be obtained, even though the key is present.
		if (key.equals(SSO2_AUTHENTICATION)) {
			return getTicketRetriever().getAssertionTicket();			
		} else {
			return super.get(key);
		}
	}

}
