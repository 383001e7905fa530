package com.sap.security.core.server.destinations.gui;

import com.sap.security.core.server.destinations.api.Destination;

/**
 * Panel displaying WebService Destinations.
 */
public class WebServiceDestinationPanel extends HTTPDestinationPanel {

	/**
	 * Creates new form WebServiceDestinationPanel
	 */
	public WebServiceDestinationPanel() {
		// Reuses the HTTP editor, but with the URL combo shown, an editable URL and its own title.
		super();
		this.setUrlComboVisible(true);
		this.setUrlEditable(true);
		this.setTitleLabel("Configure WebService Destination:");
	};

	/**
	 * gets the Destination currently displayed
	 *
	 * @return the currently displayed destination.
	 */
	public Destination getDestination() {
		return super.getDestination();
	}

}
