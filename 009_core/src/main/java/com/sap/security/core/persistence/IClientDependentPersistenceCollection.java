package com.sap.security.core.persistence;

import java.util.Iterator;

/**
 * 
 * The IClientDependentCollection interface in the Collection interface used during the persistence
 * framework. Externally to the framework, only the non-client dependent method are available.
 */
public interface IClientDependentPersistenceCollection{
	/*internal*/int size(String sClientID);
	/**
	 * These overloads act without a client ID; the overloads taking sClientID are for framework
	 * use only.
	 */
	int size();
	/*internal*/Iterator iterator(String sClientID);
	/**
	 * Iterates without a client ID; the overload taking sClientID is for framework use only.
	 */
	Iterator iterator();
	/*internal*/boolean add(String sClientID, Object oObj);
	/**
	 * Adds without a client ID; the overload taking sClientID is for framework use only.
	 */
	boolean add(Object oObj);
	/*internal*/boolean remove(String sClientID, Object oObj);
	/**
	 * Removes without a client ID; the overload taking sClientID is for framework use only.
	 */
	boolean remove(Object oObj);
	
}
