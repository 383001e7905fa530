package com.sap.security.core.server.vsi.service.test;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Stops the service when the test window is closed (VsiTest.processWindowEvent).
 */
class VsiFrameListener extends WindowAdapter {
	private final VsiTest vsiTest;

	VsiFrameListener(VsiTest vsiTest) {
		this.vsiTest = vsiTest;
	}

	/**
	 * Only windowClosing is handled; other window events keep WindowAdapter's empty methods.
	 */
	public void windowClosing(WindowEvent e) {
		vsiTest.processWindowEvent(e);
	}
}
