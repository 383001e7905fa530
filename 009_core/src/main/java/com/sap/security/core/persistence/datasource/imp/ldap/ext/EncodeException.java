/*
 * An IOException subtype carrying only a message, used to report failed encoding.
 */
package com.sap.security.core.persistence.datasource.imp.ldap.ext;

import java.io.IOException;

public class EncodeException extends IOException {

    static final long serialVersionUID = -478773285171915162L;

    public EncodeException(String msg) {
        super(msg);
    }
}
