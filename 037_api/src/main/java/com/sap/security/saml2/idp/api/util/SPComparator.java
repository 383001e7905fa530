/*
 * Sorts trusted service providers by name, ignoring case, through one shared stateless instance.
 */
package com.sap.security.saml2.idp.api.util;

import java.util.Comparator;

import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;

/**
 * Orders trusted service providers by name, ignoring case.
 */
public class SPComparator implements Comparator<SAML2TrustedSP> {

	private static final SPComparator INSTANCE = new SPComparator();

	public static SPComparator getInstance() {
		return INSTANCE;
	}

	public int compare(SAML2TrustedSP sp1, SAML2TrustedSP sp2) {
		// String.valueOf turns a null name into the text "null", so such providers sort as that
		// word instead of failing.
		return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(sp1.getName()), String.valueOf(sp2.getName()));
	}
}
