package com.sap.security.api.saml.toolkit.assertion;

import java.util.Date;
import java.util.Iterator;

/**
 * Represents Conditions as defined in SAML Core specification 2.3.2.1.
 */
public interface Conditions
{

	//---------------------------------------------------------
	// protocol methods

	/**
	 * Adds a Condition, e.g. an AudienceRestrictionCondition or a DoNotCacheCondition.
	 * @param condition The Condition to add.
	 */
	public void addCondition(Condition condition);

	/**
	 * @return Iterator over the added AudienceRestrictionCondition elements.
	 */
	public Iterator getAudienceRestrictionConditionIterator();

	/**
	 * @return Iterator over the added DoNotCacheCondition elements.
	 */
	public Iterator getDoNotCacheConditionIterator();

	/**
	 * @return Iterator over all added Condition elements, in the order added.
	 */
	public Iterator getConditionIterator();

	/**
	 * @return The NotBefore attribute, or <code>null</code> if not specified.
	 */
	public Date getNotBefore();

	/**
	 * @return The NotOnOrAfter attribute, or <code>null</code> if not specified.
	 */
	public Date getNotOnOrAfter();
}
