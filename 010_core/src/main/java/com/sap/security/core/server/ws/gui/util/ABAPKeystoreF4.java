package com.sap.security.core.server.ws.gui.util;

import com.sap.engine.interfaces.keystore.KeystoreManager;
import com.sap.engine.interfaces.security.SecurityContext;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * F4 help for the subject DNs
 *
 */
public class ABAPKeystoreF4 {
  /**
   * Looked up once and then reused; the field has no synchronization.
   */
  KeystoreManager _keystoreManager = null;

  /**
   * Returns alias, subject DN and issuer DN of each X.509 certificate entry in a keystore view
   * @param view The keystore view
   * @return An array of {alias, subject DN, issuer DN} entries
   * @throws PrivilegedActionException
   */
  public String[][] getSubjectDNs(String view) throws PrivilegedActionException {
    SecurityContext securityContext = null;
    // The lookup runs as a privileged action, so a checked failure reaches the caller wrapped in a
    // PrivilegedActionException.
    return (String[][]) AccessController.doPrivileged(new GetSubjectDNsPrivilegedAction(view));
  }

  /**
   * Returns an array with keystore views on the server
   * @return A list of server's keystore views
   * @throws PrivilegedActionException
   */
  public String[] getKsViews() throws PrivilegedActionException {
    return (String[]) AccessController.doPrivileged(new GetKsViewsPrivilegedAction());
  }

  /**
   * Returns the aliases of a keystore (in a specified view)
   * @param view The specified view
   * @param listCertificates Set to true if we want to list the certificates
   * @return The aliases of a keystore
   * @throws PrivilegedActionException
   */
  public String[] getKsAliases(String view, boolean listCertificates) throws PrivilegedActionException {
    return (String[]) AccessController.doPrivileged(new GetKsAliasesPrivilegedAction(view, listCertificates));

  }

  private KeystoreManager getKeystoreManager() throws NamingException {
    // The caller's loader is saved first so the finally block can put it back even when the lookup
    // fails.
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    if (_keystoreManager == null) {
      try {
        Properties prop = new Properties();
        prop.put(Context.INITIAL_CONTEXT_FACTORY, "com.sap.engine.services.jndi.InitialContextFactoryImpl");
        Context ctx = new InitialContext(prop);
        // The lookup runs with this class's loader as the context loader so that the result can be
        // cast to this class's KeystoreManager.
        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
        Object obj = ctx.lookup("keystore");
        _keystoreManager = (KeystoreManager)obj;
      } finally {
        Thread.currentThread().setContextClassLoader(cl);
      }
    }
    return _keystoreManager;
  }

  public class GetSubjectDNsPrivilegedAction implements PrivilegedExceptionAction {
    private String view;

    public GetSubjectDNsPrivilegedAction(String view) {
      super();
      this.view = view;
    }

    public Object run() throws Exception {
      List certificateDescriptionsList = new ArrayList();
      KeystoreManager keystoreManager = getKeystoreManager();
      KeyStore keystore = keystoreManager.getKeystore(view);
      Enumeration aliasEnumeration = keystore.aliases();
      while (aliasEnumeration.hasMoreElements()) {
        String alias = (String) aliasEnumeration.nextElement();
        // check if it is a certificate and not a private key
        if (keystore.isCertificateEntry(alias)) {
          Certificate cert = keystore.getCertificate(alias);
          if (cert instanceof X509Certificate) {
            X509Certificate x509Cert = (X509Certificate) cert;
            String subject = x509Cert.getSubjectDN().getName();
            String issuerDN = x509Cert.getIssuerDN().getName();
            String[] certificateDescripions = new String[] { alias, subject, issuerDN };
            certificateDescriptionsList.add(certificateDescripions);
          }
        }
      }
      // An empty keystore, or one with no certificate entries, gives an empty array, not null.
      return certificateDescriptionsList.toArray(new String[0][0]);
    }
  }

  private class GetKsViewsPrivilegedAction implements PrivilegedExceptionAction {
    public GetKsViewsPrivilegedAction() {
      super();
    }

    public Object run() throws Exception {
      final String method = "GetKsViewsPrivilegedAction.run";
      String[] view = null;
      KeystoreManager keystoreManager = getKeystoreManager();
      view = keystoreManager.getKeystoreViewAliases();
      return view;
    }
  }

  private class GetKsAliasesPrivilegedAction implements PrivilegedExceptionAction {
    String view;
    boolean listCertificates;

    public GetKsAliasesPrivilegedAction(String view, boolean listCertificates) {
      super();
      this.view = view;
      this.listCertificates = listCertificates;
    }

    public Object run() throws Exception {
      final String method = "GetKsAliasesPrivilegedAction.run";
      List aliasList = new ArrayList();
      KeystoreManager keystoreManager = getKeystoreManager();
      KeyStore keystore = keystoreManager.getKeystore(view);
      Enumeration aliasEnumeration = keystore.aliases();
      while (aliasEnumeration.hasMoreElements()) {
        String alias = (String) aliasEnumeration.nextElement();
        boolean isCertificate = keystore.isCertificateEntry(alias);
        // An entry is kept when its type matches the requested one.
        if (listCertificates == isCertificate)
          aliasList.add(alias);
      }
      return (String[]) aliasList.toArray(new String[0]);
    }
  }
}
