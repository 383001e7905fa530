package com.sap.security.core.server.vsi.api.exception;

/**
 * Marker for exceptions whose message may be shown to the caller as it is, instead of a log
 * reference (see VSIServiceException.isExternalizable).
 */
public interface ExternalizableException
{
}
