/*
 * Binds Java objects to and from XML through a Mapping loaded from a classpath resource. get
 * caches one instance per resource name in a static table, so later calls reuse the parsed
 * mapping. To unmarshal from a stream, the code borrows a namespace-aware DocumentBuilder from a
 * small per-instance pool and returns it afterwards. Marshalling builds a fresh document and
 * marshaller on each call, and write serialises a document as UTF-8 and closes the stream.
 */
package com.sap.security.core.ws.mapping;

import com.sap.engine.lib.jaxp.DocumentBuilderFactoryImpl;
import com.sap.engine.lib.jaxp.TransformerFactoryImpl;
import com.sap.security.core.server.xmlbind.XMLMarshaller;
import com.sap.security.core.server.xmlbind.XMLUnmarshaller;
import com.sap.security.core.server.xmlbind.exception.XMLBindConfigException;
import com.sap.security.core.server.xmlbind.exception.XMLBindException;
import com.sap.security.core.server.xmlbind.mapping.Mapping;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WSMappingUtil {

  /**
   * Resource path of the policy mapping, usable as the key passed to get.
   */
  public static String POLICY_MAPPING =  "/mapping/WSPolicyMapping.xml";

  /**
   * Upper bound on idle builders kept in the pool; once ten are idle, any further returned builder
   * is dropped.
   */
  static final int MAX_DOCUMENTBUILDER_POOL_SIZE = 10;

  Mapping mapping = null;

  private XMLMarshaller marshaller;

  private XMLUnmarshaller _unmarshaller;

  private ArrayList documentBuilderPool;
  
  /**
   * Maps a resource name to its WSMappingUtil; each Hashtable method is synchronized on its own.
   */
  private static Hashtable mappingHashtable = new Hashtable();

  public static WSMappingUtil get(String p_name) throws XMLBindConfigException, XMLBindException, ParserConfigurationException {

    if (mappingHashtable.get(p_name) == null) {
      // Class.getResourceAsStream resolves a path starting with a slash, such as POLICY_MAPPING,
      // from the classpath root rather than relative to this package.
      InputStream mappingStream = WSMappingUtil.class.getResourceAsStream(p_name);
      WSMappingUtil mappingUtil = new WSMappingUtil(mappingStream);
      mappingHashtable.put(p_name, mappingUtil);
    }
    return (WSMappingUtil) mappingHashtable.get(p_name);
  }

  /**
   * Parses the mapping once from the stream; the pool starts empty and fills only as unmarshall
   * returns builders.
   */
  protected WSMappingUtil(InputStream p_stream) throws XMLBindException, XMLBindConfigException, ParserConfigurationException {
    super();
    mapping = new Mapping(p_stream);
    documentBuilderPool = new ArrayList();
  }

  /**
   * Hands out the pooled builder at index zero when one exists, otherwise builds a new one with
   * the entity resolver below. Synchronization keeps two threads from taking the same pooled
   * builder.
   */
  private synchronized DocumentBuilder getDocumentBuilderFromPool() throws ParserConfigurationException {
    if (this.documentBuilderPool.size() > 0) {
      DocumentBuilder objReturn = (DocumentBuilder) this.documentBuilderPool.get(0);
      this.documentBuilderPool.remove(0);
      return objReturn;
    }

    DocumentBuilderFactory factory = new DocumentBuilderFactoryImpl();
    // Namespace-aware parsing keeps element namespace URIs in the resulting DOM.
    factory.setNamespaceAware(true);

    DocumentBuilder builder = factory.newDocumentBuilder();
    // never resolve external entities from parsed documents
    builder.setEntityResolver(new EntityResolver() {
      public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
      }
    });
    return builder;
  }

  /**
   * Keeps the builder for reuse only while fewer than MAX_DOCUMENTBUILDER_POOL_SIZE are idle; for
   * example, with ten already pooled, the eleventh is discarded.
   */
  private synchronized void returnDocumentBuilderToPool(DocumentBuilder p_documentBuilder) {
    if (documentBuilderPool.size() < MAX_DOCUMENTBUILDER_POOL_SIZE) {
      this.documentBuilderPool.add(p_documentBuilder);
    }

  }

  public Document marshall(Object p_obj) throws ParserConfigurationException, XMLBindException {
    // Delegates using the class loader that loaded WSMappingUtil.
    return marshall(p_obj, this.getClass().getClassLoader());
  }

  public Document marshall(Object p_obj, ClassLoader classloader) throws ParserConfigurationException, XMLBindException {
    // A fresh builder from a new factory serves only to create the empty target document; nothing
    // is parsed here, so the pool's entity handling plays no part.
    DocumentBuilderFactory factory = new DocumentBuilderFactoryImpl();

    DocumentBuilder docBuilder = factory.newDocumentBuilder();

    Document doc = docBuilder.newDocument();

    XMLMarshaller objMarshaller = new XMLMarshaller(mapping, classloader);
    objMarshaller.marshal(p_obj, doc);

    return doc;
  }

  /**
   * Marshals into a node the caller supplies instead of into a new document.
   */
  public void marshall(Object p_obj, Node p_node, ClassLoader classloader) throws XMLBindException {

    XMLMarshaller objMarshaller = new XMLMarshaller(mapping, classloader);

    objMarshaller.marshal(p_obj, p_node);

  }

  /**
   * Serialises without indentation as UTF-8, with an XML declaration marked standalone, then
   * closes the stream, so the caller cannot write to it afterwards.
   */
  public static void write(Document p_doc, OutputStream p_out) throws TransformerFactoryConfigurationError, TransformerException,
      IOException {
    StreamResult result = new StreamResult(p_out);
    Source s = new DOMSource(p_doc);

    TransformerFactory tf = new TransformerFactoryImpl();
    Transformer tr = tf.newTransformer();

    tr.setOutputProperty(OutputKeys.METHOD, "xml");
    tr.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
    tr.setOutputProperty(OutputKeys.STANDALONE, "yes");
    tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    tr.setOutputProperty(OutputKeys.INDENT, "no");

    tr.transform(s, result);
	// Reached only when transform succeeds; if it throws, the stream is left open.
	p_out.close();

  }

  public Object unmarshall(InputStream p_in) throws ParserConfigurationException, SAXException, IOException, XMLBindException {
    return unmarshall(p_in, this.getClass().getClassLoader());
  }

  /**
   * Parses the stream with a pooled builder, then unmarshals from the document's root element; the
   * finally block returns the builder even when parsing or unmarshalling throws.
   */
  public Object unmarshall(InputStream p_in, ClassLoader classLoader) throws ParserConfigurationException, SAXException, IOException, XMLBindException {
    DocumentBuilder docBuilder = null;
    try {
      docBuilder = getDocumentBuilderFromPool();

      Document doc = docBuilder.parse(p_in);
      XMLUnmarshaller objMarshaller = new XMLUnmarshaller(this.mapping, classLoader, null);

      return objMarshaller.unmarshal(doc.getDocumentElement());

    } finally {
      returnDocumentBuilderToPool(docBuilder);
    }

  }

  /**
   * Bypasses parsing and the builder pool, unmarshalling an element that is already parsed.
   */
  public Object unmarshall(Element root, ClassLoader classLoader) throws Exception {    
      XMLUnmarshaller objMarshaller = new XMLUnmarshaller(this.mapping, classLoader, null);
      return objMarshaller.unmarshal(root);
  }

}
