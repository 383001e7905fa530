package com.sap.security.saml2.lib.bindings;

import com.sap.security.saml2.lib.common.SAML2Base64;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2RequestBase;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The HTTP POST binding (SAML 2.0 Bindings, section 3.5): a protocol message is sent base64
 * encoded in the SAMLRequest or SAMLResponse field of an HTML form that the browser submits
 * to the receiver; RelayState and SAMLart travel the same way.
 */
public class HTTPPostBinding {

    public static final String SAML_REQUEST_PARAMETER = "SAMLRequest";
    public static final String SAML_RESPONSE_PARAMETER = "SAMLResponse";
    public static final String SAML_RELAY_STATE_PARAMETER = "RelayState";
    public static final String SAML_ARTIFACT_PARAMETER = "SAMLart";

    /**
     * Used both to decode received messages and to encode sent ones.
     */
    private static final String ENCODING = "UTF-8";
    private static final String HTML_CONTENT_TYPE = "text/html; charset=utf-8";

    private static final Location LOCATION = Location.getLocation(HTTPPostBinding.class);

    private HTTPPostBinding() {
    }

    /**
     * @return the XML of the protocol request in the SAMLRequest field, or null if there is none.
     * @throws SAML2Exception if the field is too long or not base64.
     */
    public static String extractSAMLRequest(HttpServletRequest request) throws SAML2Exception {
        return decodeParameter(request, SAML_REQUEST_PARAMETER);
    }

    /**
     * @return the XML of the protocol response in the SAMLResponse field, or null if there is none.
     * @throws SAML2Exception if the field is too long or not base64.
     */
    public static String extractSAMLResponse(HttpServletRequest request) throws SAML2Exception {
        return decodeParameter(request, SAML_RESPONSE_PARAMETER);
    }

    /**
     * @return the RelayState field, or null.
     */
    public static String extractSAMLRelayState(HttpServletRequest request) throws SAML2Exception {
        String relayState = request.getParameter(SAML_RELAY_STATE_PARAMETER);
        SAML2Utils.checkRequestParameterLength(relayState);
        return relayState;
    }

    /**
     * @return the artifact in the SAMLart field (base64, as sent), or null.
     */
    public static String extractSAMLart(HttpServletRequest request) throws SAML2Exception {
        String artifact = request.getParameter(SAML_ARTIFACT_PARAMETER);
        SAML2Utils.checkRequestParameterLength(artifact);
        return artifact;
    }

    /**
     * An absent field gives null without any check. A base64 error becomes a SAML2Exception naming
     * the field.
     */
    private static String decodeParameter(HttpServletRequest request, String name) throws SAML2Exception {
        String value = request.getParameter(name);
        if (value == null) {
            return null;
        }
        // The length is checked before decoding, so an oversized field is rejected without being
        // decoded.
        SAML2Utils.checkRequestParameterLength(value);
        try {
            String xml = new String(SAML2Base64.decode(value), ENCODING);
            // At debug level the whole decoded message is logged; the guard avoids building the
            // string otherwise.
            if (LOCATION.beDebug()) {
                LOCATION.debugT("Received " + name + ": " + xml);
            }
            return xml;
        } catch (IllegalArgumentException e) {
            throw new SAML2Exception("The " + name + " field is not base64 encoded", e);
        } catch (UnsupportedEncodingException e) {
            throw new SAML2Exception("Failed to decode the " + name + " field", e);
        }
    }

    /**
     * @return the HTML form that posts the protocol request to the location.
     * @param autoSubmit whether the page submits the form itself when it is loaded.
     */
    public static String generateRequestForm(String samlRequest, String relayState, String location,
            Locale locale, boolean autoSubmit) throws SAML2Exception {
        return generateForm(SAML_REQUEST_PARAMETER, samlRequest, relayState, location, locale, autoSubmit);
    }

    /**
     * @return the HTML form that posts the protocol request to the location (submitted on load).
     */
    public static String generateRequestForm(String samlRequest, String relayState, String location,
            Locale locale) throws SAML2Exception {
        return generateRequestForm(samlRequest, relayState, location, locale, true);
    }

    /**
     * @return the HTML form that posts the protocol response to the location (submitted on load).
     */
    public static String generateResponseForm(String samlResponse, String relayState, String location,
            Locale locale) throws SAML2Exception {
        return generateForm(SAML_RESPONSE_PARAMETER, samlResponse, relayState, location, locale, true);
    }

    /**
     * @return an HTML form that posts only the relay state back to the current URL (submitted on load).
     */
    public static String generateEmptyForm(String relayState, Locale locale) {
        try {
            // A null field name means no message field. An empty action submits the form to the
            // page's own URL.
            return generateForm(null, null, relayState, "", locale, true);
        } catch (SAML2Exception e) {
            // only a message is encoded, and an empty form carries none
            throw new IllegalStateException(e);
        }
    }

    private static String generateForm(String fieldName, String xml, String relayState, String location,
            Locale locale, boolean autoSubmit) throws SAML2Exception {
        StringBuilder form = new StringBuilder(1024);
        // A null locale or empty language leaves out the lang attribute.
        String language = locale != null ? locale.getLanguage() : "";
        form.append("<!DOCTYPE html>\n<html");
        if (language.length() > 0) {
            form.append(" lang=\"").append(escape(language)).append('"');
        }
        form.append("><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>");
        form.append("<title>SAML 2.0</title></head><body");
        if (autoSubmit) {
            // Submits on load; the noscript button covers browsers with scripts off.
            form.append(" onload=\"document.forms[0].submit()\"");
        }
        form.append(">\n<form method=\"post\" action=\"").append(escape(location == null ? "" : location))
            .append("\">\n");
        if (fieldName != null) {
            String encoded;
            try {
                // Base64 output has only letters, digits, '+', '/' and '=', so it goes into the
                // attribute unescaped.
                encoded = SAML2Base64.encode(xml.getBytes(ENCODING));
            } catch (UnsupportedEncodingException e) {
                throw new SAML2Exception("Failed to encode the " + fieldName + " field", e);
            }
            // The field name is always one of the two constants here.
            form.append("<input type=\"hidden\" name=\"").append(fieldName).append("\" value=\"").append(encoded)
                .append("\"/>\n");
        }
        if (relayState != null) {
            // The relay state is caller data, so it is escaped.
            form.append("<input type=\"hidden\" name=\"").append(SAML_RELAY_STATE_PARAMETER).append("\" value=\"")
                .append(escape(relayState)).append("\"/>\n");
        }
        form.append("<noscript><input type=\"submit\" value=\"Continue\"/></noscript>\n</form>\n</body></html>");
        return form.toString();
    }

    /**
     * @return the value escaped for HTML text and attribute values.
     */
    public static String escape(String value) {
        // A null value throws NullPointerException. The apostrophe is escaped too, so the result
        // also fits single-quoted attributes; a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        StringBuilder result = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': result.append("&amp;"); break;
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                case '"': result.append("&quot;"); break;
                case '\'': result.append("&#39;"); break;
                default: result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * @return the headers that keep the form from being cached (SAML 2.0 Bindings, 3.5.5.1).
     */
    public static Map<String, String> getCacheControlHeaders() {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put(SOAPHTTPBinding.HTTP_HEADER_CACHE_CONTROL, SOAPHTTPBinding.HTTP_HEADER_VALUE_NO_CACHE_NO_STORE);
        headers.put(SOAPHTTPBinding.HTTP_HEADER_PRAGMA, SOAPHTTPBinding.HTTP_HEADER_VALUE_NO_CACHE);
        return headers;
    }

    /**
     * Writes the HTML form as the response, not to be cached.
     */
    public static void sendHTMLForm(HttpServletResponse response, String form) throws IOException {
        // Set before getWriter, because the servlet API ignores a charset set after the writer is
        // obtained.
        response.setContentType(HTML_CONTENT_TYPE);
        for (Map.Entry<String, String> header : getCacheControlHeaders().entrySet()) {
            response.setHeader(header.getKey(), header.getValue());
        }
        PrintWriter writer = response.getWriter();
        writer.write(form);
        // The writer is flushed but not closed.
        writer.flush();
    }

    /**
     * Sends the protocol request to its destination through the browser.
     */
    public static void sendSAML2Request(HttpServletRequest request, HttpServletResponse response,
            SAML2RequestBase samlRequest, String relayState) throws SAML2Exception, IOException {
        // The destination becomes the form action; the page language follows the browser's
        // preferred locale.
        String form = generateRequestForm(samlRequest.generate(), relayState, samlRequest.getDestination(),
            request.getLocale(), true);
        sendHTMLForm(response, form);
    }

    /**
     * Sends the protocol response to its destination through the browser.
     */
    public static void sendSAML2Response(HttpServletRequest request, HttpServletResponse response,
            SAML2ResponseBase samlResponse, String relayState) throws SAML2Exception, IOException {
        String form = generateResponseForm(samlResponse.generate(), relayState, samlResponse.getDestination(),
            request.getLocale());
        sendHTMLForm(response, form);
    }

    /**
     * Posts the relay state back to the current URL through the browser.
     */
    public static void sendEmptyForm(HttpServletRequest request, HttpServletResponse response, String relayState)
            throws IOException {
        // generateEmptyForm throws no SAML2Exception, so only IOException can arise here.
        sendHTMLForm(response, generateEmptyForm(relayState, request.getLocale()));
    }
}
