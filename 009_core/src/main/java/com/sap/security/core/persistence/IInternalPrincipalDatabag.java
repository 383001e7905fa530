package com.sap.security.core.persistence;

import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;

/**
 * This interface holds extensive methods, that are intended for use by the persistence framework itself.
 */

public interface IInternalPrincipalDatabag extends IPrincipalDatabag{
	/**
	 * adds a value to the attributelist identified with the attribute
	 * This method should only be called by the persistence framework.
	 * 
	 * @param sNamespace the Namespace in which the attribute can be found
	 * @param sAttributeName the name of the Attribute
	 * @param oValue the value to be added to the attribute
	 */

	void addAttributeValue(String sNamespace, String sAttributeName, Object oValue);

	/**
	 * assimilates a certain other principal databag into this DatabagMaint.
	 * @param other The new principal which now owns the content of this principal databag.
	 */
	void assimilatePrincipalDatabag(IInternalPrincipalDatabag other);
	
	/**
	 * merges copys content of the argument principal databag into this. It does not have effects
	 * on the argument. If values from the argument principal databag where written to
	 * this, for sure this values are set.
	 * @param other The other databag which content will be merged.
	 */
	void mergePrincipalDatabag(IInternalPrincipalDatabag other);
	
	/**
	 * deletes all the values of the supplied attribute except of the property
	 * PRINCIPAL TYPE ATTRIBUTE
	 * @param sNamespace the Namespace in which the attribute can be found
	 * @param sAttributeName the name of the Attribute
	 */
	 void deleteAttributeValues(String sNamespace, String sAttributeName);
	
	/**
	 * Returns the names of the attributes on one namespace, that contain data.
	 * Note: returns also the attribute with the name PRINCIPAL TYPE ATTRIBUTE (if present)
	 * @param sNamespace the Namespace from which the attributes are to be listed, if null the root
	 * Namespace is taken.
	 * @return Enumeration of String's that contain the attribute names
	 */
	Enumeration getAttributesOnNamespace(String sNamespace);
	
	/**
	 * Returns all the attributes of the namespace, that contain data. 
	 * @param sNamespace the Namespace from which the attributes are to be listed, if null the root
	 * Namespace is taken.
	 * @return IPersistenceCollection of IAttribute(s)
	 */
	IPersistenceCollection getAllAttributes(String sNamespace);
	
	
	/**
	 * Returns the names of the namespaces present in the PrincipalDatabag.
	 * A namespace is returned if it contains one or more attributes which are non-empty (in a valuesense)
	 * Note: Namespace with a lenght of 0 (empty namespaceID) is the metaobjects namespace.
	 * @return Enumeration of String's that contain the namespace names
	 */
	Enumeration getNameSpaces();
	
	/**
	 * Returns all the Namespaces of the PrincipalDatabag. 
	 * A namespace is returned if it contains one or more attributes which are non-empty (in a valuesense)
	 * @return IPersistenceCollection of INamespaces
	 */
	IPersistenceCollection getAllNameSpaces();
	
	
	/**
	 * removes a value from the attribute identified with the attribute. If this value is not
	 * present nothing will happen.
	 * @param sNamespace the Namespace in which the attribute can be found
	 * @param sAttributeName the name of the Attribute
	 * @param oValue the Object to be removed from the attribute
	 */
	void removeAttributeValue(String sNamespace, String sAttributeName, Object oValue);
	
	
	/**
	 * replaces the attribute and sets the values supplied in the oValues.
	 * @param sNamespace the Namespace in which the attribute can be found
	 * @param sAttributeName the name of the Attribute
	 * @param oValues a Vector containing Objects which are the new values
	 * of the attribute
	 */
	void setAttributeValues(String sNamespace, String sAttributeName, Vector oValues);


	/**
	 * replaces the attribute and sets the values supplied in the oValues.
	 * @param sNamespace the Namespace in which the attribute can be found
	 * @param sAttributeName the name of the Attribute
	 * @param iValues a IPersistenceCollection containing IPrincipalAttributeValue's which are the new values
	 * of the attribute
	 */
	void setAttributeValues(String sNamespace, String sAttributeName, IPersistenceCollection iValues);

	
	/**
	 * only to be set by the framework
	 * @param sUniqueID the new UniqueID to be set
	 */
	 void setUniqueID(String sUniqueID);
	   

	 /**
	 * This method may be expensive because
	 * potentially very many attributes have to be examined
	 * @return true, if there is a non-empty attribute in this principalDatabag
	 */
	 boolean containsNotEmptyAttributes();
	 
	 /**
	  * Returns the data sources this principal databag is assigned to.
	  * Note: this is an Array of strings containing the names of the datasources
	  * @return String[] the corresponding datasources
	  */
	String[] getDataSourcesToCreate();
	
	
	
	/**
	 * set the assigned datasources. 
	 * @param dataSourceNames String[] the names of the datasources.
	 */
	void setDataSourcesToCreate(String[] dataSourceNames);
	
	
	/**
	 * The <code>setPriority()</code> set the priority of this Principalobject. Depending on the 
	 * priority a datasource can decide to overwrite set/add values otherwise than 
	 * setAttributeValues in a higher priority.
	 * @param iNewPriority the new priority to be set 
	 */
	void setPriority(int iNewPriority);
	
	/**
	 * The <code>getPriority()</code> returns the priority of this Principalobject.
	 * @return the priority
	 */
	int getPriority();
	
	/**
	 * Deletes ALL Attributes of the principal. It should be used with care and is particularly intended for the clear cache
	 * operation. It will return a empty principal after the operation.
	 */
	void clear();
	
	/**
	 * Set that point at which the attribute becomes invalid and needs to be reloaded from the
	 * datasource. Normally this is set when the attribute was loaded from a datasource, if
	 * the datasource wants the attribute to be cached, it sets the iCachingTime value.
	 * This method can also be called by the framework with the value 0 to invalidate the cache.
	 * @param sNamespace The namespace of the attributes
	 * @param sAttributeName the name of the attribute
	 * @param iCachingTime The time the attribute can be used after the set operation
	 */
	void setCachingTime(String sNamespace, String sAttributeName, int iCachingTime);
	
	/**
	 * Is used to determine if the attribute cache for the attribute is invalid and the value
	 * should be reloaded from the datasource.
	 * @param sNamespace The namespace of the attribute
	 * @param sAttributeName The name of the attribute
	 * @return true, if the cache is invalid and the attribute must be reloaded from the datasource
	 */
	boolean isExpired(String sNamespace, String sAttributeName);
	
	/**
	 * returns a TimeStampInfo structure that describes the set values of a attribute.
	 * @param sNamespace 
	 * @param sAttributeName
	 * @return null if attribute was never written to, a TimeStampInfo structure else.
	 */
	TimeStampInfo getTimeStamp(String sNamespace, String sAttributeName);
	
	/**
	 * This method is useful where the datasource knows, that this attribute can only be
	 * read once and therefore wants to protect the attribute against deletion of the
	 * cached value.
	 * @param sNamespace the attributes namespace
	 * @param sAttributeName the name of the attribute
	 * @return true, if the attribute has been read once and the reset of the ttl is not allowed after
	 * time expiration has been reached
	 */
	
	boolean isOnlyOnceReadable(String sNamespace, String sAttributeName);
	
	
	/**
	 * method intended for registering the parents in the super datasource.
	 * @param knownParents IPersistenceCollection (of String) the parents of the principal that are part of all datasources which are consulted during the search.
	 * @param dsNames String[] the names of the datasources which played part in the search.
	 */
	void setDirectParents(IPersistenceCollection knownParents, String[] dsNames);
	
	/**
	 * 
	 * @return Set the set of DS names which participate on the search, and therefore the list of parents must be complete.
	 */
	Set getAvailableDirectParents();
	
	
	/**
	 * Marks the databag as Existing or as not existing in the external datasource.
	 * @param theValue the value to be set
	 */
	void setExists(boolean theValue);
}
