package com.sap.security.core.server.xmlbind;

import com.sap.engine.lib.xml.dom.DOM;
import com.sap.security.core.server.xmlbind.exception.XMLBindConfigException;
import com.sap.security.core.server.xmlbind.exception.XMLBindDocumentException;
import com.sap.security.core.server.xmlbind.exception.XMLBindException;
import com.sap.security.core.server.xmlbind.exception.XMLBindMessage;
import com.sap.security.core.server.xmlbind.mapping.ElementDescriptor;
import com.sap.security.core.server.xmlbind.mapping.FieldDescriptor;
import com.sap.security.core.server.xmlbind.mapping.Mapping;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class unmarshals objects from XML.
 * The mapping from XML to Java classes, methods and fields is
 * specified in the mapping object. This kind of unmarshalling supports
 * interfaces, abstract classes and the {@link xsd:anyType}.
 * Furthermore {@link ExternalObjectHandler} and {@link ExternalStringHandler}
 * allow to unmarshal special formatted objects, e.g. base64 encoded strings, etc.
 * <br/>
 * Currently supported are {@link xsd:int}, objects from type {@link java.lang.String},
 * {@link java.lang.Boolean xsd:boolean} and {@link java.util.Date xsd:dateTime}.
 */
public class XMLUnmarshaller {
    
    /**
     * The mapping that is used for the unmarshalling process.
     */
    private Mapping _mapping;
    
    /**
     * The factory object to unmarshal the document. If {@code null}
     * the default constructor is used.
     */
    private Object _factory;
    
    /**
     * The class loader for all dynamic class loads; cannot be {@code null}.
     */
    private ClassLoader _classLoader;
    
    /**
     * The {@link ExternalObjectHandler} interface as runtime object; loaded lazily.
     */
    static Class externalObjectHandlerClass;
    
    /**
     * The {@link ExternalStringHandler} interface as runtime object; loaded lazily.
     */
    static Class externalStringHandlerClass;
    
    /**
     * Create an XMLUnmarshaller with no factory and no class loader.
     * The class loader of the xmlbind package is taken for loading the classes.
     * 
     * @param mapping The mapping to be used for the unamrshalling of the documents.
     */
    public XMLUnmarshaller(Mapping mapping) {
        this(mapping, null, null);
    }
    
    /**
     * Create an XMLUnmarshaller with a factory and class loader.
     * 
     * @param mapping The mapping to be used for the unamrshalling of the documents.
     * @param classLoader The class loader for dynamic class loading; 
     * if it is {@code null} the current class loader (of the xmlbind package) is taken.
     * @param factory The factory object that creates all unmarshalled objects.
     * If it is {@code null}, then the default constructor is used for object creation.
     * The method named in the mapping must be a public method without parameters.
     */
    public XMLUnmarshaller(Mapping mapping, ClassLoader classLoader, Object factory) {
        _mapping = mapping;
        _factory = factory;
        _classLoader = classLoader;
        // Without an explicit loader, classes named in the mapping must be visible to the loader
        // of this package.
        if (_classLoader == null) {
            _classLoader = getClass().getClassLoader();
        }
    }
    
    /**
     * Unmarshal the given document.
     * 
     * @param root The root XML element, must nor be {@code null}.
     * @return An instance from class of the element with the local name and
     *  namespace URI from the XML root element and the object is filled with the data.
     * @exception XMLBindException Some error wiht the unmarshalling occurred, 
     * or the passed XML element {@code root} was {@code null}.
     */
    public Object unmarshal(Element root)
    throws XMLBindException {
        // A null root is rejected here because unmarshalInternal reads its name without checking.
        if (root == null) {
            throw new XMLBindDocumentException(XMLBindMessage.ID0018_UNMARSHAL_ELEMENT_NULL.create(), null);
        }
        
        Object result = unmarshalInternal(root, null);
        return result;
    }
    
    /**
     * Unmarshal the given document.
     * Called recursively.
     * 
     * @param root The root XML element, must nor be {@code null}.
     * @param externalElementDescriptor The element descriptor for the root element;
     * if {@code null} it is computed new from the mapping by the root element's local name
     * and namespace URI. 
     * @return An instance from class of the element with the local name and
     *  namespace URI from the XML root element and the object is filled with the data.
     * @exception XMLBindException If some error with the unmarshalling occurred.
     */
    private Object unmarshalInternal(Element root, ElementDescriptor externalElementDescriptor)
    throws XMLBindException {
        ElementDescriptor elementDescriptor = externalElementDescriptor;
        // A given descriptor is replaced by a lookup on the element's own name when it is absent,
        // or when it is an any-element without its own object handler, since then the concrete
        // element decides the class.
        if (elementDescriptor == null || (elementDescriptor.isAnyElement() && elementDescriptor.getObjectHandlerClassName() == null)) {
            String namespaceURI = root.getNamespaceURI();
            String localName = root.getLocalName();
            
            // get mapping entry for class to be instantiated
            elementDescriptor = _mapping.findElementDescriptorByName(namespaceURI,
                    localName);
            if (elementDescriptor == null) {
                // mapping not found
                throw new XMLBindDocumentException(XMLBindMessage.ID0035_UNMARSHAL_UNKNOWN_ELEMENT.create(namespaceURI,
                        localName), null);
            }
        }
        
        // For abstract and anyType descriptors the concrete mapping comes from xsi:type, so this
        // step must run before the object handler and the class are chosen.
        if (elementDescriptor.isAbstract() || elementDescriptor.isAnyType()) {
            // determine the actual type of the element
            String typeAttributeName = "type";
            String typeAttributeValue = root.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
                    typeAttributeName);
            String typeNamespaceURI;
            String typeLocalName;
            if (typeAttributeValue != null && typeAttributeValue.length() != 0) {
                // Without a prefix, determinePos stays -1 so the whole value becomes the local
                // name and the empty prefix resolves to the default namespace in scope.
                int determinePos = typeAttributeValue.indexOf(":");
                String typePrefix;
                if (determinePos >= 0) {
                    // is ':' found ?
                    typePrefix = typeAttributeValue.substring(0, determinePos);
                } else {
                    typePrefix = "";
                    determinePos = -1;
                }
                typeLocalName = typeAttributeValue.substring(determinePos + 1);
                
                // determine namespace URI of prefix
                typeNamespaceURI = DOM.prefixToURI(typePrefix, root);
                // An unresolvable prefix, or an unprefixed type with no default namespace in
                // scope, is a document error rather than a lookup miss.
                if (typeNamespaceURI == null || typeNamespaceURI.length() == 0) {
                    // namespace URI not given = namespace prefix not in scope
                    throw new XMLBindDocumentException(XMLBindMessage.ID0037_TYPE_WITHOUT_URI.create(root.getNamespaceURI(),
                            root.getLocalName(), typeAttributeValue), null);
                }
            } else {
                // A missing xsi:type is only tolerated for anyType, which then falls back to
                // xsd:string; abstract elements must name their type.
                if (!elementDescriptor.isAnyType()) {
                    // type is required but missing
                    throw new XMLBindDocumentException(XMLBindMessage.ID0036_UNMARSHAL_TYPE_REQUIRED.create(root.getNamespaceURI(),
                            root.getLocalName()), null);
                }
                typeNamespaceURI = "http://www.w3.org/2001/XMLSchema";
                typeLocalName = "string";
            }
            // xsd:string needs no mapping entry; a fresh primitive descriptor with no string
            // handler makes the content a plain String.
            if ("http://www.w3.org/2001/XMLSchema".equals(typeNamespaceURI) && "string".equals(typeLocalName)) {
                elementDescriptor = _mapping.newElementDescriptor();
                elementDescriptor.setClassName("java.lang.String");
                elementDescriptor.setIsPrimitiveElement(true);
            } else {
                // try to find a mapping for it
                elementDescriptor = _mapping.findElementDescriptorByType(typeNamespaceURI,
                        typeLocalName);
                if (elementDescriptor == null) {
                    // element is unknown
                    throw new XMLBindDocumentException(XMLBindMessage.ID0038_NO_MAPPING_FOR_TYPE.create(root.getNamespaceURI(),
                            root.getLocalName(), typeNamespaceURI, typeLocalName), null);
                }
            }
        }
        String objectHandlerKey = "ObjectHandlerClassName";
        String objectHandlerClassName = elementDescriptor.getObjectHandlerClassName();
        // An object handler takes over the element completely; attributes, content and children
        // are not processed here.
        if (objectHandlerClassName != null) {
            ExternalObjectHandler objectHandler;
            try {
                // A class that exists but does not implement ExternalObjectHandler fails in the
                // cast, reported separately from load or construction failures.
                objectHandler = (ExternalObjectHandler) Class.forName(objectHandlerClassName,
                        true, _classLoader).newInstance();
            } catch (ClassCastException e) {
                // wrong parent class type
                throw new XMLBindConfigException(XMLBindMessage.ID0011_HANDLER_WRONG_INTERFACE.create(objectHandlerClassName,
                        objectHandlerKey,
                        (externalObjectHandlerClass == null ? externalObjectHandlerClass = XMLUnmarshaller.classForName(ExternalObjectHandler.class.getName()) : externalObjectHandlerClass).getName()), e);
            } catch (Exception f) {
                // class instantiation failed.
                throw new XMLBindConfigException(XMLBindMessage.ID0001_CLASS_INSTANTIATION.create(objectHandlerClassName), f);
            }
            try {
                Object result = objectHandler.unmarshal(root, _factory);
                return result;
            } catch (Exception e) {
                throw new XMLBindDocumentException(XMLBindMessage.ID0022_UNMARSHALLER_OBJECT_HANDLER_EXCEPTION.create(objectHandlerClassName,
                        root.getNamespaceURI(), root.getLocalName()), e);
            }
        }
        
        // according to the class name of the element, its content, attributes and
        // sub elements are processed
        if (elementDescriptor.isPrimitiveElement()) {
            String content = getTextContent(root);
            return getObjectForString(content,
                    elementDescriptor.getClassName(),
                    elementDescriptor.getStringHandlerClassName(),
                    root);
        } else {
            // check if element takes a factory method or the default constructor
            Object newObject;
            String createMethodName = elementDescriptor.getCreateMethodInFactory();
            if (createMethodName == null) {
                // use default constructor
                String className = elementDescriptor.getClassName();
                try {
                    newObject = Class.forName(className, true, _classLoader).newInstance();
                } catch (Exception e) {
                    throw new XMLBindConfigException(XMLBindMessage.ID0001_CLASS_INSTANTIATION.create(className), e);
                }
            } else {
                // use factory to create object
                try {
                    // Factory methods must be public and take no arguments; _factory must be set
                    // whenever a descriptor names a create method.
                    Method factoryMethod = _factory.getClass().getMethod(createMethodName, null);
                    newObject = factoryMethod.invoke(_factory, null);
                    // A null from the factory is turned into an error so setters are never invoked
                    // on null.
                    if (newObject == null) {
                        throw new Exception("Factory delivers <null> object");
                    }
                } catch (Throwable t1) {
                    // Reflection wraps exceptions from the factory method; unwrapping reports the
                    // factory's own failure as cause.
                    Throwable t2 = t1;
                    if (t2 instanceof InvocationTargetException) {
                        t2 = ((InvocationTargetException) t2).getTargetException();
                    }
                    throw new XMLBindConfigException(XMLBindMessage.ID0010_FACTORY_ERROR.create(createMethodName,
                            _factory.getClass().getName(),
                            elementDescriptor.getClassName()), t2);
                }
            }
            
            // process attributes
            NamedNodeMap attributesList = root.getAttributes();
            for (int i = 0; i < attributesList.getLength(); i++) {
                Node attribute = attributesList.item(i);
                String localName = attribute.getLocalName();
                if (localName == null) {
                    // attribute created without namespace support (DOM Level 1): its name is the local name
                    localName = attribute.getNodeName();
                }
                String namespaceURI = attribute.getNamespaceURI();
                // Unqualified attributes are matched in the namespace of the element descriptor,
                // so mappings must declare attributes under that namespace.
                if (namespaceURI == null) {
                    // unqualified attribute takes the namespace of the element
                    namespaceURI = elementDescriptor.getNamespaceURI();
                }
                String value = attribute.getNodeValue();
                
                // find field descriptor for attribute
                FieldDescriptor fieldDescriptor = elementDescriptor.findFieldDescriptorForName("ATTRIBUTE",
                        namespaceURI,
                        localName);
                // Attributes without a field descriptor, including xsi:type and namespace
                // declarations, are silently skipped.
                if (fieldDescriptor != null) {
                    Object valueObject = getObjectForString(value,
                            fieldDescriptor.getClassName(),
                            fieldDescriptor.getStringHandlerClassName(),
                            root);
                    setFieldValue(newObject,
                            valueObject,
                            fieldDescriptor.getSetterMethod(),
                            fieldDescriptor.getParameterClassName());
                }
            }
            
            // process character data content
            FieldDescriptor fieldDescriptor = elementDescriptor.findFieldDescriptorForName("CONTENT",
                    "",
                    "");
            // Content is set before children, so setters for child elements see the content value
            // already applied.
            if (fieldDescriptor != null) {
                // process content first
                String content = getTextContent(root);
                Object valueObject = getObjectForString(content,
                        fieldDescriptor.getClassName(),
                        fieldDescriptor.getStringHandlerClassName(),
                        root);
                setFieldValue(newObject,
                        valueObject,
                        fieldDescriptor.getSetterMethod(),
                        fieldDescriptor.getParameterClassName());
            }
            
            // process sub elements
            NodeList childs = root.getChildNodes();
            for (int i = 0; i < childs.getLength(); i++) {
                Node childNode = childs.item(i);
                if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element childElement = (Element) childNode;
                    
                    String namespaceURI = childElement.getNamespaceURI();
                    String localName = childElement.getLocalName();
                    
                    // find field descriptor for elements
                    FieldDescriptor finfo = elementDescriptor.findFieldDescriptorForName("ELEMENT",
                            namespaceURI,
                            localName);
                    // Unlike attributes, an unmapped child element is a document error.
                    if (finfo == null) {
                        throw new XMLBindDocumentException(XMLBindMessage.ID0039_FIELD_NOT_ALLOWED.create(root.getNamespaceURI(),
                                root.getLocalName(),
                                namespaceURI,
                                localName), null);
                    }
                    // find element descriptor for type of element
                    ElementDescriptor fieldElementDescriptor = _mapping.findElementDescriptorByName(finfo.getNamespaceURI(),
                            finfo.getLocalName());
                    if (fieldElementDescriptor == null) {
                        // element is unknown
                        throw new XMLBindConfigException(XMLBindMessage.ID0016_CHILD_ELEMENT_WITHOUT_ENTRY.create(root.getNamespaceURI(),
                                root.getLocalName(),
                                namespaceURI,
                                localName), null);
                    }
                    // Both sides must agree on isAnyElement; otherwise the recursive call would
                    // resolve the child by the wrong name.
                    if (finfo.isAnyElement() != fieldElementDescriptor.isAnyElement()) {
                        // inconsistent isAnyElement
                        throw new XMLBindConfigException(XMLBindMessage.ID0041_INCONSISTENT_IS_ANY_ELEMENT.create(root.getNamespaceURI(),
                                root.getLocalName(),
                                namespaceURI,
                                localName), null);
                    }
                    
                    // unmarshal field value
                    Object value = unmarshalInternal(childElement, fieldElementDescriptor);
                    setFieldValue(newObject,
                            value,
                            finfo.getSetterMethod(),
                            finfo.getParameterClassName());
                }
            }
            return newObject;
        }
    }
    
    /**
     * Compute the concatenated text content of ALL child text nodes in its original order.
     * The first text fragment is taken as is; only if further fragments follow,
     * they are appended in a buffer that is used as result string.
     * 
     * @param node The root node where to search the texts from; must not be {@code null}.
     * @return The concatenated text, might be empty, but never {@code null}.
     */
    private static String getTextContent(Node node) {
        String result = null;
        StringBuffer resultBuffer = null;
        Node child = node.getFirstChild();
        // Only TEXT_NODE children count; CDATA sections, comments and nested elements are not
        // included.
        while (child != null) {
            if (child.getNodeType() == Node.TEXT_NODE) {
                // The buffer is only created when a second fragment appears, so the common
                // single-text case allocates nothing extra.
                if (result == null) {
                    result = child.getNodeValue();
                } else {
                    if (resultBuffer == null) {
                        resultBuffer = new StringBuffer(result);
                    }
                    resultBuffer.append(child.getNodeValue());
                }
            }
            child = child.getNextSibling();
        }
        if (resultBuffer != null) {
            result = resultBuffer.toString();
        }
        // An element without text yields "", so converters never receive null.
        if (result == null) {
            result = "";
        }
        return result;
    }
    
    /**
     * Unmarshal the given string by using std. conversions and the given external string handler
     * to get the specified result object.
     * 
     * @param input The input string, is never {@code null}.
     * @param className The name of the class that has to be generated.
     * @param stringHandlerClassName The optional name of the helper class,
     * that does all specific handling.
     * If it is {@code null}, then the default conversions are processed.
     * @param currentElement the current element whose character data is currently to unmarshal.
     * @return The unmarshalled String as instance of {@code className}.
     * @exception XMLBindException An error with the conversion occurred.
     * If the input is not valid such that any conversion fails, 
     * then the bad input causes mostly a DocumentException.
     */
    private Object getObjectForString(String input, String className, String stringHandlerClassName, Element currentElement)
    throws XMLBindException {
        if (stringHandlerClassName == null) {
            // process default handlers
            try {
                if ("int".equals(className)) {
                    // Integer parsing does not trim, so surrounding whitespace in the content
                    // makes this a parse error.
                    return new Integer(input);
                } else if ("java.lang.String".equals(className)) {
                    return new String(input);
                } else if ("boolean".equals(className)) {
                    // new Boolean returns true only for "true" ignoring case; any other text,
                    // including "1", yields false without an error.
                    return new Boolean(input);
                } else if ("java.util.Date".equals(className)) {
                    return unmarshalDate(input);
                } else {
                    throw new XMLBindConfigException(XMLBindMessage.ID0013_UNSUPPORTED_TYPE.create(className), null);
                }
            } catch (XMLBindConfigException e) {
                // keep inner entry
                throw e;
            } catch (Exception e) {
                // Any other conversion failure, including ParseException from dates, is blamed on
                // the input text.
                throw new XMLBindDocumentException(XMLBindMessage.ID0040_PARSE_ERROR.create(input, className), e);
            }
        } else {
            // let external string handler process it completely
            // load handler
            ExternalStringHandler stringHandler;
            try {
                // A new handler instance is created per value; handlers need a public no-argument
                // constructor.
                stringHandler = (ExternalStringHandler) Class.forName(stringHandlerClassName,
                        true, _classLoader).newInstance();
            } catch (ClassCastException e) {
                // wrong parent class type
                throw new XMLBindConfigException(XMLBindMessage.ID0011_HANDLER_WRONG_INTERFACE.create(stringHandlerClassName,
                        "StringHandlerClassName",
                        (externalStringHandlerClass == null ? externalStringHandlerClass = XMLUnmarshaller.classForName(ExternalStringHandler.class.getName()) : externalStringHandlerClass).getName()), e);
            } catch (Exception f) {
                // class instantiation failed.
                throw new XMLBindConfigException(XMLBindMessage.ID0001_CLASS_INSTANTIATION.create(stringHandlerClassName),
                        f);
            }
            
            // execute handler
            try {
                Object valueObject = stringHandler.unmarshal(input, currentElement);
                return valueObject;
            } catch (Exception e) {
                // Failures inside the handler are reported with the input text as a document
                // error.
                throw new XMLBindDocumentException(XMLBindMessage.ID0024_UNMARSHALLER_STRING_HANDLER_EXCEPTION.create(stringHandlerClassName, input), e);
            }
        }
    }
    
    /**
     * Unmarshall a date from standard format %04d-%02d-%02dT%02d:%02d:%02.8f followed
     * by either Z (UTC) or a timezone offset +/-%02d:%02d.
     */
    public static Date unmarshalDate(String dateAsString)
    throws ParseException {
        // The 'T' is required; plain dates such as "2001-01-01" are rejected here.
        int tPos = dateAsString.indexOf('T');
        if (tPos == -1) {
            throw new ParseException("Input string \""
                    + dateAsString
                    + "\" does not contain T to separate date and time", 0);
        }
        // The offset is subtracted to reach UTC, so a "+" offset becomes negative: "+02:00" gives
        // -(2*60+0)*60*1000 = -7200000 ms, and "-05:30" gives +19800000 ms.
        long offsetInMSecs = 0;
        // Searching starts at the 'T' so the '-' separators of the date part are never mistaken
        // for a negative offset.
        int offsetPos = dateAsString.indexOf('Z', tPos);
        if (offsetPos != -1) {
            // just UTC, no offset
        } else {
            // try plus
            offsetPos = dateAsString.indexOf('+', tPos);
            boolean plusFound;
            if (offsetPos != -1) {
                plusFound = true;
            } else {
                // try minus
                offsetPos = dateAsString.indexOf('-', tPos);
                if (offsetPos != -1) {
                    plusFound = false;
                } else {
                    // no offset specified
                    throw new ParseException("Input string \""
                            + dateAsString
                            + "\" does not contain either Z, + or - "
                            + "as delimiter for time zone specification", 0);
                }
            }
            // Hours are the characters between the sign and this colon, minutes everything after
            // it; "+0530" without a colon is rejected.
            int colonPos = dateAsString.indexOf(':', offsetPos);
            if (colonPos == -1) {
                throw new ParseException("Input string \""
                        + dateAsString
                        + "\" has +/- at position "
                        + offsetPos
                        + " but the following characters "
                        + "do not contain a colon to separate offset hours from minutes", offsetPos);
            }
            try {
                // Offset hours may carry no sign of their own, since the sign character itself is
                // skipped.
                int offsetHours = Integer.parseInt(dateAsString.substring(offsetPos + 1, colonPos));
                int offsetMinutes = Integer.parseInt(dateAsString.substring(colonPos + 1));
                offsetInMSecs = (offsetHours * 60L + offsetMinutes) * 60L * 1000L;
            } catch (NumberFormatException e) {
                throw new ParseException("Input string \""
                        + dateAsString
                        + "\" has offset specification \""
                        + dateAsString.substring(offsetPos + 1)
                        + "\" which cannot be split "
                        + "into hours and minutes", 0);
            }
            if (plusFound) {
                offsetInMSecs = -offsetInMSecs;
            }
        }
        // The pattern stops at whole seconds and the string is cut at the offset, so a fraction
        // like ".25" is left over for the step below; SimpleDateFormat.parse ignores trailing text
        // after the matched pattern.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                Locale.US);
        // Parsing in UTC keeps the result independent of the server's default zone; the zone comes
        // only from the offset added afterwards.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date result = simpleDateFormat.parse(dateAsString.substring(0, offsetPos));
        
        // add optional seconds fraction
        int fractionPos = dateAsString.indexOf('.');
        if (fractionPos != -1) {
            try {
                float seconds = Float.parseFloat(dateAsString.substring(fractionPos, offsetPos));
                // The float is truncated to whole milliseconds by the compound assignment; very
                // long fractions lose precision.
                offsetInMSecs += seconds * 1000.0;
            } catch (NumberFormatException e) {
                throw new ParseException("Input string \""
                        + dateAsString
                        + "\" has this seconds fragment \""
                        + dateAsString.substring(fractionPos, offsetPos)
                        + "\" which is no number", 0);
            }
        }
        return new Date(result.getTime() + offsetInMSecs);
    }
    
    /**
     * Set a property to a given value.
     * 
     * @param object The object where the property must be set.
     * @param value The value for the property.
     * @param setterMethodName The name of the setter method to be called; cannot be {@code null}.
     * @param parameterClassName The name of the parameter class of the setter method.
     * @exception XMLBindException  Any error during property setting.
     */
    private void setFieldValue(Object object,
            Object value,
            String setterMethodName,
            String parameterClassName)
    throws XMLBindException {
        Class parameterClass;
        // int and boolean map to primitive types, so setters must declare int or boolean, not
        // Integer or Boolean, for these names; the boxed value is unwrapped by reflection.
        if ("int".equals(parameterClassName)) {
            // built-in integer
            parameterClass = int.class;
        } else if ("boolean".equals(parameterClassName)) {
            // built-in boolean
            parameterClass = boolean.class;
        } else {
            // load class
            try {
                parameterClass = Class.forName(parameterClassName, true, _classLoader);
            } catch (Exception e) {
                throw new XMLBindConfigException(XMLBindMessage.ID0001_CLASS_INSTANTIATION.create(parameterClassName), e);
            }
        }
        Method setterMethod;
        try {
            // getMethod only finds public setters whose parameter type matches exactly; a setter
            // taking a supertype is not found.
            setterMethod = object.getClass().getMethod(setterMethodName, new Class[] {parameterClass});
        } catch (Exception e) {
            throw new XMLBindConfigException(XMLBindMessage.ID0015_SETTER_METHOD.create(object.getClass().getName(), setterMethodName, parameterClass.getName()), e);
        }
        try {
            // Exceptions thrown by the setter arrive wrapped and are unwrapped so the setter's own
            // failure becomes the cause.
            setterMethod.invoke(object, new Object[] {value});
        } catch (Throwable t1) {
            Throwable t2 = t1;
            if (t2 instanceof InvocationTargetException) {
                t2 = ((InvocationTargetException) t2).getTargetException();
            }
            throw new XMLBindDocumentException(XMLBindMessage.ID0033_SETTER_METHOD_EXCEPTION.create(setterMethodName, object.getClass().getName()), t2);
        }
    }
    
    /**
     * Get the class object from the class name.
     * This method turns the ClassNotFoundException into a
     * NoClassDefFoundError.
     */
    static Class classForName(String sClassName) {
        try {
            // Loads with this class's loader, not _classLoader; only used for the interface names
            // in error messages.
            return Class.forName(sClassName);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
