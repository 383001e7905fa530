/*
 * Client-side view of a remote data source's meta data, fetched through the same communication
 * interface and timeout as UMEClientDataSource. The constructor sends one request and caches the
 * class name, display name and seven boolean flags from the reply. Those getters therefore never
 * go remote and do not reflect later changes. Logon ID mapping, responsibility checks, localized
 * display names and properties are asked of the server on each call, keyed by the stored data
 * source ID. Timing and counter statistics are not collected here, and each such getter returns 0.
 */
package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.persistence.datasource.IDataSourceMetaData;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.remote.ICommunicationInterface;
import com.sap.security.core.persistence.remote.IRequest;
import com.sap.security.core.persistence.remote.IResponse;
import com.sap.security.core.persistence.remote.imp.Request;

import java.util.Locale;

public class UMEClientMetaData implements IDataSourceMetaData 
{

	private ICommunicationInterface mCommInterface;
	private long mTimeout;
	private String mDataSourceID;
	private String mClassName;
	private String mDisplayName;
	private boolean mIsUsedForCheckingCredentials;
	private boolean mIsReadonly;
	private boolean mIsPrimary;
	private boolean mIsPolicyEnforced;
	private boolean mIsLogonActive;
	private boolean mIsGlobal;
	private boolean mIsActive;

	public UMEClientMetaData(ICommunicationInterface commInterface, long timeout, String dataSourceID) throws PersistenceException
	{
		// All three values are kept for later remote calls made by this object.
		mCommInterface = commInterface;
		mTimeout = timeout;
		mDataSourceID = dataSourceID;
		
		// fetch the remote data source's meta data
		IRequest request = new Request( 3000, new Object[]{ mDataSourceID } ); 
		// As in the data source's init, the send is outside the try, so its own exceptions
		// propagate unwrapped.
		IResponse response = mCommInterface.send( request, mTimeout );
		try 
		{
			// Expected layout: [0] class name, [1] display name, [2] to [8] flags in the order
			// assigned below. A flag is true only for "true" in any letter case; any other value,
			// including null, gives false. A reply with fewer than nine entries, or one that is
			// not a String[], ends in a wrapped exception.
			String[] result = (String[]) response.getResult();
			
			mClassName = result[0];
			mDisplayName = result[1];
			mIsUsedForCheckingCredentials = "true".equalsIgnoreCase(result[2]);
			mIsReadonly = "true".equalsIgnoreCase(result[3]);
			mIsPrimary = "true".equalsIgnoreCase(result[4]);
			mIsPolicyEnforced = "true".equalsIgnoreCase(result[5]);
			mIsLogonActive = "true".equalsIgnoreCase(result[6]);
			mIsGlobal = "true".equalsIgnoreCase(result[7]);
			mIsActive = "true".equalsIgnoreCase(result[8]);
		}
		catch(Exception e) 
		{
			if (e instanceof PersistenceException)
				throw (PersistenceException) e;
			else
				throw new PersistenceException(e);
		}
	}


	/**
	 * Statistics are not tracked on the client; this and the other timing and counter getters
	 * return 0.
	 */
	public double getAverageCheckCredentialsTime() {
		return 0;
	}

	public double getAverageCommitPrincipalTime() {
		return 0;
	}

	public double getAverageCreatePrincipalTime() {
		return 0;
	}

	public double getAverageDeletePrincipalTime() {
		return 0;
	}

	public double getAverageGetDirectParentsTime() {
		return 0;
	}

	public double getAveragePopulateAttributeTime() {
		return 0;
	}

	public double getAveragePopulatePrincipalTime() {
		return 0;
	}

	public double getAverageSearchTime() {
		return 0;
	}

	public double getAverageUpdatePrincipalTime() {
		return 0;
	}

	public long getCheckCredentialsCounter() {
		return 0;
	}

	public String getClassName() {
		return this.mClassName;
	}

	public long getCommitPrincipalCounter() {
		return 0;
	}

	public long getCreatePrincipalCounter() {
		return 0;
	}

	public String getDataSourceID() {
		return this.mDataSourceID;
	}

	public String getDataSourceSpecificLogonId(String logonid) throws PersistenceException
	{
				// Translated remotely on each call; the reply is cast to String and returned, null
				// included.
				IRequest request = new Request( 3003, new Object[]{ mDataSourceID, logonid } ); 
				IResponse response = mCommInterface.send( request, mTimeout );
				try 
				{
					String result = (String) response.getResult();
					return result;
				}
				catch(Exception e) 
				{
					if (e instanceof PersistenceException)
						throw (PersistenceException) e;
					else
						throw new PersistenceException(e);
				}
	}

	public boolean isResponsibleFor(String uniqueID, String namespace,
			String attribute) throws PersistenceException
	{
				IRequest request = new Request( 3005, new Object[]{ mDataSourceID, uniqueID, namespace, attribute } ); 
				IResponse response = mCommInterface.send( request, mTimeout );
				try 
				{
					// A null reply makes booleanValue throw; that and a reply of the wrong type
					// both become a PersistenceException.
					Boolean result = (Boolean) response.getResult();
					return result.booleanValue();
				}
				catch(Exception e) 
				{
					if (e instanceof PersistenceException)
						throw (PersistenceException) e;
					else
						throw new PersistenceException(e);
				}
	}
	
	
	public long getDeletePrincipalCounter() {
		return 0;
	}

	/**
	 * Cached from the constructor; the Locale overload asks the server each time instead.
	 */
	public String getDisplayName() {
		return this.mDisplayName;
	}

	public String getDisplayName(Locale locale)
	{
		try 
		{
			String[] localeStr;		
			// The locale travels as three strings, so Locale.GERMANY becomes {"de", "DE", ""}.
			localeStr = new String[] { locale.getLanguage(), locale.getCountry(), locale.getVariant()};
			IRequest request = new Request( 3004, new Object[]{ mDataSourceID, localeStr } ); 
			IResponse response = mCommInterface.send( request, mTimeout );
			String result = (String) response.getResult();
			return result;
		}
		catch(Exception e) 
		{
			// The method declares no checked exception, so any failure, including a
			// PersistenceException from send, is wrapped in the unchecked UMRuntimeException.
			throw new UMRuntimeException(e);
		}
	}

	public long getGetDirectParentsCounter() {
		return 0;
	}

	public long getMaxCheckCredentialsTime() {
		return 0;
	}

	public long getMaxCommitPrincipalTime() {
		return 0;
	}

	public long getMaxCreatePrincipalTime() {
		return 0;
	}

	public long getMaxDeletePrincipalTime() {
		return 0;
	}

	public long getMaxGetDirectParentsTime() {
		return 0;
	}

	public long getMaxPopulateAttributeTime() {
		return 0;
	}

	public long getMaxPopulatePrincipalTime() {
		return 0;
	}

	public long getMaxSearchTime() {
		return 0;
	}

	public long getMaxUpdatePrincipalTime() {
		return 0;
	}

	public long getMinCheckCredentialsTime() {
		return 0;
	}

	public long getMinCommitPrincipalTime() {
		return 0;
	}

	public long getMinCreatePrincipalTime() {
		return 0;
	}

	public long getMinDeletePrincipalTime() {
		return 0;
	}

	public long getMinGetDirectParentsTime() {
		return 0;
	}

	public long getMinPopulateAttributeTime() {
		return 0;
	}

	public long getMinPopulatePrincipalTime() {
		return 0;
	}

	public long getMinSearchTime() {
		return 0;
	}

	public long getMinUpdatePrincipalTime() {
		return 0;
	}

	public long getPopulateAttributeCounter() {
		return 0;
	}

	public long getPopulatePrincipalCounter() {
		return 0;
	}

	public Object getProperty(String key) throws PersistenceException
	{
				try 
				{
					IRequest request = new Request( 3001, new Object[]{ mDataSourceID, key } ); 
					IResponse response = mCommInterface.send( request, mTimeout );
					// The value is returned untyped, exactly as received.
					Object result = response.getResult();
					return result;
				}
				catch(Exception e) 
				{
					if (e instanceof PersistenceException)
						throw (PersistenceException) e;
					else
						throw new PersistenceException(e);
				}
	}

	public long getSearchCounter() {
		return 0;
	}

	public long getTotalCheckCredentialsTime() {
		return 0;
	}

	public long getTotalCommitPrincipalTime() {
		return 0;
	}

	public long getTotalCreatePrincipalTime() {
		return 0;
	}

	public long getTotalDeletePrincipalTime() {
		return 0;
	}

	public long getTotalGetDirectParentsTime() {
		return 0;
	}

	public long getTotalPopulateAttributeTime() {
		return 0;
	}

	public long getTotalPopulatePrincipalTime() {
		return 0;
	}

	public long getTotalSearchTime() {
		return 0;
	}

	public long getTotalUpdatePrincipalTime() {
		return 0;
	}

	public long getUpdatePrincipalCounter() {
		return 0;
	}

	/**
	 * This and the following flag getters return the values fetched by the constructor; they are
	 * not refreshed.
	 */
	public boolean isActive() throws PersistenceException {
		return this.mIsActive ;
	}

	public boolean isGlobal() {
		return this.mIsGlobal;
	}

	public boolean isLogonActive() throws PersistenceException {
		return this.mIsLogonActive;
	}

	public boolean isPolicyEnforced() {
		return this.mIsPolicyEnforced ;
	}

	public boolean isPrimary() {
		return this.mIsPrimary ;
	}

	public boolean isReadonly() {
		return this.mIsReadonly ;
	}

	public boolean isUsedForCheckingCredentials() {
		return this.mIsUsedForCheckingCredentials ;
	}

	public void setProperty(String key, Object value)
			throws PersistenceException
	{
		try 
		{
			IRequest request = new Request( 3002, new Object[]{ mDataSourceID, key, value } ); 
			IResponse response = mCommInterface.send( request, mTimeout );
			// The result is read but discarded; an exception from reading it goes through the
			// handler below, just like one from send.
			response.getResult();
		}
		catch(Exception e) 
		{
			if (e instanceof PersistenceException)
				throw (PersistenceException) e;
			else
				throw new PersistenceException(e);
		}
	}

	
 
}
