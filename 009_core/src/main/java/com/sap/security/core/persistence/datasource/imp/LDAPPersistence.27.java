package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.PartialResultException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource {


	private static IUMTrace							trace					= null;

	/**
	 *  Maps principal types to their paths and objectclasses.
	 */
	private Hashtable								mm_principalPaths		= null;

	/**
	 * Maps a principal type to a Vector of objectclasses that is index-aligned with the attribute
	 * names passed to getDNfromID.
	 */
	private Hashtable								mm_principalObjectclasses= null;
	
	/**
	 * When true, USER lookups are cached under the UACC key.
	 */
	private boolean  								mm_userAsUseraccount	= false;
	/**
	 * True, if the data is read / written via SSL.
	 */
	private boolean									mm_sslEnabled			= false;
	/**
	 * How often should the datasource try to perform an action?
	 */
	private int                                     mm_action_retrial;
	
	/**
	 * Passed to SearchControls.setTimeLimit in milliseconds, where 0 means no limit.
	 */
	private int                                     mm_time_limit;
	
	/**
	 * Parser for this datasource
	 */
	private static NameParser						_centralNameParser		= null;
	
	private static AccessAudit						aa						= null;
	
	/**
	 * Maps lower-cased lookup keys to the DNs found.
	 */
	private ICache search_cache = null;
	
	private LDAPConnectionManager                   _manager                = null;

	/**
	 * Filled once the connection manager initialises and filtered out of search results. It stays
	 * null if nothing is blocked.
	 */
	private Vector                                  _blockedPrincipals      = null;
	
	/**
	 * If true, the LDAP connection manager still has to be reinitialized
	 */
	private boolean                                 lazyInitialisation      = false;
	
	
	/**
	 * When false, DNs returned by getDNfromID are lower-cased.
	 */
	private boolean                                 caseSensitive           = false;
	
	
	/**
	 * Maps the domain aliases allowed for this datasource to their paths
	 */
	private Hashtable								mm_mappedDomains		= null;

	/**
	 * Searches the distinguished name of the object whose attribute holds the given value.
	 * Results are cached.
	 * @param attributeNames the attribute names, one per objectclass of the type
	 * @param attributeValue the value to search for
	 * @param type the type of the principal
	 * @return String the DN if found, otherwise null
	 * @exception              PersistenceException if the LDAP server cannot be reached or an unexpected error occurs
	 */
	private String getDNfromID(ArrayList attributeNames, String attributeValue, String type) throws PersistenceException {

		String dn = null;
		String mn = "getDNfromID";

		if (trace.bePath()) {
			trace.entering(
				mn,
				new Object[] {attributeValue, type });
		}
		
		StringBuffer cacheKey = new StringBuffer();
		// A USER lookup uses the UACC key when users are stored as user accounts, so both types
		// share one cache entry per value.
		if (type.equals("USER") && mm_userAsUseraccount)
		{
			cacheKey.append(mn).append("_").append("UACC").append("_").append(attributeValue);
		}
		else
		{
			cacheKey.append(mn).append("_").append(type).append("_").append(attributeValue);
		}
		
		// The key is lower-cased on both get and put, so cache hits ignore case even when
		// caseSensitive is set. A null from the cache counts as a miss, so a search that found
		// nothing runs again next time.
		String _dn = (String) search_cache.get(cacheKey.toString().toLowerCase());
		
		if (_dn == null)
		{
			try
			{
				
				SearchControls sc = new SearchControls();
				sc.setReturningAttributes(new String[] { "objectclass" });
				sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
				sc.setDerefLinkFlag(false);
				sc.setTimeLimit(mm_time_limit);
				
				Vector objectclasses = (Vector) mm_principalObjectclasses.get(type);
				// Filter terms pair objectclasses and attribute names by index, and any surplus in
				// the longer list is ignored. For example, objectclasses [a,b], names [x,y] and
				// value v give (|(&(objectclass=a)(x=v))(&(objectclass=b)(y=v))).
				int size = attributeNames.size();
				if (size > objectclasses.size())
				{
					size = objectclasses.size();
				}
				StringBuffer filter = new StringBuffer();
				filter.append("(|");

				for (int i=0; i<size; i++)
				{
					filter.append("(&(objectclass=").append(objectclasses.elementAt(i)).append(")");
					filter.append("(").append(attributeNames.get(i)).append("=");
					// Only the searched value is escaped. Objectclasses and attribute names go
					// into the filter as configured.
					filter.append(JNDIUtils.escapeAttributeValue(attributeValue)).append(")");
					filter.append(")");
				}
				filter.append(")");
				
				
				IUMParameters props = UMFactory.getProperties();
			

				boolean success = false;
				int count = 0;

				
				// Runs at most mm_action_retrial attempts. If that is zero or less, no search runs
				// and null is returned without caching.
				while (!success && count < mm_action_retrial)
				{
					count++;
					InitialDirContext ctx = _manager.getConnection("getDNFromID", type, count);
					boolean destroyContext = false;
					
					try
					{
						if (trace.beInfo()) {
							trace.infoT(
								mn,
								"searching for dn with searchfilter " + filter.toString());
						}
						
						long time=0 ;
						if(props.getBoolean("ume.ldap.record_access", false))
						{
							time = System.currentTimeMillis();
							
							StringBuffer sb = new StringBuffer();
							
							sb.append("getDNFromID: ldap access at ").append(time);
							sb.append("\n\twith search at base ");
							sb.append("\n\twith filter ").append(filter.toString());
							
							aa.print(sb.toString());
							
							
						}
						
						// The base is the connection's root, so the returned name is relative and
						// gets the type's path appended below. Only the first match is used.
						NamingEnumeration results = ctx.search("", filter.toString(), sc);
						if(props.getBoolean("ume.ldap.record_access", false))
						{
							aa.print("getDNFromID: returning from ldap with search after " + (System.currentTimeMillis()-time) +" ms");
						}
						
						if (results.hasMore())
						{
							
							SearchResult sr = (SearchResult) results.next();
							String path = (String) mm_principalPaths.get(type);
							
							StringBuffer name = new StringBuffer(JNDIUtils.removeQuotes(sr.getName()));
							if(path != null && path.length()>0)
							{
								if(name.length() > 0)
								{
									name.append(",").append(path);
								}
								else
								{
								    name.append(path);
								}
							}
		  
					
							// Unless caseSensitive is set, DNs are lower-cased, so callers compare
							// them in lower case.
							if (caseSensitive)
							{
							    dn = name.toString(); 
							} else
							{
							    dn = name.toString().toLowerCase();
							}

						}
						
						success = true;
						search_cache.put(cacheKey.toString().toLowerCase(), dn);
						
					} catch (ServiceUnavailableException e) {
						if (trace.beInfo())
						{
						    trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server", e);
						}
						destroyContext = true;
						if (count == mm_action_retrial)
						{
							throw new PersistenceException(e);
						} 
						
					} catch (InterruptedNamingException e) {
						if (trace.beInfo())
						{
						    trace.infoT(mn, "Interrupted Naming Exception, closing used context, check availability of LDAP server", e);
						}
						destroyContext = true;
						if (count == mm_action_retrial)
						{
							throw new PersistenceException(e);
						}
						
					} catch (CommunicationException e) {
						if (trace.beInfo())
						{
						    trace.infoT(mn, "communication exception: destroying used context", e);
						}
						destroyContext = true;
						if (count == mm_action_retrial)
						{
							throw new PersistenceException(e);
						}
						
					} catch (NoInitialContextException e) {
						if (trace.beInfo())
						{
						    trace.infoT(mn, "no initial context exception: destroying used context", e);
						}
						destroyContext = true;
						if (count == mm_action_retrial)
						{
							throw new PersistenceException(e);
						}	
						
					} catch (NameNotFoundException e) {
						trace.errorT(
							mn,
							"Name not found exception when trying to get the distinguished name for a " + type + " with value " + attributeValue,
							e);
						trace.logErrorT("DataSource {0}: Object not found when trying to get the distinguished name for a {1} with value {2}",
					                    new Object[]{getId(), type, attributeValue});
						success = true;
					} catch (PartialResultException e) {
						trace.infoT(mn, "Partial result exception when trying to get the distinguished name for a " + type + " with value " + attributeValue, e);
						success = true;
					} catch (NamingException e) {
						trace.errorT(mn, "naming exception when trying to get the distinguished name for a " + type + " with value " + attributeValue, e);
						trace.logErrorT("DataSource {0}: Object not found when trying to get the distinguished name for a {1} with value {2}",
					                    new Object[]{getId(), type, attributeValue});
						success = true;
					} catch (Exception e) {
						trace.errorT(mn, "some exception occured while searching for a distinguished name", e);	
						trace.logErrorT("DataSource {0}: Object not found when trying to get the distinguished name for a {1} with value {2}",
					                    new Object[]{getId(), type, attributeValue});
						throw new PersistenceException(e);	
					}

					finally
					{
						//Release the connection, destroying it if it became unusable
						_manager.releaseConnection(type, ctx, destroyContext);
					}
				}
			} catch (LDAPDataSourceConnectionPool.ConnectionTimeoutException e){
				if (trace.beWarning())
				{
				    trace.warningT(mn, "time out exception while trying to get a new connection", e);
				}
			} 
		}
		else
		{
			if (trace.beInfo())
			{
			    trace.infoT(mn, "Distinguished name found in cache or key " + cacheKey.toString());
			}
			dn = _dn;
		}	
		
		return dn;
	} 


	
	
	
	/**
	 * Get a configuration String from the data source model or the system environment
	 * 
	 * @param model           Configuration model
	 * @param name            Name of configuration parameter
	 * @param defaultvalue    Default value
	 * @return String value of configuration parameter
	 */
	private String getConfigurationStringValue(DSConfigurationModel model, String name, String defaultvalue) {
		String value = model.getPrivateAttribute(name); //datasource
		
		IUMParameters props = UMFactory.getProperties();

		// The model's private attribute takes precedence. The global properties are read only when
		// it is null.
		if (value == null) {
		    if (defaultvalue==null){
			value = props.get(name); 
		    } else {
			 value = props.get(name,defaultvalue);
		    }
		}
		return value;
	}

	
	
	
	/**
	 * Get a configuration boolean value from the datasource or the system environment
	 * @param model Configuration model
	 * @param defaultvalue Default value
	 * @param name Name of configuration parameter
	 * @return boolean value
	 */
	private boolean getConfigurationBooleanValue(DSConfigurationModel model, String name, boolean defaultvalue) {
		boolean value  = defaultvalue;
		//checking first against model , then against others

		try {
			
			// The global property is consulted only when the model lookup throws. Otherwise the
			// model's value wins, even over defaultvalue.
			value = model.getPrivateAttributeBooleanValue(name);
			
		} catch (PersistenceException e){
			if (trace.beInfo())
			{
				StringBuffer sb = new StringBuffer();
				sb.append("Persistence exception when tyring to get private boolean attribute ");
				sb.append(name).append(" Exception: ").append(((UMException) e).getMessage());
				trace.infoT("getConfigurationBooleanValue", sb.toString());
			}
			
			IUMParameters props = UMFactory.getProperties();

			value = props.getBoolean(name, defaultvalue); //datasource property file
			
		}
		return value;
	}

	/**
	 * Get a configuration int value from the datasource or the system environment
	 * @param model Configuration model
	 * @param defaultvalue Default value
	 * @param name Name of configuration parameter
	 * @return int value
	 */
	private int getConfigurationIntValue(DSConfigurationModel model, String name, int defaultvalue) {
		int value  = defaultvalue;
		IUMParameters props = UMFactory.getProperties();

		//checking first against model , then against others

		try {
			
			value = model.getPrivateAttributeIntValue(name);

			// A model value of -1 means not set, so a deliberately configured -1 cannot override
			// the global property.
			if (value == -1)//not set or not valid Value 
			{
				value = props.getNumber(name, defaultvalue); //datasource property file
			}
		} catch (PersistenceException e){
			
			if (trace.beInfo())
			{

				StringBuffer sb = new StringBuffer();
				sb.append("Persistence exception when tyring to get private int attribute ");
				sb.append(name).append(" Exception: ").append(((UMException) e).getMessage());
				trace.infoT("getConfigurationIntValue", sb.toString());
			}

			value = props.getNumber(name, defaultvalue); //datasource property file
			
		}

		return value;
	}

	private Vector removeBlockedPrincipals(Vector result) {
		if (_blockedPrincipals == null || _blockedPrincipals.size() == 0 )
		{
			return result;
		} else {
		  if (result == null)
		  {
		   	return result;
		  }
		  // Removes entries in place, so the caller's Vector is changed. After a removal the index
		  // steps back so the element shifted into slot i is still checked. For example, [A,B,C]
		  // with A and B blocked yields [C].
		  for (int i=0; i<result.size(); i++)
		  {
		  	if (_blockedPrincipals.contains(result.elementAt(i)))
		  	{
				if (trace.beInfo())
				{
					trace.infoT("removeBlockedPrincipals", "removing principal " + result.elementAt(i) + " from search result");		
				}
		  		result.remove(i);
		  		i--;
		  	}
		  }
		  return result;
		}
	}
	
    
    /**
     * Tries to reinitialize the LDAPConnectionManager if a reinitialization is pending,
     * and then reads the blocked users, groups and accounts.
     * 
     * @return true if no reinitialization was pending or it succeeded
     */
    private synchronized boolean reinitializeConnectionManager()
    {
        // Synchronized so that only one thread rebuilds the manager. When nothing is pending it
        // reports success without touching the current manager.
        if (!this.lazyInitialisation) return true;
        String mn= "reinitializeConnectionManager";
        
        boolean initialzed = false;
        try
        {
        	_manager = new LDAPConnectionManager();
        	_manager.initialize(mConfigurationModel);
        	if (trace.beInfo())
			{
				trace.infoT(mn, "Connection manager sucessfully initialized");
			}
            _centralNameParser = _manager.getParser();
        	initialzed = true;
        	
            if (trace.beWarning())
            {
                    trace.warningT(mn, "Reinitialisation successfull (keystore available)");
            }
            
        }
        catch (PersistenceException e)
        {	
        	// Without SSL a failure clears the pending flag, so no later call retries and false is
        	// returned. Under SSL the flag stays set, so the next call tries again.
        	if (!this.mm_sslEnabled)
        	{
        		trace.errorT(mn, "Initialisation of connection manager failed {0}", e);
        		initialzed = false;
        		this.lazyInitialisation = false; //no supervision
        	}
        	else
        	{
                trace.errorT(mn, "Initialisation of connection manager failed again under SSL: {0}", new Object[]{((UMException) e).getLocalizedMessage()});
                trace.logErrorT("Initialisation of LDAP connection manager failed again under SSL . This can due to a wrong configuration ",	null);
                this.lazyInitialisation = true; //supervision
        	}        	
        }
        if(initialzed)
        {
         	// The pending flag is cleared only after a successful initialisation, so a failed
         	// attempt leaves the SSL retry path open.
         	checkExtendedSearch();
        	this.lazyInitialisation = false;
			if (trace.beDebug())
			{	
				trace.debugT(mn, "LDAP connection manager successfully initialized");        		        		
			}
			
        	// Each configured name is resolved separately. A failed lookup is logged and skipped,
        	// and the remaining names are still processed.
        	String blockedPrincipals = getConfigurationStringValue(mConfigurationModel, "ume.ldap.blocked_users", null);
           	Vector blocked = JNDIUtils.getVectorFromString(blockedPrincipals, ",");
           	for (int i=0; i<blocked.size(); i++)
           	{
           		SearchCriteria sc = new SearchCriteria(false, "USER");
           		sc.addEqualsElement("com.sap.security.core.usermanagement", "uniquename", blocked.elementAt(i),true);
           		try {
           			Vector blockedIDs = searchPrincipalDatabags(sc);
           		
           			for (int j=0; j<blockedIDs.size(); j++) {	
           				if (_blockedPrincipals == null)
           				{
           					_blockedPrincipals = new Vector();
           				}
           				_blockedPrincipals.add(blockedIDs.elementAt(j));
           			}
           		} catch (Exception e) {
           			trace.errorT(mn, "Exception when searching for blocked users", e);
           			trace.logErrorT("Exception when searching for blocked users", null);
           		}
           	}
           	
           	
           	blockedPrincipals = getConfigurationStringValue(mConfigurationModel, "ume.ldap.blocked_groups", null);
           	blocked = JNDIUtils.getVectorFromString(blockedPrincipals, ",");
           	for (int i=0; i<blocked.size(); i++)
           	{
           		SearchCriteria sc = new SearchCriteria(false, "GRUP");
           		sc.addEqualsElement("com.sap.security.core.usermanagement", "uniquename", blocked.elementAt(i),true);
           		try {
           			Vector blockedIDs = searchPrincipalDatabags(sc);
           			if (_blockedPrincipals == null)
           			{
           				_blockedPrincipals = new Vector();
           			}
           			for (int j=0; j<blockedIDs.size(); j++) {
           				_blockedPrincipals.add(blockedIDs.elementAt(j));
           			}
           		} catch (Exception e) {
           			trace.errorT(mn, "Exception when searching for blocked groups", e);
           			trace.logErrorT("Exception when searching for blocked groups", null);
           		}
           	}

            
           	blockedPrincipals = getConfigurationStringValue(mConfigurationModel, "ume.ldap.blocked_accounts", null);
           	blocked = JNDIUtils.getVectorFromString(blockedPrincipals, ",");
           	for (int i=0; i<blocked.size(); i++)
           	{
           		SearchCriteria sc = new SearchCriteria(false, "UACC");
           		// Accounts are matched on j_user, while users and groups are matched on
           		// uniquename.
           		sc.addEqualsElement("com.sap.security.core.usermanagement", "j_user", blocked.elementAt(i),true);
           		try {
           			Vector blockedIDs = searchPrincipalDatabags(sc);
           			if (_blockedPrincipals == null)
           			{
           				_blockedPrincipals = new Vector();
           			}
           			for (int j=0; j<blockedIDs.size(); j++) {
           				_blockedPrincipals.add(blockedIDs.elementAt(j));
           			}
           		} catch (Exception e) {
           			trace.errorT(mn, "Exception when searching for blocked accounts", e);
           			trace.logErrorT("Exception when searching for blocked accounts", null);
           		}
           	}
           	
        }
        
        return initialzed ;
        
    }
	/**
	 * Returns true if domain is allowed to access the data source
	 * @param domain Name of the domain which should be checked
	 * @return boolean
	 */
	private boolean isDomainAllowed(String domain) {
		try
		{
			if(mm_mappedDomains == null)
			{
				// With no alias mapping, only the datasource's own id is accepted, ignoring case.
				return ( this.getId().equalsIgnoreCase(domain));
			}
			else
			{
				// The lookup key is lower-cased, so alias keys must be stored in lower case for a
				// match.
				return (mm_mappedDomains.containsKey(domain.toLowerCase()));
			}
		}
		catch (PersistenceException e) {
			trace.warningT(
				"isDomainAllowed",
				"Exception when checking for allowed domains " + ((UMException) e).getMessage());
			trace.logWarningT(
				"Domains can not be checked as getting datasource id causes an exception, please check log file",
				null);
			// If the id cannot be read, every domain is rejected.
			return false;
		}
		
	}


	/**
	 * Checks that the domain alias whose path is the longest match for the dn
	 * is the given domain alias.
	 * Example: with the mappings <br>
	 * ou=Sales,o=Example <-> Sales <br>
	 * ou=North,ou=Sales,o=Example <-> North <br>
	 * the dn uid=user01,ou=Sales,o=Example passes the check for alias Sales,
	 * while the dn uid=user01,ou=North,ou=Sales,o=Example fails it, as its longest matching alias is North.
	 *
	 * @param dn the dn of the principal (eg uid=sales01,ou=corporate,o=acme,c=us)
	 * @param domainAlias the alias of the domain to check against (if null, true is returned)
	 * @return true if the longest matching domain alias for the given dn is the domainAlias to check against
	 */
	private boolean checkDomainOfDN(String dn, String domainAlias) {
		String domainPath = null;
		if (domainAlias == null) return true; // no domain to check against
		if (dn == null) return false;
		
		
		for (Iterator keys = mm_mappedDomains.keySet().iterator(); keys.hasNext();) {
			String dAlias = (String) keys.next();
			String path = ((String) mm_mappedDomains.get(dAlias)).toLowerCase();
			// This is a plain suffix test on lower-cased strings, and the longest matching path
			// wins.
			if (dn.toLowerCase().endsWith(path)) {
					
				if (domainPath == null) {
					domainPath = path;
				} else {
					if (path.length() > domainPath.length()) {
						domainPath = path;
					}
					// else: domainPath is already the longer match; keep it
				}
			}
		}
		// Paths are compared, not aliases, so two aliases sharing one path both pass. If no path
		// matched, domainPath is null and the check fails.
		if (((String) mm_mappedDomains.get(domainAlias.toLowerCase())).equalsIgnoreCase(domainPath)) {
			return true;
		} else {
			return false;
		} 

		
	}

	
	
}
