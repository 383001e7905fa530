package com.sap.security.core.persistence;

import com.sap.security.api.AttributeList;
import com.sap.security.core.persistence.datasource.PersistenceException;

import java.io.Serializable;
import java.util.Vector;

/**
 * The IPrincipalDatabag interface allows the user of the persistence framework
 * to issue read operation against the stored data of the underlying datasources.
 * The operations which change anything can be found at the IPrincipalDatabagMaint interface.
 * 
 * An attribute is identified by its namespace and its name.
 * Attribute values are always ordered, equal elements in
 * the list can exist.
 * 
 */

public interface IPrincipalDatabag extends Serializable {

	/**
	 * Principal type codes are four characters each; GROUP_TYPE is "GRUP" and ACCOUNT_TYPE is
	 * "UACC", so comparisons must use these constants, not the full words.
	 */
	public static final String USER_TYPE = "USER";
	public static final String GROUP_TYPE = "GRUP";
	public static final String ROLE_TYPE = "ROLE";
	public static final String TEAM_TYPE = "TEAM";
	public static final String ACCOUNT_TYPE = "UACC";
	public static final String COMPANY_TYPE = "COMP";
	/**
	 * META_TYPE marks the meta object; the metaobjects namespace is the one with an empty
	 * namespace ID.
	 */
	public static final String META_TYPE = "ROOT";
	/**
	 * Name of the attribute holding the principal type; deleteAttributeValues keeps its values
	 * when clearing an attribute.
	 */
	public static final String PRINCIPAL_TYPE_ATTRIBUTE = "PRINCIPAL_TYPE_ATTRIBUTE";
	/**
	 * Upper bound on the length of a unique ID, counted in characters.
	 */
	public static final int MAX_LENGTH_OF_UNIQUEID = 255;

	/**
	 * returns the values of the namespace/attribute pair.
	 * 
	 * @param sNamespace
	 *            the Namespace in which the attribute can be found
	 * @param sAttributeName
	 *            the name of the Attribute
	 * @return the Values, if the attribute is not set, an empty Vector
	 */
	Vector getAttributeValues(String sNamespace, String sAttributeName);

	/**
	 * returns the values of the namespace/attribute pair.
	 * 
	 * @param sNamespace
	 *            the Namespace in which the attribute can be found
	 * @param sAttributeName
	 *            the name of the Attribute
	 * @return the Values in an IPersistenceCollection
	 */
	IPersistenceCollection getValues(String sNamespace, String sAttributeName);

	/**
	 * checks whether namespace/attribute contains a value oValue, whereby
	 * "equals" is used to determine equality.
	 * 
	 * @param sNamespace
	 *            the Namespace in which the attribute can be found
	 * @param sAttributeName
	 *            the name of the Attribute
	 * @param oValue
	 *            the Object that should be checked
	 * @return true, if oValue is part of the attribute
	 */
	boolean isValueInAttribute(String sNamespace, String sAttributeName,
			Object oValue);

	/**
	 * Returns the unique identifier for the Principal
	 * 
	 * @return unique ID for the Resource
	 */
	String getUniqueID();

	/**
	 * Returns a AttributeList containing the attributenames which
	 * are set in the PrincipalDatabag.
	 * 
	 * @return the list of attribute names
	 */
	AttributeList getPopulatedAttributes();
	
	  /**
     * Method for dividing the UniqueID into the parts needed by the underlying datasource.
	 * (Note: the parts are parts of the ID, the EXACT meaning of the parts is dependend
	 * on the actual implementatation)
	 * @return String[] the single parts of the ID
	 */
	String[] getIDParts() throws PersistenceException;

	/**
	 * method which tells if the existence of the principal has been checked.
	 * @return boolean true if the existence has been checked
	 */
	boolean isExistenceChecked();
	
	/**
	 * The method where the datasource can answer the IPrincipalDatabagFactory method principalDatabagExists(...) on.
	 * @return boolean true if databag exists anywhere in datasources, false else.
	 */
	boolean exists();
	
	/**
	 * For evaluation purpose.
	 * @return boolean true if the principaldatabag contains illegal attribute values like an long attributevalue (when maxlength of the value is known)
	 */
	boolean containsIllegalData();
	
	/**
	 * returns true if connection and query to all parent datasources (datasources which just might know about the principal)  could be executed correctly.
	 * @return true the supplied parent set is complete false else
	 */
	boolean allDirectParentsAvailable(String[] dsNames);
	
	/**
	 * method for getting those attributes which hold a reference to a parent principal (of type principalType)
	 * @param parentType ROLE_TYPE, GROUP_TYPE
	 * @return IPersistenceCollection the parents of this one
	 */
	IPersistenceCollection getDirectParents(String parentType);
	
	/**
	 * method for getting those attributes which hold a reference to a parent principal (of type principalType)
	 * @param parentTypes types of parents to get
	 * @return IPersistenceCollection the parents of this one
	 */
	IPersistenceCollection getDirectParents(String[] parentTypes);
}
