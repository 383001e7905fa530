/*
 * Resolves certificates for a configured keystore view and alias. getCertificates first tries the
 * keystore held by the security context. Only when that keystore is absent does it run a
 * privileged action, which finds the keystore manager through the application service registry or,
 * failing that, a naming lookup. The action returns either the certificate array or the Throwable
 * it caught, and the caller turns any Throwable into a CertException with message 0100 naming the
 * view. Both fields start empty, so the setters should be called before getCertificates.
 */
package com.sap.security.core.securitypolicy.assertions.cert;

import com.sap.engine.frame.container.ServiceContainerContext;
import com.sap.engine.interfaces.keystore.KeystoreManager;
import com.sap.security.core.ws.wss.WSSecurityContext;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Reads certificates from a keystore view and alias.
 */
public class KeystoreCertificateElement implements CertificateElement {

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

    public X509Certificate[] getCertificates(WSSecurityContext sctx) throws CertException {

      if (sctx.getWSSEKeystore() != null) {
        try {
          return sctx.getWSSEKeystore().getX509Certificate(view, alias);
        }
        catch (WSSEKeystoreException ex) {
          throw new CertException(CertMessage.ID0100_ERROR_KEYSTORE_READING_CERT.create(view, ex.getClass().getName(), ex.getMessage()), ex);
        }
      }

      // The privileged action never throws: anything that fails inside it comes back as the return
      // value, which is why the result is type-checked here.
      Object res = AccessController.doPrivileged(new GetCertPrivilegedAction(sctx));
        
      if (res instanceof X509Certificate[]) {
        return (X509Certificate[])res;
      }
      else {
        Throwable ex = (Throwable)res;
        throw new CertException(CertMessage.ID0100_ERROR_KEYSTORE_READING_CERT.create( view, ex.getClass().getName(), ex.getMessage()), ex);
      }
    }

    /**
     * Returns either the certificates or the Throwable that occurred.
     */
    private class GetCertPrivilegedAction implements PrivilegedAction {

      WSSecurityContext sctx = null;
      
      GetCertPrivilegedAction(WSSecurityContext sctx) {
        this.sctx = sctx;
      }
      
      public Object run() {
        try {
          KeystoreManager km = null;
          if (sctx.getApplicationServiceContext() != null) {
            km = (KeystoreManager)((ServiceContainerContext)sctx.getApplicationServiceContext().getContainerContext()).getObjectRegistry().getServiceInterface("keystore");
          }
          if (km == null) {
            Context ctx = new InitialContext();
            km = (KeystoreManager)ctx.lookup("keystore");
          }
          
          KeyStore keystore = km.getKeystore(view);
          // An alias of "*" selects every trusted-certificate entry in the view and skips key
          // entries; a view with no such entries yields an empty array rather than an error.
          if ("*".equals(alias)) {
            // take all certificates from the keystore
            List certificateList = new ArrayList();
            for(Enumeration aliasEnumeration = keystore.aliases(); aliasEnumeration.hasMoreElements();){
              String thisAlias = (String)aliasEnumeration.nextElement();        
              if (keystore.isCertificateEntry(thisAlias))
                certificateList.add(keystore.getCertificate(thisAlias));
            }

            return (X509Certificate[])certificateList.toArray(new X509Certificate[0]);
          }

          // A missing alias is turned into an exception so that it reaches the caller as message
          // 0100 instead of becoming a null element in the returned array.
          if (!keystore.containsAlias(alias)) {
            throw new CertificateException("No such alias:" + alias);
          }
          
          // For a key entry the whole chain is returned. A trusted-certificate entry has no chain,
          // so its single certificate is used instead.
          Certificate [] certificateChain = keystore.getCertificateChain(alias);
          Certificate[] certificates = null;          
          if (certificateChain != null) {
            certificates = certificateChain;
          }
          else {
            // no key entry for this alias, use the single certificate
            certificates = new Certificate[1];
            certificates[0] = keystore.getCertificate(alias);
          }
          // The copy throws ArrayStoreException if any entry is not an X.509 certificate, and that
          // exception is also caught and returned.
          X509Certificate[] x509Certificates = new X509Certificate[certificates.length];
          System.arraycopy(certificates, 0, x509Certificates, 0, certificates.length);

          return x509Certificates;
        }
        catch(Throwable ex) {
          return ex;
        }
      }
    }
}
