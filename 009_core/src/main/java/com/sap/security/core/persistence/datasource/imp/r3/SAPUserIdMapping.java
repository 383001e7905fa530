/*
 * Tells whether the SAP system configured as logon master has a given application type. The
 * adapter id comes from ume.logon.r3master.adapterid, defaulting to "master", and its
 * UmR3Properties is built once. isSAPSystem compares that system's application with the argument
 * ignoring case, so "crm" matches SysType_CRM.
 */
package com.sap.security.core.persistence.datasource.imp.r3;

import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.replication.imp.adapters.r3.UmR3Properties;
import com.sap.security.core.util.IUMTrace;

public class SAPUserIdMapping {
	public final static String VERSIONSTRING =
	"$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/r3/SAPUserIdMapping.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
    private final static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);
    private final static IUMParameters mySAPProperties = UMFactory.getProperties();
	
	// sys type constants
	public final static String SysType_EBP = "EBP";
	public final static String SysType_CRM = "CRM";
	public final static String SysType_APO = "APO";
	public final static String SysType_PLM = "PLM";

	
	/**
	 * Evaluated once at class load; later property changes are not seen.
	 */
	private static final String r3_adapterid  = mySAPProperties.get("ume.logon.r3master.adapterid","master");
	private static final UmR3Properties r3Properties =  new UmR3Properties(r3_adapterid);
	
	
	/**
	 * is sap system this system of storage type?
	 *
	 * @param systype - the system type
	 * @return true or false
	 */
	public static boolean isSAPSystem(String systype) {
		
		
		String appl = r3Properties.getApplication();
		
		// With no application configured, every type gives false.
		if ( appl == null ) 
			return false;
		
		if ( appl.equalsIgnoreCase(systype) ) 
			return true;
		
		return false;
	}
}
