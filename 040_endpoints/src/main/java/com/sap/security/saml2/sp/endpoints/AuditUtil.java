/*
 * Endpoints call initializeAuditData at the start of a request, fill the returned AuditData while
 * handling the message, and end with one accepted or rejected entry in the authentication
 * category. The data lives only as a request attribute, so each request has its own.
 */
package com.sap.security.saml2.sp.endpoints;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import com.sap.security.saml2.commons.AuditData;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

/**
 * Audit data of the SAML 2 message a service provider endpoint handles, kept as request
 * attribute during the request, and its audit log entry when the handling ends.
 */
class AuditUtil {

    private static final String ATTRIBUTE = "com.sap.security.saml2.sp.endpoints.audit_data";

    private static final Location LOCATION = Location.getLocation(AuditUtil.class);

    /**
     * Replaces any data already on the request with an empty instance.
     */
    static void initializeAuditData(HttpServletRequest request) {
        request.setAttribute(ATTRIBUTE, new AuditData());
    }

    /**
     * Creates and stores the data on first use, so it never returns null and logging works even
     * without initializeAuditData.
     */
    static AuditData getAuditData(HttpServletRequest request) {
        AuditData data = (AuditData) request.getAttribute(ATTRIBUTE);
        if (data == null) {
            data = new AuditData();
            request.setAttribute(ATTRIBUTE, data);
        }
        return data;
    }

    /**
     * A null user is logged as user [null].
     */
    static void logAcceptedAudit(HttpServletRequest request, Principal user) {
        CommonSAML2Utils.getAuthenticationCategory().logT(Severity.INFO, LOCATION, "{0}",
            new Object[] { describe("Accepted", request) + ", user [" + (user == null ? null : user.getName()) + "]" });
    }

    static void logRejectedAudit(HttpServletRequest request, String reason) {
        CommonSAML2Utils.getAuthenticationCategory().logT(Severity.WARNING, LOCATION, "{0}",
            new Object[] { describe("Rejected", request) + ", reason [" + reason + "]" });
    }

    /**
     * A logout request wins over an MNI request; with neither set the text falls back to the
     * request URI, giving for example Accepted: SAML2 message to followed by the URI.
     */
    private static String describe(String outcome, HttpServletRequest request) {
        AuditData data = getAuditData(request);
        String text = data.getLogoutRequest() != null ? CommonSAML2Utils.getReceivedLogoutRequestAuditString(data)
            : data.getMNIRequest() != null ? CommonSAML2Utils.getReceivedMNIRequestAuditString(data)
            : "SAML2 message to " + request.getRequestURI();
        return outcome + ": " + text;
    }
}
