// Stand-in for the application server engine's keystore service: the views, each a PKCS12 file
// that is written again whenever an entry of the view changes. A new view gets its policy
// configuration "keystore-view.VIEW" with the role "view-creator" in the security service.
package com.sap.engine.services.keystore;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.interfaces.keystore.KeystoreManager;
import com.sap.engine.interfaces.security.SecurityContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Opens each view once and caches it. Each view is a PKCS12 KeyStore wrapped in a KeyStoreSpi, so
 * every set or delete rewrites the view's file under the folder's single generated password.
 * Unlike a plain KeyStore, the passwords passed for entries are ignored, and loading a view reads
 * nothing.
 */
public class KeystoreManagerImpl implements KeystoreManager {

  private static final String SUFFIX = ".p12";

  private final ApplicationServiceContext context;

  private final File folder;

  private final char[] password;

  private final Map<String, KeyStore> views = new HashMap<>();

  KeystoreManagerImpl(ApplicationServiceContext context, File folder) throws IOException {
    this.context = context;
    this.folder = folder;
    if (!folder.isDirectory() && !folder.mkdirs()) {
      throw new IOException("cannot create keystore folder " + folder);
    }
    File passwordFile = new File(folder, ".password");
    if (!passwordFile.exists()) {
      byte[] random = new byte[24];
      new SecureRandom().nextBytes(random);
      Files.write(passwordFile.toPath(), Base64.getEncoder().encode(random));
      try {
        Files.setPosixFilePermissions(passwordFile.toPath(), PosixFilePermissions.fromString("rw-------"));
      } catch (UnsupportedOperationException e) {
        // not a POSIX file system
      }
    }
    password = new String(Files.readAllBytes(passwordFile.toPath()), StandardCharsets.US_ASCII).trim().toCharArray();
  }

  private File fileOf(String view) throws KeyStoreException {
    if (view == null || view.length() == 0 || view.indexOf('/') >= 0 || view.indexOf('\\') >= 0 || view.startsWith(".")) {
      throw new KeyStoreException("invalid keystore view name \"" + view + "\"");
    }
    return new File(folder, view + SUFFIX);
  }

  public synchronized KeyStore getKeystore(String view) throws KeyStoreException {
    KeyStore keystore = views.get(view);
    if (keystore == null) {
      File file = fileOf(view);
      if (!file.exists()) {
        throw new KeyStoreException("keystore view " + view + " does not exist");
      }
      keystore = open(file, false);
      views.put(view, keystore);
    }
    return keystore;
  }

  public synchronized boolean existKeystoreView(String view) throws KeyStoreException {
    return fileOf(view).exists();
  }

  public synchronized String[] getKeystoreViewAliases() {
    List<String> result = new ArrayList<>();
    for (String name : folder.list()) {
      if (name.endsWith(SUFFIX)) {
        result.add(name.substring(0, name.length() - SUFFIX.length()));
      }
    }
    return result.toArray(new String[0]);
  }

  public synchronized void createKeystoreView(String view, Properties properties) throws KeyStoreException {
    File file = fileOf(view);
    if (file.exists()) {
      throw new KeyStoreException("keystore view " + view + " exists already");
    }
    views.put(view, open(file, true));
    Object security = context.getContainerContext().getObjectRegistry().getServiceInterface("security");
    if (security instanceof SecurityContext) {
      SecurityContext securityContext = (SecurityContext) security;
      securityContext.registerPolicyConfiguration("keystore-view." + view);
      securityContext.getPolicyConfigurationContext("keystore-view." + view).getAuthorizationContext()
          .getSecurityRoleContext().addSecurityRole("view-creator");
    }
  }

  /**
   * The view of file (written at once when create is set).
   */
  private KeyStore open(File file, boolean create) throws KeyStoreException {
    KeyStore inner = KeyStore.getInstance("PKCS12");
    try {
      if (file.exists()) {
        InputStream in = new FileInputStream(file);
        try {
          inner.load(in, password);
        } finally {
          in.close();
        }
      } else {
        inner.load(null, password);
      }
      ViewSpi spi = new ViewSpi(inner, file);
      if (create) {
        spi.save();
      }
      KeyStore view = new KeyStore(spi, inner.getProvider(), "PKCS12") {
      };
      // A KeyStore must be loaded before use. Here load only marks the wrapper initialized,
      // because the content was already read into inner, and a later load with a stream leaves the
      // view unchanged, unlike a standard KeyStore, whose load replaces its content.
      view.load(null, null);
      return view;
    } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
      throw new KeyStoreException("cannot open keystore view file " + file + ": " + e, e);
    }
  }

  /**
   * A view: a PKCS12 keystore under the folder's password, saved after each change.
   */
  private class ViewSpi extends KeyStoreSpi {

    private final KeyStore inner;

    private final File file;

    ViewSpi(KeyStore inner, File file) {
      this.inner = inner;
      this.file = file;
    }

    void save() throws KeyStoreException {
      File tmp = new File(file.getPath() + ".tmp");
      try {
        OutputStream out = new FileOutputStream(tmp);
        try {
          inner.store(out, password);
        } finally {
          out.close();
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
        throw new KeyStoreException("cannot write keystore view file " + file + ": " + e, e);
      }
    }

    /**
     * entryPassword is ignored, so any password, even a wrong or null one, returns the key; a
     * standard PKCS12 keystore would throw UnrecoverableKeyException instead.
     */
    public Key engineGetKey(String alias, char[] entryPassword) throws NoSuchAlgorithmException, UnrecoverableKeyException {
      try {
        return inner.getKey(alias, password);
      } catch (KeyStoreException e) {
        throw new IllegalStateException(e);
      }
    }

    public Certificate[] engineGetCertificateChain(String alias) {
      try {
        return inner.getCertificateChain(alias);
      } catch (KeyStoreException e) {
        throw new IllegalStateException(e);
      }
    }

    public Certificate engineGetCertificate(String alias) {
      try {
        return inner.getCertificate(alias);
      } catch (KeyStoreException e) {
        throw new IllegalStateException(e);
      }
    }

    public Date engineGetCreationDate(String alias) {
      try {
        return inner.getCreationDate(alias);
      } catch (KeyStoreException e) {
        throw new IllegalStateException(e);
      }
    }

    /**
     * The entry is always protected with the folder password rather than entryPassword, so later
     * reads need no per-entry password.
     */
    public void engineSetKeyEntry(String alias, Key key, char[] entryPassword, Certificate[] chain) throws KeyStoreException {
      synchronized (KeystoreManagerImpl.this) {
        inner.setKeyEntry(alias, key, password, chain);
        save();
      }
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
      synchronized (KeystoreManagerImpl.this) {
        inner.setKeyEntry(alias, key, chain);
        save();
      }
    }

    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
      synchronized (KeystoreManagerImpl.this) {
        inner.setCertificateEntry(alias, cert);
        save();
      }
    }

    public void engineDeleteEntry(String alias) throws KeyStoreException {
      synchronized (KeystoreManagerImpl.this) {
        inner.deleteEntry(alias);
        save();
      }
    }

    public Enumeration<String> engineAliases() {
      try {
        return inner.aliases();
      } catch (KeyStoreException e) {
        throw new IllegalStateException(e);
      }
    }

    public boolean engineContainsAlias(String alias) {
      try {
        return inner.containsAlias(alias);
      } catch (KeyStoreException e) {
        throw new IllegalStateException(e);
      }
    }

    public int engineSize() {
      try {
        return inner.size();
      } catch (KeyStoreException e) {
        throw new IllegalStateException(e);
      }
    }

    public boolean engineIsKeyEntry(String alias) {
      try {
        return inner.isKeyEntry(alias);
      } catch (KeyStoreException e) {
        throw new IllegalStateException(e);
      }
    }

    public boolean engineIsCertificateEntry(String alias) {
      try {
        return inner.isCertificateEntry(alias);
      } catch (KeyStoreException e) {
        throw new IllegalStateException(e);
      }
    }

    public String engineGetCertificateAlias(Certificate cert) {
      try {
        return inner.getCertificateAlias(cert);
      } catch (KeyStoreException e) {
        throw new IllegalStateException(e);
      }
    }

    public void engineStore(OutputStream stream, char[] storePassword) throws IOException, NoSuchAlgorithmException, CertificateException {
      try {
        inner.store(stream, storePassword);
      } catch (KeyStoreException e) {
        throw new IOException(e);
      }
    }

    /**
     * The view is read from its file when opened: loading it again changes nothing.
     */
    public void engineLoad(InputStream stream, char[] storePassword) {
    }
  }
}
