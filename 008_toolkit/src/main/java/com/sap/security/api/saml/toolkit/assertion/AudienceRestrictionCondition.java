package com.sap.security.api.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.type.AnyURI;

import java.util.Iterator;

/**
 * Represents AudienceRestrictionCondition as defined in SAML Core specification 2.3.2.1.1.
 */
public interface AudienceRestrictionCondition extends Condition
{

	//---------------------------------------------------------
	// protocol methods

	/**
	 * Adds an Audience the assertion is addressed to.
	 * @param audience URI reference identifying the audience.
	 */
	public void addAudience(AnyURI audience);

	/**
	 * @return Iterator over all added Audience URIs (AnyURI).
	 */
	public Iterator getAudienceIterator();
}
