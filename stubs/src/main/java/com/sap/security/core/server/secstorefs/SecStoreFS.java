// Stand-in for the engine's file-system secure store (secstorefs), used by offline installer tools:
// string pairs kept in a properties file (the "secfile") whose values are encrypted with AES/GCM under
// the key in the "keyfile" (Base64 text of a 128-bit key), bound to the system ID. Every change is
// written to the file at once.
package com.sap.security.core.server.secstorefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecStoreFS {

  private static String sid;
  private static String secFile;
  private static String keyFile;

  private SecretKeySpec key;
  private File file;
  private Properties pairs;

  public static void setSID(String systemID) {
    sid = systemID;
  }

  public static void setDefaultFilenames(String secFileName, String keyFileName) {
    secFile = secFileName;
    keyFile = keyFileName;
  }

  public SecStoreFS() {
  }

  /** Opens the store named by setDefaultFilenames; both files must exist. */
  public void openExistingStore() throws IOException, GeneralSecurityException {
    if (secFile == null || keyFile == null) {
      throw new FileNotFoundException("secure store files not set");
    }
    byte[] raw = Base64.getDecoder().decode(new String(Files.readAllBytes(new File(keyFile).toPath()),
        StandardCharsets.US_ASCII).trim());
    key = new SecretKeySpec(raw, "AES");
    file = new File(secFile);
    Properties stored = new Properties();
    InputStream in = new FileInputStream(file);
    try {
      stored.load(in);
    } finally {
      in.close();
    }
    pairs = new Properties();
    for (Enumeration e = stored.propertyNames(); e.hasMoreElements();) {
      String name = (String) e.nextElement();
      pairs.setProperty(name, decrypt(stored.getProperty(name)));
    }
  }

  /** Returns a copy of all pairs (key to clear value). */
  public Properties getStringPairs() {
    checkOpen();
    Properties copy = new Properties();
    copy.putAll(pairs);
    return copy;
  }

  /** Adds a pair; an existing key is an error (delete it first). */
  public void insertPair(String name, String value) throws IOException, GeneralSecurityException {
    checkOpen();
    if (pairs.containsKey(name)) {
      throw new IOException("Key " + name + " already exists in secure store");
    }
    pairs.setProperty(name, value);
    save();
  }

  public void deletePair(String name) throws NotFoundException, IOException, GeneralSecurityException {
    checkOpen();
    if (pairs.remove(name) == null) {
      throw new NotFoundException("Key " + name + " not found in secure store");
    }
    save();
  }

  private void checkOpen() {
    if (pairs == null) {
      throw new IllegalStateException("secure store not open");
    }
  }

  private void save() throws IOException, GeneralSecurityException {
    Properties stored = new Properties();
    for (Enumeration e = pairs.propertyNames(); e.hasMoreElements();) {
      String name = (String) e.nextElement();
      stored.setProperty(name, encrypt(pairs.getProperty(name)));
    }
    OutputStream out = new FileOutputStream(file);
    try {
      stored.store(out, "secure store " + sid);
    } finally {
      out.close();
    }
  }

  private String encrypt(String value) throws GeneralSecurityException {
    byte[] iv = new byte[12];
    new SecureRandom().nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
    cipher.updateAAD(String.valueOf(sid).getBytes(StandardCharsets.UTF_8));
    byte[] enc = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
    byte[] all = new byte[iv.length + enc.length];
    System.arraycopy(iv, 0, all, 0, iv.length);
    System.arraycopy(enc, 0, all, iv.length, enc.length);
    return Base64.getEncoder().encodeToString(all);
  }

  private String decrypt(String text) throws GeneralSecurityException {
    byte[] all = Base64.getDecoder().decode(text);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, 12));
    cipher.updateAAD(String.valueOf(sid).getBytes(StandardCharsets.UTF_8));
    return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
  }
}
