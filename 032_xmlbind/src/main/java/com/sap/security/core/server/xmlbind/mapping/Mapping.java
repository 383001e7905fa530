/*
 * Holds a set of element descriptors that bind XML elements to Java classes, filled either through
 * addElementDescriptor or by parsing a mapping XML document with a SAX handler whose end-tag
 * events call addElementDescriptor. Each added descriptor is indexed by element name, by type name
 * when it has one, and by its Java class name, so lookups by name or type are single map reads.
 * Lookup by class walks the queried class's superclasses and interfaces, keeps the most specific
 * mapped types, and caches the answer until the next descriptor is added. Parse state and the
 * lookup scratch map are instance fields used under the instance lock.
 */
package com.sap.security.core.server.xmlbind.mapping;

import com.sap.security.core.server.xmlbind.exception.XMLBindConfigException;
import com.sap.security.core.server.xmlbind.exception.XMLBindMessage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A mapping is composed of ElementDescriptors.
 * The class can be used for configuration either programatically or by means of an
 * XML file.
 * <p>
 * The class can be used to find ElementDescriptors either by their (namespaceURI, localName) or
 * by their class name.
 * <p>
 * Internally, we have made several performance optimizations so that searching for ElementDescriptors
 * does not require multiple evaluations of the mapping into java objects.
 */
public class Mapping   {
	
	/**
	 * Default namespace prefix copied into each descriptor made by newElementDescriptor; set from
	 * a DefaultContext element during parsing.
	 */
	private String     _namespaceURI;
	/**
	 * Default namespace URI, seeded into the element, type and extends-type namespace of each
	 * descriptor made by newElementDescriptor.
	 */
	private String     _namespacePrefix;
	/**
	 * Keyed by namespace URI, a colon and local name, for example "urn:a:User" for URI "urn:a" and
	 * name "User"; a null URI becomes "null" through string concatenation.
	 */
	private HashMap    _elementLookupByName         = new HashMap();
	/**
	 * Same key format as the name lookup, built from the type namespace URI and type local name;
	 * only descriptors with a type local name appear here.
	 */
	private HashMap    _elementLookupByType         = new HashMap();
    /**
     * Cache of findBestMatchingForClassName results per queried class name, including null for
     * classes with no match; emptied by every addElementDescriptor because a new descriptor can
     * change the best match.
     */
    private HashMap    _elementLookupByClassName    = new HashMap();
    /**
     * Java class name to the list of descriptors declaring exactly that class, in the order they
     * were added; a list longer than one makes a class lookup ambiguous.
     */
    private HashMap    _classNameToElementDescrLookup = new HashMap();
    /**
     * Class objects keyed by name alone, so a class loaded through one class loader is returned
     * for later calls whatever loader they pass.
     */
    private HashMap    _classNameToClassObjectLookup  = new HashMap();
    /**
     * Scratch map for a single findBestMatchingForClassName call, filled by recurseClassChain and
     * cleared at the start of each call under the instance lock.
     */
    private HashMap    _foundMatchingClasses = new HashMap();
    /**
     * All descriptors in the order they were added, backing getElementDescriptorIterator.
     */
    private List       _elements = new ArrayList();
    

    
    
    
    /**
     * Element names the parser recognises, compared case-sensitively against SAX local names.
     */
    private static final String XML_ELEMENT_MAPPING                  = "Mapping";
    private static final String XML_ELEMENT_DEFAULTCONTEXT           = "DefaultContext";
    private static final String XML_ELEMENT_ELEMENT                  = "Element";
    private static final String XML_ELEMENT_ATTRIBUTE                = "Attribute";
    private static final String XML_ELEMENT_CONTENT                  = "Content";
    private static final String XML_ELEMENT_CHILDELEMENT             = "ChildElement";
    private static final String XML_ELEMENT_CHILDELEMENTGROUP        = "ChildElementGroup";
    private static final String XML_ELEMENT_GROUPELEMENT             = "GroupElement";

    /**
     * Attribute names the parser recognises; each element type accepts only its own subset and
     * rejects any other attribute.
     */
    private static final String XML_ATTRIBUTE_NAMESPACEPREFIX        = "NamespacePrefix";
    private static final String XML_ATTRIBUTE_NAMESPACEPREURI        = "NamespaceURI";
    private static final String XML_ATTRIBUTE_LOCALNAME              = "LocalName";
    private static final String XML_ATTRIBUTE_CLASSNAME              = "ClassName";
    private static final String XML_ATTRIBUTE_PARAMETERCLASSNAME     = "ParameterClassName";
    private static final String XML_ATTRIBUTE_SETTERMETHOD           = "SetterMethod";
    private static final String XML_ATTRIBUTE_GETTERMETHOD           = "GetterMethod";
    private static final String XML_ATTRIBUTE_STRINGHANDLERCLASSNAME = "StringHandlerClassName";
    private static final String XML_ATTRIBUTE_OBJECTHANDLERCLASSNAME = "ObjectHandlerClassName";
    private static final String XML_ATTRIBUTE_ISPRIMITIVEELEMENT     = "IsPrimitiveElement";
    private static final String XML_ATTRIBUTE_ISANYTYPE              = "IsAnyType";
    private static final String XML_ATTRIBUTE_ISABSTRACT             = "IsAbstract";
    private static final String XML_ATTRIBUTE_FORCEWRITENAMESPACE    = "ForceWriteNamespace";
    private static final String XML_ATTRIBUTE_ISANYELEMENT           = "IsAnyElement";
    private static final String XML_ATTRIBUTE_TYPENAMESPACEURI       = "TypeNamespaceURI";
    private static final String XML_ATTRIBUTE_TYPELOCALNAME          = "TypeLocalName";
    private static final String XML_ATTRIBUTE_EXTENDSTYPENAMESPACEURI= "ExtendsTypeNamespaceURI";
    private static final String XML_ATTRIBUTE_EXTENDSTYPELOCALNAME   = "ExtendsTypeLocalName";
    private static final String XML_ATTRIBUTE_CREATEMETHODINFACTORY  = "CreateMethodInFactory";
    
	
	
	
    
	
	/**
	 * Public type names for primitive values, given as the class name strings used in descriptors.
	 */
	public  static final String PRIMITIVE_TYPE_INT          = "int";
	public  static final String PRIMITIVE_TYPE_STRING       = "java.lang.String";
	public  static final String PRIMITIVE_TYPE_DATE         = "java.util.Date";
	public  static final String PRIMITIVE_TYPE_BOOLEAN      = "boolean";

    
    
    
    public void setNamespacePrefix(String namespacePrefix) {
        this._namespacePrefix = namespacePrefix;
    }
    
    public String getNamespacePrefix() {
        return _namespacePrefix;
    }

    public void setNamespaceURI(String namespaceURI) {
        this._namespaceURI = namespaceURI;
    }
    
    public String getNamespaceURI() {
        return _namespaceURI;
    }
       
        
    /**
     * Both duplicate checks run before anything is stored, so a rejected descriptor leaves every
     * index unchanged; only an accepted descriptor is locked and indexed.
     */
    public synchronized void addElementDescriptor(ElementDescriptor elementDescriptor) throws XMLBindConfigException {
    	
        String namespaceURI = elementDescriptor.getNamespaceURI();
        String localName = elementDescriptor.getLocalName();
        // Two descriptors with the same namespace URI and local name are refused with a duplicate
        // error carrying this key.
        String key = namespaceURI + ":" + localName;
        if (_elementLookupByName.containsKey(key)) {
        	throw new XMLBindConfigException(XMLBindMessage.ID0002_DUPLICATE_TYPE.create(key), null);
        }
            
        String typeKey = null;
        // A descriptor without a type local name is indexed by name and class only; the type
        // namespace URI may then be null and is not checked.
        if (elementDescriptor.getTypeLocalName() != null) {
        	String typeNamespaceURI = elementDescriptor.getTypeNamespaceURI();
        	String typeLocalName = elementDescriptor.getTypeLocalName();
        	typeKey = typeNamespaceURI + ":" + typeLocalName;
            if (_elementLookupByType.containsKey(typeKey)) {
            	throw new XMLBindConfigException(XMLBindMessage.ID0002_DUPLICATE_TYPE.create(typeKey), null);
            }
        }
            
        // The descriptor is locked here, once both checks have passed and before it goes into any
        // index.
        elementDescriptor.lock();
        _elements.add(elementDescriptor);
        _elementLookupByName.put(key, elementDescriptor);
        if (typeKey != null) {
            _elementLookupByType.put(typeKey, elementDescriptor);
        }
            
        String className = elementDescriptor.getClassName();
        // Several descriptors may share a class name; they are kept together here and the
        // ambiguity is only reported when a class lookup reaches that name.
        List descriptors = (List) _classNameToElementDescrLookup.get(className);
        if (descriptors == null) {
            descriptors = new LinkedList();
            _classNameToElementDescrLookup.put(className, descriptors);
        }
        descriptors.add(elementDescriptor);
            
        // Cleared rather than updated, because adding a descriptor for a supertype or a new class
        // can change the best match of classes already cached.
        _elementLookupByClassName.clear();
    }
        
    /**
     * Iterates the backing list in insertion order without taking the lock; an
     * addElementDescriptor during the iteration makes the next step throw
     * ConcurrentModificationException.
     */
    public Iterator getElementDescriptorIterator() {
        return _elements.iterator();
    }
    
    
    /**
     * Creates an empty mapping to be filled through newElementDescriptor and addElementDescriptor.
     */
    public Mapping () {
    }
    
    /**
     * Parses the whole stream into this mapping; any parse error, unknown element or attribute,
     * duplicate descriptor or missing Mapping element aborts construction with an
     * XMLBindConfigException.
     */
    public Mapping (InputStream inputStream) throws XMLBindConfigException {
        appendFromXML(inputStream);
    }

    /**
     * Supplied by the parser before the first event and passed into each SAXParseException the
     * handler throws, so the error reports the position in the mapping file.
     */
    private Locator _documentLocator;
    /**
     * Set only when a Mapping element is seen; a document without one is rejected after parsing.
     */
    private boolean _mappingFound;
    /**
     * Parse state shared between the handler's start and end events: the Element being built, the
     * group being built and the field descriptor being built.
     */
    private ElementDescriptor _currentElementDescriptor;
    private ElementGroup _currentElementGroup;
    private FieldDescriptor _currentFieldDescriptor;
    
    
    /**
     * Synchronized so that the shared parse-state fields are used by one parse at a time on this
     * instance.
     */
    private synchronized void appendFromXML (InputStream inputStream) throws XMLBindConfigException {
        SAXParser parser = null;
        try {
            // The context class loader is switched to this class's loader for factory creation
            // only, because SAXParserFactory.newInstance looks up the parser implementation
            // through the context loader; the finally block restores the previous loader even when
            // lookup fails.
            ClassLoader prevCLAssLoader = Thread.currentThread().getContextClassLoader();
            SAXParserFactory factory;
            try {
                Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
                factory = SAXParserFactory.newInstance();
            } finally {
                Thread.currentThread().setContextClassLoader(prevCLAssLoader);
            }
            // The handler matches elements and attributes on their SAX local names, which the
            // parser reports only when it is namespace aware.
            factory.setNamespaceAware(true);
            // No DTD validation; the handler itself rejects unknown elements and attributes.
            factory.setValidating(false);
            try {
                // Switches off external general and parameter entities; parsers that do not know
                // these features throw, which is ignored and parsing proceeds with their defaults.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // the parser does not support switching off external entities
            }
            parser = factory.newSAXParser();
        } catch (Exception ex) {
            // Any failure to create the factory or parser is reported as a missing SAX parser,
            // with the cause attached.
            throw new XMLBindConfigException(XMLBindMessage.ID0003_NO_SAX_PARSER.create(), ex);
        }

        // Reset before parsing so that the check after parsing and the default namespace reflect
        // only this document; the DefaultContext element sets the namespace again.
        _mappingFound    = false;
        setNamespacePrefix(null);
        setNamespaceURI(null);
        
        try {
            Handler handler = new Handler();
            parser.parse(inputStream, handler);
            
        } catch (Exception ex) {
            
            int lineNumber = 0;
            int columnNumber = 0;
            if (ex instanceof SAXParseException) {
                lineNumber = ((SAXParseException) ex).getLineNumber();
                columnNumber = ((SAXParseException) ex).getColumnNumber();
            }
            throw new XMLBindConfigException(XMLBindMessage.ID0004_SAX_PARSER_EXCEPTION.create(new Integer(lineNumber), new Integer(columnNumber)), ex);
        }

        // Checked only after a successful parse, so an empty or foreign document that parsed
        // cleanly still fails here.
        if (!_mappingFound) {
        	throw new XMLBindConfigException(XMLBindMessage.ID0005_NO_MAPPING_ELEMENT_FOUND.create(), null);
        }
    }
    
    
    
    /**
     * Inner class so that its events write straight into the mapping's parse-state fields and call
     * addElementDescriptor on this mapping.
     */
    private class Handler extends DefaultHandler {
    	
	    /**
	     * Stores the locator in the outer field rather than in the handler so that the error paths
	     * in both event methods use the same object.
	     */
	    public void setDocumentLocator(Locator l) {
	        _documentLocator = l;
	    }
	    
	    /**
	     * Builds descriptors from start tags: Element starts a new element descriptor, Attribute,
	     * Content, ChildElement and GroupElement start a field descriptor on the current element,
	     * and ChildElementGroup starts a group; each is completed and attached by endElement.
	     */
	    public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attrs) throws SAXException {
	        int i;
	        String lname;
	        String value;
	        
	        // Elements are matched by local name only, whatever namespace or prefix they carry.
	        if (!XML_ELEMENT_MAPPING.equals(localName)) {
		        // DefaultContext changes the mapping's default namespace, so it only affects
		        // Element tags that start after it.
		        if (XML_ELEMENT_DEFAULTCONTEXT.equals(localName)) {
		            for (i = 0; i < attrs.getLength(); i++) {
		                lname = attrs.getLocalName(i);
		                value = attrs.getValue(i);
		                if (XML_ATTRIBUTE_NAMESPACEPREFIX.equals(lname)) {
		                    setNamespacePrefix(value);
		                } else if (XML_ATTRIBUTE_NAMESPACEPREURI.equals(lname)) {
		                    setNamespaceURI(value);
		                } else {
		                    throw new SAXParseException(null, _documentLocator, new XMLBindConfigException(XMLBindMessage.ID0006_UNKNOWN_ATTRIBUTE.create(lname, localName), null));
		                }
		            }
		        } else if(XML_ELEMENT_ELEMENT.equals(localName)) {
		            // The new descriptor starts with the current default namespace; attributes on
		            // the Element tag then override those defaults.
		            _currentElementDescriptor = newElementDescriptor();
		            for (i = 0; i < attrs.getLength(); i++) {
		                lname = attrs.getLocalName(i);
		                value = attrs.getValue(i);
		                if (XML_ATTRIBUTE_NAMESPACEPREFIX.equals(lname)) {
		                    _currentElementDescriptor.setNamespacePrefix(value);
		                } else if (XML_ATTRIBUTE_NAMESPACEPREURI.equals(lname)) {
		                    _currentElementDescriptor.setNamespaceURI(value);
		                } else if (XML_ATTRIBUTE_LOCALNAME.equals(lname)) {
		                    _currentElementDescriptor.setLocalName(value);
		                } else if (XML_ATTRIBUTE_TYPENAMESPACEURI.equals(lname)) {
		                    _currentElementDescriptor.setTypeNamespaceURI(value);
		                } else if (XML_ATTRIBUTE_TYPELOCALNAME.equals(lname)) {
		                    _currentElementDescriptor.setTypeLocalName(value);
		                } else if (XML_ATTRIBUTE_EXTENDSTYPENAMESPACEURI.equals(lname)) {
		                    _currentElementDescriptor.setExtendsTypeNamespaceURI(value);
		                } else if (XML_ATTRIBUTE_EXTENDSTYPELOCALNAME.equals(lname)) {
		                	// This setter can itself refuse a value; its XMLBindConfigException is
		                	// wrapped with the document position like the other parse errors.
		                	try {
			                    _currentElementDescriptor.setExtendsTypeLocalName(value);
		                	} catch (XMLBindConfigException ex) {
		                		throw new SAXParseException(null, _documentLocator, ex);
		                	}
		                } else if (XML_ATTRIBUTE_CLASSNAME.equals(lname)) {
		                    _currentElementDescriptor.setClassName(value);
		                } else if (XML_ATTRIBUTE_CREATEMETHODINFACTORY.equals(lname)) {
		                    _currentElementDescriptor.setCreateMethodInFactory(value);
		                } else if (XML_ATTRIBUTE_OBJECTHANDLERCLASSNAME.equals(lname)) {
		                    _currentElementDescriptor.setObjectHandlerClassName(value);
		                } else if (XML_ATTRIBUTE_STRINGHANDLERCLASSNAME.equals(lname)) {
		                    _currentElementDescriptor.setStringHandlerClassName(value);
		                } else if (XML_ATTRIBUTE_ISPRIMITIVEELEMENT.equals(lname)) {
		                    // Boolean attributes are true only for the exact text "true"; any
		                    // other value, such as "TRUE" or "yes", sets false.
		                    _currentElementDescriptor.setIsPrimitiveElement("true".equals(value));
		                } else if (XML_ATTRIBUTE_ISANYTYPE.equals(lname)) {
		                    _currentElementDescriptor.setIsAnyType("true".equals(value));
		                } else if (XML_ATTRIBUTE_ISABSTRACT.equals(lname)) {
		                    _currentElementDescriptor.setIsAbstract("true".equals(value));
		                } else if (XML_ATTRIBUTE_ISANYELEMENT.equals(lname)) {
		                    _currentElementDescriptor.setIsAnyElement("true".equals(value));
		                } else {
		                    throw new SAXParseException(null, _documentLocator, new XMLBindConfigException(XMLBindMessage.ID0006_UNKNOWN_ATTRIBUTE.create(lname, localName), null));
		                }
		            }
		        } else if(XML_ELEMENT_ATTRIBUTE.equals(localName)) {
		            // The field descriptor is created by the element currently being built and
		            // only added to it when the Attribute end tag arrives.
		            _currentFieldDescriptor = _currentElementDescriptor.newFieldDescriptor();
		            for (i = 0; i < attrs.getLength(); i++) {
		                lname = attrs.getLocalName(i);
		                value = attrs.getValue(i);
		                if (XML_ATTRIBUTE_NAMESPACEPREFIX.equals(lname)) {
		                    _currentFieldDescriptor.setNamespacePrefix(value);
		                } else if (XML_ATTRIBUTE_NAMESPACEPREURI.equals(lname)) {
		                    _currentFieldDescriptor.setNamespaceURI(value);
		                } else if (XML_ATTRIBUTE_LOCALNAME.equals(lname)) {
		                    _currentFieldDescriptor.setLocalName(value);
		                } else if (XML_ATTRIBUTE_CLASSNAME.equals(lname)) {
		                    _currentFieldDescriptor.setClassName(value);
		                } else if (XML_ATTRIBUTE_SETTERMETHOD.equals(lname)) {
		                    _currentFieldDescriptor.setSetterMethod(value);
		                } else if (XML_ATTRIBUTE_PARAMETERCLASSNAME.equals(lname)) {
		                    _currentFieldDescriptor.setParameterClassName(value);
		                } else if (XML_ATTRIBUTE_FORCEWRITENAMESPACE.equals(lname)) {
		                    _currentFieldDescriptor.setForceWriteNamespace("true".equals(value));
		                } else if (XML_ATTRIBUTE_GETTERMETHOD.equals(lname)) {
		                    _currentFieldDescriptor.setGetterMethod(value);
		                } else if (XML_ATTRIBUTE_STRINGHANDLERCLASSNAME.equals(lname)) {
		                    _currentFieldDescriptor.setStringHandlerClassName(value);
		                } else {
		                    throw new SAXParseException(null, _documentLocator, new XMLBindConfigException(XMLBindMessage.ID0006_UNKNOWN_ATTRIBUTE.create(lname, localName), null));
		                }
		            }
		        } else if(XML_ELEMENT_CONTENT.equals(localName)) {
		            // Content accepts a smaller attribute set than Attribute: no namespace, local
		            // name or force-write flag.
		            _currentFieldDescriptor = _currentElementDescriptor.newFieldDescriptor();
		            for (i = 0; i < attrs.getLength(); i++) {
		                lname = attrs.getLocalName(i);
		                value = attrs.getValue(i);
		                if (XML_ATTRIBUTE_CLASSNAME.equals(lname)) {
		                    _currentFieldDescriptor.setClassName(value);
		                } else if (XML_ATTRIBUTE_SETTERMETHOD.equals(lname)) {
		                    _currentFieldDescriptor.setSetterMethod(value);
		                } else if (XML_ATTRIBUTE_PARAMETERCLASSNAME.equals(lname)) {
		                    _currentFieldDescriptor.setParameterClassName(value);
		                } else if (XML_ATTRIBUTE_GETTERMETHOD.equals(lname)) {
		                    _currentFieldDescriptor.setGetterMethod(value);
		                } else if (XML_ATTRIBUTE_STRINGHANDLERCLASSNAME.equals(lname)) {
		                    _currentFieldDescriptor.setStringHandlerClassName(value);
		                } else {
		                    throw new SAXParseException(null, _documentLocator, new XMLBindConfigException(XMLBindMessage.ID0006_UNKNOWN_ATTRIBUTE.create(lname, localName), null));
		                }
		            }
		        } else if(XML_ELEMENT_CHILDELEMENT.equals(localName)) {
		            // ChildElement has no force-write attribute but accepts IsAnyElement.
		            _currentFieldDescriptor = _currentElementDescriptor.newFieldDescriptor();
		            for (i = 0; i < attrs.getLength(); i++) {
		                lname = attrs.getLocalName(i);
		                value = attrs.getValue(i);
		                if (XML_ATTRIBUTE_NAMESPACEPREFIX.equals(lname)) {
		                    _currentFieldDescriptor.setNamespacePrefix(value);
		                } else if (XML_ATTRIBUTE_NAMESPACEPREURI.equals(lname)) {
		                    _currentFieldDescriptor.setNamespaceURI(value);
		                } else if (XML_ATTRIBUTE_LOCALNAME.equals(lname)) {
		                    _currentFieldDescriptor.setLocalName(value);
		                } else if (XML_ATTRIBUTE_CLASSNAME.equals(lname)) {
		                    _currentFieldDescriptor.setClassName(value);
		                } else if (XML_ATTRIBUTE_SETTERMETHOD.equals(lname)) {
		                    _currentFieldDescriptor.setSetterMethod(value);
		                } else if (XML_ATTRIBUTE_PARAMETERCLASSNAME.equals(lname)) {
		                    _currentFieldDescriptor.setParameterClassName(value);
		                } else if (XML_ATTRIBUTE_GETTERMETHOD.equals(lname)) {
		                    _currentFieldDescriptor.setGetterMethod(value);
		                } else if (XML_ATTRIBUTE_ISANYELEMENT.equals(lname)) {
		                    _currentFieldDescriptor.setIsAnyElement("true".equals(value));
		                } else {
		                    throw new SAXParseException(null, _documentLocator, new XMLBindConfigException(XMLBindMessage.ID0006_UNKNOWN_ATTRIBUTE.create(lname, localName), null));
		                }
		            }
		        } else if(XML_ELEMENT_CHILDELEMENTGROUP.equals(localName)) {
		            // The group only collects setter, getter and parameter class; its members come
		            // from the GroupElement tags inside it.
		            _currentElementGroup = new ElementGroup();
		            for (i = 0; i < attrs.getLength(); i++) {
		                lname = attrs.getLocalName(i);
		                value = attrs.getValue(i);
		                if (XML_ATTRIBUTE_GETTERMETHOD.equals(lname)) {
		                    _currentElementGroup.setGetterMethod(value);
		                } else if (XML_ATTRIBUTE_SETTERMETHOD.equals(lname)) {
		                    _currentElementGroup.setSetterMethod(value);
		                } else if (XML_ATTRIBUTE_PARAMETERCLASSNAME.equals(lname)) {
		                    _currentElementGroup.setParameterClassName(value);
		                } else {
		                    throw new SAXParseException(null, _documentLocator, new XMLBindConfigException(XMLBindMessage.ID0006_UNKNOWN_ATTRIBUTE.create(lname, localName), null));
		                }
		            }
		        } else if(XML_ELEMENT_GROUPELEMENT.equals(localName)) {
		            // Each group member starts with the group's setter method and parameter class,
		            // and its own attributes may replace them; the group's getter method is not
		            // copied.
		            _currentFieldDescriptor = _currentElementDescriptor.newFieldDescriptor();
		            _currentFieldDescriptor.setSetterMethod(_currentElementGroup.getSetterMethod());
		            _currentFieldDescriptor.setParameterClassName(_currentElementGroup.getParameterClassName());
		            for (i = 0; i < attrs.getLength(); i++) {
		                lname = attrs.getLocalName(i);
		                value = attrs.getValue(i);
		                if (XML_ATTRIBUTE_NAMESPACEPREFIX.equals(lname)) {
		                    _currentFieldDescriptor.setNamespacePrefix(value);
		                } else if (XML_ATTRIBUTE_NAMESPACEPREURI.equals(lname)) {
		                    _currentFieldDescriptor.setNamespaceURI(value);
		                } else if (XML_ATTRIBUTE_LOCALNAME.equals(lname)) {
		                    _currentFieldDescriptor.setLocalName(value);
		                } else if (XML_ATTRIBUTE_CLASSNAME.equals(lname)) {
		                    _currentFieldDescriptor.setClassName(value);
		                } else if (XML_ATTRIBUTE_SETTERMETHOD.equals(lname)) {
		                    _currentFieldDescriptor.setSetterMethod(value);
		                } else if (XML_ATTRIBUTE_PARAMETERCLASSNAME.equals(lname)) {
		                    _currentFieldDescriptor.setParameterClassName(value);
		                } else if (XML_ATTRIBUTE_ISANYELEMENT.equals(lname)) {
		                    _currentFieldDescriptor.setIsAnyElement("true".equals(value));
		                } else {
		                    throw new SAXParseException(null, _documentLocator, new XMLBindConfigException(XMLBindMessage.ID0006_UNKNOWN_ATTRIBUTE.create(lname, localName), null));
		                }
		            }
		        } else {
		            // Any element name outside the recognised set aborts the parse with its name
		            // and position.
		            throw new SAXParseException(null, _documentLocator, new XMLBindConfigException(XMLBindMessage.ID0007_UNKNOWN_ELEMENT.create(localName), null));
		        }
	        } else {
	            // Attributes on the Mapping element are not read.
	            _mappingFound = true;
	        }
	        
	    }
	    
	    /**
	     * Attaches what the matching start tag built; field descriptors and groups are attached at
	     * their own end tags, all before the enclosing Element's end tag registers the element
	     * with addElementDescriptor.
	     */
	    public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
	        try {
		        if (XML_ELEMENT_ELEMENT.equals(localName)) {
		            addElementDescriptor(_currentElementDescriptor);
		        } else if (XML_ELEMENT_ATTRIBUTE.equals(localName)) {
		            _currentElementDescriptor.addAttribute(_currentFieldDescriptor);
		        } else if (XML_ELEMENT_CONTENT.equals(localName)) {
		            _currentElementDescriptor.setContent(_currentFieldDescriptor);
		        } else if (XML_ELEMENT_CHILDELEMENT.equals(localName)) {
		            _currentElementDescriptor.addChildElement(_currentFieldDescriptor);
		        } else if (XML_ELEMENT_GROUPELEMENT.equals(localName)) {
		            _currentElementGroup.addElement(_currentFieldDescriptor);
		        } else if (XML_ELEMENT_CHILDELEMENTGROUP.equals(localName)) {
		            _currentElementDescriptor.addChildElementGroup(_currentElementGroup);
		        }
	        } catch (Exception ex) {
	        	// Any failure while attaching, such as a duplicate name or type from
	        	// addElementDescriptor, is wrapped with the current position so appendFromXML
	        	// reports where it happened.
	        	throw new SAXParseException(null, _documentLocator, ex);
	        }
	    }
	    
	    /**
	     * Private because only appendFromXML creates handlers.
	     */
	    private Handler() {
	    }
	    
	}

        
        
    /**
     * Reads the map without the lock; the key is built exactly as in addElementDescriptor, so a
     * null namespace URI matches descriptors registered with a null URI.
     */
    public ElementDescriptor findElementDescriptorByName(String namespaceURI, String localName) {
        return (ElementDescriptor) _elementLookupByName.get(namespaceURI + ":" + localName);
    }
        
    /**
     * Only finds descriptors that were added with a type local name.
     */
    public ElementDescriptor findElementDescriptorByType(String typeNamespaceURI, String typeLocalName) {
        return (ElementDescriptor) _elementLookupByType.get(typeNamespaceURI + ":" + typeLocalName);
    }

    public ElementDescriptor findBestMatchingForClassName (String className, ClassLoader classLoader) throws XMLBindConfigException {

        // Fast path, a short lock on the cache only. A cached null, meaning no match, is told apart from "not yet
        // computed" by containsKey rather than by get.
        synchronized (this) {
            if (_elementLookupByClassName.containsKey(className)) {
                return (ElementDescriptor) _elementLookupByClassName.get(className);
            }
        }

        ElementDescriptor result;

        synchronized (this) {
            
            // Between the two locked blocks another thread may already have cached this class; the
            // result is then computed again and the cache entry overwritten with the same answer.
            _foundMatchingClasses.clear();

            // Loads and initialises the queried class through the given loader; a class that
            // cannot be loaded raises a class-instantiation error and nothing is cached.
            Class queriedClass = getClassObject(className, classLoader);
            recurseClassChain (queriedClass);


            // Checked before the pruning loop, which cannot handle an empty set. A class with no
            // mapped supertype caches null, so later calls return null straight from the
            // cached lookup without loading the class again.
            if (_foundMatchingClasses.isEmpty()) {
                _elementLookupByClassName.put(className, null);
                return null;
            }
            // At most one name per mapped class, since the map is keyed by class name even when
            // several paths reach it.
            String[] matchingClasses = new String[_foundMatchingClasses.keySet().size()];
            _foundMatchingClasses.keySet().toArray(matchingClasses);

            // this terribly inefficient bubble search drops all superclasses from the matchingClasses array.
            for (int i = 0; i < matchingClasses.length; i++) {
                // Each entry is nulled at most once, inside its own outer pass, so
                // matchingClasses[i] is still set when its pass starts; later passes skip entries
                // already removed.
                for (int j = 0; j < matchingClasses.length; j++) {
                    if (i == j) {
                        continue;
                    }
                    if (matchingClasses[j] == null) {
                        continue;
                    }

                    Class outerClass = getClassObject(matchingClasses[i], classLoader);
                    Class innerClass = getClassObject(matchingClasses[j], classLoader);

                    // outerClass is a supertype of innerClass, so it is not the most specific match
                    if (outerClass.isAssignableFrom(innerClass)) {
                        matchingClasses[i] = null;
                        break;
                    }
                }
            }

            // After pruning at least one entry remains, because the last remaining candidate has
            // nothing left to be a supertype of.
            String bestMatchingClassName = null;
            String secondBestMatchingClassName = null;
            for (int i = 0; i < matchingClasses.length; i++) {
                if (matchingClasses[i] != null) {
                    if (bestMatchingClassName == null) {
                        bestMatchingClassName = matchingClasses[i];
                    } else if (secondBestMatchingClassName == null) {
                        secondBestMatchingClassName = matchingClasses[i];
                    }
                }
            }

            // Two unrelated candidates survive, so the class has no single best match; the error
            // names the local names of the first descriptor of each.
            if (secondBestMatchingClassName != null) {
                ElementDescriptor bestMatchingDescriptor = ((ElementDescriptor) ((List) _foundMatchingClasses.get(bestMatchingClassName)).get(0));
                ElementDescriptor secondBestMatchingDescriptor = ((ElementDescriptor) ((List) _foundMatchingClasses.get(secondBestMatchingClassName)).get(0));
                throw new XMLBindConfigException(XMLBindMessage.ID0008_MULTIPLE_MATCHING_ELEMENTS.create(className, bestMatchingDescriptor.getLocalName(), secondBestMatchingDescriptor.getLocalName()), null);
            }

            List matchingElements = (List) _foundMatchingClasses.get(bestMatchingClassName);
            // The surviving class itself is declared by more than one descriptor, which is also
            // reported as a multiple-match error naming the first two.
            if (matchingElements.size() > 1) {
                throw new XMLBindConfigException(XMLBindMessage.ID0008_MULTIPLE_MATCHING_ELEMENTS.create(className, ((ElementDescriptor)matchingElements.get(0)).getLocalName(),((ElementDescriptor)matchingElements.get(1)).getLocalName()), null);
            }
            result = (ElementDescriptor) matchingElements.get(0);
            _elementLookupByClassName.put(className, result);
        }

        return result;
    }

    
    // Walks up the superclass and interface chain and records each class that has element descriptors,
    // stopping at the first match on every path.
    private void recurseClassChain (Class clazz) {
        String className = clazz.getName();
        // Stops at the first mapped class on a path, so supertypes above a match are not recorded
        // through that path, though another path may still reach them.
        if (_classNameToElementDescrLookup.containsKey(className)) {
            _foundMatchingClasses.put (className, _classNameToElementDescrLookup.get(className));
            return;
        }
        // Interfaces have no superclass, so for them only their extended interfaces are walked.
        Class superClazz = clazz.getSuperclass();
        if (superClazz != null) {
            recurseClassChain(superClazz);
        }
        // An interface reached by several paths is recorded once, because the map is keyed by
        // class name.
        Class[] interfaces = clazz.getInterfaces();
        for (int i = 0; i < interfaces.length;i++) {
            recurseClassChain(interfaces[i]);
        }
    }
    
    
    private Class getClassObject(String className, ClassLoader classLoader) throws XMLBindConfigException {
        // Null means not yet loaded, since a successful Class.forName never yields null.
        Class result = (Class) _classNameToClassObjectLookup.get(className);
        if (result != null) {
            return result;
        }
        try {
            // Initialises the class on first load, which runs its static initialisers.
            result = Class.forName (className, true, classLoader);
        } catch (Exception ex) {
            throw new XMLBindConfigException(XMLBindMessage.ID0001_CLASS_INSTANTIATION.create(className), ex);
        }
        _classNameToClassObjectLookup.put(className, result);
        return result;
    }
    
    /**
     * Used by the parser for each Element tag and usable programmatically; the descriptor gets the
     * mapping's default prefix and URI as its element, type and extends-type namespaces, taken at
     * the time of this call.
     */
    public ElementDescriptor newElementDescriptor () {
        ElementDescriptor result = new ElementDescriptor(this);
        result.setNamespacePrefix(getNamespacePrefix());
        result.setNamespaceURI(getNamespaceURI());
        result.setTypeNamespaceURI(getNamespaceURI());
        result.setExtendsTypeNamespaceURI(getNamespaceURI());
        return result;
    }

    /**
     * Builds a checker over this mapping with the given class loader and factory and runs it; any
     * XMLBindConfigException from the check reaches the caller.
     */
    public void checkConsistency(ClassLoader classLoader, Object factory) throws XMLBindConfigException {
        MappingConsistencyChecker mod = new MappingConsistencyChecker(this, classLoader, factory);

        mod.check();
    }

}
