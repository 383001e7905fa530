package com.sap.security.core.server.vsi.service.test;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes action events from the threads combo box to the test panel (vsiThreadActionActionPerformed).
 */
class VsiThreadActionListener implements ActionListener {
	private final VsiTest.VsiTestPanel panel;

	/**
	 * Holds the panel only to forward events to it; the panel stays reachable while this listener
	 * is registered.
	 */
	VsiThreadActionListener(VsiTest.VsiTestPanel panel) {
		this.panel = panel;
	}

	/**
	 * Forwards the event unchanged. Any check of source or command is left to the panel.
	 */
	public void actionPerformed(ActionEvent evt) {
		panel.vsiThreadActionActionPerformed(evt);
	}
}
