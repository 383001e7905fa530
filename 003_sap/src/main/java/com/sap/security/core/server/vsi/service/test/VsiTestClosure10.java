package com.sap.security.core.server.vsi.service.test;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes action events from the profile combo box to the test panel (vsiComboS1ActionPerformed).
 */
class VsiTestClosure10 implements ActionListener {
	private final VsiTest.VsiTestPanel panel;

	VsiTestClosure10(VsiTest.VsiTestPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent evt) {
		panel.vsiComboS1ActionPerformed(evt);
	}
}
