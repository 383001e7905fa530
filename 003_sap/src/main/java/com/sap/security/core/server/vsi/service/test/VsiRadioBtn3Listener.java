package com.sap.security.core.server.vsi.service.test;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes action events from the URL radio button to the test panel (vsiRadioBtn3ActionPerformed).
 */
class VsiRadioBtn3Listener implements ActionListener {
	private final VsiTest.VsiTestPanel panel;

	/**
	 * Holds the panel only to forward events to it; the panel stays reachable while this listener
	 * is registered.
	 */
	VsiRadioBtn3Listener(VsiTest.VsiTestPanel panel) {
		this.panel = panel;
	}

	/**
	 * Forwards the event unchanged. Any check of source or command is left to the panel.
	 */
	public void actionPerformed(ActionEvent evt) {
		panel.vsiRadioBtn3ActionPerformed(evt);
	}
}
