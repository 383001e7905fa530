package com.sap.security.core.server.xmlbind.mapping;

import com.sap.security.core.server.xmlbind.exception.XMLBindConfigException;
import com.sap.security.core.server.xmlbind.exception.XMLBindMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Describes how a Java class maps to an XML element.
 * It is configured by using setter methods and is assigned to a <code>Mapping</code>.
 * When all dats have been entered the descriptor can be used.
 * After the use has started, set methods are no longer possible, thus the <code>lock</code>
 * method of the <code>Mapping</code> which it is assigned to must be called.
 * Otherwise an exception would be thrown for every set method that is called.
 * To cache all the needed data for searches, HashMaps and ArrayLists are used.
 */
public class ElementDescriptor {

    private Mapping _parentMapping;
    private String  _namespacePrefix;
    private String  _namespaceURI;
    private String  _localName;
    private String  _typeNamespaceURI;
    private String  _typeLocalName;
    private String  _extendsTypeNamespaceURI;
    private String  _extendsTypeLocalName;
    private String  _className;
    private String  _createMethodInFactory;
    private String  _objectHandlerClassName;
    private boolean _isPrimitiveElement;
    private String  _stringHandlerClassName;
    private boolean _isAnyType;
    private boolean _isAbstract;
    private boolean _isAnyElement;
    
    /**
     * Holds FieldDescriptors in insertion order; inherited attributes come first when the extends
     * setter runs before own attributes are added.
     */
    private List            _attributes = new ArrayList();
    private FieldDescriptor _content;
    /**
     * Mixes FieldDescriptor and ElementGroup entries in insertion order; readers must test the
     * type of each entry.
     */
    private List            _children = new ArrayList();
    
    private boolean         _lock = false;
    private boolean         _lockExtendsSetter = false;
    
    /**
     * Key is field type plus namespace URI plus local name, e.g. "ELEMENT" + "urn:x" + "name"
     * gives "ELEMENTurn:xname"; a later entry with the same key replaces the earlier one.
     */
    private HashMap         _fieldDescriptorLookup = new HashMap();
    
    /**
     * Key suffix for the single wildcard child; only the last any element added stays in the
     * lookup.
     */
    private static final String ANY_ELEMENT_TAG =   "<AnyElement>";

    /**
     * Constructor.
     * The contructor is package private, because new ElementDescriptors should
     * only be created by Mapping, so that the parent information is always correctly
     * filled.
     * @param parentMapping A reference to the Mapping the ElementDescrptor belongs to
     */
    ElementDescriptor(Mapping parentMapping) {
        // The parent mapping is needed later to resolve the extended type; it is not checked for
        // null.
        _parentMapping  = parentMapping;
    }
    
    /**
     * Returns the parent Mapping the ElementDescriptor belongs to
     */
    public Mapping getParentMapping() {
        return _parentMapping;
    }
    
    
    /**
     * Locks the ElementDescriptor so that no more modifications of the data are allowed.
     */
    void lock() {
        // One-way: nothing here clears the lock, so every checked setter fails from then on.
        _lock = true;
    }
    
    
    /**
     * Sets the prefix used for the namespace of this element
     */
    public void setNamespacePrefix(String namespacePrefix) throws IllegalStateException {
        checkImmutable();
        _namespacePrefix = namespacePrefix;
    }
    
    /**
     * Returns the prefix used for the namespace of this element
     */
    public String getNamespacePrefix() {
        return _namespacePrefix;
    }

    /**
     * Sets the namespace URI of the element
     */
    public void setNamespaceURI(String namespaceURI) throws IllegalStateException {
        checkImmutable();
        _namespaceURI = namespaceURI;
    }

    /**
     * Returns the namespace URI of the element
     */
    public String getNamespaceURI() {
        return _namespaceURI;
    }
    
    /**
     * Sets the localname of the element
     */
    public void setLocalName(String localName) throws IllegalStateException {
        checkImmutable();
        _localName = localName;
    }

    /**
     * Returns the localname of the element
     */
    public String getLocalName() {
        return _localName;
    }

    /**
     * Sets the namespace URI of the type to which the element belongs
     */
    public void setTypeNamespaceURI(String typeNamespaceURI) throws IllegalStateException {
        checkImmutable();
        _typeNamespaceURI = typeNamespaceURI;
    }

    /**
     * Returns the namespace URI of the type to which the element belongs
     */
    public String getTypeNamespaceURI() {
        return _typeNamespaceURI;
    }

    /**
     * Sets the localname of the type to which the element belongs
     */
    public void setTypeLocalName(String typeLocalName) throws IllegalStateException {
        checkImmutable();
        _typeLocalName = typeLocalName;
    }

    /**
     * Returns the localname of the type to which the element belongs
     */
    public String getTypeLocalName() {
        return _typeLocalName;
    }

    /**
     * Sets the namespace URI of the type to which the element's type belongs
     */
    public void setExtendsTypeNamespaceURI(String extendsTypeNamespaceURI)
        throws IllegalStateException {
        checkImmutable();
        checkExtendsSetterImmutable();
        _extendsTypeNamespaceURI = extendsTypeNamespaceURI;
    }

    /**
     * Returns the namespace URI of the type to which the element's type belongs
     */
    public String getExtendsTypeNamespaceURI() {
        return _extendsTypeNamespaceURI;
    }

    /**
     * Sets the localname of the type that is extended by the type which the element 
     * belongs to. Providing the name invokes the processing of inherited fields from 
     * parent descriptors.
     * This method looks up the parent ElementDescriptor in the parent's Mapping.
     * If it is not found an Exception is thrown.
     */
    public void setExtendsTypeLocalName(String extendsTypeLocalName) 
        throws IllegalStateException, XMLBindConfigException {
        // The namespace URI of the extended type must be set before this call, because the lookup
        // below reads it.
        checkImmutable();
        checkExtendsSetterImmutable();
        _extendsTypeLocalName = extendsTypeLocalName;
        
        
        // get inherited field descriptors
        ElementDescriptor parentElement =
            _parentMapping.findElementDescriptorByType(_extendsTypeNamespaceURI,
                                                       _extendsTypeLocalName);
        // A missing parent type is a configuration error; nothing has been copied yet, but the
        // local name is already stored.
        if (parentElement == null)
            throw new XMLBindConfigException(
                XMLBindMessage.ID0000_BROKEN_INHERITANCE.create(_namespaceURI,
                                                                _localName,
                                                                _extendsTypeNamespaceURI,
                                                                _extendsTypeLocalName),
                null);
                                                                
        
        // lock parent so that no changes are possible anymore
        parentElement.lock();
        
        // we will copy all data from parent, so we should lock this too
        _lockExtendsSetter = true;
        
        
        // add attributes
        Iterator attributeIterator = parentElement.getAttributeIterator();
        // Copies go through the normal add methods, so they lock each inherited descriptor and
        // fill the lookup map.
        while (attributeIterator.hasNext())
            addAttribute((FieldDescriptor)attributeIterator.next());
        
        // copy the children
        Iterator childIterator = parentElement.getChildIterator();
        // Parent children are copied in order; anything that is not a FieldDescriptor is cast to
        // ElementGroup.
        while (childIterator.hasNext()) {
            Object child = childIterator.next();
            if (child instanceof FieldDescriptor)
                addChildElement((FieldDescriptor)child);
            else
                addChildElementGroup((ElementGroup)child);
        }
            
    }

    /**
     * Returns the localname of the type that is extended by the type which
     * the element belongs to.
     */
    public String getExtendsTypeLocalName() {
        return _extendsTypeLocalName;
    }
    
    /**
     * Sets the class name of the JavaBean class which this element maps to
     */
    public void setClassName(String className) throws IllegalStateException {
        checkImmutable();
        _className = className;
    }

    /**
     * Returns the class name of the JavaBean class which this element maps to
     */
    public String getClassName() {
        return _className;
    }
    
    /**
     * Sets the name of the factory method to be used to create objects that
     * map to this element.
     */
    public void setCreateMethodInFactory(String createMethodInFactory)
        throws IllegalStateException {
        checkImmutable();
        _createMethodInFactory = createMethodInFactory;
    }
    
    /**
     * Returns the name of the factory method to be used to create objects that
     * map to this element.
     */
    public String getCreateMethodInFactory() {
        return _createMethodInFactory;
    }
    
    /**
     * Sets the Object handler class.
     */
    public void setObjectHandlerClassName(String objectHandlerClassName) 
        throws IllegalStateException {
        // Unlike most setters this does not check the lock, so it can still change after locking.
        _objectHandlerClassName = objectHandlerClassName;
    }
    
    /**
     * Returns the name of the Object handler class
     */
    public String getObjectHandlerClassName() {
        return _objectHandlerClassName;
    }
    
    
    /**
     * Define whether this element should be parsed as a primitive element
     * (e.g. value="std:user" maps to String typed element "std:user").
     * Context:
     * When reading generic xml (for example for extended attributes), we
     * need to know which are namespace (prefixed) strings and which are not.
     * E.g. in an element <asdas value="12:13" /> the string 12:13 is not a 
     * namespace prefixed string, However <asdas value="std:user2" /> should 
     * be parsed. So there should be a way to mark some strings being parsed 
     * as namespace prefixed strings.
     */    
    public void setIsPrimitiveElement(boolean isPrimitiveElement) 
        throws IllegalStateException {
        checkImmutable();
        _isPrimitiveElement = isPrimitiveElement;
    }
    
    
    /**
     * Define whether this element should be parsed as a primitive element
     * (e.g. value="std:user" maps to String typed element "std:user").
     */
    public boolean isPrimitiveElement() {
        return _isPrimitiveElement;
    }
    
    /**
     * Set the string handler for the object
     */
    public void setStringHandlerClassName(String className) 
        throws IllegalStateException {
        // Not guarded by the lock, so the handler can be replaced after the descriptor is in use.
        _stringHandlerClassName = className;
    }
    
    /**
     * Returns the string handler for the Object
     */
    public String getStringHandlerClassName() {
        return _stringHandlerClassName;
    }
    
    /**
     * Sets whether the type of the element is the AnyType,
     */
    public void setIsAnyType(boolean isAnyType) 
        throws IllegalStateException {
        checkImmutable();
        _isAnyType = isAnyType;
    }
    
    /**
     * Returns whether the type of the element is the AnyType
     */
    public boolean isAnyType() {
        return _isAnyType;
    }
    
    /**
     * Sets whether this element is represented by an abstract JavaBean class
     */
    public void setIsAbstract(boolean isAbstract) throws IllegalStateException {
        checkImmutable();
        _isAbstract = isAbstract;
    }
    
    /**
     * Returns whether this element is represented by an abstract JavaBean class
     */
    public boolean isAbstract() {
        return _isAbstract;
    }

    /**
     * Sets whether this element is an any element!
     */
    public void setIsAnyElement(boolean isAnyElement) throws IllegalStateException {
        checkImmutable();
        _isAnyElement = isAnyElement;        
    }
    
    /**
     * Returns whether this element is an any element!
     */
    public boolean isAnyElement() {
        return _isAnyElement;
    }

    /**
     * Adds a FieldDescriptor which describes an attribute of the JavaBean class.
     * It is permitted to add more than one attribute.
     */
    public void addAttribute(FieldDescriptor attribute) throws IllegalStateException {
        // The attribute is locked before it is stored, so the key built from its namespace and
        // local name cannot change afterwards.
        checkImmutable();
        attribute.lock();
        _attributes.add(attribute);
        // A null namespace URI becomes the text "null" in the key; lookups only match if they pass
        // null too.
        _fieldDescriptorLookup.put(FieldDescriptor.FIELD_TYPE_ATTRIBUTE
                                   + attribute.getNamespaceURI()
                                   + attribute.getLocalName(),
                                   attribute);
    }

    /**
     * Sets a FieldDescriptor which describes the content of the JavaBean class.
     * Only one content can be set.
     */
    public synchronized void setContent(FieldDescriptor content) throws IllegalStateException {
        // A second call replaces the first content, both in the field and in the lookup map.
        checkImmutable();
        content.lock();
        _content = content;
        _fieldDescriptorLookup.put(FieldDescriptor.FIELD_TYPE_CONTENT, _content);
    }

    /**
     * Adds one FieldDescriptor which describes a child element of the JavaBeans class.
     * It is possible to add more than one child element.
     */ 
    public synchronized void addChildElement(FieldDescriptor childElement)
        throws IllegalStateException {
        // The child is locked first so that its namespace, name and wildcard flag stay the same as
        // its key.
        checkImmutable();
        childElement.lock();
        _children.add(childElement);
        if (childElement.isAnyElement()) {
            _fieldDescriptorLookup.put(
                FieldDescriptor.FIELD_TYPE_ELEMENT + ANY_ELEMENT_TAG,
                childElement);
        }
        else
            _fieldDescriptorLookup.put(FieldDescriptor.FIELD_TYPE_ELEMENT
                                       + childElement.getNamespaceURI()
                                       + childElement.getLocalName(),
                                       childElement);
    }

    /**
     * Adds a ElementGroup which describes several potential child elements of the 
     * JavaBeans class with only one method.
     * It is possible to add more than one ElementGroup.
     */ 
    public synchronized void addChildElementGroup(ElementGroup elementGroup)
        throws IllegalStateException {
        // Locks the group, so no later element can be added that would be missing from this lookup
        // map.
        checkImmutable();
        elementGroup.lock();
        _children.add(elementGroup);

        // put all the FieldDescriptors into the fast search hashmap
        Iterator groupElementIterator = elementGroup.getElementIterator();
        while (groupElementIterator.hasNext()) {
            FieldDescriptor fd = (FieldDescriptor)groupElementIterator.next();
            if (fd.isAnyElement()) {
                // deal with adding of elements that are any elements
                _fieldDescriptorLookup.put(
                    FieldDescriptor.FIELD_TYPE_ELEMENT + ANY_ELEMENT_TAG,
                    fd);
            }
            else {
                // Group members share the lookup map with single children; a matching key from
                // either replaces the earlier entry.
                _fieldDescriptorLookup.put(FieldDescriptor.FIELD_TYPE_ELEMENT
                                           + fd.getNamespaceURI()
                                           + fd.getLocalName(),
                                           fd);
            }
        }
    }

    /**
     * Returns all FieldDescriptors that have been set for attributes.
     */ 
    public Iterator getAttributeIterator() {
        return _attributes.iterator();
    }

    /**
     * Returns the FieldDescriptor which describes the content of the element.
     */
    public FieldDescriptor getContent() {
        return _content;
    }

    /**
     * Returns all child elements that have been set as an iteration list.
     * The list may contain both FieldDescriptors and ElementGroups!
     * To decide which one to take, use <i>instanceof FieldDescriptor</i>.
     * If it is <b>not</b> an instance of FieldDescriptor, you can safely cast it to 
     * <i>ElementGroup</i>.
     */
    public Iterator getChildIterator() {
        return _children.iterator();
    }
    
    
    /**
     * Creates a new, preinitalized (namespace, namespace prefix and parent)
     * FieldDescriptor
     */
    public FieldDescriptor newFieldDescriptor() {
        // Copies this element's prefix and URI as defaults; the new descriptor is not added to
        // this element.
        FieldDescriptor fieldDescriptor = new FieldDescriptor(this);
        fieldDescriptor.setNamespacePrefix(getNamespacePrefix());
        fieldDescriptor.setNamespaceURI(getNamespaceURI());
        return fieldDescriptor;
    }
    
    
    /**
     * Finds a FieldDescriptor for a specific field.
     * @param namespaceURI The field's namespace URI
     * @param localName The field's localName
     * @param fieldType The field's type. Choose any constant of the 
     *                  <code>FieldDescriptor.FIELD_TYPE_*</code> namespace
     */
    public FieldDescriptor findFieldDescriptorForName(String fieldType, 
                                                      String namespaceURI, 
                                                      String localName) {
        // The key is built the same way as in the add methods; all three parts are concatenated
        // without separators.
        FieldDescriptor result = (FieldDescriptor)
            _fieldDescriptorLookup.get(fieldType + namespaceURI + localName);
        
        
        // We did not found the given FieldDescriptor
        // Perhaps there is an Any Element for that type.
        if (result == null && fieldType.equals(FieldDescriptor.FIELD_TYPE_ELEMENT)) {
            // The any-element fallback applies only to element lookups, never to attributes or
            // content.
            result = (FieldDescriptor)
                _fieldDescriptorLookup.get(FieldDescriptor.FIELD_TYPE_ELEMENT + ANY_ELEMENT_TAG);
        }
        return result;
    }
    
    
    /**
     * Throws exception if this ElementDescriptor is already locked
     */
    private void checkImmutable() throws IllegalStateException {
        // The message reads the local name, which may still be null.
        if (_lock)
            throw new IllegalStateException
                ("ElementDescriptor \"" 
                 + getLocalName()
                 + "\" cannot be changed any more because its data have "
                 + "already been used in other objects.");
    }
    
    
    /**
     * Throws exception if the data of the extended type have already been copied
     */
    private void checkExtendsSetterImmutable() throws IllegalStateException {
        // Set once inherited data has been copied, so the extends setters cannot run a second time
        // and copy the parent again.
        if (_lockExtendsSetter)
            throw new IllegalStateException
                ("ElementDescriptor \""
                 + getLocalName()
                 + "\" has the setter method for extending class locked "
                 + "because it has already been called and the data from " 
                 + "the parent class have already been copied.");
    }
}
