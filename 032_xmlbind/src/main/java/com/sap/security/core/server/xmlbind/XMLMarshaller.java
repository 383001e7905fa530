/*
 * Turns a Java object graph into DOM elements under a given parent node, driven by a Mapping that
 * links classes to element descriptors. marshal finds the descriptor for the root object's class
 * and hands off to marshalInternal. That method either delegates to an ExternalObjectHandler, or
 * creates the element, writes its attributes and text through getStringValue, and recurses through
 * addChild for each child value. Field values are read reflectively through public no-argument
 * getters named in the mapping. A stack of CallbackData entries, one per element whose children
 * are being written, lets a handler that returns null be called again with lateBinding true once
 * its siblings are done.
 */
package com.sap.security.core.server.xmlbind;

import com.sap.security.core.server.xmlbind.exception.XMLBindConfigException;
import com.sap.security.core.server.xmlbind.exception.XMLBindDocumentException;
import com.sap.security.core.server.xmlbind.exception.XMLBindException;
import com.sap.security.core.server.xmlbind.exception.XMLBindMessage;
import com.sap.security.core.server.xmlbind.mapping.ElementDescriptor;
import com.sap.security.core.server.xmlbind.mapping.ElementGroup;
import com.sap.security.core.server.xmlbind.mapping.FieldDescriptor;
import com.sap.security.core.server.xmlbind.mapping.Mapping;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * The instance fields are set only by the constructors; per-call state lives in the callback stack
 * that marshal creates for each call.
 */
public class XMLMarshaller {
    
    /**
     * Passing a null loader makes the other constructor fall back to the loader of this class.
     */
    public XMLMarshaller(Mapping mapping) {
        this(mapping, null);
    }

    /**
     * The class loader is used for mapping lookups and for loading object and string handler
     * classes by name.
     */
    public XMLMarshaller(Mapping mapping, ClassLoader classloader) {
        _mapping = mapping;
        _classLoader = classloader;

        if (_classLoader == null) {
            _classLoader = this.getClass().getClassLoader();
        }
    }

    /**
     * Both arguments must be non-null, and the runtime class of obj must resolve to a descriptor,
     * otherwise an XMLBindDocumentException is thrown. Because the stack starts empty, a root
     * handler that returns null fails with ID0025, so a successful call always returns an element.
     */
    public Element marshal(Object obj, Node parentNode) throws XMLBindException {

        if (parentNode == null) {
            throw new XMLBindDocumentException(XMLBindMessage.ID0017_PARENT_NODE_NULL.create(), null);
        }

        if (obj == null) {
            throw new XMLBindDocumentException(XMLBindMessage.ID0019_OBJECT_NULL.create(), null);
        }

        Element child;
        Stack callbackStack = new Stack();

        String className = obj.getClass().getName();
        ElementDescriptor descriptor = _mapping.findBestMatchingForClassName(className, _classLoader);

        if (descriptor != null) {
            child = marshalInternal(obj, parentNode, descriptor, callbackStack);
        } else {
            throw new XMLBindDocumentException(XMLBindMessage.ID0020_NO_MAPPING_FOR_CLASS.create(className), null);
        }

        return child;
    }

    /**
     * Writes obj under parentNode as described by the descriptor and returns the created element.
     * It returns null only when a nested handler has registered for a late callback in the
     * parent's stack entry.
     */
    private Element marshalInternal(Object obj, Node parentNode, ElementDescriptor elementDescriptorExternal, Stack callbackStack) throws XMLBindException {
        // create node:

        ElementDescriptor elementDescriptor = elementDescriptorExternal;

        // An any-element descriptor without its own handler carries no concrete layout, so it is
        // replaced by the descriptor matched to the object's runtime class.
        if (elementDescriptor.isAnyElement() && elementDescriptor.getObjectHandlerClassName() == null) {
            String className = obj.getClass().getName();

            ElementDescriptor newElementDescriptor = _mapping.findBestMatchingForClassName(className, _classLoader);

            if (newElementDescriptor == null) {
                throw new XMLBindDocumentException(XMLBindMessage.ID0020_NO_MAPPING_FOR_CLASS.create(obj.getClass().getName()), null);
            }

            elementDescriptor = newElementDescriptor;
        }

        String objectHandlerClassName = elementDescriptor.getObjectHandlerClassName();

        // A fresh handler instance is created for every object through its no-argument
        // constructor, and it is given full control over what is added to parentNode.
        if (objectHandlerClassName != null) {
            Element callbackResult;

            ExternalObjectHandler objectHandler;

            try {
                Class classExternalHandler = Class.forName(objectHandlerClassName, true, _classLoader);
                Object o = classExternalHandler.newInstance();
                objectHandler = (ExternalObjectHandler) o;
            } catch (ClassCastException e) {
                // A ClassCastException here means the class loaded but does not implement
                // ExternalObjectHandler; the message names the expected interface, whose Class is
                // cached in a static field on first use.
                throw new XMLBindConfigException(
                        XMLBindMessage.ID0011_HANDLER_WRONG_INTERFACE.create(objectHandlerClassName, "ObjectHandlerClassName", ((_classExternalObjectHandler == null ? (_classExternalObjectHandler = classForName("com.sap.security.core.server.xmlbind.ExternalObjectHandler")) : _classExternalObjectHandler).getName())), e);
            } catch (Exception e) {
                throw new XMLBindConfigException(XMLBindMessage.ID0001_CLASS_INSTANTIATION.create(objectHandlerClassName), e);
            }

            try {
                callbackResult = objectHandler.marshal(obj, parentNode, false);
            } catch (Exception e) {
                throw new XMLBindDocumentException(XMLBindMessage.ID0021_MARSHALLER_OBJECT_HANDLER_EXCEPTION.create(objectHandlerClassName, obj.getClass().getName()), e);
            }

            // The top stack entry belongs to the element whose children are currently being
            // written, so the handler is deferred until that parent has appended all its other
            // children.
            if (callbackResult == null) {
                // the handler asks to be called again after the siblings have been marshalled
                if (callbackStack.empty()) {
                    throw new XMLBindDocumentException(XMLBindMessage.ID0025_LATE_CALLBACK_FOR_TOPELEMENT.create(objectHandler.getClass().getName(), parentNode.getNodeName()), null);
                }

                CallbackData data = (CallbackData) callbackStack.peek();

                // Each parent holds only one deferred handler, so a second null-returning handler
                // under the same parent fails with ID0026.
                if (data.handler != null) {
                    throw new XMLBindDocumentException(XMLBindMessage.ID0026_LATE_CALLBACK_OCCUPIED.create(objectHandler.getClass().getName(),
                            parentNode.getNodeName(), data.handler.getClass().getName()), null);
                }

                data.handler = objectHandler;
                data.object = obj;
                data.parent = parentNode;
            }

            return callbackResult;

        } else {
            // collect elementParameters
            String namespace = elementDescriptor.getNamespaceURI();
            // The qualified name is always prefix:local, and the namespace URI is passed
            // separately so the DOM binds the prefix to it.
            String name = elementDescriptor.getNamespacePrefix() + ":" + elementDescriptor.getLocalName();

            Element newChild;

            try {
                // Per DOM rules, a Document node has no owner document, so a null here means
                // parentNode is itself the Document and the cast below holds.
                Document doc = parentNode.getOwnerDocument(); // may be null

                if (doc == null) {
                    doc = ((Document) parentNode);
                }

                newChild = doc.createElementNS(namespace, name);
                parentNode.appendChild(newChild);
            } catch (DOMException e) {
                throw new XMLBindDocumentException(XMLBindMessage.ID0027_DOM_EXCEPTION_ELEMENT.create(name, parentNode.getNodeName()), e);
            }

            // For anyType or abstract descriptors the concrete type is written as an xsi:type
            // attribute, and marshalling continues with the descriptor of the actual object.
            if (elementDescriptor.isAnyType() || elementDescriptor.isAbstract()) {
                String xsiNSURI = null;
                String xsiType = null;
                String xsiPrefix = null;

                ElementDescriptor newElementDescriptor = null;

                // Only an exact java.lang.String class matches; a String becomes xsd:string, with
                // a synthetic primitive descriptor so its value is written as text.
                if (obj.getClass().equals(((_classString == null) ? (_classString = classForName("java.lang.String")) : _classString))) {
                    xsiNSURI = XSD_NAMESPACE_URI;
                    xsiPrefix = XSD_NAMESPACE_PREFIX;
                    xsiType = XSD_TYPE_STRING;

                    newElementDescriptor = _mapping.newElementDescriptor();
                    newElementDescriptor.setClassName("java.lang.String");
                    newElementDescriptor.setIsPrimitiveElement(true);
                } else {
                    String className = obj.getClass().getName();

                    newElementDescriptor = _mapping.findBestMatchingForClassName(className, _classLoader);

                    if (newElementDescriptor == null) {
                        throw new XMLBindDocumentException(XMLBindMessage.ID0020_NO_MAPPING_FOR_CLASS.create(obj.getClass().getName()), null);
                    }

                    // An abstract match cannot describe a concrete object, and a descriptor
                    // without a type name gives xsi:type nothing to refer to, so both are
                    // rejected.
                    if (newElementDescriptor.isAbstract()) {
                        throw new XMLBindDocumentException(XMLBindMessage.ID0030_ABSTRACT_ELEMENT_FOUND.create(newElementDescriptor.getLocalName(), obj.getClass().getName()), null);
                    }

                    xsiNSURI = newElementDescriptor.getTypeNamespaceURI();
                    xsiPrefix = newElementDescriptor.getNamespacePrefix();
                    xsiType = newElementDescriptor.getTypeLocalName();

                    if (xsiType == null) {
                        throw new XMLBindDocumentException(XMLBindMessage.ID0031_NO_TYPE_DECLARED.create(newElementDescriptor
                                .getLocalName(), obj.getClass().getName()), null);
                    }
                }
                try {
                    // The prefix is declared as a plain xmlns attribute before xsi:type refers to
                    // it. For a String this yields xmlns:xsd set to the XML Schema URI and
                    // xsi:type set to xsd:string.
                    newChild.setAttribute("xmlns:" + xsiPrefix, xsiNSURI);
                    newChild.setAttributeNS(XSI_NAMESPACE_URI, XSI_NAMESPACE_PREFIX + ":" + XSI_TYPE, xsiPrefix + ":" + xsiType);
                } catch (DOMException e) {
                    throw new XMLBindDocumentException(XMLBindMessage.ID0029_DOM_EXCEPTION_ATTRIBUTE.create(XSI_NAMESPACE_PREFIX + ":"
                            + XSI_TYPE, newChild.getNodeName()), e);
                }

                // From here on the substituted descriptor decides whether the element is primitive
                // and which attributes and children it gets.
                elementDescriptor = newElementDescriptor;
            }

            // A primitive element holds only the string form of obj as text, so attributes,
            // content and children are skipped by returning early.
            if (elementDescriptor.isPrimitiveElement()) {
                // we SHOULD NOT handle content or attributes here
                String content = getStringValue(obj, elementDescriptor.getClassName(), elementDescriptor.getStringHandlerClassName(),
                        newChild);

                try {
                    Document doc = newChild.getOwnerDocument();

                    Text text = doc.createTextNode(content);
                    newChild.appendChild(text);
                } catch (DOMException e) {
                    throw new XMLBindDocumentException(XMLBindMessage.ID0028_DOM_EXCEPTION_TEXT.create(newChild.getNodeName()), e);
                }

                return newChild;
            }

            // handle attributes
            Iterator iter = elementDescriptor.getAttributeIterator();

            // Each attribute is read through its getter; a null value writes no attribute at all.
            while (iter.hasNext()) {
                FieldDescriptor fieldDescriptor = (FieldDescriptor) iter.next();

                Object fieldValue = getFieldValue(obj, fieldDescriptor.getGetterMethod());

                if (fieldValue != null) {
                    String attrContent = getStringValue(fieldValue, fieldDescriptor.getClassName(), fieldDescriptor
                            .getStringHandlerClassName(), newChild);

                    try {
                        // An attribute in the element's own namespace is written unqualified with
                        // just its local name unless the field forces the namespace; otherwise it
                        // gets prefix:local in the field's namespace.
                        if (fieldDescriptor.getNamespaceURI().equals(elementDescriptor.getNamespaceURI())
                                && !fieldDescriptor.isForceWriteNamespace()) {
                            // no namespace, but created with a local name, which the
                            // unmarshaller reads
                            newChild.setAttributeNS(null, fieldDescriptor.getLocalName(), attrContent);
                        } else {
                            newChild.setAttributeNS(fieldDescriptor.getNamespaceURI(), fieldDescriptor
                                    .getNamespacePrefix()
                                    + ":" + fieldDescriptor.getLocalName(), attrContent);
                        }
                    } catch (Exception e) {
                        throw new XMLBindDocumentException(XMLBindMessage.ID0029_DOM_EXCEPTION_ATTRIBUTE.create(fieldDescriptor
                                .getLocalName(), newChild.getNodeName()), e);
                    }
                }
            }

            // handle Content
            FieldDescriptor contentDescriptor = elementDescriptor.getContent();

            // Text content is appended after the attributes and before any child elements; a null
            // value adds no text node.
            if (contentDescriptor != null) {
                Object fieldValue = getFieldValue(obj, contentDescriptor.getGetterMethod());

                if (fieldValue != null) {

                    String attrContent = getStringValue(fieldValue, contentDescriptor.getClassName(), contentDescriptor
                            .getStringHandlerClassName(), newChild);

                    try {
                        Text text = newChild.getOwnerDocument().createTextNode(attrContent);
                        newChild.appendChild(text);
                    } catch (Exception e) {
                        throw new XMLBindDocumentException(XMLBindMessage.ID0028_DOM_EXCEPTION_TEXT.create(newChild.getNodeName()),
                                e);
                    }
                }
            }

            // handle children
            callbackStack.push(new CallbackData());

            // The entry pushed just above is the slot that a child's handler fills when it asks
            // for a late callback; it is popped once all children are done.
            iter = elementDescriptor.getChildIterator();

            ElementGroup eg = null;
            FieldDescriptor tempFieldDescr = null;

            // The iterator yields either a FieldDescriptor, which fixes the child element, or an
            // ElementGroup, which picks the child element per value from its runtime class in
            // addChild.
            while (iter.hasNext()) {
                Object fieldDescriptorObj = iter.next();

                String getterMethod;
                if (fieldDescriptorObj instanceof FieldDescriptor) {
                    tempFieldDescr = (FieldDescriptor) fieldDescriptorObj;

                    eg = null;
                    getterMethod = tempFieldDescr.getGetterMethod();
                } else {
                    eg = (ElementGroup) fieldDescriptorObj;

                    tempFieldDescr = null;
                    getterMethod = eg.getGetterMethod();
                }

                Object value = getFieldValue(obj, getterMethod);

                if (value == null) {
                    continue;
                }

                // An Iterator or an array produces one child per item, in order; any other value,
                // including a Collection that is not itself an Iterator, becomes a single child. A
                // primitive array such as an int array holding 1 and 2 gives two boxed Integer
                // children.
                if (value instanceof Iterator) {
                    Iterator inner = (Iterator) value;

                    while (inner.hasNext()) {
                        Object tempObj = inner.next();

                        addChild(newChild, tempObj, tempFieldDescr, eg, callbackStack);
                    }
                } else if (value.getClass().isArray()) {
                    int count = Array.getLength(value);

                    for (int x = 0; x < count; ++x) {
                        Object tempObj = Array.get(value, x);

                        addChild(newChild, tempObj, tempFieldDescr, eg, callbackStack);
                    }
                } else {
                    addChild(newChild, value, tempFieldDescr, eg, callbackStack);
                }
            }

            // The deferred handler is called with the parent node recorded at registration and
            // lateBinding true, after every sibling has been appended. Its return value is
            // ignored.
            CallbackData data = (CallbackData) callbackStack.pop();

            if (data.handler != null) {
                try {
                    data.handler.marshal(data.object, data.parent, true);
                } catch (Exception e) {
                    throw new XMLBindDocumentException(XMLBindMessage.ID0021_MARSHALLER_OBJECT_HANDLER_EXCEPTION.create(
                            data.handler.getClass().getName(), data.object.getClass().getName()), e);
                }
            }

            return newChild;
        }
    }

    /**
     * Returns the results of calling the getter method with the given name on
     * the given object with no parameters. Note: this method uses
     * java.lang.reflect so it does not produce optimal performance
     * characteristics when calling it too often.
     */
    private Object getFieldValue(Object obj, String getterMethod) throws XMLBindException {
        // The lookup passes null parameter types, so only a public no-argument method, declared or
        // inherited, is found. A missing getter is a configuration error (ID0014). A failure
        // inside the getter is a document error (ID0032) whose cause is the unwrapped target
        // exception.
        Method m;

        try {
            m = obj.getClass().getMethod(getterMethod, null);
        } catch (Exception e) {
            throw new XMLBindConfigException(XMLBindMessage.ID0014_GETTER_METHOD.create(getterMethod, obj.getClass().getName()),
                    e);
        }

        try {
            Object value = m.invoke(obj, null);
            return value;
        } catch (Throwable e) {
            Throwable eWoInvTargetExc = e;

            if (eWoInvTargetExc instanceof InvocationTargetException) {
                eWoInvTargetExc = ((InvocationTargetException) eWoInvTargetExc).getTargetException();
            }

            throw new XMLBindDocumentException(XMLBindMessage.ID0032_GETTER_METHOD_EXCEPTION.create(getterMethod,
                    obj.getClass().getName()), eWoInvTargetExc);
        }
    }

    /**
     * Converts a value to text using the declared class name from the descriptor, not the runtime
     * class. Without a string handler, only int, java.lang.String, boolean and java.util.Date are
     * supported; any other name fails with ID0013, and a value whose runtime type does not match
     * the declared name fails with ID0034.
     */
    private String getStringValue(Object obj, String className, String stringHandlerClassName, Element ele) throws XMLBindException {
        String content;

        if (stringHandlerClassName == null) {
            // have to do handling ourselves
            try {
                if ("int".equals(className)) {
                    // An int field arrives as an Integer, because reflective invocation boxes
                    // primitive return values.
                    content = ((Integer) obj).toString();
                } else {
                    if ("java.lang.String".equals(className)) {
                        content = (String) obj;
                    } else {
                        if ("boolean".equals(className)) {
                            content = ((Boolean) obj).toString();
                        } else {
                            if ("java.util.Date".equals(className)) {
                                // The value is formatted in UTC to whole seconds with a literal Z,
                                // so the epoch instant becomes 1970-01-01T00:00:00Z and
                                // milliseconds are dropped.
                                Date tempDate = ((Date) obj);

                                // create according to XML Schema xs:dateTime, in UTC
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                                df.setTimeZone(TimeZone.getTimeZone("UTC"));

                                content = df.format(tempDate);
                            } else {
                                throw new XMLBindConfigException(XMLBindMessage.ID0013_UNSUPPORTED_TYPE.create(className),
                                        null);
                            }
                        }
                    }
                }
            } catch (ClassCastException e) {
                throw new XMLBindDocumentException(XMLBindMessage.ID0034_STRING_VALUE_CAST.create(className, obj.getClass().getName()), e);
            }
        } else {
            // we load the stringhandler and call it
            ExternalStringHandler stringHandler;

            try {
                // As with object handlers, a new string handler instance is created for every
                // value converted.
                Class classExternalHandler = Class.forName(stringHandlerClassName, true, _classLoader);
                Object o = classExternalHandler.newInstance();
                stringHandler = (ExternalStringHandler) o;
            } catch (ClassCastException e) {
                throw new XMLBindConfigException(
                        XMLBindMessage.ID0011_HANDLER_WRONG_INTERFACE.create(stringHandlerClassName, "StringHandlerClassName", ((_classExternalStringHandler == null ? (_classExternalStringHandler = classForName("com.sap.security.core.server.xmlbind.ExternalStringHandler")) : _classExternalStringHandler).getName())), e);
            } catch (Exception e) {
                throw new XMLBindConfigException(XMLBindMessage.ID0001_CLASS_INSTANTIATION.create(stringHandlerClassName), e);
            }

            try {
                content = stringHandler.marshal(obj, ele);
            } catch (Exception e) {
                throw new XMLBindDocumentException(XMLBindMessage.ID0023_MARSHALLER_STRING_HANDLER_EXCEPTION.create(stringHandlerClassName,
                        obj.getClass().getName()), e);
            }
        }

        return content;
    }

    /**
     * Resolves which element a child value maps to, then marshals it under ele. For a group, the
     * field descriptor is matched from the value's runtime class (ID0020 if none). The element
     * descriptor is then looked up by the field's namespace and local name, and a missing entry
     * fails with ID0016, naming both parent and child. The return value of marshalInternal is not
     * needed here.
     */
    private void addChild(Element ele, Object obj, FieldDescriptor fieldDescriptorExternal, ElementGroup elementGroup, Stack callbackStack) throws XMLBindException {
        FieldDescriptor fieldDescriptor = fieldDescriptorExternal;
        if (elementGroup != null) {
            // abstract
            String className = obj.getClass().getName();

            fieldDescriptor = elementGroup.findBestMatchingForClassName(className, _classLoader);

            if (fieldDescriptor == null) {
                throw new XMLBindDocumentException(XMLBindMessage.ID0020_NO_MAPPING_FOR_CLASS.create(className), null);
            }
        }

        // find the ElementDescriptor for that field
        ElementDescriptor ed = _mapping.findElementDescriptorByName(fieldDescriptor.getNamespaceURI(), fieldDescriptor
                .getLocalName());

        if (ed == null) {
            throw new XMLBindConfigException(XMLBindMessage.ID0016_CHILD_ELEMENT_WITHOUT_ENTRY.create(fieldDescriptor
                    .getParentElementDescriptor().getNamespaceURI(),
                    fieldDescriptor.getParentElementDescriptor().getLocalName(), fieldDescriptor.getNamespaceURI(), fieldDescriptor.getLocalName()),
                    null);
        }

        // found the element descriptor
        marshalInternal(obj, ele, ed, callbackStack);
    }

    /**
     * One entry per element whose children are being marshalled; a null handler means no child
     * requested a late callback.
     */
    private static class CallbackData {
        public ExternalObjectHandler handler;
        public Object object;
        public Node parent;
    }

    private Mapping _mapping;
    private ClassLoader _classLoader;

    /**
     * XML Schema instance namespace, used to write the xsi:type attribute on polymorphic elements.
     */
    static final String XSI_NAMESPACE_URI = "http://www.w3.org/2001/XMLSchema-instance";
    static final String XSI_NAMESPACE_PREFIX = "xsi";
    static final String XSI_TYPE = "type";

    /**
     * XML Schema namespace and built-in type name, used when a String fills an anyType or abstract
     * element.
     */
    static final String XSD_NAMESPACE_URI = "http://www.w3.org/2001/XMLSchema";
    static final String XSD_NAMESPACE_PREFIX = "xsd";
    static final String XSD_TYPE_STRING = "string";

    /**
     * Class objects cached on first use; they are used to compare against java.lang.String and to
     * name the expected handler interfaces in error messages.
     */
    static Class _classExternalObjectHandler;
    static Class _classString;
    static Class _classExternalStringHandler;
    
    /**
     * Loads through Class.forName with this class's own loader, not the configured one, and turns
     * a ClassNotFoundException into a NoClassDefFoundError carrying the same message.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
