/*
 * Runs supplier self-registration calls through UmSyncR3 on the adapter set by
 * ume.admin.selfreg_sus.adapterid, default "SUS", read once in the constructor.
 * susRegistrationCheck returns the business partner id, and susRegistrationDelete deletes a user.
 * Both read a result map where EV_RETURNCODE 0 means success. Otherwise they build a message from
 * the first entry of each error list and throw UMException.
 */
package com.sap.security.core.persistence.datasource.imp.r3;

import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.replication.imp.adapters.r3.UmSyncR3;
import com.sap.security.core.util.IUMTrace;

import java.util.Map;
import java.util.Vector;

/** supplier Self Registration */

public class UmSusRegistration {

    public final static String VERSIONSTRING =
        "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/r3/UmSusRegistration.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

	private final static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);


    public final static String SELFREG_SUS_ADAPTERID = "ume.admin.selfreg_sus.adapterid";
    public final static String SELFREG_SUS_SYSID_DEFAULT = "SUS";	
    
    
    /**
     * Keys of the result map from UmSyncR3; the four error keys hold Vectors read in parallel.
     */
    private final static String EV_BPARTNER       = "EV_BPARTNER";
 	private final static String EV_RETURNCODE     = "EV_RETURNCODE";
 	private final static String ERROR_TYPE    = "ERROR_TYPE";
 	private final static String ERROR_ID      = "ERROR_ID";
 	private final static String ERROR_NUMBER  = "ERROR_NUMBER";
 	private final static String ERROR_MSG  = "ERROR_MSG";
 	
 	
 	
 	private String r3_id=null;

    public UmSusRegistration() {
        IUMParameters mySAPProperties = UMFactory.getProperties();
        r3_id = mySAPProperties.get(SELFREG_SUS_ADAPTERID,SELFREG_SUS_SYSID_DEFAULT);
        trace.debugT("UmSusRegistration","adapterid="+r3_id);
    }
    

	/**
	 * Supplier self registration check.
	 * @return String BP-id
	 * @throws UMException 
	 */
    
    public String susRegistrationCheck(String regid) throws UMException
    {
    	final String methodname = "susRegistrationCheck";
    	trace.entering(methodname, new String[] {regid });

        // A new UmSyncR3 is created for each call.
        UmSyncR3 syncR3 = new UmSyncR3(r3_id);
        Map info = syncR3.crm_sup_register_check( regid);

        // retrieve data from the map
 		if( info == null || info.isEmpty() ) {
 			// A null or empty result is reported before any key is read.
 			throw new UMException("Unknow error: no data returned...check trace file");
 		}
 		String bpartner = (String) info.get(EV_BPARTNER);

        Integer rc = (Integer) info.get(EV_RETURNCODE);
        
		// On return code 0 the partner id is returned as found in the map.
		if ( rc.intValue() == 0 ) {
		 	trace.exiting(methodname, new Object[] {bpartner});
	    	return bpartner;
		}
		
		// error occurred
 		Vector vErrorType = (Vector) info.get(ERROR_TYPE);
 		Vector vErrorId= (Vector) info.get(ERROR_ID);
 		Vector vErrorNum = (Vector) info.get(ERROR_NUMBER);
 		Vector vErrorMsg = (Vector) info.get(ERROR_MSG);
		// Example: code 4 with lists ["E"], ["XY"], ["001"], ["text"] gives "RC=4 type=E id=XY
		// num=001 msg=text". Only the first entry is used, and only the message list is tested for
		// emptiness.
		StringBuffer errmsg = new StringBuffer(100);
		errmsg.append("RC=").append(rc.intValue());
		if( !vErrorMsg.isEmpty()) {
			errmsg.append(" type=").append((String)vErrorType.get(0));
			errmsg.append(" id=").append((String)vErrorId.get(0));
			errmsg.append(" num=").append((String)vErrorNum.get(0));
			errmsg.append(" msg=").append((String)vErrorMsg.get(0));
		}
		
        trace.debugT(methodname, "Error: ", new String[] {errmsg.toString()});
		trace.exiting(methodname);
		// The exiting trace is written before the throw.
		throw new UMException(errmsg.toString());	
		
	}



	/**
	 * Supplier self registration delete.
	 * @throws UMException 
	 */
    
    public void susRegistrationDelete(String uid) throws UMException
    {
    	final String methodname = "susRegistrationDelete";
        UmSyncR3 syncR3 = new UmSyncR3(r3_id);
        trace.debugT(methodname,"uid="+uid);

        Map info = syncR3.crm_mom_user_delete( uid);
        
 		// retrieve data from the map
 		
        Integer rc = (Integer) info.get(EV_RETURNCODE);
        
		// Unlike the check, a missing return code here goes to the error path.
		if ( rc != null && rc.intValue() == 0 ) {
		 	trace.exiting(methodname);
	    	return;
		}
    
		// error occurred
 		Vector vErrorType = (Vector) info.get(ERROR_TYPE);
 		Vector vErrorId= (Vector) info.get(ERROR_ID);
 		Vector vErrorNum = (Vector) info.get(ERROR_NUMBER);
 		Vector vErrorMsg = (Vector) info.get(ERROR_MSG);
		StringBuffer errmsg = new StringBuffer(100);
		// Appends the Integer itself, so a missing code shows as "RC=null".
		errmsg.append("RC=").append(rc);
		if( !vErrorMsg.isEmpty()) {
			errmsg.append(" type=").append((String)vErrorType.get(0));
			errmsg.append(" id=").append((String)vErrorId.get(0));
			errmsg.append(" num=").append((String)vErrorNum.get(0));
			errmsg.append(" msg=").append((String)vErrorMsg.get(0));
		}
		
        trace.debugT(methodname, "Error: ", new String[] {errmsg.toString()});
		trace.exiting(methodname);
		// Every non-success result ends in UMException; there is no other return value.
		throw new UMException(errmsg.toString());	
		
		
    }
}
