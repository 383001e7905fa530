/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.signature.encryption;

import com.sap.engine.lib.xml.signature.SantuarioInit;

import java.security.Key;

/**
 * Base of the XML encryptor and decryptor: the key they work with.
 */
public abstract class XMLCryptor {

  protected Key key;

  protected XMLCryptor() {
    SantuarioInit.init();
  }

  public void setEncryptionKey(Key key) {
    this.key = key;
  }
}
