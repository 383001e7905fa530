package com.sap.security.core.persistence;

import java.util.Vector;

/**
 * The IPrincipalDatabagMaint represents a Principal-Resource, to be used for
 * retrieval and manipulation of its data. The data may be stored on one or more
 * IDataSources. The method of this interface are a superset of those defined at
 * the &lt;PrincipalDatabag&gt; interface
 */

public interface IPrincipalDatabagMaint extends IPrincipalDatabag {

	/**
	 * Tells if the object was instantiated for the creation of a new principal.
	 * @return true, this is a new principal object. false, there was a read operation, possible to get other than written values
	 */
	boolean isNew();
			
	
	/**
	 * This updates the write sheet of the attribute, so that when commited the attribute will only appear with the
	 * values of the supplied vector.
	 * @param sNamespace the Namespace in which the attribute is to be set
	 * @param sAttributeName the name of the Attribute to replace
	 * @param oValues the values (Object) contained in a Vector to be set as new values
	 */
	void setAttributeMaintValues(String sNamespace, String sAttributeName, Vector oValues);
	
	
	/**
	 * writes the update values list into the attribute. 
	 * @param sNamespace the Namespace in which the attribute is to be set
	 * @param sAttributeName the name of the Attribute to replace
	 * @param iValues the values instances of IPersistenceCollection containing the 
	 * values ( instances of IPrincipalAttributeValue
	 */
	 void setAttributeMaintValues(String sNamespace, String sAttributeName, IPersistenceCollection iValues);
	
	/**
	 * Logically deletes the attribute on commit.
	 * @param sNamespace
	 * @param sAttributeName
	 */
	void deleteAttributeMaintValues(String sNamespace, String sAttributeName);
	
	/**
	 * adds a value to the attribute.
	 */
	void addAttributeMaintValue(String sNamespace, String sAttributeName, Object oValue);
	
	/**
	 * Removes one value from the attribute; the removal is kept as REMOVE_DATA state until commit.
	 */
	void removeAttributeMaintValue(String sNamespace, String sAttributeName, Object oValue);
	
	/**
	 * Discards pending changes made through this maintenance object.
	 */
	void undoChanges();
	
	/**
	 * returns all values of which the cache is sure that they have been read from the persistence layer.
	 * @param sNamespace
	 * @param sAttributeName
	 * @return a Vector of values of the attribute which originated from the persistence layer.
	 */
	Vector getReadAttributeValues(String sNamespace, String sAttributeName);
	
	/**
	 * returns all values of which the cache is sure that they have been read from the persistence layer.
	 * @param sNamespace
	 * @param sAttributeName
	 * @return IPersistenceCollection of values of the attribute which originated from the persistence layer.
	 */
	IPersistenceCollection getReadValues(String sNamespace, String sAttributeName);
	
	
	/**
	 * doesn't change anything on the databag, but the caches. no persistent changes possible
	 * only to be used by the framework.
	 */
	void localCacheUpdateOnly();
	
	
	/**
	 * Tells if the object was instantiated only for internal caching purpose.
	 * @return TRUE, the changes will be only made on the cache.
	 */
	boolean isLocalCacheUpdate();
}
