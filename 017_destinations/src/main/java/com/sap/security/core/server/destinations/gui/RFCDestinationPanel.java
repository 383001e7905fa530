package com.sap.security.core.server.destinations.gui;

/**
 * Editor for RFC destinations: their properties (jco.client.*, jco.destination.*, AUTHENTICATION_MODE,
 * CONNECTION_MODE, POOL_MODE, destination.name) as a table.
 */
public class RFCDestinationPanel extends GenericDestinationPanel {

	public RFCDestinationPanel() {
		// The type the destination service is asked to create in getDestination.
		super("RFC");
	}
}
