package com.sap.security.core.persistence.replication.imp.adapters.r3;

import com.sap.security.api.UMException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Helper class to manage parsing an XML document and providing access to
 * the parsed nodes and their values as well as the complete document as normal
 * text.
 */
public class ParseXML{

    private ArrayList keys = new ArrayList();
    private ArrayList values = new ArrayList();
    private String prevNodeName;
    private String xmlDoc = null;
    public static final String VERSIONSTRING =
        "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/replication/imp/adapters/r3/ParseXML.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)";
    static final String outputEncoding = "UTF-8"; 


    private static IUMTrace trace;

    //~ Constructors ---------------------------------------------------------------------------------------------------------

    /**
     * Constructor
     *
     * @param      buf the byte[] to be parsed
     *
     * @exception  UMException
     */
    public ParseXML(byte[] buf) throws UMException {
        // The trace is static but assigned on every construction; it must be set before
        // parseXMLDoc, which uses it straight away.
        trace = InternalUMFactory.getTrace(VERSIONSTRING);
        // Decoded with the platform default charset, so the text form can differ from what the
        // parser reads from the raw bytes.
        xmlDoc = new String(buf);

        try {
            parseXMLDoc(buf);
        } catch (Exception ex) {
            throw new UMException(ex.getMessage());
        }
    }

    /**
     * Get the String representation of the parsed XML file
     *
     * @return    the XML file in String representation
     */
    public String getDocString() {
        return xmlDoc;
    }

    /**
     * Get the Node name
     *
     * @param i the index of the node in the XML file
     * @return    The node name
     */
    public String getTagName(int i) {
        // Returns null past the end rather than throwing; a negative index still reaches the list
        // and throws.
        if (i > keys.size() - 1) {
            return null;
        }

        return (String) keys.get(i);
    }

    /**
     * Get the Node value
     *
     * @param i the index of the node in the XML file
     * @return    The node value
     */
    public String getTagValue(int i) {
        if (i > values.size() - 1) {
            return null;
        } else {
            return (String) values.get(i);
        }
    }

    /**
     * Get the number of parsed nodes inside the XML file
     *
     * @return    the number of nodes
     */
    public int getNumberOfTags() {
        return keys.size();
    }

    //~ Methods --------------------------------------------------------------------------------------------------------------

    /**
     * Method, which makes the parsing of the document
     *
     * @param buf the buffer to be parsed
     * @exception  UMException
     */
    public void parseXMLDoc(byte[] buf) throws UMException {
        trace.entering("parseXMLDoc");

        ByteArrayInputStream ba = new ByteArrayInputStream(buf);
        // The factory is looked up with this class's loader as context loader, so the parser
        // implementation comes from this component's classpath; the previous loader is always
        // restored in finally.
        ClassLoader current = Thread.currentThread().getContextClassLoader();
        ClassLoader mine = this.getClass().getClassLoader();
            DocumentBuilderFactory dbf;
            
           try {
             Thread.currentThread().setContextClassLoader(mine);
             dbf = DocumentBuilderFactory.newInstance();
           }
           finally {                                                                                      
             Thread.currentThread().setContextClassLoader(current);
           }

        // do not resolve external entities or DTDs of the received document
        try {
            // Failure to set a feature is only traced at debug level, and parsing continues with
            // the parser's defaults.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException pce) {
            trace.debugT("parseXMLDoc", "XML processing failed: ", pce);
        }

        DocumentBuilder db = null;

        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException pce) {
            trace.debugT("parseXMLDoc", "XML processing failed: ", pce);
        }

        // If newDocumentBuilder failed above, db is still null here and this call throws a
        // NullPointerException.
        db.setErrorHandler(new XMLErrorHandler());

        Document doc = null;

        try {
            // The error handler turns warnings as well as errors into SAXException, so any parser
            // warning aborts parsing with a UMException.
            doc = db.parse(ba);
        } catch (SAXException se) {
            trace.errorT("parseXMLDoc", "XML parsing failed: ", se);
            throw new UMException(se.getMessage());
        } catch (IOException ioe) {
            trace.errorT("parseXMLDoc", "XML parsing failed: ", ioe);
        }

        // An IOException above is only traced, leaving doc null; getNode then fails on it.
        getNode(doc);
        trace.exiting("parseXMLDoc");
    }

    /**
     * Every callback rethrows, so parsing stops at the first problem of any severity; the message
     * carries the system id ("null" when unset) and the line number.
     */
    private static class XMLErrorHandler implements ErrorHandler {
        XMLErrorHandler() {
        }

        public void warning(SAXParseException spe)
            throws SAXException {
            String message = "Warning: " + getParseExceptionInfo(spe);

            throw new SAXException(message);
        }

        public void error(SAXParseException spe)
            throws SAXException {
            String message = "Error: " + getParseExceptionInfo(spe);

            throw new SAXException(message);
        }

        public void fatalError(SAXParseException spe)
            throws SAXException {
            String message = "Fatal Error: " + getParseExceptionInfo(spe);

            throw new SAXException(message);
        }

        private String getParseExceptionInfo(SAXParseException spe) {
            String systemId = spe.getSystemId();

            if (systemId == null) {
                systemId = "null";
            }

            String info = "URI=" + systemId + " Line=" +
                spe.getLineNumber() + ": " + spe.getMessage();

            return info;
        }
    }

    /**
     * Records a pair only for non-blank values, under the name of the node visited just before.
     * For <a>x</a> the text node "x" is stored with key "a". Element nodes have null values, so
     * they only set the name for the next node.
     */
    private void getNodeInfo(Node n) {
        String val = n.getNodeValue();

        if (val != null && ! val.trim().equals("")) {
            keys.add(prevNodeName);
            values.add(n.getNodeValue());
        }

        prevNodeName = n.getNodeName();
    }

    /**
     * Depth-first in document order, so the key and value lists follow the order in which text
     * appears. Attributes are not children, so the ATTRIBUTE_NODE case is not reached through this
     * walk.
     */
    private void getNode(Node n) {
        int type = n.getNodeType();

        switch (type) {
        case Node.ATTRIBUTE_NODE:
            getNodeInfo(n);

            break;

        case Node.ELEMENT_NODE:
            getNodeInfo(n);

            break;

        case Node.TEXT_NODE:
            getNodeInfo(n);

            break;

        default:
            break;
        }

        for (Node child = n.getFirstChild(); child != null;
                child = child.getNextSibling()) {
            getNode(child);
        }
    }

}
