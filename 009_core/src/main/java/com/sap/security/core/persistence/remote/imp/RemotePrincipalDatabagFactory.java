/*
 * Serves the remote databag contract by forwarding every call unchanged to the local
 * PrincipalDatabagFactory singleton and returning any result as is. The class has no fields, so
 * each call fetches the factory again through getRealDatabagFactory, and no state is kept between
 * remote calls. Checked exceptions declared by the local factory pass straight through to the
 * remote caller. A failure to obtain the factory is turned into an unchecked UMRuntimeException.
 */
package com.sap.security.core.persistence.remote.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.persistence.IDistributedTransaction;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.IPrincipalDatabagFactory;
import com.sap.security.core.persistence.IPrincipalDatabagMaint;
import com.sap.security.core.persistence.datasource.IDataSourceMetaData;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.persistence.notification.IPersistenceNotification;
import com.sap.security.core.persistence.notification.IPersistenceNotificationListener;
import com.sap.security.core.persistence.notification.NotificationException;
import com.sap.security.core.persistence.remote.IRemotePrincipalDatabagFactory;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements the IRemotePrincipalDatabagFactory RMI interface
 * for deploying the PrincipalDatabagFactory over RMI
 * 
 */
public class RemotePrincipalDatabagFactory 
	implements IRemotePrincipalDatabagFactory {
	
	/**
	 * Fetches the singleton on every call instead of caching it in a field. Each remote method
	 * therefore works on whatever instance getInstance returns at that moment.
	 */
	private IPrincipalDatabagFactory getRealDatabagFactory() {
		IPrincipalDatabagFactory daFactory;
		try {
			daFactory = PrincipalDatabagFactory.getInstance();
		} 
		catch (PersistenceException pex) {
			// getInstance can throw the checked PersistenceException, which several interface
			// methods (createDistributedTransaction, update, delete and the listener methods) do
			// not declare. Wrapping it in the unchecked UMRuntimeException lets this one helper
			// serve all of them.
			throw new UMRuntimeException(pex);
		}
		return daFactory;	
	}

	/**
	 * @see IRemotePrincipalDatabagFactory#getPrincipalDatabag(String, AttributeList, boolean)
	 */	
	public IPrincipalDatabag getPrincipalDatabag(
		String uniqueID, 
		AttributeList populateAttributes, 
		boolean checkExistence) 
		throws PersistenceException, RemoteException {
		// Forwards all three arguments as given. The local factory alone decides how a missing ID
		// is treated for either value of checkExistence.
		return getRealDatabagFactory().
			getPrincipalDatabag(uniqueID, populateAttributes, checkExistence);	
	}

	/**
	 * @see IRemotePrincipalDatabagFactory#isPrincipalDatabagModifiable(String)
	 */	
	public boolean isPrincipalDatabagModifiable(String uniqueID)
		throws PersistenceException, RemoteException {
        // Takes only the ID, so no databag has to be sent across the wire for this check.
        return getRealDatabagFactory().
			isPrincipalDatabagModifiable(uniqueID);	
	}
		
	/**
	 * @see IRemotePrincipalDatabagFactory#isPrincipalDatabagAttributeModifiable(IPrincipalDatabag, String, String)
	 */	
	public boolean isPrincipalDatabagAttributeModifiable(
		IPrincipalDatabag principal, 
		String nameSpace, 
		String attributeName)
		throws PersistenceException, RemoteException {	
        // Unlike the ID-based checks beside it, this one needs the whole databag, so a principal
        // that is not a remote object is serialized with the call.
        return getRealDatabagFactory().
			isPrincipalDatabagAttributeModifiable(principal, nameSpace, attributeName);	
	}	

	/**
	 * @see IRemotePrincipalDatabagFactory#isPrincipalDatabagDeletable(String)
	 */	
	public boolean isPrincipalDatabagDeletable(String uniqueID)
		throws PersistenceException, RemoteException {	
        return getRealDatabagFactory().
			isPrincipalDatabagDeletable(uniqueID);	
	}
		
	/**
	 * @see IRemotePrincipalDatabagFactory#getPrincipalDatabags(String[], AttributeList, boolean)
	 */	
	public IPrincipalDatabag[] getPrincipalDatabags(
		String[] uniqueIDs,
		AttributeList populateAttributes,
		boolean checkExistence)
		throws PersistenceException, RemoteException {
            // The array is handed over as is, so the local factory decides how its length, order
            // and any null entries are interpreted.
            return getRealDatabagFactory().
			getPrincipalDatabags(uniqueIDs, populateAttributes, checkExistence);	
	}

	/**
	 * @see IRemotePrincipalDatabagFactory#searchPrincipalDatabags(SearchCriteria)
	 */	
	public Vector searchPrincipalDatabags(SearchCriteria criteria)
		throws PersistenceException, RemoteException {
            // Delegates to the single-argument overload of the local factory, which decides
            // whether any hit limit applies.
            return getRealDatabagFactory().
			searchPrincipalDatabags(criteria);	
	}

	/**
	 * @see IRemotePrincipalDatabagFactory#searchPrincipalDatabags(SearchCriteria, int)
	 */	
	public Vector searchPrincipalDatabags(
		SearchCriteria criteria,
		int maxHits)
		throws PersistenceException, RemoteException {
            // maxHits is passed through without a range check, so zero or negative values mean
            // whatever the local factory makes of them.
            return getRealDatabagFactory().
			searchPrincipalDatabags(criteria, maxHits);	
	}

	/**
	 * @see IRemotePrincipalDatabagFactory#createDistributedTransaction()  
	 */
	public IDistributedTransaction createDistributedTransaction()
		throws RemoteException {       
		// Only RemoteException is declared here, so a failed factory lookup reaches the caller as
		// the UMRuntimeException from getRealDatabagFactory.
		return getRealDatabagFactory().
            createDistributedTransaction();
	}
		
	/**
	 * @see IRemotePrincipalDatabagFactory#createPrincipalDatabag(IDistributedTransaction, IPrincipalDatabag)  
	 */
	public IPrincipalDatabagMaint createPrincipalDatabag(
		IDistributedTransaction distributedTransaction, 
		IPrincipalDatabag principalTemplate) 
		throws RemoteException {
        // The parameter order is transaction then template, the reverse of update and delete
        // below, and the local call keeps that same order.
        return getRealDatabagFactory().
			createPrincipalDatabag(distributedTransaction, principalTemplate);
	}
		
	/**
	 * @see IRemotePrincipalDatabagFactory#updatePrincipalDatabag(IPrincipalDatabagMaint, IDistributedTransaction)  
	 */
	public void updatePrincipalDatabag(
		IPrincipalDatabagMaint principal, 
		IDistributedTransaction distributedTransaction) 
		throws RemoteException {
            // Nothing is returned, so success shows only as the absence of an exception.
            getRealDatabagFactory().
			updatePrincipalDatabag(principal, distributedTransaction);
	}
	
	/**
	 * @see IRemotePrincipalDatabagFactory#deletePrincipalDatabag(IPrincipalDatabag, IDistributedTransaction)  
	 */
	public void deletePrincipalDatabag(
		IPrincipalDatabag principal, 
		IDistributedTransaction distributedTransaction) 
		throws RemoteException {
            // Takes the plain IPrincipalDatabag rather than the maintenance type that update uses.
            // The databag and transaction go to the local factory in that order.
            getRealDatabagFactory().
			deletePrincipalDatabag(principal, distributedTransaction);
	}
		
	/**
	 * @see IRemotePrincipalDatabagFactory#principalDatabagExists(IPrincipalDatabag)  
	 */
	public boolean principalDatabagExists(IPrincipalDatabag principal)
		throws PersistenceException, RemoteException {
            return getRealDatabagFactory().
			principalDatabagExists(principal);
	}

	/**
	 * @see IRemotePrincipalDatabagFactory#checkCredentials(java.util.Hashtable)  
	 */
	public boolean checkCredentials(Hashtable properties)
		throws PersistenceException, RemoteException {
            // The Hashtable of properties is forwarded untouched, so the local factory defines its
            // required keys, not this class.
            return getRealDatabagFactory().
			checkCredentials(properties);
	}

	/**
	 * @see IRemotePrincipalDatabagFactory#populatePrincipalDatabagAttribute(IPrincipalDatabag, String, String)  
	 */	
	public void populatePrincipalDatabagAttribute(
		IPrincipalDatabag principal, 
		String namespace, 
		String attrName)
		throws PersistenceException, RemoteException {
            getRealDatabagFactory().
			populatePrincipalDatabagAttribute(principal, namespace, attrName);
	}

	/**
	 * @see IRemotePrincipalDatabagFactory#getAttributeNamespaces(IPrincipalDatabag)  
	 */	
	public Vector getAttributeNamespaces(IPrincipalDatabag principal)
		throws PersistenceException, RemoteException {
            return getRealDatabagFactory().
			getAttributeNamespaces(principal);
	}

	/**
	 * @see IRemotePrincipalDatabagFactory#getAttributeNames(IPrincipalDatabag, String)  
	 */	
	public Vector getAttributeNames(
		IPrincipalDatabag principal,
		String namespace)
		throws PersistenceException, RemoteException {
            // The namespace is forwarded as given, so a null or unknown namespace is handled by
            // the local factory.
            return getRealDatabagFactory().
			getAttributeNames(principal, namespace);
	}

	/**
	 * @see IRemotePrincipalDatabagFactory#getModifyPrincipalDatabag(IPrincipalDatabag)  
	 */	
	public IPrincipalDatabagMaint getModifyPrincipalDatabag(
		IPrincipalDatabag principal) 
		throws RemoteException {
            // Returns the maintenance type, which is the type updatePrincipalDatabag accepts.
            return getRealDatabagFactory().
			getModifyPrincipalDatabag(principal);
	}

	/**
	 * @see IRemotePrincipalDatabagFactory#getDataSourceMetaData()  
	 */	
	public IDataSourceMetaData[] getDataSourceMetaData() 
		throws PersistenceException, RemoteException {
            return getRealDatabagFactory().
			getDataSourceMetaData();
	}

	/**
	 * @see IRemotePrincipalDatabagFactory#registerPersistenceNotificationListener(IPersistenceNotificationListener)  
	 */	
	public void registerPersistenceNotificationListener(
		IPersistenceNotificationListener listener) 
		throws RemoteException {
            // Registration lives only in the local factory, since this class keeps no listener
            // list of its own.
            getRealDatabagFactory().
			registerPersistenceNotificationListener(listener);
	}
		
	/**
	 * @see IRemotePrincipalDatabagFactory#unregisterPersistenceNotificationListener(IPersistenceNotificationListener)  
	 */	
	public void unregisterPersistenceNotificationListener(
		IPersistenceNotificationListener listener) 
		throws RemoteException {
            // Removal likewise happens only in the local factory, so this class cannot tell
            // whether the listener was ever registered.
            getRealDatabagFactory().
			unregisterPersistenceNotificationListener(listener);
	}
		
	/**
	 * @see IRemotePrincipalDatabagFactory#notify(IPersistenceNotification)  
	 */	
	public void notify(IPersistenceNotification notification) 
		throws NotificationException, RemoteException {
            // A NotificationException thrown by the local factory propagates as declared.
            getRealDatabagFactory().
			notify(notification);
	}
		
	/**
	 * @see IRemotePrincipalDatabagFactory#getKnownPrincipalTypes()  
	 */	
	public Vector getKnownPrincipalTypes() 
		throws PersistenceException, RemoteException {
            return getRealDatabagFactory().
			getKnownPrincipalTypes();
	}

	/**
	 * @see IRemotePrincipalDatabagFactory#getDataSourcesForPrincipalCreation(IPrincipalDatabag)  
	 */	
	public IDataSourceMetaData[] getDataSourcesForPrincipalCreation(
		IPrincipalDatabag principalTemplate) 
		throws PersistenceException, RemoteException {
            return getRealDatabagFactory().
			getDataSourcesForPrincipalCreation(principalTemplate);
	}

	/**
	 * @see IRemotePrincipalDatabagFactory#getDataSourcesForPrincipalSearch(SearchCriteria)  
	 */	
	public IDataSourceMetaData[] getDataSourcesForPrincipalSearch(SearchCriteria criteria) 
		throws PersistenceException, RemoteException {
            return getRealDatabagFactory().
			getDataSourcesForPrincipalSearch(criteria);
	}

	/**
	 * @see IRemotePrincipalDatabagFactory#getHomeDataSource(String)  
	 */	
	public IDataSourceMetaData getHomeDataSource(String uniqueID) 
		throws PersistenceException, RemoteException {
            return getRealDatabagFactory().
			getHomeDataSource(uniqueID);
	}

	/**
	 * @see IRemotePrincipalDatabagFactory#getAllAttributes(IPrincipalDatabag)  
	 */	
	public AttributeList getAllAttributes(IPrincipalDatabag principal) 
		throws PersistenceException, RemoteException {
            return getRealDatabagFactory().
			getAllAttributes(principal);
	}

	/**
	 * @see IRemotePrincipalDatabagFactory#timeLimitedAttributesPresent()  
	 */	
	public boolean timeLimitedAttributesPresent() 
		throws PersistenceException, RemoteException {
            return getRealDatabagFactory().
			timeLimitedAttributesPresent();
	}

	/**
	 * @see IRemotePrincipalDatabagFactory#getPrincipalDatabagAttributeCacheTime(IPrincipalDatabag, String, String)  
	 */	
	public int getPrincipalDatabagAttributeCacheTime(
		IPrincipalDatabag principal, 
		String namespace, 
		String attribute) 
		throws PersistenceException, RemoteException {
            // The int result is returned unconverted, so its unit and any special values come from
            // the local factory.
            return getRealDatabagFactory().
			getPrincipalDatabagAttributeCacheTime(principal, namespace, attribute);
	}

}
