/*
 * Wraps key element failures with a KeyAndCertMessage-created message and the exception that
 * caused them.
 */
package com.sap.security.core.securitypolicy.assertions.cert;

import com.sap.security.core.server.util0.IDException;
import com.sap.security.core.server.util0.IDMessage;

public class KeyAndCertException extends IDException {

    public KeyAndCertException(IDMessage message, Throwable cause) {
       super(message, cause);
    }
}
