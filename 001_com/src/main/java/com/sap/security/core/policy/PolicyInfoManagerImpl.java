package com.sap.security.core.policy;

import com.sap.engine.frame.core.configuration.ChangeEvent;
import com.sap.engine.frame.core.configuration.ConfigMetaData;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationChangedListener;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.ConfigurationLockedException;
import com.sap.engine.frame.core.configuration.InconsistentReadException;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.engine.frame.core.configuration.NoWriteAccessException;
import com.sap.engine.frame.core.configuration.addons.PropertyEntry;
import com.sap.engine.frame.core.configuration.addons.PropertySheet;
import com.sap.security.core.server.xmlbind.exception.XMLBindConfigException;
import com.sap.security.core.server.xmlbind.exception.XMLBindException;
import com.sap.security.core.ws.mapping.WSMappingUtil;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.rmi.server.UID;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class PolicyInfoManagerImpl implements PolicyInfoManagerInterface, ConfigurationChangedListener {

	private static final Location location = Location.getLocation(PolicyInfoManagerImpl.class);
	private static final Category category = Category.getCategory(Category.SYS_SECURITY, "WS/SecurityProtocol");

	// the string used for the name of a configurationEntry on a level of the WS to store the mapping-table
	private static final String MAPPING_NAME = " mapping";

	/**
	 * Base pause in milliseconds between retries of an inconsistent read; sleepAWhile spreads it
	 * by ±150 ms.
	 */
	private static final int WAIT_TIME = 500;

	private static final int WAIT_MAX_ATTMPTS = 5;

	ConfigurationHandler configurationHandler = null;

	boolean cachingEnabled = false;

	Map cacheHashmap = null;

	/**
	 * Names longer than MAX_LENGTH are shortened to CUT_LENGTH characters plus a unique suffix.
	 * The *_DEFAULT copies allow backupData to restore the limits after raising them.
	 */
	private int MAX_LENGTH = 25;
	private int MAX_LENGTH_DEFAULT = MAX_LENGTH;
	private int CUT_LENGTH = 5;
	private int CUT_LENGTH_DEFAULT = CUT_LENGTH;

	/**
	 * Creates a new instance of PolicyInfoManagerImpl.
	 * 
	 * @param configurationHandler 
	 */
	public PolicyInfoManagerImpl(ConfigurationHandler configurationHandler) throws NamingException, ConfigurationException, RemoteException {

		this.configurationHandler = configurationHandler;
	}

	/**
	 * Makes sure the fixed directory tree exists, including the template "Version" sheets. If the
	 * proxies tree has no mapping sheet yet, the data is backed up and the mapping tables of all
	 * relevant trees are rebuilt.
	 */
	public void setupConfigurationManagerStructures() throws ConfigurationException {

		createConfigurationPath("webservices/proxies", false);

		createConfigurationPath("webservices/services", false);

		createConfigurationPath("webservices/security/wss/policy-templates/outbound", false);

		createConfigurationPath("webservices/security/wss/policy-templates/inbound", false);
		
		createConfigurationPath("webservices/security/wss/policy-templates/outbound/Version", true);

		createConfigurationPath("webservices/security/wss/policy-templates/inbound/Version", true);

		createConfigurationPath("webservices/security/wss/policy-profiles/outbound", false);

		createConfigurationPath("webservices/security/wss/policy-profiles/inbound", false);
		
		createConfigurationPath("webservices/proxies/sap.com/DynamicWSProxies", false);

		Configuration config = null;

		try {
			config = configurationHandler.openConfiguration("webservices/proxies", 0);
			
			// only check the complete structure if such information is not already available
			if (!config.existsSubConfiguration(MAPPING_NAME)) {
			
				// The read handle is closed before backupData and the consistency checks open
				// their own configurations. The finally block skips it because isValid() then
				// reports false.
				configurationHandler.closeConfiguration(config);
	
				// create backup of data and check structure
				backupData();
				checkToplevelConsistency("webservices/proxies");
				checkToplevelConsistency("webservices/deploy/proxies");
				checkToplevelConsistency("webservices/deploy/services");
			}
		} finally {
			if (config != null && config.isValid()) {
				configurationHandler.closeConfiguration(config);
			}
		}
	}

	public void setCachingEnabled(boolean cachingEnabled) {		

		// Returning early when the flag is unchanged keeps the listener from being registered
		// twice and keeps a filled cache from being replaced.
		if(cachingEnabled == this.cachingEnabled) {			
			return;
		}
		
		this.cachingEnabled = cachingEnabled;
		
		if(this.cachingEnabled) {			
			// Any change below "webservices" calls configurationChanged, which empties the whole
			// cache.
			configurationHandler.addConfigurationChangedListener(this, "webservices");
			cacheHashmap = Collections.synchronizedMap(new HashMap());
		}
		else {
			configurationHandler.removeConfigurationChangedListener(this, "webservices");
			cacheHashmap = null;						
		}		
	}

	/**
	 * Creates every missing level of a "/"-separated path. When createPropertysheet is set, only
	 * the last level is created as a property sheet. The path is first checked read-only, and a
	 * write lock (mode 1) is taken only when a level is missing. Every exception is caught and
	 * only traced, so callers never learn of a failure here. The finally block closes all
	 * configurations of the handler, not just the ones opened here.
	 */
	private void createConfigurationPath(String path, boolean createPropertysheet) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {

		Configuration rootConfiguration = null;

		try {
			StringTokenizer st = new StringTokenizer(path, "/");
			if (!st.hasMoreTokens()) {
				// not valid path
				return;
			}
			String rootConfigurationName = st.nextToken();
			String[] rootNames = configurationHandler.getAllRootNames();
			// checking if the current servicesConfiguration already exists
			boolean hasrootConfiguration = false;
			for (int i = 0; i < rootNames.length; i++) {
				if (rootConfigurationName.equals(rootNames[i])) {
					hasrootConfiguration = true;
				}
			}
			if (!hasrootConfiguration) {
				// we are aware that there is no structure at all and thus perform write-access
				rootConfiguration = configurationHandler.createRootConfiguration(rootConfigurationName);
			} else {
				// checking if the complete structure exists
				boolean existsConfiguration = true;
				rootConfiguration = configurationHandler.openConfiguration(rootConfigurationName, 0);
				Configuration currentConfiguration = rootConfiguration;
				while (st.hasMoreTokens() && existsConfiguration) {
					String subConfigurationName = st.nextToken();
					if (!currentConfiguration.existsSubConfiguration(subConfigurationName)) {
						existsConfiguration = false;
					} else {
						currentConfiguration = currentConfiguration.getSubConfiguration(subConfigurationName);
					}
				}
				if (existsConfiguration) {
					// the structure exists a write-access is not necessary
					return;
				}
				rootConfiguration.close();
				rootConfiguration = configurationHandler.openConfiguration(rootConfigurationName, 1);
			}
			// open for evaluation again!
			st = new StringTokenizer(path, "/");
			// this is the root, we already evaluated it!
			rootConfigurationName = st.nextToken();
			Configuration currentConfiguration = rootConfiguration;
			while (st.hasMoreTokens()) {
				String subConfigurationName = st.nextToken();
				if (!currentConfiguration.existsSubConfiguration(subConfigurationName)) {
					if (!st.hasMoreElements() && createPropertysheet) {
						// create PropertySheet if requested in the last node only
						currentConfiguration.createSubConfiguration(subConfigurationName, 1);
					} else {
						// create configuration
						currentConfiguration.createSubConfiguration(subConfigurationName);
					}
				}
				currentConfiguration = currentConfiguration.getSubConfiguration(subConfigurationName);
			}
			// in any case commit now
			configurationHandler.commit();
			rootConfiguration.close();
		} catch (Exception e) {
			location.catching(e);
			// do nothing;
		} finally {
			configurationHandler.closeAllConfigurations();
		}
	}

	/**
	 * The template is written only when version is greater than the stored one. A template without
	 * a stored version counts as -1, so any version of 0 or more is stored the first time. An
	 * equal or lower version leaves the stored file untouched and does not read the stream. A
	 * stored version that is not an integer throws NumberFormatException. The "Version" sheet must
	 * already exist under path; setupConfigurationManagerStructures creates it for both template
	 * directories.
	 */
	public void storePolicyTemplate(String path, String name, InputStream policyInputStream, int version) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {
		try {
			// get Version of stored template
			Configuration policyVersionConfiguration = null;
			Configuration policyConfiguration = configurationHandler.openConfiguration(path, 0);
			policyVersionConfiguration = policyConfiguration.getSubConfiguration("Version");
			PropertySheet versionPropertySheet = policyVersionConfiguration.getPropertySheetInterface();
			int storedVersionNumber = -1;
			Properties versionProperties = versionPropertySheet.getProperties();
			storedVersionNumber = Integer.parseInt(versionProperties.getProperty(name, "-1"));
			if (version > storedVersionNumber) {
				// if the version to be stored is higher then the current version, the template is updated!
				policyConfiguration.close();
				policyConfiguration = configurationHandler.openConfiguration(path, 1);
				// and now just force it into the DB
				policyVersionConfiguration = policyConfiguration.getSubConfiguration("Version");
				versionPropertySheet = policyVersionConfiguration.getPropertySheetInterface();
				// check whether template has to be created or updated!
				if (policyConfiguration.existsFile(name)) {
					policyConfiguration.updateFileAsStream(name, policyInputStream);
				} else {
					policyConfiguration.addFileAsStream(name, policyInputStream);
				}
				// update version number
				if (!versionProperties.containsKey(name)) {
					versionPropertySheet.createPropertyEntry(name, "" + version, "Version of template " + name);
				} else {
					versionPropertySheet.getPropertyEntry(name).setValue("" + version);
				}
				// and commit it
				configurationHandler.commit();
				policyConfiguration.close();
			}
		} finally {
			configurationHandler.closeAllConfigurations();
		}
	}

	// -- ProxyConfiguration

	public Configuration getApplicationConfiguration(String path, String providerApplicationName, int accessMode) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {

		Configuration proxyConfiguration;

		configurationHandler.closeAllConfigurations();

		String mappedPath = null;
		// Mode 0 resolves names through the existing mapping only. Any other mode first persists
		// short names for every segment and creates the target structure, so the configuration
		// exists before it is opened with that mode. This method closes all open configurations of
		// the handler first, so handles obtained earlier become unusable.
		if (accessMode == 0) {
			// at the time read-access is intended, the long-entry to be read
			// MUST be available and must be mapped to the short name
			mappedPath = getShortPath(path + "/" + providerApplicationName);
		} else {
			// at the time write-acess is intended, the long-entry to be written
			// may not be available and therefore MUST be mapped to the short name
			// after that write-access to the target configuration can be granted
			mappedPath = persistShortPath(path + "/" + providerApplicationName);
			// as the complete structure will be created after such thing
			// we have to perform this bit extra!
			createConfigurationPath(mappedPath, false);
		}
		proxyConfiguration = configurationHandler.openConfiguration(mappedPath, accessMode);

		return proxyConfiguration;
	}

	/**
	 * Lists the names of the type-0 subconfigurations under the long path. Each name is translated
	 * back to its long name; names without a mapping are listed as they are. The result is sorted,
	 * and the set removes duplicates. The path is resolved to its short form before the mapping
	 * table is read, because tables are stored under short paths.
	 */
	private List listEntries(String path) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {

		try {
			path = getShortPath(path);
			// get the mapping table to map the infos!
			Properties short2LongMapping = getShort2LongMappingTable(path);
			Configuration proxyConfiguration = configurationHandler.openConfiguration(path, 0);
			ConfigMetaData[] configMetaData = proxyConfiguration.getAllSubConfigurationMetaData();
			ArrayList dataList = new ArrayList();
			for (int i = 0; i < configMetaData.length; i++) {
				if (0 == configMetaData[i].getConfigurationType()) {
					dataList.add(configMetaData[i].getName());
				}
			}
			String[] dataArray = new String[dataList.size()];
			dataList.toArray(dataArray);
			// now we can build the details and map the properties of this array
			HashSet mappedNames = new HashSet();
			// link the shortnames to the longnames - the set drops duplicates, so the
			// user sees the long names and not any short name
			for (int i = 0; i < dataArray.length; i++) {
				mappedNames.add(short2LongMapping.getProperty(dataArray[i], dataArray[i]));
			}
			String[] sortedArray = (String[]) mappedNames.toArray(new String[0]);
			Arrays.sort(sortedArray);
			List returnList = Arrays.asList(sortedArray);
			returnList.remove(MAPPING_NAME);
			proxyConfiguration.close();
			return returnList;
		} finally {
			configurationHandler.closeAllConfigurations();
		}
	}

	/**
	 * returns available application configurations
	 * of the given path sned the provider
	 */
	public List getApplicationProviders(String path) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {

		return listEntries(path);
	}

	/**
	 * returns available application configurations
	 * of the given path sned the provider and application
	 */
	public List getApplicationNames(String path, String provider) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {

		return listEntries(path + "/" + provider);
	}

	/**
	 * returns available application configurations
	 * of the given path sned the provider and application
	 */
	public List getApplicationConfigurations(String path, String provider, String application) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {

		return listEntries(path + "/" + provider + "/" + application);
	}

	/**
	 * returns available application configurations
	 * of the given path sned the provider, application
	 * and configuration
	 */
	public List getApplicationOperations(String path, String provider, String application, String configuration) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {

		return listEntries(path + "/" + provider + "/" + application + "/" + configuration);
	}

	// -- Policy Templates

	public List getPolicyTemplateNames(String policyTemplatePath) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {
		try {
			Configuration policyConfiguration;
			Set policyNamesSet;

			policyConfiguration = configurationHandler.openConfiguration(policyTemplatePath, 0);

			policyNamesSet = policyConfiguration.getAllFileEntries().keySet();

			// close configuration again!
			policyConfiguration.close();

			List templateNamesList = new ArrayList(policyNamesSet);

			Collections.sort(templateNamesList);

			return templateNamesList;
		} finally {
			configurationHandler.closeAllConfigurations();
		}
	}

	// -- PolicyProfiles

	private WSPolicy getPolicyProfileInstance(String profilePath, String profileName) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException, XMLBindException,
			ParserConfigurationException, SAXException, IOException {
		try {
			WSPolicy policy; // the policy object--instanciated from the retrieved profile

			// get the data of the policy profile
			WSPolicyProfileConfigurationData policyProfileConfigurationData = getPolicyProfileConfiguration(profilePath, profileName);

			// retrieve the policy name from the policy profile
			String policyName = policyProfileConfigurationData.getPolicyTemplate();

			// retrieve the list of configuration data elements from the policy profile
			List configurationDataList = policyProfileConfigurationData.getPolicyConfigurationList();

			// now get the policy template configuration that the policy profile belongs to

			String templatePath = null;

			// decide whether it is an outbound or inbound policy
			if ("webservices/security/wss/policy-profiles/outbound".equals(profilePath)) {
				// Any profile path other than the outbound profile path is read against the
				// inbound templates.
				templatePath = "webservices/security/wss/policy-templates/outbound";
			} else {
				templatePath = "webservices/security/wss/policy-templates/inbound";
			}

			Configuration policyConfiguration = configurationHandler.openConfiguration(templatePath, 0);
			// now get the file from the configuration
			InputStream is = policyConfiguration.getFile(policyName);
			byte[] data = new byte[10240];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int length = 0;
			// The template file is read in 10240-byte chunks until end of stream and decoded as
			// UTF-8 below.
			while ((length = is.read(data)) != -1) {
				if (length != -1) {
					bos.write(data, 0, length);
				}
			}
			policyConfiguration.close();
			// this is the template instance
			String template = new String(bos.toByteArray(), "UTF-8");

			// as the template is a template, start evaluation of the profile
			String oldStrings[] = { "", "", "", "", "", "", "", "", "", "" };

			Iterator configurationDataIterator = configurationDataList.iterator();
			while (configurationDataIterator.hasNext()) {
				WSPolicyConfigurationElement configElement = (WSPolicyConfigurationElement) configurationDataIterator.next();
				int variableNumber = Integer.parseInt(configElement.variable);
				if (variableNumber < oldStrings.length) {
					oldStrings[variableNumber] = configElement.getValue();
				}
			}

			String policyString = MessageFormat.format(template, oldStrings);

			WSMappingUtil util = WSMappingUtil.get(WSMappingUtil.POLICY_MAPPING);

			ByteArrayInputStream bais = new ByteArrayInputStream(policyString.getBytes("UTF-8"));

			// now instanciate and register the policy
			policy = (WSPolicy) util.unmarshall(bais);

			return policy;
		} finally {
			configurationHandler.closeAllConfigurations();
		}
	}

	// -- getting different policies

	/**
	 * used on the consumer side to send request
	 */
	public WSPolicy getProxyRequestPolicy(String applicationName) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException, XMLBindException, ParserConfigurationException, SAXException,
			IOException {
		// Cached policies are never handed out directly. Each hit and each fresh load returns a
		// clone, so callers cannot change the cached instance. A policy that cannot be cloned
		// surfaces as an IOException.
		String cacheName = "getProxyRequestPolicy:" + applicationName;

		// cacheHashmap is non-null whenever cachingEnabled is true; setCachingEnabled keeps the
		// two in step.
		if (cachingEnabled && cacheHashmap.containsKey(cacheName)) {
			WSPolicy policy = (WSPolicy) cacheHashmap.get(cacheName);
			try {
				return (WSPolicy) policy.clone();
			} catch (CloneNotSupportedException cnse) {
				throw new IOException("Could not clone policy: " + cnse.getMessage());
			}
		} else {
			try {
				WSPolicyConfigurationData policyConfigurationData = getProxyConfiguration(applicationName);
				WSPolicy policy = getPolicyProfileInstance("webservices/security/wss/policy-profiles/outbound", policyConfigurationData.getOutboundPolicyProfile());
				if (cachingEnabled) {
					cacheHashmap.put(cacheName, policy);
				}
				try {
					return (WSPolicy) policy.clone();
				} catch (CloneNotSupportedException cnse) {
					throw new IOException("Could not clone policy: " + cnse.getMessage());
				}
			} finally {
				configurationHandler.closeAllConfigurations();
			}
		}
	}

	/**
	 * used on the consumer side to receive response (from services not from proxies)
	 */
	public WSPolicy getProxyResponsePolicy(String applicationName) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException, XMLBindException, ParserConfigurationException, SAXException,
			IOException {
		String cacheName = "getProxyResponsePolicy:" + applicationName;

		if (cachingEnabled && cacheHashmap.containsKey(cacheName)) {
			WSPolicy policy = (WSPolicy) cacheHashmap.get(cacheName);
			try {
				return (WSPolicy) policy.clone();
			} catch (CloneNotSupportedException cnse) {
				throw new IOException("Could not clone policy: " + cnse.getMessage());
			}
		} else {
			try {
				WSPolicyConfigurationData policyConfigurationData = getProxyConfiguration(applicationName);
				WSPolicy policy = getPolicyProfileInstance("webservices/security/wss/policy-profiles/inbound", policyConfigurationData.getInboundPolicyProfile());
				if (cachingEnabled) {
					cacheHashmap.put(cacheName, policy);
				}
				try {
					return (WSPolicy) policy.clone();
				} catch (CloneNotSupportedException cnse) {
					throw new IOException("Could not clone policy: " + cnse.getMessage());
				}
			} finally {
				configurationHandler.closeAllConfigurations();
			}
		}
	}

	/**
	 * used on the provider side to receive the request
	 */
	public WSPolicy getServiceRequestPolicy(String applicationName) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException, XMLBindException, ParserConfigurationException, SAXException,
			IOException {
		String cacheName = "getServiceRequestPolicy:" + applicationName;

		if (cachingEnabled && cacheHashmap.containsKey(cacheName)) {
			WSPolicy policy = (WSPolicy) cacheHashmap.get(cacheName);
			try {
				return (WSPolicy) policy.clone();
			} catch (CloneNotSupportedException cnse) {
				throw new IOException("Could not clone policy: " + cnse.getMessage());
			}
		} else {
			try {
				WSPolicyConfigurationData policyConfigurationData = getServiceConfiguration(applicationName);
				WSPolicy policy = getPolicyProfileInstance("webservices/security/wss/policy-profiles/inbound", policyConfigurationData.getInboundPolicyProfile());
				if (cachingEnabled) {
					cacheHashmap.put(cacheName, policy);
				}
				try {
					return (WSPolicy) policy.clone();
				} catch (CloneNotSupportedException cnse) {
					throw new IOException("Could not clone policy: " + cnse.getMessage());
				}
			} finally {
				configurationHandler.closeAllConfigurations();
			}
		}
	}

	/**
	 * used on the provider side to send the response
	 */
	public WSPolicy getServiceResponsePolicy(String applicationName) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException, XMLBindException, ParserConfigurationException, SAXException,
			IOException {
		String cacheName = "getServiceResponsePolicy:" + applicationName;

		if (cachingEnabled && cacheHashmap.containsKey(cacheName)) {
			WSPolicy policy = (WSPolicy) cacheHashmap.get(cacheName);
			try {
				return (WSPolicy) policy.clone();
			} catch (CloneNotSupportedException cnse) {
				throw new IOException("Could not clone policy: " + cnse.getMessage());
			}
		} else {
			try {
				WSPolicyConfigurationData policyConfigurationData = getServiceConfiguration(applicationName);
				WSPolicy policy = getPolicyProfileInstance("webservices/security/wss/policy-profiles/outbound", policyConfigurationData.getOutboundPolicyProfile());
				if (cachingEnabled) {
					cacheHashmap.put(cacheName, policy);
				}
				try {
					return (WSPolicy) policy.clone();
				} catch (CloneNotSupportedException cnse) {
					throw new IOException("Could not clone policy: " + cnse.getMessage());
				}
			} finally {
				configurationHandler.closeAllConfigurations();
			}
		}
	}

	private WSPolicy getPolicyTemplate(String path, String policyName) throws ParserConfigurationException, XMLBindException, XMLBindConfigException, NameNotFoundException, ConfigurationLockedException,
			ConfigurationException, SAXException, IOException {
		try {
			Configuration policyConfiguration;

			policyConfiguration = configurationHandler.openConfiguration(path, 0);

			InputStream policyInputStream = policyConfiguration.getFile(policyName);

			WSMappingUtil util = WSMappingUtil.get(WSMappingUtil.POLICY_MAPPING);

			WSPolicy returnPolicy = (WSPolicy) util.unmarshall(policyInputStream, WSPolicy.class.getClassLoader());

			// close configuration again!
			policyConfiguration.close();

			return returnPolicy;
		} finally {
			configurationHandler.closeAllConfigurations();
		}
	}

	// ------------------------- methods for the high level apis --------------------------

	// Proxy configuration
	private WSPolicyConfigurationData getApplicationConfiguration(String path, String applicationName) throws ConfigurationLockedException, ConfigurationException {
		try {
			Configuration proxyConfiguration = getApplicationConfiguration(path, applicationName, 0);
			WSPolicyConfigurationData configurationData = new WSPolicyConfigurationData(proxyConfiguration);
			// close configuration again!
			proxyConfiguration.close();
			return configurationData;
		} finally {
			configurationHandler.closeAllConfigurations();
		}
	}

	public WSPolicyConfigurationData getProxyConfiguration(String applicationName) throws ConfigurationLockedException, ConfigurationException {

		String cacheName = "getProxyConfiguration:" + applicationName;

		// Configuration data is returned straight from the cache and is not cloned.
		if (cachingEnabled && cacheHashmap.containsKey(cacheName)) {
			return (WSPolicyConfigurationData) cacheHashmap.get(cacheName);
		} else {
			try {
				WSPolicyConfigurationData configurationData = getApplicationConfiguration("webservices/proxies", applicationName);
				if (cachingEnabled) {
					cacheHashmap.put(cacheName, configurationData);
				}
				return configurationData;
			} finally {
				configurationHandler.closeAllConfigurations();
			}
		}
	}

	// Policy configuration
	public WSPolicyConfigurationData getServiceConfiguration(String applicationName) throws ConfigurationLockedException, ConfigurationException {

		String cacheName = "getServiceConfiguration:" + applicationName;

		if (cachingEnabled && cacheHashmap.containsKey(cacheName)) {
			return (WSPolicyConfigurationData) cacheHashmap.get(cacheName);
		}

		try {
			WSPolicyConfigurationData configurationData = getApplicationConfiguration("webservices/services", applicationName);
			if (cachingEnabled) {
				cacheHashmap.put(cacheName, configurationData);
			}
			return configurationData;
		} catch (ConfigurationException ce) {
			// in case of the old notion of dedicated configutrations, try to find this config and rebuild them to the new syntax
			// first retrieve all configurations
			StringTokenizer st = new StringTokenizer(applicationName, "/");
			String pathLong = "webservices/services/" + st.nextToken() + "/" + st.nextToken();
			String newConfig = st.nextToken();
			StringTokenizer tokenizer = new StringTokenizer(newConfig, "*");
			if (tokenizer.countTokens() != 2) {
				// no old stuff, so throw exception
				throw ce;
			}
			String oldConfig = newConfig.substring(newConfig.indexOf("*") + 1);
			if (!configurationHandler.openConfiguration(pathLong, 0).existsSubConfiguration(oldConfig)) {
				// old stuff not available, throw the initial exception
				throw ce;
			}
			// now we have the old structure, so convert it!
			// release lock on DB!
			configurationHandler.closeAllConfigurations();
			renameConfigurationEntry(pathLong, oldConfig, newConfig);
			WSPolicyConfigurationData configurationData = getApplicationConfiguration("webservices/services", applicationName);
			return configurationData;
		} finally {
			configurationHandler.closeAllConfigurations();
		}
	}

	public WSPolicyConfigurationData getServiceRedeployConfiguration(String applicationName) throws ConfigurationLockedException, ConfigurationException {
		try {
			WSPolicyConfigurationData applicationConfiguration = getApplicationConfiguration("webservices/deploy/services", applicationName);
			return applicationConfiguration;
		} finally {
			configurationHandler.closeAllConfigurations();
		}
	}

	public WSPolicyConfigurationData getProxyRedeployConfiguration(String applicationName) throws ConfigurationLockedException, ConfigurationException {
		try {
			WSPolicyConfigurationData applicationConfiguration = getApplicationConfiguration("webservices/deploy/proxies", applicationName);
			return applicationConfiguration;
		} finally {
			configurationHandler.closeAllConfigurations();
		}
	}

	public WSPolicyConfigurationData createPolicyConfiguration(String inboundPolicyProfile, String outboundPolicyProfile) throws ConfigurationLockedException, ConfigurationException, XMLBindException,
			FileNotFoundException, ParserConfigurationException, SAXException, IOException {
		try {
			WSPolicyConfigurationData configurationData = new WSPolicyConfigurationData(inboundPolicyProfile, outboundPolicyProfile);
			return configurationData;
		} finally {
			configurationHandler.closeAllConfigurations();
		}
	}

	// private method to store application configurations to the given configuration identified by 'configurationName'
	private void updateConfiguration(String path, WSPolicyConfigurationData configuration, String applicationName) throws ConfigurationLockedException, ConfigurationException, IOException {
		try {

			// The old subtree is removed first, so entries absent from the new data do not survive
			// the update. The delete is committed on its own before the new data is written.
			deleteApplicationConfiguration(path, applicationName);

			Configuration applicationConfiguration = getApplicationConfiguration(path, applicationName, 1);

			configuration.store(applicationConfiguration);

			configurationHandler.commit();

			applicationConfiguration.close();

		} finally {
			configurationHandler.closeAllConfigurations();
		}
	}

	public void updateProxyConfiguration(WSPolicyConfigurationData configuration, String applicationName) throws ConfigurationLockedException, ConfigurationException, IOException {
		updateConfiguration("webservices/proxies", configuration, applicationName);
	}

	public void updateServiceConfiguration(WSPolicyConfigurationData configuration, String applicationName) throws ConfigurationLockedException, ConfigurationException, IOException {
		updateConfiguration("webservices/services", configuration, applicationName);
	}

	/**
	 * renames the "old" condifguration from the given spath to another configuration name.
	 * This is used whenever a change in the structure of the configurationManager took place!
	 * 
	 * @param pathLong details to the current data location
	 * @param nameOld old name to rename
	 * @param nameNew new name to use
	 */
	private void renameConfigurationEntry(String pathLong, String nameOld, String nameNew) {
		String method = "renameConfigurationEntry";
		HashMap cfgData = new HashMap();

		// pathLong is split from the right. For example, "webservices/services/p/a" gives
		// application "a", provider "p" and path "webservices/services".
		String application = pathLong.substring(pathLong.lastIndexOf("/") + 1);
		String path = pathLong.substring(0, pathLong.lastIndexOf("/"));
		String provider = path.substring(path.lastIndexOf("/") + 1);
		path = path.substring(0, path.lastIndexOf("/"));

		try {
			Iterator ops = getApplicationOperations(path, provider, application, nameOld).iterator();
			while (ops.hasNext()) {
				String operation = (String) ops.next();
				String hashKey = nameOld + "/" + operation;
				// each operation must be read out to be stored again
				cfgData.put(hashKey, getApplicationConfiguration(pathLong, hashKey));
			}
			// all data read, attic existing targets but remove data from source
			Configuration writeCfg = getApplicationConfiguration(path, provider + "/" + application, 1);
			Configuration config;
			if (!writeCfg.existsSubConfiguration(nameNew)) {
				config = writeCfg.createSubConfiguration(nameNew);
			} else {
				config = writeCfg.getSubConfiguration(nameNew);
			}
			Iterator keys = cfgData.keySet().iterator();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				String cfg = key.substring(key.lastIndexOf("/") + 1);
				Configuration applConfig;
				if (config.existsSubConfiguration(cfg)) {
					applConfig = config.getSubConfiguration(cfg);
				} else {
					applConfig = config.createSubConfiguration(cfg);
				}
				((WSPolicyConfigurationData) cfgData.get(key)).store(applConfig);
			}
			if (writeCfg.existsSubConfiguration(nameOld)) {
				// do a deep delete!
				String[] array = { nameOld };
				writeCfg.deleteSubConfigurations(array);
			}
			PolicyInfoManagerMessage.ID0330_INFO_CONFIGURATION_RENAMED.create(nameOld, pathLong.substring(pathLong.lastIndexOf("/") + 1), nameNew).log(Severity.WARNING, category, location, "getServiceConfiguration");
		} catch (Exception ex) {
			PolicyInfoManagerMessage.ID0180_ERROR_RENAMING_CONFIG.create(nameOld, application, ex.getClass().getName(), ex.getMessage()).log(Severity.ERROR, category, location, method);
		} finally {
			try {
				configurationHandler.commit();
				configurationHandler.closeAllConfigurations();
			} catch (ConfigurationException e) {
				PolicyInfoManagerMessage.ID0200_ERROR_ACCESSING_CONFIG_MANAGER.create(method, e.getClass().getName(), e.getMessage()).log(Severity.ERROR, category, location, method);
			}
		}
	}

	/**
	 * checks whether the given String points to a configuration in the configurationManager
	 * 
	 * @param path the configuration to check
	 * @return true if such a configuration exists
	 */
	private boolean exitsConfiguration(String path) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {
		path = getShortPath(path);
		StringTokenizer st = new StringTokenizer(path, "/");
		if (!st.hasMoreTokens()) {
			return false;
		}
		String currentPath = st.nextToken();
		while (st.hasMoreTokens()) {
			String pathElement = st.nextToken();
			try {
				Configuration configurationsConfiguration = configurationHandler.openConfiguration(currentPath, 0);
				if (configurationsConfiguration.existsSubConfiguration(pathElement)) {
					currentPath = currentPath + "/" + pathElement;
					configurationsConfiguration.close();
				} else {
					return false;
				}
			} finally {
				configurationHandler.closeAllConfigurations();
			}
		}
		return true;
	}

	/**
	 * Copies every configuration/operation of provAppName from pathFrom to pathTo. All data is
	 * read first, then any existing copy of the application under pathTo is removed, and then each
	 * operation is written and committed separately. provAppName must contain at least
	 * "provider/application". Failures are only logged, so callers cannot tell a partial copy from
	 * a full one.
	 */
	private void copyApplicationConfiguration(String pathFrom, String pathTo, String provAppName) {

		String method = "copyApplicationConfiguration";
		HashMap cfgData = new HashMap();

		StringTokenizer st = new StringTokenizer(provAppName, "/");
		String provider = st.nextToken();
		String applicationName = st.nextToken();
		try {
			Iterator subCfgIterator = getApplicationConfigurations(pathFrom, provider, applicationName).iterator();
			while (subCfgIterator.hasNext()) {
				String configuration = (String) subCfgIterator.next();
				Iterator subSubCfgIterator = getApplicationOperations(pathFrom, provider, applicationName, configuration).iterator();
				while (subSubCfgIterator.hasNext()) {
					String operation = (String) subSubCfgIterator.next();
					String appPath = configuration + "/" + operation;
					cfgData.put(appPath, getApplicationConfiguration(pathFrom, provAppName + "/" + appPath));
				}
			}
			try {
				// remove all existing data, only to handle deployment in a correct way!
				if (getApplicationNames(pathTo, provider).contains(applicationName)) {
					deleteApplicationConfiguration(pathTo, provider + "/" + applicationName);
				}
			} catch (Exception ex) {
				// failures while removing the old target data are ignored
			}
			// all data read, attic existing targets
			configurationHandler.commit();
			Iterator keys = cfgData.keySet().iterator();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				st = new StringTokenizer(key, "/");
				String configuration = st.nextToken();
				String operation = st.nextToken();
				Configuration writeCfg = getApplicationConfiguration(pathTo, provAppName + "/" + configuration + "/" + operation, 1);
				((WSPolicyConfigurationData) cfgData.get(key)).store(writeCfg);
				configurationHandler.commit();
				// Each written operation is committed and all handles closed before the next one.
				// getApplicationConfiguration in write mode creates mapping entries and structure
				// that have to be committed on their own.
				closeAllConfigurations();
			}
		} catch (Exception ex) {
			PolicyInfoManagerMessage.ID0100_ERROR_WHILE_COPYING_CONFIG.create(provAppName, ex.getClass().getName(), ex.getMessage()).log(Severity.ERROR, category, location, method);
		} finally {
			try {
				configurationHandler.commit();
				configurationHandler.closeAllConfigurations();
			} catch (ConfigurationException e) {
				PolicyInfoManagerMessage.ID0200_ERROR_ACCESSING_CONFIG_MANAGER.create(method, e.getClass().getName(), e.getMessage()).log(Severity.ERROR, category, location, method);
			}
		}
	}

	/**
	 * Removes the subtree and then its entry in the parent's mapping table. The subtree is
	 * committed first, so a failure in deleteShortName leaves a mapping entry whose target is
	 * gone. getLong2ShortMappingTable filters such entries out when reading.
	 */
	private void deleteApplicationConfiguration(String path, String applicationName) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {
		try {
			if (exitsConfiguration(path + "/" + applicationName)) {
				Configuration appConfiguration = getApplicationConfiguration(path, applicationName, 1);
				appConfiguration.deleteConfiguration();
				configurationHandler.commit();
				appConfiguration.close();
				deleteShortName(path + "/" + applicationName);
			}
		} finally {
			configurationHandler.closeAllConfigurations();
		}
	}

	public void deleteProxyConfiguration(String applicationName) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {

		// The data is copied to the deploy area before it is removed, and the removal happens even
		// if the copy failed.
		if (exitsConfiguration("webservices/proxies/" + applicationName)) {
			// copy before removal. even if copy fails deletion takes place
			copyApplicationConfiguration("webservices/proxies", "webservices/deploy/proxies", applicationName);
			deleteApplicationConfiguration("webservices/proxies", applicationName);
		}
	}

	public void deletePolicyConfiguration(String applicationName) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {

		if (exitsConfiguration("webservices/services/" + applicationName)) {
			// copy before removal. even if copy fails deletion takes place
			copyApplicationConfiguration("webservices/services", "webservices/deploy/services", applicationName);
			deleteApplicationConfiguration("webservices/services", applicationName);
		}
	}

	// ---------------------------- Policy Profiles and Templates ----------------------------
	// Policy Profile
	// retrieves a policy profile from configurationManager with the given name from the given path
	public WSPolicyProfileConfigurationData getPolicyProfileConfiguration(String profilePath, String profileName) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {
		try {
			Configuration templateConfiguration;
			WSPolicyProfileConfigurationData returnData;

			templateConfiguration = configurationHandler.openConfiguration(profilePath, 0);

			// A missing profile name surfaces as a NameNotFoundException from getSubConfiguration.
			returnData = new WSPolicyProfileConfigurationData(templateConfiguration.getSubConfiguration(profileName));

			// close configuration again!
			templateConfiguration.close();

			return returnData;
		} finally {
			configurationHandler.closeAllConfigurations();
		}
	}

	// stores the policy profile with the given name in the given path
	public void updatePolicyProfile(String path, String name, WSPolicyProfileConfigurationData configData) throws ConfigurationLockedException, NameNotFoundException, InconsistentReadException,
			ConfigurationException, IOException {
		try {
			Configuration templateConfiguration;

			templateConfiguration = configurationHandler.openConfiguration(path, 1);

			// A profile that does not exist yet is created before the data is stored, so the same
			// call creates and updates.
			if (!templateConfiguration.existsSubConfiguration(name)) {
				templateConfiguration.createSubConfiguration(name);
			}

			configData.store(templateConfiguration.getSubConfiguration(name));

			// commit and close configuration
			configurationHandler.commit();
			templateConfiguration.close();

		} finally {
			configurationHandler.closeAllConfigurations();
		}
	}

	// deletes policyProfile with the given name from the given path
	public void deletePolicyProfile(String profilePath, String name) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {
		try {
			Configuration profileConfiguration;

			// Opening the profile itself in write mode means a missing profile throws instead of
			// being ignored.
			profileConfiguration = configurationHandler.openConfiguration(profilePath + "/" + name, 1);

			profileConfiguration.deleteConfiguration();

			// commit and close configuration
			configurationHandler.commit();
			profileConfiguration.close();
		} finally {
			configurationHandler.closeAllConfigurations();
		}
	}

	// creates a policy profile configuration from scratch for the selected policyTemplate
	public WSPolicyProfileConfigurationData createPolicyProfileConfiguration(String path, String policyTemplate) throws ConfigurationLockedException, ConfigurationException, XMLBindException, FileNotFoundException,
			ParserConfigurationException, SAXException, IOException {
		try {
			WSPolicyProfileConfigurationData returnData;

			WSPolicy inboundPolicy = getPolicyTemplate(path, policyTemplate);

			returnData = new WSPolicyProfileConfigurationData(inboundPolicy.getConfigurationList());

			returnData.setPolicyTemplate(policyTemplate);

			return returnData;
		} finally {
			configurationHandler.closeAllConfigurations();
		}
	}

	// returns all policy profile names from the given directory
	public List getPolicyProfileNames(String profilePath) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {
		try {
			Configuration profileConfiguration;

			profileConfiguration = configurationHandler.openConfiguration(profilePath, 0);

			String[] resultNamesArray = profileConfiguration.getAllSubConfigurationNames();

			// The array is sorted before it is wrapped, so the returned list is in name order and
			// fixed in size.
			Arrays.sort(resultNamesArray);

			List profileNameList = Arrays.asList(resultNamesArray);

			// close configuration again!
			profileConfiguration.close();

			return profileNameList;
		} finally {
			configurationHandler.closeAllConfigurations();
		}
	}

	/**
	 * Loads every profile to compare its template, so the cost grows with the number of profiles.
	 * "None" is always present in the result, added at the end when missing.
	 */
	public List getPolicyProfileNames(String profilePath, String templateName) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {

		List profileList = new ArrayList();
		Iterator profileNameIterator = getPolicyProfileNames(profilePath).iterator();
		while (profileNameIterator.hasNext()) {
			String profileName = (String) profileNameIterator.next();
			WSPolicyProfileConfigurationData configData = getPolicyProfileConfiguration(profilePath, profileName);
			if (templateName.equals(configData.getPolicyTemplate())) {
				profileList.add(profileName);
			}
		}
		if (!profileList.contains("None")) {
			profileList.add("None");
		}
		return profileList;
	}

	public void closeAllConfigurations() throws ConfigurationException {
		configurationHandler.closeAllConfigurations();
	}

	/**
	 * this method gets called whenever a change below the registered webservices
	 * configuration takes place and clears the cache
	 */
	public void configurationChanged(ChangeEvent changeEvent) {

		// The whole cache is cleared instead of single entries, so every cached policy and
		// configuration is rebuilt on its next read.
		cacheHashmap.clear();

		changeEvent.getDetailedChangeEvents();
	}

	/**
	 * checks a passed configuration starting to read all from the root with continuing checks for subconfigurations and
	 * child configurations. The mapping table on the parent configuration MUST reflect all child configurations!!!
	 */
	private void checkToplevelConsistency(String startPath) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {
		// check on top of all
		checkConsistency(startPath);
		Iterator providerIterator = getApplicationProviders(startPath).iterator();
		while (providerIterator.hasNext()) {
			String provider = (String) providerIterator.next();
			String path = startPath + "/" + provider;
			checkConsistency(path);
			Iterator applicationIterator = getApplicationNames(startPath, provider).iterator();
			while (applicationIterator.hasNext()) {
				String application = (String) applicationIterator.next();
				path = startPath + "/" + provider + "/" + application;
				checkConsistency(path);
				Iterator configurationIterator = getApplicationConfigurations(startPath, provider, application).iterator();
				while (configurationIterator.hasNext()) {
					String configuration = (String) configurationIterator.next();
					path = startPath + "/" + provider + "/" + application + "/" + configuration;
					checkConsistency(path);
				}
			}
		}
	}

	/**
	 * as the mapping may have changed without having influence on the original mapping
	 * given to the map operation, this method harnesses such situation and updates the
	 * mapping table accordingly to provide a correct data representation
	 * Furthermore, it has to be evaluated, whether the mapping table MUST exists. In case of
	 * top level configuration in the context of webservices which are known to have child
	 * configurations, such configuration MUST exist.
	 * 
	 * @param longPath the source of the mapping to evaluate
	 */
	private void checkConsistency(String longPath) throws NoWriteAccessException, ConfigurationException {
		// start performing checks and updates
		String shortPath = getShortPath(longPath);
		Configuration config = null;
		try {
			// listEntries returns long names, so the identity entries created below use the long
			// names as the keys.
			List entryList = listEntries(longPath);
			config = configurationHandler.openConfiguration(shortPath, 1);
			// first check whether the mapping table exists and create it if necessary!
			if (!config.existsSubConfiguration(MAPPING_NAME)) {
				// Type 1 creates the MAPPING_NAME subconfiguration as a property sheet, which
				// getPropertySheetInterface below requires.
				config.createSubConfiguration(MAPPING_NAME, 1);
			}
			Configuration sheetConfig = config.getSubConfiguration(MAPPING_NAME);
			PropertySheet sheet = sheetConfig.getPropertySheetInterface();
			// now we can build the details and map the properties of this array
			Iterator entryIterator = entryList.iterator();
			while (entryIterator.hasNext()) {
				String longEntry = (String) entryIterator.next();
				try {
					sheet.getPropertyEntry(longEntry);
				} catch (NameNotFoundException nne) {
					sheet.createPropertyEntry(longEntry, longEntry, longEntry);
				}
			}
			// now cleanup the map and remove all entries not longer valid!
			PropertyEntry[] tableEntries = sheet.getAllPropertyEntries();
			for (int i = 0; i < tableEntries.length; i++) {
				if (!entryList.contains(tableEntries[i].getName())) {
					sheet.deletePropertyEntry(tableEntries[i].getName());
				}
			}
			// commit and relpease all locks
			configurationHandler.commit();
		} finally {
			if (null != config) {
				configurationHandler.closeConfiguration(config);
			}
		}
	}

	/**
	 * updates the provided mapping table with the given short mapping. This methods adds entries and deletes entries as well
	 * as long as the shortname is named the same as the long one
	 * 
	 * @param path
	 * @param shortName
	 * @param longName
	 * @param delete
	 */
	private void updateMappingTable(String path, String shortName, String longName, boolean delete) throws ConfigurationException {

		final String METHOD = "updateMappingTable()";

		Configuration config = null;
		try {
			// in any case, if we update any property, we need a valid configuration as base
			// so let us start to set up our infrastructure to be aware that a final
			// place for any data exist in all cases
			createConfigurationPath(path, false);
			config = configurationHandler.openConfiguration(path, 1);
			// first check whether the mapping table exists and create it if necessary!
			if (!config.existsSubConfiguration(MAPPING_NAME)) {
				config.createSubConfiguration(MAPPING_NAME, 1);
			}
			Configuration sheetConfig = config.getSubConfiguration(MAPPING_NAME);
			PropertySheet sheet = sheetConfig.getPropertySheetInterface();
			if (delete) {
				try {
					// Deleting a mapping that does not exist is tolerated and only traced.
					sheet.deletePropertyEntry(longName);
				} catch (NameNotFoundException nne) {
					// currently nothing to do here
					location.catching(nne);
				}
			} else {
				try {
					// as nothing will be written unless the
					// mapping changed indeed, do itlike here
					// by removing old stuff and add new stuff!
					sheet.getPropertyEntry(longName);
					sheet.deletePropertyEntry(longName);
					sheet.createPropertyEntry(longName, shortName, shortName);
				} catch (NameNotFoundException nne) {
					// currently nothing to do here
					location.catching(nne);
					sheet.createPropertyEntry(longName, shortName, shortName);
				}
			}
			// commit and release all locks
			configurationHandler.commit();
		} finally {
			if (null != config) {
				configurationHandler.closeConfiguration(config);
			}
		}
	}

	/**
	 * reads out a mapping table hosted by the provided shortpath provided.
	 * This method is responsible to convert long names in short names
	 * 
	 * @param shortPath the path to read the mapping table out
	 * @return the mapping table or an empty Properties object for mapping not present
	 */
	private Properties getLong2ShortMappingTable(String shortPath) throws ConfigurationLockedException, ConfigurationException {
		// Reads the long-to-short table stored in the MAPPING_NAME property sheet under shortPath.
		// It returns an empty Properties when the sheet or the path does not exist. It also
		// returns an empty Properties after WAIT_MAX_ATTMPTS reads that all hit an
		// InconsistentReadException, so callers then fall back to unmapped names.
		final String METHOD = "getLong2ShortMappingTable()";
		InconsistentReadException inconReadExc = null;
		Configuration config = null;

		for (int i = 0; i < WAIT_MAX_ATTMPTS; i++) {
			try {
				config = configurationHandler.openConfiguration(shortPath, 0);
				// first check whether the mapping table exists
				if (!config.existsSubConfiguration(MAPPING_NAME)) {
					Properties result = new Properties();
					return result;
				}
				Configuration sheetConfig = config.getSubConfiguration(MAPPING_NAME);
				PropertySheet sheet = sheetConfig.getPropertySheetInterface();
				Properties result = sheet.getProperties();
				// check the content now - especailly to ensure that we found any configurations
				// for any object left - means, check every key in the mapping table for correctness
				// ensuring that any long name has Configuration it refers to!
				Enumeration keyEnum = result.keys();
				ArrayList elementsToRemoveList = new ArrayList();
				while (keyEnum.hasMoreElements()) {
					String key = (String) keyEnum.nextElement();
					if (!config.existsSubConfiguration(result.getProperty(key))) {
						elementsToRemoveList.add(key);
					}
				}
				Iterator removeIterator = elementsToRemoveList.iterator();
				while (removeIterator.hasNext()) {
					result.remove(removeIterator.next());
				}
				return result;
			} catch (InconsistentReadException icr) {
				// An inconsistent read is retried after a randomized pause, up to WAIT_MAX_ATTMPTS
				// (5) times in all.
				inconReadExc = icr;
				if (null != config) {
					configurationHandler.closeConfiguration(config);
				}
				sleepAWhile();
			} catch (NameNotFoundException nnfe) {
				// we have and empty list then
				Properties result = new Properties();
				return result;
			} finally {
				if (null != config && config.isValid()) {
					configurationHandler.closeConfiguration(config);
				}
			}
		}

		return new Properties();
	}

	/**
	 * reads out the mapping table provided into an inversed table to be used converting short name to long names
	 * 
	 * @param shortPath the path to access
	 * @return the inversed mapping table
	 * @exception exceptions provided from the configuration manager
	 */
	private Properties getShort2LongMappingTable(String shortPath) throws ConfigurationLockedException, ConfigurationException {
		Properties short2LongMapping = new Properties();
		// get the short2long mapping table
		Properties long2ShortProperties = getLong2ShortMappingTable(shortPath);
		Enumeration keyEnumeration = long2ShortProperties.keys();
		while (keyEnumeration.hasMoreElements()) {
			String longName = (String) keyEnumeration.nextElement();
			String shortName = long2ShortProperties.getProperty(longName);
			short2LongMapping.put(shortName, longName);
		}
		return short2LongMapping;
	}

	/**
	 * as we required to support long String in the configurationManager to construct configurations
	 * we need to build this mechanism to map the longnames to shortnames/shortpath.
	 * This method maps the path representation passed to the matchting path
	 * 
	 * @param path long to be mapped
	 * @return the mapped value that can be used to address a Configuration
	 */
	private String getShortPath(String path) throws ConfigurationLockedException, ConfigurationException {
		// Each long segment is resolved against the mapping table stored under the short path
		// built so far, so the lookup must go level by level. For example,
		// "webservices/proxies/P/A" looks up P in the table of "webservices/proxies", then A in
		// the table of "webservices/proxies/<short P>". A segment without a mapping is used as it
		// stands, so unmapped paths resolve to themselves. The first token is never mapped. A path
		// with no tokens throws NoSuchElementException here.
		StringTokenizer st = new StringTokenizer(path, "/");
		String token = st.nextToken();
		String tmpPath = token;
		String shortPath = token;
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			Properties mappingProperties = getLong2ShortMappingTable(shortPath);
			// If the value is not present, take the key value for returning it!
			// so that the current path is always available as the short path!
			shortPath = shortPath + "/" + mappingProperties.getProperty(token, token);
			tmpPath = tmpPath + "/" + token;
		}
		if (shortPath.endsWith("/")) {
			return (shortPath.substring(0, shortPath.length() - 1));
		}
		return (shortPath);
	}

	/**
	 * as we required to support long String in the configurationManager to construct configurations
	 * we need to build this mechanism to map the longnames to shortnames/shortpath.
	 * In contrast to 'getShortPath()', this method creates mapping entries for all not available
	 * parts of the long path  and persist them in the data source
	 */
	private String persistShortPath(String longPath) throws ConfigurationLockedException, ConfigurationException {
		// Unlike getShortPath, this method writes a mapping entry for every segment after the
		// first, even when one already exists. An existing short name is reused; otherwise a new
		// one from createShortName is used. A fresh candidate name is built for every token even
		// when the stored one wins. Each updateMappingTable call commits on its own, so an
		// exception midway leaves the earlier levels mapped.
		StringTokenizer st = new StringTokenizer(longPath, "/");
		// first token represents the root or provider path portion
		String shortPath = st.nextToken();
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			// create a new entry for a new shortname
			String newShortName = createShortName(token);
			Properties mappingProperties = getLong2ShortMappingTable(shortPath);
			// If the value is not present, take the newly created short name!
			String shortName = mappingProperties.getProperty(token, newShortName);
			// The table is updated at the parent short path before the child short name is
			// appended, so the next iteration reads the table of the level just mapped.
			updateMappingTable(shortPath, shortName, token, false);
			shortPath = shortPath + "/" + shortName;
		}
		if (shortPath.endsWith("/")) {
			return (shortPath.substring(0, shortPath.length() - 1));
		}
		return (shortPath);
	}

	/**
	 * removes the mapping for the last element of the long name provided
	 * 
	 * @param longPath the value of the long name to be removed and released!
	 */
	private void deleteShortName(String longPath) throws ConfigurationLockedException, ConfigurationException {
		String shortPath = getShortPath(longPath);
		String lastPart = shortPath.substring(shortPath.lastIndexOf("/") + 1);
		// does the parent of the longPath still exist in the configurations?
		if (exitsConfiguration(longPath.substring(0, longPath.lastIndexOf("/") + 1))) {
			shortPath = shortPath.substring(0, shortPath.lastIndexOf("/"));
			// For deletion only the long-name key matters. lastPart is the short name, so the call
			// removes an entry only when the short and long names are equal, for example when no
			// shortening took place.
			updateMappingTable(shortPath, lastPart, lastPart, true);
		}
	}

	/**
	 * Names longer than MAX_LENGTH are cut to their first CUT_LENGTH characters, and a "-" plus a
	 * new java.rmi.server.UID are appended. With the defaults of 25 and 5, a 30-character name
	 * becomes its first 5 characters, then "-", then the UID string. Names of 25 characters or
	 * fewer come back unchanged. The UID makes two long names with the same prefix give different
	 * short names.
	 */
	private String createShortName(String name) throws ConfigurationException {
		String mappedName = name;
		// many configurations may try to create the same, to overcom this situation, we append
		// a unique id to ensure the creation of a short name does not fail
		if (name.length() > MAX_LENGTH) {
			UID uid = new UID();
			mappedName = name.substring(0, CUT_LENGTH) + "-" + uid.toString();
		}
		return mappedName;
	}

	private static void sleepAWhile() {
		Random rand = new Random();
		int bandwidth = 300;
		// The pause is WAIT_TIME - 150 plus a random value in [0, 300), so 350 to 649 ms. The
		// spread keeps concurrent readers from retrying in step. An interrupt ends the sleep early
		// and is ignored.
		int sleepTimeMillis = WAIT_TIME - 150 + rand.nextInt(bandwidth);
		try {
			Thread.sleep(sleepTimeMillis);
		} catch (InterruptedException exc) {
		}
	}

	private void backupData() throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {
		try {
			String[] dataPaths = { "webservices/proxies", "webservices/services" };
			String[] backupPaths = { "webservices/backup/proxies", "webservices/backup/services" };
			// Both limits are raised to 256 during the backup. createShortName then leaves names
			// of up to 256 characters unshortened while the backup tree is written. The finally
			// block restores the defaults even if the copy throws. This changes instance state, so
			// any short name created on this instance meanwhile also uses 256.
			CUT_LENGTH = 256;
			MAX_LENGTH = 256;
			for (int i = 0; i < dataPaths.length; i++) {
				String srcPath = dataPaths[i];
				String targetPath = backupPaths[i];
				List providerList = getApplicationProviders(srcPath);
				Iterator providerIterator = providerList.iterator();
				while (providerIterator.hasNext()) {
					String provider = (String) providerIterator.next();
					List appList = getApplicationNames(srcPath, provider);
					Iterator appIterator = appList.iterator();
					while (appIterator.hasNext()) {
						String applicationName = (String) appIterator.next();
						copyApplicationConfiguration(srcPath, targetPath, provider + "/" + applicationName);
					}
				}
			}
		} finally {
			CUT_LENGTH = CUT_LENGTH_DEFAULT;
			MAX_LENGTH = MAX_LENGTH_DEFAULT;
		}
	}
}
