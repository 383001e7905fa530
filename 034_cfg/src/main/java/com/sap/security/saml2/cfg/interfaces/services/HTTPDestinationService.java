/*
 * Turns a named HTTP destination into an HttpURLConnection and is declared to throw
 * SAML2ConfigurationException.
 */
package com.sap.security.saml2.cfg.interfaces.services;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;

import java.net.HttpURLConnection;

public interface HTTPDestinationService
{
    HttpURLConnection getHttpURLConnection(String httpDestinationName) throws SAML2ConfigurationException;
}
