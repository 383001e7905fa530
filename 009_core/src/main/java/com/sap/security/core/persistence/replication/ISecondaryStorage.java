package com.sap.security.core.persistence.replication;

import com.sap.security.api.IUser;
import com.sap.security.api.UMException;

/**
 * Storages are compared by ID, so two instances with the same ID count as the same storage.
 */
public interface ISecondaryStorage {

	/**
	 * return the id of this store (unique ID)
	 */
	public String getId();

	/**
	 * return the Name of PrincipalFactory which is created from this store.
	 */
	public String getName();

	/**
	 * standard implementation.
	 */
	public int hashCode();

	/**
	 * standard implementation comparing IDs
	 * non-IStorage-Object is always not-equal
	 */
	public boolean equals(Object storage);

	/**
	 * set the id of this store
	 */	
	public void setId(String id);

	/**
	 * scope of principal names to be  handled by this store. e.g. 
	 *   	{"Z*","Y*"} will handle Z12345 or Y4711 but not A12345
	 *      and {null} or {} or {""} will handle all principals.
	 *  
	 *  it's not necessary for StorageHandler, but normally it's a set property, too.
	 *  
	 * @param scope
	 */
	public void setScope(String[] scope);

	/**
	 * the scope of the principaldatabags, see also <code>setScope(String[])</code>
	 */
	public String []getScope();
	
	/**
	 * like "logical OR" whereas empty array is always true, cannot mixed with "*"
	 * it's a no set property, because only one logged on companie in one session is allowed
	 *  
	 * 	e.g. {"c1","c2"} can access from companie "c1" or "c2"
	 *       and {null} or {""} can access from all companies
	 * 
	 * 
	 * @param comps
	 */
	public void setCompanies(String[] comps);
	/**
	 * Companies act as a logical OR; an empty array matches every company and must not be combined
	 * with "*".
	 */
	public String[] getCompanies();	
	
	/**
	 * create an array of users, but in the array there can be
	 * valid users (stored) and invalid users (not stored).
	 * There can be exact one return value for a given useruser.
	 * If a user is created with at least one attribute, the user
	 * will have no error.
	 * The return array of PersistenceResult contains only users with errors!
	 * so if an null-Object is returned, no error has happen 
	 * @param user
	 * @return an array (maybe null) of PersistenceResult, if an array-element
	 *         is != null then this is a user with an error (see PersistenceResult)
	 * @throws UMException	 
	 */
	public PersistenceResult[] createUsers(IUser[] user) throws UMException;

	/**
	 * return value as createUsers
	 * @param user
	 * @throws UMException
	 */
	public PersistenceResult[] updateUsers(IUser[] user) throws UMException;
	
	/**
	 * return value as createUsers
	 * @param uniqueIDs
	 */
	public PersistenceResult[] deleteUsers(String[] uniqueIDs) throws UMException;	
	
}
