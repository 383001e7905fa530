package com.sap.security.tools;

import com.sap.engine.core.configuration.bootstrap.ConfigurationManagerBootstrapImpl;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.engine.frame.core.configuration.addons.PropertyEntry;
import com.sap.engine.frame.core.configuration.addons.PropertySheet;
import com.sap.security.core.server.secstorefs.NotFoundException;
import com.sap.security.core.server.secstorefs.SecStoreFS;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Class for general configuration access.
 * This is essentially a big collection of methods which (indirectly) run against the 
 * configuration manager of the AS, the SecureStorageFS, and the RDBMS.
 */
public class UMConfigModel
{
	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sap.security.core.server/701_SP_COR/src/_compat/java/_core/com/sap/security/tools/UMConfigModel.java#1 $ from $DateTime: 2007/10/02 13:27:09 $ ($Change: 23062 $)";
	
	/**
	 * Location context for logging
	 */
	private static final Location LOCATION = Location.getLocation(UMConfigModel.class);
	
	/*
	 * Key for the UME property entry which contains the data source configuration type.
	 */
	private static final String DSCONFIG = "ume.persistence.data_source_configuration";
	
	// Engine Configuration Manager
	private ConfigurationManagerBootstrapImpl _configBootstrap = null;
	private ConfigurationHandler _configHandler = null;
	
	// SecStoreFS	
	private SecStoreFS _secStoreFS = null;

	private String _sid = null;
	private String _rdbmsConnection;
	
	private PropertySheet _umeProperties;
	private PropertySheet _securityProperties;

	private HashMap _roots = new HashMap();
	

	/**
	 * Default constructor.  
	 * The constructor creates instances of several service modules and opens the 
	 * configuration handler object.
	 * 
	 * @param configFile the property file for the engine bootstrap
	 * @throws FileNotFoundException if the file could not be accessed
	 * @throws Exception if there was an exception during creating the bootstrap object, reading the file or reading from secure storage
	 */
	public UMConfigModel(String configFile) throws FileNotFoundException, Exception
	{
		final String METHOD = "UMConfigModel()";

		// Engine Configuration Manager
		_configBootstrap = new ConfigurationManagerBootstrapImpl(configFile);
		_configHandler = _configBootstrap.getConfigurationHandler();

		// read system SID from engine bootstrap properties
		Properties configProps = new Properties();
		// The same bootstrap file is read twice, once by the configuration manager and once here
		// for system.name, the secstorefs file names and rdbms.connection. Missing keys give null
		// values, which are passed on as they are. This stream is never closed.
		configProps.load(new FileInputStream(configFile));
		_sid = configProps.getProperty("system.name");		
		LOCATION.infoT(METHOD, "Using SID \"{0}\" for secure storage", new Object[]{ _sid });
		
		// SecStoreFS
		SecStoreFS.setSID(_sid);
		SecStoreFS.setDefaultFilenames(configProps.getProperty("secstorefs.secfile"), 
				                       configProps.getProperty("secstorefs.keyfile"));				
		_secStoreFS = new SecStoreFS();
		_secStoreFS.openExistingStore();
		
		// other values
		_rdbmsConnection = configProps.getProperty("rdbms.connection");
		
		// get property sheet objects
		_umeProperties = getWriteConfiguration("cluster_data/server/cfg/services/com.sap.security.core.ume.service").getPropertySheetInterface();
		_securityProperties = getWriteConfiguration("cluster_data/server/cfg/services/security").getPropertySheetInterface();
	}
	
	/**
	 * Delete all user, group and administrator entries in the secure storage and the userstore configuration table.
	 * (The is equivalent to removing all users and groups from a previous installation for a fresh installation.)
	 * 
	 * @throws Exception if there was an exception on accessing secure storage 
	 */
	public void clearUsersAndGroups() throws Exception
	{
		final String METHOD = "clearUsersAndGroups()";
		LOCATION.entering(METHOD);
		Configuration cfg;
		Properties props;
		Enumeration keys;
		String key;
		
		// userstore table
		cfg = getWriteConfiguration("security/userstores/UME User Store/configuration");
		cfg.deleteAllConfigEntries();
		LOCATION.infoT(METHOD, "Deleted content of path \"{0}\"", new Object[]{ cfg.getPath() });
		
		// secstoreFS storage
		props = _secStoreFS.getStringPairs();
		keys = props.keys();
		while (keys.hasMoreElements())
		{
			key = (String) keys.nextElement();
			// Only user, group and administrator keys are removed, and groups are stored under the
			// "user/" prefix too (see addGroupInSecStore). All other secure storage pairs are
			// kept. Each deletePair takes effect at once and is not undone by shutdown(false).
			if (key.startsWith("user/") || key.startsWith("group/") || key.startsWith("admin/user") || key.startsWith("admin/password"))
			{
				_secStoreFS.deletePair(key);
				LOCATION.infoT(METHOD, "Deleting SecStoreFS key \"{0}\"", new Object[]{ key });
		
			}
		}
		LOCATION.exiting(METHOD);
	}
	
	/**
	 * Delete all role assignments in the userstore configuration table. (For fresh installations only.)
	 * 
	 * @throws Exception if there was an exception on accessing the configuration manager 
	 */	
	public void clearRoleAssignments() throws Exception
	{
		final String METHOD = "clearRoleAssignments()";
		LOCATION.entering(METHOD);
		Configuration cfgConfigs, cfgApp, cfgRole, cfgNode;
		Iterator configs;
		String appName, roleName;
		String[] roles;
		int i;
		
		// global access to this table requires entering through the configurations section
		cfgConfigs = getWriteConfiguration("security/configurations");
		configs = cfgConfigs.getAllConfigEntries().values().iterator();
		while(configs.hasNext())
		{
			// The values of the entries under security/configurations are read as path prefixes
			// for each application. In clearServiceConfigs below, the keys of the same entries are
			// read instead.
			appName = (String) configs.next();
			LOCATION.debugT(METHOD, "Processing application \"{0}\"", new Object[]{ appName });
			try
			{
				// A NameNotFoundException here skips only this application. A missing "users" or
				// "groups" node or run-as entry inside a role skips only that part of that role.
				cfgApp = getWriteConfiguration(appName + "/security/roles/UME User Store"); 
				
				// application-local roles have roles as sub-configurations
				roles = cfgApp.getAllSubConfigurationNames();
				for(i = 0; i < roles.length; i++)
				{
					roleName = roles[i];
					LOCATION.debugT(METHOD, "Processing role  \"{0}\"", new Object[]{ roleName });
					
					cfgRole = cfgApp.getSubConfiguration(roleName);
					
					try
					{
						cfgNode = cfgRole.getSubConfiguration("users");
						cfgNode.deleteAllConfigEntries();
						LOCATION.infoT(METHOD, "Deleted content in " + cfgNode.getPath());												
					}
					catch(NameNotFoundException e)
					{
						LOCATION.debugT(METHOD, "Node \"users\" in path " + cfgRole.getPath() + " not existing");
					}

					try
					{
						cfgNode = cfgRole.getSubConfiguration("groups");
						cfgNode.deleteAllConfigEntries();
						LOCATION.infoT(METHOD, "Deleted content in " + cfgNode.getPath());												
					}
					catch(NameNotFoundException e)
					{
						LOCATION.debugT(METHOD, "Node \"groups\" in path " + cfgRole.getPath() + " not existing");
					}					

					try
					{
						// The entry is named "run-as_identity" with an underscore, while the log
						// messages write "run-as-identity".
						cfgRole.deleteConfigEntry("run-as_identity");
						LOCATION.infoT(METHOD, "Deleted run-as-identity in " + cfgRole.getPath());												
					}
					catch(NameNotFoundException e)
					{
						LOCATION.debugT(METHOD, "Node \"run-as-identity\" in path " + cfgRole.getPath() + " not existing");
					}					
				}
			}
			catch(NameNotFoundException e)
			{
				LOCATION.infoT(METHOD, "Path \"{0}\" does not exist (no cleanup required)", new Object[]{ appName + "/security/roles/UME User Store" });
			}
		}

		// now roles on application level
		try
		{
			cfgApp = getWriteConfiguration("security/roles/UME User Store");
			roles = cfgApp.getAllSubConfigurationNames();
			for(i = 0; i < roles.length; i++)
			{
				roleName  = roles[i];
				LOCATION.debugT(METHOD, "Processing role  \"{0}\"", new Object[]{ roleName });
				
				cfgRole = cfgApp.getSubConfiguration(roleName);
				
				try
				{
					cfgNode = cfgRole.getSubConfiguration("users");
					cfgNode.deleteAllConfigEntries();
					LOCATION.infoT(METHOD, "Deleted content in " + cfgNode.getPath());												
				}
				catch(NameNotFoundException e)
				{
					LOCATION.debugT(METHOD, "Node \"users\" in path " + cfgRole.getPath() + " not existing");
				}

				try
				{
					cfgNode = cfgRole.getSubConfiguration("groups");
					cfgNode.deleteAllConfigEntries();
					LOCATION.infoT(METHOD, "Deleted content in " + cfgNode.getPath());												
				}
				catch(NameNotFoundException e)
				{
					LOCATION.debugT(METHOD, "Node \"groups\" in path " + cfgRole.getPath() + " not existing");
				}					

				try
				{
					cfgRole.deleteConfigEntry("run-as_identity");
					LOCATION.infoT(METHOD, "Deleted run-as-identity in " + cfgRole.getPath());												
				}
				catch(NameNotFoundException e)
				{
					LOCATION.debugT(METHOD, "Node \"run-as-identity\" in path " + cfgRole.getPath() + " not existing");
				}					
			}
		}
		catch(NameNotFoundException e)
		{
			LOCATION.infoT(METHOD, "Path \"{0}\" does not exist (no cleanup required)", new Object[]{ "security/roles/UME User Store" });
		}
		
		LOCATION.exiting(METHOD);
	}

	/**
	 * Delete all data in the UME RDBMS tables. If the <code>withoutACLTable</code> parameter is set,
	 * omit the database tables used by the ACL API.
	 * 
	 * @param withoutACLTable if <code>true</code>, skip deletion of database tables used by the ACL API
	 * @throws Exception if anything goes wrong
	 */
	public void clearUMETables(boolean withoutACLTable) throws Exception
	{
		final String METHOD = "clearUMETables()";
		LOCATION.entering(METHOD);
		
		// get a handle to the database
		Class c = Class.forName("com.sap.sql.connect.OpenSQLDataSource");
		Field typeField = c.getField("CONN_TYPE_OPEN_SQL");
		Method m;
		
		m = c.getMethod("newInstance");
		Object openSQLDataSource = m.invoke(null);
		
		m = c.getMethod("setConnectionType", int.class);
		// The static int constant is read and passed boxed, because Method.invoke takes objects.
		// The invoke call unboxes it to match setConnectionType(int).
		m.invoke(openSQLDataSource, new Integer(typeField.getInt(null)));

		m = c.getMethod("setDataSourceName", String.class);
		m.invoke(openSQLDataSource, _rdbmsConnection);
		
		m = c.getMethod("getConnection");
		Connection connection = (Connection) m.invoke(openSQLDataSource);		
		// With autocommit on, each table delete commits on its own, so a later failure does not
		// roll back tables already cleared. The connection is not closed if an exception escapes
		// before close().
		connection.setAutoCommit(true);
		
		// clear all UME tables
		clearSingleUMETable(connection, "UME_STRINGS");
		clearSingleUMETable(connection, "UME_BLOBS");
		clearSingleUMETable(connection, "UME_USERNUMBER");
		clearSingleUMETable(connection, "UME_USERSYNC");
		clearSingleUMETable(connection, "UME_USERSYNCLOCK");
		clearSingleUMETable(connection, "UME_USERSYNCTEMP");
		
		// clear ACL tables unless the caller takes care of them
		if(withoutACLTable)
		{
			LOCATION.infoT(METHOD, "Omitting ACL tables as requested. Correct cleanup of these tables is in the responsibility of the caller (rapid installer).");
		}
		else
		{
			clearSingleUMETable(connection, "UME_ACL_ACL");
			clearSingleUMETable(connection, "UME_ACL_ACLENTRY");
			clearSingleUMETable(connection, "UME_ACL_MANAGER");
			clearSingleUMETable(connection, "UME_ACL_OWNER");
			clearSingleUMETable(connection, "UME_ACL_PERM");
			clearSingleUMETable(connection, "UME_ACL_PERM_MEM");
			clearSingleUMETable(connection, "UME_ACL_SUP_PERM");
		}
		connection.close();
		LOCATION.exiting(METHOD);
	}

	/*
	 * Clear table from all entries; failures are logged and tolerated.
	 */
	private void clearSingleUMETable(Connection connection, String tableName) throws Exception
	{
		final String METHOD = "clearSingleUMETable()";
		try
		{
			LOCATION.entering(METHOD, new Object[]{ tableName });
			// The table name is concatenated into the SQL, so only the fixed names in
			// clearUMETables may be passed. Any failure is logged at severity 400 and swallowed,
			// so one missing table does not stop the rest. The statement is not closed.
			PreparedStatement statement = connection.prepareStatement("delete from " + tableName);
			statement.execute();
			LOCATION.infoT(METHOD, "Deleted content of database table \"{0}\"", new Object[]{ tableName });	
		}
		catch(Exception e)
		{
			LOCATION.traceThrowableT(Severity.WARNING, METHOD, "Exception during deletion of database table {0}", new Object[]{ tableName }, e);
		}
		finally
		{
			LOCATION.exiting(METHOD);
		}
		
	}

	/**
	 * Delete all Visual Administrator service configurations (keystore, secure storage, VSI etc.)
	 * 
	 * @throws Exception if the configuration manager throws an error
	 */
	public void clearServiceConfigs() throws Exception
	{
		final String METHOD = "clearServiceConfigs()";
		LOCATION.entering(METHOD);
		
		Configuration cfgConfigs;
		Iterator configs;
		String appName;
		Set children;

		// service configurations in root path
		deleteConfiguration("vsi");
		deleteConfiguration("saml");
		deleteConfiguration("securestorage");
		deleteConfiguration("destinations");
		deleteConfiguration("ssl");
		deleteConfiguration("keystore");
		
		// KeystoreAdministrator and KeystoreViewsCreator role
		deleteConfiguration("security/roles/UME User Store/KeystoreAdministrator");
		deleteConfiguration("security/roles/UME User Store/KeystoreViewsCreator");
		
		// keystore view configurations
		cfgConfigs = getWriteConfiguration("security/configurations");
		// Keys are collected first and then deleted one by one through
		// cfgConfigs.deleteConfigEntry. Whether removal during this iteration is allowed depends
		// on the map that getAllConfigEntries returns.
		children = cfgConfigs.getAllConfigEntries().keySet();
		configs = children.iterator();
		while(configs.hasNext())
		{
			appName = (String) configs.next();
			if (appName.startsWith("keystore-view"))
			{
				cfgConfigs.deleteConfigEntry(appName);
				LOCATION.infoT(METHOD, "Deleted entry \"{0}\" in path \"{1}\"", new Object[]{ appName, cfgConfigs.getPath() });
			}
		}
		
		LOCATION.exiting(METHOD);
	}
	
	/**
	 * Shutdown the configuration manager. If <code>doCommit</code> is <code>true</code>,
	 * changes to the configuration tables are saved, otherwise rolled back.
	 * 
	 * @param doCommit <code>true</code> for committing, <code>false</code> for rollback
	 * @throws Exception if the shutdown operation goes wrong
	 */
	public void shutdown(boolean doCommit) throws Exception
	{
		final String METHOD = "shutdown()";
		
		// Steps: commit changes (if any), close all roots and the bootstrap
		if (doCommit)
		{
			LOCATION.pathT(METHOD, "Before commit()"); 
			// Every configuration change made through getWriteConfiguration since construction is
			// saved or dropped here as a whole. Secure storage and database changes are not part
			// of this commit and have already taken effect.
			_configHandler.commit();
			LOCATION.pathT(METHOD, "After commit()");
			LOCATION.infoT(METHOD, "Committed changes to configuration manager");
		}
		else
		{
			LOCATION.pathT(METHOD, "Before rollback()"); 
			_configHandler.rollback();
			LOCATION.pathT(METHOD, "After rollback()");
			LOCATION.debugT(METHOD, "Rolled back changes to the configuration manager (if any)");
		}

		// This runs after commit or rollback, so closing the roots cannot discard or keep changes
		// on its own. The cached root objects in _roots are not cleared, and after this call the
		// instance cannot open new configurations because the handler is null.
		_configHandler.closeAllConfigurations();
		_configBootstrap.shutdown();		
		
		_configBootstrap = null;
		_configHandler = null;
	}

	/*
	 * Deletes the configuration table starting at the given path
	 */
	private void deleteConfiguration(String path) throws ConfigurationException
	{
		final String METHOD = "deleteConfiguration()";
		
		try
		{
			getWriteConfiguration(path).deleteConfiguration();
			LOCATION.infoT(METHOD, "Deleted configuration path \"{0}\"", new Object[]{ path });
		}
		catch(NameNotFoundException e)
		{
			LOCATION.debugT(METHOD, "Configuration path \"{0}\" shall be deleted but does not exist anyway", new Object[]{ path });
		}		
	}
	
	/*
	 * Returns the configuration for a fully qualified path (consisting of several path elements);
	 * the root configuration is opened for write and cached for lateron operations
	 */
	private Configuration getWriteConfiguration(String path) throws NameNotFoundException, ConfigurationException
	{
		final String METHOD = "getWriteConfiguration()";
		
		Configuration result = null;
		try
		{
			LOCATION.entering(METHOD, new Object[]{ path });
			StringTokenizer tokenizer = new StringTokenizer(path, "/");
			// An empty path, or one made only of slashes, has no token, and nextToken throws
			// NoSuchElementException, which the ConfigurationException handler does not catch.
			String rootName = tokenizer.nextToken();
			Configuration root;
			
			// open root context (try cache first) and return appropriate child-context
			if (_roots.containsKey(rootName))
			{
				LOCATION.debugT(METHOD, "Root path \"{0}\" already present in table of open configurations", new Object[]{ rootName });
				root = (Configuration) _roots.get(rootName);
			}
			else
			{
				LOCATION.debugT(METHOD, "Opening root path \"{0}\" for WRITE", new Object[]{ rootName });
				// Only the first path element is opened as a root, in write mode (1), and cached
				// in _roots by name. Later calls under the same root reuse that object, so every
				// change from this instance runs through one open root per name until shutdown()
				// commits or rolls back.
				root = _configHandler.openConfiguration(rootName, 1); // write access
				_roots.put(rootName, root);
			}
		
			// A path with no slash is the root itself, and substring would run one past its end,
			// so it is returned directly.
			if (rootName.equals(path))
			{
				result = root;
			}
			else
			{
				// Skip the root name and the slash that follows it: for "security/roles/UME User
				// Store", rootName is "security" (8 characters) and subpath starts at index 9,
				// giving "roles/UME User Store".
				String subpath = path.substring(rootName.length() + 1); 
				LOCATION.debugT(METHOD, "Opening subconfiguration \"{0}\" under root path \"{1}\"", new Object[]{ subpath, root.getPath() });
				result = root.getSubConfiguration(subpath);
			}
		}
		catch(ConfigurationException e)  // catch and log, then re-throw
		{
			LOCATION.traceThrowableT(Severity.PATH, METHOD, e);
			throw e;
		}
		finally
		{
			// Logged in finally, so it runs on the exception path too, with "<null>" when no
			// configuration was obtained.
			LOCATION.exiting(METHOD, result != null ? result.getPath() : "<null>");
		}
		return result;		
	}
	
	/**
	 * Creates a UME user object (i.e. a user entry in the secure storage).
	 * 
	 * @param uid the user name
	 * @param pwd the password; if <code>null</code>, no password is stored
	 * @param parents the list of parent groups
	 * @param isLocked whether the user object is locked
	 * @param roles the list of roles of this user object
	 * @throws Exception if there was an exception on accessing secure storage
	 */
	public void addUserInSecStore(String uid, String pwd, String[] parents, boolean isLocked, String[] roles) throws Exception
	{
		final String METHOD = "addUser()";
		LOCATION.entering(METHOD, new Object[]{ uid });
		StringBuffer parentString = new StringBuffer();
		StringBuffer roleString = new StringBuffer();
		int i;
		
		try
		{
			// Each old pair is removed before it is inserted again, so insertPair never meets an
			// existing key. A NotFoundException only means there was nothing to remove, so it is
			// ignored. If pwd is null, an old password is still deleted and none takes its place.
			_secStoreFS.deletePair("user/" + uid + "/name");
		}
		catch(NotFoundException e) {}

		try
		{
			_secStoreFS.deletePair("user/" + uid + "/isUser");
		}
		catch(NotFoundException e) {}

		try
		{
			_secStoreFS.deletePair("user/" + uid + "/password");
		}
		catch(NotFoundException e) {}
		
		try
		{
			_secStoreFS.deletePair("user/" + uid + "/parentGroups");
		}
		catch(NotFoundException e) {}

		try
		{
			_secStoreFS.deletePair("user/" + uid + "/isLocked");
		}
		catch(NotFoundException e) {}
		
		try
		{
			_secStoreFS.deletePair("user/" + uid + "/roles");
		}
		catch(NotFoundException e) {}				
		
		// Joins with commas and no trailing separator: {"A","B"} becomes "A,B", and an empty array
		// stores "". A null array throws NullPointerException after the old pairs are already
		// deleted. Names that contain commas cannot be told apart.
		for(i = 0; i < parents.length; i++)
		{
			parentString.append(parents[i]);
			if(i < parents.length - 1)
			{
				parentString.append(",");
			}
		}
		for(i = 0; i < roles.length; i++)
		{
			roleString.append(roles[i]);
			if(i < roles.length - 1)
			{
				roleString.append(",");
			}		
		}
		
		_secStoreFS.insertPair("user/" + uid + "/name", uid);
		_secStoreFS.insertPair("user/" + uid + "/isUser", "true");
		if (pwd != null)
		{
			_secStoreFS.insertPair("user/" + uid + "/password", pwd);
		}
		
		_secStoreFS.insertPair("user/" + uid + "/parentGroups", parentString.toString());
		_secStoreFS.insertPair("user/" + uid + "/isLocked", new Boolean(isLocked).toString());
		_secStoreFS.insertPair("user/" + uid + "/roles", roleString.toString());
		
		LOCATION.infoT(METHOD, 
				       "Created user entry in secure storage: User \"{0}\", password {1}, parent groups \"{2}\", locked \"{3}\", roles \"{4}\"", 
				       new Object[]{ uid, pwd != null ? "set" : "not set", parentString, new Boolean(isLocked), roleString });
		LOCATION.exiting(METHOD);
	}
	
	/**
	 * Creates a UME group object (i.e. a group entry in the secure storage).
	 * 
	 * @param gid the group name
	 * @param roles the roles of this group object
	 * @throws Exception if there was an exception on accessing secure storage
	 */	
	public void addGroupInSecStore(String gid, String[] roles) throws Exception
	{
		final String METHOD = "addGroup()";
		LOCATION.entering(METHOD, new Object[]{ gid });
		int i;
		StringBuffer roleString = new StringBuffer();
		
		try
		{
			// Groups share the "user/<id>/" key space with users and are set apart only by
			// isUser="false". A group with the same name as a user overwrites that user's name,
			// isUser and roles pairs, but leaves the user's password, parentGroups and isLocked
			// pairs in place.
			_secStoreFS.deletePair("user/" + gid + "/name");
		}
		catch(NotFoundException e) {}
		
		try
		{
			_secStoreFS.deletePair("user/" + gid + "/isUser");
		}
		catch(NotFoundException e) {}
		
		try
		{
			_secStoreFS.deletePair("user/" + gid + "/roles");		
		}
		catch(NotFoundException e) {}
		
		for(i = 0; i < roles.length; i++)
		{
			roleString.append(roles[i]);
			if(i < roles.length - 1)
			{
				roleString.append(",");
			}		
		}

		_secStoreFS.insertPair("user/" + gid + "/name", gid);
		_secStoreFS.insertPair("user/" + gid + "/isUser", "false");
		_secStoreFS.insertPair("user/" + gid + "/roles", roleString.toString());
		
		LOCATION.infoT(METHOD, "Created group entry in secure storage: Group \"{0}\", roles \"{1}\"", 
				              new Object[]{ gid, roleString });
		LOCATION.exiting(METHOD);
	}
	
	/**
	 * Creates administrator access data in secure storage.
	 * 
	 * @param uid the administrator user account name
	 * @param password the administrator password
	 * @throws Exception if there was an exception on accessing secure storage
	 */
	public void setAdminUserInSecStore(String uid, String password) throws Exception	
	{
		final String METHOD = "setAdminUserInSecStore()";
		LOCATION.entering(METHOD, new Object[]{ uid });
		
		try
		{
			// Administrator pairs are keyed by the SID read from the bootstrap file, so a null
			// system.name gives keys ending in "null".
			_secStoreFS.deletePair("admin/user/" + _sid);
		}
		catch(NotFoundException e) {}	

		try
		{
			_secStoreFS.deletePair("admin/password/" + _sid);
		}
		catch(NotFoundException e) {}	

		_secStoreFS.insertPair("admin/user/" + _sid, uid);
		_secStoreFS.insertPair("admin/password/" + _sid, password);

		LOCATION.infoT(METHOD, "Inserted administrator user data into secure storage: \"{0}\"", new Object[]{ uid });
		LOCATION.exiting(METHOD);
	}
	
	/**
	 * Sets the necessary predefined role references for applications and services.
	 * 
	 * @throws Exception if the configuration manager throws an error when setting entries
	 */
	public void setRoleReferences() throws Exception
	{
		final String METHOD = "setRoleReferences()"; 
		
		LOCATION.entering(METHOD);
		Configuration cfgApp, cfgRole;
		
		// keystore roles
		try
		{
			cfgApp = getWriteConfiguration("security/roles/UME User Store");
			try
			{
				cfgRole = cfgApp.getSubConfiguration("KeystoreAdministrator");
				cfgRole.deleteAllSubConfigurations();
				cfgRole.deleteAllConfigEntries();
				cfgRole.addConfigEntry("reference_policy", "SAP-J2EE-Engine");
				cfgRole.addConfigEntry("reference_role", "administrators");
				LOCATION.infoT(METHOD, "Set role references for KeystoreAdministrator in path \"{0}\"", new Object[]{ cfgRole.getPath()});
			}
			catch(NameNotFoundException e)
			{
				LOCATION.debugT(METHOD, "Entry KeystoreAdministrator not found");
			}
			try
			{
				cfgRole = cfgApp.getSubConfiguration("KeystoreViewsCreator");
				cfgRole.deleteAllSubConfigurations();
				cfgRole.deleteAllConfigEntries();
				cfgRole.addConfigEntry("reference_policy", "SAP-J2EE-Engine");
				cfgRole.addConfigEntry("reference_role", "administrators");
				LOCATION.infoT(METHOD, "Set role references for KeystoreViewsCreator in path \"{0}\"", new Object[]{ cfgRole.getPath()});
			}
			catch(NameNotFoundException e)
			{
				LOCATION.debugT(METHOD, "Entry KeystoreViewsCreator not found");
			}			
		}
		catch(NameNotFoundException e)
		{
			LOCATION.warningT(METHOD, "Path \"{0}\" not found", new Object[]{ "security/roles/UME User Store" });
		}

		// naming service roles
		try
		{
			cfgApp = getWriteConfiguration("security/configurations/service.naming/security/roles/UME User Store");
			try
			{				
				cfgRole = cfgApp.getSubConfiguration("jndi_all_operations");
				cfgRole.deleteAllSubConfigurations();
				cfgRole.deleteAllConfigEntries();

				cfgRole.addConfigEntry("reference_policy", "SAP-J2EE-Engine");
				cfgRole.addConfigEntry("reference_role", "administrators");
				LOCATION.infoT(METHOD, "Set role references for jndi_all_operations in path \"{0}\"", new Object[]{ cfgRole.getPath()});
			}
			catch(NameNotFoundException e)
			{
				LOCATION.debugT(METHOD, "Entry jndi_all_operations not found");
			}
			
			try
			{
				cfgRole = cfgApp.getSubConfiguration("jndi_get_initial_context");
				cfgRole.deleteAllSubConfigurations();
				cfgRole.deleteAllConfigEntries();

				cfgRole.addConfigEntry("reference_policy", "SAP-J2EE-Engine");
				cfgRole.addConfigEntry("reference_role", "all");
				LOCATION.infoT(METHOD, "Set role references for jndi_get_initial_context in path \"{0}\"", new Object[]{ cfgRole.getPath()});
			}
			catch(NameNotFoundException e)
			{
				LOCATION.debugT(METHOD, "Entry jndi_get_initial_context not found");
			}							
		}
		catch(NameNotFoundException e)
		{
			LOCATION.warningT(METHOD, "Path \"{0}\" not found", new Object[]{ "security/configurations/service.naming/security/roles/UME User Store" });
		}
		
		// telnet login role references the administrators role
		try
		{
			cfgRole = getWriteConfiguration("security/configurations/service.telnet/security/roles/UME User Store/telnet_login");
			cfgRole.deleteAllSubConfigurations();
			cfgRole.deleteAllConfigEntries();
			cfgRole.addConfigEntry("reference_policy", "SAP-J2EE-Engine");
			cfgRole.addConfigEntry("reference_role", "administrators");
			LOCATION.infoT(METHOD, "Set role references for telnet in path \"{0}\"", new Object[]{ cfgRole.getPath() });
		}
		catch(NameNotFoundException e)
		{
			LOCATION.warningT(METHOD, "Path \"{0}\" not found", new Object[]{ "security/configurations/service.telnet/security/roles/UME User Store/telnet_login" });
		}
		LOCATION.exiting(METHOD);		
	}
	
	/**
	 * Set the default groups (administrators, guests, all) in the roles engine table. 
	 * @param grpAdmins the administrators group name
	 * @param grpGuests the guests group name
	 * @param grpAll the "all" group name
	 * @throws Exception if the configuration manager throws an error
	 */
	public void setDefaultGroups(String grpAdmins, String grpGuests, String grpAll) throws Exception
	{
		final String METHOD = "setDefaultGroups()";
		Configuration cfg;
		
		LOCATION.entering(METHOD, new Object[]{ grpAdmins, grpGuests, grpAll });
		
		try
		{
			cfg = getWriteConfiguration("security/roles/UME User Store/administrators/groups");
			// Every group already in the role is removed, and the single given group is added as
			// an entry name with an empty value.
			cfg.deleteAllConfigEntries();
			cfg.addConfigEntry(grpAdmins, "");
			LOCATION.infoT(METHOD, "Added group \"{0}\" to path \"{1}\"", new Object[]{ grpAdmins, cfg.getPath() });
		}
		catch(NameNotFoundException e)
		{
			LOCATION.warningT(METHOD, "Unable to access administrators engine role");
		}
		
		try
		{
			cfg = getWriteConfiguration("security/roles/UME User Store/guests/groups");
			cfg.deleteAllConfigEntries();
			cfg.addConfigEntry(grpGuests, "");
			LOCATION.infoT(METHOD, "Added group \"{0}\" to path \"{1}\"", new Object[]{ grpGuests, cfg.getPath() });
		}
		catch(NameNotFoundException e)
		{
			LOCATION.warningT(METHOD, "Unable to access guests engine role");
		}	
		
		try
		{
			cfg = getWriteConfiguration("security/roles/UME User Store/all/groups");
			cfg.deleteAllConfigEntries();
			cfg.addConfigEntry(grpAll, "");
			LOCATION.infoT(METHOD, "Added group \"{0}\" to path \"{1}\"", new Object[]{ grpAll, cfg.getPath() });
		}
		catch(NameNotFoundException e)
		{
			LOCATION.warningT(METHOD, "Unable to access all engine role");
		}	
	}

	/**
	 * Set an entry <code>userName</code> in the JMS configuration table. Get to the JMS configuration 
	 * services and iterate over all providers and all connection factories.
	 * @param userName the name of the user
	 * @throws Exception on any failure
	 */
	public void setJMSUser(String userName) throws Exception
	{
		final String METHOD = "setJMSUser()";
		LOCATION.entering(METHOD, new Object[]{ userName });
		Configuration cfgProviders, cfgProvider, cfgRole;
		Iterator providers, factories;
		String providerName, factoryName;
		
		try
		{
			cfgProviders = getWriteConfiguration("jms_provider/DEFAULT");
			providers = cfgProviders.getAllSubConfigurations().keySet().iterator();
	
			while(providers.hasNext())
			{
				providerName = (String) providers.next();
				LOCATION.debugT(METHOD, "Processing JMS provider \"{0}\"", new Object[]{ providerName });
				
				// for this provider look into conn_factories path and set the user name in each child
				try
				{
					// The provider path is reopened as a full path, which resolves to the cached
					// "jms_provider" root again.
					cfgProvider = getWriteConfiguration("jms_provider/DEFAULT" + "/" + providerName + "/conn_factories");
					factories = cfgProvider.getAllSubConfigurations().keySet().iterator();
					while(factories.hasNext())
					{
						factoryName = (String) factories.next();
						LOCATION.debugT(METHOD, "Processing factory \"{0}\"", new Object[]{ factoryName });
						
						cfgRole = cfgProvider.getSubConfiguration(factoryName);
						// Only factories that already have a userName entry are changed, yet the
						// info message is logged for every factory either way.
						if(cfgRole.existsConfigEntry("userName"))
						{
							cfgRole.modifyConfigEntry("userName", userName);
						}
						LOCATION.infoT(
								METHOD, "Changing JMS username in path \"{0}\" to \"{1}\"", 
								new Object[]{ cfgRole.getPath(), userName });
					}
				}
				catch(NameNotFoundException e)
				{
					LOCATION.warningT(METHOD, "Cannot find conn_factories for provider \"{0}\"", new Object[]{ providerName });
				}
			}
		}
		catch(NameNotFoundException e)
		{
			LOCATION.warningT(METHOD, "Cannot find JMS default provider");
		}
		
		LOCATION.exiting(METHOD);
	}
	
	/**
	 * Set the guest user access data in the configuration tables.
	 * @param userName the guest user name
	 * @throws Exception on any failure
	 */
	public void setGuestUser(String userName) throws Exception
	{
		final String METHOD = "setGuestUser()";
		LOCATION.entering(METHOD, new Object[]{ userName });
		Configuration cfg;
		
		// UME property
		setUMEProperty("ume.login.guest_user.uniqueids", userName);
		
		// userstore configuration
		try
		{
			cfg = getWriteConfiguration("security/userstores/UME User Store");
			// Only an existing anonymous-user entry is updated. A missing entry or a missing path
			// is skipped without any log, while the UME property above has already been set.
			if(cfg.existsConfigEntry("anonymous-user"))
			{
				cfg.modifyConfigEntry("anonymous-user", userName, true);
				LOCATION.infoT(METHOD, "Set guest user in path \"{0}\" to \"{1}\"", new Object[]{ cfg.getPath(), userName });
			}
		}
		catch(NameNotFoundException e) {}
		
		LOCATION.exiting(METHOD);
	}

	/**
	 * Return an object that represents configuration data for an ABAP data source.
	 * 
	 * @param adapterID the RDBMS adapter ID
	 * @param connectProps user properties (in this case: ABAP connect properties)
	 * @return see method description
	 * @throws IllegalArgumentException if the contents of <code>connectProps</code> are not up to the task
	 */
	public ABAPDataSource getABAPDataSource(String adapterID, Properties connectProps) throws IllegalArgumentException
	{
		return new ABAPDataSource(adapterID, connectProps);
	}

	/**
	 * Return an object that represents configuration data for a java database connect data source.
	 * @return see method description
	 */
	public DBDataSource getDBDataSource()
	{
		return new DBDataSource();
	}
	
	/**
	 * Set data source properties for all data sources.
	 * @param dataSources the data sources
	 * @throws Exception in case there is an error in persisting the data sources
	 */
	public void setDataSources(DataSource[] dataSources) throws Exception
	{
		final String METHOD = "setDataSources()";
		LOCATION.entering(METHOD);
		
		for(int i = 0; i < dataSources.length; i++)
		{
			// Data sources are persisted in array order, and an exception stops the rest. Later
			// entries can overwrite shared properties such as the adapter ID.
			dataSources[i].persist();	
		}
		
		LOCATION.exiting(METHOD);
	}
	
	/**
	 * Set data source configuration type in the UME property
	 * <code>ume.persistence.data_source_configuration</code>.
	 * @param dsConfig the data source configuration type
	 * @throws Exception if there was an error setting the property
	 */
	public void setDataSourceConfiguration(String dsConfig) throws Exception
	{
		setUMEProperty(DSCONFIG, dsConfig);
	}
	
	/**
	 * Retrieve data source configuration type from the UME property
	 * <code>ume.persistence.data_source_configuration</code>.
	 * @return the configuration string
	 * @throws Exception if there was an error retrieving the property
	 */
	public String getDataSourceConfiguration() throws Exception
	{
		return (String) _umeProperties.getPropertyEntry(DSCONFIG).getValue();
	}
	
	/**
	 * Retrieve the ABAP data source connection properties and the adapter ID from the
	 * configuration, and return a properties object which can be used for building
	 * a JCO destination.
	 * 
	 * In addition, return a string with information which is intended for the creation of
	 * JCO property file header comments.
	 * @param header a string buffer after return with information about the source of the properties
	 * @return the properties
	 * @throws Exception if the adapter ID cannot be read
	 */
	public Properties getABAPConnectProperties(StringBuffer header) throws Exception
	{
		// Identify the master connection to be used from the adapter ID which is 
		// available from the service properties
		String adapterID = (String) _umeProperties.getPropertyEntry("ume.logon.r3master.adapterid").getValue();
		// With adapter ID "master", for example, the keys read are
		// "ume.r3.connection.master.ashost" and so on. A null adapter ID gives the prefix
		// "ume.r3.connection.null.".
		String prefix = "ume.r3.connection." + adapterID + ".";

		// Set data from the properties object
		Properties props = new Properties();
		
		addABAPProp(prefix + "ashost", "ashost", props); 
		addABAPProp(prefix + "client", "client", props);
		addABAPProp(prefix + "group", "group", props);
		addABAPProp(prefix + "gwhost", "gwhost", props);
		addABAPProp(prefix + "gwserv", "gwserv", props);
		addABAPProp(prefix + "lang", "lang", props);
		addABAPProp(prefix + "msghost", "mshost", props);
		addABAPProp(prefix + "msserv", "msserv", props);
		addABAPProp(prefix + "r3name", "r3name", props);
		addABAPProp(prefix + "snc_lib", "snc_lib", props);
		addABAPProp(prefix + "snc_mode", "snc_mode", props);
		addABAPProp(prefix + "snc_myname", "snc_myname", props); 
		addABAPProp(prefix + "snc_partnername", "snc_partnername", props); 
		addABAPProp(prefix + "snc_qop", "snc_qop", props); 
		addABAPProp(prefix + "sysnr", "sysnr", props); 
		addABAPProp(prefix + "user", "user", props);
		
		// Describe the source of the properties
		header.append("Created by UMConfiguratorLoad (action \"query\") for system \"" + _sid
				           + "\", UME Service properties section \"" + prefix + "\"");
		
		return props;
	}
	
	/*
	 * Retrieve value for specified property in UME service properties,
	 * and put it to "jco.client." + jcoKey if it is not empty
	 */
	private void addABAPProp(String umeKey, String jcoKey, Properties props)
	{		
		try
		{
			String val = (String) _umeProperties.getPropertyEntry(umeKey).getValue();
			if ((val != null) && (val.trim().length() > 0))
			{			
				// Only non-blank values are added, under "jco.client." plus the JCo name. The UME
				// key "msghost" maps to "jco.client.mshost". Any lookup failure, including a
				// missing entry, leaves the key out without a word.
				props.put("jco.client." + jcoKey, val);
			}
		}
		catch(Exception e) {}	
	}
	
	/**
	 * Sets the non-connect properties in the UME Service properties.
	 * @throws Exception if a property entry cannot be set
	 */
	public void setOtherUMEProperties() throws Exception
	{
		// authentication factories
		setUMEProperty("ume.authenticationFactory", "com.sap.security.core.logon.imp.SAPJ2EEAuthenticator");		
		setUMEProperty("ume.logonAuthenticationFactory", "com.sap.security.core.logon.imp.SAPJ2EEAuthenticator");
		
		// UME tickets
		setUMEProperty("ume.login.context", "ticket");
		setUMEProperty("ume.login.context.default", "ticket");
		
		// Defaults
		setUMEProperty("login.ticket_keyalias", "SAPLogonTicketKeypair");
		setUMEProperty("login.ticket_keystore", "TicketKeystore");
		setUMEProperty("login.ticket_lifetime", "8");
		
		setUMEProperty("ume.superadmin.activated", "FALSE");
	}
	
	/*
	 * Set a UME service property, tolerate missing properties; password values are masked in the log
	 */
	private void setUMEProperty(String key, String value) throws Exception
	{
		final String METHOD = "setUMEProperty()";
		String setValue;
		PropertyEntry entry;
		
		try
		{
			// A null value is stored as "". Missing keys only produce a warning, so callers cannot
			// tell that nothing was set. A key containing "passwd" is logged as eight asterisks.
			setValue = value != null ? value : "";
			entry = _umeProperties.getPropertyEntry(key);
			entry.setValue(setValue);
			LOCATION.infoT(
					METHOD, 
					"Setting UME property \"{0}\" to \"{1}\"", new Object[]{ 
						key, 
						key.indexOf("passwd") == -1 ? setValue : "********" });
		}
		catch(NameNotFoundException e)
		{
			LOCATION.warningT(METHOD, "UME property \"{0}\" shall be set, but does not exist", new Object[]{ key });
		}
	}
	
	/**
	 * Set security service properties <code>policy.xml</code> and <code>userstore.xml</code>.
	 * @param policyXML the content of the new <code>policy.xml</code> file
	 * @param userstoreXML the content of the new <code>userstore.xml</code> file
	 * @throws Exception of any fault
	 */
	public void setXMLFiles(byte[] policyXML, byte[] userstoreXML) throws Exception
	{
		final String METHOD = "setXMLFiles()"; 
		LOCATION.entering(METHOD);
		try
		{
			_securityProperties.deletePropertyEntry("policy.xml");
		}
		catch(NameNotFoundException e) {}
		try
		{
			_securityProperties.deletePropertyEntry("userstore.xml");
		}
		catch(NameNotFoundException e) {}			

		// The bytes are decoded as UTF-8 whatever the XML declares. The old entries are already
		// deleted at this point, so a decoding failure or a null array leaves both properties
		// absent.
		String policy = new String(policyXML, "UTF-8");
		String userstore = new String(userstoreXML, "UTF-8");

		// The full XML content is written to the debug trace.
		LOCATION.debugT(METHOD, "Uploading\npolicy.xml\n{0}\n\nuserstore.xml\n{1}", new Object[]{ policy, userstore });

		_securityProperties.createPropertyEntry("policy.xml", policy, "policy.xml");
		_securityProperties.createPropertyEntry("userstore.xml", userstore, "userstore.xml");			
		LOCATION.infoT(METHOD, "Uploaded \"policy.xml\" and \"userstore.xml\" to security service properties");
		
		LOCATION.exiting(METHOD);  
	}
		
	/**
	 * Sets service properties to default values after rapid installations
	 * 
	 * @throws Exception if there is an error resetting properties or removing properties from property sheets
	 */
	public void resetPropertySheets() throws Exception
	{
		final String METHOD = "resetPropertySheets()";
		PropertyEntry propEntry;
		
		// clear user mapping key as a whole (only in default section!)
		propEntry = _umeProperties.getPropertyEntry("com.sap.security.core.umap.key");
		propEntry.setDefault("");
		LOCATION.infoT(METHOD, "Cleared UME user mapping key in default section");
		
		// reset all UME properties to default values
		_umeProperties.restoreDefaults();
		LOCATION.infoT(METHOD, "Resetted all UME properties to default values");
		
		// remove XML files from the service
		try
		{
			_securityProperties.deletePropertyEntry("policy.xml");
			LOCATION.infoT(METHOD, "Deleted \"policy.xml\" from security service properties");
		}
		catch(NameNotFoundException e) {}
		
		try
		{
			_securityProperties.deletePropertyEntry("userstore.xml");
			LOCATION.infoT(METHOD, "Deleted \"userstore.xml\" from security service properties");
		}
		catch(NameNotFoundException e) {}			
	}
	
	/**
	 * Superclass for data objects which are written to the configuration table.
	 */
	abstract public class DataSource
	{
		/**
		 * Store data in the appropriate place.
		 * @throws Exception an any fault.
		 */
		abstract protected void persist() throws Exception;
	}
	
	/**
	 * A data object for the database source.
	 */
	public class DBDataSource extends DataSource
	{
		/**
		 * Constructor.
		 */
		private DBDataSource()
		{
			// persist() in this class is empty, so selecting the database source writes nothing to
			// the UME properties.
			super();
		}
		
		/**
		 * Nothing to do here
		 */
		protected void persist() throws Exception
		{
		}
	}
	
	/**
	 * A data object for an ABAP data source.
	 */
	public class ABAPDataSource extends DataSource
	{
		// ABAP connect properties (can be resettet)
		private String _client;
		private String _user;
		private String _password;
		private String _ashost;
		private String _sysnr;
		private String _msghost;
		private String _msserv;
		private String _r3name;
		private String _group;
		private String _adapterID;
		private boolean _loadBalancing;
		
		/**
		 * The constructor is private, so instances come only from getABAPDataSource. As an inner
		 * class, each instance writes through the enclosing model's property sheet.
		 */
		private ABAPDataSource(String adapterID, Properties connectProps) throws IllegalArgumentException
		{
			super();
			_adapterID = adapterID;

			// work through connect properties
			Iterator keys = connectProps.keySet().iterator();
			String key, value;			
			while(keys.hasNext())
			{
				key = (String) keys.next();
				value = (String) connectProps.get(key);

				if ("CLIENT".equals(key))
				{				 	
					_client = value;
					continue;
				}
				if ("COM_USR".equals(key))
				{				 	
					_user = value;
					continue;
				}				
				if ("COM_PWD".equals(key))
				{				 	
					_password = value;
					continue;
				}
				if ("ASHOST".equals(key))
				{				 	
					_ashost = value;
					continue;
				}				
				if ("SYSNR".equals(key))
				{				 	
					_sysnr = value;
					continue;
				}
				if ("MSHOST".equals(key))
				{				 	
					_msghost = value;
					continue;
				}
				if ("MSSERV".equals(key))
				{				 	
					_msserv = value;
					continue;
				}	
				if ("GROUP".equals(key))
				{				 	
					_group = value;
					continue;
				}
				if ("R3NAME".equals(key))
				{				 	
					_r3name = value;
					continue;
				}								
				throw new IllegalArgumentException("Connection property " + key + " not supported");				
			}
			
			// various consistency checks
			if (_client == null || _user == null || _password == null)
			{
				throw new IllegalArgumentException("Connect properties must contain CLIENT, COM_USR and COM_PWD");
			}

			boolean directServer = false;
			if (_ashost != null && _sysnr != null)
			{
				directServer = true;
			}
			boolean loadBalanced = false;
			if (_msghost != null && _r3name != null && _group != null)
			{
				loadBalanced = true;
			}
			
			if (!directServer && !loadBalanced)
			{
				throw new IllegalArgumentException("Specify target system for communication");
			}
			if (directServer && loadBalanced)
			{
				throw new IllegalArgumentException("Specify target system only by one option (direct AS or load balancing)");
			}
			else if (loadBalanced)
			{
				// reset attributes for non-balanced
				_ashost = "";
				_sysnr = "";
				_loadBalancing = true;
			}
			else
			{
				// reset attributes for loadBalanced
				_msghost = "";
				_msserv = "";
				_group = "";
				_r3name = "";
				_loadBalancing = false;
			}
		}
		
		/**
		 * Persist ABAP-specific properties
		 */
		protected void persist() throws Exception
		{
			final String METHOD = "ABAPDataSource.persist()";
			
			LOCATION.entering(METHOD);
			// Records which adapter ID the prefixed connection keys belong to.
			// getABAPConnectProperties reads this key back to find the same prefix.
			setUMEProperty("ume.logon.r3master.adapterid", _adapterID);
			
			String prefix = "ume.r3.connection." + _adapterID + ".";
			
			// these properties are filled with a predefined value
			setUMEProperty(prefix + "poolmaxsize", "10");
			setUMEProperty(prefix + "poolmaxwait", "10000");
			
			// and these are inferred from the RDBMS connect properties
			setUMEProperty(prefix + "client", _client);		
			setUMEProperty(prefix + "user", _user); 
			// The key contains "passwd", so setUMEProperty masks the value in the log.
			setUMEProperty(prefix + "passwd", _password);
			setUMEProperty(prefix + "ashost", _ashost);
			setUMEProperty(prefix + "sysnr", _sysnr);
			setUMEProperty(prefix + "msghost", _msghost); 
			setUMEProperty(prefix + "group", _group);
			setUMEProperty(prefix + "r3name", _r3name);
			setUMEProperty(prefix + "msserv", _msserv);

			// and predefined security policy values
			setUMEProperty("ume.logon.security_policy.auto_unlock_time", "999999");
			setUMEProperty("ume.logon.security_policy.password_expire_days", "999999");
			setUMEProperty("ume.logon.security_policy.lock_after_invalid_attempts", "0");
			setUMEProperty("ume.logon.security_policy.useridmaxlength", "12");

			LOCATION.exiting(METHOD);
		}
	}
}
