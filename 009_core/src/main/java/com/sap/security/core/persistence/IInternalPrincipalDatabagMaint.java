package com.sap.security.core.persistence;

import com.sap.security.api.AttributeList;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Combines the maintenance and internal databag views and adds the data state selectors used to
 * ask for one kind of pending change at a time.
 */
public interface IInternalPrincipalDatabagMaint extends IPrincipalDatabagMaint,IInternalPrincipalDatabag{
	
	/**
	 * Data state selectors passed as iDataState. They are plain ints, so a value outside 0 to 3 is
	 * not rejected at compile time.
	 */
	public static final int PERSISTENCE_ADD_DATA = 0;
	/**
	 * Selects values removed through removeAttributeValue.
	 */
	public static final int PERSISTENCE_REMOVE_DATA = 1;
	/**
	 * Selects values already set plus the added ones.
	 */
	public static final int PERSISTENCE_SET_DATA = 2;
	/**
	 * Selects attributes deleted as a whole.
	 */
	public static final int PERSISTENCE_DELETE_DATA = 3;
	
	
	/**
	 * provides a more detailed specification where to search for the data:
	 * ADD_DATA: the wanted data only contains of the "added" attributes,
	 * these are those principal for whom a setAttributeMaintValues was executed plus all those, for who an addAttributeValue has been applied.
	 * REMOVE_DATA: this is only for removed Values when calling
	 * removeAttributeValue(namespace,name, value)
	 * SET_DATA: Returns all set Attributes: those that were already set plus the added data
	 * DELETE_DATA: deleted attributes
	 */
	Enumeration getAttributesOnNamespace(String sNamespace, int iDataState);
	

	/**
	 * @see #getAttributesOnNamespace(String, int)
	 * @return all Attributes in given namespace 
	 */
	IPersistenceCollection getAllAttributes(String sNamespace,int iDataState);
	
	/**
	 * provides a more detailed specification where to search for the data:
	 * ADD_DATA: the wanted data only contains of namespaces, that are added in this cache
	 * REMOVE_DATA: namespaces that where deleted whos attributes will be deleted on commit
	 * SET_DATA: namespaces whos attributes have been set by setAttributeMaintValues or
	 * addAttributeValue in this databag
	 */
	Enumeration getNameSpaces(int iDataState);
	
	/**
	 * 
	 * @param iDataState SET_DATA, ADD_DATA, REMOVE_DATA, DELETE_DATA
	 * @return ALL namespaces
	 */
	IPersistenceCollection getAllNameSpaces(int iDataState);
	
	
	/**
	 * returns the attributes which have been modified inside this DataBagMaint object.
	 * @return another AttributeList
	 */
	AttributeList getModifiedAttributes();
	
	
	/**
	 * method for getting the attributevalues of a namespace/attribute pair. The operation works on the
	 * attribute cache of this DataBagMaint and provides the possibility to get only the matching
	 * attributevalues for a namespace/attributepair.
	 * Note: no sorting between the values of the different states.
	 * @param sNamespace Namespace in which the attribute to be found is
	 * @param sAttributeName Name of the attribute
	 * @param iDataState ADD_DATA, REMOVE_DATA, SET_DATA or DELETE_DATA
	 * @return a IPersistenceCollection containing IPrincipalAttributeValues of the attribute 
	 * 
	 */
	IPersistenceCollection getValues(String sNamespace, String sAttributeName,int iDataState);
	
	/**
	 * Vector form of getValues(String, String, int), selecting the values by the same data state,
	 * ADD_DATA, REMOVE_DATA, SET_DATA or DELETE_DATA.
	 */
	Vector getAttributeValues(String sNamespace,String sAttributeName,int iDataState);
	
	
	/**
	 * Deletes the values of the supplied attribute except of the property
	 * PRINCIPAL TYPE ATTRIBUTE
	 * @param sNamespace the Namespace in which the attribute can be found
	 * @param sAttributeName the name of the Attribute
	 * @param iDataState the ways the method behaves for being executed:
	 * SET_DATA, ADD_DATA
	 *    - all the data added with this method is deleted
	 * REMOVE_DATA
	 *    - only the RemovedValues list is deleted, nothing else happens
	 * DELETE_DATA
	 *    - the attribute for the affected principal is added to the
	 *      deletedattributes list and all attribute values are deleted
	 */
	 void deleteAttributeValues(String sNamespace, String sAttributeName,int iDataState);
	
}
