package com.sap.security.saml2.lib.bindings;

import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.tc.logging.Location;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An implementation of the SAML2 "HTTP Redirect" binding using the
 * "DEFLATE encoding".
 * <p/>
 * The services represented by this class could be used for the
 * following purposes:
 * <ul>
 * <li>Generate an "HTTP Redirect"-style
 * URL taking 'destination' and payload parameters, or
 * redirect to that URL directly.</li>
 * <li>Extract [redirect-]payload,
 * taking the query string or HttpServletRequest as argument.</li>
 * </ul>
 * <p/>
 * It is recommended to use the static methods of this class.
 * <p/>
 */
public class HTTPRedirectBindingDeflate {

    private static final Location LOCATION =
            Location.getLocation(HTTPRedirectBindingDeflate.class);

    /**
     * Generates an "HTTP Redirect" style location URL based on given
     * parameters. It is up to the caller to guarantee the validity of the
     * parameters, e.g. the data type of values, presence of optional
     * parameters and etc.
     *
     * @param destination Base destination URL such as
     *                    http://www.example.com/sso/HTTPRedirect.
     * @param payload     Regular SAML2 message, e.g. AuthnRequest.
     * @return Derived "HTTP Redirect" style location URL.
     * @throws SAML2Exception On any error.
     */
    public static String generateRedirectLocationURL(String destination,
                                                     RedirectPayloadDeflate payload)
            throws SAML2Exception {
        // Null and empty destinations are rejected here, before the payload's query string is
        // read.
        if (destination == null || destination.length() < 1) {
            throw new SAML2Exception("Invalid destination argument: " +
                    destination);
        }
        if (payload == null) {
            throw new SAML2Exception("Payload argument cannot be null");
        }

        // The payload supplies the complete query part, and it is appended as is, with no further
        // encoding.
        String queryString = payload.getQueryString();

        // Sized for destination, one separator character and the query string, so the builder
        // never has to grow.
        StringBuilder builder = new StringBuilder(destination.length() +
                queryString.length() + 1);
        builder.append(destination);
        if (destination.indexOf('?') < 0) {
            builder.append('?');
        } else {
            builder.append('&');
        }
        builder.append(queryString);
        String locationURL = builder.toString();

        if (LOCATION.beDebug()) {
            LOCATION.debugT("Generated redirect location URL is: " + locationURL);
        }

        // 2048 characters is only a threshold for a warning; the URL is returned unchanged
        // whatever its length.
        if (locationURL.length() > 2048) {
            if (LOCATION.beWarning()) {
                LOCATION.warningT("Generated redirect location URL has length: " +
                        locationURL.length() +
                        " that may exceed the maximum length supported by some " +
                        "browsers. This may cause browser unability to " +
                        "redirect or corrupted binding parameters.");
            }
        }
        return locationURL;
    }

    /**
     * Generates an "HTTP Redirect" style location URL based on given
     * parameters and
     * redirect directly to the generated URL.
     * <p/>
     * It is up to the caller to guarantee the validity of the parameters, e.g.
     * the data type of values, presence of optional parameters and etc.
     * <p/>
     *
     * @param response    HTTP response to receive the redirect.
     * @param destination the base destination URL such as 'http://www.example.com/sso/HTTPRedirect/saml2/FEDERATION_ID'.
     * @param payload     Regular SAML2 message, e.g. AuthnRequest.
     * @throws SAML2Exception On any error.
     */
    public static void redirect(HttpServletResponse response,
                                String destination,
                                RedirectPayloadDeflate payload)
            throws SAML2Exception {
        if (response == null) {
            throw new SAML2Exception("Response parameter cannot be null");
        }

        String locationURL = generateRedirectLocationURL(destination,
                payload);
        // Any failure from sendRedirect, including IllegalStateException on an already committed
        // response, is wrapped so that callers only deal with SAML2Exception.
        try {
            response.sendRedirect(locationURL);
        } catch (Exception e) {
            throw new SAML2Exception(
                    "Failed to redirect with location URL: " + locationURL,
                    e);
        }
    }

    /**
     * Extracts payload constructed by {@link #generateRedirectLocationURL(String, RedirectPayloadDeflate)}.
     * <p/>
     *
     * @param queryString Query string in the "HTTP Redirect" style URL.
     * @return Retrieved payload information, or null if <tt>queryString</tt>
     * does not contain any payload.
     * @throws SAML2Exception On any error.
     */
    public static RedirectPayloadDeflate extractRedirectPayload(String queryString)
            throws SAML2Exception {
        if (LOCATION.beDebug()) {
            LOCATION.debugT("Query string: {0}", new Object[]{queryString});
        }

        // This check is only a substring test, so a parameter name that appears anywhere in the
        // query string passes. Parsing and validation are left to the factory-created payload.
        if (isQueryStringContainsSAML2Payload(queryString)) {
            return SAML2DataFactory.getInstance().createRedirectPayloadDeflate(queryString);
        } else {
            if (LOCATION.beDebug()) {
                LOCATION.debugT("This query string does not contain any SAML2 payload");
            }
            // Null, rather than an exception, means there is no SAML payload; a null query string
            // also ends up here.
            return null;
        }
    }

    /**
     * Extracts payload constructed by {@link #generateRedirectLocationURL(String,
     * RedirectPayloadDeflate)}. The method
     * is useful for a servlet application to work with an "HTTP Redirect" style
     * request URL.
     * <p/>
     *
     * @param request The "HTTP Redirect" style request.
     * @return Retrieved payload information, or null if <tt>request</tt>
     * does not contain any payload.
     * @throws SAML2Exception On any error.
     */
    public static RedirectPayloadDeflate extractRedirectPayload(HttpServletRequest request)
            throws SAML2Exception {
        if (request == null) {
            throw new SAML2Exception("Request argument cannot be null");
        }

        // getQueryString returns the raw query, which is still URL-encoded, and null when the
        // request has no query.
        String queryString = request.getQueryString();
        RedirectPayloadDeflate redirectPayload = extractRedirectPayload(queryString);
        return redirectPayload;
    }

    /**
     * Checks if input query string contains SAML2 payload.
     *
     * @param queryString the query string
     * @return true is query string contains SAML2 payload, otherwise false.
     */
    private static boolean isQueryStringContainsSAML2Payload(String queryString) {
        boolean result = false;

        // Each name only has to occur somewhere in the string. It is not tied to a key position,
        // so the check may also match text that appears inside a value.
        if (queryString != null &&
                (queryString
                        .contains(RedirectPayloadDeflateImpl.SAML_REQUEST_PARAMETER) ||
                        queryString
                                .contains(RedirectPayloadDeflateImpl.SAML_RESPONSE_PARAMETER) ||
                        queryString
                                .contains(RedirectPayloadDeflateImpl.SAML_ARTIFACT_PARAMETER))) {
            result = true;
        }

        return result;
    }

}
