package com.sap.security.core.server.xmlbind.mapping;

/**
 * Describes how a Java class member variable (field) maps to an XML element
 * or attribute.
 * It is configured by using setter methods.
 * When all dats have been entered the descriptor can be used.
 * After the use has started, set methods are no longer possible, thus the <code>lock</code>
 * method of its <code>ElementDescriptor</code> must be called.
 * Otherwise an exception would be thrown for every set method that is used.
 */
public class FieldDescriptor {

    private String  _namespacePrefix;
    private String  _namespaceURI;
    private String  _localName;
    private String  _className;
    private String  _parameterClassName;
    private String  _setterMethod;
    private String  _getterMethod;
    private String  _stringHandlerClassName;
    private boolean _isAnyElement;
    private boolean _forceWriteNamespace;

    private ElementDescriptor _parentElementDescriptor;

    private boolean         _lock;

    /**
     * These constants are the leading part of the lookup keys in ElementDescriptor; changing them
     * changes every key.
     */
    public static final String FIELD_TYPE_ATTRIBUTE = "ATTRIBUTE";
    public static final String FIELD_TYPE_CONTENT = "CONTENT";
    public static final String FIELD_TYPE_ELEMENT = "ELEMENT";
    
    /**
     * Constructor
     */
    FieldDescriptor(ElementDescriptor parentElementDescriptor) {
        _parentElementDescriptor = parentElementDescriptor;
    }

    
    /**
     * Returns the ElementDescriptor which this FieldDescriptor belongs to
     */
    public ElementDescriptor getParentElementDescriptor() {
        return _parentElementDescriptor;
    }

        
    /**
     * Locks the FieldDescriptor, so that no more modifications are allowed.
     */
    void lock() {
        _lock = true;
    }
    
    
    /**
     * Sets the namespace prefix that shall be used on serialization.
     */
    public void setNamespacePrefix(String namespacePrefix) throws IllegalStateException {
        // Checked setters fail once the owning element or group has locked this descriptor.
        checkImmutable();
        _namespacePrefix = namespacePrefix;
    }

    /**
     * Returns the namespace prefix
     */
    public String getNamespacePrefix() {
        return _namespacePrefix;
    }

    /**
     * Sets the namespace URI this field belongs to.
     */
    public void setNamespaceURI(String namespaceURI) throws IllegalStateException {
        checkImmutable();
        _namespaceURI = namespaceURI;
    }

    /**
     * Returns the namespace URI this field belongs to
     */
    public String getNamespaceURI() {
        return _namespaceURI;
    }

    
    /**
     * Sets the field's local name and automatically generates setXXX, getXXX methods.
     */
    public void setLocalName(String localName) throws IllegalStateException {
        checkImmutable();
        _localName = localName;
        
        // we also add getter and setter method
        if (_setterMethod == null)
            _setterMethod = "set" + localName;
        if (_getterMethod == null)
            _getterMethod = "get" + localName;
    }

    /**
     * Returns the fields local name
     */
    public String getLocalName() {
        return _localName;
    }
    
    
    /**
     * Sets the Java class name that the field is assigned to.
     */
    public void setClassName(String className) throws IllegalStateException {
        checkImmutable();
        _className = className;
        
        // if no other className was set
        if (_parameterClassName == null)
            _parameterClassName = className;
    }

    /**
     * Returns the Java class name that the field is assigned to.
     */
    public String getClassName() {
        return _className;
    }
    
    /**
     * Sets the name of the parameter of the setter method of the field.
     * If this method is called, nothing will change for the field's class name or 
     * the setter method.
     */
    public void setParameterClassName(String parameterClassName)
        throws IllegalStateException {
        checkImmutable();
        _parameterClassName = parameterClassName;
    }

    /**
     * Returns the name of the parameter of the setter method of the field
     */
    public String getParameterClassName() {
        return _parameterClassName;
    }
    
    /**
     * Sets the name of the setter method in the Java class for the field.
     * If this method is called, nothing will change for the field's class name or 
     * parameter class name.
     */
    public void setSetterMethod(String setterMethod)
        throws IllegalStateException {
        checkImmutable();
        _setterMethod = setterMethod;
    }

    /**
     * Returns the setter method for the field.
     */
    public String getSetterMethod() {
        return _setterMethod;
    }
    
    /**
     * Sets the name of the getter method in the Java class for the field.
     * If this method is called, nothing will change for the field's class name or 
     * parameter class name.
     */
    public void setGetterMethod(String getterMethod)
        throws IllegalStateException {
        checkImmutable();
        _getterMethod = getterMethod;
    }

    /**
     * Returns the getter method for the field.
     */
    public String getGetterMethod() {
        return _getterMethod;
    }    
    
    
    /**
     * Sets whether this is an any element!
     */
    public void setIsAnyElement(boolean isAnyElement) throws IllegalStateException {
        checkImmutable();
        _isAnyElement = isAnyElement;
    }
    
    /**
     * Returns whether this is an any element!
     */
    public boolean isAnyElement() {
        return _isAnyElement;
    }

    /**
     * Set whether the Namespace shall be written when writing the field explicitely.
     */
    public void setForceWriteNamespace(boolean forceWriteNamespace) {
        // Not guarded by the lock, so it can change after the descriptor is in use.
        _forceWriteNamespace = forceWriteNamespace;
    }
    
    /**
     * Returns whether the Namespace shall be written when writing the field explicitely.
     */
    public boolean isForceWriteNamespace() {
        return _forceWriteNamespace;
    }
    
    
    /**
     * Set the string handler class name for the field.
     */
    public void setStringHandlerClassName(String className) 
        throws IllegalStateException {
        // Not guarded by the lock, so the handler can be replaced after locking.
        _stringHandlerClassName = className;
    }

    
    /**
     * Returns the string handler class name for the field.
     */
    public String getStringHandlerClassName() {
        return _stringHandlerClassName;
    }
    
    
    /**
     * Throws exception if this FieldDescriptor is already locked
     */
    private void checkImmutable() throws IllegalStateException {
        if (_lock)
            throw new IllegalStateException
                ("FieldDescriptor \"" 
                 + getLocalName()
                 + "\" cannot be changed any more because its data "
                 + "have already been used by other objects.");
    }
}
