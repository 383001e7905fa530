/*
 * Converts session statuses between the SessionStatus enum, the short codes that correspond to
 * them, and readable labels, and builds a substring pattern for SQL LIKE; every method is static
 * and keeps no state.
 */
package com.sap.security.saml2.idp.core.session;

import com.sap.security.saml2.idp.api.session.SessionStatus;

public class SessionUtils {
    
    /**
     * The codes are not in declaration order: MNI_TERMINATED is 5 and TERMINATED is 3. Any other
     * constant falls to -1, and a null status throws NullPointerException at the switch.
     */
    public static short mapStatus(final SessionStatus status) {
        switch(status) {
            case SESSION_STATUS_ACTIVE:
                return 1;
            case SESSION_STATUS_IN_TERMINATION:
                return 2;
            case SESSION_STATUS_MNI_TERMINATED:
                return 5;
            case SESSION_STATUS_TERMINATED:
                return 3;
            case SESSION_STATUS_TERMINATION_FAILED:
                return 4;
            default:
                return -1;
        }
    }
    
    /**
     * Inverse of the method above for codes 1 to 5. Any other code, including -1, yields null, so
     * callers must handle a null result.
     */
    public static SessionStatus mapStatus(final short status) {
        switch(status) {
            case 1:
                return SessionStatus.SESSION_STATUS_ACTIVE;
            case 2:
                return SessionStatus.SESSION_STATUS_IN_TERMINATION;
            case 5:
                return SessionStatus.SESSION_STATUS_MNI_TERMINATED;
            case 3:
                return SessionStatus.SESSION_STATUS_TERMINATED;
            case 4:
                return SessionStatus.SESSION_STATUS_TERMINATION_FAILED;
            default:
                return null;
        }
    }
    
    public static String getStatusString(final SessionStatus status) {
        switch(status) {
            case SESSION_STATUS_ACTIVE:
                return "active";
            case SESSION_STATUS_IN_TERMINATION:
                return "in termination";
            case SESSION_STATUS_MNI_TERMINATED:
                return "nameID federation terminated";
            case SESSION_STATUS_TERMINATED:
                return "terminated";
            case SESSION_STATUS_TERMINATION_FAILED:
                return "termination failed";
            // A constant with no label prints as "unknown: " followed by its name.
            default:
                return "unknown: " + status;
        }
    }
    
    /**
     * For example, "abc" becomes "%abc%". Any % or _ already in param still acts as a LIKE
     * wildcard.
     */
    public static String wrapLikeParameter(final String param) {
        return "%" + param + "%";
    }
}
