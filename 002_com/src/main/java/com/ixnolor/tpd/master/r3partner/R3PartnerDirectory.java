package com.ixnolor.tpd.master.r3partner;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;
import com.ixnolor.tpd.master.PartnerID;
import com.ixnolor.tpd.master.PartnerResultSet;
import com.ixnolor.tpd.master.TradingPartnerDirectoryInterface;
import com.ixnolor.tpd.master.TradingPartnerInterface;
import com.ixnolor.tpd.util.TpdException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Directory interface to R3 partners, through JCO
 **/

public class R3PartnerDirectory implements TradingPartnerDirectoryInterface {

	public static final String VERSIONSTRING = ( "$Id: //ixnolor/UserManagement/30_SP_COR/src/_bd_tpd/java/com/ixnolor/tpd/master/r3partner/R3PartnerDirectory.java#4 $"
		+ " from $DateTime: 2003/02/17 16:17:04 $ ($Change: 113534 $)" );

	private static final IUMTrace trace = InternalUMFactory.getTrace( VERSIONSTRING );

	/**
	 * Cache of partners.
	 **/
	private R3PartnerCacheDirectory directory = new R3PartnerCacheDirectory();


	/**
	 * Store the given partner in the cache. If the partner was in the cache already
	 * all of it's roleIDs are added to this one.
	 **/
	protected void storePartner(R3Partner partner) {
		directory.storePartner(partner);
	}

	protected void setComplete(boolean complete) {
		directory.setComplete(complete);
	}

	protected void clearPartners() {
		directory.clearPartners();
	}

	protected void cachePartner(R3Partner partner) {
		directory.cachePartner(partner);
	}

	protected boolean containsPartnerID(PartnerID partnerID) {
		return directory.containsPartnerID(partnerID);
	}

	/**
	 * {@inheritDoc} 
	 * @throws TpdException if partner not found
	 **/
	public TradingPartnerInterface getPartner(String partnerID) throws TpdException {
		// The lookup never returns null because the cache creates a placeholder, so the exception
		// below is not reached through this path.
		TradingPartnerInterface tp = getPartner(createPartnerID(partnerID));
		if(tp != null)
			return tp;
		throw new TpdException("TP " +partnerID + " not found");
	}

	
	/**
	 * Return the list of partners encompassing the searchKey.
	 * @param searchKey to use - leading alpha characters in the user name
	 * @param maxPartners The maximum number of partners to get - using for paging.
	 **/
	protected void loadPartners(String searchKey, int maxPartners) throws TpdException {
		trace.entering("loadPartners(" + searchKey +", " + maxPartners +")");
		// Each load starts from an empty partner list and a complete flag of true.
		directory.clearPartners();

		JCOFunctionInvoker invoker = JCOFunctionInvoker.getInstance();
		Set functions = new HashSet();
		JCOAdapter.JCOFunction function;
		JCOAdapter.JCOFunctionHandler handler;

		
		function = JCOFunctionFactory.createGetBiddersFunction(searchKey,maxPartners);
		// Each handler gets this directory and the limit; handlers feed results back through
		// storePartner and setComplete.
		handler = JCOFunctionFactory.createGetBiddersHandler(this, maxPartners);
		function.addResultHandler(handler);
		functions.add(function);

		function = JCOFunctionFactory.createGetVendorsFunction(searchKey,maxPartners);
		handler = JCOFunctionFactory.createGetVendorsHandler(this, maxPartners);
		function.addResultHandler(handler);
		functions.add(function);

		function = JCOFunctionFactory.createGetBuyersFunction(searchKey,maxPartners);
		handler = JCOFunctionFactory.createGetBuyersHandler(this, maxPartners);
		function.addResultHandler(handler);
		functions.add(function);

		// All three lookups go to the invoker as one set; a partner found by more than one of them
		// is merged by storePartner, keeping every role ID.
		invoker.invoke(functions);
	}

	/**
	 * Returns partners
	 * @return Enumeration of TradingPartnerInterface
	 **/
	public Enumeration getPartners(String searchKey) throws TpdException {
		// A limit of zero returns every loaded partner.
		PartnerResultSet results = getPartners(searchKey,0);
		List partnerList = new ArrayList();
		Iterator itr = results.partnerIterator();
		while(itr.hasNext()) {
			partnerList.add(itr.next());
		}

		return Collections.enumeration(partnerList);
	}

	/**
	 * Returns all partners.
	 * @return Enumeration of TradingPartnerInterface
	 **/
	public Enumeration getPartners() throws TpdException {
		return getPartners(null);
	}


	/**
	 * Returns the resultSet of partners as a PartnerResultSet.
	 * @param maxPartners The maximum number of partners to get. Can be zero, in which case,
	 * all partner.
	 * @return The contained partners are sorted by name, and are limited to maxpartners only.
	 * The complete field is valid only if all of the partners matching the searchKey have been loaded.
     **/
	public PartnerResultSet getPartners(String searchKey, int maxPartners) throws TpdException{
		// The shared cache is cleared first if it has expired, so a load after expiry starts from
		// a fresh cache.
		directory.clearCache();
		// Search keys are matched in upper case.
		if(searchKey != null) searchKey = searchKey.toUpperCase();
		loadPartners(searchKey,maxPartners);
		return directory.getPartners(maxPartners);
	}



	public boolean containsPartner(PartnerID partnerID) throws TpdException {
		R3Partner partner = (R3Partner)getPartner(partnerID);
		// A partner that has not expired exists only if it carries a display name; a placeholder
		// has none.
		if(!partner.isExpired()) {
			if(partner.getDisplayName() != null) return true;
			return false;
		}
		try {
			// Loading refreshes the partner in place. PartnerNotFoundException means the partner
			// does not exist; any other TpdException goes to the caller.
			partner.loadPartnerInfo();
			// Partner existed, it was loaded into cache
			return true;
		} catch (PartnerNotFoundException ex) {
			trace.debugT("containsPartner",ex);
			// Don't throw the exception, just return false
			return false;
		}
	}


	public TradingPartnerInterface getPartner(PartnerID partnerID) {
		R3Partner partner = directory.getPartner(partnerID);
		return partner;
	}

	public String getPartnerName(PartnerID tradingPartnerID) throws TpdException{
		return getPartner(tradingPartnerID).getDisplayName();
	}


	public PartnerID createPartnerID(String tradingPartnerID) {
		return new BupaID(tradingPartnerID);
	}


	//------------------------- unsupported methods --------------------------

	/**
	 * {@inheritDoc} 
	 **/
	public Enumeration getPartnersByAddress(String street, String city, String state, String country, String postalCode, String emailID)
	{
		throw new UnsupportedOperationException("Method getPartnersByAddress() not implemented.");
	}


	/**
	 * {@inheritDoc} 
	 **/
	public List getAllBuyers(TradingPartnerInterface originatingTradingPartner) throws TpdException{
		throw new UnsupportedOperationException("Method getAllBuyers() not implemented.");
	}

	/**
	 * {@inheritDoc} 
	 **/
	public List findTradingPartners(TradingPartnerInterface direction) throws TpdException {
		throw new UnsupportedOperationException("Method findTradingPartners() not implemented.");
	}
		
	/**
	 * {@inheritDoc} 
	 **/
	public Map getSystemIDMap(PartnerID aPartnerID) throws TpdException {
		throw new UnsupportedOperationException("Not implemented in this version!");
	}


	/**
	 * Creates a partner based on the partner id passed. This function does not hit 
	 * the backend R3 system with a read before the partner is returned. This call is made
     * to make sure a non empty partnerID get's passed to the local system
     **/
	public PartnerID getLocalID(PartnerID aPartnerID, String aSytemID) throws TpdException
	{
        // Only the partner's id is read, so no backend call is needed.
        return PartnerID.instantiatePartnerID(getPartner(aPartnerID).getId());
	} 

	/**
	 * Returns all partners.
	 * @return Iterator over PartnerResultSet of TradingPartnerInterface, which in
	 * this case is ALL the partners in the directory.
	 **/
	public PartnerResultSet getPartnerResultSet() throws TpdException {
		return getPartners(null,0);
	}


	/**
	 * Returns partners maching the search key
	 * @return Iterator over results
	 **/
	public PartnerResultSet getPartnerResultSet(String searchKey) throws TpdException {
		return getPartners(searchKey,0);
	}
}
