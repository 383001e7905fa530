package com.ixnolor.tpd.master.mm;

import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.replication.imp.adapters.r3.UmR3Connect;
import com.sap.security.core.util.IUMTrace;
import com.ixnolor.tpd.master.r3partner.BupaID;
import com.ixnolor.tpd.master.r3partner.PartnerNotFoundException;
import com.ixnolor.tpd.util.TpdException;

/**
 * Data Bean representing Trading Partner
 */
public class R3Partner extends com.ixnolor.tpd.master.r3partner.R3Partner {
	
    public static final String VERSIONSTRING = "$Id: //ixnolor/UserManagement/30_SP_COR/src/_bd_tpd/java/com/ixnolor/tpd/master/mm/R3Partner.java#4 $ from $DateTime: 2003/24/03 06:50:00 $ ($Change: 119960 $)";
    private static final IUMTrace trace  = InternalUMFactory.getTrace(VERSIONSTRING);

    private boolean _isVendor;

    /**
     * Create new TradingPartner with the given name and ID
     * @param partnerID
     * @param name
     */
    public R3Partner(BupaID partnerID, String name) {
        super(partnerID, name);
        setVendor(false);
    }


    /**
     * Set the partner's display name for the UI
     * @param displayName the new display name for the UI 
     */
    protected synchronized void setDisplayName(String displayName) {
        super.setDisplayName(displayName);
    }

    /**
     * Add a role ID to the partner's list of role ID's
     * @param roleId
     */
    protected synchronized void addRoleID(String roleId) {
        super.addRoleID(roleId);
    }

    /**
     * Add a list of role ID's to this partner's list of role ID's
     * @param p the partner whose role ID's to add to this partner's
     * list of role ID's
     */
    protected synchronized void addRoleIDsFrom(R3Partner p) {
        super.addRoleIDsFrom(p);
    }

    protected synchronized void removeRoleID(String roleId) {
        super.removeRoleID(roleId);
    }


    protected synchronized void clearRoleIDs() {
        super.clearRoleIDs();
    }

    protected void setVendor(boolean vend) {
        _isVendor = vend;
    }

    protected boolean isVendor() {
        return _isVendor;
    }

    /**
     * Company codes always use the company code BAPI. Vendors use the vendor or creditor BAPI,
     * depending on the TPD_CALL property.
     */
    private String getFunctionName() {
        if (!isVendor())
            return "BAPI_COMPANYCODE_GETDETAIL";
        return R3PartnerDirectory.useVendorBAPI()
        	? "BAPI_VENDOR_GETDETAIL"
        	: "BAPI_CREDITOR_GETDETAIL";
    }

    /**
     * This name must match the function chosen in getFunctionName, or setValue targets a parameter
     * the function does not have.
     */
    private String getCompanyParaName() {
        if (!isVendor())
            return "COMPANYCODEID";
        return R3PartnerDirectory.useVendorBAPI()
        	? "VENDORNO"
        	: "CREDITORID";
    }

    /**
     * This follows the same three-way choice as getFunctionName, so the export structure matches
     * the function that was called.
     */
    private String getCompStructName() {
        if (!isVendor())
            return "COMPANYCODE_DETAIL";
        return R3PartnerDirectory.useVendorBAPI()
        	? "GENERALDETAIL"
        	: "CREDITOR_GENERAL_DETAIL";
    }

    /**
     * Load detailed information about this partner from the R3 system.
     * This method also sets the object's expiration date to
     * a future time. See {@link #resetExpiration()}.
     * @exception TpdException if the R3 call fails or the partner is not found.
     */
    protected synchronized void loadPartnerInfo () throws TpdException {
        trace.entering("loadPartnerInfo: " + getPartnerID());

        String functionName = getFunctionName();
        JCO.Client client = null;
        try {
	        // establish the rfc and get a client
	        client = UmR3Connect.connectR3(R3PartnerDirectory.SYSTEM);
	        IRepository repository =
	          JCO.createRepository("R3PartnerDirectory", client);
	        JCO.Function function = R3PartnerDirectory.getJcoFunction(repository, functionName);
	        
	        // fill the parameters
	        JCO.ParameterList importParameterList = function.getImportParameterList();
	        // The partner ID string goes into the one key parameter for the chosen function.
	        importParameterList.setValue(getPartnerID().toString(), getCompanyParaName());
			
	        // call r3 routine
	        trace.debugT("loadPartnerInfo", "executing " + functionName);
       	    client.execute(function);
	
            // For vendors the RETURN structure is only traced, never checked. Its code field is ID
            // for the vendor BAPI and CODE for the creditor BAPI.
            if (isVendor()) {
	            JCO.Structure errorStruc = function
	            	.getExportParameterList().getStructure("RETURN");
	           	String codeField = R3PartnerDirectory.useVendorBAPI() ? "ID" : "CODE";
	            trace.debugT("loadPartnerInfo", " Type=" + errorStruc.getString("TYPE") +
	    			" Code=" + errorStruc.getString(codeField) +
	    			" Message=" + errorStruc.getString("MESSAGE"));
            }
			
            JCO.Structure partnerStruc = function.getExportParameterList().
                getStructure(getCompStructName());
            
            // Vendor and creditor details carry NAME, while company codes carry COMP_NAME.
            String dispName =
                isVendor() 
                ? partnerStruc.getString("NAME")
                : partnerStruc.getString("COMP_NAME");
            setDisplayName(dispName);

            // The address set here is empty. None of the returned address fields are copied into
            // it.
            R3Address address =
            new R3Address();
            setAddress(address);

        } catch (Throwable t) {
            trace.errorT("Error invoking R3 function: ", t);
            throw new TpdException("Error invoking R3 function: " + t.getMessage());
        }
        finally {
            // don't forget to disconnect
            if (client != null) {
                // The client is returned in finally, so the connection is released on failure too.
                // It is null only if connectR3 itself failed.
                UmR3Connect.disconnectR3(R3PartnerDirectory.SYSTEM, client);
            }
        }

        // The expiration is reset only after a successful call, and before the not-found check. A
        // missing partner still gets a fresh expiration before the exception.
        resetExpiration();

        if (getDescription() == null) {
            trace.debugT("loadPartnerInfo", "Partner " + getPartnerID() + " not found in SUSMM");
            throw new PartnerNotFoundException(getPartnerID(),
                                               "Partner " + getPartnerID() + " not found in SUSMM");
        }
    }
    
    /**
     * Set this partner's address.
     * @param a the new address to use
     */
    protected synchronized void setAddress(R3Address a) {
        super.setAddress(a);
    }

    /**
     * Has the time to live for this partner expired. 
     */
    protected synchronized boolean isExpired() {
        return super.isExpired();
    }

    protected synchronized void resetExpiration() {
        super.resetExpiration();
    }

}
