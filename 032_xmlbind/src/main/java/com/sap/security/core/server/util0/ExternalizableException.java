package com.sap.security.core.server.util0;

/**
 * Marker interface for exceptions whose message text may be shown to the caller as it is,
 * instead of a reference to a log entry (see {@link IDException#isExternalizable()}).
 */
public interface ExternalizableException {
}
