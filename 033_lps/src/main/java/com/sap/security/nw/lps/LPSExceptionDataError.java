/*
 * Subtype thrown for oversized raw data, so callers can catch it separately.
 */
package com.sap.security.nw.lps;

public class LPSExceptionDataError extends LPSException {

	private static final long serialVersionUID = 6852319547471591483L;

	public LPSExceptionDataError(int rc, String message) {
		super(rc, message);
	}

}
