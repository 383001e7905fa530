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
		remove(context);
		add(context);
	}
}
