package com.sap.security.core.logon.imp;

import com.sap.security.api.UMFactory;
import com.sap.security.api.logon.IAuthScheme;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.security.auth.login.AppConfigurationEntry;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * The default AuthSchemeFactory implementation that can read and interprete the standard UME xml config file,
 * find the appropriate authscheme, etc.
 */
public class AuthSchemeFactory {

    public final static String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/logon/imp/AuthSchemeFactory.java#2 $ from $DateTime: 2009/08/11 14:55:24 $ ($Change: 24627 $)";

    private static final Location myLoc   = Location.getLocation("com.sap.engine.services.security.authentication.programmatic.authscheme");

    private static final String AUTHSCHEME         = "authscheme";
    private static final String AUTHSCHEMES        = "authschemes";
    private final static String CONTROLFLAG        = "controlFlag";
    private static final String FRONTENDTARGET     = "frontendtarget";
    private static final String FRONTENDTYPE       = "frontendtype";
    private static final String LOGINMODULE        = "loginmodule";
    private static final String LOGINMODULENAME    = "loginModuleName";
    private static final String AUTHTEMPLATE       = "authentication-template";
    private static final String OPTIONS            = "options";
    private static final String PRIORITY           = "priority";

    private static final String AS_REF             = "authscheme-ref";
    private static final String AS_REFS            = "authscheme-refs";

    private HashMap authSchemes = null;
    private Map authSchemeByAuthTemplate = null;
    private InputStream configFileName = null;
    private String xmlFileName = null;

    private static final String DEFAULT_XML_FILE_NAME = "authschemes.xml";

    private static IUMTrace trace = null;

    /**
     * Constructor of the AuthSchemeFactory.
	 * Loads the authscheme definitions.
	 *
     * @param configFileName The input stream of the authscheme configuration.
     */
	/**
	 * Loads the authscheme definitions of the default file "authschemes.xml".
	 */
	public AuthSchemeFactory() {
		this(DEFAULT_XML_FILE_NAME);
	}

	/**
	 * Loads the authscheme definitions of the named file of the UME configuration. A file that
	 * cannot be read gives no definitions, so the built-in default scheme is used.
	 *
	 * @param xmlFileName name of the authscheme configuration file
	 */
	public AuthSchemeFactory(String xmlFileName) {
		this(openXMLFile(xmlFileName));
		this.xmlFileName = xmlFileName;
	}

	private static InputStream openXMLFile(String xmlFileName) {
		try {
			InputStream in = UMFactory.getUMFileIO().readFile(xmlFileName);
			if (in != null) {
				return in;
			}
		} catch (java.io.IOException e) {
			InternalUMFactory.getTrace(VERSIONSTRING).warningT("AuthSchemeFactory", "Cannot read " + xmlFileName, e);
		}
		return new java.io.ByteArrayInputStream("<authschemes-configuration/>".getBytes());
	}

	/**
	 * @return the name of the file the definitions were read from, null if they came from a
	 *         stream
	 */
	public String getXMLFileName() {
		return xmlFileName;
	}

	public AuthSchemeFactory( InputStream configFileName ) {
		trace = InternalUMFactory.getTrace(VERSIONSTRING);
        this.configFileName = configFileName;
        authSchemes = new HashMap();
        authSchemeByAuthTemplate = new HashMap();
		loadAuthSchemes();

        // Falls back to one built-in "default" scheme when the file yields none, using the
        // ume.login.context property with "ticket" as its default.
        if (authSchemes.isEmpty()) {
        	trace.errorT("AuthSchemeFactory", "NO auth scheme loaded. Using default auth scheme.");

        	SimpleLogonFrontend frontend = new SimpleLogonFrontend(2, "standardogon.default");
			SimpleAuthScheme defAuthScheme = new SimpleAuthScheme(UMFactory.getProperties().get("ume.login.context", "ticket"), frontend, 1, "default");

			authSchemes.put(defAuthScheme.getName(), defAuthScheme);
			authSchemeByAuthTemplate.put(defAuthScheme.getAuthenticationTemplate(), defAuthScheme);
		}
    }

    /**
     * Refreshes the authscheme definitions.
     */
    public void refresh() {
        if (xmlFileName != null) {
            configFileName = openXMLFile(xmlFileName);
        }
        authSchemeByAuthTemplate = new HashMap();
        authSchemes = new HashMap();
        loadAuthSchemes();
    }

    /**
     * Returns an array of all auth scheme definitions, including references.
     * @return <code>IAuthScheme</code> [] An array of auth schemes definitions
     */
    public IAuthScheme [] getAuthSchemes() {
        Object[] os = authSchemes.keySet().toArray();
        IAuthScheme[] authschemes = new IAuthScheme[os.length];

 		for (int i = 0; i < os.length; i++) {
            authschemes[i] = (IAuthScheme)authSchemes.get (os[i]);
        }

        return authschemes;
    }

    /**
     * Returns the authscheme definition with the given name.
     *
     * @param name The name of the authscheme.
	 * @return IAuthScheme The authscheme definition with the given name.
	 * @see com.sap.security.api.logon.IAuthScheme#getName()
     */
    public IAuthScheme getAuthScheme(String name) {
        if (name == null) return null;

		IAuthScheme authscheme = (IAuthScheme)authSchemes.get(name);

		if (myLoc.beDebug()) myLoc.debugT("getAuthscheme(name) returns {0}", new Object[]{authscheme});

		return authscheme;
	}

    /**
     * Returns the authscheme definition using the instantiation of the given name as authentication
     * template (i.e. LoginModule or class name).
     *
	 * @param name The name of the authentication plugin.
     * @return IAuthScheme The authscheme definition of the given authentication template.
     * @see com.sap.security.api.logon.IAuthScheme#getAuthenticationTemplate()
     */
    public IAuthScheme getAuthSchemeByAuthTemplate(String name) {
        if (name == null) return null;

		IAuthScheme authscheme = (IAuthScheme)authSchemeByAuthTemplate.get(name);

		if (myLoc.beDebug()) myLoc.debugT("getAuthschemeByAuthTemplate(name) returns {0}", new Object[]{authscheme});

		return authscheme;
	}

    /**
     * Load authscheme definitions.
     */
    private void loadAuthSchemes() {
        String methodName   = "loadAuthSchemes";
        if ( trace.bePath() ) {
            trace.entering(methodName);
        }

        // If parsing fails, document is null and no definitions are loaded.
        Document document = XMLUtil.loadXMLFile(configFileName);
        if (document == null) {
            trace.errorT(methodName, "The authscheme configuration could not be parsed.");
            if ( trace.bePath() ) {
                trace.exiting(methodName);
            }
            return;
        }

        // check all authschemes
        Element eAuthSchemes = XMLUtil.getElementChildByName(document.getDocumentElement(), AUTHSCHEMES);
        if (eAuthSchemes != null) {
		    NodeList nlAuthschemes = eAuthSchemes.getChildNodes();
		    for(int i = 0; i < nlAuthschemes.getLength(); i++) {
                Node nAuthScheme = nlAuthschemes.item(i);
                if (nAuthScheme.getNodeType() == Node.ELEMENT_NODE) {
	                Vector avs = new Vector(5);

	                String auth_template = XMLUtil.getElementChildContentByName(nAuthScheme, AUTHTEMPLATE);
	                String priority = XMLUtil.getElementChildContentByName(nAuthScheme, PRIORITY);
	                String frontendType = XMLUtil.getElementChildContentByName(nAuthScheme, FRONTENDTYPE);
	                String frontendTarget = XMLUtil.getElementChildContentByName(nAuthScheme, FRONTENDTARGET);
			        
	                //1. Create LogonFrontend
	                SimpleLogonFrontend frontend = null;
                    if(frontendType != null && frontendTarget != null) {
	                	// A non-numeric frontendtype or priority throws NumberFormatException and
	                	// aborts the whole load. A missing priority defaults to 0.
	                	frontend = new SimpleLogonFrontend( Integer.parseInt( frontendType ), frontendTarget );
	                }

	                // 2. Create AuthScheme
                    SimpleAuthScheme authScheme
                    				 = new SimpleAuthScheme(auth_template, frontend, priority!=null?Integer.parseInt(priority):0, 
									   XMLUtil.getAttributeValue(nAuthScheme, "name"));

					// A duplicate name or template replaces the earlier entry, so the last
					// definition in the file wins.
					authSchemes.put (authScheme.getName(), authScheme);
					authSchemeByAuthTemplate.put (auth_template, authScheme);
                }
		    } // for authschemes
        } else {
        	trace.warningT(methodName, "No \"" + AUTHSCHEMES + "\" section found!");
        }

        // check all authscheme-refs
        Element eRefAuthSchemes = XMLUtil.getElementChildByName(document.getDocumentElement(), AS_REFS);
       	if (eRefAuthSchemes != null) {
       	    NodeList nlRefs = eRefAuthSchemes.getChildNodes();
	        for(int i = 0; i < nlRefs.getLength(); i++) {
                if (nlRefs.item(i).getNodeType() == Node.ELEMENT_NODE) {
	                Node nRef = nlRefs.item(i);
				    String name = XMLUtil.getElementChildContentByName(nRef, AUTHSCHEME);
	                IAuthScheme tempAS = getAuthScheme(name);
				    if (tempAS != null) {
                    	AuthSchemeReference asr = new AuthSchemeReference(XMLUtil.getAttributeValue(nRef, "name"), tempAS);
                        authSchemes.put(asr.getName(), asr);
           			} else {
	                	trace.errorT(methodName, "Tried to reference non-existing authscheme\"" + name + "\"!");
           			}
                }
		 	}
        } else {
        	trace.warningT(methodName, "No \"" + AS_REF + "\" section found!");
        }

        if ( trace.bePath() ) {
            trace.exiting(methodName);
        }
    }

    /**
     * Matching is case-insensitive and ignores surrounding whitespace. A null or unknown flag
     * yields OPTIONAL.
     */
    private AppConfigurationEntry.LoginModuleControlFlag getControlFlag(String flag) {
        AppConfigurationEntry.LoginModuleControlFlag rc = AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
        if(flag != null) {
            if ("optional".equals( flag.trim().toLowerCase() ) )
                rc = AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
            else if ("required".equals( flag.trim().toLowerCase() ) )
                rc = AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
            else if ("requisite".equals( flag.trim().toLowerCase() ) )
                rc = AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;
            else if("sufficient".equals( flag.trim().toLowerCase() ) )
                rc = AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
        }

        return rc;
    }



    /**
     *  For parsing the XML Documents.
     */
    static class XMLUtil {

        /**
         * Tests whether a char is a white space char or not.
         * The white space characters are (space):<code>' '</code>,(carriage return):<code>'\r'</code>,(other line break):<code>'\n'</code>
		 * and (horizontal tabulator):<code>'\t'</code>
         * @param ch character to test
         * @return  true if the character is a white space char
         */
        static boolean isWhiteSpaceChar(char ch) {

            if ((ch == ' ') || (ch == '\r') || (ch == '\n') || (ch == '\t'))
                return true;
            else
                return false;
        }


        /**
         * Removes bounding white space chars.
         * The white space characters are:<code>' ','\r','\n'</code> and <code>'\t'</code>
         * @param data the string which bounding white sace will be removed
         * @return string the trimmed string
         */
        static String trimWhiteSpace(String data) {
            if (data == null) {
                return "";
            }

            int b, e;
            // Removes from the beginning
            for (b = 0; b < data.length(); b++) {
                if (!isWhiteSpaceChar(data.charAt(b)))
                    break;
            }

            // The "e > 0" bound means index 0 is never tested as trailing whitespace. That is
            // handled because b already skips leading whitespace.
            for (e = data.length() - 1; e > 0; e--) {
                if (!isWhiteSpaceChar(data.charAt(e)) || e <= b)
                    break;
            }

            data =  data.substring(b, e+1);
            // checking is now complete
            return data;
        }

        /**
         * Loads an xml document and returns it.
         *
         * @param inputStream The stream the xml document is read from.
         * @return Document Returns the xml document, or null if it could not be parsed.
         */
        static Document loadXMLFile(InputStream inputStream) {
            String methodName = "XMLUtil.loadXMLFile";
            DocumentBuilderFactory factory = null;
            // The factory lookup runs with this class's own loader as the context loader, so the
            // parser implementation is found from this class's loader instead of the caller's. The
            // caller's loader is always restored in finally.
            ClassLoader current              = Thread.currentThread().getContextClassLoader();
			ClassLoader mine                 = (class$com$sap$security$core$logon$imp$AuthSchemeFactory$XMLUtil != null ? class$com$sap$security$core$logon$imp$AuthSchemeFactory$XMLUtil : (class$com$sap$security$core$logon$imp$AuthSchemeFactory$XMLUtil = class$("com.sap.security.core.logon.imp.AuthSchemeFactory$XMLUtil"))).getClassLoader();
            if (mine == null) {
                mine = ClassLoader.getSystemClassLoader();
            }

            try {
                Thread.currentThread().setContextClassLoader(mine);
			    factory = DocumentBuilderFactory.newInstance();
            }
            finally {
                Thread.currentThread().setContextClassLoader(current);
            }

			factory.setIgnoringComments(true);
			factory.setIgnoringElementContentWhitespace(true);
			// do not resolve external entities or load external DTDs
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException fex) {
				// parser does not support these features
			}
			factory.setExpandEntityReferences(false);
			DocumentBuilder parser = null;

            try {
                parser = factory.newDocumentBuilder();
            } catch ( ParserConfigurationException pcex ) {
				myLoc.traceThrowableT(Severity.ERROR, methodName, "Can't create DocumentBuilder.", pcex);
                trace.logFatalT( "Exception during instantiation of XML parser.", new Object[] { inputStream } );
            }

            Document document = null;
            try {
				// The system id passed here is the string "ISO-8859-1". It is not a charset
				// setting, so the encoding comes from the document itself.
				document = parser.parse (inputStream, "ISO-8859-1");
			} catch (IOException ioex) {
				String errorMessage = "Error while opening config file: " + ioex.getMessage();
				myLoc.traceThrowableT(Severity.ERROR, methodName, errorMessage, ioex);
				trace.logFatalT( "Exception during parsing.", new Object[] { inputStream } );
			} catch (SAXException saxex) {
				String errorMessage = "Error while parsing config file: " + saxex.getMessage();
				myLoc.traceThrowableT(Severity.ERROR, methodName, "Can't create DocumentBuilder.", saxex);
				trace.logFatalT( "Exception during parsing.", new Object[] { inputStream } );
			}

		    return document;
        }


	    /**
  	  	 * Provides all child element nodes of parent that match the given node name.
	     * This method compares the values of the nodeName(org.w3c.dom.Node) property
	     * and the given string.
	 	 * @param parent Parent node of child node.
	 	 * @param name Name of the desired child nodes.
	 	 * @return The child elements of 'parent' that match the given name.
	 	 * If no node matches or parent is null an empty array is returned.
		 */
	    static Element[] getElementChildrenByName(Node parent, String name) {
	        Vector stapel = new Vector(); // in die Elemente reingespeichert werden

	        Element e = getFirstChildElement(parent);

	        String nodename = null;
	        while (e != null && (nodename = e.getNodeName()) != null) {
	            if (nodename.equals(name)) {
	                stapel.add(e);
	            }
	            e = getNextSiblingElement(e);
	        }

	        Element[] rc = new Element[stapel.size()];
	        for (int i = 0; i < rc.length; i++) {
	            rc[i] = (Element) stapel.get(i);
	        }
	        return rc;
		}

	    /** Addiotnal convenience method returning the first childelement with the given name.*/
	    static Element getElementChildByName(Node parent, String name) {
	        Element e = getFirstChildElement(parent);
	        String nodename = null;

	        // Skips to the first element child with exactly this node name, or returns null if
	        // there is none.
	        while (e != null && ((nodename = e.getNodeName()) == null || !nodename.equals(name))) {
	            e = getNextSiblingElement(e);
	        }

	        return e;
	    }

        /** Returns the content of an element denoted by name given. 
         * A value is just returned if the element has a string node as first child.
         * Otherwise null is returned.*/
        static String getElementChildContentByName(Node parent, String name){
        	String result = null;
 			
        	Element elem = getElementChildByName(parent, name);

            if (elem != null){
            
                // Only the first child is read. If it is an element or a comment, the result is
                // null even when text follows, and text split across several nodes is truncated to
                // its first part.
                Node firstNode = elem.getFirstChild();
                if (firstNode != null && (firstNode.getNodeType() == Node.TEXT_NODE 
                					|| firstNode.getNodeType() == Node.CDATA_SECTION_NODE)){
        	        result = ((Text)firstNode).getData();
                    return trimWhiteSpace(result);
                }
            }

            return null;
        }

        static String getElementContent(Element elem){
        	String result = null;

            if (elem != null){
            
                Node firstNode = elem.getFirstChild();
                if (firstNode != null && (firstNode.getNodeType() == Node.TEXT_NODE 
                					|| firstNode.getNodeType() == Node.CDATA_SECTION_NODE)){
        	        result = ((Text)firstNode).getData();
                    return trimWhiteSpace(result);
                }
            }

            return null;
        }



        /**
         * Returns the first element child of parent, skipping leading text and comment nodes.
         */
        static Element getFirstChildElement (Node parent){
        	Node rc= null;

        	if (parent == null){
        		return null;
        	}
        	else {
        		rc= parent.getFirstChild();
        		if (rc == null){
        			return null;
        		}
        		if (rc.getNodeType()== Node.ELEMENT_NODE){
        			return (Element) rc;
        		}
        		return getNextSiblingElement(rc);
        	}
        }
        static Element getNextSiblingElement (Node sibling){
     	  Node rc= null;
     	  if (sibling != null) {
     		rc = sibling.getNextSibling();
     		while (rc != null && rc.getNodeType()!= Node.ELEMENT_NODE){
     			rc= rc.getNextSibling();
     		}
     		return (Element) rc;
     	  }
     	  return null;
        }

        /**
         * Retrieves the value of an attribute. Null is returned if attribute doesn't exit.
         *
         * @param node The parent node of the attribute.
         * @param name Name of the attribute.
         * @return String The value of the desired attribute. Null is returned if attribute name doesn't exist.
         */
        static String getAttributeValue(Node node, String name) {
            String rc = null;

            // Throws NullPointerException for a node without attributes, for example a non-element
            // node.
            NamedNodeMap attrs = node.getAttributes();
            Node attr = attrs.getNamedItem(name);

            if(attr != null) {
                rc = attr.getNodeValue();
            }

            return rc;
        }

		/* Convenience method fuer class$com$* Aufrufe
		 */

		/** Result= Class.forName(className)*/
	    static Class class$(String className) {
	        try {
	            return Class.forName(className);
	        } catch (ClassNotFoundException notFound) {
	            throw new NoClassDefFoundError(notFound.getMessage());
	        }
	    }

	    static Class class$com$sap$security$core$logon$imp$AuthSchemeFactory$XMLUtil;

    }

	 /**
	  * This class allows quick access to an AuthScheme using another name. It therefore serves like a link
	  * i.e. any change made to the original entry is taken into account here
	 	*
	    */
 	class AuthSchemeReference implements IAuthScheme {
		private String name = null;		   // the name of this AS (reference)
		private IAuthScheme authScheme = null; // the real AS to be referenced

		AuthSchemeReference(String name, IAuthScheme authScheme) {
		      this.name = name;
			  this.authScheme = authScheme;
		}

		public String getName() {
			return name;
		}

		public int getPriority() {
			return authScheme.getPriority();
		}

		public AppConfigurationEntry[] getModules() {
			return authScheme.getModules();
		}

		public com.sap.security.api.logon.ILogonFrontend getLogonFrontend() {
			return authScheme.getLogonFrontend();
		}

		public String toString() {
			return "Reference " + name + " to " + authScheme;
		}

		public String getAuthenticationTemplate() {
			return authScheme.getAuthenticationTemplate();
		}
	}
}
