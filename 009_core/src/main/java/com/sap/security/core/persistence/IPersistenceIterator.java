package com.sap.security.core.persistence;

import java.util.Enumeration;
import java.util.Iterator;

/**
 *
 * an IPersistenceIterator wraps a Iterator or Enumeration.When iterator.hasNext or enumeration.hasMoreElements return value changes to false, the wrapped search is
 * terminated at the underlying DS
 */

public interface IPersistenceIterator extends Iterator,Enumeration{

    
}
