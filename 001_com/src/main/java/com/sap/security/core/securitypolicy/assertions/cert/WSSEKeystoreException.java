/*
 * Signals a failure in the context's keystore; the keystore elements catch it and rewrap it into
 * their own exceptions.
 */
package com.sap.security.core.securitypolicy.assertions.cert;

import com.sap.security.core.server.util0.IDException;
import com.sap.security.core.server.util0.IDMessage;

public class WSSEKeystoreException extends IDException {

    public WSSEKeystoreException(IDMessage message, Throwable cause) {
       super(message, cause);
    }
}
