package com.sap.security.api.saml.toolkit.assertion;

/**
 * Represents DoNotCacheCondition as defined in SAML Core specification 2.3.2.1.2:
 * the assertion must not be cached for later use.
 */
public interface DoNotCacheCondition extends Condition
{
}
