package com.sap.security.saml2.idp.core.slo;

/**
 * Lifecycle of one front-channel logout request sent to an SP; SUCCEEDED and FAILED are the final
 * states.
 */
public enum SLORequestStatus {

    INITIAL,  // initial: to be sent
    SENT,
    SUCCEEDED,
    FAILED

}
