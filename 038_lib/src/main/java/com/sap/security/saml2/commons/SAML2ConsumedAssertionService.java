/*
 * Stops an assertion from being accepted twice by remembering, for each issuer and assertion ID,
 * the time until which it counts as consumed. isAlreadyConsumed only reads this map. consume first
 * drops expired entries, then records the assertion and throws if a live entry already exists.
 */
package com.sap.security.saml2.commons;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.exceptions.SAML2AlreadyConsumedException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;

/**
 * Remembers the assertions a service provider has consumed until they expire, so that an
 * assertion is accepted only once.
 */
public class SAML2ConsumedAssertionService {

	private final Map<String, Long> consumed = new ConcurrentHashMap<String, Long>();

	private static String key(SAML2Assertion assertion) {
		String issuer = assertion.getIssuer() == null ? "" : assertion.getIssuer().getName();
		// Issuer "idp" and ID "_1" give "idp|_1"; without an Issuer the key is "|_1".
		return issuer + '|' + assertion.getID();
	}

	public boolean isAlreadyConsumed(SAML2Assertion assertion) throws SAML2Exception {
		Long notOnOrAfter = consumed.get(key(assertion));
		// An expired entry may still be in the map here, but it counts as not consumed.
		return notOnOrAfter != null && notOnOrAfter.longValue() > System.currentTimeMillis();
	}

	/**
	 * Marks the assertion consumed until notOnOrAfter (when null, until the assertion's own
	 * NotOnOrAfter, else for good).
	 */
	public void consume(SAML2Assertion assertion, Date notOnOrAfter) throws SAML2AlreadyConsumedException {
		long now = System.currentTimeMillis();
		// Expired entries are purged only here, on each call to consume.
		for (Iterator<Long> it = consumed.values().iterator(); it.hasNext();) {
			if (it.next().longValue() <= now) {
				it.remove();
			}
		}
		if (notOnOrAfter == null) {
			notOnOrAfter = assertion.getConditionsNotOnOrAfter();
		}
		// With neither date the entry never expires and is never purged.
		long until = notOnOrAfter == null ? Long.MAX_VALUE : notOnOrAfter.getTime();
		// putIfAbsent makes the check and the insert one atomic step, so two concurrent calls for
		// the same assertion cannot both succeed.
		Long previous = consumed.putIfAbsent(key(assertion), Long.valueOf(until));
		if (previous != null && previous.longValue() > now) {
			throw new SAML2AlreadyConsumedException("Assertion " + assertion.getID() + " is already consumed.");
		}
		// An entry already expired at now is replaced with the new expiry instead of being
		// refused.
		if (previous != null) {
			consumed.put(key(assertion), Long.valueOf(until));
		}
	}
}
