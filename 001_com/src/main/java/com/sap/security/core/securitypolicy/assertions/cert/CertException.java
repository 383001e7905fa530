/*
 * Carries a message created from CertMessage and the underlying cause, which is null when nothing
 * caused the failure.
 */
package com.sap.security.core.securitypolicy.assertions.cert;

import com.sap.security.core.server.util0.IDException;
import com.sap.security.core.server.util0.IDMessage;

public class CertException extends IDException {

    public CertException(IDMessage message, Throwable cause) {
       super(message, cause);
    }
}
