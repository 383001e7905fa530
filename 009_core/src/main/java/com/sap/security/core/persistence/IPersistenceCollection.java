package com.sap.security.core.persistence;

import java.io.Serializable;
import java.util.Collection;

/**
 * the IPersistenceCollection object is intended to be used instead of the general Collection object
 * when handling attributevalues.
 */
public interface IPersistenceCollection extends Collection, Serializable, Cloneable{
    /**
     * creates a copy of the collection. 
     */
    public Object clone();
    
    /**
     * If the collection contains exactly one element, this is returned, <code>null</code> if it is empty
     * and an IllegalStateException if it contains more than one element.
     * @return Object
     */
    public Object getOnlyElement();

}
