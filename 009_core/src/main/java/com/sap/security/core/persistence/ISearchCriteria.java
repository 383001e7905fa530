package com.sap.security.core.persistence;

import com.sap.security.api.ISearchAttribute;

import java.io.Serializable;

/**
 *
 * An ISearchCriteria describes the conditions of a search.
 */

public interface ISearchCriteria extends Serializable,Cloneable{
   
   /**
    * sets the search result limit.
    * @param iLimit the desired max. numer of results.
    */
   void setSearchSizeLimit(int iLimit);
   
   
   /**
    * returns the search result limit.
    * @return the Limit in form of an int.
    */
   int getSearchSizeLimit();
   
   /**
    * saves an error code on this object.
    * @param iError the error code
    */
   void errorOccurred(int iError);
   
   /**
    * checks if the error occured.
    * @return boolean true, if the error occured.
    */
   boolean isErrorOccurred(int iError);
   
   
   /**
    * checks if any error occured.
    * @return boolean true, at least one error has occured.
    */
   boolean isErrorOccurred();
  
   /**
    * Returns the status of the search as an int.
    */
   int getSearchStatus();
   
   /**
    * Returns the principal type the search is restricted to.
    */
   String getPrincipalType();
    
   /**
	* during the search only Element conditions are fulfilled if the namespace/attribute pair's value
	* is >= than the supplied value
	* @param sNamespace the namespace of the attribute
	* @param sAttributeName the name of the attribute.
	* @param bValue the value (instanceof ISearchAttribute) to search for. Comparison operates on the DS
    * @param bFindEvenSome if more as 1 value is present this criterium is fulfilled (related to the DS) if only at least one value matches.
	*/
   void addGreaterThanElement(String sNamespace, String sAttributeName,Object bValue, boolean bFindEvenSome);
	
   /**
	* during the search only Element conditions are fulfilled if the namespace/attribute pair's value
	* is <= than the supplied value
	* @param sNamespace the namespace of the attribute
	* @param sAttributeName the name of the attribute.
	* @param bValue the value (instanceof ISearchAttribute) to search for. Comparison operates on the DS
	* @param bFindEvenSome if more as 1 value is present this criterium is fulfilled (related to the DS) if only at least one value matches.
	*/
   void addLessThanElement(String sNamespace, String sAttributeName, Object bValue, boolean bFindEvenSome);
	
	/**
	 * the general method for adding a search element.
	 * @param sNamespace the namespace of the attribute
	 * @param sAttributeName the name of the attribute.
	 * @param oValue the value (instanceof ISearchAttribute) to search for. Comparison operates on the DS
	 * @param iCompareMode the compare to use (Equals, LESSTHAN, GREATER THAN)
	 * @param bCaseIndependent true for a case independent comparison
	 */
   void addSearchElement(String sNamespace, String sAttributeName, Object oValue, int iCompareMode, boolean bCaseIndependent);
	
    
   /**
	* during the search only Element conditions are fulfilled if the namespace/attribute pair's value
	* is equal to the supplied value
	* @param sNamespace the namespace of the attribute
	* @param sAttributeName the name of the attribute.
	* @param oValue the value (instanceof ISearchAttribute) to search for. Comparison operates on the DS
    * @param bCaseIndependent true for a case independent comparison
	*/
   void addEqualsElement(String sNamespace, String sAttributeName, Object oValue, boolean bCaseIndependent);
	
   /**
	* during the search only Element conditions are fulfilled if the namespace/attribute pair's value
	* is contains the supplied value
	* @param sNamespace the namespace of the attribute
	* @param sAttributeName the name of the attribute.
	* @param oValue the (instanceof ISearchAttribute) to search for. Comparison operates on the DS
    * @param bCaseIndependent true for a case independent comparison
	*/
   void addLikeElement(String sNamespace, String sAttributeName, Object oValue, boolean bCaseIndependent);
   
   
   
   

	/**
	* The search operates in ORMode, if this attribute returns true
	* or ANDMode, if this attribute returns false
	* @return true, if OR operation is operating on the attributes
	*/
   boolean isOrMode();


   /**
    * Despite its name, size is the position of the element to return, expected in 0 to
    * getElementSize() minus 1.
    */
   ISearchAttribute getAttribute(int size);

	/**
    * The size of the search statement
	* @return int the size of the search statement
	*/
   int getElementSize();
	
   
   /**
    * Returns the data source IDs to search in.
    * @return the names of the datasources.
    */
   String[] getDataSourcesToSearch();
	
   
   /**
    * sets the datasources to search.
    * @param dataSourcesToSearch the names of the datasources.
    */
   void setDataSourcesToSearch(String[] dataSourcesToSearch);
					   
   /**
    * Clears the Search criteria entirely.
    */
   void clear();

   
   /**
    * Method for getting all the transient search flags suporrted by the ISearchCriteria.
    * @return IPersistenceMap where the keys are Strings, and the values are Objects
    */
   IPersistenceMap getTransientSearchFlags();
   
   
   /**
    * method for getting a specific flag value.
    * @param flagName the name of the flag
    * @return Object the value of the flag. If not present null is returned
    */
   Object getTransientSearchFlag(String flagName);
   
   /**
    * Method for setting the transientSearchFlags at once.
    * @param flags the assigned flags
    */
   void setTransientSearchFlags(IPersistenceMap flags);
   
   /**
    * sets the flag of the specific name in the transient flags.
    * @param flagName the name of the wanted flag.
    * @param flagValue the value to bind to the flags key.
    */
   void setTransientSearchFlag(String flagName, Object flagValue);

	/**
	 * removes the principal type attribute from the search criteria. If it does not contain a value
	 * then nothing is happening
	 */
   void removePrincipalTypeAttribute();
   
   /**
    * Checks if the supplied attribute is contained within the search criteria.
    * @param principalType the principal Type to check
    * @param namespace the id of the attribute inside the supplied principal type
    * @param sAttributeName the name of attribute in the namespace
    * @param object the value of the attribut to check
    */
   public void checkPrincipal(String principalType, String namespace, String sAttributeName, Object object);

   /**
    * Returns what checkPrincipal has collected for this search criteria.
    */
   public IPersistenceCollection getPrincipalCheckResult();

}
