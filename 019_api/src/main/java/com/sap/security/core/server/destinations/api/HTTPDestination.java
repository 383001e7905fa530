package com.sap.security.core.server.destinations.api;

import com.tssap.dtr.client.lib.protocol.IConnectionTemplate;
import com.tssap.dtr.client.lib.protocol.IRequest;

import java.net.HttpURLConnection;
import java.net.Socket;

/**
 * Use this interface, if you want to work with HTTP destinations.  You do <b>not</b> create an instance
 * of this class directly, instead you ask the Destination Service ({@link DestinationService}) for created destinations.
 * <br>
 * <b>Usage</b>:<br>
 *
 * <pre>
 * // obtain the destination service, create destination, initialize etc.
 * HTTPDestination destination;
 *   ...
 *   socket = destination.getSocket();
 * </pre>
 */
public interface HTTPDestination extends Destination, HTTPDestinationConstantsInterface {

  /**
   * This method creates a new Socket to the host {@link #getUrl} or throws an Exception.
   *
   * The Socket is fully authenticated and ready to use.
   *
   * @return The socket, the port and every other aspect is set according to the destination settings.
   */
  public abstract Socket getSocket() throws ConfigurationException;

  /**
   * This method creates a new URLConnection to the host {@link #getUrl} or throws an Exception.
   *
   * The URLConnection is fully authenticated and ready to use.
   *
   * @return The URLConnection, the port and every other aspect is set according to the destination settings.
   */
  public abstract HttpURLConnection getURLConnection() throws ConfigurationException;

  /**
   * This method creates a new URLConnection to a specific URL or throws an Exception.
   *
   * The URLConnection is fully authenticated and ready to use.
   *
   * @param newUrl A fully specified URL that will be used to construct the connection per default.
   * @return The URLConnection, the port and every other aspect is set according to the destination settings.
   */
  public abstract HttpURLConnection getURLConnection(String newUrl) throws ConfigurationException;

  /**
   * This method creates a new {@link IConnectionTemplate} that can be used by the DTR wrapper API.
   *
   * @return The connection to a document via http.
   */
  public abstract IConnectionTemplate getHTTPConnectionTemplate() throws ConfigurationException;

  /**
   * Set username/password. Use null, to clear the credentials.
   *
   * @param aUsername Username to use.
   * @param aPassword Password to use.
   */
  public abstract void setUsernamePassword(String aUsername, String aPassword);

  /**
   * Sets client certificate authentication to be used for the connection. Use both, null for
   * they to clear the settings.
   *
   * @param keyStoreViewName Name of key store to be used. Use null on both parameters to clear the settings.
   * @param certificateAlias The alias of the certificate within the key store view.  Use null on both parameters to clear the settings.
   */
  public abstract void setClientCertificateAuthentication(String keyStoreViewName, String certificateAlias);

  /**
   * Set server certificates, that will be used for server certificate validation.
   *
   * @param keyStoreName The name of the keystore, that contains the trusted certificates.
   * @see #setIgnoreServerCertificates
   */
  public abstract void setAcceptedServerCertificates(String keyStoreName);

  /**
   * Configure the server certificate blindness. Any server certificate will be accepted, if ignore is set
   * to true.
   *
   * @param ignore If true, any server certificate will be accepted.
   */
  public abstract void setIgnoreServerCertificates(boolean ignore);

  /**
   * Set the target URL for this destination. URLs have to start with http or https.
   * The URL should be something like <code>http://host.example:12345</code>, where
   * the port is optional (defaults to 80 for http and 443 for https).
   *
   * @param newUrl The new value for the url.
   * @see #DESTINATION_URL
   * @see #URL_CHOICE
   * @see #getUrl
   */
  public abstract void setUrl(String newUrl);

  /**
   * Returns the URL, as it was set via {@link #setUrl}.
   */
  public abstract String getUrl();

  /**
   * Returns the authentication type of the destination.
   * @return One of {@link #AUTHENTICATION_NONE}, {@link #AUTHENTICATION_BASIC}, {@link #AUTHENTICATION_X509} {@link #AUTHENTICATION_SSO2}.
   */
  public abstract String getAuthenticationType();

  /**
   * Checks, if the destination is configured to ignore any sever certificate (blindness).
   *
   * @return true, if any server certificate is accepted, false else.
   */
  public abstract boolean isIgnoreServerCertificates();
  
  /**
   * Sets SAP logon ticket authentication for this destination.
   */
  public abstract void setSSO2Authentication();
  
  /**
   * Sets SAP assertion ticket authentication for this destination.
   */
  public abstract void setAssertionTicketAuthentication();
  
  /**
   * Convenience method for SID
   * @param sid
   */
  public abstract void setSID(String sid);
  
  /**
   * Convenience method for client
   * @param client
   */
  public abstract void setClient(String client);
  
  /**
   * Convenience method for getting the client.
   * @return the client.
   */
  public abstract String getClient();
  
  /**
   * Convenience method for getting the language.
   * @return may be null.
   */
  public abstract String getLanguage();
  
  /**
   * Convenience method for setting the SAP specific headers on DTR requests. This 
   * also includes setting/over riding the client, auth headers
   * @param request
   */
  public abstract void setSAPHeaders(IRequest request);

}
