package com.sap.security.nw.vsi.osgi.core;

import com.sap.security.core.server.vsi.api.Parameter;
import com.sap.security.core.server.vsi.api.VSIService;
import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.api.exception.VSIServiceMessage;
import com.sap.security.core.server.vsi.service.VSIServiceFrame;
import com.sap.security.core.server.vsi.service.VSIServiceImpl;
import com.sap.security.core.server.vsi.service.VSIServiceRuntimeInterface;
import com.sap.security.core.server.vsi.service.VirusScanAdapter;
import com.sap.security.core.server.vsi.service.configuration.VSIAdapter;
import com.sap.security.core.server.vsi.service.configuration.VSIConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
<p>This class collects the interfaces for starting up the VSI Service programmatically. 
It is the factory class to create VSIService instances.</p>
<p><code>VSIServiceFactory</code> class retrieves the configuration data from a properties file (vsi.properties).
Per default the file vsi.properties is searched on the classpath.</p>
<p>The method {@link #startVSI(Properties)} allows to start VSI programmatically by passing a data structure for content configuration data.</p>
Examples on how to set the parameters are available in the methods' description section
*/
public final class VSIServiceFactory
{
  /**
   * Holds the single running service. Every start variant except the two adapter-path overloads
   * returns early while it is non-null, and stopVSI resets it to null.
   */
  private static volatile VSIService vsiService = null;
  /**
   * This is the background starter thread created by startVSIinternal. getService joins it so that
   * a caller gets the service only after the asynchronous start-up has finished.
   */
  private static VSIStart vsiStart = null;
  /**
   * Serializes the start and stop paths. The null checks on vsiService before each synchronized
   * block are made without holding this lock; the start paths repeat them under it.
   */
  private static transient volatile Object _vsiConfigThrLock = new Object();

  //___________________________________________________________

/**
 * Trace facility.
 *
 * @param moduleName          the module name to trace
 * @param traceLevel          the trace level to be used
 *                            supported trace level "0" is up to 3
 */
  public static void setTrace(String moduleName, String traceLevel)
  {
    // Any level other than "1", "2" or "3", including null, leaves the mask at 0.
    long traceMask = 0x0;
    if (traceLevel != null)
    {
      /* trace masks for the levels 1 to 3 */
      if (traceLevel.equalsIgnoreCase("1"))
        traceMask = 518L;
      else if (traceLevel.equalsIgnoreCase("2"))
        traceMask = 622L;
      else if (traceLevel.equalsIgnoreCase("3"))
        traceMask = 20478L;
    }
    // Makes sure a VSIConfiguration has been created before the native trace call below.
    if (!VSIConfiguration.isJniUsed())
      new VSIConfiguration(true);
    VirusScanAdapter.VsiSetTrace(moduleName, traceMask);
  }

  //___________________________________________________________

/**
 * Start the VSI Service by having settings directly passed.
 * <p>A running VSI Service is stopped first. The given properties are extended by a default group, profile and adapter configuration.</p>
 * <p>Example:</p>
 * <pre>
 * <b>Properties newProps = new Properties();
 * newProps.setProperty("com.sap.vsi.ctm.adapter", "myCTMAdapter");
 * VSIServiceFactory.startVSI("c:\TrendMicro\Server\Library\scanManager_sapjlo.dll","myGroup","myProfile", newProps);
 * boolean isOk = VSIServiceFactory.getService().isValidForService("Feature");
 * VSIServiceFactory.stopVSI();</b>
 * </pre>
 * 
 * @param adapterPath          Name of the library that implements the virus scan adapter, null results in default adapter name.
 * @param groupName            The group name.
 * @param profileName          The profile name.
 * @param properties        -
 *                          Individual properties to be passed as part of VSI configuration
 */
  public static void startVSI(String adapterPath, String groupName, String profileName, Properties properties) throws VSIServiceException
  {
    // This overload and the Parameter[] overload always stop a running service first and then
    // restart it with freshly built defaults.
    String strAdapterPath = null;
    String strGroupName = null;
    String strProfileName = null;
    String strVsiProviderName = "VSA_DEFAULT";
    
    Properties props = null;
    if (vsiService != null)
    {
      stopVSI();
    }
    synchronized (_vsiConfigThrLock)
    {
      props = new Properties();
      /* set Virus Scan adapter DLL */
      strAdapterPath = adapterPath != null ? adapterPath : System.mapLibraryName("sapvsa");
      strGroupName = groupName != null ? groupName : "DEFAULT";
      strProfileName = profileName != null ? profileName : "DEFAULT";
      
      
      // The caller's properties are copied first, so the default group, profile and adapter keys
      // set below overwrite any caller value with the same key.
      if (properties != null)
        props.putAll(properties);
      props.setProperty("vsi.defaults.group", strGroupName);
      props.setProperty("vsi.defaults.profile", strProfileName);
      props.setProperty("vsi.defaults.provider", strVsiProviderName);
      
      // The generated keys are built from the resolved names. For example, group "DEFAULT" yields
      // the key "vsi.group.DEFAULT".
      props.setProperty("vsi.group."+strGroupName, strGroupName);
      props.setProperty("vsi.group."+strGroupName +".Description", strGroupName);
      
      props.setProperty("vsi.profile."+strProfileName, strProfileName);
      props.setProperty("vsi.profile."+strProfileName +".Active", "true");
      props.setProperty("vsi.profile."+strProfileName +".Description", strProfileName);
      props.setProperty("vsi.profile."+strProfileName +".ProfileLinkage", "0");
      props.setProperty("vsi.profile."+strProfileName +".ProfileSteps.0", "0");
      props.setProperty("vsi.profile."+strProfileName +".ProfileSteps.0.ProfileEntryType", "0");
      // Step 0 of the profile links the profile to the group resolved above, so the profile and
      // the adapter share one group.
      props.setProperty("vsi.profile."+strProfileName +".ProfileSteps.0.ProfileEntryValue", strGroupName);
      props.setProperty("vsi.profile."+strProfileName +".UseReference", "false");
      
      props.setProperty("vsi.provider.Virus_Scan_Adapter.Adapters."+strVsiProviderName,strVsiProviderName);
      props.setProperty("vsi.provider.Virus_Scan_Adapter.Adapters."+strVsiProviderName+".Active","true");
      props.setProperty("vsi.provider.Virus_Scan_Adapter.Adapters."+strVsiProviderName+".AdapterPath", strAdapterPath);
      props.setProperty("vsi.provider.Virus_Scan_Adapter.Adapters."+strVsiProviderName+".Description", strVsiProviderName);
      props.setProperty("vsi.provider.Virus_Scan_Adapter.Adapters."+strVsiProviderName+".Group", strGroupName);
      
      props.setProperty("vsi.provider.Virus_Scan_Adapter.TraceSetting.TraceError", "false");
      
      try
      {
        // Start-up failures are not propagated. The service stays null, and a VSIServiceException
        // message goes to stderr while any other Throwable is dropped without output.
        vsiService = VSIServiceFrame.startup(props);
      }
      catch (VSIServiceException vsiEx)
      {
        vsiService = null;
        System.err.println(vsiEx.getMessage());
      }
      catch (Throwable e)
      {
        vsiService = null;
      }
    }
  }
  
  
  //___________________________________________________________

/**
 * Start the VSI Service by having settings directly passed.
 * <p>A running VSI Service is stopped first. The internal vsi.properties are extended by a default group, profile and adapter configuration
 * and by the given parameters.</p>
 * <p>Example:</p>
 * <pre>
 * <b>VSIServiceFactory.startVSI("c:\TrendMicro\Server\Library\scanManager_sapjlo.dll","DEFAULT","DEFAULT", new Parameter[] { new Parameter("com.sap.vsi.ctm.group", "TrendVirusProtect") });
 * boolean isOk = VSIServiceFactory.getService().isValidForService("Feature");
 * VSIServiceFactory.stopVSI();</b>
 * </pre>
 * 
 * @param adapterPath          Name of the library that implements the virus scan adapter, null results in default adapter name.
 * @param groupName           The group name.
 * @param profileName         The profile name.
 * @param parameterArray      - 
 *                            Parameter to be passed as optional part of VSI configuration 
 */
  public static void startVSI(String adapterPath, String groupName, String profileName, Parameter[] parameterArray) throws VSIServiceException
  {
    String strAdapterPath = null;
    String strGroupName = null;
    String strProfileName = null;
    String strVsiProviderName = "VSA_DEFAULT";
    
    Properties props = null;
    Properties VsiProps = null;
    if (vsiService != null)
    {
      stopVSI();
    }
    synchronized (_vsiConfigThrLock)
    {
      // The base configuration comes from the internally located vsi.properties. If that file
      // cannot be read, the result is empty and only the defaults below remain.
      VsiProps = new Properties();
      try {
        VsiProps.load(new ByteArrayInputStream(VSIServiceFactory.getVSInternal()));
      }
      catch (IOException e)
      {}
      props = new Properties();
      
      /* set Virus Scan adapter DLL */
      strAdapterPath = adapterPath != null ? adapterPath : System.mapLibraryName("sapvsa");
      strGroupName = groupName != null ? groupName : "DEFAULT";
      strProfileName = profileName != null ? profileName : "DEFAULT";
      
      if (VsiProps != null)
        props.putAll(VsiProps);
      props.setProperty("vsi.defaults.group", strGroupName);
      props.setProperty("vsi.defaults.profile", strProfileName);
      props.setProperty("vsi.defaults.provider", strVsiProviderName);
      
      props.setProperty("vsi.group."+strGroupName, strGroupName);
      props.setProperty("vsi.group."+strGroupName +".Description", strGroupName);
      
      props.setProperty("vsi.profile."+strProfileName, strProfileName);
      props.setProperty("vsi.profile."+strProfileName +".Active", "true");
      props.setProperty("vsi.profile."+strProfileName +".Description", strProfileName);
      props.setProperty("vsi.profile."+strProfileName +".ProfileLinkage", "0");
      props.setProperty("vsi.profile."+strProfileName +".ProfileSteps.0", "0");
      props.setProperty("vsi.profile."+strProfileName +".ProfileSteps.0.ProfileEntryType", "0");
      props.setProperty("vsi.profile."+strProfileName +".ProfileSteps.0.ProfileEntryValue", strGroupName);
      props.setProperty("vsi.profile."+strProfileName +".UseReference", "false");
      
      props.setProperty("vsi.provider.Virus_Scan_Adapter.Adapters."+strVsiProviderName,strVsiProviderName);
      props.setProperty("vsi.provider.Virus_Scan_Adapter.Adapters."+strVsiProviderName+".Active","true");
      props.setProperty("vsi.provider.Virus_Scan_Adapter.Adapters."+strVsiProviderName+".AdapterPath", strAdapterPath);
      props.setProperty("vsi.provider.Virus_Scan_Adapter.Adapters."+strVsiProviderName+".Description", strVsiProviderName);
      props.setProperty("vsi.provider.Virus_Scan_Adapter.Adapters."+strVsiProviderName+".Group", strGroupName);
      
      props.setProperty("vsi.provider.Virus_Scan_Adapter.TraceSetting.TraceError", "false");
      
      
      // Each parameter becomes three keys under the adapter's Parameters node. A later entry with
      // the same name overwrites an earlier one.
      if (parameterArray != null)
      {
        /*parse the given parameters*/
        for (int i = 0; i< parameterArray.length;i++)
        {
          props.setProperty("vsi.provider.Virus_Scan_Adapter.Adapters."+strVsiProviderName+".Parameters."+parameterArray[i].getParameterName(),
                            parameterArray[i].getParameterName());
          props.setProperty("vsi.provider.Virus_Scan_Adapter.Adapters."+strVsiProviderName+".Parameters."+parameterArray[i].getParameterName()+".Type",
                            parameterArray[i].getParamterType());
          props.setProperty("vsi.provider.Virus_Scan_Adapter.Adapters."+strVsiProviderName+".Parameters."+parameterArray[i].getParameterName()+".Value",
                            parameterArray[i].getParameterValue());  
        }
      }
      
      try
      {
        // The packaged adapter files must be copied to the temp directory, and {TEMP} must be
        // resolved, before start-up reads the AdapterPath.
        VSIServiceFactory.extractFilesFromPackage(props);
        vsiService = VSIServiceFrame.startup(props);
      }
      catch (VSIServiceException vsiEx)
      {
        vsiService = null;
        System.err.println(vsiEx.getMessage());
      }
      catch (Throwable e)
      {
        vsiService = null;
      }
    }
  }
  
  
  //___________________________________________________________

/**
 * Start the VSI Service by having settings directly passed.
 * <p>This variant retrieves the configuration data from a properties structure passed in via properties parameter. If null, vsi.properties file on classpath is used.</p>
 *
 * @param properties          - 
 *                            Individual properties to be passed as part of VSI configuration
 */
  public static void startVSI(Properties properties)  throws VSIServiceException
  {
    // Unlike the adapter-path overloads, this variant leaves an already running service in place.
    if (vsiService != null)
      return;
    synchronized (_vsiConfigThrLock)
    {
      // Checked again under the lock: another thread may have started the service meanwhile, or
      // its default start may still be running on the starter thread.
      if (vsiService != null || properties == null && vsiStart != null && vsiStart.isAlive())
        return;
      try
      {
        if (properties == null)
          VSIServiceFactory.startVSIinternal();
        else
        {
          vsiService = VSIServiceFrame.startup(properties);
          // Clears any local properties file name so that the explicitly passed properties are
          // what the service was started from.
          VSIServiceFrame.setLocalPropertiesFileName(null);
        }
      }
      catch (VSIServiceException vsiEx)
      {
        vsiService = null;
        System.err.println(vsiEx.getMessage());
      }
      catch (Throwable e)
      {
        vsiService = null;
      }
    }
  }

  //___________________________________________________________

/**
 * Start the VSI Service.
 * <p>This variant leads to internal logic using default vsi.properties.</p>
 * <p>If vsi.properties is not found on the classpath, VSI Service continues start-up without having a configuration available.
 * In this case calls will fail and an exception is raised.</p>
 */
  public static void startVSI() throws VSIServiceException
  {
    if (vsiService != null)
      return;
    synchronized (_vsiConfigThrLock)
    {
      try
      {
        // Delegates to the null-properties path, which means start-up happens on a background
        // thread.
        VSIServiceFactory.startVSI( (Properties)null );
      }
      catch (VSIServiceException vsiEx)
      {
        vsiService = null;
        System.err.println(vsiEx.getMessage());
      }
      catch (Throwable e)
      {
        vsiService = null;
      }
    }
  }
  //___________________________________________________________

/**
 * Start the VSI Service.
 * <p>This variant uses the vsi properties passed in as byte array.</p>
 *
 * @param byteArr             vsi properties as one big blob (byte array).
 * @param properties          - 
 *                            Properties to be set as system properties, if not empty
 */

  public static void startVSI(byte[] byteArr, Properties properties) throws VSIServiceException
  {
    if (vsiService != null)
      return;
    synchronized (_vsiConfigThrLock)
    {
      if (vsiService != null)
        return;
      try
      {
        // System.setProperties replaces the whole system property set, not just the keys it is
        // given. An empty set leaves the system properties untouched.
        if (properties != null && properties.size() > 0)
          System.setProperties(properties);
        vsiService = VSIServiceFrame.startup(byteArr);
      }
      catch (VSIServiceException vsiEx)
      {
        vsiService = null;
        System.err.println(vsiEx.getMessage());
      }
      catch (Throwable e)
      {
        vsiService = null;
      }
    }
  }

  //___________________________________________________________

/**
 * Start the VSI Service.
 * <p>This variant uses the given properties file.</p>
 *
 * @param fileName            Properties filename.
 * @param properties          - 
 *                            Properties to be set as system properties, if not empty
 */
  public static void startVSI(String fileName, Properties properties) throws VSIServiceException
  {
    if (vsiService != null)
      return;
    synchronized (_vsiConfigThrLock)
    {
      if (vsiService != null)
        return;
      try
      {
        if (properties != null && properties.size() > 0)
          System.setProperties(properties);
        // This is the only start variant that propagates failures to the caller. Any Throwable is
        // wrapped in a VSIServiceException.
        vsiService = VSIServiceFrame.startup(fileName);
      }
      catch (VSIServiceException vsiEx)
      {
        vsiService = null;
        throw vsiEx;
      }
      catch (Throwable e)
      {
        vsiService = null;
        throw new VSIServiceException(e);
      }
    }
  }
  //___________________________________________________________

/**
 * Stop the VSI Service.
 */
  public static void stopVSI()
  {
    if (vsiService == null)
      return;
    synchronized (_vsiConfigThrLock)
    {
      try
      {
        // vsiService is cleared whether or not shutdown succeeds, so a later start is never
        // blocked by a failed stop.
        VSIServiceFrame.shutdown();
        vsiService = null;
      }
      catch (VSIServiceException vsiEx)
      {
        vsiService = null;
        System.err.println(vsiEx.getMessage());
      }
      catch (Throwable e)
      {
        vsiService = null;
      }
    }
  }
  //___________________________________________________________

/**
 * Reload the VSI Service configuration.
 * method to reload the configuration in case it has been changed.
 */
  public static void reloadVSI()
  {
    VSIServiceFrame.reloadVSI();
  }
  //___________________________________________________________

/**
 * Get the VSI Service instance.
 * <p>If no VSI Service exists, a default VSI Service is started and returned.</p>
 * <p>Returns null if VSI Service could not be started.</p>
 */
  public static VSIService getService()
  {
    if (vsiService != null)
      return vsiService;
    else
    {
      if (vsiService == null)
      {
        try
        {
          // When no service is running, this starts the default one. That start may run on the
          // VSIStart thread.
          startVSI();
        }
        catch (VSIServiceException ex1)
        {
          vsiService = null;
          return null;
        }
      }
      // Waits for the background starter so that the result reflects the finished start-up. If the
      // wait is interrupted, the current value is returned, which may still be null.
      if (vsiStart != null)
      {
        try
        {
          vsiStart.join();
          return vsiService;
        }
        catch (InterruptedException ex)
        {
          return vsiService;
        }
      }
    }
    // This is reached only when no starter thread exists and the start did not set vsiService.
    return null;
  }

  //___________________________________________________________

/**
 * Gets the interface of the VSI Service runtime for dynamic modification of the VSI Service runtime.
 *
 * @return the interface to the VSI Service runtime.
 */
  public static VSIServiceRuntimeInterface getRuntimeInterface() throws VSIServiceException
  {
    // The cast assumes the service implementation is a VSIServiceImpl.
    VSIService service = VSIServiceFactory.getService();
    if (service == null)
      throw new VSIServiceException(new IllegalStateException("VSI Service is not available"));
    return ( (VSIServiceImpl) service).getRuntimeInterface();
  }

  //___________________________________________________________

/**
 * Sets the parameter for the serialisation to the Virus Scanner.
 *
 * @param iReInitTime         the time to be used between serialisation calls. Values below 1 are set to 0.
 */
  public static void setReInitTime(int iReInitTime) throws VSIServiceException
  {
    int iReInit = 0;
    VSIServiceRuntimeInterface itf = getRuntimeInterface();
    // Values of zero or below become 0. For example, -5 gives 0 and 30 gives 30.
    if (iReInitTime > 0)
      iReInit = iReInitTime;
    VSIAdapter old = null;
    try
    {
      // The same re-init time is written to every configured adapter, one modifyVSIConfiguration
      // call per adapter.
      VSIAdapter[] adapter = itf.getVSIAdapterConfiguration();
      for (int i = 0; i < adapter.length; i++)
      {
        adapter[i].setReInitTime(iReInit);
        itf.modifyVSIConfiguration(adapter[i]);
      }
    }
    catch (RemoteException ex1)
    {
      throw new VSIServiceException(ex1);
    }

  }
  //___________________________________________________________

/**
 * Gets the VSI Adapter with given provider name.
 * If no provider name is given the default provider name is taken and a valid configuration is looked for.
 *
 * @return the VSI adapter
 */
  public static VSIAdapter getProvider(String providerName) throws VSIServiceException
  {
    VSIServiceRuntimeInterface itf = getRuntimeInterface();
    VSIAdapter adapter = null;
    VSIAdapter[] adapters = null;
    try
    {
      adapters = itf.getVSIAdapterConfiguration();
      // With no provider name and exactly one adapter, that adapter is returned without consulting
      // the default configuration.
      if (providerName == null && adapters.length == 1)
      {
          adapter = adapters[0];
          return adapter;
      }

      String prov = providerName != null ? providerName : itf.getVSIDefaultConfiguration().getprovider();


      for (int i=0; i<adapters.length;i++)
      {
        // A provider matches either the full adapter key or the key with its first four characters
        // removed. Both comparisons ignore case.
        if (prov.equalsIgnoreCase(adapters[i].getKey()))
        {
          adapter = adapters[i];
          return adapter;
        }

        if (prov.equalsIgnoreCase( adapters[i].getKey().substring(4)))
        {
          adapter = adapters[i];
          return adapter;
        }
      }
    }
    catch (RemoteException ex1)
    {
      throw new VSIServiceException(ex1);
    }

    // This is thrown when no adapter matches, including when the adapter list is empty.
    throw new VSIServiceException(VSIServiceMessage.ID0306_PROVIDER_NOT_AVAILABLE.create(providerName), null);
  }

  //___________________________________________________________

/**
 * Sets the the name of the Virus Scanner properties file to be used.
 *
 * @param fileName  the name of the Virus Scanner properties file to be used.
 */
  public static void setPropertiesFile(String fileName)
  {
    try
    {
      VSIServiceFrame.setLocalPropertiesFileName(fileName);
    }
    catch (VSIServiceException vsiEx)
    {
        System.err.println(vsiEx.getMessage());
    }
  }

  //___________________________________________________________

/**
 * Gets the content of the Virus Scanner properties.
 *
 * @return the content of the Virus Scanner properties file.
 */
  public static byte[] getVSIProperties()
  {
    try
    {
      return VSIServiceFrame.getProperties();
    }
    catch (VSIServiceException vsiEx)
    {
      // A failure is reported as an empty array, not as an exception.
      return new byte[0];
    }

  }
 
  //___________________________________________________________

  private static void startVSIinternal()
  {
    // Get it as byte array as these are the settings of the internally found vsi.properties
    byte[] barr = VSIServiceFactory.getVSInternal();
    // The properties are read here on the caller's thread. Jar extraction and start-up then run on
    // the new thread.
    vsiStart = new VSIStart(barr);
    vsiStart.start();
  }

  //___________________________________________________________

private static byte[] getVSInternal()
{
  int iUsedSize = 0;
  int iBlockSize = 1;
  byte[] barrRet = null;
  java.io.InputStream is = null;
  String platform = ".";
  // The platform folder is derived from os.name, and "." is used when no known name matches. For
  // example, "Windows 10" maps to "windows", and an unknown OS gives
  // "cfg/./<arch>/vsi.properties".
  String osName = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
  String arch = System.getProperty("os.arch");
  if (osName.indexOf("windows") >= 0)
    platform = "windows";
  else if (osName.indexOf("linux") >= 0)
  {
    // On Linux, /etc/vsi.properties takes precedence. If it cannot be opened, the classpath search
    // below is used.
    platform = "linux";
    /* preferred location is /etc/vsi.properties. Only if it does not exist take the one from classpath */
    File sysVsiProperties = new File("/etc/vsi.properties");
    if (sysVsiProperties.exists() && !sysVsiProperties.isDirectory())
    {
      try
      {
        is = new FileInputStream(sysVsiProperties);
      }
      catch (Throwable sex)
      {
        is = null;
      }
    }
  }
  else if (osName.indexOf("sun") >= 0)
    platform = "sun";
  else if (osName.indexOf("aix") >= 0)
    platform = "aix";
  else if (osName.indexOf("hp") >= 0)
    platform = "hp";
  else if (osName.indexOf("mac") >= 0)
    platform = "mac";
  try
  {
    // The lookup runs from the most specific path (platform plus arch), to platform only, to cfg,
    // to the root. Each level tries this class's loader, then the system loader, then the context
    // loader, and the first stream found wins.
    if (is == null && vsiServiceFactoryClass == null)
      vsiServiceFactoryClass = classForName("com.sap.security.nw.vsi.osgi.core.VSIServiceFactory");
    if (is == null) is = vsiServiceFactoryClass.getResourceAsStream("/cfg/" + platform + "/" + arch + "/vsi.properties");
    if (is == null) is = java.lang.ClassLoader.getSystemResourceAsStream("/cfg/" + platform + "/" + arch + "/vsi.properties");
    // Context class loader names carry no leading slash, unlike Class.getResourceAsStream, which
    // uses the slash to mark an absolute path.
    if (is == null) is = Thread.currentThread().getContextClassLoader().getResourceAsStream("cfg/" + platform + "/" + arch + "/vsi.properties");

    if (is == null && vsiServiceFactoryClass == null)
      vsiServiceFactoryClass = classForName("com.sap.security.nw.vsi.osgi.core.VSIServiceFactory");
    if (is == null) is = vsiServiceFactoryClass.getResourceAsStream("/cfg/" + platform + "/vsi.properties");
    if (is == null) is = java.lang.ClassLoader.getSystemResourceAsStream("/cfg/" + platform + "/vsi.properties");
    if (is == null) is = Thread.currentThread().getContextClassLoader().getResourceAsStream("cfg/" + platform + "/vsi.properties");

    if (is == null && vsiServiceFactoryClass == null)
      vsiServiceFactoryClass = classForName("com.sap.security.nw.vsi.osgi.core.VSIServiceFactory");
    if (is == null) is = vsiServiceFactoryClass.getResourceAsStream("/cfg/vsi.properties");
    if (is == null) is = java.lang.ClassLoader.getSystemResourceAsStream("/cfg/vsi.properties");
    if (is == null) is = Thread.currentThread().getContextClassLoader().getResourceAsStream("cfg/vsi.properties");

    if (is == null && vsiServiceFactoryClass == null)
      vsiServiceFactoryClass = classForName("com.sap.security.nw.vsi.osgi.core.VSIServiceFactory");
    if (is == null) is = vsiServiceFactoryClass.getResourceAsStream("/vsi.properties");
    if (is == null) is = java.lang.ClassLoader.getSystemResourceAsStream("/vsi.properties");
    if (is == null) is = Thread.currentThread().getContextClassLoader().getResourceAsStream("vsi.properties");
    // A stream that reports nothing available is treated the same as a missing file and yields an
    // empty array.
    if (is!= null && is.available() > 0 )
    {
      byte[] temp = null;
      byte[] barr = new byte[65536];
      // The data is read in chunks of up to 64 KiB, and the result grows by each chunk. For
      // example, reads of 65536 and then 100 bytes give a 65636-byte array.
      iBlockSize = is.read(barr);
      while(iBlockSize > 0)
      {
        byte[] prev = temp;
        temp = new byte[iUsedSize + iBlockSize];
        if (prev != null)
          System.arraycopy(prev, 0, temp, 0, iUsedSize);
        System.arraycopy(barr, 0, temp, iUsedSize, iBlockSize);
        iUsedSize += iBlockSize;
        iBlockSize = is.read(barr);
      }
      barrRet = temp;
      return barrRet;
    }
    else
      return new byte[0];
  }
  catch (Throwable sex)
  {
    // Any failure, including a missing context class loader or os.name, yields an empty array. The
    // stream is still closed in the finally block.
    return new byte[0];
  }
  finally
  {
    if (is != null)
    {
      try
      {
        is.close();
      }
      catch (IOException ex)
      {
      }
    }
  }
}
  //___________________________________________________________

  private static void extractFilesFromPackage(Properties props)
  {
    String platform = ".";
    String osName = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
    String arch = System.getProperty("os.arch");
    if (osName.indexOf("windows") >= 0)
      platform = "windows";
    else if (osName.indexOf("linux") >= 0)
      platform = "linux";
    else if (osName.indexOf("sun") >= 0)
      platform = "sun";
    else if (osName.indexOf("aix") >= 0)
      platform = "aix";
    else if (osName.indexOf("hp") >= 0)
      platform = "hp";
    else if (osName.indexOf("mac") >= 0)
      platform = "mac";
    
    JarFile jf = null;
    try
    {
      if (vsiServiceFactoryClass == null)
        vsiServiceFactoryClass = classForName("com.sap.security.nw.vsi.osgi.core.VSIServiceFactory");
      // This assumes the class was loaded from a jar file. If it was not, JarFile fails and the
      // IOException handler skips extraction.
      File packageFile = new File(java.net.URLDecoder.decode(vsiServiceFactoryClass.getProtectionDomain().getCodeSource().getLocation().getPath().replace("+", "%2B"), "UTF-8"));
      
      jf = new JarFile(packageFile);
      Enumeration entries = jf.entries();
      while (entries.hasMoreElements())
      {
        JarEntry je = (JarEntry) entries.nextElement();
        // Only entries under vsa/<platform>/<arch> are copied, and they are copied flat into
        // java.io.tmpdir.
        if (je.getName().startsWith("vsa/" + platform + "/" + arch))
        {
          if (!je.isDirectory())
          {
            // The substring keeps the leading '/', so the name becomes tmpdir + separator +
            // "/name". For example, "vsa/linux/amd64/lib.so" gives "<tmp>/" + "/lib.so".
            File f = new File(System.getProperty("java.io.tmpdir") + File.separator + je.getName().substring(je.getName().lastIndexOf('/'), je.getName().length()));
            if (f.exists())
            {
              // Any existing copy is replaced on every start. The file is marked for removal at
              // JVM exit.
              f.delete();
              f = new File(System.getProperty("java.io.tmpdir") + File.separator + je.getName().substring(je.getName().lastIndexOf('/'), je.getName().length()));
            }
            f.deleteOnExit();
            
            InputStream jis = jf.getInputStream(je);
            
            FileOutputStream fos = new FileOutputStream(f);
            // The copy is byte by byte and relies on available() to detect the end of the entry.
            while (jis.available() > 0){
            fos.write(jis.read());
          }
            fos.close();
            jis.close();
        }
      }
    }
      // The jar is closed on the normal path here and in the IOException handler. Other exceptions
      // propagate without closing it.
      if (jf != null)
      {
        try
        {
          jf.close();
        }
        catch (IOException ex)
        {
        }
      }
    }
    catch (IOException ex1)
    {
      if (jf != null)
      {
        try
        {
          jf.close();
        }
        catch (IOException ex)
        {
        }
      }
    }
    /* replace the {TEMP} placeholder by the temporary directory */
    Enumeration keys = props.keys();
    while (keys.hasMoreElements())
    {
      String key = (String)keys.nextElement();
      String value = props.getProperty(key);
      // Everything from the start of the value up to and including the first "{TEMP}" is replaced
      // by the temp directory. For example, "{TEMP}/lib.so" becomes tmpdir + separator +
      // "/lib.so".
      if (value.indexOf("{TEMP}") > -1)
      {
        props.setProperty(key, System.getProperty("java.io.tmpdir") + File.separator + value.substring(value.indexOf("{TEMP}") + 6, value.length()));
      }
    }
  }
  //___________________________________________________________


  static Class classForName(String s) {
    Class c;
    // A missing class is rethrown as an Error, so callers cannot handle it as a checked exception.
    try { c = Class.forName(s); }
    catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    return c;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////
  
   static Class vsiServiceFactoryClass;
   /**
    * Performs the asynchronous default start. It is created only by startVSIinternal.
    */
   private static class VSIStart extends Thread
  {
    Properties vsiProps = new Properties();
    VSIStart(byte[] byteArr)
    {
      try
      {
        // Unreadable or empty bytes leave vsiProps empty. Start-up then proceeds with that empty
        // configuration.
        vsiProps.load(new ByteArrayInputStream(byteArr));
      }
      catch (IOException ex)
      {
      }
    }

    //___________________________________________________________

    public void run()
    {
      super.run();
      VSIServiceFactory.extractFilesFromPackage(vsiProps);
      try
      {
        // The properties are non-null here, so this takes the direct start-up path instead of
        // spawning another thread.
        VSIServiceFactory.startVSI(vsiProps);
      }
      catch (VSIServiceException vsiEx)
      {
        System.err.println("VSIService could not be started, error: " + vsiEx.getMessage());
      }
    }
  }
}
