/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.parser.tokenizer;

import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Namespace-aware pull reader over XML text (over StAX). States: {@link #STARTELEMENT} (1),
 * {@link #EOF} (6), others for the remaining tokens.
 */
public class XMLTokenReader {

  public static final int STARTELEMENT = 1;
  public static final int ENDELEMENT = 2;
  public static final int CHARACTERS = 3;
  public static final int COMMENT = 4;
  public static final int PI = 5;
  public static final int EOF = 6;
  public static final int OTHER = 7;

  private static final XMLInputFactory FACTORY;
  static {
    FACTORY = XMLInputFactory.newInstance();
    FACTORY.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
    FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
  }

  private final Reader input;
  private XMLStreamReader reader;
  private int state = OTHER;

  XMLTokenReader(Reader input) {
    this.input = input;
  }

  /**
   * Starts reading: moves to the first token after the document start.
   */
  public void begin() throws XMLStreamException {
    reader = FACTORY.createXMLStreamReader(input);
    next();
  }

  /**
   * @return the state of the current token.
   */
  public int getState() {
    return state;
  }

  private void next() throws XMLStreamException {
    if (!reader.hasNext()) {
      state = EOF;
      return;
    }
    state = map(reader.next());
  }

  private static int map(int event) {
    switch (event) {
      case XMLStreamConstants.START_ELEMENT:
        return STARTELEMENT;
      case XMLStreamConstants.END_ELEMENT:
        return ENDELEMENT;
      case XMLStreamConstants.CHARACTERS:
      case XMLStreamConstants.SPACE:
      case XMLStreamConstants.CDATA:
        return CHARACTERS;
      case XMLStreamConstants.COMMENT:
        return COMMENT;
      case XMLStreamConstants.PROCESSING_INSTRUCTION:
        return PI;
      case XMLStreamConstants.END_DOCUMENT:
        return EOF;
      default:
        return OTHER;
    }
  }

  /**
   * Moves to the next element start, or to the end of the document.
   */
  public void moveToNextElementStart() throws XMLStreamException {
    do {
      next();
    } while (state != STARTELEMENT && state != EOF);
  }

  /**
   * @return the namespace URI of the current element.
   */
  public String getURI() {
    String uri = reader.getNamespaceURI();
    return uri == null ? "" : uri;
  }

  /**
   * @return the local name of the current element.
   */
  public String getLocalName() {
    return reader.getLocalName();
  }
}
