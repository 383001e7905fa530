/*
 * Loads an XML binding mapping from a classpath resource and caches one helper per resource name,
 * so each mapping is parsed only once. Each helper holds the parsed Mapping and one
 * namespace-aware, non-validating DocumentBuilder. Marshalling creates a new XMLMarshaller on each
 * call and binds an object either into a fresh Document or under a given parent node.
 * Unmarshalling parses a stream with the shared builder, or takes an existing element, and binds
 * it back into objects through a new XMLUnmarshaller. The static write serializes any DOM document
 * to a stream as UTF-8 without indentation. Instances come only from get, because the constructor
 * is protected.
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
import org.xml.sax.SAXException;

public class WSMappingUtil {
    /**
     * Resource path passed to get. Its leading slash makes Class.getResourceAsStream resolve it
     * from the classpath root rather than relative to this package.
     */
    public static String POLICY_MAPPING = "/mapping/WSPolicyMapping.xml";
    /**
     * Parsed once in the constructor and shared by every marshaller and unmarshaller this instance
     * creates.
     */
    Mapping mapping = null;
    private XMLMarshaller marshaller;
    private XMLUnmarshaller unmarshaller;
    /**
     * One builder per instance. It creates empty documents for marshall and parses streams for
     * unmarshall.
     */
    private DocumentBuilder documentBuilder;

    /**
     * Cache from resource name to helper. A later get with the same name returns the same
     * instance.
     */
    private static Hashtable mappingHashtable = new Hashtable();

    /**
     * Filled with this class on first use so that later resource lookups skip Class.forName.
     */
    static Class wsMappingUtilClass;

    public static WSMappingUtil get(String resourceName) throws XMLBindConfigException, XMLBindException,
	    ParserConfigurationException {
	// Builds a helper only when the name has no cached entry. For example, two calls with
	// POLICY_MAPPING parse the mapping once, and the second call returns the first object.
	if (mappingHashtable.get(resourceName) == null) {
	    InputStream is = (wsMappingUtilClass == null ? (wsMappingUtilClass = classForName("com.sap.security.core.ws.mapping.WSMappingUtil")) : wsMappingUtilClass).getResourceAsStream(resourceName);
	    WSMappingUtil mappingUtil = new WSMappingUtil(is);
	    mappingHashtable.put(resourceName, mappingUtil);
	}
	return (WSMappingUtil) mappingHashtable.get(resourceName);
    }

    /**
     * The mapping is parsed before the builder is configured, so a bad mapping throws before any
     * parser is created.
     */
    protected WSMappingUtil(InputStream mappingIS) throws XMLBindException, XMLBindConfigException,
	    ParserConfigurationException {
	mapping = new Mapping(mappingIS);
	DocumentBuilderFactory factory = new DocumentBuilderFactoryImpl();
	// Namespace awareness lets parsed elements carry namespace URIs, which the mapping and the
	// NS-based DOM lookups depend on.
	factory.setNamespaceAware(true);
	factory.setValidating(false);
	// Do not resolve external entities; the parser may not support these features
	try {
	    // setFeature throws ParserConfigurationException when a feature is unknown. That exception
	    // is swallowed and the builder is still created.
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	} catch (ParserConfigurationException e) {
	    // feature not supported by this parser
	}
	documentBuilder = factory.newDocumentBuilder();
    }

    public Document marshall(Object obj) throws ParserConfigurationException, XMLBindException {
	// Mapped classes are resolved with the class loader that loaded this helper.
	return marshall(obj, getClass().getClassLoader());
    }

    public Document marshall(Object obj, ClassLoader classloader) throws ParserConfigurationException, XMLBindException {
	// Each call gets its own empty document, and the marshaller adds the root element to it.
	Document document = documentBuilder.newDocument();
	XMLMarshaller marshaller = new XMLMarshaller(mapping, classloader);
	marshaller.marshal(obj, document);
	return document;
    }

    public void marshall(Object obj, Node parentNode, ClassLoader classloader) throws XMLBindException {
	XMLMarshaller marshaller = new XMLMarshaller(mapping, classloader);
	// Appends the marshalled element under parentNode instead of building a new document.
	// WSSecurityImpl uses this to add children to a SOAP Header.
	marshaller.marshal(obj, parentNode);
    }

    public static void write(Document document, OutputStream os) throws TransformerFactoryConfigurationError,
	    TransformerException, IOException {

	// This system property is JVM-wide, so it also affects later TransformerFactory.newInstance
	// calls made anywhere in the process.
	System.setProperty("javax.xml.transform.TransformerFactory",
		"com.sap.engine.lib.jaxp.TransformerFactoryImpl");
	StreamResult streamResult = new StreamResult(os);
	Source source = new DOMSource(document);
	// The factory is built directly, so the system property above does not select this instance.
	TransformerFactory tf = new TransformerFactoryImpl();
	Transformer tr = tf.newTransformer();
	tr.setOutputProperty(OutputKeys.METHOD, "xml");
	// The output keeps an XML declaration with standalone="yes", UTF-8 encoding and no added
	// indentation.
	tr.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
	tr.setOutputProperty(OutputKeys.STANDALONE, "yes");
	tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	tr.setOutputProperty(OutputKeys.INDENT, "no");
	tr.transform(source, streamResult);
	// Closes the caller's stream. For a ByteArrayOutputStream this has no effect, so its bytes
	// stay readable afterwards.
	os.close();
    }

    public Object unmarshall(InputStream is) throws ParserConfigurationException, SAXException, IOException,
	    XMLBindException {
	return unmarshall(is, getClass().getClassLoader());
    }

    public Object unmarshall(InputStream is, ClassLoader classLoader) throws ParserConfigurationException, SAXException,
	    IOException, XMLBindException {
	// This shares the instance's single DocumentBuilder, so parsing on one instance is serialized
	// across threads.
	Document document;
	synchronized (documentBuilder) {
	    document = documentBuilder.parse(is);
	}
	XMLUnmarshaller unmarshaller = new XMLUnmarshaller(mapping, classLoader, null);
	// Only the root element is bound. The caller gets back the object built from it.
	return unmarshaller.unmarshal(document.getDocumentElement());
    }

    /**
     * Binds an element that is already in a DOM, so nothing is parsed and the shared builder is
     * never locked.
     */
    public Object unmarshall(Element element, ClassLoader classLoader) throws Exception {
	XMLUnmarshaller unmarshaller = new XMLUnmarshaller(mapping, classLoader, null);
	return unmarshaller.unmarshal(element);
    }

    /**
     * Turns the checked ClassNotFoundException into an Error, so the call can sit inside field and
     * ternary expressions.
     */
    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

}
