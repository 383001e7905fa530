// Stand-in for the engine's XML toolkit DOM helper under its older package name (com.inqmy.lib.xml.dom):
// called members only, over the JDK's JAXP parser.
package com.inqmy.lib.xml.dom;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class DOM {

  private DOM() {
  }

  /**
   * Parses an XML document (not namespace aware, no external entities or DTDs fetched).
   */
  public static Document parse(InputStream in) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    f.setExpandEntityReferences(false);
    return f.newDocumentBuilder().parse(in);
  }
}
