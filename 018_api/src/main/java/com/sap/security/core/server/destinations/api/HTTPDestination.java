package com.sap.security.core.server.destinations.api;

import com.tssap.dtr.client.lib.protocol.IConnectionTemplate;
import com.tssap.dtr.client.lib.protocol.IRequest;

import java.net.HttpURLConnection;
import java.net.Socket;

/**
 * HTTP Destination.
 * @see com.sap.security.core.server.destinations.api.HTTPDestinationConstantsInterface
 * 
 */
public interface HTTPDestination extends Destination, HTTPDestinationConstantsInterface {

    /**
     * Returns a socket connected to target specified in destination. An SSL connection might be established depending on the protocol specified by URL.
     * 
     * @return Socket connected with target.
     * @throws ConfigurationException 
     */
    public Socket getSocket() throws ConfigurationException;
    

    /**
     * Returns an already established connection to target.<br>
     * All properties specified in destination are set in <code>HttpURLConnection</code>, e.g. authentication<br>
     * 
     * @return HttpURLConnection Connection to target.
     * @throws ConfigurationException 
     */
    public HttpURLConnection getURLConnection() throws ConfigurationException;

    /**
     * Returns connection to specified path relative to URL of destination.
     * 
     * @param relativeURL Relative URL to destination URL.
     * @return HttpURLConnection Connection to target.
     * @throws ConfigurationException 
     */
    public HttpURLConnection getURLConnection(String relativeURL) throws ConfigurationException;
    
    /**
     * Returns an HTTP connection template instance (IConnectionTemplate) for target specified in destination.
     * 
     * @see com.tssap.dtr.client.lib.protocol.IConnectionTemplate
     * 
     * @return IConnectionTemplate connection template instance.
     * @throws ConfigurationException 
     */
    public IConnectionTemplate getHTTPConnectionTemplate() throws ConfigurationException;

    /**
     * Return type of authentication for connection to target.
     * @return String authentication type
     */
    public String getAuthenticationType();

    /**
     * No authentication used when accessing target.
     */
    public void setNoAuthentication();

    /**
     * Inject username and password for Basic Authentication.
     * @param user User
     * @param pass Password
     */
    public void setUsernamePassword(String user, String pass);

    /**
     * Use machine certificate for client X.509 authentication. No other use cases are allowed.
     * @param keystoreView Keystore View to be used.
     * @param certificate Certificate identifier to be used
     */
    public void setClientCertificateAuthentication(String keystoreView, String certificate);

    /**
     * Use machine certificate for SSO2 authentication. No other use cases are allowed.
     */
    public void setSSO2Authentication();

    /**
     * Use logged in user for assertion ticket (sap logon ticket) authentication. No other use cases are allowed.
     */
    public void setAssertionTicketAuthentication();

    /**
     * Use user mapping authentication with the given credentials.
     * @param user User
     * @param pass Password
     */
    public void setUserMappingAuthentication(String user, String pass) throws DestinationException;

    /**
     * Changes the configured accepted server certificates.
     * 
     * @param ksView Optional keystore view containing all certificates we trust in context of this destination.
     */
    public void setAcceptedServerCertificates(String ksView);

    /**
     * Setting whether to ignore server certificate. If on, the server certificate will be not checked at all.
     * 
     * @param b ignore the server certificate
     */
    public void setIgnoreServerCertificates(boolean b);

    /**
     * Will server certificate be ignored.
     * @return boolean weather to ignore of the server certificate.
     */
    public boolean isIgnoreServerCertificates();

    /**
     * Set target url. URL has to contain target port and destination name.
     * 
     * @param url
     */
    public void setUrl(String url);

    /**
     * Returns the target url of this destination.
     * @return target url.
     */
    public String getUrl();

    /**
     * Set client to be appended to target url. Ignore this if url contains everything.
     * @param client optional client
     */
    public void setClient(String client);
    
    /**
     * @return optional client to be appended to target url
     */
    public String getClient();

    /**
     * Set language to be appended to target url. Ignore this if url contains everything.
     * @param language extra language to be appended
     */
    public void setLanguage(String language);

    /**
     * @return language to be appended to target url
     */
    public String getLanguage();
    
    /**
     * Set sid to be appended to target url. Ignore this if url contains everything.
     * @param sid optional sid
     */
    public void setSID(String sid);

    /**
     * @return optional sid
     */
    public String getSID();
    
    /**
     * Set default SAP headers to a request sent to the destination's target.
     * 
     * @param request The request to modify.
     */
    public void setSAPHeaders(IRequest request);
    
    /**
     * Sets the raw authentication information for a receiver.
     * @param tokenValue
     */
    public void setAuthenticationToken(String tokenValue);
}
