package com.sap.security.um.r3;

import com.sap.security.usermanagement.UMException;

import java.util.TimeZone;

// Maps between Java time zones and R/3 time zone names
interface TimeZoneStrategy {
	/**
	 * Only this direction declares the checked UMException.
	 */
	public String getSAPTimeZone(TimeZone tz) throws UMException;
	public TimeZone getJavaTimeZone(String tzName);
}
