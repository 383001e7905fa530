/*
 * Static helpers for the R/3 adapter. getR3Factory returns the user factory registered under
 * "SAPAG_UM_" plus the adapter id, or builds a new one from that adapter's UmR3Properties if none
 * is registered. isMaster compares a system name with the adapter named in the UM_MASTER_STORAGE
 * property. Failures in getR3Factory are rethrown as UMRuntimeException.
 */
package com.sap.security.core.persistence.datasource.imp.r3;

import com.sap.security.Security;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.replication.imp.adapters.r3.UmR3Properties;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.usermanagement.UMRuntimeException;
import com.sap.security.util.SAPBasis;

import java.util.Properties;

public class R3ConnectionSAP {
	
	public static final String VERSIONSTRING =
			"$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/r3/R3ConnectionSAP.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
	
	private static final IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);
	private static final IUMParameters mySAPProperties = UMFactory.getProperties();
	
	/**
	 * Same text as the prefix that getR3Factory puts before the adapter id.
	 */
	public static final String securityKey = "SAPAG_UM";

	
	
	public static UmR3UserFactory getR3Factory (String r3name) {
	
		final String methodname = "getR3Factory";
		trace.entering(methodname, new Object[] {r3name});

			
		if( r3name == null ) {
			trace.debugT(methodname, "AdapterID not provided");
			trace.exiting(methodname);
			return null;	
		}
		
		String key = "SAPAG_UM_" + r3name;

		UmR3UserFactory m_factory = null;
		try {
			// A null result means no factory is registered under this key yet.
			m_factory = (UmR3UserFactory) (Object) Security.getUserFactory(key);
			if( m_factory == null) {
				Properties pOptions = new Properties();
				UmR3Properties r3Prop =  new UmR3Properties(r3name);
				
				// The password is set before getSAPProperties is read for SAPBasis.
				r3Prop.setPassword(r3Prop.getPasswd());
				SAPBasis sapBasis = new SAPBasis( r3Prop.getSAPProperties() );
				
				trace.debugT(methodname,"Get R3UserFactory");					
				
				m_factory =  new UmR3UserFactory( sapBasis, pOptions, key );
				trace.debugT(methodname,"R3UserFactory initialized: " + key );					
			}
			else {
				trace.debugT(methodname,"Use existing R3UserFactory: " + key );					
			}

		}
		catch( Exception e ) {
			// Any failure, checked or not, reaches callers as an unchecked exception; the exiting
			// trace is skipped.
			UMRuntimeException se = new UMRuntimeException(e, e.getMessage());
			throw se;	
		}

		trace.exiting(methodname);
		return m_factory;

	}		
	
	
	/**
	*  check whether this system is the master storage
	*  @param r3Name - the name of the system
	*  @return true if it is
	*/
	public static boolean isMaster(String r3Name) {

		boolean isMasterStorage  = false;
		String umMaster = mySAPProperties.get("UM_MASTER_STORAGE");
		if ( umMaster == null )
			return isMasterStorage;
		// Example: "adapterid = sys1" becomes "ADAPTERID = SYS1"; the keyword is at 0, "=" at 10,
		// and the trimmed rest "SYS1" matches r3Name "sys1" ignoring case. ADAPTERID is searched
		// before SYSID.
		umMaster = umMaster.toUpperCase();
		int i = umMaster.indexOf("ADAPTERID");
		
		if ( i < 0 ) 
			i = umMaster.indexOf("SYSID");
		
		// Uses >= 0, so a value that begins with the keyword, e.g. "ADAPTERID=SYS1", is
		// also accepted.
		if ( i >= 0 ) {
			// If no "=" follows the keyword, i becomes -1 and the whole uppercased value is
			// compared with r3Name.
			i = umMaster.indexOf("=", i);
			String sysName = umMaster.substring(i+1).trim();

			if ( r3Name.equalsIgnoreCase(sysName)) 
				isMasterStorage = true;
		}

		
		return isMasterStorage;
	}
	
	
	
	

}
