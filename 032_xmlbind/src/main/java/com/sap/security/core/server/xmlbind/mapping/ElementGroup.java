package com.sap.security.core.server.xmlbind.mapping;

import com.sap.security.core.server.xmlbind.exception.XMLBindConfigException;
import com.sap.security.core.server.xmlbind.exception.XMLBindMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A collection of <code>FieldDescriptor</code>s together have the effect, that only one 
 * read and write method for all of those elements needs be implemented in the JavaBean.
 * For reading the class type of the induvidual elements is used to find the right
 * <code>FieldDescriptor</code> (inheritance!) in the collection.
 * For writing the defined <i>parameterClassName</i> is instantiated and transported into
 * a reading method, which in its parameters must only have one object with the type 
 * defined by <i>className</i>.
 * The results of the <code>FieldDescriptor</code> lookup are cached for faster searches.
 */
public class ElementGroup {

    // getter and setter method lookups
    private String _getterMethod;
    /**
     * Used for every element in the group, so the JavaBean needs only one setter for all of them.
     */
    private String _setterMethod;
    private String _parameterClassName;
    
    private List   _elements = new ArrayList();
    
    /**
     * Caches class name to best match; it is cleared on every add so that stale matches are
     * dropped.
     */
    private HashMap _fieldLookupForClass = new HashMap();

    private boolean _lock;
    
    /**
     * Constructor
     */
    public ElementGroup() {
        // no operations
    }

    
    /**
     * Locks the ElementGroup so that no more changes to the data are allowed.
     */
    void lock() {
        // Set by the owning ElementDescriptor when the group is added; there is no unlock.
        _lock = true;
    }
    
    
    /**
     * Sets the getter method to be used
     */
    public void setGetterMethod(String getterMethod)
        throws IllegalStateException {
        checkImmutable();
        _getterMethod = getterMethod;
    }
    
    /**
     * Returns the getter method to be used
     */
    public String getGetterMethod() {
        return _getterMethod;
    }

    /**
     * Sets the setter method to be used
     */
    public void setSetterMethod(String setterMethod)
        throws IllegalStateException {
        checkImmutable();
        _setterMethod = setterMethod;
    }
    
    /**
     * Returns the setter method to be used
     */
    public String getSetterMethod() {
        return _setterMethod;
    }

    /**
     * Sets the class name of the parameter, as defined in the only setter
     * method in the JavaBean.
     */
    public void setParameterClassName(String parameterClassName) 
        throws IllegalStateException {
        checkImmutable();
        _parameterClassName = parameterClassName;
    }
    
    /**
     * Returns the class name of the parameter, as defined in the only setter
     * method in the JavaBean.
     */
    public String getParameterClassName() {
        return _parameterClassName;
    }
    
    /**
     * Adds one <code>FieldDescriptor</code> to the ElementGroup
     */
    public synchronized void addElement(FieldDescriptor element) 
        throws IllegalStateException {
        checkImmutable();
        element.lock();
        // Adding an element can change the best match, so the results cached so far are no longer
        // valid.
        _elements.add(element);
        
        // When adding a new child we have to clear the lookup table
        _fieldLookupForClass.clear();
    }
    
    /**
     * Returns an iterator object that walks through all the FieldDescriptors that
     * belong to the Element group
     */
    public Iterator getElementIterator() {
        return _elements.iterator();
    }
    
    
    /**
     * Returns the best matching <code>FieldDescriptor</code> for a class hierarchy
     * defined by the given <i>className</i>
     * @param className The class hierarchy for which the best matching 
     *                  <code>FieldDescriptor</code> shall be found
     * @param classLoader The class loader to use for loading the class 
     *                    <i>className</i> and the classes defined in it's children
     *                    <i>className</i>
     */
    public FieldDescriptor findBestMatchingForClassName(String className,
                                                        ClassLoader classLoader)
        throws XMLBindConfigException {
        // return the cached result, if this class name was looked up before
        FieldDescriptor result;
        synchronized(this) {
            result = (FieldDescriptor)_fieldLookupForClass.get(className);
        }
        
        // A cached null result is the same as a miss, so classes that match nothing are searched
        // again on every call.
        if (result != null)
            return result;
        
        // the element could not be found
        // so try to find the best matching one

        // First we need to find the class of the searched element
        Class searchClass;
        try {
            // Initializes the class; any failure, including a class that is not found, becomes a
            // config exception.
            searchClass = Class.forName(className, true, classLoader);
        }
        catch (Exception e) {
            throw new XMLBindConfigException(
                XMLBindMessage.ID0001_CLASS_INSTANTIATION.create(className), e);
        }
        
        
        // We need to walk through all the child elements, to load the class
        // of each of those elements and then to check whether the
        // class of the searched element fits.
        Iterator childIterator = _elements.iterator();
        Class resultClass = null;
        // Every element class is loaded on each cache miss; one class that cannot be loaded makes
        // the whole lookup fail.
        while (childIterator.hasNext()) {
            FieldDescriptor testDescriptor = (FieldDescriptor)childIterator.next();
            Class testClass;
            try {
                testClass = Class.forName(testDescriptor.getClassName(), 
                                          true, classLoader);
            }
            catch (Exception e) {
                throw new XMLBindConfigException(
                    XMLBindMessage.ID0001_CLASS_INSTANTIATION.create(
                        testDescriptor.getClassName()),
                    e
                );
            }
                                                     

            // test, whether the element's class is a superclass of the searched class
            
            if (testClass.isAssignableFrom(searchClass)
                && (resultClass == null || resultClass.isAssignableFrom(testClass))) {
                result = testDescriptor;
                resultClass = testClass;
            }
        }
        
        // put the new element into the hash map for faster searches in the future
        synchronized(this) {
            // Both the cache read above and this write are synchronized; concurrent misses
            // just compute the same result twice.
            _fieldLookupForClass.put(className, result);
        }
        
        return result;
    }
    
    
    /**
     * Throws exception if this ElementGroup is already locked
     */
    private void checkImmutable() throws IllegalStateException {
        if (_lock)
            throw new IllegalStateException
                ("ElementGroup with getter \"" 
                 + getGetterMethod()
                 + "\" cannot be changed because its data have already "
                 + "been used by other objects.");
    }
}
