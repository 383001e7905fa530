/*
 * Directory that fetches the whole supplier list with one remote function, instead of the three
 * bidder, vendor and buyer calls of its superclass. It filters that list locally by name prefix.
 * The inherited getPartners first clears an expired cache and uppercases the key, then calls this
 * loadPartners. loadPartners resets the loaded partners and hands the returned table to
 * storePartners. storePartners keeps the matching rows, stores them through setPartner, and tags
 * each with role "BBP000". getPartner puts this package's R3Partner type into the cache, so later
 * loads use its synchronized loadPartnerInfo.
 */
package com.ixnolor.tpd.master.sus;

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
import com.ixnolor.tpd.master.r3partner.R3Address;
import com.ixnolor.tpd.util.TpdException;

/**
 * Extends the R3Partner directory interface. 
 **/

public class R3PartnerDirectory extends com.ixnolor.tpd.master.r3partner.R3PartnerDirectory {

    public static final String VERSIONSTRING = ( "$Id: //ixnolor/UserManagement/30_SP_COR/src/_bd_tpd/java/com/ixnolor/tpd/master/sus/R3PartnerDirectory.java#5 $"
        + " from $DateTime: 2003/24/03 06:50:00 $ ($Change: 119960 $)" );

    private static final IUMTrace trace = InternalUMFactory.getTrace( VERSIONSTRING );

    public static final String TPD_R3_ADAPTERID = "ume.r3.connection.tpd.adapterid";
    public static final String TPD_R3_SYSID = "ume.r3.connection.tpd.systemid";
    public static final String TPD_R3_SYSID_DEFAULT = "001";

    public static final IUMParameters mySAPProperties = UMFactory.getProperties();

    /**
     * The adapter-id property wins. If it is missing, the system-id property is used, and after
     * that "001". The value is read once, when the class is loaded.
     */
    public static final String SYSTEM = mySAPProperties.get(TPD_R3_ADAPTERID,mySAPProperties.get(TPD_R3_SYSID,TPD_R3_SYSID_DEFAULT));

    /**
     * No import parameters are set on this function, so the full list comes back and matching
     * happens in storePartners.
     */
    public final static String rfcFunction = "BBP_SUS_BP_SUPPL_GETLIST_API";

    /**
     * Store the given partner in these partners.
     **/
    protected void storePartner(R3Partner partner) { super.storePartner(partner); }

    /**
     * The cache directory only lets this flag go from true to false; only clearPartners sets it
     * back to true.
     */
    protected void setComplete(boolean complete) { super.setComplete(complete); }


    /**
     * Looks up the function template by name in the repository and builds a new function instance
     * from it. R3Partner.loadPartnerInfo uses it too.
     */
    static protected JCO.Function getJcoFunction ( IRepository repository, 
                                                       String function ) throws JCO.Exception
    {
        IFunctionTemplate ftemplate = repository.getFunctionTemplate(function);

        JCO.Function jcoFunction = ftemplate.getFunction();
        return jcoFunction;
    }


    /**
     * Returns the partner for the partner id. Partner may or may not exist.
     **/
    public TradingPartnerInterface getPartner(PartnerID partnerID) {
        // An unknown ID gets a placeholder with no display name and role "BBP000", and that
        // placeholder is cached. Every lookup, even for an ID that does not exist, therefore
        // leaves an entry in the cache.
        if(!super.containsPartnerID(partnerID)) {
            R3Partner partner = new R3Partner((BupaID)partnerID,null);
            partner.addRoleID("BBP000");
            super.cachePartner(partner);
            return partner;
        }
        return super.getPartner(partnerID);
    }


    /**
     * Return the list of vendors maching the search key.
     * @param searchKey to use - leading alpha characters in the user name
     * @param maxPartners The maximum number of partners to get - using for paging.
     **/
    protected void loadPartners(String searchKey, int maxPartners) throws TpdException {
        trace.entering("loadPartners(" + searchKey +", " + maxPartners +")");
        // This resets the loaded partners and the completeness flag, so results don't pile up
        // across searches. The shared cache of partners is left untouched.
        super.clearPartners();

        JCO.Client r3Client = null;
			  
        try {
            r3Client = UmR3Connect.connectR3(SYSTEM);
            IRepository repository = JCO.createRepository("R3PartnerDirectory", r3Client);
            JCO.Function function = getJcoFunction(repository, rfcFunction );

            trace.debugT("loadPartners",new StringBuffer("executing ").append(rfcFunction).toString());
            r3Client.execute(function);

            // Each row of this table supplies the NAME1 and BP columns that storePartners reads.
            JCO.Table vendorTab = ((JCO.Record)function.getTableParameterList()).getTable("ET_BP_DATA");
            storePartners(vendorTab,searchKey);
            super.setComplete(true);
        } catch (Exception ex) {
            // Any exception, including a failed connect, is wrapped as TpdException after the
            // finally block has disconnected.
            trace.errorT("Error invoking R3 function: ",ex);
            throw new TpdException("Error invoking R3 function: " +ex.getMessage());
        } finally {
            if (r3Client != null){
                UmR3Connect.disconnectR3 (SYSTEM, r3Client);
            }
        }          
    }


    /**
     * The partner and its address both take the row's name. storePartner merges role IDs from an
     * earlier entry with the same ID. The partner reaches the shared cache only when getPartners
     * copies the loaded partners over.
     */
    private R3Partner setPartner(String id,String name) {
        R3Partner partner = new R3Partner((BupaID)createPartnerID(id),name);

        R3Address address = new R3Address();
        address.setName(name);
        address.setDisplayName(name);
        partner.setAddress(address);
        super.storePartner(partner);
        // Marking the partner fresh lets containsPartner answer from its display name without
        // another remote call.
        partner.resetExpiration();
        return partner;
    }
	

    /**
     * Store the given partners in these partners.
     **/
    protected void storePartners(JCO.Table partners,String searchKey) throws TpdException {
        // A trailing "*" is dropped and "*" alone means match all. For example, "ab*" becomes
        // "AB", which matches NAME1 "Abc Ltd".
        if(searchKey != null) {
            if (searchKey.endsWith("*")) {
                int i = searchKey.length();
                searchKey = (i == 1 ? null : searchKey.substring(0,i-1));
            }
            if(searchKey != null) searchKey = searchKey.toUpperCase();
        } 
        // A do-while reads the current row before calling nextRow(), so an empty table is
        // skipped here.
        if (partners.getNumRows() == 0) return;
        do {

            // Is it a true match?
            String name1 = ((JCO.Record)partners).getString("NAME1");
            // Matching is a case-insensitive prefix test on NAME1 only.
            if (searchKey == null || 
                    name1.toUpperCase().startsWith(searchKey)) {
                String partnerID =((JCO.Record) partners).getString("BP");
                R3Partner partner = setPartner(partnerID,name1);
                // The role is added after storing, which works because the stored map holds this
                // same partner object.
                partner.addRoleID("BBP000");
            }

        } while (partners.nextRow());
    }

}
