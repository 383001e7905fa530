package com.sap.security.core.server.vsi.service.test;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes action events from the test data radio button to the test panel (vsiRadioBtn1ActionPerformed).
 */
class VsiTestClosure5 implements ActionListener {
	private final VsiTest.VsiTestPanel panel;

	VsiTestClosure5(VsiTest.VsiTestPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent evt) {
		panel.vsiRadioBtn1ActionPerformed(evt);
	}
}
