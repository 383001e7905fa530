package com.sap.security.core.policy;

import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationLockedException;
import com.sap.engine.frame.core.configuration.InconsistentReadException;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.security.core.server.xmlbind.exception.XMLBindException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Contract for reading and writing web service policy configurations, profiles and templates in
 * the configuration store, addressed by the path constants below.
 */
public interface PolicyInfoManagerInterface {

  // the webservices component
  public static final String APPLICATION_PROXY_PATH = "webservices/proxies";
  /**
   * Holds deployed service configurations; the proxy path above is the matching root for proxies.
   */
  public static final String APPLICATION_SERVICE_PATH = "webservices/services";

  // for security configurations
  public static final String OUTBOUND_POLICY_TEMPLATE_PATH = "webservices/security/wss/policy-templates/outbound";
  /**
   * Sits below the outbound template path, so anything that lists that path's children may also
   * see "Version".
   */
  public static final String OUTBOUND_POLICY_TEMPLATE_VERSION_PATH = "webservices/security/wss/policy-templates/outbound/Version";
  public static final String INBOUND_POLICY_TEMPLATE_PATH = "webservices/security/wss/policy-templates/inbound";
  /**
   * Sits below the inbound template path, so anything that lists that path's children may also see
   * "Version".
   */
  public static final String INBOUND_POLICY_TEMPLATE_VERSION_PATH = "webservices/security/wss/policy-templates/inbound/Version";
  /**
   * Outbound profiles are kept apart from templates; a type argument of inbound or outbound
   * chooses between the two profile roots.
   */
  public static final String OUTBOUND_PROFILE_PATH = "webservices/security/wss/policy-profiles/outbound";
  public static final String INBOUND_PROFILE_PATH = "webservices/security/wss/policy-profiles/inbound";

  // temp and backup paths
  public static final String APPLICATION_PROXY_TEMP_PATH = "webservices/deploy/proxies";
  /**
   * Deploy-time working area for services; proxies use the path above.
   */
  public static final String APPLICATION_SERVICE_TEMP_PATH = "webservices/deploy/services";
  public static final String APPLICATION_PROXY_BACKUP_PATH = "webservices/backup/proxies";
  /**
   * Backup copies for services, next to the proxy backup path above.
   */
  public static final String APPLICATION_SERVICE_BACKUP_PATH = "webservices/backup/services";

  // names for some dynamic applications
  public static final String DYNAMIC_PROXY_APPL_NAME = "DynamicWSProxies";
  /**
   * Resolves to "webservices/proxies/sap.com/DynamicWSProxies", so dynamic proxies live under the
   * normal proxy root beneath a fixed vendor folder.
   */
  public static final String DYNAMIC_PROXY_PATH = APPLICATION_PROXY_PATH + "/sap.com/" + DYNAMIC_PROXY_APPL_NAME;

  /**
   * Store Template in Config File
   */
  public void storePolicyTemplate(java.lang.String type, java.lang.String name, java.io.InputStream data, int version) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException;


  /**
   * Create a Policy Config
   */
  public WSPolicyConfigurationData createPolicyConfiguration(java.lang.String type, java.lang.String description) throws ConfigurationLockedException, ConfigurationException, XMLBindException, FileNotFoundException, ParserConfigurationException, SAXException, IOException;


  /**
   * Delete a Policy Config
   */
  public void deletePolicyConfiguration(java.lang.String name) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException;

  /**
   * Create a Policy Profile Config
   */
  public WSPolicyProfileConfigurationData createPolicyProfileConfiguration(java.lang.String type, java.lang.String name) throws ConfigurationLockedException, ConfigurationException, XMLBindException, FileNotFoundException, ParserConfigurationException, SAXException, IOException;

  /**
   * Get a Proxy Configuration
   * @param appName application name
   */
  public WSPolicyConfigurationData getProxyConfiguration(String appName) throws ConfigurationLockedException, ConfigurationException;


  /**
   * Get the request policy for a Proxy
   * @param appName application name
   */
  public WSPolicy getProxyRequestPolicy(String appName) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException, XMLBindException, ParserConfigurationException, SAXException, IOException;


  /**
   * Get the response policy for a Proxy
   * @param appName application name
   */
  public WSPolicy getProxyResponsePolicy(String appName) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException, XMLBindException, ParserConfigurationException, SAXException, IOException;


  /**
   * Get all policy template names
   * @param type policy type (inbound/outbound)
   */
  public List getPolicyTemplateNames(String type) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException;

  /**
   * Get Proxy redeploy configuration
   * @param appName application name
   */
  public WSPolicyConfigurationData getProxyRedeployConfiguration(String appName) throws ConfigurationLockedException, ConfigurationException;

  /**
   * Update Proxy configuration
   * @param appName application name
   */
  public void updateProxyConfiguration(WSPolicyConfigurationData configurationData, String appName) throws ConfigurationLockedException, ConfigurationException, IOException;

  /**
   * Update Service configuration
   * @param appName application name
   */
  public void updateServiceConfiguration(WSPolicyConfigurationData configurationData, String appName) throws ConfigurationLockedException, ConfigurationException, IOException;

  /**
   * Delete Proxy configuration
   * @param appName application name
   */
  public void deleteProxyConfiguration(String appName) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException;

  /**
   * Get policy profile configuration
   */
  public WSPolicyProfileConfigurationData getPolicyProfileConfiguration(java.lang.String type, java.lang.String name) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException;

  /**
   * Get Service configuration
   * @param appName application name
   */
  public WSPolicyConfigurationData getServiceConfiguration(String appName) throws ConfigurationLockedException, ConfigurationException;

  /**
   * Get Service redeploy configuration
   * @param appName application name
   */
  public WSPolicyConfigurationData getServiceRedeployConfiguration(String appName) throws ConfigurationLockedException, ConfigurationException;

  /**
   * Get policy profile names
   */
  public List getPolicyProfileNames(String type, String applicationname) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException;

  /**
   * Get the request policy for a Service
   * @param appName application name
   */
  public WSPolicy getServiceRequestPolicy(String appName) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException, XMLBindException, ParserConfigurationException, SAXException, IOException;

  /**
   * Get all policy profile names
   */
  public List getPolicyProfileNames(String type) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException;

  /**
   * Get all application providers
   */
  public List getApplicationProviders(String type) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException;

  /**
   * Removes the named profile of the given type, failing with NameNotFoundException when it is
   * absent.
   */
  public void deletePolicyProfile(String type, String name) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException;

  /**
   * InconsistentReadException is declared because the profile may change between reading it and
   * writing it back.
   */
  public void updatePolicyProfile(String type, String name, WSPolicyProfileConfigurationData appConfig) throws ConfigurationLockedException, NameNotFoundException, InconsistentReadException, ConfigurationException, IOException;

  /**
   * Releases any configurations this manager has open, so call it after a group of reads or
   * updates.
   */
  public void closeAllConfigurations() throws ConfigurationException;

  /**
   * Lists applications for the given type and provider; the provider is one of the values from
   * getApplicationProviders.
   */
  public List getApplicationNames(String type, String provider) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException;
  /**
   * Get application configuration names
   */
  public List getApplicationConfigurations(String type, String provider, String appName) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException;

  /**
   * Get application configuration operations
   */
  public List getApplicationOperations (String type, String provider, String appName, String config) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException;

  /**
   * Get the response policy for a Service
   * @param appName application name
   */
  public WSPolicy getServiceResponsePolicy(String appName) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException, XMLBindException, ParserConfigurationException, SAXException, IOException;

}
