/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.parser.tokenizer;

import java.io.Reader;

/**
 * Creates pull readers over XML text.
 */
public final class XMLTokenReaderFactory {

  private static final XMLTokenReaderFactory INSTANCE = new XMLTokenReaderFactory();

  private XMLTokenReaderFactory() {
  }

  public static XMLTokenReaderFactory getInstance() {
    return INSTANCE;
  }

  public XMLTokenReader createReader(Reader reader) {
    return new XMLTokenReader(reader);
  }
}
