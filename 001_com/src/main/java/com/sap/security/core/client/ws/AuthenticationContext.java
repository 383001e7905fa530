package com.sap.security.core.client.ws;

import com.sap.engine.services.webservices.jaxrpc.wsdl2java.PropertyContext;
import com.sap.engine.services.wssec.srt.protocols.AuthenticationContextInterface;
import com.sap.tc.logging.Location;

import iaik.security.ssl.KeyAndCert;

import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Every setting is written through to the shared PropertyContext, which the protocol reads. The
 * local lists only mirror what was last written there.
 */
public class AuthenticationContext implements AuthenticationContextInterface{

    private List serverCertificateList = null;

    private List clientCertificateList = null;

    boolean ignoreSSLServerCertificate = false;

    private PropertyContext authenticationFeatureContext;

    private Hashtable httpHeaderHashtable = new Hashtable();

    static final Location LOCATION = Location.getLocation(AuthenticationContext.class);

    public AuthenticationContext(PropertyContext authenticationFeatureContext){

        // The constructor resets the context's ignore flag, both certificate lists and the
        // password, so earlier values stored in a reused PropertyContext do not carry over. The
        // username is not reset.
        final String method = "AuthenticationContext";
        LOCATION.entering(method);
        this.authenticationFeatureContext = authenticationFeatureContext;

        clientCertificateList = new ArrayList();
        serverCertificateList = new ArrayList();

        // This makes sure isIgnoreSSLServerCertificate always finds a Boolean, so unboxing it
        // cannot throw on a fresh context.
        setIgnoreSSLServerCertificate(false);

        // clear the certificate lists in the property context
        authenticationFeatureContext.setProperty("clientCertificateList", null);
        authenticationFeatureContext.setProperty("serverCertificateList", null);

        setPassword(null);
        LOCATION.exiting();
    }

    /**
     * Sets the password to be used for authentication.
     * @param password The password of the user (see also setUsername(String username)).
     */
    public void setPassword(String password){
        final String method = "setPassword";
        LOCATION.entering(method);
        authenticationFeatureContext.setProperty("AuthenticationCredentialPassword",  password);
        LOCATION.exiting();
    }

    /**
     * Sets the username used for authentication at the application server.
     * Note: If the username is not null, this will also set the authentication method
     * to "BasicAuth", unless it already is "BasicAuth".
     * @param username Name of the user.
     */
    public void setUsername(String username){
        final String method = "setUsername";
        LOCATION.entering(method, new Object[] {username});

        // The context is written here before the null check below, so a null context fails on this
        // line and the check never guards anything.
        authenticationFeatureContext.setProperty("AuthenticationCredentialUser",  username);
        if (authenticationFeatureContext != null) {
            if(username != null) {
                String ideAuthenticationMethod = (String) authenticationFeatureContext.getProperty(
                        "AuthenticationMethod");
                // Setting any non-null username forces BasicAuth and overrides any other method
                // already in the context. A null username leaves the method unchanged.
                if(!"BasicAuth".equals(ideAuthenticationMethod)) {
                    authenticationFeatureContext.setProperty("AuthenticationMethod",
                            "BasicAuth");
                }
            }
        }
        LOCATION.exiting();
    }

    /**
     * Adds a certificate to be used for authentication. Nothing is added if
     * either the certificate chain or the private key is null.
     *
     * @param x509Certs The complete certificate path for the certificate that usually begins with the client
     *        certificate and ends with the root CA certificate.
     * @param privKey The private key corresponding to the client certificate.
     * @throws KeyStoreException
     */
    public void addClientCertificate(X509Certificate[] x509Certs, PrivateKey privKey) throws KeyStoreException{
        final String method = "addClientCertificate";
        LOCATION.entering(method);
        // If either the chain or the key is null, the call silently adds nothing and the context
        // keeps its previous list.
        if (x509Certs == null || privKey == null) {
            LOCATION.exiting("No certificates passed");
            return;
        }
        // Certificates accumulate across calls, since nothing in this class removes entries. The
        // same list object is stored in the context, so later additions show up there too.
        clientCertificateList.add(new KeyAndCert(x509Certs, privKey));

        authenticationFeatureContext.setProperty("clientCertificateList",  clientCertificateList);

        LOCATION.exiting();
    }

    /**
     * @return Returns the username if set.
     */
    public String getUsername(){
        final String method = "getUsername";
        LOCATION.entering(method);
        String username = (String) authenticationFeatureContext.getProperty(
                "AuthenticationCredentialUser");
        LOCATION.exiting(username);
        return username;
    }

    /**
     * @return boolean
     * Returns if server certificates SHOULD be ignored or NOT.
     */
    public boolean isIgnoreSSLServerCertificate(){
        final String method = "isIgnoreSSLServerCertificate";
        LOCATION.entering(method);
        // If something else removed or replaced this property, the unboxing on return would throw
        // NullPointerException or ClassCastException.
        Boolean ignoreCertsBoolean = (Boolean) authenticationFeatureContext.getProperty(
                "ignoreSSLServerCertificates");
        LOCATION.exiting(ignoreCertsBoolean);
        return ignoreCertsBoolean;
    }

    /**
     * Sets if server certificates SHOULD be ignored or NOT.
     * @param ignoreSSLServerCertificate If <code>false</code>, the caller MUST check, if
     * There is Exactly one Certificate for each DN in the
     * {@link #getServerCertificateList() server certificate list}
     */
    public void setIgnoreSSLServerCertificate(boolean ignoreSSLServerCertificate){
        final String method = "setIgnoreSSLServerCertificate";
        LOCATION.entering(method);
        authenticationFeatureContext.setProperty("ignoreSSLServerCertificates",
                new Boolean(ignoreSSLServerCertificate));
        LOCATION.exiting();
    }

    /**
     * @return Returns the serverCertificateList.
     */
    public List getServerCertificateList(){
        final String method = "getServerCertificateList";
        LOCATION.entering(method);
        LOCATION.exiting(serverCertificateList);
        // The live list is returned, so changes the caller makes to it affect the object the
        // context holds. The exception is the fresh list from the constructor, which was never
        // stored in the context.
        return serverCertificateList;
    }

    /**
     * @param serverCertificateList The serverCertificateList to set.
     */
    public void setServerCertificateList(List serverCertificateList){
        final String method = "setServerCertificateList";
        LOCATION.entering(method, new Object[] {serverCertificateList});
        authenticationFeatureContext.setProperty("serverCertificateList", 
                serverCertificateList);
        LOCATION.exiting();
        // The field and the context property are updated together so that the getter and the
        // protocol see the same list, including a null.
        this.serverCertificateList = serverCertificateList;
    }

    /**
     * This returns the live table, not a copy, so writes by subclasses or package classes change
     * the headers directly.
     */
    protected Hashtable getHttpHeaderHashtable(){
        return httpHeaderHashtable;
    }

}
