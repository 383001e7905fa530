package com.sap.security.core.persistence;

import com.sap.security.api.AttributeList;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.IDataSourceMetaData;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.datasource.imp.Configuration;
import com.sap.security.core.persistence.datasource.imp.DSConfigurationModel;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.persistence.notification.IPersistenceNotification;
import com.sap.security.core.persistence.notification.IPersistenceNotificationListener;
import com.sap.security.core.persistence.notification.NotificationException;

import java.io.InputStream;

/**
 * The IPrincipalDatabagFactory Interface encapsulates most Operations of the
 * persistence framework.
 */

public interface IPrincipalDatabagFactory {
 
    /**
     * Class name of the PCD role persistence.
     */
    public static final String PCD_ROLE_PERSISTENCE_CLASS_NAME = "com.sapportals.portal.prt.service.usermanagement.persistence.pcd.GLRolePersistence";

    /**
     * Class name of the ABAP user persistence.
     */
    public static final String ABAP_USER_PERSISTENCE_CLASS_NAME = "com.sap.security.core.persistence.datasource.imp.R3Persistence";

    /**
     * Constant for read-write runtime mode.
     */
    public static final int READ_WRITE_MODE=0;

    /**
     * Constant for read-only runtime mode.
     */
    public static final int READONLY_MODE=1;
    
    
    /**
     * Returns the databag of the principal with the given unique ID.
     * @param sUserID the unique ID of the principal
     * @param alAttributes the attributes to read into the databag
     * @param bForMaintenance true if the databag is read for maintenance
     * @return IPrincipalDatabag the principalDatabag
     */
    IPrincipalDatabag getPrincipalDatabag(String sUserID, AttributeList alAttributes,boolean bForMaintenance) throws PersistenceException;
    
    /**
     * a direct method to execute a datasource
     * specific operation on a certain DataSource. Here the user has to know the
     * implementation of the commands on the datasource side.
     * @param sDataSourceID ID of the DataSource, on which the command should be
     * executed.
     * @param sCommand The commandName
     * @param iParams Any Parameters needed for the operation supplied via a
     * IPersistenceCollection.
     * @return IPersistenceMap containing any return values in this Map
     * with {key value}: {sDataSourceID value}
     */
    IPersistenceMap sendCommandToDataSources(String sDataSourceID, String sCommand, IPersistenceCollection iParams) throws PersistenceException;
   
    /**
     * returns all the dataSources that are added
     * @return IPersistenceCollection all DataSources that are consulted on a search
     */
    IPersistenceCollection getAddedDataSources() throws PersistenceException;
    
    
    /**
     * returns all the PersistenceNotificationListener which are registered at the
     * persistence framework. The datasource then knows who to call, when it wants to notify some event.
     * @return IPersistenceCollection of IPersistenceNotificationListener
     */
    IPersistenceCollection getRegisteredNotificationListeners() throws PersistenceException;
    
    
    /**
     * Defines if a certain PrincipalType is modifiable (true) or can only be read (false).
     * @param sPrincipalType Principal Typ
     * @return true, if the principal type fits to any principal type which is
     * modifiable (through getModifyPrincipalDatabag(...))
     * @throws a PersistenceException is thrown, if there was some occuring problem.
     */
    boolean isPrincipalDatabagModifiable(String sPrincipalType) throws PersistenceException;       
    
    
    /**
     * returns true if a certain attribute may be modified, false if the attribute has
     * been declared as Read-only
     * @param iPrincipal the principal
     * @param namespace the namespace (alias) of the attribute
     * @param attributeName the name of the attribute
     * @return true, the attribute may be changed.
     */
    boolean isPrincipalDatabagAttributeModifiable(IPrincipalDatabag iPrincipal,String namespace, String attributeName) throws PersistenceException;
    

    /**
     * Defines if there exists a delete operation on a certain PrincipalType. <br>
     * @param sPrincipalType Principal Typ
     * @return true if there is a delete method, false otherwise
     * @throws a PersistenceException is thrown, if there was some occuring problem.
     */
    boolean isPrincipalDatabagDeletable(String sPrincipalType) throws PersistenceException;
    
    /**
     * this method can be used to get more than one principal at once.
     * @param sUniqueID String[] the ids of the persistence objects.
     * @param attributes AttributeList the attributes to read in the databag
     * @param bForMaintenance boolean true if the databags are read for maintenance
     * @return IPrincipalDatabag[] the retrieved IPrincipalDatabag's
     */
	IPrincipalDatabag[] getPrincipalDatabags(String[] sUniqueID, AttributeList attributes, boolean bForMaintenance)
		throws PersistenceException;
    
   
    /**
     * Searches principal databags matching the search criteria.
     * @param isSearch the search criteria
     * @param iSizeLimit maximum number of results entries
     * @return IPersistenceCollection the result of the search
     */
    IPersistenceCollection searchPrincipalDatabags(ISearchCriteria isSearch, int iSizeLimit) throws PersistenceException;
    /**
     * the version of search operation without work size limitation
     * @param isSearch the search criteria
     * @return IPersistenceCollection the result of the search.
     */
    IPersistenceCollection searchPrincipalDatabags(ISearchCriteria isSearch) throws PersistenceException;
    
    /**
     * Creates a new transaction. If consistent
     * data views for more than one operations are desired, this operation must be used. 
     * @return DistributedTransaction a new exemplar of the transaction, which can be used for all PD and PDM operation which need to commit data.
     * @exception a PersistenceException if instatiation failed for any reason
     */
    IDistributedTransaction createDistributedTransaction() throws PersistenceException;
    
    /**
     * same as the other create transaction, but based on an existing transaction.
     * @param isOtherTransaction IDistributedTransaction the other transaction
     * @return IDistributedTransaction the created transaction
     */
	IDistributedTransaction createDistributedTransaction(IDistributedTransaction isOtherTransaction) throws PersistenceException;

    
    
    /**
     * this operation creates a new databag out of the argument. Nothing will be written except on commit.
     * @param iWorkCopy the transaction or null
     * @param iobDataBag the databag to create.
     * @return IPrincipalDatabagMaint the new created databag
     */

    IPrincipalDatabagMaint createPrincipalDatabag(IDistributedTransaction iWorkCopy, IPrincipalDatabag iobDataBag);
    
    /**
     * Updates a principal databag.
     * @param iPrincipal IPrincipalDatabagMaint whose content should be persisted
     * @param iWorkCopy the transaction or null
     */

    void updatePrincipalDatabag(IPrincipalDatabagMaint iPrincipal, IDistributedTransaction iWorkCopy);

    
    
    /**
     * Deletes the principal; like create and update, this happens on commit of iWorkCopy, or
     * without a transaction when iWorkCopy is null.
     */
    void deletePrincipalDatabag(IPrincipalDatabag iPrincipal, IDistributedTransaction iWorkCopy);
	
	
	/**
	 * @param iPrincipal The principal for which it has to be checked if it exists in the external datasources.
	 * @return boolean true if the databag exists on at least one datasource false else
	 */
	boolean principalDatabagExists(IPrincipalDatabag iPrincipal)
		throws PersistenceException;	
    
    /**
     * For a given Username and Password (plus other attiributes if needed) it
     * tests if the credentials are correct.
     * @param uniqueUserID the user
     * @param credentialPairs IPersistenceMap containing the (String) attribute name as keys and the attribute itself (Object)
     * as results. for example the transfered password must then be a String.
     * @return int the result of the credential check
     */
    int checkCredentials(IPrincipalDatabag uniqueUserID, IPersistenceMap credentialPairs)
	throws PersistenceException;
	
	/**
	 * returns the datasourcemetadata of the datasource which is the owner of the principal, this will
	 * return which datasource the prinicpal comes from.
	 * @param iPrincipal the principal to get the DS MD from
	 * @return the datasourcemetadata belonging to the principalddatabag as described
	 */
	IDataSourceMetaData getDataSourceMetaDataOfPrincipalsHomeDataSource(IPrincipalDatabag iPrincipal)
	 throws PersistenceException;

	/**
	 * Cleans up the principal databag with the given unique ID.
	 */
	void cleanupPrincipalDatabag(String sUniqueID) throws PersistenceException;

	/**
	 * Overload of cleanup that takes two collections and a transaction, so the cleanup can join a
	 * larger unit of work.
	 */
	void cleanupPrincipalDatabag(String sUniqueID, IPersistenceCollection firstCollection,
			IPersistenceCollection secondCollection, IDistributedTransaction iWorkCopy) throws PersistenceException;

	/**
	 * Reads the given attribute into the databag.
	 */
	void populatePrincipalDatabagAttribute(IPrincipalDatabag iPrincipal, String sNamespace, String sAttributeName)
			throws PersistenceException;

	/**
	 * Lists the namespaces known for the principal.
	 */
	IPersistenceCollection getAttributeNamespaces(IPrincipalDatabag iPrincipal) throws PersistenceException;

	/**
	 * Lists the attribute names in sNamespace for the principal.
	 */
	IPersistenceCollection getAttributeNames(IPrincipalDatabag iPrincipal, String sNamespace) throws PersistenceException;

	/**
	 * Returns the configuration as it currently stands.
	 */
	Configuration[] getCurrentConfiguration() throws PersistenceException;

	/**
	 * Returns the configuration model used at runtime, one entry per datasource.
	 */
	DSConfigurationModel[] getRuntimeConfiguration() throws PersistenceException;

	/**
	 * Returns a maintenance view of the given databag, used for changes that are written on
	 * update.
	 */
	IPrincipalDatabagMaint getModifyPrincipalDatabag(IPrincipalDatabag iPrincipal);

	/**
	 * Together with getDataSourceIDAt, lets callers walk the datasources by index, from 0 to
	 * getNumberOfDataSources() minus 1.
	 */
	int getNumberOfDataSources();

	/**
	 * iIndex should be in 0 to getNumberOfDataSources() minus 1.
	 */
	String getDataSourceIDAt(int iIndex) throws PersistenceException;

    /**
     * reads all datasources.
     * @return DSMetaData[] metadata of all DataSources
     */
    IDataSourceMetaData[] getDataSourceMetaData() throws PersistenceException;

    /**
     * Returns the metadata of the datasources responsible for the given unique ID.
     */
    IDataSourceMetaData[] getResponsibleDataSources(String sUniqueID) throws PersistenceException;   

    /**
     * This method enables the user to programatically reset the performance monitor
     * this means the object itself is not resetted, but all counters.
    */
   void resetPerformanceMonitor() throws PersistenceException;  
	
   
   /**
    * Sets the runtime mode.
    * @param iRuntimeMode int either READ_WRITE_MODE or READONLY_MODE
    */
    void setRuntimeMode(int iRuntimeMode) throws PersistenceException;

    /**
     * returns the current mode.
     * @return int the current runtime Mode
     */
    int getRuntimeMode() throws PersistenceException;

    /**
     * used to determine if the perfomrance monitor is active or not.
     * @return boolean true, if the performance monitor is active, false else
     */
    boolean isPerformanceMonitorActivated() throws PersistenceException;

    /**
     * turn on the PerformanceMonitor.
     */
    void activatePerformanceMonitor() throws PersistenceException;

    /**
     * turn off the PerformanceMonitor.
     */
    void deactivatePerformanceMonitor() throws PersistenceException;

    /**
     * The datasource is added.
     * Note: the datasource may not be added more than one time.
     * @param dsExemplar An exemplar of the datasource.
     */
	 void addDataSource(IDataSource dsExemplar)
	 throws PersistenceException;
	
	 /**
	  * Removes the datasource from the factory.
	  * @param iDSName id of the DS
	  */
	 void removeDataSource(String iDSName)
	 throws PersistenceException;

    /**
	  * The datasource is added with the given configuration.
	  * @param dsExemplar An exemplar of the datasource, which has been instatiated with the parameters
	  * @param dsConfiguration The configuration, plain or zipped.
	  */
	 void addDataSource(IDataSource dsExemplar, InputStream dsConfiguration)
	 throws PersistenceException;
    
    
    
    /**
     * A datasource is added with the given configuration data
     * @param runtimeConfiguration stream with the XML Configuration information.
     */
	 void addDataSource(InputStream runtimeConfiguration)
          throws PersistenceException;


    /**
     * This operation requests the direct parents of the list of principals.
     * @param sUniqueIDs String[] the ids of the principals.
     * @param parentTypes String[] the types of the parents to retrieve
     * @return IPersistenceCollection[] the parents of each principal
     */
	IPersistenceCollection[] getDirectParents(
		String[] sUniqueIDs,
		String[] parentTypes)
		throws PersistenceException;
		
		
   /**
    * Method for comparing persistence framework ID's. These are dependend
    * on the implementation of the datasource.
    * @param iID1 one ID
    * @param iID2 another ID
    * @return true if they identify the same resource
    */
   boolean idEqualsId(String iID1, String iID2);
   
   /**
    * Returns the direct parents of one principal, limited to the named datasources;
    * allDirectParentsAvailable tells whether that list is complete.
    */
   IPersistenceCollection getDirectParents(String sUniqueID, String[] dsNames)
   	throws PersistenceException;
   
   /**
    * Binds this new principal databag in this PD factory.
	* @param pdIn IPrincipalDatabag the databag to bind
	* @returns true, the binding was successful
	*/
   boolean bindNewPrincipalDatabag(IPrincipalDatabag pdIn)
	   throws PersistenceException;
	   
   /**
	* Method for supporting of listeners.
	* @param pnlIn the persistenceNotification listener: this listener will be added.
	*/
   void registerPersistenceNotificationListener(
	   IPersistenceNotificationListener pnlIn);
	   
	/**
	* Removes a listener.
	* @param pnlIn The listener which is to be deleted.
	*/
   void unregisterPersistenceNotificationListener(
	   IPersistenceNotificationListener pnlIn);
	   
	/**
	* Notifies the registered listeners.
	* @param notification The concrete message which will be notificated.
	*/
   void notify(IPersistenceNotification notification)
	   throws NotificationException;
	           
	/**
	 * enables parallel execution of read jobs.
	 *  
	 */
   void activateMultithreadingMode() throws PersistenceException;
	 
	/**
	 * turns back serial operation of the system
   	 */
   void deactivateMultithreadingMode() throws PersistenceException;


   /**
    * Tells whether parallel read jobs are on, as switched by activateMultithreadingMode and
    * deactivateMultithreadingMode.
    */
   boolean isMultithreadingActivated() throws PersistenceException;
   
   /**
    * Returns the principal types known to the factory, such as the type codes in
    * IPrincipalDatabag.
    */
   IPersistenceCollection getKnownPrincipalTypes() throws PersistenceException;
   

	
   /**
    * The method provides the datasources in which a databag must be created.
    * @param pdIn IPrincipalDatabag the databag which is to be created
    * @return IDataSourceMetaData[] the MDs of the DataSources which need to be created.
    */
   IDataSourceMetaData[] getDataSourcesForPrincipalCreation(
	   IPrincipalDatabag pdIn)	
	   throws PersistenceException;
	
   /**
    * methods which tells, which datasources need to be consulted on a search
    */
   IDataSourceMetaData[] getDataSourcesForPrincipalSearch(SearchCriteria isSearchCriteria)
	   throws PersistenceException;
	
   /**
    * The method for getting the datasource responsible for managing the databag.
    * @param iUniqueID String the persistence framework uniqueID of the databag to search the home ds for.
    */
   IDataSourceMetaData getHomeDataSource(String iUniqueID)
	   throws PersistenceException;
   

   /**
	* Returns all Attributes of the principal.
	* @return the attributes
	*/  
   AttributeList getAllAttributes(IPrincipalDatabag principal)
   	throws PersistenceException;
   
	/**
	* method for getting the information if this configuration contains at least one time limited
	* attribute.
	* @return boolean - true if at least one time limited attribute is present in this configuration
	*/   
   boolean timeLimitedAttributesPresent()
	   throws PersistenceException;
	
	/**
	* this method gets the cache time for an attribute.
	* @param principal The principal containing the attributes
	* @param sNamespace The namespace (alias) to use
	* @param sAttributeName The name of the attribute within namespace
	* @return the cache time of the attribute
	*/
   int getPrincipalDatabagAttributeCacheTime(
	   IPrincipalDatabag principal,
	   String sNamespace,
	   String sAttributeName)
	   throws PersistenceException;   
		
	/**
	 * A boolean indicating whether the client request is a UME client request.
	 * @return boolean true, if the client request contains a UME session, false else
	 */
   boolean isUMEClientActive();
	
	  /**
	   * boolean indicating whether the superuser is enabled.
	   * @return true, the superuser is activated, false else.
	   */
   boolean isSuperUserActive();
	
	  /**
	   * checks if parameter is a repositoryId.
	   * @param sRepositoryID the parameter
	   * @returns true, the parameter is a repositoryID false else.
	   */
   boolean isValidRepositoryId(String sRepositoryID);
	   
	/**
	 * @return String[] Get all the globally available repository ID
	 */
   String[] getGlobalRepositoryIds();

   /**
    * Unlike getGlobalRepositoryIds, this returns all repository IDs, including the ones that are
    * not global.
    */
   String[] getAllRepositoryIds();
	   
   /**
	* checks if given ID is global.
	* @param sID the ID, may be null
	* @return true, the given ID is global else false
	*/
   boolean isGlobalId(String sID);
   
   /**
	* @return true, if there are repositories that are different to global ones.
	*/
   boolean isNotGlobalRepositoryAvailable();   


   /**
    * Activation of a datasource, named by dsName; kept apart from the logon switch below.
    */
   boolean isActive(String dsName) throws PersistenceException;
   void activate(String dsName) throws PersistenceException;
   void deactivate(String dsName) throws PersistenceException;
   
   /**
    * Logon switch for a datasource, named by dsName, toggled independently of activate and
    * deactivate.
    */
   boolean isLogonActive(String dsName) throws PersistenceException;
   void activateLogon(String dsName) throws PersistenceException;
   void deactivateLogon(String dsName) throws PersistenceException;
   
   /**
    * Checks access of a principal against the given tenants; the second overload takes databags
    * instead of IDs.
    */
   void checkAccessByTenant(String uniqueId, String[] tenantIds) throws PersistenceException;
   void checkAccessByTenant(IPrincipalDatabag pdmIn, IPrincipalDatabag[] tenantPDs) throws PersistenceException;
   
   /**
    * Returns the unique ID of the databag, as the factory resolves it.
    */
   String getUniqueIDOfPrincipal(IPrincipalDatabag pdIn) throws PersistenceException;

   /**
    * 
    * @param sUniqueID
    * @param sNamespace
    * @param sAttributeName
    * @param sDataSourceName
    * @param sPCDName
    * @param sOperation
    * @throws PersistenceException
    */
   void modifyPrincipalDatabagData(String sUniqueID, String sNamespace, String sAttributeName, String sDataSourceName, Object oAddValues, String sPCDName, String sUserID, String sOperation, Object oDeleteValues) throws PersistenceException;
   /**
    * The returned iterator ends the search at the underlying datasource once hasNext or
    * hasMoreElements turns false, so consume it fully or stop early on purpose.
    */
   IPersistenceIterator getAllPrincipalDatabagIDs(String sPrincipalType) throws PersistenceException;
   /**
    * Returns the attributes that are mandatory for the principal type in the named datasource.
    */
   AttributeList getMandatoryAttributes(String sPrincipalType, String sDataSourceName) throws PersistenceException;
   
   
}
