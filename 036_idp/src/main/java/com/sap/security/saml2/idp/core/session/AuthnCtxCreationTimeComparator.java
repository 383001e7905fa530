/*
 * A stateless comparator shared through one static instance, so callers can sort IAuthnContext
 * collections without creating their own.
 */
package com.sap.security.saml2.idp.core.session;

import java.util.Comparator;
import java.util.Date;

import com.sap.security.saml2.idp.api.session.IAuthnContext;

/**
 * Orders authentication contexts by creation date, the oldest first; contexts without a date first.
 */
public class AuthnCtxCreationTimeComparator implements Comparator<IAuthnContext> {

    private static final AuthnCtxCreationTimeComparator INSTANCE = new AuthnCtxCreationTimeComparator();

    public static AuthnCtxCreationTimeComparator getInstance() {
        return INSTANCE;
    }

    public int compare(IAuthnContext c1, IAuthnContext c2) {
        // Both contexts must be non-null; only their creation dates may be missing.
        Date d1 = c1.getCreationDate();
        Date d2 = c2.getCreationDate();
        if (d1 == null) {
            // Two missing dates compare equal; a missing date against a present one gives -1, so
            // it sorts first.
            return d2 == null ? 0 : -1;
        }
        // A present date against a missing one gives 1; otherwise Date.compareTo orders by
        // milliseconds, earlier first.
        return d2 == null ? 1 : d1.compareTo(d2);
    }
}
