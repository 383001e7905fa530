/*
 * Searches users through the help-values function module. searchUsers first rejects filters that
 * use fields this module cannot search, then borrows a pooled client. It runs the module with
 * selection rows filled from the filter by the address search help and turns each returned data
 * map into an R3User, and the client always goes back to the pool. The searchAccounts method
 * always throws, because account search is not offered here.
 */
package com.sap.security.um.r3;

import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.security.usermanagement.FeatureNotAvailableException;
import com.sap.security.usermanagement.ISearchResult;
import com.sap.security.usermanagement.UserAccountSearchFilter;
import com.sap.security.usermanagement.UserSearchFilter;
import com.sap.security.util.LogUtil;
import com.sap.security.util.SAPBasis;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class implements the <code>ISearch</code> interface by using the 
 * function module BAPI_HELPVALUES_GET. However, the searchable fields of this
 * function module are rather limited.
 */
class BapiHVGetSearch implements ISearch {

	/**
	 * Resolves this class once through ownClass and classForName and keeps it for the logging
	 * location.
	 */
	private static final Location LOCATION = 
		Location.getLocation(BapiHVGetSearch.ownClass == null ? (BapiHVGetSearch.ownClass = classForName("com.sap.security.um.r3.BapiHVGetSearch")) : BapiHVGetSearch.ownClass);
	
	/**
	 * When the return record reports an error type with this code, the search counts as finding no
	 * users rather than failing.
	 */
	private static final String RC_NO_USERS_FOUND = "S&013";
	private static final String M1 = "searchUsers(UserSearchFilter)";
	private static final String M2 = "execBapiHelpValuesGet(JCO.Client,ISearchHelp,UserSearchFilter)";
	
	
	private	R3UserFactory			m_userFactory;
	private	JCO.PoolManager     	m_poolManager;
	private	String  				m_poolID;
	private	IRepository				m_repository;
	
	/**
	 * Supplies the search help name, fills the selection table from the filter and converts the
	 * result tables into one map per user.
	 */
	private final ISearchHelp 		m_userAddrSearchHelp = new UserAddrSearchHelp();
	private LogUtil 				m_logUtil = new LogUtil (LOCATION, null);

	static Class ownClass;


	public BapiHVGetSearch(R3UserFactory userFactory, SAPBasis sapBasis) {
		m_userFactory   = userFactory;
		m_poolManager   = sapBasis.getPoolManager();
		m_poolID        = sapBasis.getPoolID();
		m_repository    = sapBasis.getRepository();
	}

	/**
	* Searches IUser objects that match the search criteria 
	* specified by the <code>UserSearchFilter</code> object.
	*
	* @param filter  The specification for the search
	* @return        An <code>ISearchResult</code> containing IUser objects that
	*                match the search criteria specified by 
	*                the <code>UserSearchFilter</code> object.
	* @exception     RuntimeException - if the search fails
	*/
	public ISearchResult searchUsers(UserSearchFilter filter) {
		
		if (LOCATION.bePath())
			LOCATION.entering(M1,new Object[]{filter});
				
		JCO.Client client = null;
		List users = null;
		
		try {
			// Validation runs before a client is taken, so a rejected filter never holds a pool
			// connection.
			assertSearchCriteriaSupported(filter);
			client = m_poolManager.getClient(m_poolID);
			Map[] databags = execBapiHelpValuesGet(client, m_userAddrSearchHelp, filter); 
			users = new ArrayList(databags.length);
			for (int i=0; i<databags.length; i++) {
				R3User r3user = new R3User(m_userFactory);
				r3user.update(databags[i]);
				users.add(r3user);
			}
		} catch (RuntimeException re) {
			// Any runtime failure, including the validation error and BapiException, is logged and
			// the value returned by logException is rethrown.
			throw (RuntimeException)m_logUtil.logException(re, M1);
		} finally {
			// A client is released only if one was obtained; it stays null when validation or
			// getClient throws.
			if (client != null)
				m_poolManager.releaseClient(client);
		}
		
		// The exit trace is reached only on success, because a thrown exception leaves the method
		// before this point.
		if (LOCATION.bePath())
			LOCATION.exiting(M1);
		return new SearchResult(users);
	}
    
    public ISearchResult searchAccounts(UserAccountSearchFilter filter, int maxCount) {
		throw new FeatureNotAvailableException("search(UserAccountSearchFilter filter) is not available in this implementation");
	}
    
    private Map[] execBapiHelpValuesGet(JCO.Client client, ISearchHelp searchhelp, UserSearchFilter filter) {
		if (LOCATION.bePath())
			LOCATION.entering(M2,new Object[]{client, searchhelp, filter});
		
		// A fresh function instance is taken on every call, so parameter values from an earlier
		// search do not carry over.
		JCO.Function gethelpvalues = m_repository.getFunctionTemplate("BAPI_HELPVALUES_GET").getFunction(); 
		JCO.ParameterList imports = gethelpvalues.getImportParameterList();
		JCO.ParameterList tables = gethelpvalues.getTableParameterList();
		
		// JCo's setValue takes the value first and the field name second, so OBJNAME gets "USER",
		// METHOD gets "GetDetail" and PARAMETER gets "UserName".
		imports.setValue("USER", "OBJNAME");
		imports.setValue("GetDetail", "METHOD");
		imports.setValue("UserName", "PARAMETER");
		// EXPLICIT_SHLP is filled only when the search help has a name; otherwise that structure
		// is left unset.
		if (searchhelp.getName() != null) {
			imports.getStructure("EXPLICIT_SHLP").getField("SHLPNAME").setValue(searchhelp.getName());
			imports.getStructure("EXPLICIT_SHLP").setValue("SH", "SHLPTYPE");
		}
		searchhelp.fillSelectionFromFilter(tables.getTable("SELECTION_FOR_HELPVALUES"), filter);
        		
		try {
			client.execute(gethelpvalues);
		} finally {
			// Logging sits in finally so the call is recorded even when execute throws.
			m_logUtil.logFunction(gethelpvalues, M2);
		}
			
		// Handle error return
		JCO.Structure structReturn = gethelpvalues.getExportParameterList().getStructure("RETURN");
		String msgtype = structReturn.getString("TYPE");
			
		// Types E, W and A count as errors. For example, type "E" with the no-users code returns
		// an empty array and so an empty result, while type "E" with any other code throws
		// BapiException. All other types fall through to reading the result tables.
		if(msgtype.equals("E") || msgtype.equals("W") || msgtype.equals("A")) {
				if(RC_NO_USERS_FOUND.equals(structReturn.getString("CODE")))
					return new Map[0];
				else {
					BAPIRETURN bapireturn = AbapProxyFactory.getBAPIRETURN(structReturn);
					throw new BapiException("BAPI_HELPVALUES_GET", bapireturn);
				}	
		}
			
		if (LOCATION.bePath())
			LOCATION.exiting(M2);	
		return searchhelp.getSearchResult(tables.getTable("HELPVALUES"), tables.getTable("DESCRIPTION_FOR_HELPVALUES"));
	}

	/**
	 * Collects one line for each listed filter field that is non-null and then throws once with
	 * all of them. A filter with both city and email set, for example, fails with two lines.
	 */
	private void assertSearchCriteriaSupported(UserSearchFilter filter) {
		StringBuffer sb = new StringBuffer();
		if(filter.getDisplayName() != null)
			sb.append("Searching for DISPLAYNAME not supported\n");
		if(filter.getTitle() != null)
			sb.append("Searching for TITLE not supported\n");
		if(filter.getJobTitle() != null)
			sb.append("Searching for JOBTITLE not supported\n");
		if(filter.getStreet() != null)
			sb.append("Searching for STREET not supported\n");
		if(filter.getCity() != null)
			sb.append("Searching for CITY not supported\n");
		if(filter.getZip() != null)
			sb.append("Searching for ZIP not supported\n");
		if(filter.getState() != null)
			sb.append("Searching for STATE not supported\n");
		if(filter.getCountry() != null)
			sb.append("Searching for COUNTRY not supported\n");
		if(filter.getTelephone() != null)
			sb.append("Searching for TELEPHONE not supported\n");
		if(filter.getCellPhone() != null)
			sb.append("Searching for CELLPHONE not supported\n");
		if(filter.getFax() != null)
			sb.append("Searching for FAX not supported\n");
		if(filter.getEmail() != null)
			sb.append("Searching for EMAIL not supported\n");
		if(filter.getCurrency() != null)
			sb.append("Searching for CURRENCY not supported\n");
		if(filter.getZip() != null)
			sb.append("Searching for ZIP not supported\n");
		
		if (sb.length() > 0)
			throw new RuntimeException(sb.toString());
	}

	/**
	 * Turns the checked ClassNotFoundException into an error, so it can be used in the static
	 * field initializer.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
