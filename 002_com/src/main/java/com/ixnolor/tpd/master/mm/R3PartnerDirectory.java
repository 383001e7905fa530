/*
 * Loads the trading partner directory from the backend over RFC. loadPartners clears the cache,
 * fetches the full company code list, runs a vendor search filtered on vendor name, and then
 * storePartners turns each matching row into an R3Partner with a name-only address. Configuration
 * values are read once from the UM properties into static fields when the class loads, and
 * useVendorBAPI chooses between the vendor and creditor functions. On a cache miss, getPartner
 * returns a placeholder vendor partner instead of querying the backend.
 */
package com.ixnolor.tpd.master.mm;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.replication.imp.adapters.r3.UmR3Connect;
import com.sap.security.core.util.IUMTrace;
import com.ixnolor.tpd.master.PartnerID;
import com.ixnolor.tpd.master.TradingPartnerInterface;
import com.ixnolor.tpd.master.r3partner.BupaID;
import com.ixnolor.tpd.util.TpdException;

/**
 *
 * "Fill" a PartnerDirectory by calling R3
 *
 */

public class R3PartnerDirectory extends com.ixnolor.tpd.master.r3partner.R3PartnerDirectory {
	
    public static final String VERSIONSTRING = "$Id: //ixnolor/UserManagement/30_SP_COR/src/_bd_tpd/java/com/ixnolor/tpd/master/mm/R3PartnerDirectory.java#5 $ from $DateTime: 2003/24/03 06:50:00 $ ($Change: 119960 $)";
    private static final IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);
    
    public static final IUMParameters
    	mySAPProperties = UMFactory.getProperties();
    /**
     * TPD_ADAPTERID is used first, then TPD_SYSID, then "001". The same value names the connection
     * that is both opened and closed.
     */
    public static final String
    	SYSTEM = mySAPProperties.get("TPD_ADAPTERID", mySAPProperties.get("TPD_SYSID", "001"));
    public static final String 
    	VENDOR = "VENDOR"; 
    /**
     * Defaults to VENDOR, so the vendor functions are used when TPD_CALL is not set.
     */
    public static final String 
    	TPD_VERSION = mySAPProperties.get("TPD_CALL", VENDOR); 
    /**
     * This must stay below TPD_VERSION, because useVendorBAPI reads it during static
     * initialization; placed earlier it would see null and pick the creditor search.
     */
    public static final String
    	rfcFunction = useVendorBAPI() ? "BAPI_VENDOR_FIND" : "BAPI_CREDITOR_FIND";

    protected void storePartner(R3Partner toStore) {
        super.storePartner(toStore);
    }

    protected void setComplete(boolean complete) {
        super.setComplete(complete);
    }
    
    /**
     * The comparison ignores case, so "vendor" also selects the vendor functions; any other value
     * selects the creditor ones.
     */
    protected static boolean useVendorBAPI() {
    	return VENDOR.equalsIgnoreCase (TPD_VERSION);
    }
    
    protected static JCO.Function getJcoFunction(IRepository repository, String functionName) throws JCO.Exception 
    {
        IFunctionTemplate ft =  repository.getFunctionTemplate(functionName);
        return ft.getFunction();
    }
    
    /**
     * On a cache miss this builds a vendor partner with no name and role BBP000, caches it and
     * returns it without loading details. The cast assumes the ID is a BupaID.
     */
    public TradingPartnerInterface getPartner( PartnerID partnerID) {
    	if (!super.containsPartnerID(partnerID))
    	{
        	R3Partner partner = new R3Partner( (BupaID)partnerID, null );
        	partner.setVendor(true);
    		partner.addRoleID("BBP000");
    		super.cachePartner(partner);
    		return partner;
    	}
     	return super.getPartner(partnerID);
    }
    
    /**
     * Load and add partners to the local cache from the backend system.
     */
    protected void loadPartners(String filter, int limit) throws TpdException {
        trace.entering("loadPartners(" + filter + ", " + limit + ")");

        // remove all entrys from the cache
        super.clearPartners();

        String companyFunctionName = "BAPI_COMPANYCODE_GETLIST";
  		JCO.Client client = null;
    	try {
            // establish the rfc and get a client
            client = UmR3Connect.connectR3(SYSTEM);
            IRepository repository =
                JCO.createRepository("R3PartnerDirectory", client);
	  // get list of companycodes
            JCO.Function companyFunction = R3PartnerDirectory
            		.getJcoFunction(repository, companyFunctionName);
    			
            // call r3 routine
            trace.debugT("loadPartners", "executing " + companyFunctionName);
            // The company code list is fetched unfiltered; name filtering for companies happens
            // later in storePartners.
            client.execute(companyFunction);

            // get exporting parameter tables
            JCO.Table companyCodeTab = companyFunction.getTableParameterList()
            		.getTable("COMPANYCODE_LIST");

	  // get list of vendors
            JCO.Function  vendorFunction = R3PartnerDirectory
            		.getJcoFunction(repository, rfcFunction);
	
            // fill the parameters
            JCO.ParameterList importParameterList = vendorFunction.getImportParameterList();
            String exceptPlVendors = "X";
            importParameterList.setValue(exceptPlVendors,"PL_HOLD");

            JCO.Table selTab = vendorFunction.getTableParameterList()
            	.getTable("SELOPT_TAB");
			
            // A single selection row restricts the search to field NAME1 of table LFA1; a null
            // filter becomes "*" so every name matches.
            selTab.appendRow();
            selTab.setValue("LFA1",  "TABNAME");
	    selTab.setValue("NAME1", "FIELDNAME");
            selTab.setValue(filter == null ? "*" : filter, "FIELDVALUE");
        
            // call r3 routine
            trace.debugT("loadPartners", "executing " + rfcFunction);
            client.execute(vendorFunction);

            // get exporting parameter tables
            JCO.Table vendorTab = vendorFunction.getTableParameterList()
            	.getTable("RESULT_TAB");

	  // store
	  storePartners(companyCodeTab, vendorTab, filter);

          // Reached only after both calls and storing succeed. Any exception is wrapped in a
          // TpdException, and the finally block disconnects the client either way.
          super.setComplete(true);        
        } catch (Exception t) {
            trace.errorT("Error invoking R3 function: ", t);
            throw new TpdException("Error invoking R3 function: " + t.getMessage());
        }
        finally {
            // don't forget to disconnect
            if (client != null) {
                UmR3Connect.disconnectR3(SYSTEM, client);
            }
        };
    }


    /**
     * Stores the partner and resets its expiration, then returns it so the caller can add vendor
     * role and flag.
     */
    private R3Partner setPartner(String pid, String name) {
        R3Partner partner = new R3Partner((BupaID)createPartnerID(pid), name);
        R3Address a = new R3Address();
        a.setName(name);
	  a.setDisplayName(name);
        partner.setAddress(a);
        super.storePartner(partner);
        partner.resetExpiration();
	  return partner;
    }

    // admit company code and vendors
    private void storePartners(JCO.Table companies, JCO.Table vendors, String filter)
    	throws TpdException {

	  // Normalizes the filter for a prefix match: a trailing "*" is stripped, "*" alone becomes
	  // null (match all), and the rest is uppercased. For example, "abc*" becomes "ABC", which
	  // matches "Abc Corp".
	  if (filter != null) {
		  if (filter.endsWith("*")) {
			int i = filter.length();
			filter = (i != 1)? filter.substring(0, i - 1) : null;
		  }
		  if (filter != null) filter = filter.toUpperCase();
	  }

	  // Company names are matched case-insensitively against the prefix, and COMP_CODE becomes the
	  // partner ID.
	  for (int i = 0; i < companies.getNumRows(); ++i) {
		   companies.setRow(i);
		   String name = companies.getString("COMP_NAME");
		   if (filter == null || name.toUpperCase().startsWith(filter)) {
		  	String pid = companies.getString("COMP_CODE"); 
			setPartner(pid, name);
		   }
	  }

        // Vendor rows are not filtered again here, since the backend search already applied the
        // filter. Each vendor is stored first, then given role BBP000 and the vendor flag.
        for (int i = 0; i < vendors.getNumRows(); ++i) {
          vendors.setRow(i);
          String name = vendors.getString("FIELDVALUE");
          String pid = vendors.getString("VENDOR_NO"); 
          R3Partner partner = setPartner(pid, name);
          partner.addRoleID("BBP000");
          partner.setVendor(true);
        }
    }
}
