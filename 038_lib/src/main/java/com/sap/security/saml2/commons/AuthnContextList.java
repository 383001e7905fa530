package com.sap.security.saml2.commons;

import java.util.ArrayList;
import java.util.List;

/**
 * Authentication contexts in the order they were added (the last one is the most recent).
 */
public class AuthnContextList extends ArrayList<AuthnContext> {

	private static final long serialVersionUID = -2306514383326744561L;

	public AuthnContextList() {
		super();
	}

	public AuthnContextList(List<AuthnContext> contexts) {
		super(contexts);
	}

	/**
	 * @return the names of the contexts, in order
	 */
	public List<String> getNames() {
		List<String> names = new ArrayList<String>(size());
		for (AuthnContext c : this) {
			names.add(c.getName());
		}
		return names;
	}

	/**
	 * Adds the context, or moves it to the end when a context of that name is already in the list.
	 */
	public void addOrUpdate(AuthnContext context) {
		// remove() matches by name through AuthnContext.equals, so the older entry goes: [A, B]
		// plus a new A gives [B, A]. It removes one match only, so calling add() directly can
		// leave duplicates.
		remove(context);
		add(context);
	}

	/**
	 * @return whether one of these contexts is one of the required ones
	 */
	public boolean hasSufficient(AuthnContextList required) {
		for (AuthnContext c : this) {
			if (required.contains(c)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether the user authenticated after the time stamp (null: at any time) in an
	 *         interactive context, or in any context when interactive is false
	 */
	public boolean hasAuthnContext(Long timeStamp, boolean interactive) {
		for (AuthnContext c : this) {
			// Strictly later: a context authenticated exactly at the time stamp does not count.
			if ((timeStamp == null || c.getAuthnTime() > timeStamp.longValue()) && (!interactive || c.isInteractive())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether the user authenticated after the time stamp (null: at any time) in one of
	 *         the given contexts
	 */
	public boolean hasAuthnContext(Long timeStamp, AuthnContextList contexts) {
		for (AuthnContext c : this) {
			if ((timeStamp == null || c.getAuthnTime() > timeStamp.longValue()) && contexts.contains(c)) {
				return true;
			}
		}
		return false;
	}
}
