/*
 * Signals that a named service is unknown, putting the name into the exception message.
 */
package com.sap.security.core.role;

import com.sap.security.api.UMException;

public class NoSuchServiceException extends UMException {

    static final long serialVersionUID = 4588385505825090285L;

    public NoSuchServiceException(String serviceName) {
        // String concatenation turns a null name into "Unknown service=null" instead of failing.
        super("Unknown service=" + serviceName);
    }
}
