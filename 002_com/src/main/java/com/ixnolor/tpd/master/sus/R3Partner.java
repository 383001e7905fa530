/*
 * Partner type that loads a partner's details through one remote function call. It makes every
 * inherited mutator and the expiration check synchronized on the partner instance. loadPartnerInfo
 * connects to the system named by R3PartnerDirectory.SYSTEM and sends the partner ID with language
 * "EN". It sets the display name and an empty address from the reply, always disconnects, and then
 * marks the partner fresh. A partner whose description is still null after the load is reported
 * with PartnerNotFoundException.
 */
package com.ixnolor.tpd.master.sus;

import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.replication.imp.adapters.r3.UmR3Connect;
import com.sap.security.core.util.IUMTrace;
import com.ixnolor.tpd.master.AddressInterface;
import com.ixnolor.tpd.master.r3partner.BupaID;
import com.ixnolor.tpd.master.r3partner.PartnerNotFoundException;
import com.ixnolor.tpd.master.r3partner.R3Address;
import com.ixnolor.tpd.util.TpdException;

public class R3Partner extends com.ixnolor.tpd.master.r3partner.R3Partner {



    public static final String VERSIONSTRING = ( "$Id: //ixnolor/UserManagement/30_SP_COR/src/_bd_tpd/java/com/ixnolor/tpd/master/sus/R3Partner.java#5 $"
        + " from $DateTime: 2003/24/03 06:50:00 $ ($Change: 119960 $)" );
    
    private static final IUMTrace trace = InternalUMFactory.getTrace( VERSIONSTRING );
    

    /**
     * Creates a partner.
     * @param partnerID The partner's ID.
     * @param displayName The partner's display name. If null is provided, the partner is created
     * as a reference of the partner associated with the <code>partnerID</code>
     **/

     public R3Partner(BupaID partnerID,
                       String displayName) {
            super(partnerID,displayName);
    }


    /**
     * Each override here only delegates to the superclass while holding this instance's lock. Role
     * and name edits therefore cannot interleave with a running loadPartnerInfo on the same
     * partner.
     */
    protected synchronized void setDisplayName(String displayName) {
        super.setDisplayName(displayName);
    }
    protected synchronized void addRoleID(String roleID) {
        super.addRoleID(roleID);
    }
    protected synchronized void addRoleIDsFrom(R3Partner partner) {
        super.addRoleIDsFrom(partner);
    }
    protected synchronized void removeRoleID(String roleID) {
        super.removeRoleID(roleID);
    }
    protected synchronized void clearRoleIDs() {
        super.clearRoleIDs();
    }

    /**
     * The caller in the r3partner directory, containsPartner, catches PartnerNotFoundException and
     * returns false. Any other failure reaches it as TpdException.
     */
    protected synchronized void loadPartnerInfo() throws TpdException {
        trace.entering("loadPartnerInfo: " +getPartnerID());

        String functionName = "BBP_SUS_BP_GETDETAIL_API";

        JCO.Client r3Client = null;

        try {
            // The connection is opened inside the try, so the finally block only releases a client
            // that was actually obtained.
            r3Client = UmR3Connect.connectR3(R3PartnerDirectory.SYSTEM);
            IRepository repository = JCO.createRepository("R3PartnerDirectory", r3Client);
            JCO.Function function = R3PartnerDirectory.getJcoFunction(repository, functionName);

            ((JCO.Record)function.getImportParameterList()).setValue(getPartnerID().toString(),"IV_BP");
            ((JCO.Record)function.getImportParameterList()).setValue("EN","IV_LAISO");

            trace.debugT("loadPartnerInfo","executing " +functionName);
            r3Client.execute(function);

            // Log Return table
            JCO.Table msgTab =	((JCO.Record)function.getTableParameterList()).getTable("ET_RETURN");
            // The return messages are only traced; they do not decide success or failure.
            for (int i = 0; i < msgTab.getNumRows(); i++) {
                msgTab.setRow(i);
                trace.debugT("loadPartnerInfo","ET_MESSAGES-TYPE:" + ((JCO.Record)msgTab).getString("TYPE"));
                trace.debugT("loadPartnerInfo","ET_MESSAGES-MESSAGE:" +  ((JCO.Record)msgTab).getString("MESSAGE"));
            }


            String dispName = ((JCO.Record)function.getExportParameterList()).getString ( "EV_NAME1" );
        
            this.setDisplayName(dispName);
            // create an empty address
            AddressInterface address = new R3Address();
            this.setAddress((R3Address)address);
            
        } catch (Throwable ex) {
            // Catching Throwable turns every failure, Errors included, into a TpdException that
            // carries only the message. The full stack trace goes to the trace log.
            trace.errorT("Error invoking R3 function: ",ex);
            throw new TpdException("Error invoking R3 function: " +ex.getMessage());
        } finally {
            if (r3Client != null){
                UmR3Connect.disconnectR3 (R3PartnerDirectory.SYSTEM, r3Client);
            }
        }          

        // This is reached only when the call succeeded, so a failed load leaves the partner's
        // expiration state as it was.
        resetExpiration();
        // This check runs after the try block, so PartnerNotFoundException is not rewrapped by the
        // catch above.
        if(this.getDescription() == null) {
            trace.debugT("loadPartnerInfo", "Partner " + this.getPartnerID() + " not found in SUSMM");
            throw new PartnerNotFoundException(getPartnerID(),"Partner " + getPartnerID() + " not found in SUSMM");
        }
    }





    protected synchronized void setAddress(R3Address address) { super.setAddress(address); }

    protected synchronized boolean isExpired() { return super.isExpired(); }
    protected synchronized void resetExpiration() { super.resetExpiration(); }
}
