/*
 * Implements a user-management data source whose principal operations are forwarded to a remote
 * UME server over an HTTP communication interface. init reads the server URL and timeout, first
 * from the data source's private attributes and then from the global UME properties. It then
 * creates the interface and sends an is-alive request that must answer "OK" before the source
 * counts as initialized. Most remaining methods pack their arguments into a Request with a fixed
 * numeric code, send it with the shared timeout and cast the result to the expected type. Where a
 * databag comes back, it is merged into the caller's principal. Meta data and transactions are
 * handed to UMEClientMetaData and UMEClientTransaction.
 */
package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IDistributedTransaction;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.ISearchCriteria;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.IDataSourceMetaData;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.persistence.remote.ICommunicationInterface;
import com.sap.security.core.persistence.remote.IRequest;
import com.sap.security.core.persistence.remote.IResponse;
import com.sap.security.core.persistence.remote.http.imp.HTTPCommunicationInterface;
import com.sap.security.core.persistence.remote.imp.Request;
import com.sap.security.core.util.IUMTrace;

/**
 * Datasource for remote communication with an UME instance.
 * 
 */

public class UMEClientDataSource extends DataSourceBaseImplementation implements IDataSource
{
	public final static String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/UMEClientDataSource.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";

	/**
	 * Key looked up first among the data source's private attributes and, only if absent there, in
	 * the global UME properties; SERVER_TIMEOUT_PROPERTY follows the same lookup order.
	 */
	final static public String SERVER_URL_PROPERTY = "ume.client.remote_server";
	final static public String SERVER_TIMEOUT_PROPERTY = "ume.client.timeout";


	/**
	 * Created in init and used by each remote call of this class; it is also handed to every
	 * UMEClientMetaData built by getRemoteMetaData.
	 */
	private ICommunicationInterface mCommInterface;
	/**
	 * Timeout passed with every send; set in init from configuration, with 30000 as the fallback.
	 */
	private long mTimeout;

	/**
	 * Static, so it is shared by all instances; both the constructor and init assign it.
	 */
	private static IUMTrace mTrace;

	/**
	 * Only traces entry and exit; the connection is set up later by init.
	 */
	public UMEClientDataSource()
	{
		final String methodName = "constructor";
		
		mTrace = InternalUMFactory.getTrace("$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/DataBasePersistence.java#5 $ from $DateTime: 2010/09/02 13:33:11 $ ($Change: 25548 $)");
		if (mTrace.bePath()) mTrace.entering(methodName);

		if (mTrace.bePath()) mTrace.exiting(methodName);
	}


	/**
	 * No private ID part is derived here; null is returned for every principal.
	 */
	protected String getPrivateIDPart(IPrincipalDatabag principal) throws PersistenceException
	{
		return null;
	}


	// ---------------------------------------------- Initialization methods

	public void init(DSConfigurationModel dsConf) throws PersistenceException
	{
		final String methodName = "init";
		super.init(dsConf);

		mTrace = InternalUMFactory.getTrace("$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/DataBasePersistence.java#5 $ from $DateTime: 2010/09/02 13:33:11 $ ($Change: 25548 $)");
		
		// A private attribute overrides the global property, so the UME properties are read only
		// when the data source configuration has no URL of its own. Creating the interface sends
		// nothing yet; the first request is the is-alive check below.
		String url = dsConf
			.getPrivateAttribute(SERVER_URL_PROPERTY);
		IUMParameters props = UMFactory.getProperties();
		if (url == null) url = props.get(SERVER_URL_PROPERTY);
		this.mCommInterface = new HTTPCommunicationInterface(url, null);

		String timeOut = dsConf
			.getPrivateAttribute(SERVER_TIMEOUT_PROPERTY);
		// Timeout resolution: with no private attribute, the global property is used with default
		// 30000; a private value of "5000" gives 5000; a non-numeric value such as "abc" is traced
		// at debug level and falls back to 30000.
		if (timeOut == null) {
			mTimeout = props.getNumber(SERVER_TIMEOUT_PROPERTY,
					30000);
		} else {
			try {
				mTimeout = Long.parseLong(timeOut);
			} catch (NumberFormatException nfex) {
				mTrace.debugT(methodName, nfex);
				mTimeout = 30000L;
			}
		}

		// is-alive check against the remote UME server
		IRequest request = new Request(
				1000, null);
		// The send is outside the try, so an exception it raises leaves init unchanged; only
		// checking the result is wrapped. A non-"OK" result throws inside the try, is caught by
		// the same handler and is rethrown wrapped with the URL in the message.
		IResponse response = this.mCommInterface.send(request,
				this.mTimeout);
		try {
			if (!"OK".equals(response.getResult()))
				throw new PersistenceException(
						"Cannot connect to UME Server \"" + url + "\"");
		} catch (Exception ex) {
			throw new PersistenceException(ex,
					"Cannot connect to UME Server \"" + url + "\"");
		}
		// Set only after a successful is-alive check; initPrincipalDatabags and beginTransaction
		// refuse to run until then.
		isInitialized = true;
	}

   /**
    * Asks the remote server which data sources apply to a search with these criteria. A
    * PersistenceException is rethrown unchanged; any other failure, including a reply that is not
    * an IPersistenceCollection, is wrapped.
    */
   public IPersistenceCollection getDataSourcesForPrincipalSearch( SearchCriteria criteria ) throws PersistenceException {

	  try {
		 IRequest request = new Request( 1014, new Object[]{ criteria } );
		 IResponse response = this.mCommInterface.send( request, this.mTimeout );
		 IPersistenceCollection result = (IPersistenceCollection) response.getResult();
		 return result;
	  }
	  catch(Exception e) {
		 if (e instanceof PersistenceException)
			throw (PersistenceException) e;
		 else
			throw new PersistenceException(e);
	  }
   }    

   /**
    * Same pattern as the search variant, but the candidate data sources are chosen from a
    * principal template for creation.
    */
   public IPersistenceCollection getDataSourcesForPrincipalCreation( IPrincipalDatabag principalTemplate) throws PersistenceException {

      try {
          IRequest request = new Request( 1013, new Object[]{ principalTemplate } );
          IResponse response = this.mCommInterface.send( request, this.mTimeout );
          IPersistenceCollection result = (IPersistenceCollection) response.getResult();
          return result;
      }
      catch(Exception e) {
         if (e instanceof PersistenceException)
            throw (PersistenceException) e;
         else
            throw new PersistenceException(e);
      }
   }


   /**
    * A non-null String reply is the unique ID assigned remotely and is stored on the principal
    * before returning true; a null reply returns false and leaves the principal unchanged. A reply
    * of another type fails the cast and is wrapped.
    */
   public boolean bindNewPrincipalDatabag(IInternalPrincipalDatabag principal) throws PersistenceException {
       try {
           IRequest request = new Request( 2001, new Object[]{ principal } );
           IResponse response = this.mCommInterface.send( request, this.mTimeout );
           String result = (String) response.getResult();
           if (result != null) {
               principal.setUniqueID(result);
               return true;
           }
           else {
               return false;
           }
       }
       catch(Exception e) {
           throw new PersistenceException(e);
       }
   }

	/**
	 * Builds a meta data object that shares this source's interface and timeout; its constructor
	 * already makes a remote round trip, so a failure surfaces here as a PersistenceException.
	 */
	public IDataSourceMetaData getRemoteMetaData(String dataSourceID)
			throws PersistenceException {
		IDataSourceMetaData result = new UMEClientMetaData(this.mCommInterface,
				this.mTimeout, dataSourceID);
		return result;
	}

	// -------------------------------------------------- Transactional methods

	public void commitDistributedTransaction(IDistributedTransaction transaction)
			throws PersistenceException {
		try {
			IRequest request = new Request(
					2000,
					new Object[] { transaction });
			IResponse response = this.mCommInterface.send(request,
					this.mTimeout);
			// The Boolean reply is cast and evaluated. A failed send, a reply of the wrong type or
			// a false reply makes the commit fail.
			Boolean result = (Boolean) response.getResult();
			// Boolean.FALSE.equals(null) is false, so a null reply is treated like true and the
			// commit counts as successful.
			if (Boolean.FALSE.equals(result))
				throw new PersistenceException("Commit of distributed transaction failed");
		} catch (Exception e) {
			throw new PersistenceException(e);
		}
	}

	public AttributeList getMandatoryAttributes(String principalType,
			String datasourceid) throws PersistenceException {
		try {
			// The array holds datasourceid before principalType, the reverse of the parameter
			// order; keep this order when changing either side.
			IRequest request = new Request(
					1015,
					new Object[] { datasourceid, principalType });
			IResponse response = this.mCommInterface.send(request,
					this.mTimeout);
			AttributeList result = (AttributeList) response.getResult();
			return result;
		} catch (Exception e) {
			throw new PersistenceException(e);
		}
	}

	// -------------------------------------------------- Principal databag methods

	public IInternalPrincipalDatabag[] initPrincipalDatabags(IInternalPrincipalDatabag[] principals)
			throws PersistenceException
	{
		// Databags can only be filled once init has passed the is-alive check.
		if (!this.isInitialized)
		{
			String errorMessage = "Data source is not initialized!";
			throw new PersistenceException(errorMessage);
		}

		int size = principals.length;
		for (int i = 0; i < size; i++)
		{
			// Null entries and principals this source is not home for are skipped; each remaining
			// one costs a remote round trip and is filled with a null attribute list. The array is
			// changed in place and the same reference is returned.
			if ((principals[i] != null) && (this.isHomeForPrincipalDatabag(principals[i])))
			{
				this.populatePrincipalDatabag(principals[i], null);
			}
		}

		return principals;
	}

	public IPersistenceCollection[] getDirectParents(String[] principalids, String[] principalTypes) throws PersistenceException {
		try 
		{
			IRequest request = new Request( 1009, new Object[]{ principalids, principalTypes } );
			IResponse response = this.mCommInterface.send( request, this.mTimeout );
			IPersistenceCollection[] result = (IPersistenceCollection[]) response.getResult();
			return result;			
		}
		catch(Exception e) 
		{
			throw new PersistenceException(e);
		}
   }
	
   public void populatePrincipalDatabags( IInternalPrincipalDatabag[] principals, AttributeList populateAttributes) throws PersistenceException {
      try {
            // Unique IDs are collected in array order so the reply can be matched back by index; a
            // null entry raises an exception that is wrapped.
            String[] uniqueIDs = new String[principals.length];
            for (int i=0; i < principals.length; i++)
               uniqueIDs[i] = principals[i].getUniqueID();
			IRequest request = new Request( 1006, new Object[]{ uniqueIDs, populateAttributes } );
			IResponse response = this.mCommInterface.send( request, this.mTimeout );
			IInternalPrincipalDatabag[] result = (IInternalPrincipalDatabag[]) response.getResult();
			// result[i] is merged into principals[i], so the reply must keep the same order and be
			// at least as long; a shorter reply throws ArrayIndexOutOfBoundsException, wrapped as
			// PersistenceException.
			for (int i=0; i < principals.length; i++)
                principals[i].mergePrincipalDatabag(result[i]);
		}
		catch(Exception e) {
			throw new PersistenceException(e);
		}
   }

   /**
    * Passes an arbitrary command with its arguments to the named remote data source and returns
    * the reply untyped; callers must know which type to expect.
    */
   public Object sendCommand( String datasourceID, String command, IPersistenceCollection arguments ) throws PersistenceException {
      try {
     	 IRequest request = new Request( 2002, new Object[]{ datasourceID, command, arguments } );
     	 IResponse response = this.mCommInterface.send( request, this.mTimeout );
     	 Object result = response.getResult();
     	 return result; 
      } 
      catch (Exception e) {
         throw new PersistenceException(e);
      }
   }
   
	public void populatePrincipalDatabag(IInternalPrincipalDatabag principal, AttributeList populateAttributes) throws PersistenceException {
		try 
		{
			// The principal is fetched remotely by unique ID and the returned databag is merged
			// into the caller's object rather than replacing it.
			IRequest request = new Request( 1004, new Object[]{ principal.getUniqueID(), populateAttributes } );
			IResponse response = this.mCommInterface.send( request, this.mTimeout );
			IInternalPrincipalDatabag result = (IInternalPrincipalDatabag) response.getResult();
			principal.mergePrincipalDatabag(result);
		}
		catch(Exception e) {
			throw new PersistenceException(e);
		}
	}

	public boolean populatePrincipalDatabag(IInternalPrincipalDatabag principal, String nameSpace, String attribute) throws PersistenceException {
		// If feelsResponsible says no, nothing is sent and false is returned; otherwise one
		// attribute is fetched and merged, and true is returned.
		if (feelsResponsible(principal, nameSpace, attribute)) 
		{
			try 
			{
				IRequest request = new Request( 1005, new Object[]{ principal.getUniqueID(), nameSpace, attribute } );
				IResponse response = this.mCommInterface.send( request, this.mTimeout );
				IInternalPrincipalDatabag result = (IInternalPrincipalDatabag) response.getResult();
				principal.mergePrincipalDatabag(result);
				return true;
			}
			catch(Exception e) {
				throw new PersistenceException(e);
			}
		}
		else
		{
			return false;
		}
	}


	// ----------------------- Transactional methods -----------------------

	public IDataSourceTransaction beginTransaction() throws PersistenceException
	{
		if (!this.isInitialized)
		{
			String errorMessage = "Data source is not initialized!";
			throw new PersistenceException(errorMessage);
		}
		// The transaction keeps a reference to this data source.
		UMEClientTransaction clientTrans = new UMEClientTransaction(this);
		return clientTrans;
	}

	// ----------------------- Principal search methods -----------------------

	public boolean principalDatabagExists(IPrincipalDatabag principal) throws PersistenceException
	{
		try 
		{
			IRequest request = new Request( 1007, new Object[]{ principal.getUniqueID() } );
			IResponse response = this.mCommInterface.send( request, this.mTimeout );
			Boolean result = (Boolean) response.getResult();
			// A null reply makes booleanValue throw, which is wrapped. The answer is also recorded
			// on the principal, which must therefore be an IInternalPrincipalDatabag.
			boolean res = result.booleanValue();
			((IInternalPrincipalDatabag) principal).setExists(res);
			return res;
		}
		catch(Exception e) {
			throw new PersistenceException(e);
		}
	}

	public IPersistenceCollection searchPrincipalDatabags(ISearchCriteria criteria) throws PersistenceException
	{
		try 
		{
			IRequest request = new Request( 1008, new Object[]{ criteria } );
			IResponse response = this.mCommInterface.send( request, this.mTimeout );
			IPersistenceCollection result = (IPersistenceCollection) response.getResult();
			return result;
		}
		catch(Exception e) {
			throw new PersistenceException(e);
		}
	}

	public int checkCredentialsEx(IPersistenceMap credentials) throws PersistenceException
	{
		// The databag is read from the credential map under the key "IPrincipalDatabag"; the whole
		// map, including that entry, is sent along with it.
		IPrincipalDatabag principalDatabag = (IPrincipalDatabag)credentials.get("IPrincipalDatabag");
		return this.checkCredentials(principalDatabag, credentials);
	}

	private int checkCredentials(IPrincipalDatabag principalDatabag, IPersistenceMap credentials) throws PersistenceException
	{
		try 
		{
			IRequest request = new Request( 1001, new Object[]{ principalDatabag, credentials } );
			IResponse response = this.mCommInterface.send( request, this.mTimeout );
			// The reply must be an Integer; its value is returned unchanged.
			Integer result = (Integer) response.getResult();
			return result.intValue(); 
		}
		catch(Exception e) {
			throw new PersistenceException(e);
		}
	}

	public IPersistenceCollection getAllNamespaces(IPrincipalDatabag principal) throws PersistenceException {
		try {
			IRequest request = new Request( 1003, new Object[]{ principal.getUniqueID() } ); 
			IResponse response = this.mCommInterface.send( request, this.mTimeout );
			// The reply is a two-element array: index 0 is an updated databag merged into the
			// principal, index 1 the namespace collection that is returned. The merge happens
			// before the second cast, so the principal may already be updated when that cast
			// fails.
			Object[] result = (Object[]) response.getResult();
			IPrincipalDatabag p = (IPrincipalDatabag) result[0];
			((IInternalPrincipalDatabag) principal).mergePrincipalDatabag((IInternalPrincipalDatabag) p);
			return (IPersistenceCollection) result[1]; 
		}
		catch(Exception e) {
			throw new PersistenceException(e);
		}
	}

     

	public IPersistenceCollection getAllAttributes(IPrincipalDatabag principal, String namespace) throws PersistenceException
	{
		try {
			IRequest request = new Request( 1002, new Object[]{ principal.getUniqueID(), namespace } );
			IResponse response = this.mCommInterface.send( request, this.mTimeout );
			// Same two-element reply layout as getAllNamespaces, with index 1 holding the
			// attributes of the given namespace.
			Object[] result = (Object[]) response.getResult();
			IPrincipalDatabag p = (IPrincipalDatabag) result[0];
			((IInternalPrincipalDatabag) principal).mergePrincipalDatabag((IInternalPrincipalDatabag) p);
			return (IPersistenceCollection) result[1]; 
		}
		catch(Exception e) {
			throw new PersistenceException(e);
		}
	}


	// ------------------------------------------------------------------------------

	public boolean isPrincipalDatabagDeletable(String uniqueID) throws PersistenceException
	{
		try {
			IRequest request = new Request( 1012, new Object[]{ uniqueID } );
			IResponse response = this.mCommInterface.send( request, this.mTimeout );
			// A null or non-Boolean reply makes the cast or unboxing fail, and the failure is
			// wrapped as PersistenceException.
			boolean result = ((Boolean)response.getResult()).booleanValue();
			return result; 
		}
		catch(Exception e) {
			throw new PersistenceException(e);
		}
	}


	public boolean isPrincipalDatabagModifiable(String uniqueID) throws PersistenceException
	{
		try {
			IRequest request = new Request( 1011, new Object[]{ uniqueID } );
			IResponse response = this.mCommInterface.send( request, this.mTimeout );
			// Same reply handling as isPrincipalDatabagDeletable.
			boolean result = ((Boolean)response.getResult()).booleanValue();
			return result; 
		}
		catch(Exception e) {
			throw new PersistenceException(e);
		}
	}


	public boolean isAttributeModifiable(String typeOrUniqueID, String namespace, String attributeName) throws PersistenceException
	{
		try {
			// typeOrUniqueID is passed through as is; the three values are sent in parameter
			// order.
			IRequest request = new Request( 1010, new Object[]{ typeOrUniqueID, namespace, attributeName } );
			IResponse response = this.mCommInterface.send( request, this.mTimeout );
			boolean result = ((Boolean)response.getResult()).booleanValue();
			return result; 
		}
		catch(Exception e) {
			throw new PersistenceException(e);
		}
	}


}
