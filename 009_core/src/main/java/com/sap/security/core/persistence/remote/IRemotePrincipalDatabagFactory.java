/*
 * Declares the RMI contract for looking up, searching, creating, changing and deleting principal
 * databags, and for querying their attributes, data sources and change notifications. It extends
 * java.rmi.Remote, and every method declares RemoteException, as RMI requires, so callers see
 * transport failures. The create, update and delete operations take an IDistributedTransaction of
 * the type createDistributedTransaction returns. Arguments and results that are not exported
 * remote objects cross the wire as serialized copies.
 */
package com.sap.security.core.persistence.remote;

import com.sap.security.api.AttributeList;
import com.sap.security.core.persistence.IDistributedTransaction;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.IPrincipalDatabagMaint;
import com.sap.security.core.persistence.datasource.IDataSourceMetaData;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.persistence.notification.IPersistenceNotification;
import com.sap.security.core.persistence.notification.IPersistenceNotificationListener;
import com.sap.security.core.persistence.notification.NotificationException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * RMI interface of PrincipalDatabag factory
 * 
 */
public interface IRemotePrincipalDatabagFactory extends Remote {
	public IPrincipalDatabag getPrincipalDatabag(
		String uniqueID,
		AttributeList populateAttributes,
		boolean checkExistence)
		throws PersistenceException, RemoteException;
		
	public boolean isPrincipalDatabagModifiable(String uniqueID)
		throws PersistenceException, RemoteException;
		
	public boolean isPrincipalDatabagAttributeModifiable(
		IPrincipalDatabag principal, 
		String nameSpace, 
		String attributeName)
		throws PersistenceException, RemoteException;
		
	public boolean isPrincipalDatabagDeletable(String uniqueID)
		throws PersistenceException, RemoteException;

	/**
	 * Array counterpart of getPrincipalDatabag, with the same two trailing parameters.
	 */
	public IPrincipalDatabag[] getPrincipalDatabags(
		String[] uniqueIDs,
		AttributeList populateAttributes,
		boolean checkExistence)
		throws PersistenceException, RemoteException;

	public Vector searchPrincipalDatabags(SearchCriteria criteria)
		throws PersistenceException, RemoteException;

	/**
	 * Overload of the search above with a hit limit from the caller. The raw Vector result gives
	 * no compile-time check of its element type.
	 */
	public Vector searchPrincipalDatabags(
		SearchCriteria criteria,
		int maxHits)
		throws PersistenceException, RemoteException;

	/**
	 * This method, createPrincipalDatabag, updatePrincipalDatabag, deletePrincipalDatabag,
	 * getModifyPrincipalDatabag and the two listener methods declare no PersistenceException.
	 * Storage failures from an implementation can therefore reach the caller only as
	 * RemoteException or as unchecked exceptions.
	 */
	public IDistributedTransaction createDistributedTransaction() 
		throws RemoteException;
		
	/**
	 * The transaction comes first here, whereas update and delete below take it last.
	 */
	public IPrincipalDatabagMaint createPrincipalDatabag(
		IDistributedTransaction distributedTransaction, 
		IPrincipalDatabag principalTemplate) 
		throws RemoteException;
		
	public void updatePrincipalDatabag(
		IPrincipalDatabagMaint principal, 
		IDistributedTransaction distributedTransaction) 
		throws RemoteException;
	
	public void deletePrincipalDatabag(
		IPrincipalDatabag principal, 
		IDistributedTransaction distributedTransaction) 
		throws RemoteException;
		
	public boolean principalDatabagExists(IPrincipalDatabag principal)
		throws PersistenceException, RemoteException;

	/**
	 * Credentials arrive as an untyped Hashtable, so the implementation decides which keys are
	 * needed, not this contract.
	 */
	public boolean checkCredentials(Hashtable properties)
		throws PersistenceException, RemoteException;

	public void populatePrincipalDatabagAttribute(
		IPrincipalDatabag principal, 
		String namespace, 
		String attrName)
		throws PersistenceException, RemoteException;

	public Vector getAttributeNamespaces(IPrincipalDatabag principal)
		throws PersistenceException, RemoteException;

	public Vector getAttributeNames(
		IPrincipalDatabag principal,
		String namespace)
		throws PersistenceException, RemoteException;

	public IDataSourceMetaData[] getDataSourceMetaData() 
		throws PersistenceException, RemoteException;

	public IPrincipalDatabagMaint getModifyPrincipalDatabag(
		IPrincipalDatabag principal) 
		throws RemoteException;

	public void registerPersistenceNotificationListener(
		IPersistenceNotificationListener listener) 
		throws RemoteException;
	
	public void unregisterPersistenceNotificationListener(
		IPersistenceNotificationListener listener) 
		throws RemoteException;
		
	/**
	 * This is the only method that declares NotificationException alongside RemoteException.
	 */
	public void notify(IPersistenceNotification notification) 
		throws NotificationException, RemoteException;
		
	public Vector getKnownPrincipalTypes() 
		throws PersistenceException, RemoteException;
		
	public IDataSourceMetaData[] getDataSourcesForPrincipalCreation(
		IPrincipalDatabag principalTemplate) 
		throws PersistenceException, RemoteException;
		
	public IDataSourceMetaData[] getDataSourcesForPrincipalSearch(SearchCriteria criteria) 
		throws PersistenceException, RemoteException;
		
	public IDataSourceMetaData getHomeDataSource(String uniqueID) 
		throws PersistenceException, RemoteException;
		
	public AttributeList getAllAttributes(IPrincipalDatabag principal) 
		throws PersistenceException, RemoteException;

	public boolean timeLimitedAttributesPresent() 
		throws PersistenceException, RemoteException;

	/**
	 * Returns a plain int for each principal, namespace and attribute triple. Any special values
	 * are defined by the implementation.
	 */
	public int getPrincipalDatabagAttributeCacheTime(
		IPrincipalDatabag principal, 
		String namespace, 
		String attribute) 
		throws PersistenceException, RemoteException;
}
