/*
 * Keeps, for each client value returned by InternalUMFactory.getClient, one registry of tenant
 * datasources and of the lookup tables between tenant, adapter id, logon ticket client, R3 system,
 * client number, portal alias, description and logon URLs. addR3DataSourceInstance checks its
 * input and builds a DSConfigurationModel, either from a template stream filled with the
 * datasource id and tenant or from a built-in model. It then adds the parameters as private
 * properties, initializes an R3Persistence, registers it with PrincipalDatabagFactory and fills
 * the tables through addMapping. Tenant-keyed tables use the lower-case tenant, so tenant lookups
 * ignore case. The setters for URLs, description and portal alias accept only tenants already
 * added this way.
 */
package com.sap.security.core.persistence.util;

import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.imp.Configuration;
import com.sap.security.core.persistence.datasource.imp.DSAttributeModel;
import com.sap.security.core.persistence.datasource.imp.DSConfigurationModel;
import com.sap.security.core.persistence.datasource.imp.DSNameSpaceModel;
import com.sap.security.core.persistence.datasource.imp.DSPrincipalModel;
import com.sap.security.core.persistence.datasource.imp.DSPrivatePropertyModel;
import com.sap.security.core.persistence.datasource.imp.R3Persistence;
import com.sap.security.core.persistence.datasource.imp.TenantGroups;
import com.sap.security.core.persistence.imp.CaseInsensitivePersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceMap;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.imp.Util;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The DataSourceFactory constructs and maintains the tenant datasources.
 * It has a special function to create datasources based on the
 * template files <tt>dataSourceConfiguration_r3_rw_tenant_template.xml</tt> and
 * <tt>dataSourceConfiguration_r3_tenant_template.xml</tt>.
 */
public class DataSourceFactory {

	/**
	 * Passed to InternalUMFactory.getTrace so that trace output from this class is identified by
	 * this string.
	 */
	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/util/DataSourceFactory.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

	/**
	 * Template resource names; addR3DataSourceInstance loads the read-only one when readonly is
	 * true and the read-write one otherwise, through UMFactory.getProperties().getInputStream.
	 */
	public static final String TENANT_DATASOURCE_TEMPLATE_RW = "dataSourceConfiguration_r3_rw_tenant_template.xml";
	public static final String TENANT_DATASOURCE_TEMPLATE_RO = "dataSourceConfiguration_r3_tenant_template.xml";

	/**
	 * One factory per client value, read and written only inside the synchronized getInstance.
	 */
	private static IPersistenceMap mInstances = new PersistenceMap();

	/**
	 * Maps the adapter (datasource ID) to the tenant in the case it was registered with;
	 * mTenantAdapterMap is the reverse, keyed by the lower-case tenant.
	 */
	private IPersistenceMap mAdapterTenantMap = new PersistenceMap();
	private IPersistenceMap mTenantAdapterMap = new PersistenceMap();
	/**
	 * Both maps hold the same R3Persistence object, one keyed by lower-case tenant and one by
	 * datasource ID.
	 */
	private IPersistenceMap mTenantDataSourceMap = new PersistenceMap();
	private IPersistenceMap mAdapterDataSourceMap = new PersistenceMap();
	/**
	 * Adapter to r3name and to the client number as normalized by checkClient, for example "001".
	 */
	private IPersistenceMap mAdapterSAPSystemMap = new PersistenceMap();
	private IPersistenceMap mAdapterSAPClientMap = new PersistenceMap();
	/**
	 * Description and logon URL maps are keyed by the lower-case tenant.
	 */
	private IPersistenceMap mTenantDescriptionMap = new PersistenceMap();
	private IPersistenceMap mTenantLogonUrl1Map = new PersistenceMap();
	private IPersistenceMap mTenantLogonUrl2Map = new PersistenceMap();
	private IPersistenceMap mTenantLogonUrl3Map = new PersistenceMap();
	/**
	 * Keyed by the lower-case portal alias; the value is the tenant as given by the caller.
	 */
	private IPersistenceMap mPortalAliasTenantMap = new PersistenceMap();

	/**
	 * Tenants in their registered case; an empty collection tells addMapping that the first tenant
	 * is being added.
	 */
	private IPersistenceCollection mTenants = new CaseInsensitivePersistenceCollection();
	/**
	 * One id per added tenant, computed by TenantGroups.getUniqueIdFromName.
	 */
	private IPersistenceCollection mTenantGroupIds = new PersistenceCollection();

	/**
	 * Logon ticket client (normalized to three digits) to adapter and back; the client-to-adapter
	 * map is what addR3DataSourceInstance checks to reject a client that is already in use.
	 */
	private IPersistenceMap mLogonTicketClientAdapterMap = new PersistenceMap();
	private IPersistenceMap mAdapterLogonTicketClientMap = new PersistenceMap();
	private IPersistenceCollection mLogonTicketClients = new PersistenceCollection();
		
	/**
	 * Lower-cased copies used for the availability checks in isTenantAvailable,
	 * isSAPLogonTicketClientAvailable and the setters.
	 */
	private IPersistenceCollection mTenantsLowerCase = new PersistenceCollection();
	private IPersistenceCollection mLogonTicketClientsLowerCase = new PersistenceCollection();

	/**
	 * Two-part key {client, r3name} to tenant; getTenantFromSidClient has to build its key in the
	 * same order.
	 */
	private MultipleKeyHashMap mSidClientTenant = new MultipleKeyHashMap(2);

	private static transient IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

	/**
	 * Private property written into the built-in configuration, naming the reference adapter
	 * "master".
	 */
	public static final String R3CON_ADAPTERID = "ume.logon.r3master.adapterid";
	public static final String R3CON_DEFAULT_ADAPTERID = "master";

	/**
	 * Synchronized on the class so that two threads asking for the same client cannot each create
	 * and store a separate factory; a failure to read the client is rethrown unchecked as
	 * UMRuntimeException.
	 */
	public static synchronized DataSourceFactory getInstance() {
    	String client = null;
    	try {
    	    client = InternalUMFactory.getClient();
    	} catch (Exception e) {
    	    throw new UMRuntimeException(e);
    	}
		DataSourceFactory f = (DataSourceFactory)mInstances.get(client);
		if(f == null) {
			f = new DataSourceFactory();
			mInstances.put(client, f);
		}
		return f;
	}
	
	/**
	 * Instances are created only by getInstance.
	 */
	private DataSourceFactory() {
		//don't allow instantiation
	}

	/**
	 * Creates an R3 datasource for the given tenant. The configuration is read from
	 * the tenant datasource template file if it is available, otherwise an internal
	 * configuration is used. The given parameters are added as private properties.
	 * 
	 * @param readonly
	 *  true if the datasource is readonly
	 * @param isEnabled
	 *  true if the datasource should be activated
	 * @param isLogonEnabled
	 *  true if the datasource should be enabled for logon
	 */
	public synchronized void addR3DataSourceInstance(String tenant, String description, String sapLogonTicketClient,
	        Map parameters, boolean readonly, boolean isEnabled,
			boolean isLogonEnabled, String logonurl1, String logonurl2,
			String logonurl3, String portalAlias) throws UMException {
		// All checks below run before anything is built or registered, so a rejected call adds no
		// datasource and changes no table.
		if(tenant == null || "".equals(tenant)) {
			throw new UMException("No tenant specified.");
		}
		// The length limit is checked before the character check, so a 21-character valid name
		// fails here.
		if(tenant.length() > 20) {
			throw new UMException("Tenant id must not have more than 20 characters.");
		}
		// Only null falls back to the tenant id; an empty description is kept as it is.
		if(description == null) {
			description = tenant;
		}
		if(sapLogonTicketClient == null) {
			throw new UMException("SAP Logon Ticket Client must not be null.");
		}
		// checkClient pads and checks the value, e.g. "7" becomes "007", so "7" and "007" count as
		// the same client in the in-use check that follows; after this step the value is three
		// digits, so case plays no part.
		sapLogonTicketClient = checkClient(sapLogonTicketClient);
		
		if(mLogonTicketClientAdapterMap.get(sapLogonTicketClient) != null) {
			throw new UMException("SAP Logon Ticket Client \"" + sapLogonTicketClient + "\" is already in use.");
		}
		// Rejects "ALL" in any case and any character other than A-Z, 0-9 and underscore,
		// case-insensitively.
		if(!isTenantNameValid(tenant)) {
			throw new UMException("Only letters (a..z), digits (0..9) and underscores (_) are allowed characters in tenant ids.");
		}
		// The datasource id is the upper-case tenant, e.g. "acme_1" gives "ACME_1".
		String dataSourceId = tenant.toUpperCase();
		// The parameters map must not be null; the master client inside it is normalized the same
		// way as the ticket client, and a missing one is rejected.
		String client = (String) parameters.get("ume.r3.connection.master.client");
		client = checkClient(client);
		String r3name = (String) parameters.get("ume.r3.connection.master.r3name");
		// r3name is required here even though it may not end up as a private property (see the
		// loop below).
		if(r3name == null || "".equals(r3name)) {
			throw new UMException("No r3name specified");
		}
		DSConfigurationModel dsConf = null;
		String template = readonly ? TENANT_DATASOURCE_TEMPLATE_RO : TENANT_DATASOURCE_TEMPLATE_RW;
		// A null stream means the template is not available, which selects the built-in
		// configuration in the else branch.
		InputStream is = UMFactory.getProperties().getInputStream(template);
		if(is != null) {
		    if(mTrace.beInfo()) {
		        mTrace.infoT("addR3DataSourceInstance", "Datasource template file \"" + template + "\" found.");
		    }
			// Values handed to Util.processTemplate under the keys "datasourceid" and "tenant".
			IPersistenceMap map = new PersistenceMap();
			map.put("datasourceid", dataSourceId);
			map.put("tenant", tenant);
	        if(mTrace.beInfo()) {
	            mTrace.infoT("addR3DataSourceInstance", "Customizing template: datasourceid=\"" + dataSourceId + "\"," +
	            "tenant=\"" + tenant + "\"");
	        }
			try {
				is = Util.processTemplate(is, map);
				Configuration conf = new Configuration(is);
				// Only the first datasource configuration in the template is used; any exception
				// while processing or parsing the template or taking that first entry is wrapped
				// into UMException.
				dsConf = (DSConfigurationModel)(conf.getDataSourceConfigurations().firstElement());
			} catch (Exception e) {
				throw new UMException(e);
			}
		} else {
	        if(mTrace.beInfo()) {
	            mTrace.infoT("addR3DataSourceInstance", "Datasource template file \"" + template + "\" is not available. Using internal configuration.");
	        }
			// Built-in configuration for the R3Persistence class, keyed by the upper-case tenant.
			dsConf = new DSConfigurationModel(dataSourceId, "com.sap.security.core.persistence.datasource.imp.R3Persistence", false, true, tenant, false, true);
			//set the referenceAdapter which is master
			DSPrivatePropertyModel adapterid
				= new DSPrivatePropertyModel(R3CON_ADAPTERID, R3CON_DEFAULT_ADAPTERID);
			dsConf.setPrivateSectionElement(adapterid);

			// User namespace with 14 string attributes, each created with the readonly flag of
			// this call.
			DSNameSpaceModel modelUser 
				= new DSNameSpaceModel ("com.sap.security.core.usermanagement");
			DSAttributeModel modelUserAttribute1 = new DSAttributeModel ("uniquename", DSAttributeModel.TYPE_STRING, readonly);
			DSAttributeModel modelUserAttribute2 = new DSAttributeModel ("firstname", DSAttributeModel.TYPE_STRING, readonly);
			DSAttributeModel modelUserAttribute3 = new DSAttributeModel ("lastname", DSAttributeModel.TYPE_STRING, readonly);
			DSAttributeModel modelUserAttribute4 = new DSAttributeModel ("salutation", DSAttributeModel.TYPE_STRING, readonly);
			DSAttributeModel modelUserAttribute5 = new DSAttributeModel ("title", DSAttributeModel.TYPE_STRING, readonly);
			DSAttributeModel modelUserAttribute6 = new DSAttributeModel ("jobtitle", DSAttributeModel.TYPE_STRING, readonly);
			DSAttributeModel modelUserAttribute7 = new DSAttributeModel ("department", DSAttributeModel.TYPE_STRING, readonly);
			DSAttributeModel modelUserAttribute8 = new DSAttributeModel ("email", DSAttributeModel.TYPE_STRING, readonly);
			DSAttributeModel modelUserAttribute9 = new DSAttributeModel ("telephone", DSAttributeModel.TYPE_STRING, readonly);
			DSAttributeModel modelUserAttribute10 = new DSAttributeModel ("mobile", DSAttributeModel.TYPE_STRING, readonly);
			DSAttributeModel modelUserAttribute11 = new DSAttributeModel ("fax", DSAttributeModel.TYPE_STRING, readonly);
			DSAttributeModel modelUserAttribute12 = new DSAttributeModel ("locale", DSAttributeModel.TYPE_STRING, readonly);
			DSAttributeModel modelUserAttribute13 = new DSAttributeModel ("timezone", DSAttributeModel.TYPE_STRING, readonly);
            DSAttributeModel modelUserAttribute14 = new DSAttributeModel ("referenceuser", DSAttributeModel.TYPE_STRING, readonly);

			modelUser.setAttribute(modelUserAttribute1);
			modelUser.setAttribute(modelUserAttribute2);
			modelUser.setAttribute(modelUserAttribute3);
			modelUser.setAttribute(modelUserAttribute4);
			modelUser.setAttribute(modelUserAttribute5);
			modelUser.setAttribute(modelUserAttribute6);
			modelUser.setAttribute(modelUserAttribute7);
			modelUser.setAttribute(modelUserAttribute8);
			modelUser.setAttribute(modelUserAttribute9);
			modelUser.setAttribute(modelUserAttribute10);
			modelUser.setAttribute(modelUserAttribute11);
			modelUser.setAttribute(modelUserAttribute12);
			modelUser.setAttribute(modelUserAttribute13);
			modelUser.setAttribute(modelUserAttribute14);

			// Account namespace under the same namespace name; j_password, passwordchangerequired
			// and ispassworddisabled always get false as the third argument, while the other seven
			// follow readonly.
			DSNameSpaceModel modelAccount 
				= new DSNameSpaceModel ("com.sap.security.core.usermanagement");
			DSAttributeModel modelAccountAttribute1 = new DSAttributeModel ("j_user", DSAttributeModel.TYPE_STRING, readonly);
			DSAttributeModel modelAccountAttribute2 = new DSAttributeModel ("j_password",DSAttributeModel.TYPE_STRING, false);
			DSAttributeModel modelAccountAttribute3 = new DSAttributeModel ("validfrom", DSAttributeModel.TYPE_STRING, readonly);
			DSAttributeModel modelAccountAttribute4 = new DSAttributeModel ("validto", DSAttributeModel.TYPE_STRING, readonly);
			DSAttributeModel modelAccountAttribute5 = new DSAttributeModel ("islocked", DSAttributeModel.TYPE_STRING, readonly);
			DSAttributeModel modelAccountAttribute6 = new DSAttributeModel ("lockreason", DSAttributeModel.TYPE_STRING, readonly);
			DSAttributeModel modelAccountAttribute7 = new DSAttributeModel ("passwordchangerequired", DSAttributeModel.TYPE_STRING, false);
			DSAttributeModel modelAccountAttribute8 = new DSAttributeModel ("userid", DSAttributeModel.TYPE_STRING, readonly);
			DSAttributeModel modelAccountAttribute9 = new DSAttributeModel ("ispassworddisabled", DSAttributeModel.TYPE_STRING, false);
			DSAttributeModel modelAccountAttribute10 = new DSAttributeModel ("logonalias", DSAttributeModel.TYPE_STRING, readonly);


			modelAccount.setAttribute(modelAccountAttribute1);
			modelAccount.setAttribute(modelAccountAttribute2);
			modelAccount.setAttribute(modelAccountAttribute3);
			modelAccount.setAttribute(modelAccountAttribute4);
			modelAccount.setAttribute(modelAccountAttribute5);
			modelAccount.setAttribute(modelAccountAttribute6);
			modelAccount.setAttribute(modelAccountAttribute7);
			modelAccount.setAttribute(modelAccountAttribute8);
			modelAccount.setAttribute(modelAccountAttribute9);
			modelAccount.setAttribute(modelAccountAttribute10);
	
			// Home-for entries for USER and UACC are added only to a writable datasource, whereas
			// the responsible-for entries below are added in both cases.
			if(!readonly) {
				DSPrincipalModel homeFor_user = new DSPrincipalModel("USER");
				DSPrincipalModel homeFor_account = new DSPrincipalModel("UACC");
	
				dsConf.setHomeFor(homeFor_user);
				dsConf.setHomeFor(homeFor_account);
			}

			DSPrincipalModel responsibleFor_user = new DSPrincipalModel("USER");
			responsibleFor_user.setNameSpace(modelUser);
			DSPrincipalModel responsibleFor_account = new DSPrincipalModel("UACC");
			responsibleFor_account.setNameSpace(modelAccount);
			dsConf.setResponsibleFor(responsibleFor_user);
			dsConf.setResponsibleFor(responsibleFor_account);
		}
		// Every parameter entry becomes a private property with the raw value, so the client
		// property keeps its unpadded form; keys and values are cast to String.
		Set s = parameters.entrySet();
		if(s != null) {
			Iterator iter = s.iterator();
			while(iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				DSPrivatePropertyModel privateProperty = new DSPrivatePropertyModel((String)entry.getKey(), (String)entry.getValue());
				// Example: with r3name "ABC" and no msghost value, no r3name property is written,
				// though "ABC" is still stored in the lookup tables below.
				if("ume.r3.connection.master.r3name".equals(entry.getKey())) {
				    //the r3name is only passed on when a message server host is configured
				    if(parameters.get("ume.r3.connection.master.msghost") != null) {
				        dsConf.setPrivateSectionElement(privateProperty);
				    }
				} else {
				    dsConf.setPrivateSectionElement(privateProperty);
				}
			}
		}
        // init gets the finished configuration before the enabled and logon states are set; the
        // two flags are applied independently.
        R3Persistence result = new R3Persistence();
        result.init(dsConf);
		if (isEnabled) {
		    result.activate();
		} else {
		    result.deactivate();
		}
        if(isLogonEnabled) {
		    result.activateLogon();
		} else {
		    result.deactivateLogon();
		}
		// The datasource is registered with PrincipalDatabagFactory before any lookup table of
		// this factory refers to it.
		PrincipalDatabagFactory.getInstance().addDataSource(result);
		mTenantDataSourceMap.put(tenant.toLowerCase(), result);
		mAdapterDataSourceMap.put(dsConf.getDataSourceID(), result);
		mAdapterSAPSystemMap.put(dsConf.getDataSourceID(), r3name);
		mAdapterSAPClientMap.put(dsConf.getDataSourceID(), client);
		// Key order {client, r3name}, e.g. {"001", "ABC"} maps to this tenant.
		mSidClientTenant.put(new String[]{client, r3name}, tenant);
		addMapping(tenant,
					description,
					sapLogonTicketClient,
					dsConf.getDataSourceID(),
					logonurl1,
					logonurl2,
					logonurl3,
					portalAlias
					);
	}

	/**
	 * Validates and left-pads a client number: null or empty is rejected, more than three
	 * characters is rejected before padding, and "7" becomes "007" while "42" becomes "042".
	 * Digits are checked after padding, so "a" is rejected with "00a" in the message.
	 */
	private String checkClient(String client) throws UMException {
		if(client == null || "".equals(client)) {
			throw new UMException("No client specified.");
		}
		if(client.length() > 3) {
			throw new UMException("Client \"" + client + "\" is not allowed. Value range is 000...999");
		}
		int size = client.length();
		if(size < 3) {
			if(size < 2) {
				client = "00" + client;
			} else {
				client = "0" + client;
			}
		}
		for(int i = 0; i < client.length(); i++) {
			if(client.charAt(i) < '0' || client.charAt(i) > '9') {
				throw new UMException("Client \"" + client + "\" is not allowed. Value range is 000...999");
			}
		}
		return client;
	}

	/**
	 * The tenant must already be registered, compared without case; a null URL removes the stored
	 * one and the getter then returns null. The same holds for the url2 and url3 setters.
	 */
	public void setTenantLogonUrl1(String tenant, String url1) throws UMException {
		if(mTenantsLowerCase.contains(tenant.toLowerCase())) {
			if(url1 != null) {
				mTenantLogonUrl1Map.put(tenant.toLowerCase(), url1);
			} else {
				mTenantLogonUrl1Map.remove(tenant.toLowerCase());
			}
		} else {
			throw new UMException("Cannot set logon url1 because tenant \"" + tenant + "\" is not available.");
		}
	}

	public void setTenantLogonUrl2(String tenant, String url2) throws UMException {
		if(mTenantsLowerCase.contains(tenant.toLowerCase())) {
			if(url2 != null) {
				mTenantLogonUrl2Map.put(tenant.toLowerCase(), url2);
			} else {
				mTenantLogonUrl2Map.remove(tenant.toLowerCase());
			}
		} else {
			throw new UMException("Cannot set logon url2 because tenant \"" + tenant + "\" is not available.");
		}
	}

	public void setTenantLogonUrl3(String tenant, String url3) throws UMException {
		if(mTenantsLowerCase.contains(tenant.toLowerCase())) {
			if(url3 != null) {
				mTenantLogonUrl3Map.put(tenant.toLowerCase(), url3);
			} else {
				mTenantLogonUrl3Map.remove(tenant.toLowerCase());
			}
		} else {
			throw new UMException("Cannot set logon url3 because tenant \"" + tenant + "\" is not available.");
		}
	}

	/**
	 * A null portal alias is rejected. A null tenant removes the alias mapping; otherwise the
	 * tenant must be registered and the lower-case alias is mapped to it, replacing any tenant it
	 * pointed to before.
	 */
	public void setPortalAlias(String tenant, String portalAlias) throws UMException {
		if(portalAlias != null) {
			if(tenant != null) {
				if(mTenantsLowerCase.contains(tenant.toLowerCase())) {
					mPortalAliasTenantMap.put(portalAlias.toLowerCase(), tenant);
				} else {
					throw new UMException("Cannot set description because tenant \"" + tenant + "\" is not available.");
				}
			} else {
				mPortalAliasTenantMap.remove(portalAlias.toLowerCase());
			}
		} else {
			throw new UMException("Portalalias must not be null.");
		}
	}

	/**
	 * A null description is stored as well, and getTenantDescription then falls back to the tenant
	 * id.
	 */
	public void setTenantDescription(String tenant, String description) throws UMException {
		if(mTenantsLowerCase.contains(tenant.toLowerCase())) {
			mTenantDescriptionMap.put(tenant.toLowerCase(),description);
		} else {
			throw new UMException("Cannot set description because tenant \"" + tenant + "\" is not available.");
		}
	}

	/**
	 * Called only after the datasource is registered. isFirstTenant is read before the tenant is
	 * added, so the TenantGroups datasource is created and registered once per factory, when its
	 * first tenant arrives.
	 */
	private void addMapping(String tenant,
							String description,
							String sapLogonTicketClient,
							String adapter,
							String logonurl1,
							String logonurl2,
							String logonurl3,
							String portalAlias
							) throws UMException {
		boolean isFirstTenant = mTenants.isEmpty();
		mTenants.add(tenant);
		mTenantsLowerCase.add(tenant.toLowerCase());
		mLogonTicketClientsLowerCase.add(sapLogonTicketClient.toLowerCase());
		mAdapterTenantMap.put(adapter, tenant);
		mTenantAdapterMap.put(tenant.toLowerCase(), adapter);
		// A null URL removes any entry left under the same lower-case tenant key; a null portal
		// alias leaves existing alias mappings alone.
		if(logonurl1 != null) {
			mTenantLogonUrl1Map.put(tenant.toLowerCase(), logonurl1);
		} else {
			mTenantLogonUrl1Map.remove(tenant.toLowerCase());
		}
		if(logonurl2 != null) {
			mTenantLogonUrl2Map.put(tenant.toLowerCase(), logonurl2);
		} else {
			mTenantLogonUrl2Map.remove(tenant.toLowerCase());
		}
		if(logonurl3 != null) {
			mTenantLogonUrl3Map.put(tenant.toLowerCase(), logonurl3);
		} else {
			mTenantLogonUrl3Map.remove(tenant.toLowerCase());
		}
		if(portalAlias != null) {
			mPortalAliasTenantMap.put(portalAlias.toLowerCase(), tenant);
		}

		mTenantDescriptionMap.put(tenant.toLowerCase(), description);
		if(isFirstTenant) {
			TenantGroups tgds = new TenantGroups();
			tgds.init(null);
			PrincipalDatabagFactory.getInstance().addDataSource(tgds);
		}
		mTenantGroupIds.add(
			TenantGroups.getUniqueIdFromName(tenant));
			
		// Both directions of the ticket client mapping are stored, and the ticket client is kept
		// in its normalized form.
		mAdapterLogonTicketClientMap.put(adapter, sapLogonTicketClient);

		mLogonTicketClientAdapterMap.put(sapLogonTicketClient, adapter);
		
		mLogonTicketClients.add(sapLogonTicketClient);
	}

	/**
	 * Example: "acme_1" is valid, while "all" and "a-b" are not; an empty string passes the loop
	 * and returns true, and addR3DataSourceInstance rejects it earlier.
	 */
	public boolean isTenantNameValid(String tenant) {
		String upperTenant = tenant.toUpperCase();
		if("ALL".equals(upperTenant)) {
			return false;
		}
		for(int i = 0; i < upperTenant.length(); i++) {
			char c = upperTenant.charAt(i);
			if((c < 'A' || c > 'Z') && (c < '0' || c > '9') && c != '_') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the field itself, so callers see later additions and any change they make affects
	 * this factory.
	 */
	public IPersistenceCollection getTenants() {
		return mTenants;
	}

	public IPersistenceCollection getLogonTicketClients() {
		return mLogonTicketClients;
	}
	
	public String getLogonTicketClientForAdapter(String adapter) {
		return (String)mAdapterLogonTicketClientMap.get(adapter);
	}

	public String getAdapterForLogonTicketClient(String logonTicketClient) {
		return (String)mLogonTicketClientAdapterMap.get(logonTicketClient);
	}

	public IPersistenceCollection getTenantGroupIds() throws UMException {
		return mTenantGroupIds;
	}

	/**
	 * The alias is lower-cased before the lookup, matching how setPortalAlias and addMapping store
	 * it.
	 */
	public String getTenantForPortalAlias(String portalAlias) {
		return (String)mPortalAliasTenantMap.get(portalAlias.toLowerCase());
	}

	/**
	 * Falls back to the tenant string as passed in when no description is stored.
	 */
	public String getTenantDescription(String tenant) {
		String result = (String)mTenantDescriptionMap.get(tenant.toLowerCase());
		if(result != null) {
			return result;
		}
		return tenant;
	}

	public String getTenantLogonUrl1(String tenant) {
		return (String)mTenantLogonUrl1Map.get(tenant.toLowerCase());
	}

	public String getTenantLogonUrl2(String tenant) {
		return (String)mTenantLogonUrl2Map.get(tenant.toLowerCase());
	}

	public String getTenantLogonUrl3(String tenant) {
		return (String)mTenantLogonUrl3Map.get(tenant.toLowerCase());
	}

	public IDataSource getDataSourceForAdapter(String adapter) {
		return (IDataSource)mAdapterDataSourceMap.get(adapter);
	}

	public IDataSource getDataSourceForTenant(String tenant) {
		return (IDataSource)mTenantDataSourceMap.get(tenant.toLowerCase());
	}

	public String getAdapterIdForTenant(String tenant) {
		return (String) mTenantAdapterMap.get(tenant.toLowerCase());
	}

	public String getSAPSystemForAdapter(String adapter) {
		return (String)mAdapterSAPSystemMap.get(adapter);
	}
	
	public String getSAPClientForAdapter(String adapter) {
		return (String)mAdapterSAPClientMap.get(adapter);
	}

	/**
	 * Maps a tenant in any case to the case it was registered with, through the adapter: "ACME"
	 * gives "Acme" if it was registered as "Acme", and unknown tenants give null.
	 */
	public String getNomalizedTenantId(String tenant) {
		String adapter = getAdapterIdForTenant(tenant);
		if(adapter != null) {
			return getTenantIdForAdapter(adapter);
		}
		return null;
	}

	public String getTenantIdForAdapter(String adapter) {
		return (String)mAdapterTenantMap.get(adapter);
	}
	
	public boolean isTenantAvailable(String tenant) {
		return mTenantsLowerCase.contains(tenant.toLowerCase());
	}
	
	public boolean isSAPLogonTicketClientAvailable(String sapLogonTicketClient) {
		return mLogonTicketClientsLowerCase.contains(sapLogonTicketClient.toLowerCase());
	}
	
	/**
	 * Builds the key as {client, sid} to match the stored order; the client must be in padded
	 * form, so "1" does not find an entry stored under "001".
	 */
	public String getTenantFromSidClient(String sid, String client) {
		return (String)mSidClientTenant.get(new String[]{client, sid});
	}
	
}
