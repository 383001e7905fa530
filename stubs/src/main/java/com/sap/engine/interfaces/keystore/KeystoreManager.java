// Stand-in for the application server engine's keystore service: named keystore views (the
// service interface of the service "keystore", also bound in naming as "keystore").
package com.sap.engine.interfaces.keystore;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Properties;

public interface KeystoreManager {

  /**
   * The view as a KeyStore; entries set or deleted in it are kept at once. Key entries need no
   * password of their own.
   */
  public KeyStore getKeystore(String view) throws KeyStoreException;

  public boolean existKeystoreView(String view) throws KeyStoreException;

  public String[] getKeystoreViewAliases();

  public void createKeystoreView(String view, Properties properties) throws KeyStoreException;
}
