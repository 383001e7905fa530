package com.sap.security.saml2.lib.interfaces.services;

import java.util.List;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Reads the identity providers visited by the user from the common domain cookie (_saml_idp).
 */
public interface CDCReadingService {

    /**
     * The _saml_idp value lists base64-encoded provider IDs separated by spaces.
     */
    public List<String> extractVisitedProviders(HttpServletRequest httpRequest);

    /**
     * Same result as the request form, taken from the given cookies.
     */
    public List<String> extractVisitedProviders(Cookie[] cookies);

    public List<String> extractVisitedProviders(String cdcString);

}
