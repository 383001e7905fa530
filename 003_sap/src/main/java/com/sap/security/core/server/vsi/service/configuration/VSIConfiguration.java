/*
 * Root configuration of the virus scan service, holding a provider (servers and adapter
 * configuration), groups, profiles and defaults. The first constructor to run fixes static mode
 * flags for the whole class: separator, prefix, and whether the config adapter, destination
 * service or JNI is used. Loading and storing go through the inherited bind and store methods
 * using a remembered file name. check() gathers the name checks of every server and adapter and
 * logs each one as a warning.
 */
package com.sap.security.core.server.vsi.service.configuration;

import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.api.exception.VSIServiceMessage;
import com.sap.security.core.server.vsi.service.VSILoggingCategories;
import com.sap.security.core.server.vsi.service.VSIServiceRuntimeInterfaceImpl;
import com.sap.tc.logging.FileLog;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * The configuration class for the virus scan service
 * 
 * defaults
 * provider
 * group
 * profile
 */
public final class VSIConfiguration extends VSIConfigurationProxy {
	public static final String PROVIDER = "provider";
	public static final String GROUP = "group";
	public static final String PROFILE = "profile";
	private static final String DEFAULTS = "defaults";

	static final long serialVersionUID = -7434431649775620897L;

	private static final Location LOCATION = Location
			.getLocation(VSIConfiguration.class);
	/**
	 * Used by setConfigurationFile when it gets a null or empty name.
	 */
	protected static final String _defaultConfigFile = "vsi.properties";

	/**
	 * Static, so one file name is shared by all instances; set by both loadVSIConfiguration forms
	 * and setConfigurationFile, read by storeConfiguration.
	 */
	private static String _localConfigFile = null;
	private static boolean _useDestinationService = true;
	private static boolean _useJNI = false;
	protected static boolean _writeConfigFile = true;
	protected static boolean CONFIG_ADAPTER = true;
	/**
	 * Separator and prefix stay null until a constructor runs; that null pair is how the
	 * constructors tell the mode has not been chosen yet.
	 */
	protected static String CONFIG_SEP = null;
	protected static String CONFIG_PREFIX = null;

	private String _Key;
	private VSIProvider _provider;
	private VSIGroup[] _group;
	private VSIProfile[] _profile;
	private VSIDefaults _defaults;

	public VSIFieldDescriptor[] getFieldDescriptors() {
		return new VSIFieldDescriptor[] {
				new VSIFieldDescriptor(DEFAULTS, VSIDefaults.class),
				new VSIFieldDescriptor(GROUP, VSIGroup[].class),
				new VSIFieldDescriptor(PROVIDER, VSIProvider.class),
				new VSIFieldDescriptor(PROFILE, VSIProfile[].class) };
	}
	
	
	public void reset() {
		reset(true);
	}
	
	/**
	 * With full true, all four parts are replaced by empty ones and the attached runtime, if any,
	 * has its tables reset, with any exception from that ignored; with false, only null parts are
	 * filled in, so existing data stays.
	 */
	public void reset(boolean full) {
		if (full) {
			_provider = new VSIProvider();
			_group = new VSIGroup[0];
			_profile = new VSIProfile[0];
			_defaults = new VSIDefaults();
			VSIServiceRuntimeInterfaceImpl impl = (VSIServiceRuntimeInterfaceImpl) getUsrObject();
			if (impl != null) {
				try {
					impl.resetTables();
				} catch (Exception ex) {}
			}
		} else {
			if (_provider == null) {
				_provider = new VSIProvider();	
			}
			if (_group == null) {
				_group = new VSIGroup[0];
			}
			if (_profile == null) {
				_profile = new VSIProfile[0];
			}
			if (_defaults == null) {
				_defaults = new VSIDefaults();				
			}
		}
	}
	

	public VSIConfiguration() {
		super();
		// Only the first instance sets the mode, since afterwards CONFIG_SEP is no longer null.
		if (CONFIG_SEP == null && CONFIG_PREFIX == null) {
			CONFIG_ADAPTER = true;
			CONFIG_SEP = "/";
			CONFIG_PREFIX = "vsi" + CONFIG_SEP;
			_useDestinationService = true;
			_useJNI = false;
		} 
		reset(true);
	}
	
	public VSIConfiguration(boolean useJNI) {
		super();
		// True gives separator ".", prefix "vsi.", and neither config adapter nor destination
		// service; false gives "/" and "vsi/" like the no-argument constructor.
		if (CONFIG_SEP == null && CONFIG_PREFIX == null) {
			if (useJNI == false) {
				CONFIG_ADAPTER = true;
				CONFIG_SEP = "/";
				CONFIG_PREFIX = "vsi" + CONFIG_SEP;
				_useDestinationService = true;
				_useJNI = false;
			} else {
				CONFIG_ADAPTER = false;
				CONFIG_SEP = ".";
				CONFIG_PREFIX = "vsi" + CONFIG_SEP;
				_useDestinationService = false;
				_useJNI = true;				
			}
		} 
		reset(true);
	}
	
	/**
	 * These static checks each return a new list: empty when the value passes, otherwise one
	 * message built from name n and path p, for example checkNonNegative(-1, "X", p) gives one
	 * message carrying -1.
	 */
	public static List checkStringFilled(String v, String n, String p) {
		List msgList = new LinkedList();
		if (v == null || v.length() == 0) {
            msgList.add(VSIServiceMessage.ID0118_CONFIG_PARAM_EMPTY.create(n,p));
		}
		return msgList;
	}
	
	public static List checkNonNegative(int v, String n, String p) {
		List msgList = new LinkedList();
		if (v < 0) {
			msgList.add(VSIServiceMessage.ID0119_CONFIG_PARAM_NEGATIVE.create(n,new Integer(v), p));
		}
		return msgList;
	}
	
	/**
	 * v must not be null, as startsWith is called on it.
	 */
	public static List checkVsaName(String v, String n, String p) {
	  List msgList = new LinkedList();
	  if (!(v.startsWith("VSA_") || v.startsWith("vsa_"))) {
        msgList.add(VSIServiceMessage.ID0120_CONFIG_VSA_NAME.create(n, v, "The name has to be begin with VSA_! The adapter will be deactivated!", p));
	  }
	  return msgList;
	}

	public static List checkVscanName(String v, String n, String p) {
	  List msgList = new LinkedList();
	  // Same rule as checkVsaName, with the prefixes "VSCAN_" or "vscan_" for server names.
	  if (!(v.startsWith("VSCAN_") || v.startsWith("vscan_"))) {
		  msgList.add(VSIServiceMessage.ID0121_CONFIG_VSCAN_NAME.create(n,v, "The name has to be begin with VSCAN_! The Virus Scan Server will be deactivated!", p));
	  }
	  return msgList;
	}
	
	public static List checkLocale(String v, String n, String p) {
		List msgList = new LinkedList();
		if (v == null || v.length() == 0) {
            msgList.add(VSIServiceMessage.ID0122_CONFIG_VSCAN_LOCALE.create(n,p));
		}
		return msgList;
	}
	    

    /**
     * Relies on _provider and its adapter configuration being set; the constructors' reset(true)
     * gives a fresh provider.
     */
    protected List checkInternal() {
      List msgList = new LinkedList();
      VSIServer[] vsiServers = _provider.getVirus_Scan_Server();
      for (int i=0; i<vsiServers.length; i++) {
    	  msgList.addAll(vsiServers[i].checkInternal());
      }
      VSIAdapter[] vsiAdapters = _provider.getVirus_Scan_Adapter().getAdapters();
      for (int i=0; i<vsiAdapters.length; i++) {
    	  msgList.addAll(vsiAdapters[i].checkInternal());
      }
      return msgList;
    }
    
    protected List checkInternal(Object configurationObject) {
        List msgList = new LinkedList();
        // The argument has to be a VSIConfigurationProxy, otherwise the cast throws
        // ClassCastException.
        msgList.addAll(((VSIConfigurationProxy) configurationObject).checkInternal());
        return msgList;
    }

    
    /**
     * Each message goes into the returned list and is also logged at warning level; an empty list
     * means hasError() is false.
     */
    public VSIMessageList check() {
        List<VSIServiceMessage> list = checkInternal();

        VSIMessageList messageList = new VSIMessageList(this);

        if (!list.isEmpty()) {
            // iterate through messages and build messageList
            for (VSIServiceMessage message : list) {
                messageList.add(message);
                // and log them
              message.log(Severity.WARNING, VSILoggingCategories.VSI_CONFIGURATION, LOCATION, "check()");
            }
        }
        return messageList;
    }


	/**
	 * hasError is true as soon as there is any entry, so warnings count as errors.
	 */
	public static class VSIMessageList extends LinkedList {
		static final long serialVersionUID = 3883094459972955669L;

		private final VSIConfiguration configuration;
		
		public VSIMessageList(VSIConfiguration vsiConfiguration) {
			this.configuration = vsiConfiguration;
		}

		public boolean hasError() {
			return !this.isEmpty();
		}
	}
	

	/**
	 * Calls the inherited bind directly; check() is not run here.
	 */
	public void bindNoCheck(ConfigurationHandler handler, String name, boolean forceFix) throws ConfigurationException {
		super.bind(handler, name, forceFix);
	}
	
	/**
	 * The name, or null, is remembered before binding, so a later storeConfiguration() writes back
	 * to the same file.
	 */
	public FileLog loadVSIConfiguration(String configFileName, Properties initProp) throws VSIServiceException {
		if (configFileName == null) {
			_localConfigFile = null;
		} else {		
			_localConfigFile = configFileName;
		}
		FileLog log = super.bind(_localConfigFile, null, initProp);
		return log;
	} 
	
	public FileLog loadVSIConfiguration(byte[] configuration, Properties initProp) throws VSIServiceException {
		// Clears the remembered file name, so a later storeConfiguration() passes null.
		_localConfigFile = null;
		FileLog log = super.bind(_localConfigFile, configuration, initProp);
		return log;
	}
	
	public void setConfigurationFileOuptut(boolean writeOutput) throws VSIServiceException {
		_writeConfigFile = writeOutput;
	}
	
	public void setConfigurationFile(String configFileName) throws VSIServiceException {
		if (configFileName == null || configFileName.length() <= 0) {
			_localConfigFile = _defaultConfigFile;
		} else {		
			_localConfigFile = configFileName;
		}
	} 
	
	public void storeConfiguration(String configFileName) throws VSIServiceException {
		// A null argument falls back to the file remembered by load or setConfigurationFile.
		if (configFileName == null) {
			super.storeConguration(_localConfigFile);
		} else {
			super.storeConguration(configFileName);
		}
	}
	
	public void storeConfiguration() throws VSIServiceException {
			super.storeConguration(_localConfigFile);
	}
	
	/**
	 * Returns the stored configuration as bytes instead of writing a file.
	 */
	public byte[] getConfiguration() throws VSIServiceException {
		return super.storeConguration();
	}
    
	public String getKey() {
	  return _Key;
	}
	
	public void setKey(String key) {
		_Key = key;
	  }
	
	public VSIGroup[] getgroup() {
		return _group;
	}
	
	public VSIProfile[] getprofile() {
		return _profile;
	}
	
	public VSIProvider getprovider() {
		return _provider;
	}
	
	public void setgroup(VSIGroup[] group) {
		_group = group;
	}
	
	public void setprofile(VSIProfile[] profile) {
		// Only active profiles run checkConsistency before the array is stored; a null array is
		// stored without checks.
		for (int i=0; profile != null && i<profile.length; i++) {
			if (profile[i].isActive()) {
				profile[i].checkConsistency();
			}
		}
		_profile = profile;
	}
	
	public void setprovider(VSIProvider provider) {
		_provider = provider;
	}
	
    public VSIAdapterConfiguration getVirus_Scan_Adapter() {
    	// Both provider shortcuts read through _provider.
    	return _provider.getVirus_Scan_Adapter();
    }
        
    public VSIServer[] getVirus_Scan_Server() {
    	return _provider.getVirus_Scan_Server();
    }
    
    public VSIDefaults getdefaults() {
    	return _defaults;
    }
    
    public void setdefaults(VSIDefaults defaults) {
    	_defaults = defaults;
    }
    
    public static String getConfigurationSeperator() {
    	// Null until the first constructor has run.
    	return CONFIG_SEP;
    }
	
    public static boolean isConfigAdapterUsed() {
      return CONFIG_ADAPTER;
    }

	public static boolean isDestinationServiceUsed() {
        return _useDestinationService;
    }
	public static boolean isJniUsed() {
        return _useJNI;
    }
	
}
