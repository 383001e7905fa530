package com.sap.security.api.session;

/**
 * Base of the factories that hand out single sign-on sessions.
 */
public abstract class SessionFactory {
}
