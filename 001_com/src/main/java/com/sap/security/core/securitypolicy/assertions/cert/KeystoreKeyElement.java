/*
 * Loads a private key with its certificate chain for a configured keystore view and alias, and
 * returns them together as a KeyAndCert. The context's own keystore is used when present.
 * Otherwise a privileged action locates the keystore manager through the service registry or a
 * naming lookup and reads the entry. Any failure ends as a KeyAndCertException with message 0100
 * naming both the view and the alias.
 */
package com.sap.security.core.securitypolicy.assertions.cert;

import com.sap.engine.frame.container.ServiceContainerContext;
import com.sap.engine.interfaces.keystore.KeystoreManager;
import com.sap.security.core.ws.wss.WSSecurityContext;

import iaik.security.ssl.KeyAndCert;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Reads a private key and its certificate chain from a keystore view and alias.
 */
public class KeystoreKeyElement implements KeyElement {

    public static final String TYPE = "KeystoreKeyElement";
    
    private String view = "";
    private String alias = "";

    public String getElementType() {
      return TYPE;
    }

    public String getAlias() {
        return this.alias;
    }
    
    public String getView() {
        return this.view;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setView(String newView) {
        this.view = newView;
    }

    public KeyAndCert getKeyAndCert(WSSecurityContext sctx) throws KeyAndCertException {

      if (sctx.getWSSEKeystore() != null) {
        try {
          return sctx.getWSSEKeystore().getPrivateKey(view, alias);
        }
        catch (WSSEKeystoreException ex) {
          throw new KeyAndCertException(KeyAndCertMessage.ID0100_ERROR_KEYSTORE_READING_KEY_AND_CERT.create(view, alias, ex.getClass().getName(), ex.getMessage()), ex);
        }
      }

      // run catches every Throwable and returns it, so a result that is not a KeyAndCert always
      // means failure.
      Object res = AccessController.doPrivileged(new GetKeyAndCertPrivilegedAction(sctx));
        
      if (res instanceof KeyAndCert) {
        return (KeyAndCert)res;
      }
      else {
        Throwable ex = (Throwable)res;
        throw new KeyAndCertException(KeyAndCertMessage.ID0100_ERROR_KEYSTORE_READING_KEY_AND_CERT.create(view, alias, ex.getClass().getName(), ex.getMessage()), ex);
      }
    }

    /**
     * Returns either the key and certificate or the Throwable that occurred.
     */
    private class GetKeyAndCertPrivilegedAction implements PrivilegedAction {

      WSSecurityContext sctx = null;
      
      GetKeyAndCertPrivilegedAction(WSSecurityContext sctx) {
        this.sctx = sctx;
      }
      
      public Object run() {
        try {
          KeystoreManager km = null;
          // The registry is consulted only when the context has an application service context; a
          // null there falls through to the naming lookup below.
          if (sctx.getApplicationServiceContext() != null) {
            km = (KeystoreManager)((ServiceContainerContext)sctx.getApplicationServiceContext().getContainerContext()).getObjectRegistry().getServiceInterface("keystore");
          }
          if (km == null) {
            Context ctx = new InitialContext();
            km = (KeystoreManager)ctx.lookup("keystore");
          }
          
          KeyStore keystore = km.getKeystore(view);

          // Only a key entry has a chain. For a missing alias or a certificate-only entry the
          // chain is null, so the length access below throws, and that exception is caught and
          // reported as message 0100.
          Certificate [] certificates = keystore.getCertificateChain(alias);

          X509Certificate[] x509Certificates = new X509Certificate[certificates.length];
          System.arraycopy(certificates, 0, x509Certificates, 0, certificates.length);

          // The key is recovered with an empty password, so a key protected by any other password
          // fails here and is reported like every other error.
          PrivateKey pk = (PrivateKey) keystore.getKey(alias, "".toCharArray());
          
          return new KeyAndCert(x509Certificates, pk);
        }
        catch(Throwable ex) {
          return ex;
        }
      }
    }
}
