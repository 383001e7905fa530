package com.sap.security.api.imp;

/**
 * Base of the helper factories that work on principals.
 */
public abstract class AbstractPrincialFactory {
}
