/*
 * Pairs a message id with optional arguments; toString shows only the id and omits the arguments.
 */
package com.sap.security.core.util;

public class Message {

	protected final String messageId;
	protected final Object[] args;

	public Message(String messageId) {
		this.messageId = messageId;
		this.args = null;
	}

	public Message(String messageId, Object arg) {
		// The single argument is wrapped in a one-element array, so args is null only when no
		// argument is given.
		Object[] args = {arg};
		this.messageId = messageId;
		this.args = args;
	}

	public Message(String messageId, Object[] args) {
		this.messageId = messageId;
		this.args = args;
		getClass();
	}

	public String toString() {
		return "message " + messageId;
	}
}
