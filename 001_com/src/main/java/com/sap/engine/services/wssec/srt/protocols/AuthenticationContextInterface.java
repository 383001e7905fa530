package com.sap.engine.services.wssec.srt.protocols;

import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The authentication settings a consumer application gives for the calls of one proxy: user and
 * password, client certificates, and the server certificates to trust.
 */
public interface AuthenticationContextInterface {

    public void setPassword(String password);

    public void setUsername(String username);

    public String getUsername();

    /**
     * The certificate chain and its private key are handed over together as one client credential.
     */
    public void addClientCertificate(X509Certificate[] x509Certs, PrivateKey privKey) throws KeyStoreException;

    public boolean isIgnoreSSLServerCertificate();

    public void setIgnoreSSLServerCertificate(boolean ignoreSSLServerCertificate);

    /**
     * The list is raw, and this interface does not fix the type of its elements.
     */
    public List getServerCertificateList();

    public void setServerCertificateList(List serverCertificateList);
}
