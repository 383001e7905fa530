/*
 * Exposes the roles of an ABAP backend, read over RFC through R3JCoProxy, as UME principals of one
 * type, GRUP or ROLE, chosen once in localInitialization. Role names, descriptions and
 * collective-role links are loaded into a Buffer snapshot that checkBufferRefresh rebuilds at
 * start-up, from a background thread once the refresh interval has passed, and on explicit
 * refreshRoleBuffer calls. Attribute reads, existence checks and searches work on one snapshot of
 * _activeBuffer, while users assigned to a role are read from the backend on demand, or from a
 * per-user scan kept in the buffer when BAPI_USER_GETLIST is absent. Roles cannot be created or
 * deleted here. A Transaction only queues membership updates, and commit applies them by rewriting
 * each affected user's role list in the backend.
 */
package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.imp.GroupFactory;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.ISearchCriteria;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.datasource.imp.r3persistence.LogUtil;
import com.sap.security.core.persistence.datasource.imp.r3persistence.NameCreator;
import com.sap.security.core.persistence.datasource.imp.r3persistence.PatternMatcher;
import com.sap.security.core.persistence.datasource.imp.r3persistence.R3JCoProxy;
import com.sap.security.core.persistence.datasource.imp.r3persistence.Util;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.util.IUMTrace;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

public class R3RoleDataSource extends R3PersistenceBase {

	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/R3RoleDataSource.java#2 $ from $DateTime: 2011/08/04 13:24:27 $ ($Change: 26196 $)";

	private static final IUMTrace LOG = InternalUMFactory.getTrace(R3RoleDataSource.class.getName());

	/**
	 * Holds "GRUP" or "ROLE" and is assigned only from those literals in localInitialization.
	 * Several checks compare it with == against the same literals, so any new assignment must also
	 * use a literal. It is null until initialization has run, so the PRINCIPAL_TYPE.equals calls
	 * fail if a query arrives before that.
	 */
	private String PRINCIPAL_TYPE;

	private static final String USER_DATASOURCE_ID = "ume.r3.roles.user_datasource_id";
	/**
	 * ID of the user data source that supplies role members. Member IDs naming any other data
	 * source are rejected in doAssignmentChange and ignored in doSearchByMember.
	 */
	private String	_userDatasourceID = null;

	private static final String REFRESH_INTERVAL_MINS = "ume.r3.roles.refresh_interval_mins";
	/**
	 * Lifetime of a buffer in minutes. It defaults to 30 and may be configured to any value of at
	 * least 1; checkBufferRefresh converts it to milliseconds.
	 */
	private int _bufferRefreshIntervalMinutes = 30;
	
	private static final String NO_DERIVED = "ume.r3.roles.no_derived";
	/**
	 * When true, every role RFC sends IF_REPLACE_DERIVED = "X". This covers the buffer load, the
	 * per-user scan and the user-role search.
	 */
	private boolean _noDerivedRoles = false;

	public static final String COLLECTIVE_GROUPS_AS_PARENTS = "ume.r3.roles.sp_zero_hierarchy";
	/**
	 * Read only in GRUP mode. It picks which side of a collective-role link goes into members and
	 * which into memberOf when the buffer is built.
	 */
	private boolean _collectiveGroupsAsParents = false;

	private NameCreator _nameCreator;	


	private R3JCoProxy.FunctionTemplate _prgnJ2eeGetRoles = null;
	private R3JCoProxy.FunctionTemplate _prgnJ2eeUserGetRolenames = null;
	/**
	 * May be null when the backend lacks the module, and nothing checks that at start-up.
	 * getUsersInRole then falls back to the buffered per-user scan. The other two templates are
	 * required.
	 */
	private R3JCoProxy.FunctionTemplate _bapiUserGetList = null;	

	/**
	 * Static registry of every instance ever constructed, used by refreshRoleBuffer. Instances are
	 * added in the constructor and never removed.
	 */
	private static LinkedList _instances = new LinkedList();

	private static final String MEMBER_NS = "com.sap.security.core.usermanagement.relation";
	private static final String MEMBER_ATT = "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE";

	/**
	 * Current role snapshot. checkBufferRefresh replaces it as a whole and never clears it.
	 * Readers copy it into a local first, so one call keeps working on one buffer even if a
	 * refresh swaps it meanwhile; doAssignmentChange is the one writer that patches the live
	 * buffer in place.
	 */
	private Buffer _activeBuffer = null;

	public R3RoleDataSource() {
		// LOG_BASE is the logger field used by the base class; it is pointed at this class's trace
		// before anything else runs.
		LOG_BASE = LOG;
		_instances.add(this);
	}	

	//
	// Datasource lifecycle
	//

	protected void assertResponsibility(DSConfigurationModel config) throws Exception {
		// Each responsible principal type must be GRUP or ROLE. Each namespace must be the
		// usermanagement namespace, accepting uniquename, displayname or description, or
		// MEMBER_NS, accepting only MEMBER_ATT. The first mismatch throws and stops
		// initialization.
		Hashtable h = config.getResponsibleFor();
		for(Enumeration e1 = h.keys(); e1.hasMoreElements();) {
			String RespPrinTy = (String) e1.nextElement();
			if (	(false == "GRUP".equals(RespPrinTy)) &&
					(false == "ROLE".equals(RespPrinTy)))
			{
				throw new PersistenceException("Datasource " + getId() + ": Unsupported principal type \""+RespPrinTy+"\".");
			}
			DSPrincipalModel _principal = (DSPrincipalModel) h.get(RespPrinTy);			
			Hashtable h2 = _principal.getResponsibleNameSpaceAttributes();
			for (Enumeration e2 = h2.keys(); e2.hasMoreElements(); ) {
				String RespNs = (String) e2.nextElement();
				Vector v = (Vector) h2.get(RespNs);
				int Cnt2 = v.size();
				for (int ii = 0; ii < Cnt2; ii++) {
					boolean accepted = false;
					String RespName = (String) v.get(ii);
					if ("com.sap.security.core.usermanagement".equals(RespNs)) {
						if (	("description".equals(RespName)) ||
								("displayname".equals(RespName)) ||
								("uniquename".equals(RespName))
						) {
							accepted = true;
						}
					}
					else if (MEMBER_NS.equals(RespNs)) {
						if (MEMBER_ATT.equals(RespName)) {
							accepted = true;
						}
					}
					else {
						// An unknown namespace throws here, before its attribute names are
						// checked.
						throw new PersistenceException("Datasource "+getId()+": Unsupported namespace \""+RespNs+"\"");
					}

					// Reached only for a known namespace whose attribute name is not in its
					// accepted set.
					if (!accepted) {
						throw new PersistenceException("Datasource "+getId()+": Unsupported attribute name \""+RespName+"\". Principal type: "+RespPrinTy+", namespace: "+RespNs);
					}
				}
			}
		}
	}

	protected void localInitialization(DSConfigurationModel config) throws Exception {
		String METHOD = "localInitialization()";

		// User datasource ID: Required
		String v = config.getPrivateAttribute(USER_DATASOURCE_ID);
		// The user data source ID is required. It is handed to doInitRfc together with the config
		// before any function template is looked up through _backendProxy.
		if (v != null) {
			_userDatasourceID = v;
			LOG.debugT(METHOD, "User Data Source ID: "+_userDatasourceID);
			doInitRfc(config, _userDatasourceID);
		}
		else {
			throw new PersistenceException("Datasource "+config.getDataSourceID()+" cannot be initialized because "+
										   "the required property "+USER_DATASOURCE_ID+" is not specified");
		}

		// Responsible for groups or roles?
		Vector v_priTy = config.getResponsiblePrincipalTypes();
		// Exactly one of GRUP or ROLE must be configured. Having both, or neither, fails
		// initialization.
		if (v_priTy.contains("GRUP")) {
			if (v_priTy.contains("ROLE")) {
				throw new PersistenceException("R3RoleDataSource cannot be responsible for groups and roles"+
											   "at the same time");
			}
			PRINCIPAL_TYPE = "GRUP";
			LOG.infoT(METHOD, "R3RoleDataSource representing backend roles as UME groups");
		}
		else if (v_priTy.contains("ROLE")) {
			// In ROLE mode collective roles are dropped when the buffer is built, so only single
			// roles become principals.
			PRINCIPAL_TYPE = "ROLE";
			LOG.infoT(METHOD, "R3RoleDataSource representing backend single roles as UME roles and ignoring backend collective roles");
		}
		else {
			throw new PersistenceException("R3RoleDataSource not responsible for either groups"+
										   " (GRUP) or roles (ROLE)");
		}

		// Create name creator
		_nameCreator = new NameCreator(getId(), _userDatasourceID,
									   PRINCIPAL_TYPE, "USER");

		// Refresh interval: Optional, numeric
		v = config.getPrivateAttribute(REFRESH_INTERVAL_MINS);
		if (v != null) {
			try {
				// For example, "15" gives a 15-minute lifetime, while "abc" or "0" fails
				// initialization with a PersistenceException.
				_bufferRefreshIntervalMinutes = Integer.parseInt(v);
			}
			catch (NumberFormatException nfe) {
				throw new PersistenceException("Optional property "+REFRESH_INTERVAL_MINS+
											   " must be numeric (actual: "+v+")");
			}
			if (_bufferRefreshIntervalMinutes < 1) {
				throw new PersistenceException("Optional property "+REFRESH_INTERVAL_MINS+
											   " has a minimum value of 1 (actual: "+v+")");
			}
		}
		LOG.debugT(METHOD, "Refreshing cache every "+_bufferRefreshIntervalMinutes+" minutes");

		v = config.getPrivateAttribute(NO_DERIVED);
		if (v!= null) {
			// Any value other than a case-insensitive "true" leaves the flag false.
			_noDerivedRoles = "true".equalsIgnoreCase(v);
		}
		LOG.debugT(METHOD, "Derived ABAP roles will "+(_noDerivedRoles?"NOT ":"")+
				   "be used as UME groups");

		// The hierarchy flag is read only for groups, because ROLE mode keeps no collective roles
		// to link.
		if (PRINCIPAL_TYPE == "GRUP") {
			v = config.getPrivateAttribute(COLLECTIVE_GROUPS_AS_PARENTS);
			if (v != null) {
				_collectiveGroupsAsParents = "true".equalsIgnoreCase(v);
			}
			LOG.debugT(METHOD, "Representing ABAP composite roles as "+
					   (_collectiveGroupsAsParents?"parent ":"child ")+
					   "groups of the ABAP single roles which they contain");
		}

		_prgnJ2eeGetRoles =
			_backendProxy.getRepository().getFunctionTemplate("PRGN_J2EE_GET_ROLES");
		_prgnJ2eeUserGetRolenames =
			_backendProxy.getRepository().getFunctionTemplate("PRGN_J2EE_USER_GET_ROLENAMES");
		_bapiUserGetList =
			_backendProxy.getRepository().getFunctionTemplate("BAPI_USER_GETLIST");
		// Only these two modules are mandatory; BAPI_USER_GETLIST is optional.
		if ((_prgnJ2eeGetRoles == null) || (_prgnJ2eeUserGetRolenames == null)) {
			throw new PersistenceException("Function modules PRGN_J2EE_GET_ROLES and "+
										   "PRGN_J2EE_USER_GET_ROLENAMES must be present in the backend "+
										   "system to use R3RoleDataSource.");
		}

		// This forced first load makes _activeBuffer non-null before any query method dereferences
		// it. An RFC failure here fails the whole initialization.
		checkBufferRefresh(false, false, true);


		// Background thread checking once a minute whether the buffer has expired
		class MyRunnable implements Runnable {

			/**
			 * The loop never ends. The thread is made a daemon below so it does not keep the VM
			 * alive.
			 */
			public void run() {
				String METHOD = "Runnable.run()";

				boolean infiniteRunning = true;
				while (infiniteRunning) {
					try {
						// An interrupt only cuts the one-minute wait short; the loop carries on.
						Thread.sleep(60000);
					}
					catch (InterruptedException i_ex) {
					}
					try {
						// Without forceRefresh this reloads only once the interval has passed, and
						// after a reload it starts UME group cache invalidation. Exceptions are
						// logged so the loop survives, and the old buffer stays active.
						checkBufferRefresh(false, true, false);
					}
					catch (Exception ex) {
						LOG.errorT(METHOD, "Exception during background update of role data buffer", ex);
					}
				}
			}
		}

		Runnable r = new MyRunnable();
		Thread t = new Thread(r,
							  "R3RoleDataSource_UpdateThread["+(System.identityHashCode(this))+"]");
		t.setDaemon(true);
		t.start();
	}

	//
	// Query section
	//

	public IPersistenceCollection getAllAttributes(IPrincipalDatabag principal, String namespace)
		throws PersistenceException
	{
		String METHOD = "getAttributeNames()";

		IPersistenceCollection result = null;
		try {
			LogUtil.logEntering(LOG, METHOD, new Object[] {principal, namespace});
			
			String[] parts = principal.getIDParts();
			String principalType = parts[0];
			// Only principals of this source's type get attribute names. Another type or an
			// unknown namespace yields an empty collection, never null.
			if (PRINCIPAL_TYPE.equals(principalType)) {
												
				if ("com.sap.security.core.usermanagement".equals(namespace)) {
					result = new PersistenceCollection(3);
					result.add("uniquename");
					result.add("description");
					result.add("displayname");
				}
				else if (MEMBER_NS.equals(namespace)) {
					result = new PersistenceCollection(1);
					result.add(MEMBER_ATT);
				}
				else {
					result = new PersistenceCollection();
				}
			}
			else {
				result = new PersistenceCollection();
			}
			
		}
		catch (Exception e) {
			PersistenceException ee = newPersistenceException(LOG, METHOD, e);
			LogUtil.exitMethodWithException(LOG, METHOD, ee);
			throw ee;
		}
		finally {
			LogUtil.logExiting(LOG, METHOD, result);
		}
		return result;
	}


	public IPersistenceCollection getAllNamespaces(IPrincipalDatabag principal)
		throws PersistenceException
	{
		String METHOD = "getAttributeNamespaces()";

		IPersistenceCollection result = null;
		try {
			LogUtil.logEntering(LOG, METHOD, new Object[] {principal});

			String[] parts = principal.getIDParts();
			String principalType = parts[0];
			// Same rule as for attribute names: other principal types get an empty collection.
			if (PRINCIPAL_TYPE.equals(principalType)) {
				assertInitialization();
				result = new PersistenceCollection(2);
				result.add("com.sap.security.core.usermanagement");
				result.add(MEMBER_NS);
			}
			else {
				result = new PersistenceCollection();
			}
		}
		catch (Exception e) {
			PersistenceException ee = newPersistenceException(LOG, METHOD, e);
			LogUtil.exitMethodWithException(LOG, METHOD, ee);
			throw ee;
		}
		finally {
			LogUtil.logExiting(LOG, METHOD, result);
		}

		return result;
	}


	protected String getPrivateIDPart(IPrincipalDatabag principal)
		throws PersistenceException
	{
		String METHOD = "getPrivateIDPart";

		String result = null;
		try {
			LogUtil.logEntering(LOG, METHOD, new Object[] {principal});
			LOG.debugT(METHOD, "R3RoleDataSource cannot create new roles. Method getPrivateIDPart() is pointless "+
					   "in this case. As it was called by UME persistence manager anyway, returning dummy data");
			result = "DUMMY";
		}
		catch (Exception e) {
			PersistenceException ee = newPersistenceException(LOG, METHOD, e);
			LogUtil.exitMethodWithException(LOG, METHOD, ee);
			throw ee;
		}
		finally {
			LogUtil.logExiting(LOG, METHOD, result);
		}

		return result;
	}

	public void populatePrincipalDatabag(IInternalPrincipalDatabag principal,
										 AttributeList attributes)
		throws PersistenceException
	{
		String METHOD = "populatePrincipalDatabag(AttributeList)";

		try {
			LogUtil.logEntering(LOG, METHOD, new Object[]{attributes});

			assertInitialization();

			// A null list does nothing. Each attribute is populated through the three-argument
			// overload, and its boolean result is ignored.
			if (attributes != null) {
				for (int i = 0; i < attributes.getSize(); i++) {
					populatePrincipalDatabag(principal, attributes.getNameSpaceOfAttributeAt(i), attributes.getAttributeNameOfAttributeAt(i));
				}
			}
		}
		catch(Exception e) {
			PersistenceException ee = newPersistenceException(LOG, METHOD, e);
			LogUtil.exitMethodWithException(LOG, METHOD, ee);
			throw ee;
		}
		finally {
			LogUtil.logExiting(LOG, METHOD);
		}
	}

	public boolean populatePrincipalDatabag(IInternalPrincipalDatabag principal,
											String nameSpace, String attributeName)
		throws PersistenceException
	{
		String METHOD = "populatePrincipalDatabag(String, String)";

		boolean _result = false;
		try {
			LogUtil.logEntering(LOG, METHOD, new Object[] {principal, nameSpace, attributeName});

			assertInitialization();

			// Current underlying Buffer is necessary for doing particular look up on.
			Buffer currentBuffer = _activeBuffer;

			String[] parts = principal.getIDParts();
			String principalType = parts[0];

			// ID parts are [type, data source ID, role name]. Returning false lets another data
			// source handle the attribute.
			if ((!PRINCIPAL_TYPE.equals(principalType)) || (!getId().equals(parts[1])) ||
				(!feelsResponsible(principalType, nameSpace, attributeName))) {
				LOG.debugT(METHOD, "Not responsible for populating this attribute");
				_result = false;
				return _result;
			}

			String roleName = parts[2];

			// A role missing from the snapshot marks the principal as nonexistent and populates
			// nothing.
			RoleData rd = (RoleData)currentBuffer.roles.get(roleName);
			if (rd == null) {
				principal.setExists(false);
				_result = false;
				return _result;
			}

			principal.setExists(true);
			
			if ("com.sap.security.core.usermanagement".equals(nameSpace) &&
				("uniquename".equals(attributeName) ||
				 "displayname".equals(attributeName))) {
				// Both uniquename and displayname take the backend role name as their value.
				Util.populateEmptyIfNeeded(principal, nameSpace, attributeName);
				principal.addAttributeValue(nameSpace, attributeName, roleName);
			}
			else if ("com.sap.security.core.usermanagement".equals(nameSpace) &&
					 "description".equals(attributeName)) {
				Util.populateEmptyIfNeeded(principal, nameSpace, attributeName);
				principal.addAttributeValue(nameSpace, attributeName, rd.description);
			}
			else if (MEMBER_NS.equals(nameSpace) && MEMBER_ATT.equals(attributeName)) {
				Util.populateEmptyIfNeeded(principal, nameSpace, attributeName);

				// write member groups
				if (PRINCIPAL_TYPE == "GRUP") {
					if (rd.members != null) {
						for (Iterator i = rd.members.iterator(); i.hasNext();) {
							RoleData mem = (RoleData)i.next();
							String mempid = _nameCreator.getExternalRoleName(mem.name);
							principal.addAttributeValue(nameSpace, attributeName, mempid);
						}
					}
				} // if (PRINCIPAL_TYPE)

				// When BAPI_USER_GETLIST exists, this costs at least one backend call on every
				// populate of the member attribute.
				Set uInRole = getUsersInRole(roleName);
				if (uInRole != null) {
					Iterator ui = uInRole.iterator();
					while (ui.hasNext()) {
						String u = (String)ui.next();
						String uname = _nameCreator.getExternalUserName(u);
						principal.addAttributeValue(nameSpace, attributeName, uname);
					}
				}
			}
			else {
				throw new PersistenceException("R3RoleDataSource does not know attribute "+
											   attributeName);
			}
			

			_result = true;
			return _result;
		}
		catch (Exception e) {
			PersistenceException ee = newPersistenceException(LOG, METHOD, e);
			LogUtil.exitMethodWithException(LOG, METHOD, ee);
			throw ee;
		}
		finally {
			LogUtil.logExiting(LOG, METHOD, new Boolean(_result), new Object[] {principal});
		}
	}

	// Reads the users assigned to the given role.
	private Set getUsersInRole(String roleName) throws Exception {
		String METHOD = "getUsersInRole()";

		Set result = null;
		try {
			LogUtil.logEntering(LOG, METHOD, new Object[] {roleName});

			// Without the BAPI, a snapshot lacking user assignments forces a full refresh that
			// scans every backend user, then re-reads _activeBuffer. The result is the role's
			// memberUsers set, or null when the role is unknown or has no users.
			if (_bapiUserGetList == null) {
				// Without BAPI_USER_GETLIST, use the user assignments held in the buffer.
				Buffer currentBuffer = _activeBuffer;
				if (!currentBuffer.userCacheFilled) {
					checkBufferRefresh(true, false, true);
					currentBuffer = _activeBuffer;
				}
				RoleData rd = (RoleData)currentBuffer.roles.get(roleName);
				result = (rd != null ? rd.memberUsers : null);
			}
			else {
				LOG.debugT(METHOD, "Using BAPI_USER_GETLIST for reading users in role");
				R3JCoProxy.Client client = _backendProxy.getClient();
				try {

					// Create ABAP-shaped today
					Calendar today = Calendar.getInstance();
					int year = today.get(Calendar.YEAR);
					// Calendar.MONTH is zero-based, so March reads 2 and becomes 3. Month and day
					// are padded to two digits, so March 7 yields year + "0307", the yyyymmdd form
					// used in the FROM_DAT and TO_DAT selections.
					int month = today.get(Calendar.MONTH);
					month = month + 1;
					int day = today.get(Calendar.DAY_OF_MONTH);
					String todayABAP = "" + year +
						(month < 10 ? "0" : "") + month +
						(day < 10 ? "0" : "") + day;
					LOG.debugT(METHOD, "Current date in ABAP format: {0}", new Object[] {todayABAP});
							
					R3JCoProxy.Function f = _bapiUserGetList.getFunction();

					R3JCoProxy.ParameterList pl = f.getTableParameterList();
					R3JCoProxy.Table t = pl.getTable("SELECTION_RANGE");

					// Select on AGR_NAME.
					t.appendRow();
					// Three selection rows on ACTIVITYGROUPS. The first selects the role name, and
					// the next two select assignments valid today (from date up to today, to date
					// from today on).
					t.setValue("ACTIVITYGROUPS", "PARAMETER");
					t.setValue("AGR_NAME", "FIELD");
					t.setValue("I", "SIGN");
					t.setValue("EQ", "OPTION");
					t.setValue(roleName, "LOW");

					// Select on FROM_DAT .LE. today
					t.appendRow();
					t.setValue("ACTIVITYGROUPS", "PARAMETER");
					t.setValue("FROM_DAT", "FIELD");
					t.setValue("I", "SIGN");
					t.setValue("LE", "OPTION");
					t.setValue(todayABAP, "LOW");
					
					// Select on TO_DAT .GE. today
					t.appendRow();
					t.setValue("ACTIVITYGROUPS", "PARAMETER");
					t.setValue("TO_DAT", "FIELD");
					t.setValue("I", "SIGN");
					t.setValue("GE", "OPTION");
					t.setValue(todayABAP, "LOW");

					client.execute(f);
					logRFCFunction(METHOD, f, null);

					// Anything bad happened?
					R3JCoProxy.Table tabReturn = pl.getTable("RETURN");
					handleBapiRet2Table(METHOD, "BAPI_USER_GETLIST", tabReturn);

					// Read table with member users
					R3JCoProxy.Table userlist = pl.getTable("USERLIST");
					// No users yields null rather than an empty set; callers test for null.
					if (userlist.getNumRows() == 0) {
						LOG.debugT(METHOD, "No users assigned to role");
						result = null;
						return result;
					}

					result = new HashSet();

					for (int i = 0; i < userlist.getNumRows(); i++) {
						userlist.setRow(i);

						// Get user name
						String sUser = userlist.getString("USERNAME");
						result.add(sUser);
					}
					
					// Also collect the users that have one of the direct users as
					// reference user.
					// BLOCKSIZE: Search for REF_USER for at most this number of users
					// at the same time.
					Set sDirectUser = new HashSet(result);
					int nDirectUsers = sDirectUser.size();
					LOG.debugT(METHOD, "{0} directly assigned users found. Search users that have "+
							   "one of them as reference user", new Object[] {new Integer(nDirectUsers)});
					
					f = _bapiUserGetList.getFunction();
					final int BLOCKSIZE = 100;
					int n =0;
					Iterator iDirectUser = sDirectUser.iterator();
					while (iDirectUser.hasNext()) {
						String sDirectUserSingle = (String)iDirectUser.next();
						n++;
						
						pl = f.getTableParameterList();
						t = pl.getTable("SELECTION_RANGE");
						
						// Select with this REF_USER
						t.appendRow();
						t.setValue("REF_USER", "PARAMETER");
						t.setValue("REF_USER", "FIELD");
						t.setValue("I", "SIGN");
						t.setValue("EQ", "OPTION");
						t.setValue(sDirectUserSingle, "LOW");

						// Selection rows accumulate in one function and execute per full block and
						// at the last user. For example, 250 direct users execute at n = 100, 200
						// and 250, three calls in total.
						if ((n == nDirectUsers) || (n % BLOCKSIZE == 0)) {
							// Execute once per full block and for the last user
							client.execute(f);

							logRFCFunction(METHOD, f, null);
							
							// Anything bad happened?
							tabReturn = pl.getTable("RETURN");
							handleBapiRet2Table(METHOD, "BAPI_USER_GETLIST", tabReturn);
							
							R3JCoProxy.Table refLi = pl.getTable("USERLIST");
							for (int i = 0; i < refLi.getNumRows(); i++) {
								refLi.setRow(i);
								
								// Get user name
								String sUser = refLi.getString("USERNAME");
								result.add(sUser);
							}

							// A fresh function is created for the next block so earlier REF_USER
							// rows do not pile up. None is needed after the last user.
							if (n != nDirectUsers) {
								f = _bapiUserGetList.getFunction();
							}
						}
					}
				}
				finally {
					// The client is released even when the RFC or the RETURN check throws.
					_backendProxy.releaseClient(client);
				}
			}
		}
		catch (Exception e) {
			LogUtil.exitMethodWithException(LOG, METHOD, e);
			throw e;
		}
		finally {
			LogUtil.logExiting(LOG, METHOD, result);
		}
		return result;
	}

	public boolean principalDatabagExists(IPrincipalDatabag principal)
		throws PersistenceException
	{
		String METHOD = "principalDatabagExists()";

		boolean result = false;
		try {
			LogUtil.logEntering(LOG, METHOD, new Object[] {principal});

			assertInitialization();

			Buffer currentBuffer = _activeBuffer;
			String[] parts = principal.getIDParts();
			// True only when type and data source ID match and the role name is a key of the
			// snapshot.
			if ((PRINCIPAL_TYPE.equals(parts[0])) && (getId().equals(parts[1]))) {
				if (currentBuffer.roles.containsKey(parts[2])) {
					result = true;
				}
			}
			else {
				result = false;
			}
		}
		catch (Exception e) {
			PersistenceException ee = newPersistenceException(LOG, METHOD, e);
			LogUtil.exitMethodWithException(LOG, METHOD, ee);
			throw ee;
		}
		finally {
			LogUtil.logExiting(LOG, METHOD, new Boolean(result));
		}

		return result;
	}

	public IPersistenceCollection searchPrincipalDatabags(ISearchCriteria criteria)
		throws PersistenceException
	{
		// Name and description searches are evaluated against the buffered
		// role data; member searches for users query the backend.
		
		String METHOD = "searchPrincipalDatabags()";

		IPersistenceCollection result = null;
		try {
			LogUtil.logEntering(LOG, METHOD, new Object[] {criteria});

			assertInitialization();

			String ptc = criteria.getPrincipalType();
			// Returns null rather than an empty collection for other principal types. It also
			// returns null further down when no criterion is one this source handles.
			if (!PRINCIPAL_TYPE.equals(ptc)) {
				LOG.debugT(METHOD, "Not responsible for objects of type {0}, but for {1}",
						   new Object[] {ptc, PRINCIPAL_TYPE});
				result = null;
				return result;
			}

			LinkedList searchResults = new LinkedList();
			for (int i = 0; i < criteria.getElementSize(); i++) {

				ISearchAttribute sa = criteria.getAttribute(i);
				String aNS = sa.getAttributeNameSpace();
				String aName = sa.getAttributeName();
				Object sA = sa.getAttributeValue();
				int operator = sa.getOperator();
				boolean caseSensitive = sa.isCaseSensitive();

				// Unhandled attributes are skipped quietly. A handled attribute with a null or
				// non-String value throws instead.
				if (!feelsResponsible(ptc, aNS, aName)) {
					LOG.debugT(METHOD, "Not responsible for type {0} namespace {1} name {2}. Ignoring.",
							   new Object[] {ptc, aNS, aName});
					continue;
				}

				if (sA == null) {
					throw new PersistenceException("R3RoleDataSource asked to search for attribute "+
												   aName+" with value <null>");
				}


				if (!(sA instanceof String)) {
					throw new PersistenceException("Attribute "+aName+" should be searched with value "+
												   "that is no string, but of type \""+sA.getClass().getName()+
												   "\" with value \""+sA.toString()+"\"");
				}
				
				String searchValue = (String)sA;

				IPersistenceCollection searchResult = null;

				if ("com.sap.security.core.usermanagement".equals(aNS) &&
					("uniquename".equals(aName) ||
					 "displayname".equals(aName))) { 
					searchResult = doSearchByName(searchValue, operator, caseSensitive);
				}
				else if ("com.sap.security.core.usermanagement".equals(aNS) && 
						 "description".equals(aName)) {
					searchResult = doSearchByDescription(searchValue, operator, caseSensitive);
				}
				else if (MEMBER_NS.equals(aNS) && MEMBER_ATT.equals(aName)) {
					searchResult = doSearchByMember(searchValue);
				}
				else {
					throw new PersistenceException("Search for attribute "+
												   aName+" in namespace "+aNS+
												   " is not supported by R3RoleDataSource");
				}
				
				searchResults.add(searchResult);
			}
			
			// Consolidate result
			if (searchResults.size() == 0) {
				LOG.debugT(METHOD, "No responsible attributes to search for found");
				result = null;
				return result;
			}

			// A single criterion's result is used as is. Several are merged by buildUnion in OR
			// mode or by buildIntersection otherwise.
			if (searchResults.size() == 1) {
				result = (IPersistenceCollection)searchResults.getFirst();
			}
			else {
				IPersistenceCollection[] sResults = (IPersistenceCollection[])searchResults.toArray(new IPersistenceCollection[0]);
				if (criteria.isOrMode()) {
					result = buildUnion(sResults);
				}
				else {
					result = buildIntersection(sResults);
				}
			}


			// Check size of search result

			int actualResults = result.size();
			int maxResults = criteria.getSearchSizeLimit();
			// A limit of 0 or less means unlimited. For example, 25 hits with a limit of 10 keep
			// the first 10 in iteration order and report the truncation through
			// criteria.errorOccurred.
			if ((maxResults > 0) && (actualResults > maxResults)) {
				
				LOG.debugT(METHOD, "Search delivered "+actualResults+
						   " records but only "+maxResults+" shall be returned. Discarding the rest.");
				IPersistenceCollection tresult = new PersistenceCollection(maxResults);
				Iterator it = result.iterator();
				for (int sj = 0; sj < maxResults; sj++) {
					tresult.add(it.next());
				}
				result = tresult;
				criteria.errorOccurred(4);
			}

		}
		catch (Exception e) {
			// Despite the log text, the exception is wrapped and rethrown to the caller.
			LOG.errorT(METHOD, "Search in the backend resulted in an exception. By UME design, this "+
					   "error is only given as \"incomplete search result\" to the caller.");
			PersistenceException ee = newPersistenceException(LOG, METHOD, e);
			LogUtil.exitMethodWithException(LOG, METHOD, ee);
			throw ee;
		}
		finally {
			LogUtil.logExiting(LOG, METHOD, result);
		}
		return result;
	}



	private IPersistenceCollection doSearchByName(String searchNameIn, int operator, boolean caseSensitive)
		throws Exception
	{
		String METHOD = "doSearchByName()";

		IPersistenceCollection result = null;
		try {
			LogUtil.logEntering(LOG, METHOD, new Object[] {searchNameIn, new Integer(operator), new Boolean(caseSensitive)});

			Buffer currentBuffer = _activeBuffer;

			result = new PersistenceCollection();

			// We have the name, now search for matches
			String searchName = (caseSensitive ? searchNameIn : Util.charWiseUpperCase(searchNameIn));

			// Operators other than EQUALS scan every key. GREATER_THAN and LESS_THAN use
			// String.compareTo, so "B" with GREATER_THAN selects keys such as "C_ROLE". An unknown
			// operator throws on the first key, and an empty buffer returns empty without
			// throwing.
			if (operator != ISearchAttribute.EQUALS_OPERATOR) {
				PatternMatcher pm = new PatternMatcher(searchName, false, caseSensitive);

				for (Iterator ir = currentBuffer.roles.keySet().iterator();
					 ir.hasNext();) {

					String uname = (String)ir.next();
					switch (operator) {
						
					case ISearchAttribute.LIKE_OPERATOR: {
						if (pm.matches(uname)) {
							result.add(_nameCreator.getExternalRoleName(uname));
						}
						break;
					}
					case ISearchAttribute.GREATER_THAN_OPERATOR: {
						if (uname.compareTo(searchName) > 0) {
							result.add(_nameCreator.getExternalRoleName(uname));
						}
						break;
					}
					case ISearchAttribute.LESS_THAN_OPERATOR: {
						if (uname.compareTo(searchName) < 0) {
							result.add(_nameCreator.getExternalRoleName(uname));
						}
						break;
					}
					default: {						
						throw new PersistenceException("Search operator "+operator+" unknown");
					}
					
					} //switch 
				} // for	
			}
			else {
				// EQUALS is a direct key lookup with no scan.
				if (currentBuffer.roles.containsKey(searchName)) {
					result.add(_nameCreator.getExternalRoleName(searchName));
				}
			}
		}
		catch (Exception e) {
			LogUtil.exitMethodWithException(LOG, METHOD, e);
			throw e;
		}
		finally {
			LogUtil.logExiting(LOG, METHOD, result);
		}
		return result;
	}

	private IPersistenceCollection doSearchByDescription(String searchDescriptionIn, int operator, boolean caseSensitive)
		throws Exception
	{
		String METHOD = "doSearchByDescription()";

		IPersistenceCollection result = null;
		try {
			LogUtil.logEntering(LOG, METHOD, new Object[] {searchDescriptionIn, new Integer(operator), new Boolean(caseSensitive)});

			Buffer currentBuffer = _activeBuffer;

			result = new PersistenceCollection();

			// Unlike name search, case-insensitive description search upper-cases both the search
			// value and each description, and EQUALS is handled inside the scan.
			String searchDescription = (caseSensitive ? searchDescriptionIn : Util.charWiseUpperCase(searchDescriptionIn));
			
			PatternMatcher pm = new PatternMatcher(searchDescription, false, caseSensitive);

			for (Iterator ir = currentBuffer.roles.keySet().iterator();
				 ir.hasNext();) {
				
				String uname = (String)ir.next();
				RoleData rd = (RoleData)currentBuffer.roles.get(uname);
				
				String description = (caseSensitive ? rd.description : Util.charWiseUpperCase(rd.description));
				switch (operator) {
					
				case ISearchAttribute.EQUALS_OPERATOR: {
					if (description.equals(searchDescription)) {
						result.add(_nameCreator.getExternalRoleName(uname));
					}
					break;
				}
				case ISearchAttribute.LIKE_OPERATOR: {
					if (pm.matches(description)) {
						result.add(_nameCreator.getExternalRoleName(uname));
					}
					break;
				}
				case ISearchAttribute.GREATER_THAN_OPERATOR: {
					if (description.compareTo(searchDescription) > 0) {
						result.add(_nameCreator.getExternalRoleName(uname));
					}
					break;
				}
				case ISearchAttribute.LESS_THAN_OPERATOR: {
					if (description.compareTo(searchDescription) < 0) {
						result.add(_nameCreator.getExternalRoleName(uname));
					}
					break;
				}
				default: {						
					throw new PersistenceException("Search operator "+operator+" unknown");
				}
				
				} // switch
			} // for

		}
		catch (Exception e) {
			LogUtil.exitMethodWithException(LOG, METHOD, e);
			throw e;
		}
		finally {
			LogUtil.logExiting(LOG, METHOD, result);
		}

		return result;
	}

	private IPersistenceCollection doSearchByMember(String member)
		throws Exception
	{
		String METHOD = "doSearchByDescription()";

		IPersistenceCollection result = null;
		try {
			LogUtil.logEntering(LOG, METHOD, new Object[] {member});

			Buffer currentBuffer = _activeBuffer;

			result = new PersistenceCollection();

			// The member is a full principal ID, split into [type, data source ID, name].
			String[] memberIDParts = splitPrincipalDatabagID(member);
			String memberType = memberIDParts[0];
			String memberDSID = memberIDParts[1];
			String memberName = memberIDParts[2];

			// For a role of this source, the result is the roles listed in its memberOf. This is
			// the reverse of the rd.members values written by populatePrincipalDatabag.
			if ((PRINCIPAL_TYPE.equals(memberType)) && (getId().equals(memberDSID))) {
				RoleData rd = (RoleData)currentBuffer.roles.get(memberName);
				if (rd != null) {
					if (rd.memberOf != null) {
						for (Iterator i = rd.memberOf.iterator(); i.hasNext();) {
							RoleData mem = (RoleData)i.next();
							String mempid = _nameCreator.getExternalRoleName(mem.name);
							result.add(mempid);
						}
					}
				}
			}
			else if ("USER".equals(memberType) &&
					 _userDatasourceID.equals(memberDSID)) {
				// Query the backend for the roles of this user.
				R3JCoProxy.Function func = _prgnJ2eeUserGetRolenames.getFunction();
				R3JCoProxy.ParameterList pl = func.getImportParameterList();
				pl.setValue(memberName, "IF_UNAME");
				if (_noDerivedRoles) {
					pl.setValue("X", "IF_REPLACE_DERIVED");
				}

				R3JCoProxy.Client client = _backendProxy.getClient();
				try {
					client.execute(func);
					logRFCFunction(METHOD, func, memberName);
				} finally {
					_backendProxy.releaseClient(client);
				}

				// Anything bad happened?
				R3JCoProxy.ParameterList tables = func.getTableParameterList();
				R3JCoProxy.Table tabReturn = tables.getTable("ET_RETURN");
				handleBapiRet2Table(METHOD, func.getName(), tabReturn);

				// Read table with roles
				R3JCoProxy.Table roleTab = tables.getTable("ET_AGR");
				int numRoles = roleTab.getNumRows();
				for (int i = 0; i < numRoles; i++) {
					roleTab.setRow(i);

					String roleName = roleTab.getString("AGR_NAME");
					// Only roles visible in the buffer are returned.
					if (currentBuffer.roles.containsKey(roleName)) {
						result.add(_nameCreator.getExternalRoleName(roleName));
					}
				}
			}
			else {
				// Members of any other type or data source give an empty collection.
				LOG.debugT(METHOD, "Search request for principal type "+
						   memberType+" in data source "+memberDSID+
						   ". Returning empty result.");
			}
		}
		catch (Exception e) {
			LogUtil.exitMethodWithException(LOG, METHOD, e);
			throw e;
		}
		finally {
			LogUtil.logExiting(LOG, METHOD, result);
		}

		return result;
	}


	//
	// Updates
	//

	public IDataSourceTransaction beginTransaction()
		throws PersistenceException
	{
		// Each call returns a new transaction with its own action queue.
		return new Transaction();
	}

	public int checkCredentialsEx(IPersistenceMap credentials)
		throws PersistenceException
	{
		// Returns a fixed code without looking at the credentials.
		return 129;
	}

	//
	// Special MISC section
	//

	private synchronized void checkBufferRefresh(boolean fillUserAssignments,
												 boolean invalidateGroupFactoryCache,
												 boolean forceRefresh)
		throws Exception
	{
		String METHOD = "checkBufferRefresh()";

		R3JCoProxy.Client client = null;
		try {
			LogUtil.logEntering(LOG, METHOD);

			// A reload happens when there is no buffer yet, when forced, when the interval has run
			// out, or when user assignments are requested but missing. For example, a 30-minute
			// interval expires 1,800,000 ms after creationTime.
			if ((_activeBuffer == null) || (forceRefresh) || (System.currentTimeMillis() >= _activeBuffer.creationTime + _bufferRefreshIntervalMinutes * 60000L) ||
				((fillUserAssignments) && (!_activeBuffer.userCacheFilled))) {
			}
			else {
				LOG.debugT(METHOD, "Buffer does not need to be refreshed");
				return;
			}

			client = _backendProxy.getClient();

			R3JCoProxy.Function func = _prgnJ2eeGetRoles.getFunction();

			// Set current locale
			R3JCoProxy.ParameterList pl = func.getImportParameterList();
			// Descriptions are requested in the JVM default locale's language, upper-cased; "en"
			// becomes "EN".
			Locale locale = Locale.getDefault();
			if (locale != null) {
				String s = locale.getLanguage();
				if (s != null) {
					pl.setValue(Util.charWiseUpperCase(s), "IF_LAISO");
				}
			}

			if (_noDerivedRoles) {
				pl.setValue("X", "IF_REPLACE_DERIVED");
			}

			client.execute(func);
			logRFCFunction(METHOD, func, null);

			pl = func.getTableParameterList();

			// Anything bad happened?
			R3JCoProxy.Table tabReturn = pl.getTable("ET_RETURN");
			handleBapiRet2Table(METHOD, func.getName(), tabReturn);

			// Read table with roles
			R3JCoProxy.Table roleTab = pl.getTable("ET_AGR");
			int numRoles = roleTab.getNumRows();

			HashMap newRoleBuffer = new HashMap();
			for (int i = 0; i < numRoles; i++) {
				roleTab.setRow(i);

				String roleName = roleTab.getString("AGR_NAME");				
				String description = roleTab.getString("TEXT");
				// A FLAG_COLL value of 'X' marks a collective role.
				boolean isCollective = (roleTab.getChar("FLAG_COLL") == 'X');

				// ROLE mode drops collective roles, while GRUP mode keeps every row of ET_AGR.
				if ((false == isCollective) || (PRINCIPAL_TYPE == "GRUP")) {
					newRoleBuffer.put(roleName, new RoleData(roleName, description));
				}
			}

			if (PRINCIPAL_TYPE == "GRUP") {
				// Now handle members of collective roles
				R3JCoProxy.Table collTab = pl.getTable("ET_COLL_AGR");
				int numColl = collTab.getNumRows();
				for (int i = 0; i < numColl; i++) {
					collTab.setRow(i);
					String collAgr = collTab.getString("COLL_AGR");
					String childAgr = collTab.getString("CHILD_AGR");

					RoleData collData = (RoleData)newRoleBuffer.get(collAgr);
					RoleData childData = (RoleData)newRoleBuffer.get(childAgr);

					// A link is recorded only when both roles are in ET_AGR; otherwise it is
					// logged and skipped.
					if ((collData != null) && (childData != null)) {
						// By default the collective role goes into the child's members and the
						// child into the collective's memberOf. With the flag set, the direction
						// is reversed.
						if (!_collectiveGroupsAsParents) {
							collData.addMemberOf(childData);
							childData.addMember(collData);
						}
						else {
							childData.addMemberOf(collData);
							collData.addMember(childData);
						}
					}
					else {
						LOG.debugT(METHOD, "Function module PRGN_J2EE_GET_ROLES specifies that "+
								   "collective role {0} has child role {1}, but the role {2} "+
								   "does not exist in table ET_AGR. Ignoring this relation.",
								   new Object[] {collAgr, childAgr, (collData == null ? collAgr : childAgr)});
					}
				}
			}

			Buffer newBuffer = new Buffer();
			newBuffer.roles = newRoleBuffer;

			// Without fillUserAssignments the new buffer keeps userCacheFilled false. Every timed
			// or explicit refresh therefore drops the user assignments, and the next
			// getUsersInRole without the BAPI repeats this full scan.
			if (fillUserAssignments) {
				// Fill the user assignments of all roles by reading the roles
				// of every user individually.
				LOG.logInfoT(
							 "The version of the ABAP backend system "+_systemId+
							 " is below SAP_BASIS 6.20 Support Package 38. "+
							 "Some operations of the R3RoleDataSource therefore "+
							 "require a workaround that is unfavourable regarding "+
							 "performance. See SAP Note 757064 for further "+
							 "details.",
							 null
							);

				// Step 1: Find out, which users there are backend-wise.
				R3JCoProxy.Function helpFunc =
					_backendProxy.getRepository().getFunctionTemplate("BAPI_HELPVALUES_GET").getFunction();

				// Read all user names via the USER_ADDR search help.

				pl = helpFunc.getImportParameterList();
				// The USER_ADDR search help is queried with BNAME matching "*" to list every
				// backend user.
				pl.setValue("USER", "OBJNAME"); // ABAP Dictionary object name
				pl.setValue("GetDetail", "METHOD"); // BAPI method to perform
				pl.setValue("UserName", "PARAMETER");

				R3JCoProxy.Structure sh = pl.getStructure("EXPLICIT_SHLP");
				sh.setValue("USER_ADDR", "SHLPNAME");
				sh.setValue("SH", "SHLPTYPE");

				// Select all user names
				R3JCoProxy.Table tab = helpFunc.getTableParameterList().getTable("SELECTION_FOR_HELPVALUES");
				tab.appendRow();
				tab.setValue("BNAME", "SELECT_FLD");
				tab.setValue("I", "SIGN"); // include
				tab.setValue("CP", "OPTION");
				tab.setValue("*", "LOW");

				client.execute(helpFunc);
				logRFCFunction(METHOD, helpFunc, null);

				// Check return code
				pl = helpFunc.getExportParameterList();
				R3JCoProxy.Structure strucReturn = pl.getStructure("RETURN");
				String msgType = strucReturn.getString("TYPE");
				String msgCode = strucReturn.getString("CODE");
				String msgText = strucReturn.getString("MESSAGE");
				// Message types E, A and X abort the refresh, and the old buffer stays active.
				if (("E".equals(msgType)) || ("A".equals(msgType)) || ("X".equals(msgType))) {
					throw new PersistenceException("Function module BAPI_HEPLVALUES_GET has "+
												   "thrown an exception: TYPE "+msgType+
												   ", CODE "+msgCode+", MESSAGE "+msgText);
				}

				// Find out start position and length of BNAME field to read within result list
				tab = helpFunc.getTableParameterList().getTable("DESCRIPTION_FOR_HELPVALUES");
				// Result rows are fixed-width strings, so the BNAME column's offset and length are
				// read from the field descriptions first.
				int sPos = -1;
				int length = 0;
				for (int i = 0; i < tab.getNumRows(); i++) {
					tab.setRow(i);
					String fName = tab.getString("FIELDNAME");
					if ("BNAME".equals(fName)) {
						sPos = tab.getInt("OFFSET");
						length = tab.getInt("LENG");
						break;
					}
				}

				if (sPos == -1) {
					throw new PersistenceException("BAPI_HELPVALUES_GET does not return location "+
												   "of BNAME field in result list");
				}

				// Read values
				tab = helpFunc.getTableParameterList().getTable("HELPVALUES");
				int numUsers = tab.getNumRows();
				for (int i = 0; i < numUsers; i++) {
					tab.setRow(i);
					String line = tab.getString("HELPVALUES");

					int linelen = line.length();
					if (sPos >= linelen) {
						throw new PersistenceException("Position of BNAME ("+sPos+
													   ") exceeds line length ("+linelen+
													   ") for line "+i);
					}

					// The end is clipped to the row length. For example, offset 10, length 12 and
					// a row of 18 characters take characters 10 to 17.
					int endPos = sPos+length;
					if (endPos > linelen) {
						endPos = linelen;
					}

					String userName = line.substring(sPos, endPos);

					// Remove trailing blanks from user name.
					userName = Util.trimTrailing(userName);


					// User name known. Now call RFC to find out roles
					func = _prgnJ2eeUserGetRolenames.getFunction();
					pl = func.getImportParameterList();
					pl.setValue(userName, "IF_UNAME");
					if (_noDerivedRoles) {
						pl.setValue("X", "IF_REPLACE_DERIVED");
					}

					client.execute(func);
					logRFCFunction(METHOD, func, userName);
					pl = func.getTableParameterList();

					// Anything bad happened?
					tabReturn = pl.getTable("ET_RETURN");
					handleBapiRet2Table(METHOD, func.getName(), tabReturn);

					// Read table with roles
					roleTab = pl.getTable("ET_AGR");
					numRoles = roleTab.getNumRows();
					for (int j = 0; j < numRoles; j++) {
						roleTab.setRow(j);
						String roleName = roleTab.getString("AGR_NAME");

						// Roles the user holds that are not in the new buffer, such as collective
						// roles in ROLE mode, are ignored.
						RoleData rd = (RoleData)newBuffer.roles.get(roleName);
						if (rd != null) {
							if (rd.memberUsers == null) {
								rd.memberUsers = new HashSet();
							}
							rd.memberUsers.add(userName);
						}
					}
				}
					
				newBuffer.userCacheFilled = true;
			}

			// The timestamp is taken after loading, so the interval counts from completion. The
			// buffer is swapped in last, so readers never see a half-built one.
			newBuffer.creationTime = System.currentTimeMillis();
			_activeBuffer  = newBuffer;

			// Invalidation runs in its own non-daemon thread, started after the swap so UME
			// reloads from the new data.
			if (invalidateGroupFactoryCache) {
				// Create separate thread
				class MyRunnable implements Runnable {

					public void run() {
						String METHOD = "groupCacheRefresh.run()";

						try {
							LogUtil.logEntering(LOG, METHOD);

							// The cache is cleared only when the factory is a GroupFactory;
							// anything else is logged as an error.
							Object gf = UMFactory.getGroupFactory();
							if (gf instanceof GroupFactory) {
								GroupFactory.invalidateCache(false);
								LOG.debugT(METHOD, "UME group cache invalidated");
							}
							else {
								throw new Exception("Got unknown group factory object from UME: "+
													(gf != null ? gf.getClass().getName() : "NULL"));
							}
						}
						catch (Exception ex) {
							LOG.errorT(METHOD, "Exception during refresh of UME role cache", ex);
						}
						finally {
							LogUtil.logExiting(LOG, METHOD);
						}
					}
				}

				Runnable r = new MyRunnable();
				Thread t = new Thread(r, "UMEGroupCacheRefresh");
				t.start();
			} // if (invalidateGroupFactoryCache)

		}
		catch (Exception e) {
			LogUtil.exitMethodWithException(LOG, METHOD, e);
			throw e;
		}
		finally {
			_backendProxy.releaseClient(client);

			LogUtil.logExiting(LOG, METHOD);
		}
	}

	public static void refreshUser(String uniqueName) throws com.sap.security.core.persistence.datasource.PersistenceException {
		// Nothing to refresh per user.
	}

	/**
	 * Static synchronization serializes explicit refreshes across callers. Every instance is
	 * force-refreshed, and one failing instance is logged without stopping the others.
	 */
	public static synchronized void refreshRoleBuffer(boolean invalidateUMEGroupCache) {
		String METHOD = "refreshRoleBuffer()";

		for (Iterator ir = _instances.iterator();
			 ir.hasNext();) {
			R3RoleDataSource rds = (R3RoleDataSource)ir.next();
			LOG.debugT(METHOD, "Explicit refresh of backend role cache in R3RoleDataSource requested");

			try {
				rds.checkBufferRefresh(false, invalidateUMEGroupCache, true);
			}
			catch (Exception ex) {
				LOG.errorT(METHOD, "Exception during refresh of role cache in R3RoleDataSource on explicit request", ex);
			}
		}
	}

	private void updatePrincipalDatabag(IInternalPrincipalDatabagMaint principalMaint)
		throws PersistenceException
	{
		String METHOD = "updatePrincipalDatabag()";

		try {
			LogUtil.logEntering(LOG, METHOD, new Object[] {principalMaint});
			
			if (LOG.beDebug()) {
				LOG.debugT(METHOD, getUpdateDump(principalMaint));
			}
			
			String type = principalMaint.getIDParts()[0];
			String dsId = principalMaint.getIDParts()[1];
			String uniquename = principalMaint.getIDParts()[2];
			
			// Only ROLE principals of this source are updated, so GRUP-mode principals are
			// rejected. A read-only source, or one not responsible for the member attribute,
			// rejects the update too.
			if (false == "ROLE".equals(type) ||
				false == getId().equals(dsId) ||
				isReadonly() ||
				false == feelsResponsible(MEMBER_NS, MEMBER_ATT)) {

				throw new PersistenceException("Datasource \""+getId()+"\" cannot update principal "+
											   "\""+principalMaint.getUniqueID()+"\" "+
											   "because of either configuration settings "+
											   "or wrong type");

			}
			
			Buffer currentBuffer = _activeBuffer;
			if (false == currentBuffer.roles.containsKey(uniquename)) {
				throw new PersistenceException("Role \""+uniquename+"\" cannot be updated "+
											   "because it is not visible for R3RoleDataSource");
			}

			IPersistenceCollection readUsers =
				principalMaint.getReadValues(MEMBER_NS, MEMBER_ATT);
			// The old assignments form the diff base, so they are loaded when not yet read. The
			// clone keeps the base fixed while the principal changes.
			if (readUsers == null) {
				// The current assignments are needed to compute the changes,
				// so populate the attribute first.
				populatePrincipalDatabag(principalMaint, MEMBER_NS, MEMBER_ATT);
				readUsers =
					principalMaint.getReadValues(MEMBER_NS, MEMBER_ATT);
			}
			readUsers = (IPersistenceCollection) readUsers.clone();
			IPersistenceCollection finalUsers = principalMaint.getValues(MEMBER_NS, MEMBER_ATT);
			if (finalUsers == null) {
				finalUsers = new PersistenceCollection();
			}
			
			R3JCoProxy.Client client = null;
			try {
				client = _backendProxy.getClient();
				// Assign users that were added
				for (Iterator it = finalUsers.iterator(); it.hasNext();) {
					String userId = (String)it.next();
					if (false == readUsers.contains(userId))
						doAssignmentChange(client, uniquename, userId, false);
				}
				
				// Unassign users that were removed
				for (Iterator it = readUsers.iterator(); it.hasNext();) {
					String userId = (String)it.next();
					if (false == finalUsers.contains(userId))
						doAssignmentChange(client, uniquename, userId, true);
				}
			} finally {
				_backendProxy.releaseClient(client);
			}

		}
		catch (Exception e) {
			PersistenceException pe = newPersistenceException(LOG, METHOD, e);
			LogUtil.exitMethodWithException(LOG, METHOD, pe);
			throw pe;
		}
		finally {
			LogUtil.logExiting(LOG, METHOD, new Object[] {principalMaint});
		}
	}

	private void doAssignmentChange(R3JCoProxy.Client client, String rolename, String memberID, boolean remove)
		throws Exception
	{
		// Only users from the attached user data source can be assigned or removed.
		String[] members = splitPrincipalDatabagID(memberID);
		if (false == "USER".equals(members[0]))
			throw new PersistenceException("Unable to change assignment of "+memberID+" to role "+
										   rolename+". Only users can be added/removed from roles.");

		if (false == _userDatasourceID.equals(members[1]))
			throw new PersistenceException("R3RoleDataSource with ID \""+getId()+"\" can only "+
										   "process members located in the attached user data "+
										   "source with ID \""+_userDatasourceID+
										   "\". Incoming member: "+memberID+".");
		
		String userName = members[2];

		// Current status of user roles needed to write them back!
		R3JCoProxy.Function bugd = _backendProxy.getRepository().getFunctionTemplate("BAPI_USER_GET_DETAIL").getFunction();
		bugd.getImportParameterList().setValue(userName, "USERNAME");
		
		// Only RETURN and ACTIVITYGROUPS are needed
		R3JCoProxy.ParameterList tp = bugd.getTableParameterList();
						
		// First: Disable all tables
		int i = tp.getFieldCount();
		// Every table parameter is deactivated, then only RETURN and ACTIVITYGROUPS are
		// re-enabled.
		for (int j = 0; j < i; j++)
			tp.setActive(false, j);
						
		// Enable ACTIVITYGROUPS and RETURN
		tp.setActive(true, "RETURN");
		tp.setActive(true, "ACTIVITYGROUPS");
						
		client.execute(bugd);
		logRFCFunction("doAssignmentChange", bugd, userName);
		R3JCoProxy.Table ret = tp.getTable("RETURN");
		handleBapiRet2Table("doAssignmentChange", "BAPI_USER_GET_DETAIL", ret);
		R3JCoProxy.Table roleTab = tp.getTable("ACTIVITYGROUPS");
						
		// Save reference user
		String refUser = bugd.getExportParameterList().getStructure("REF_USER").getString("REF_USER");

		boolean deletionDone = false;
		for (int j = 0, n = roleTab.getNumRows(); j < n; ++j) {
			roleTab.setRow(j);
			String agr_name = roleTab.getString("AGR_NAME");
			char org_flag = roleTab.getChar("ORG_FLAG");
			String from_dat = roleTab.getString("FROM_DAT");
			String to_dat = roleTab.getString("TO_DAT");
			// Adding a role already listed fails. Removing it needs a row with ORG_FLAG ' ', and a
			// second direct row fails.
			if (agr_name.equals(rolename)) {
				if (!remove) {
					// This role already is assigned to the user. This is
					// an error case.
					throw new PersistenceException("Role "+rolename+
												   " cannot be added to user "+userName+
												   " because this role is already assigned "+
												   " with validity "+from_dat+" to "+
												   to_dat);
				}
				else if (org_flag != ' ') {
					// The role is not assigned directly, so it cannot be removed here.
					throw new PersistenceException("Role "+rolename+
												   " cannot be removed from user "+userName+
												   " because it is assigned to the user "+
												   "via collective role or Organization "+
												   "Management (ORG_FLAG = '"+org_flag+"')");
				}
				else if (deletionDone) {
					// The role occurs more than once in the role list
					throw new PersistenceException("Role "+rolename+
												   " cannot be removed from user "+userName+
												   " because it is assigned to this user "+
												   "multiple times in the backend");
				} else {
					roleTab.deleteRow();
					deletionDone = true;
					// Stepping back re-reads the row that moved into the deleted slot. For rows
					// [A, R, B], deleting R at j = 1 makes j 0 and n 2, so the next pass reads B
					// at index 1.
					--j;
					--n;
				}
			}
		}

		if (!remove) {
			// Add user: Append entry in activitygroups table
			roleTab.appendRow();
			roleTab.setValue(rolename, "AGR_NAME");
		}
		else {
			// A removal that found no direct row fails, since the role then comes from elsewhere,
			// for example the reference user.
			if (!deletionDone) {
				throw new PersistenceException("Role "+rolename+
											   " cannot be removed from user "+userName+
											   " because it is assigned to this user "+
											   "via reference user "+refUser);
			}
		}

		R3JCoProxy.Function buaa = _backendProxy.getRepository().getFunctionTemplate(
																					 "BAPI_USER_ACTGROUPS_ASSIGN").getFunction();
		buaa.getImportParameterList().setValue(userName, "USERNAME");
		// The whole edited table is written back as the user's new role list.
		buaa.getTableParameterList().setValue(roleTab, "ACTIVITYGROUPS");
		client.execute(buaa);
		logRFCFunction("doAssignmentChange", buaa, userName);
		ret = buaa.getTableParameterList().getTable("RETURN");
		handleBapiRet2Table("doAssignmentChange", "BAPI_USER_ACTGROUPS_ASSIGN", ret);
						
		// Backend successfully updated. Update cache now.
		Buffer currentBuffer = _activeBuffer;
		// The buffer is patched only when user assignments are loaded; otherwise the next load
		// reads them from the backend.
		if (currentBuffer.userCacheFilled) {
			RoleData rd = (RoleData)currentBuffer.roles.get(rolename);
			if (rd != null) {
				if (remove) {
					if (rd.memberUsers != null) {
						rd.memberUsers.remove(userName);
					}
				}
				else {
					if (rd.memberUsers == null) {
						rd.memberUsers = new HashSet();
					}
					rd.memberUsers.add(userName);
				}
			}
		}
	}

	private static String getUpdateDump(IInternalPrincipalDatabagMaint p) {
		StringBuffer sb = new StringBuffer();

		// Builds the debug text of the SET, DELETE, ADD and REMOVE change data for the member
		// attribute.
		IPersistenceCollection toSet = p.getValues(MEMBER_NS, MEMBER_ATT, IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA);
		sb.append("SET values: "+(toSet != null ? toSet.toString() : "<null>")+"\n");

		IPersistenceCollection toEmpty = p.getAllAttributes(MEMBER_NS, IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA);
		sb.append("DELETE values: "+
				  ((toEmpty != null) && (toEmpty.contains(MEMBER_ATT)) ? "Yes" : "No") +"\n");

		toSet = p.getValues(MEMBER_NS, MEMBER_ATT, IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA);
		sb.append("ADD values: "+(toSet != null ? toSet.toString() : "<null>")+"\n");

		toSet = p.getValues(MEMBER_NS, MEMBER_ATT, IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA);
		sb.append("REMOVE values: "+(toSet != null ? toSet.toString() : "<null>")+"\n");

		return sb.toString();
	}


	//
	// INNER CLASSES
	//
	private class Transaction implements IDataSourceTransaction {

		/**
		 * The only action kind queued; commit rejects any other.
		 */
		private static final int UPDATE	= 3;

		private final class Action {
			public int action;
			public IPrincipalDatabag principal;
			
			public Action(int action, IPrincipalDatabag principal) {
				this.action = action;
				this.principal = principal;
			}
		}

		// Holds all changes made to this data source
		private LinkedList _actions = null;

		public Transaction() {
			_actions = new LinkedList();
		}

		/**
		 * Returns false: this source never binds new principals.
		 */
		public boolean bindNewPrincipalDatabag(IInternalPrincipalDatabag principal) throws PersistenceException {
			return false;
		}

		public void createPrincipalDatabag(IInternalPrincipalDatabag principal) throws PersistenceException {
			String type = principal.getIDParts()[0];
			String dsID = principal.getIDParts()[1];
			
			// Principals of another type or source, or a read-only source, are ignored silently;
			// anything else throws.
			if (!PRINCIPAL_TYPE.equals(type) ||
				!getId().equals(dsID) ||
				(isReadonly()) ) {
				return;
			}

			throw new PersistenceException("Creation of new roles in ABAP not possible");
		}

		public void updatePrincipalDatabag(IInternalPrincipalDatabagMaint principalMaint) throws PersistenceException {
			LOG.debugT("R3RoleDataSourceTransaction.updatePrincipalDatabag()", "Storing incoming principal only");
			// Only queued here. The backend changes happen in commit.
			Transaction.this._actions.add(new Action(UPDATE, principalMaint));
		}

		public void deletePrincipalDatabag(IPrincipalDatabag principal) throws PersistenceException {
			String type = principal.getIDParts()[0];
			String dsID = principal.getIDParts()[1];
			
			if (!PRINCIPAL_TYPE.equals(type) || !getId().equals(dsID) || isReadonly() )
				return;

			throw new PersistenceException("Deletion of ABAP roles not possible");
		}

		// Executes the stored actions
		public void commit() throws PersistenceException {
			String METHOD = "R3RoleDataSourceTransaction.commit()";
			
			try {
				R3RoleDataSource.LOG.entering(METHOD);

				// Process actions
				Iterator iter = _actions.iterator();
				while(iter.hasNext()) {
					Action a = (Action)iter.next();

					// Actions run in queue order, and the first exception stops the remaining
					// ones.
					switch (a.action) {
					case UPDATE: {
						R3RoleDataSource.this.updatePrincipalDatabag((IInternalPrincipalDatabagMaint) a.principal);
						break;
					}
				
					default :
						throw new PersistenceException("Unknown action type "+a.action+" stored");
					} // switch
				} // while
			}
			finally {
				// The queue is cleared even after a failure, so a second commit does nothing.
				_actions.clear();
				R3RoleDataSource.LOG.exiting(METHOD);
			}
		}
		
		// Discards the stored actions
		public void rollback() throws PersistenceException {
			String METHOD = "R3RoleDataSourceTransaction.rollback()";
			try {
				LogUtil.logEntering(LOG, METHOD);
				
				_actions.clear();
			}
			finally {
				LogUtil.logExiting(LOG, METHOD);
			}
		}
	}

	private static class Buffer {
		/**
		 * Maps backend role name to RoleData. It holds only the roles kept for the configured
		 * principal type.
		 */
		public HashMap roles = new HashMap();
		/**
		 * Milliseconds when the buffer finished loading; checkBufferRefresh measures expiry from
		 * it.
		 */
		public long creationTime = 0;
		/**
		 * Set only by a load that ran the per-user scan; memberUsers is meaningful only when this
		 * is true.
		 */
		public boolean userCacheFilled = false;

		public String toString() {
			return "Buffer created "+(new Date(creationTime)).toString()+"\n"+
				"Contains "+roles.size()+" roles"+"\n"+
				"User buffer read: "+userCacheFilled;
		}
	}

	private static class RoleData {
		public final String name;
		public final String description;
		/**
		 * Created on the first link. Null means the role has no relations of that direction.
		 */
		public LinkedList memberOf = null;
		public LinkedList members = null;
		/**
		 * Stays null until a per-user scan or an added assignment finds a user.
		 */
		public Set memberUsers = null;

		public RoleData(String name, String description) {
			this.name = name;
			this.description = description;
		}

		public void addMemberOf(RoleData role) {
			if (memberOf == null) {
				memberOf = new LinkedList();
			}
			memberOf.add(role);
		}

		public void addMember(RoleData role) {
			if (members == null) {
				members = new LinkedList();
			}
			members.add(role);
		}

		public String toString() {
			return "Name: "+name+"\n"+
				"Description: "+description+"\n"+
				"MemberOf   : "+(memberOf != null ? memberOf.toString() : "none")+"\n"+
				"Members: "+(members != null ? members.toString() : "none")+"\n"+
				"MemberUsers: "+(memberUsers != null ? ""+memberUsers.size() : "none or not read");
		}
	}

}
