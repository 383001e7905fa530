package com.sap.security.saml2.idp.api.util;

import java.util.Comparator;
import java.util.Date;

import com.sap.security.saml2.idp.api.session.IIdPSession;

/**
 * Orders IdP sessions by creation date, the newest first; sessions without a date last.
 */
public class SessionComparator implements Comparator<IIdPSession> {

	private static final SessionComparator INSTANCE = new SessionComparator();

	public static SessionComparator getInstance() {
		return INSTANCE;
	}

	public int compare(IIdPSession s1, IIdPSession s2) {
		Date d1 = s1.getCreationDate();
		Date d2 = s2.getCreationDate();
		if (d1 == null) {
			// A missing date compares greater, so such sessions sort last; two missing dates are
			// equal.
			return d2 == null ? 0 : 1;
		}
		if (d2 == null) {
			return -1;
		}
		// Arguments swapped: the later date comes first.
		return d2.compareTo(d1);
	}
}
