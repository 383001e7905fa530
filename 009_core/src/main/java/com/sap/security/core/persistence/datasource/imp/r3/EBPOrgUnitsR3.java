/*
 * Searches a remote SAP system for organizational units and checks whether a unit is assigned to a
 * company, using remote function calls through JCo. searchOrgUnits runs Bbp_Org_Search, which
 * opens a client with getClient, calls BBP_ORG_SEARCH and returns an id-to-name map. That map is
 * kept in mOrgs, so getOrgUnitName and getOrgUnits need searchOrgUnits to run first; before that
 * mOrgs is null. orgUnitValid runs Bbp_Om_Company_Check_Assignment in the same way. Errors are
 * logged rather than thrown and come back as an empty map or false.
 */
package com.sap.security.core.persistence.datasource.imp.r3;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.replication.imp.adapters.r3.UmR3Connect;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.usermanagement.UMException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EBPOrgUnitsR3 {
	public static final String VERSIONSTRING =
		"$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/r3/EBPOrgUnitsR3.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
	private static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);
	public final static String UM_ORGUNIT_ADAPTERID = "ume.r3.orgunit.adapterid";	

	// instance variables
	private String r3_id = null;
	/**
	 * Id-to-name results of the latest searchOrgUnits call; each search replaces the map.
	 */
	private Map mOrgs = null;
	/**
	 * Ids of the latest successful search, in the map's key order.
	 */
	private String[] orgids = null;
	/**
	 * Set by getClient on each connection and read right after by the calling function method, so
	 * it always belongs to the client just opened.
	 */
	private IRepository repository = null;

	// constructor 
	public EBPOrgUnitsR3( String r3id) {
		r3_id = r3id;
	}

	/**
	 * Takes the adapter id from the ume.r3.orgunit.adapterid property; if that gives null,
	 * searches return 0 and checks return false without connecting.
	 */
	public EBPOrgUnitsR3() {
		// default 
		this(UMFactory.getProperties().get(UM_ORGUNIT_ADAPTERID));
	}

	// get  organization unit name
	public String getOrgUnitName( String id ) {
		return (String) mOrgs.get(id);
	}


	// do the search 
	// return the number of OrgUnit ids 
	public int searchOrgUnits( String name, String companyId, int max_row) {

		final String methodname ="searchOrgUnits"; 
		trace.entering(methodname);

		// Reset before the try so that a missing adapter id or a failure returns 0, not the size
		// of the previous search.
		mOrgs = new HashMap();
		try {
			if ( r3_id == null ) {
				trace.debugT(methodname, "*** Error: R3 id has not been set..search aborted ***");
			}
			else {
				trace.infoT(methodname, "Search key=" + name + "   companyId=" +companyId);
				mOrgs = Bbp_Org_Search(name, companyId, max_row);
				Set keyOrgIds = mOrgs.keySet();
				// For an empty key set, toArray reuses this one-element array and sets its slot to
				// null; otherwise it allocates an array sized to the key count.
				String[] a = {""};
				orgids = (String[] ) keyOrgIds.toArray(a);				
			}
		} 
		catch( Exception ex ) {
			// just log the error
			trace.errorT(methodname,ex.getMessage(), ex);
		}

		trace.exiting(methodname);

		// Counts distinct ids, so repeated OBJID rows count once.
		return mOrgs.size();
	}

	// check whether the orgUnit is assigned to the company
	public boolean orgUnitValid( String companyId, String orgUnitId) {

		final String methodname = "orgUnitValid";
		trace.entering(methodname, new Object[]{ companyId, orgUnitId });

		boolean valid = false;

		if ( r3_id == null ) {
			trace.debugT(methodname,"*** Error: R3 id has not been set..search aborted ***");
		}
		else {
			trace.debugT(methodname, "companyId="+companyId+"\torgUnitId="+orgUnitId );

			valid = Bbp_Om_Company_Check_Assignment(companyId, orgUnitId);
			trace.debugT(methodname, "orgUnit valid=" + valid);
		}

		trace.exiting(methodname);
		return valid;

	}


	// get  all organization Units <id, name>
	public Map getOrgUnits() {
		return mOrgs;
	}


	/**
	 * check whether orgunit is assign to this company
	 */

	private boolean Bbp_Om_Company_Check_Assignment( String companyId, String orgunitId) {
		final String methodname = "Bbp_Om_Company_Check_Assignment";
		trace.entering(methodname, new Object[]{companyId, orgunitId});

		final String RFCName = "BBP_OM_COMPANY_CHECK_ASSIGNMNT";
		boolean valid = false;
		JCO.Client client = null;
		try {
			client = getClient();
			// getClient has already logged the failure; no function is called and the result is
			// false.
			if( null == client ) {
				return false;
			}

			IFunctionTemplate ftemplate = repository.getFunctionTemplate(RFCName);
			JCO.Function function = new JCO.Function(ftemplate);

			// import parms
			JCO.ParameterList parm = function.getImportParameterList(); 
			// Both import structures get OTYPE "O", with the company id in the first and the unit
			// id in the second.
			JCO.Structure struct1 = parm.getStructure("IV_OBJECT_1");	
			JCO.Structure struct2 = parm.getStructure("IV_OBJECT_2");				
			struct1.setValue( "O", "OTYPE");
			struct1.setValue( companyId, "OBJID");
			struct2.setValue( "O", "OTYPE");
			struct2.setValue( orgunitId, "OBJID");

			// call RFC
			trace.debugT(methodname, "companyId=" +companyId+"\torgUnitId="+orgunitId);
			client.execute(function);

			// export parms
			JCO.ParameterList parmList  = function.getExportParameterList();
			String companyEqual = parmList.getString("COMPANY_EQUAL");
			trace.debugT(methodname,"COMPANY_EQUAL="+companyEqual);
			// Only an exact "X" counts as assigned; any other value gives false, and a null value
			// throws inside the try, is logged and also gives false.
			if ( companyEqual.equals("X"))
				valid = true;
		} 
		catch (Exception e) {
			trace.errorT(methodname, e.getMessage(), new Object[]{e});
		} finally {
			// Releases the connection on success and on failure; after the early return the client
			// is null, so there is nothing to release.
			if (client != null)
				UmR3Connect.disconnectR3(r3_id, client);			
		}

		trace.exiting(methodname);
		return valid;

	}
    
    
	/**
	 * Each filter is optional: a null name or company id, or max_row 0, leaves that import field
	 * unset. Example: ("A*", null, 50) sets only SEARK and MAX_NUM.
	 */
	private Map Bbp_Org_Search( String searchName, String companyId, int max_row ) throws Exception, UMException {

		final String methodname = "Bbp_Org_Search";
		trace.entering(methodname, new Object[]{searchName});

		final String RFCName = "BBP_ORG_SEARCH";
		Map mOrgunits = new HashMap();
		JCO.Client client = null;
		try {
			client = getClient();
			if( null == client ) {
				return mOrgunits;
			}

			
			IFunctionTemplate ftemplate = repository.getFunctionTemplate(RFCName);
			JCO.Function function = new JCO.Function(ftemplate);

			// import parms
			if ( searchName != null )
				function.getImportParameterList().setValue( searchName, "SEARK");
			if ( companyId != null )
				function.getImportParameterList().setValue( companyId, "COMPANY_ID");
			if ( max_row != 0 )
				function.getImportParameterList().setValue( max_row, "MAX_NUM");


			client.execute(function);

			// table parms
			JCO.ParameterList tableParams = function.getTableParameterList();
			JCO.Table tSelObjects = tableParams.getTable("SEL_OBJECTS");
			String objId;
			String sText;
			for (int i = 0; i < tSelObjects.getNumRows(); i++) {
				tSelObjects.setRow(i);
				objId = tSelObjects.getString("OBJID");
				sText = tSelObjects.getString("STEXT");
				// HashMap put keeps the last STEXT when an OBJID repeats.
				mOrgunits.put(objId,sText);
			}

			// Logs the table's row count, which can exceed the map size when ids repeat.
			trace.debugT(methodname,"Number OrgId retrieved="+tSelObjects.getNumRows() );

		} 
		catch (Exception e) {
			trace.errorT(methodname, e.getMessage(), new Object[]{e});
		} finally {
			if (client != null)
				UmR3Connect.disconnectR3(r3_id, client);			
		}

		trace.exiting(methodname);
		return mOrgunits;

	}

	// create client
	private JCO.Client getClient() {
		// Opens a connection for r3_id and builds a repository over it. On failure it disconnects
		// any opened client and returns null. A returned client must be disconnected by the
		// caller.
		JCO.Client client = null;
		try {
			client = UmR3Connect.connectR3(r3_id);
			repository = new JCO.Repository("R3Repository", client);
		} catch (Exception ex) {
			trace.errorT("getClient","R/3 Create repository failed", ex );
			if (client != null)
				UmR3Connect.disconnectR3(r3_id, client);			
			return null;
		}
		return client;
	}


}
