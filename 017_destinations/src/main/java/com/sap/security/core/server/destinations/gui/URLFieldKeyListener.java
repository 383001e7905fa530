/*
 * Relays typed and released key events to the HTTPDestinationPanel given at construction;
 * KeyAdapter's empty default ignores key presses.
 */
package com.sap.security.core.server.destinations.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class URLFieldKeyListener extends KeyAdapter {
	private final HTTPDestinationPanel panel;

	URLFieldKeyListener(HTTPDestinationPanel panel) {
		this.panel = panel;
	}

	public void keyTyped(KeyEvent evt) {
		panel.urlChangedEvent(evt);
	}

	/**
	 * The panel's urlFieldKeyReleased runs after urlChangedEvent for the same keystroke.
	 */
	public void keyReleased(KeyEvent evt) {
		panel.urlFieldKeyReleased(evt);
	}
}
