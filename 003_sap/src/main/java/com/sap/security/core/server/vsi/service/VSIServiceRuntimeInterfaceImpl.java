/*
 * Runs the virus-scan providers and maintains the persistent VSI configuration behind them.
 * startAdapter and startServer put live providers into m_VSProviders under their configuration
 * key; a failed adapter start leaves its exception there instead. addGroup hands that table to
 * each group, and addProfile hands the group and profile tables to each profile. The configuration
 * methods read and write _vsiConfiguration under _vsiConfigThrLock, and most of them store and
 * reload after each write. The JMX methods map CompositeData onto configured VSI objects by
 * reflection over field descriptors and then call the matching VSI method; the getJMX methods
 * convert VSI objects back into JMX classes.
 */
package com.sap.security.core.server.vsi.service;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.state.ManagementListener;
import com.sap.mw.jco.JCO;
import com.sap.security.core.server.destinations.api.DestinationService;
import com.sap.security.core.server.vsi.api.Instance;
import com.sap.security.core.server.vsi.api.Parameter;
import com.sap.security.core.server.vsi.api.VSIConstants;
import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.api.exception.VSIServiceMessage;
import com.sap.security.core.server.vsi.service.configuration.VSIAdapter;
import com.sap.security.core.server.vsi.service.configuration.VSIConfiguration;
import com.sap.security.core.server.vsi.service.configuration.VSIConfigurationProxy;
import com.sap.security.core.server.vsi.service.configuration.VSIDefaults;
import com.sap.security.core.server.vsi.service.configuration.VSIFieldDescriptor;
import com.sap.security.core.server.vsi.service.configuration.VSIGroup;
import com.sap.security.core.server.vsi.service.configuration.VSIParameter;
import com.sap.security.core.server.vsi.service.configuration.VSIProfile;
import com.sap.security.core.server.vsi.service.configuration.VSIProfileEntry;
import com.sap.security.core.server.vsi.service.configuration.VSIServer;
import com.sap.security.core.server.vsi.service.configuration.VSITrace;
import com.sap.security.core.server.vsi.service.jmx.impl.JMXAdapter;
import com.sap.security.core.server.vsi.service.jmx.impl.JMXGroup;
import com.sap.security.core.server.vsi.service.jmx.impl.JMXProfile;
import com.sap.security.core.server.vsi.service.jmx.impl.JMXServer;
import com.sap.security.core.server.vsi.service.jni.VirusScanInterface;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.management.openmbean.CompositeData;

/**
 * Internal interface to VSI Service. The methods of this class should be
 * synchronized to avoid concurrency problems.
 *
 */
public final class VSIServiceRuntimeInterfaceImpl implements
													  VSIServiceRuntimeInterface {

	/**
	 * Trace location for the entering, exiting and throwing calls, and the location handed to the
	 * log calls in this class.
	 */
	private static final Location LOCATION = Location.getLocation(VSIServiceRuntimeInterfaceImpl.class);

	/**
	 * Separator between configuration path segments. The four paths below are joined from it, and
	 * createProfile and createSubVSIConfiguration use it to append sub-paths.
	 */
	private static final String CONFIG_SEP = VSIConfiguration.getConfigurationSeperator();
	/**
	 * Target path for new adapter entries in createVSIConfiguration. Servers, groups and profiles
	 * have their own paths below, and setDefaultConfiguration and createProfile write profiles
	 * under VSI_PROFILE_PATH.
	 */
	private static final String VSI_ADAPTER_PATH = "vsi" + CONFIG_SEP + "provider" + CONFIG_SEP + "Virus_Scan_Adapter" + CONFIG_SEP + "Adapters";
	private static final String VSI_SERVER_PATH = "vsi" + CONFIG_SEP + "provider" + CONFIG_SEP + "Virus_Scan_Server";
	private static final String VSI_GROUP_PATH = "vsi" + CONFIG_SEP + "group";
	private static final String VSI_PROFILE_PATH = "vsi" + CONFIG_SEP + "profile";
	/**
	 * Name of the boolean sub-key that activateVSIConfiguration sets to TRUE and
	 * deactivateVSIConfiguration sets to FALSE.
	 */
	private static final String VSI_ACTIVATE_METHOD = "Active";

	/**
	 * Server keys carry this prefix. createVSIConfiguration adds it, getRFCDestinations keeps only
	 * destination names that start with it, and getVSIConfigByName uses it to route a key to the
	 * server list.
	 */
	private static final String DESTINATION_PREFIX = "VSCAN_";

	/**
	 * Static, so the context set by the most recent two-argument construction is seen by every
	 * instance. getRFCProperties and getRFCDestinations read it; while it is null, both catch the
	 * resulting NullPointerException and return empty results.
	 */
	private static ApplicationServiceContext _serviceContext = null;
	/**
	 * Destination type passed to the destination service, both when listing names and when
	 * fetching a single destination.
	 */
	private static final String DESTINATION_TYPE = "RFC";

	/**
	 * Configuration handler fetched by the two-argument constructor; it stays null when that fetch
	 * fails or when the one-argument constructor is used.
	 */
	private ConfigurationHandler _setconfigHandler = null;

	/**
	 * VSIConfiguration object that manages the VSIServiceConfiguration.
	 */
	private VSIConfiguration _vsiConfiguration = null;
	/**
	 * Monitor for reading and writing _vsiConfiguration in the configuration and JMX methods. It
	 * is a different monitor from the instance lock taken by the synchronized methods, so holding
	 * one does not wait for the other.
	 */
	private transient volatile Object _vsiConfigThrLock = new Object();



	/*Providers:*/
	protected transient volatile Hashtable m_VSProviders = new Hashtable();
	/*Groups:*/
	protected transient volatile Hashtable m_VSGroups = new Hashtable();
	/*Profiles:*/
	protected transient volatile Hashtable m_VSProfiles = new Hashtable();
	
														 /**
														  * Each static Class field below is filled on first
														  * use with the pattern field == null ? (field =
														  * loadClass(name)) : field and reused after that. A
														  * missing class surfaces as a NoClassDefFoundError
														  * from loadClass.
														  */
														 private static 	   Class parameterClass;
														 private static 	   Class stringClass;
														 private static
														 Class vsiTraceClass;
																																	   private static 	 Class jmxAdapterClass;
																																	   private static
																																		     Class jmxServerClass;
																																	   private static 	Class jmxDefaultsClass;
																																	   private static
																																		     Class jmxGroupClass;
																																	   private static
																																		     Class jmxProfileClass;
																																	   private static
																																		     Class jmxParameterClass;
																																	   private static
																																		     Class jmxProfileEntryClass;
																																	   private static
																																		     Class jmxTraceClass;
																																	   private static
																																		     Class vsiParameterArrayClass;
																								private static
																								Class compositeDataArrayClass;
																							  private static
																							  Class compositeDataClass;
																							  private static
																							  Class
																							  vsiProfileEntryArrayClass;

																							  private static
																							  Class ijmxAdapterClass;
																							  private static
																							  Class ijmxServerClass;
																							  private static
																							  Class ijmxGroupClass;
																							  private static
																							  Class ijmxProfileClass;
																							  private static
																							  Class ijmxDefaultsClass;
	
	
	
    /**
     * Constructor for VSIServiceRuntimeInterface object. Stores the
     * configuration and the service context and fetches a configuration
     * handler. Errors are logged, not thrown.
     * 
     * @param configuration
     * @param context
     * @exception RemoteException
     * @exception VSIServiceException
     */
	public VSIServiceRuntimeInterfaceImpl(VSIConfiguration configuration,
											  ApplicationServiceContext context) throws RemoteException,
	VSIServiceException {
	
		LOCATION.entering("VSIServiceRuntimeInterface() constructor");
		this._vsiConfiguration = configuration;
		try {
			LOCATION.entering("VSIServiceRuntimeInterface() constructor");
			_serviceContext = context;
			// Reaches the handler factory through the core context. A null context or a failing
			// factory raises an exception that the catch below only logs, so the object is still
			// built with _vsiConfiguration set.
			_setconfigHandler = _serviceContext.getCoreContext()
											   .getConfigurationHandlerFactory()
											   .getConfigurationHandler();
		} catch (Exception exc) {
			new VSIServiceException(VSIServiceMessage.ID0104_CONFIG_ACCESS_ERROR.create(getClass().getName(),
																						 "VSIServiceRuntimeInterface() constructor"),
									exc).logIDException(Severity.FATAL,
														VSILoggingCategories.VSI_CONFIGURATION,
														LOCATION,
														"VSIServiceRuntimeInterface() constructor");
		} finally {
			LOCATION.exiting();
		}
	}
	     /*Constructor used for Virus Scan Service */
	public VSIServiceRuntimeInterfaceImpl(VSIConfiguration configuration)
		   									throws RemoteException, VSIServiceException {
	
		// Leaves the static _serviceContext as it is, so RFC destination lookups depend on an
		// earlier two-argument construction; _setconfigHandler stays null.
		LOCATION.entering("VSIServiceRuntimeInterface() constructor");
		this._vsiConfiguration = configuration;
		try {
			LOCATION.entering("VSIServiceRuntimeInterface() constructor");
		} catch (Exception exc) {
			new VSIServiceException(VSIServiceMessage.ID0104_CONFIG_ACCESS_ERROR.create(getClass().getName(),
																						 "VSIServiceRuntimeInterface() constructor"),
									exc).logIDException(Severity.FATAL,
														VSILoggingCategories.VSI_CONFIGURATION,
														LOCATION,
														"VSIServiceRuntimeInterface() constructor");
		} finally {
			LOCATION.exiting();
		}
	}

	/**
	 * Does nothing when VirusScanInterface.isJniUsed is set. Otherwise it compares the configured
	 * profile keys with VSIDefaults.getDefaultProfils() and writes each default profile whose key
	 * is missing, copying only its key and description. Example: configured keys A and B with
	 * default keys B and C write only C.
	 */
	protected void setDefaultConfiguration() throws VSIServiceException {
		if (VirusScanInterface.isJniUsed) {
			return;
		}
		String profilepath;
		VSIProfile[] profiles;
		VSIProfile[] defaultprofile = null;
		profilepath = VSI_PROFILE_PATH;
		profiles = this._vsiConfiguration.getprofile();
		defaultprofile = VSIDefaults.getDefaultProfils();
		Vector existingprofilekeys = new Vector(profiles.length + defaultprofile.length);
		/*Fill existing Profiles first in a vector */
		for (int i = 0; i < profiles.length; i++) {
			existingprofilekeys.add(profiles[i].getKey());
		}
		//write missing default profiles
		for (int i = 0; i < defaultprofile.length; i++) {
			if (!existingprofilekeys.contains(defaultprofile[i].getKey())) {
				VSIProfile vsiProfil = new VSIProfile();
				vsiProfil.setKey(defaultprofile[i].getKey());
				vsiProfil.setDescription(defaultprofile[i].getDescription());
				// Each missing profile is written with overwrite and delete both false, then
				// stored and reloaded on its own under the configuration lock. A failure part-way
				// therefore leaves the defaults written before it persisted.
				synchronized (_vsiConfigThrLock) {
					_vsiConfiguration.writeConfiguration(vsiProfil,
														 profilepath,
														 false,
														 false);
					_vsiConfiguration.storeConfiguration();
					_vsiConfiguration.reload();
				}
			}
		}
	}

	/**
	 * Stops every adapter and then every server listed in the configuration, by key. A failure for
	 * one provider is logged as a warning and the loop goes on. Providers that sit in
	 * m_VSProviders but are no longer configured are not touched.
	 */
	protected void stopRuntime() throws RemoteException {
	
		//stop adapters and servers
		int intret = 0;
		VSIAdapter[] adapters = this._vsiConfiguration.getVirus_Scan_Adapter()
														  .getAdapters();
		for (int i = 0; i < adapters.length; i++) {
			try {
				this.stopAdapter(adapters[i].getKey());
			} catch (Exception exc) {
				Category.SYS_SERVER.logThrowableT(Severity.WARNING
												  , LOCATION,
												  "stopRuntime",
												  "Exception audit: Error stopping " + adapters[i].getKey()
												  + " : " + exc.getLocalizedMessage(),
												  exc);
			}
		}
		VSIServer[] servers = this._vsiConfiguration.getVirus_Scan_Server();
		for (int i = 0; i < servers.length; i++) {
			try {
				this.stopServer(servers[i].getKey());
			} catch (Exception exc) {
				Category.SYS_SERVER.logThrowableT(Severity.WARNING
												  , LOCATION,
												  "stopRuntime",
												  "Exception audit: Error stopping " + servers[i].getKey()
												  + " : " + exc.getLocalizedMessage(),
												  exc);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sap.security.core.server.vsi.service.VSIServiceRuntimeInterface
	 * #setActive(com.sap.security.core.server.vsi.
	 * service.configuration.VSIAdapter, boolean)
	 */
	public boolean setActive(VSIAdapter vsiAdapter, boolean active)
								  throws VSIServiceException {
	
		// true goes to startAdapter, which returns true at once when a live adapter already sits
		// under the key. false goes to stopAdapter, which also clears a cached start exception.
		if (active) {
			return startAdapter(vsiAdapter);
		} else {
			return stopAdapter(vsiAdapter.getKey());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sap.security.core.server.vsi.service.VSIServiceRuntimeInterface
	 * #setActive(com.sap.security.core.server.vsi.
	 * service.configuration.VSIServer, boolean)
	 */
	public boolean setActive(VSIServer vsiServer, boolean active)
								  throws VSIServiceException {
		// Same split as the adapter variant: startServer skips a server already running under the
		// key, and stopServer closes it or drops a non-server entry.
		if (active) {
			return startServer(vsiServer);
		} else {
			return stopServer(vsiServer.getKey());
		}
	}

	public boolean setActive(VSIProfile vsiProfile, boolean active)
								  throws VSIServiceException {
		// The runtime profile must have been added with addProfile under the same key; otherwise
		// the lookup yields null and the next line throws NullPointerException.
		VirusScanProfile vprofile = (VirusScanProfile) this.m_VSProfiles.get(vsiProfile.getKey());
		return vprofile.setActive(active);
	}

	public synchronized boolean checkConsistency(VSIProfile vsiProfile)
												  throws VSIServiceException {
	
		// Checks the configured parameters of vsiProfile against the runtime profile with the same
		// key; an unknown key fails the same way as in setActive above.
		VirusScanProfile vprofile = (VirusScanProfile) this.m_VSProfiles.get(vsiProfile.getKey());
		return vprofile.checkConsistency(vsiProfile.getParameters());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sap.security.core.server.vsi.service.VSIServiceRuntimeInterface
	 * #addGroup(com.sap.security.core.server.vsi.
	 * service.configuration.VSIGroup)
	 */
	public synchronized boolean addGroup(VSIGroup vsiGroup)
		  								  throws VSIServiceException {
		// Replaces any group already stored under the key. The new group is handed the
		// m_VSProviders table itself, not a list of providers. Returns true in every case.
		this.m_VSGroups.put(vsiGroup.getKey(),
							new VirusScanGroup(vsiGroup.getKey(),
											   this.m_VSProviders));
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sap.security.core.server.vsi.service.VSIServiceRuntimeInterface
	 * #add2Group
	 * (java.lang.String, java.lang.Object)
	 */
	public synchronized void add2Group(String groupName, Object provider)
										throws VSIServiceException {
		// Only a group created earlier by addGroup can take providers; an unknown name raises
		// ID0313 with the group name.
		VirusScanGroup vsg = (VirusScanGroup) this.m_VSGroups.get(groupName);
		if (vsg != null) {
			vsg.addProvider(provider);
		} else {
			throw new VSIServiceException(VSIServiceMessage.ID0313_GROUP_NOT_AVAILABLE.create(groupName),
										  null);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sap.security.core.server.vsi.service.VSIServiceRuntimeInterface
	 * #addProfile(com.sap.security.core.
	 * server.vsi.service.configuration.VSIProfile)
	 */
	public synchronized boolean addProfile(VSIProfile vsiProfile)
											throws VSIServiceException {
		String key = vsiProfile.getKey();
		// Replaces any profile under the same key. The new profile is handed its linkage plus the
		// m_VSGroups and m_VSProfiles tables; the latter holds the profile itself once put
		// returns.
		this.m_VSProfiles.put(key, new VirusScanProfile(key,
														vsiProfile.getProfileLinkage(),
														this.m_VSGroups,
														this.m_VSProfiles));
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sap.security.core.server.vsi.service.VSIServiceRuntimeInterface
	 * #addProfileEntries
	 * (java.lang.String,
	 * com.sap.security.core.server.vsi.service.configuration
	 * .VSIProfileEntry [], java.lang.String)
	 */
	public synchronized boolean addProfileEntries(String profileName,
										VSIProfileEntry[] entries, String reference)
		  								  throws VSIServiceException {
	
		// reference selects the mode. null adds every entry as a profile step with its key parsed
		// as an int, so a non-numeric key throws NumberFormatException part-way. A non-null
		// reference ignores the entries: an empty string links the profile to the default profile
		// named in the configuration defaults, and any other value links to that name. An unknown
		// profileName gives a null vsp and a NullPointerException.
		VirusScanProfile vsp = (VirusScanProfile) this.m_VSProfiles.get(profileName);
		if (null == reference) {
			for (int i = 0; i < entries.length; i++) {
				vsp.addProfileStep(Integer.parseInt(entries[i].getKey()),
								   entries[i].getProfileEntryType(),
								   entries[i].getProfileEntryValue());
			}
			return true;
		} else {
			if (reference.equals("")) {
				vsp.setProfileReference(this._vsiConfiguration.getdefaults()
															  .getprofile());
			} else {
				vsp.setProfileReference(reference);
			}
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sap.security.core.server.vsi.service.VSIServiceRuntimeInterface
	 * #resetTables()
	 */
	public void resetTables() {
	
		// Clears groups and profiles only; m_VSProviders keeps running adapters, servers and
		// cached start exceptions. Not synchronized, unlike the methods that fill these tables.
		this.m_VSGroups.clear();
		this.m_VSProfiles.clear();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sap.security.core.server.vsi.service.VSIServiceRuntimeInterface
	 * #setParameter
	 * (java.lang.Object,
	 * com.sap.security.core.server.vsi.service.configuration
	 * .VSIParameter [])
	 */
	public synchronized boolean setParameter(Object vsiObject,
										   VSIParameter[] vsiParameters)
										 throws VSIServiceException {
		boolean flagOverallSuccess = false;
		// Resolves the runtime object. An adapter or server key that holds a cached exception
		// resolves to null, and then no parameter is set. Parameter failures from setParameters
		// propagate to the caller.
		Object vsiprovider = getObjectByVSIType(vsiObject);
		if (vsiprovider != null) {
			setParameters(vsiprovider, vsiParameters, true);
		}
		return flagOverallSuccess;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sap.security.core.server.vsi.service.VSIServiceRuntimeInterface
	 * #setReInitTime
	 * (java.lang.Object, int)
	 */
	public synchronized void setReInitTime(Object vsiObject,
										   int reInitTime)
												 throws VSIServiceException {
		int rc = 0;
		// Only adapters and servers take a re-init time; a group, a profile or an unresolved key
		// is passed over without error.
		Object vsiprovider = getObjectByVSIType(vsiObject);
		if (vsiprovider != null) {
			if (vsiprovider instanceof VirusScanAdapter) {
				((VirusScanAdapter) vsiprovider).setReInitTime(reInitTime);
			} else if (vsiprovider instanceof VirusScanServer) {
				((VirusScanServer) vsiprovider).setReInitTime(reInitTime);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sap.security.core.server.vsi.service.VSIServiceRuntimeInterface
	 * #setTrace
	 * (java.lang.Object,
	 * com.sap.security.core.server.vsi.service.configuration
	 * .VSITrace)
	 */
	public synchronized boolean setTrace(Object vsiObject, VSITrace vsiTrace)
												  throws VSIServiceException {
		int rc = 0;
		// rc starts at 0, so an unresolved object yields true and a resolved group or profile
		// yields false. For an adapter or server, the result is true only when its setTraceLevel
		// returns 0.
		Object vsiprovider = getObjectByVSIType(vsiObject);
		if (vsiprovider != null) {
			if (vsiprovider instanceof VirusScanAdapter) {
				rc = ((VirusScanAdapter) vsiprovider).setTraceLevel(vsiTrace.getTraceLevel());
			} else if (vsiprovider instanceof VirusScanServer) {
				rc = ((VirusScanServer) vsiprovider).setTraceLevel(vsiTrace.getTraceLevel());
			} else {
				return false;
			}
		}
		return rc == 0;
	}

	/**
	 * Applies the parameters configured for groupName to the provider named standardVirusChecking.
	 * It acts only when the group exists at runtime and the provider is a live adapter or server;
	 * a cached exception or a missing entry leaves everything unchanged. A VSIServiceException
	 * from setParameters is caught and dropped, so invalid values show up only through the
	 * setValid(false) marks and the log.
	 */
	public synchronized void checkGroupParameters(String groupName,
						   String standardVirusChecking) {
		//get Group
		VirusScanGroup vsg = (VirusScanGroup) this.m_VSGroups.get(groupName);
		Object provider = this.m_VSProviders.get(standardVirusChecking);
		if ((provider instanceof VirusScanAdapter)
			|| (provider instanceof VirusScanServer)) {
			if ((vsg != null) && (provider != null)) {
				// The runtime group serves only as a presence check; the parameters come from the
				// configured group with the same key.
				VSIGroup[] vsiGroups = _vsiConfiguration.getgroup();
				for (int i = 0; i < vsiGroups.length; i++) {
					if (vsiGroups[i].getKey().equals(groupName)) {
						try {
							setParameters(provider,
										  vsiGroups[i].getParameters(),
										  true);
						} catch (VSIServiceException ex) {
						}
					}
				}
			}
		}
	}

	/*
	 * Helpers
	 */
	private Object getObjectByVSIType(Object vsiObject) {
	
		Object vsiprovider = null;
		// Adapter and server configuration objects map to m_VSProviders, groups to m_VSGroups and
		// profiles to m_VSProfiles, all by key. For providers only a live VirusScanAdapter or
		// VirusScanServer is returned, so a cached start exception comes back as null. Any other
		// type returns null.
		if ((vsiObject instanceof VSIAdapter)
			|| (vsiObject instanceof VSIServer)) {
			vsiprovider = this.m_VSProviders.get(((VSIConfigurationProxy) vsiObject).getKey());
			if ((vsiprovider instanceof VirusScanAdapter)
				|| (vsiprovider instanceof VirusScanServer)) {
				return vsiprovider;
			}
			// cached errors are no providers
			return null;
		} else if (vsiObject instanceof VSIServer) {
			vsiprovider = this.m_VSProviders.get(((VSIConfigurationProxy) vsiObject).getKey());
		} else if (vsiObject instanceof VSIGroup) {
			vsiprovider = this.m_VSGroups.get(((VSIConfigurationProxy) vsiObject).getKey());
		} else if (vsiObject instanceof VSIProfile) {
			vsiprovider = this.m_VSProfiles.get(((VSIConfigurationProxy) vsiObject).getKey());
		}
		return vsiprovider;
	}

	/*
	 * Private methods
	 */
	private synchronized boolean startAdapter(VSIAdapter vsiAdapter)
											   throws VSIServiceException {
	
		// Starts one adapter and records it in m_VSProviders under its configuration key. A live
		// adapter already under the key is kept and true is returned; a cached exception under the
		// key does not count, so a new attempt is made.
		VirusScanAdapter vsAdapter = null;
		Instance vsInstance = null;
		long tracelevel;
		if (vsiAdapter == null) {
			throw new IllegalArgumentException("no adapter provided");
		} else if (this.m_VSProviders.containsKey(vsiAdapter.getKey())
					&& this.m_VSProviders.get(vsiAdapter.getKey()) instanceof VirusScanAdapter) {
			return true;
		}
		try {
			// The trace level comes from the shared adapter settings, not from vsiAdapter, and a
			// positive value is set through the static VsiSetTrace before the adapter is loaded.
			tracelevel = this._vsiConfiguration.getprovider()
											   .getVirus_Scan_Adapter()
											   .getTraceSetting()
											   .getTraceLevel();
			if (tracelevel > 0) {
				VirusScanAdapter.VsiSetTrace(null, tracelevel);
			}
			//fill member with adapter object
			vsAdapter = new VirusScanAdapter(vsiAdapter.getAdapterPath(),
											 vsiAdapter.getKey());
			// On a load error the exception is logged at FATAL and the adapter is terminated
			// before throwing. The catch further down then caches that exception under the key; if
			// terminating fails, the termination exception is thrown and cached instead.
			if (vsAdapter.getLastErrorRC() != 0) {
				VSIServiceException vsiException = new VSIServiceException(VSIServiceMessage.getMessage(vsAdapter.getLastErrorRC()),
																		   vsAdapter.getLastErrorRC(),
																		   /*
																			* do not
																			* set
																			* nested
																			* exception
																	 */
																		   null);
				vsiException.logIDException(Severity.FATAL,
											VSILoggingCategories.VSI_PROVIDER,
											LOCATION,
											"startAdapter");
				try {
					if (vsAdapter != null) {
						vsAdapter.terminateAdapter();
					}
				} catch (VSIServiceException vsiex) {
					VSIServiceMessage.getMessage(VSIConstants.VSI_E_END_FAILED).log(Severity.FATAL,
														 VSILoggingCategories.VSI_PROVIDER,
														 LOCATION,
														 "startAdapter");
					throw vsiex;
				}
				throw vsiException;
			}
			// no failure. set the properties.
			vsAdapter.setReInitTime(vsiAdapter.getReInitTime());
			try {
				setParameters(vsAdapter, vsiAdapter.getParameters(), true);
			} catch (VSIServiceException paramex) {
				vsAdapter.terminateAdapter();
				throw paramex;
			}
			// check the pool
			int rc = 0;
			// Loads the instance pool sized by getPoolMaxInstances. A nonzero rc ends the adapter
			// with endAdapter and throws, using the adapter's last error text when there is one
			// (also attached as a nested exception) and otherwise the message for rc.
			if (0 != (rc = vsAdapter.loadPool(vsiAdapter.getPoolMaxInstances(),
											  false))) {
				String loadpoolEx = vsAdapter.getLastError();
				try {
					if (vsAdapter != null) {
						vsAdapter.endAdapter();
					}
				} catch (VSIServiceException vsiex) {
					VSIServiceMessage.getMessage(VSIConstants.VSI_E_END_FAILED).log(Severity.FATAL,
														 VSILoggingCategories.VSI_PROVIDER,
														 LOCATION,
														 "startAdapter");
					throw vsiex;
				}
				// nested exception?
				if (loadpoolEx != null && loadpoolEx.length() > 0) {
					throw new VSIServiceException(VSIServiceMessage.ID0457_VSI_LOAD_POOL_FAILED.create(loadpoolEx),
												  rc,
												  new Exception(loadpoolEx));
				} else {
					throw new VSIServiceException(VSIServiceMessage.getMessage(rc),
												  rc,
												  null);
				}
			} else {
				//get instance to see if things still work.
				Instance instance = vsAdapter.getInstance();
				if ((vsAdapter.getLastErrorRC() != 0)
					|| (instance.getLastErrorRC() != 0)) {
					vsAdapter.returnInstance(instance);
					return false;
				} else {
					// Only here does a live adapter enter the table; getObjectByVSIType and
					// stopAdapter find it under the configuration key.
					this.m_VSProviders.put(vsiAdapter.getKey(),
										   vsAdapter);
					//return instance in pool
					vsAdapter.returnInstance(instance);
					return true;
				}
			}
		} catch (VSIServiceException vsiex) {
			// store exception as provider in table
			this.m_VSProviders.put(vsiAdapter.getKey(), vsiex);
			// Rethrows after caching: the put above stores the VSIServiceException itself as the
			// table entry, including one raised while terminating or ending the adapter.
			// getObjectByVSIType treats such an entry as no provider, and stopAdapter removes it.
			throw vsiex;
		} catch (Exception ex) {
			// Other exceptions, such as runtime exceptions from the adapter object, are replaced
			// by a VSI_E_LOAD_FAILED exception without a nested cause. Unlike the branch above,
			// nothing is cached under the key.
			VSIServiceException vsiException = new VSIServiceException(VSIServiceMessage.getMessage(VSIConstants.VSI_E_LOAD_FAILED),
																		VSIConstants.VSI_E_LOAD_FAILED,
																		/*
																			 * do
																			 * not
																			 * set
																			 * nested
																			 * exception
																											  */
																		null);
			vsiException.logIDException(Severity.FATAL,
										VSILoggingCategories.VSI_PROVIDER,
										LOCATION,
										"startAdapter");
			try {
				if (vsAdapter != null) {
					vsAdapter.terminateAdapter();
				}
			} catch (VSIServiceException vsiex) {
				VSIServiceMessage.getMessage(VSIConstants.VSI_E_END_FAILED).log(Severity.FATAL,
													 VSILoggingCategories.VSI_PROVIDER,
													 LOCATION,
													 "startAdapter");
				throw vsiex;
			}
			throw vsiException;
		}
	}

	/**
	 * Stopping is idempotent. A null key is rejected, a missing key returns true, and an entry
	 * that is not a VirusScanAdapter, such as a cached start exception, is removed without any
	 * call on it.
	 */
	private synchronized boolean stopAdapter(String adapterKey)
											  throws VSIServiceException {
	
		VirusScanAdapter vsAdapter = null;
		Object rmHandle = null;
		int rc = 0;
		if (adapterKey == null) {
			throw new IllegalArgumentException("no adapter provided");
		} else if (this.m_VSProviders.containsKey(adapterKey)) {
			rmHandle = this.m_VSProviders.get(adapterKey);
			if (!(rmHandle instanceof VirusScanAdapter)) {
				/*
			 	* remove cached error messages etc. silently and exit.
			 	*/
				this.m_VSProviders.remove(adapterKey);
				return true;
			}
			vsAdapter = (VirusScanAdapter) rmHandle;
			// The entry is removed only when terminateAdapter returns 0. Otherwise it stays in the
			// table and the rc is thrown, so the stop can be retried.
			if (0 == (rc = vsAdapter.terminateAdapter())) {
				this.m_VSProviders.remove(adapterKey);
				return true;
			} else {
				throw new VSIServiceException(VSIServiceMessage.getMessage(rc),
											  rc,
											  null);
			}
		} else {
			return true;
		}
	}

	/**
	 * Calls setParameter(Parameter) by reflection on the provider's runtime class, so one loop
	 * serves adapters and servers, which share no declared type here. Each VSIParameter becomes a
	 * new Parameter built from its key, type and value.
	 */
	private void setParameters(Object provider,
							  									  VSIParameter[] vsiParameters,
								  boolean failFast)
								  								  throws VSIServiceException {
	
		VSIServiceException vsiex = null;
		for (int i = 0; i < vsiParameters.length; i++) {
			try {
				// call setParameter of the adapter or server by reflection
				provider.getClass()
						.getMethod("setParameter",
								   new Class[] { parameterClass == null ? (parameterClass = loadClass("com.sap.security.core.server.vsi.api.Parameter")) : parameterClass })
						.invoke(provider,
								new Object[] { new Parameter(vsiParameters[i].getKey(),
															 vsiParameters[i].getType(),
															 vsiParameters[i].getValue()) });
			} catch (Exception ex) {
				// Only a VSIServiceException thrown by the provider's setParameter counts: the
				// parameter is marked invalid, and the exception is logged at FATAL and kept. Any
				// other exception, including NoSuchMethodException or a runtime exception from the
				// target, is dropped and the loop moves on.
				if (ex instanceof InvocationTargetException) {
					if (((InvocationTargetException) ex).getTargetException() instanceof VSIServiceException) {
						vsiex = (VSIServiceException) ((InvocationTargetException) ex).getTargetException();
						vsiParameters[i].setValid(false);
						vsiex.logIDException(Severity.FATAL,
											 VSILoggingCategories.VSI_PARAMETER,
											 LOCATION,
											 "setParameters()");
						// With failFast false the first failure is thrown at once. With true,
						// which every call in this class passes, the loop continues and the last
						// failure is thrown after it. Example: for parameters P1, P2 and P3 where
						// P2 and P3 fail, both are marked invalid and the exception of P3 is
						// thrown.
						if (!failFast) {
							throw vsiex;
						}
					}
				}
			}
		}
		// throw last vsiex
		if (vsiex != null) {
			throw vsiex;
		}
	}

	/**
	 * Connects one server and stores it in m_VSProviders; a VirusScanServer already under the
	 * configuration key makes this return true without reconnecting. Unlike startAdapter, failed
	 * starts are not cached.
	 */
	private synchronized boolean startServer(VSIServer vsiServer)
		  throws VSIServiceException {
	
		VirusScanServer vsServer = null;
		ServerInstance instance = null;
		if (vsiServer == null) {
			throw new IllegalArgumentException("no server provided");
		}
		// already in table ?
		if (this.m_VSProviders.containsKey(vsiServer.getKey())
			&& this.m_VSProviders.get(vsiServer.getKey()) instanceof VirusScanServer) {
			//server already in table
			return true;
		} else {
			try {
				String destination = vsiServer.getRfcDestination();
				// A non-empty RFC destination takes its connection data from the destination
				// service. Otherwise the configured connection count, wait time, gateway host and
				// gateway service are used.
				if (null != destination && destination.length() > 0) {
					vsServer = new VirusScanServer(vsiServer.getKey(), vsiServer.getMylocale(),
										getRFCProperties(destination));
				} else {
					vsServer = new VirusScanServer(vsiServer.getKey(),
											   vsiServer.getMaxConnections(),
											   vsiServer.getMaxWaitTime(),
											   vsiServer.getMylocale(),
											   vsiServer.getGatewayHost(),
											   vsiServer.getGatewayService());
				}
				// Taking an instance right away checks the connection; the finally block hands it
				// back whatever happens.
				instance = (ServerInstance) vsServer.getInstance();
				vsServer.setTraceLevel(vsiServer.getTraceSetting()
													   .getTraceLevel());
				vsServer.setReInitTime(vsiServer.getReInitTime());
				setParameters(vsServer,
							  vsiServer.getParameters(),
							  true);
				String name = vsServer.getName();
				// Stored under the name the server object reports, while the check above and
				// stopServer use vsiServer.getKey(). Both must be the same string for the entry to
				// be found later.
				this.m_VSProviders.put(name,
									   vsServer);
				return true;
			} catch (VSIServiceException vsiex) {
				// close the server and pass the exception on
				if (vsServer != null) {
					// A server that was already created is closed before the exception goes on.
					vsServer.closeServer();
				}
				throw vsiex;
			} catch (Exception ex) {
				if (vsServer != null) {
					vsServer.closeServer();
				}
				// A JCo exception is reported with its key and its text.
				if (ex instanceof JCO.Exception) {
					VSIServiceException vsiException = new VSIServiceException(VSIServiceMessage.ID0305_VSI_JRFC_ERROR.create(((JCO.Exception) ex).getKey(),
																									   ex.toString()),
																			   null);
					vsiException.logIDException(Severity.FATAL,
												VSILoggingCategories.VSI_PROVIDER,
												LOCATION,
												"startServer()");
					/*
					 * Delete the client pool in case of an error, so
					 * that a later start can create a new one.
					 */
					if (null != JCO.getClientPoolManager().getPool(vsiServer.getKey())) {
						JCO.getClientPoolManager()
						   .removePool(vsiServer.getKey());
					}
					throw vsiException;
				}
				// Any other failure is reported as a connect error for the key, without the
				// original cause.
				VSIServiceException vsiException = new VSIServiceException(VSIServiceMessage.ID0300_VSI_SERVER_CONNECT.create(vsiServer.getKey()),
																		   null);
				vsiException.logIDException(Severity.FATAL,
											VSILoggingCategories.VSI_PROVIDER,
											LOCATION,
											"startServer()");
				throw vsiException;
			} finally {
				// release the instance in any case
				if (instance != null) {
					instance.releaseInstance();
				}
			}
		}
	}

    /**
     * Reaches the destination service and its RFC destination class by name through reflection.
     * The service is looked up in the object registry under the value of its static JNDI_KEY
     * field. The named destination of type RFC then supplies its destination properties, with its
     * JCo properties laid over them by putAll, so JCo values win on shared keys.
     */
    private Properties getRFCProperties(String rfcDestination)
        throws VSIServiceException {
        try {
            Class rfcDestClazz = Class.forName("com.sap.security.core.server.destinations.api.RFCDestination");
            Class destServiceClazz = Class.forName("com.sap.security.core.server.destinations.api.DestinationService");
            Method getDestinationMethod =
                destServiceClazz.getMethod("getDestination", new Class[]{
                                           stringClass == null ? (stringClass =
                                                                  loadClass("java.lang.String")) : stringClass,
                                           stringClass == null ? (stringClass =
                                                                  loadClass("java.lang.String")) : stringClass});
            Method getConnectionProperties =
                rfcDestClazz.getMethod("getDestinationProperties", new Class[] {  });
            Method getJCoConnectionProperties =
                rfcDestClazz.getMethod("getJCoProperties", new Class[] {  });
            Field jndiKeyField = null;
            jndiKeyField = destServiceClazz.getField("JNDI_KEY");
            Object destinationService = null;
            destinationService =
                    _serviceContext.getContainerContext().getObjectRegistry().getServiceInterface((String)jndiKeyField.get(destServiceClazz));
            Object destinationObject = null;
            if (null != destinationService) {
                destinationObject =
                        getDestinationMethod.invoke(destinationService, new Object[] {
                                                    DESTINATION_TYPE, rfcDestination});
                Properties jrfcProperties = null;
                jrfcProperties =
                        (Properties)getConnectionProperties.invoke(destinationObject, new Object[] {  });
                jrfcProperties.putAll((Properties)getJCoConnectionProperties.invoke(destinationObject,
                                                                                    new Object[] {  }));
                return jrfcProperties;
            }
            // No registered destination service yields empty properties.
            return new Properties();
        } catch (InvocationTargetException itex) {
            // An exception thrown inside getDestination or the property getters is passed on
            // wrapped in a VSIServiceException.
            throw new VSIServiceException(itex.getTargetException());
        } catch (Exception ex) {
            // Any other failure, such as a missing class, a null service context or a null
            // destination object, ends in empty properties, which the server constructor then
            // receives.
            return new Properties();
        }
    }

	/**
	 * Closes a server and drops its entry. A null key is rejected, a missing key returns true, and
	 * a non-server entry is removed untouched. The result of closeServer is not checked: once it
	 * returns, the entry is removed and true is returned.
	 */
	private synchronized boolean stopServer(String serverKey)
		  								  throws VSIServiceException {
	
		Object rmHandle = null;
		VirusScanServer vsServer = null;
		if (serverKey == null) {
			throw new IllegalArgumentException("no server provided");
		} else if (this.m_VSProviders.containsKey(serverKey)) {
			rmHandle = this.m_VSProviders.get(serverKey);
			/* remove cached error messages etc. silently and exit.

			*/
			if (!(rmHandle instanceof VirusScanServer)) {
				this.m_VSProviders.remove(serverKey);
				return true;
			}
			vsServer = (VirusScanServer) rmHandle;
			vsServer.closeServer();
			this.m_VSProviders.remove(serverKey);
			return true;
		} else {
			return true;
		}
	}

	/**
	 * The listener is ignored.
	 */
	public void registerManagementListener(ManagementListener managementlistener) {
		// no listeners are registered
	}

	/**
	 * Returns the configured profiles, read under the configuration lock, or an empty array when
	 * there is no configuration or no profile array. Any exception is traced with
	 * LOCATION.throwing and wrapped as ID0104; LOCATION.exiting runs only on success.
	 */
	public VSIProfile[] getVSIProfileConfiguration()
													 throws RemoteException,
		  		  				 VSIServiceException {
		LOCATION.entering("getVSIProfileConfiguration()");
		VSIProfile[] vsiProfiles = null;
		try {
			synchronized (_vsiConfigThrLock) {
				// get current VSI configuration
				if ((_vsiConfiguration == null)
					|| ((vsiProfiles = this._vsiConfiguration.getprofile()) == null)) {
					vsiProfiles = new VSIProfile[0];
				}
			}
			LOCATION.exiting();
			return vsiProfiles;
		} catch (Exception exc) {
			LOCATION.throwing("getVSIProfileConfiguration()",
							  exc);
			throw new VSIServiceException(VSIServiceMessage.ID0104_CONFIG_ACCESS_ERROR.create(LOCATION.getClass(),
																							   "getVSIProfileConfiguration()"),
										  exc);
		}
	}

	/**
	 * Same pattern as getVSIProfileConfiguration, for the configured groups.
	 */
	public VSIGroup[] getVSIGroupConfiguration() throws RemoteException,
		  		  				 VSIServiceException {
		LOCATION.entering("getVSIProfileConfiguration()");
		VSIGroup[] vsiGroups = null;
		try {
			synchronized (_vsiConfigThrLock) {
				// get current VSI configuration
				if (this._vsiConfiguration == null
					|| ((vsiGroups = this._vsiConfiguration.getgroup()) == null)) {
					vsiGroups = new VSIGroup[0];
				}
			}
			LOCATION.exiting();
			return vsiGroups;
		} catch (Exception exc) {
			LOCATION.throwing("getVSIProfileConfiguration()",
							  exc);
			throw new VSIServiceException(VSIServiceMessage.ID0104_CONFIG_ACCESS_ERROR.create(LOCATION.getClass(),
																							   "getVSIProfileConfiguration()"),
										  exc);
		}
	}

	/**
	 * Same pattern for servers, reached through getprovider().getVirus_Scan_Server().
	 */
	public VSIServer[] getVSIServerConfiguration() throws RemoteException,
		  		  				 VSIServiceException {
		LOCATION.entering("getVSIProfileConfiguration()");
		VSIServer[] vsiServers = null;
		try {
			synchronized (_vsiConfigThrLock) {
				// get current VSI configuration
				if (_vsiConfiguration == null
					|| ((vsiServers = this._vsiConfiguration.getprovider()
															.getVirus_Scan_Server()) == null)) {
					vsiServers = new VSIServer[0];
				}
			}
			LOCATION.exiting();
			return vsiServers;
		} catch (Exception exc) {
			LOCATION.throwing("getVSIProfileConfiguration()",
							  exc);
			throw new VSIServiceException(VSIServiceMessage.ID0104_CONFIG_ACCESS_ERROR.create(LOCATION.getClass(),
																							   "getVSIProfileConfiguration()"),
										  exc);
		}
	}

	/**
	 * Same pattern for adapters. A null provider or adapter section throws inside the try and is
	 * wrapped as ID0104 rather than turned into an empty array.
	 */
	public VSIAdapter[] getVSIAdapterConfiguration() throws RemoteException,
		  		  				 VSIServiceException {
		LOCATION.entering("getVSIProfileConfiguration()");
		VSIAdapter[] vsiAdapters = null;
		try {
			synchronized (_vsiConfigThrLock) {
				// get current VSI configuration
				if (_vsiConfiguration == null
					|| ((vsiAdapters = _vsiConfiguration.getprovider()
														.getVirus_Scan_Adapter()
														.getAdapters()) == null)) {
					vsiAdapters = new VSIAdapter[0];
				}
			}
			LOCATION.exiting();
			return vsiAdapters;
		} catch (Exception exc) {
			LOCATION.throwing("getVSIProfileConfiguration()",
							  exc);
			throw new VSIServiceException(VSIServiceMessage.ID0104_CONFIG_ACCESS_ERROR.create(LOCATION.getClass(),
																							   "getVSIProfileConfiguration()"),
										  exc);
		}
	}

	/**
	 * Same pattern for the defaults, returning a new empty VSIDefaults when none are configured.
	 */
	public VSIDefaults getVSIDefaultConfiguration() throws RemoteException,
		  		  				 VSIServiceException {
		LOCATION.entering("getVSIDefaultConfiguration()");
		VSIDefaults vsiDefaults = null;
		try {
			synchronized (_vsiConfigThrLock) {
				// get current VSI configuration
				if (_vsiConfiguration == null
					|| ((vsiDefaults = this._vsiConfiguration.getdefaults()) == null)) {
					vsiDefaults = new VSIDefaults(); // empty
					// Defaults
				}
			}
			LOCATION.exiting();
			return vsiDefaults;
		} catch (Exception exc) {
			LOCATION.throwing("getVSIDefaultConfiguration()",
							  exc);
			throw new VSIServiceException(VSIServiceMessage.ID0104_CONFIG_ACCESS_ERROR.create(LOCATION.getClass(),
																							   "getVSIDefaultConfiguration()"),
										  exc);
		}
	}

	/**
	 * Persists the activation flag only; nothing is started here. Adapters, servers and profiles
	 * get their Active sub-key set to TRUE at their own path and key, groups pass without change,
	 * any other type raises ID0105, and null raises ID0113.
	 */
	public void activateVSIConfiguration(Object vsiObject) throws RemoteException,
		  		  				 VSIServiceException {
	
		if (vsiObject == null) {
			throw new VSIServiceException(VSIServiceMessage.ID0113_BAD_METHOD_INPUT.create("\"NULL\"",
																							"activateVSIConfiguration()"),
										  new NullPointerException("Null object provided"));
		}
		if ((vsiObject instanceof VSIAdapter)
			|| (vsiObject instanceof VSIServer)
			|| (vsiObject instanceof VSIProfile)) {
			synchronized (_vsiConfigThrLock) {
				String vsiKey = ((VSIConfigurationProxy) vsiObject).getKey();
				String vsiPath = ((VSIConfigurationProxy) vsiObject).getPath();
				try {
					this._vsiConfiguration.setSubKeyEntry(vsiPath,
														  vsiKey,
														  VSI_ACTIVATE_METHOD,
														  Boolean.TRUE);
					this._vsiConfiguration.storeConfiguration();
				} finally {
					// Reload sits in finally, so the in-memory configuration is re-read even when
					// setting or storing fails.
					this._vsiConfiguration.reload();
				}
			}
		} else if (!(vsiObject instanceof VSIGroup)) {
			// groups are accepted without change
			throw new VSIServiceException(VSIServiceMessage.ID0105_CONFIG_OBJECT_ERROR.create(vsiObject,
																							   "activateVSIConfiguration()"),
										  new NullPointerException("wrong object provided"));
		}
	}

	/**
	 * Mirror of activateVSIConfiguration that sets the Active sub-key to FALSE; it stops no
	 * provider itself.
	 */
	public void deactivateVSIConfiguration(Object vsiObject) throws RemoteException,
		  		  				 VSIServiceException {
	
		if (vsiObject == null) {
			throw new VSIServiceException(VSIServiceMessage.ID0113_BAD_METHOD_INPUT.create("\"NULL\"",
																							"deactivateVSIConfiguration()"),
										  new NullPointerException("Null object provided"));
		}
		if ((vsiObject instanceof VSIAdapter)
			|| (vsiObject instanceof VSIServer)
			|| (vsiObject instanceof VSIProfile)) {
			synchronized (_vsiConfigThrLock) {
				String vsiKey = ((VSIConfigurationProxy) vsiObject).getKey();
				String vsiPath = ((VSIConfigurationProxy) vsiObject).getPath();
				try {
					this._vsiConfiguration.setSubKeyEntry(vsiPath,
														  vsiKey,
														  VSI_ACTIVATE_METHOD,
														  Boolean.FALSE);
					this._vsiConfiguration.storeConfiguration();
				} finally {
					this._vsiConfiguration.reload();
				}
			}
		} else if (!(vsiObject instanceof VSIGroup)) {
			// groups are accepted without change
			throw new VSIServiceException(VSIServiceMessage.ID0105_CONFIG_OBJECT_ERROR.create(vsiObject,
																							   "deactivateVSIConfiguration()"),
										  new NullPointerException("wrong object provided"));
		}
	}

	/**
	 * Accepts the four top-level types plus defaults, trace, parameter and profile entry objects
	 * and the two array types; anything else raises ID0105 naming the class. The write passes a
	 * null path with overwrite true and delete false, so no target path is given from here.
	 */
	public void modifyVSIConfiguration(Object vsiObject) throws RemoteException,
		  		  				 VSIServiceException {
	
		if (vsiObject == null) {
			throw new VSIServiceException(VSIServiceMessage.ID0113_BAD_METHOD_INPUT.create("\"NULL\"",
																							"modifyVSIConfiguration()"),
										  new NullPointerException("Null object provided"));
		}
		if (!(vsiObject instanceof VSIAdapter)
			&& !(vsiObject instanceof VSIServer)
			&& !(vsiObject instanceof VSIGroup)
			&& !(vsiObject instanceof VSIProfile)
			&& !(vsiObject instanceof VSIDefaults)
			&& !(vsiObject instanceof VSITrace)
			&& !(vsiObject instanceof VSIParameter)
			&& !(vsiObject instanceof VSIProfileEntry)
			&& !(vsiObject instanceof VSIProfileEntry[])
			&& !(vsiObject instanceof VSIParameter[])) {
			throw new VSIServiceException(VSIServiceMessage.ID0105_CONFIG_OBJECT_ERROR.create(vsiObject.getClass()
																																										   .getName(),
																							   "modifyVSIConfiguration()"),
										  new NullPointerException("wrong object provided"));
		} else {
			synchronized (_vsiConfigThrLock) {
				boolean deleteFlag = false;
				this._vsiConfiguration.writeConfiguration(vsiObject,
														  null,
														  true,
														  deleteFlag);
				// Unlike in the activation methods, reload runs only when the write and the store
				// succeed.
				this._vsiConfiguration.storeConfiguration();
				this._vsiConfiguration.reload();
			}
		}
	}

	/**
	 * Same as modifyVSIConfiguration, but with the delete flag true. VSITrace is not in the
	 * accepted list here, so deleting a trace raises ID0105.
	 */
	public void deleteVSIConfiguration(Object vsiObject) throws RemoteException,
		  		  				 VSIServiceException {
	
		if (vsiObject == null) {
			throw new VSIServiceException(VSIServiceMessage.ID0113_BAD_METHOD_INPUT.create("\"NULL\"",
																							"deleteVSIConfiguration()"),
										  new NullPointerException("Null object provided"));
		}
		if ((!(vsiObject instanceof VSIAdapter)
			 && !(vsiObject instanceof VSIServer)
			 && !(vsiObject instanceof VSIGroup)
			 && !(vsiObject instanceof VSIProfile))
			&& !(vsiObject instanceof VSIDefaults)
			&& !(vsiObject instanceof VSIParameter)
			&& !(vsiObject instanceof VSIProfileEntry)
			&& !(vsiObject instanceof VSIProfileEntry[])
			&& !(vsiObject instanceof VSIParameter[])) {
			throw new VSIServiceException(VSIServiceMessage.ID0105_CONFIG_OBJECT_ERROR.create(vsiObject,
																							   "deleteVSIConfiguration()"),
										  new NullPointerException("wrong object provided"));
		} else {
			synchronized (_vsiConfigThrLock) {
				boolean deleteFlag = true;
				this._vsiConfiguration.writeConfiguration(vsiObject,
														  null,
														  true,
														  deleteFlag);
				this._vsiConfiguration.storeConfiguration();
				this._vsiConfiguration.reload();
			}
		}
	}

	/**
	 * Creates a new top-level entry; only adapters, servers, groups and profiles are accepted.
	 * Keys are prefixed on the caller's object before writing, so the caller sees the changed key,
	 * and getVSIConfigByName can later route the key by its prefix. Group keys are kept as given.
	 * A null key throws NullPointerException at the prefix test.
	 */
	public void createVSIConfiguration(Object vsiObject) throws RemoteException,
		  		  				 VSIServiceException {
		String path = null;
		if (vsiObject == null) {
			throw new VSIServiceException(VSIServiceMessage.ID0113_BAD_METHOD_INPUT.create("\"NULL\"",
																							"createVSIConfiguration()"),
										  new NullPointerException("Null object provided"));
		}
		if (!(vsiObject instanceof VSIAdapter)
			&& !(vsiObject instanceof VSIServer)
			&& !(vsiObject instanceof VSIGroup)
			&& !(vsiObject instanceof VSIProfile)) {
			throw new VSIServiceException(VSIServiceMessage.ID0105_CONFIG_OBJECT_ERROR.create(vsiObject,
																							   "createVSIConfiguration()"),
										  new NullPointerException("wrong object provided"));
		} else {
			// the given config object must have a key entry
			// ok, now set the proper path
			if (vsiObject instanceof VSIAdapter) {
				/*
				 * adapter keys get the prefix VSA_
				 */
				VSIAdapter ad = (VSIAdapter) vsiObject;
				// Adapter keys without the VSA_ prefix get it, so scan becomes VSA_scan. A key
				// that already has it is left alone, so repeated calls do not stack prefixes.
				if (!ad.getKey().startsWith("VSA_")) {
					ad.setKey("VSA_" + ad.getKey());
				}
				path = VSI_ADAPTER_PATH;
			} else if (vsiObject instanceof VSIServer) {
				/*
				 * server keys get the RFC destination prefix
				 */
				VSIServer serv = (VSIServer) vsiObject;
				// Server keys get VSCAN_, so ABC becomes VSCAN_ABC; getRFCDestinations and
				// getVSIConfigByName depend on this prefix.
				if (!serv.getKey().startsWith(DESTINATION_PREFIX)) {
					serv.setKey(DESTINATION_PREFIX + serv.getKey());
				}
				path = VSI_SERVER_PATH;
			} else if (vsiObject instanceof VSIGroup) {
				path = VSI_GROUP_PATH;
			} else if (vsiObject instanceof VSIProfile) {
				/*
				 * profile keys not starting with X, Y or Z
				 * (any case) get the prefix Z_
				 */
				VSIProfile prof = (VSIProfile) vsiObject;
				// Only the first character is tested. Example: mine becomes Z_mine, while Xmine,
				// ydata and Zfoo keep their keys.
				if (!prof.getKey().startsWith("Z")
					&& !prof.getKey().startsWith("Y")
					&& !prof.getKey().startsWith("X")
					&& !prof.getKey().startsWith("z")
					&& !prof.getKey().startsWith("y")
					&& !prof.getKey().startsWith("x")) {
					prof.setKey("Z_"
								+ prof.getKey());
				}
				path = VSI_PROFILE_PATH;
			}
			// Written at the chosen path with overwrite false, then stored and reloaded under the
			// configuration lock.
			synchronized (_vsiConfigThrLock) {
				this._vsiConfiguration.writeConfiguration(vsiObject,
														  path,
														  false,
														  false);
				this._vsiConfiguration.storeConfiguration();
				this._vsiConfiguration.reload();
			}
		}
	}

	/**
	 * create a profile
	 *
	 * @param vsiProfile -
	 *            profile to be created
	 * @exception RemoteException
	 * @exception VSIServiceException -
	 *            problem with the input data
	 */
	protected void createProfile(VSIProfile vsiProfile) throws RemoteException,
		  		  				 			 VSIServiceException {
	
		if (vsiProfile == null) {
			throw new VSIServiceException(VSIServiceMessage.ID0113_BAD_METHOD_INPUT.create("\"NULL\"",
																							"createProfile()"),
										  new NullPointerException("Null object provided"));
		}
		// A new profile is written inactive, whatever the caller set.
		vsiProfile.setActive(false);
		// The configuration lock is held through the whole wait below, so other configuration
		// reads and writes in this class block for up to five seconds.
		synchronized (_vsiConfigThrLock) {
			int sleeptime = 5;
			this._vsiConfiguration.writeConfiguration(vsiProfile,
													  VSI_PROFILE_PATH,
													  false,
													  false);
			// wait up to five seconds for the profile to appear
			while (!(this.m_VSProfiles.containsKey(vsiProfile.getKey()))
				   && (sleeptime > 0)) {
				// Checks once a second, at most five times, while no runtime profile with the key
				// exists in m_VSProfiles; an interrupt ends the wait. Example: if addProfile runs
				// 2.5 seconds in, the check after the third sleep finds it, about three seconds
				// in. The parameters below are written whether or not the profile appeared.
				try {
					Thread.sleep(1000);
					sleeptime--;
				} catch (Exception ex) {
					sleeptime = 0;
				}
			}
			//write the profile parameters separately
			if (null != vsiProfile.getParameters()
				&& vsiProfile.getParameters().length > 0) {
				// Parameters go to their own sub-path: the profile path, the separator, the key,
				// the separator, and then Parameters.
				this._vsiConfiguration.writeConfiguration(vsiProfile.getParameters(),
														  VSI_PROFILE_PATH
														  + CONFIG_SEP
														  + vsiProfile.getKey()
														  + CONFIG_SEP
														  + "Parameters",
														  false,
														  false);
			}
		}
	}

	/**
	 * Writes subObject below proxy at the path of the first field whose declared type can hold it,
	 * then stores and reloads. Example: one VSIParameter under a proxy whose descriptors list a
	 * VSIParameter[] field named Parameters goes to the proxy path plus the separator plus
	 * Parameters.
	 */
	public void createSubVSIConfiguration(Object proxy, Object subObject,
		 boolean overwrite) throws RemoteException, VSIServiceException {
	
		if (null == proxy) {
			throw new VSIServiceException(VSIServiceMessage.ID0113_BAD_METHOD_INPUT.create("\"NULL\"",
																							"createSubVSIConfiguration()"),
										  new NullPointerException("Null object provided"));
		}
		synchronized (_vsiConfigThrLock) {
			// get field descriptor from proxy,and create
			// corresponding path
			String subPath = null;
			try {
				String path = ((VSIConfigurationProxy) proxy).getPath();
				VSIFieldDescriptor vfd[] = ((VSIConfigurationProxy) proxy).getFieldDescriptors();
				VSIFieldDescriptor vfo;
				String configPath = null;
				for (int i = 0; i < vfd.length; i++) {
					vfo = vfd[i];
					String fieldname = vfo.getFieldName();
					Class fideldType = vfo.getFieldType();// could be class or
					// array
					if (!fideldType.isArray()
						|| !subObject.getClass().isArray()) {
						if (fideldType.isArray()
							&& !subObject.getClass().isArray()) {
							if (subObject.getClass()
										   .isAssignableFrom(fideldType.getComponentType())) {
								configPath = fieldname;
								break;
							}
						}
					} else if (subObject.getClass().isAssignableFrom(fideldType)) {
						configPath = fieldname;
						break;
					}
				}
				// No fitting field raises ID0105. That exception, and any other from the lookup
				// such as one caused by a null subObject, is caught below and rethrown as ID0105
				// with the proxy class name.
				if (null == configPath) {
					throw new VSIServiceException(VSIServiceMessage.ID0105_CONFIG_OBJECT_ERROR.create(proxy,
																									   "createSubVSIConfiguration()"),
												  new NullPointerException("wrong object provided"));
				} else {
					subPath = path.concat(CONFIG_SEP).concat(configPath);
				}
			} catch (Exception exc) {
				throw new VSIServiceException(VSIServiceMessage.ID0105_CONFIG_OBJECT_ERROR.create(proxy.getClass()
																														 .getName(),
																								   "createSubVSIConfiguration()"),
											  exc);
			}
			// The lock is already held by the outer block, and Java monitors allow re-entry, so
			// this inner block adds no waiting.
			synchronized (_vsiConfigThrLock) {
				this._vsiConfiguration.writeConfiguration(subObject,
														  subPath,
														  overwrite,
														  false);
				this._vsiConfiguration.storeConfiguration();
				this._vsiConfiguration.reload();
			}
		}
	}

	/**
	 * Returns the names of the RFC destinations starting with VSCAN_.
	 * If excludeConfigured is set, destinations already configured as
	 * servers are left out. Returns an empty array on any error.
	 */
	public String[] getRFCDestinations(boolean excludeConfigured)
									   throws RemoteException, Exception {
		// The destination service is looked up under the fixed registry name
		// tc~sec~destinations~service. Example: with names VSCAN_A, VSCAN_B and OTHER and server
		// VSCAN_A configured, the result is VSCAN_B when excludeConfigured is set and VSCAN_A,
		// VSCAN_B otherwise.
		try {
			DestinationService destSvc = (DestinationService) _serviceContext.getContainerContext()
																			 .getObjectRegistry()
																			 .getServiceInterface("tc~sec~destinations~service");
			if (null != destSvc) {
				List rfcDestNames = destSvc.getDestinationNames(DESTINATION_TYPE);
				if (rfcDestNames.size() > 0) {
					List<String> shortList = new LinkedList<String>();
					List configList = new LinkedList();
					if (excludeConfigured) {
						// Configured server keys are gathered only when excludeConfigured is set,
						// and they are compared with the destination names as whole strings.
						for (int i = 0; i < this._vsiConfiguration.getVirus_Scan_Server().length; i++) {
							configList.add(this._vsiConfiguration.getVirus_Scan_Server()[i].getKey());
						}
					}
					for (int i = 0; i < rfcDestNames.size(); i++) {
						if (((String) rfcDestNames.get(i)).startsWith(DESTINATION_PREFIX)) {
							if (excludeConfigured) {
								// List must not contain already configured
								// server
								if (!configList.contains(rfcDestNames.get(i))) {
									shortList.add((String) rfcDestNames.get(i));
								}
							} else {
								shortList.add((String) rfcDestNames.get(i));
							}
						}
					}
					return shortList.toArray(new String[] {  });
				}
			}
		} catch (Exception ex) {
		}
		return new String[] {  };
	}

	//Only forward to corresponding VSIFunction
	public void createJMXConfiguration(Object jmxObject)
								   throws RemoteException, Exception {
	
		// Accepts only CompositeData. The composite type is read by reflection, and its type name
		// decides which new VSI object is filled.
		if (jmxObject == null) {
			throw new Exception("null object provided");
		}
		Object vsiObject = null;
		VSIConfigurationProxy vsiProxy = null;
		if (!(jmxObject instanceof CompositeData)) {
			throw new Exception("No CompositeData object passed!");
		}
		CompositeData cd = (CompositeData) jmxObject;
		Object ct;
		ct = cd.getClass()
															  .getMethod("getCompositeType",
																		 new Class[] {  })
															  .invoke(cd,
																	  new Object[] {  });
		String typeName = (String) ct.getClass()
																											   .getMethod("getTypeName",
																														  new Class[] {  })
																											   .invoke(ct,
																													   new Object[] {  });
		// Each marker must occur after the first character of the type name, so a name that begins
		// with JMXAdapter does not match. The tests run adapter, server, group, profile in that
		// order, and the first hit wins.
		if ((typeName.indexOf("JMXAdapter")) > 0) {
			vsiProxy = new VSIAdapter();
		} else {
			if ((typeName.indexOf("JMXServer")) > 0) {
				vsiProxy = new VSIServer();
			} else {
				if ((typeName.indexOf("JMXGroup")) > 0) {
					vsiProxy = new VSIGroup();
				} else if ((typeName.indexOf("JMXProfile")) > 0) {
					vsiProxy = new VSIProfile();
				} else {
					throw new Exception("wrong object provided");
				}
			}
		}
		// Copies the key and the primitive and String items into the new object; nested
		// parameters, entries and trace are not carried over. createVSIConfiguration then adds key
		// prefixes and writes the object; a VSIServiceException from it becomes a plain Exception
		// with only the message.
		vsiObject = mapJmx2Vsi(vsiProxy, jmxObject);
		try {
			createVSIConfiguration(vsiObject);
		} catch (VSIServiceException vsiex) {
			throw new Exception(vsiex.getLocalizedMessage());
		}
	}

	public void createSubJMXConfiguration(Object jmxObject, Object jmxSubObject,
		 boolean overwrite) throws RemoteException, Exception {
	
		Object vsiSubObject = null;
		Object vsiObject = null;
		String parentKey = null;
		// The parent must be a CompositeData with a Key item. getVSIConfigByName finds the
		// configured parent; it throws when the key is unknown and returns null for an empty one.
		if (!(jmxObject instanceof CompositeData)) {
			throw new Exception("No CompositeData object passed!");
		}
		CompositeData cd = (CompositeData) jmxObject;
		parentKey = (String) (cd.get("Key"));
		if (parentKey == null) {
			throw new Exception("wrong object provided");
		}
		vsiObject = getVSIConfigByName(parentKey);
		// overwrite doubles as withSet. With it, a sub object missing from the parent comes back
		// blank, and a parameter or entry array of another length comes back as fresh blank
		// elements. Without it, a missing single entry comes back null, which mapJmx2VsiA rejects.
		vsiSubObject = getsubVSIConfigByName(parentKey,
											 jmxSubObject, overwrite);
		// map all attributes of vsiObject in order to allow correct
		// and non
		// destructive overwrite of complete object
		mapJmx2VsiA(vsiSubObject, jmxSubObject);
		try {
			// Only primitive and String items have been copied onto the sub object before it is
			// written at the matching field path of the parent.
			createSubVSIConfiguration(vsiObject, vsiSubObject, overwrite);
		} catch (VSIServiceException vsiex) {
			throw new Exception(vsiex.getLocalizedMessage());
		}
	}

	public void modifyJMXConfiguration(Object jmxObject) throws RemoteException,
		  		  				 Exception {
	
		if (jmxObject == null) {
			throw new Exception("null object provided");
		}
		// getVSIConfig finds the configured object for the CompositeData and copies its primitive
		// and String items onto it before the change is passed on. Exceptions from the VSI method
		// become plain Exceptions carrying only the message.
		Object vsiObject = getVSIConfig(jmxObject);
		if (vsiObject == null) {
			throw new Exception("wrong object provided");
		}
		try {
			modifyVSIConfiguration(vsiObject);
		} catch (VSIServiceException vsiex) {
			throw new Exception(vsiex.getLocalizedMessage());
		}
	}

	public void deleteJMXConfiguration(Object jmxObject) throws RemoteException,
		  		  				 Exception {
	
		if (jmxObject == null) {
			throw new Exception("null object provided");
		}
		// Same resolution as in modifyJMXConfiguration, followed by deletion.
		Object vsiObject = getVSIConfig(jmxObject);
		if (vsiObject == null) {
			throw new Exception("wrong object provided");
		}
		try {
			deleteVSIConfiguration(vsiObject);
		} catch (VSIServiceException vsiex) {
			throw new Exception(vsiex.getLocalizedMessage());
		}
	}

	public void activateJMXConfiguration(Object jmxObject) throws RemoteException,
		  		  				 Exception {
	
		if (jmxObject == null) {
			throw new Exception("null object provided");
		}
		// Same resolution, followed by setting the Active sub-key to TRUE.
		Object vsiObject = getVSIConfig(jmxObject);
		if (vsiObject == null) {
			throw new Exception("wrong object provided");
		}
		try {
			activateVSIConfiguration(vsiObject);
		} catch (VSIServiceException vsiex) {
			throw new Exception(vsiex.getLocalizedMessage());
		}
	}

	public void deactivateJMXConfiguration(Object jmxObject)
									throws RemoteException, Exception {
	
		if (jmxObject == null) {
			throw new Exception("null object provided");
		}
		// Same resolution, followed by setting the Active sub-key to FALSE.
		Object vsiObject = getVSIConfig(jmxObject);
		if (vsiObject == null) {
			throw new Exception("wrong object provided");
		}
		try {
			deactivateVSIConfiguration(vsiObject);
		} catch (VSIServiceException vsiex) {
			throw new Exception(vsiex.getLocalizedMessage());
		}
	}

	public Object getJMXGroupConfiguration() throws RemoteException,
		  		  				 Exception {
	
		LOCATION.entering("getJMXGroupConfiguration()");
		Object jmxObj = null;
		VSIGroup[] vsiGroups = null;
		try {
			synchronized (_vsiConfigThrLock) {
				// get current VSI configuration
				if (_vsiConfiguration == null
					|| ((vsiGroups = this._vsiConfiguration.getgroup()) == null)) {
					vsiGroups = new VSIGroup[0];
				}
				// Groups are mapped with one extra field, LastError, copied through its getter and
				// setter on top of each group's own descriptors. The mapping runs while the
				// configuration lock is held.
				jmxObj = mapVsi2JmxConfiguration(vsiGroups,
												 new VSIFieldDescriptor[] { new VSIFieldDescriptor("LastError",
																										stringClass == null
																										? (stringClass = loadClass("java.lang.String")) : stringClass) },
												 null);
			}
			LOCATION.exiting();
			return (jmxObj);
		} catch (Exception exc) {
			LOCATION.throwing("getJMXGroupConfiguration()",
							  exc);
			throw new Exception(exc.getLocalizedMessage());
		}
	}

	public Object getJMXProfileConfiguration() throws RemoteException,
		  		  				 Exception {
	
		LOCATION.entering("getJMXProfileConfiguration()");
		Object jmxObj = null;
		VSIProfile[] vsiProfiles = null;
		try {
			synchronized (_vsiConfigThrLock) {
				// get current VSI configuration
				if (_vsiConfiguration == null
					|| ((vsiProfiles = this._vsiConfiguration.getprofile()) == null)) {
					vsiProfiles = new VSIProfile[0];
				}
				// Profiles add LastError and the boolean Available to their own fields.
				jmxObj = mapVsi2JmxConfiguration(vsiProfiles,
												 new VSIFieldDescriptor[] { new VSIFieldDescriptor("LastError",
																										stringClass == null
																										? (stringClass = loadClass("java.lang.String")) : stringClass),
																			new VSIFieldDescriptor("Available",
																								   boolean.class) },
												 null);
			}
			LOCATION.exiting();
			return (jmxObj);
		} catch (Exception exc) {
			LOCATION.throwing("getJMXProfileConfiguration()",
							  exc);
			throw new Exception(exc.getLocalizedMessage());
		}
	}

	public Object getJMXServerConfiguration() throws RemoteException,
		  		  				 Exception {
	
		LOCATION.entering("getJMXServerConfiguration()");
		Object jmxObj = null;
		VSIServer[] vsiServers = null;
		try {
			synchronized (_vsiConfigThrLock) {
				// get current VSI configuration
				if (_vsiConfiguration == null
					|| ((vsiServers = this._vsiConfiguration.getprovider()
															.getVirus_Scan_Server()) == null)) {
					vsiServers = new VSIServer[0];
				}
				// Servers take the same two extra fields as profiles.
				jmxObj = mapVsi2JmxConfiguration(vsiServers,
												 new VSIFieldDescriptor[] { new VSIFieldDescriptor("LastError",
																										stringClass == null
																										? (stringClass = loadClass("java.lang.String")) : stringClass),
																			new VSIFieldDescriptor("Available",
																								   boolean.class) },
												 null);
			}
			LOCATION.exiting();
			return (jmxObj);
		} catch (Exception exc) {
			LOCATION.throwing("getJMXServerConfiguration()",
							  exc);
			throw new Exception(exc.getLocalizedMessage());
		}
	}

	public Object getJMXAdapterConfiguration() throws RemoteException,
		  		  				 Exception {
	
		LOCATION.entering("getJMXAdapterConfiguration()");
		Object jmxObj = null;
		VSIAdapter[] vsiAdapters = null;
		try {
			synchronized (_vsiConfigThrLock) {
				// get current VSI configuration
				if (_vsiConfiguration == null
					|| ((vsiAdapters = _vsiConfiguration.getprovider()
														.getVirus_Scan_Adapter()
														.getAdapters()) == null)) {
					vsiAdapters = new VSIAdapter[0];
				}
				// Adapters additionally map TraceSetting, which is converted into a CompositeData,
				// plus LastError and Available.
				jmxObj = mapVsi2JmxConfiguration(vsiAdapters,
												 new VSIFieldDescriptor[] { new VSIFieldDescriptor("TraceSetting",
																										vsiTraceClass == null
																										? (vsiTraceClass = loadClass("com.sap.security.core.server.vsi.service.configuration.VSITrace")) : vsiTraceClass),
																			new VSIFieldDescriptor("LastError",
																								   stringClass == null
																								   ? (stringClass = loadClass("java.lang.String")) : stringClass),
																			new VSIFieldDescriptor("Available",
																								   boolean.class) },
												 null);
			}
			LOCATION.exiting();
			return (jmxObj);
		} catch (Exception exc) {
			LOCATION.throwing("getJMXAdapterConfiguration()",
							  exc);
			throw new Exception(exc.getLocalizedMessage());
		}
	}

	public Object getJMXDefaultConfiguration() throws RemoteException,
		  		  				 Exception {
	
		LOCATION.entering("getJMXDefaultConfiguration()");
		Object jmxObj = null;
		VSIDefaults vsiDefaults = null;
		try {
			synchronized (_vsiConfigThrLock) {
				// get current VSI configuration
				if (_vsiConfiguration == null
					|| ((vsiDefaults = this._vsiConfiguration.getdefaults()) == null)) {
					vsiDefaults = new VSIDefaults(); // empty
					// Defaults
				}
				// Defaults map only their own descriptors, with no extra fields and no parent key.
				jmxObj = mapVsi2JmxConfiguration(vsiDefaults, null, null);
			}
			LOCATION.exiting();
			return (jmxObj);
		} catch (Exception exc) {
			LOCATION.throwing("getJMXDefaultConfiguration()",
							  exc);
			throw new Exception(exc.getLocalizedMessage());
		}
	}

	public Object getJMXAdapter(String key) throws RemoteException, Exception {
	
		JMXAdapter[] jmxAdapters;
		// The cast holds because mapVsi2JmxConfiguration builds the array with Array.newInstance
		// of JMXAdapter. A linear search by key follows, and no match throws.
		jmxAdapters = (JMXAdapter[]) this.getJMXAdapterConfiguration();
		for (int i = 0; i < jmxAdapters.length; i++) {
			if (jmxAdapters[i].getKey().equals(key)) {
				return jmxAdapters[i];
			}
		}
		throw new Exception("Object not found!");
	}

	public Object getJMXGroup(String key) throws RemoteException, Exception {
	
		JMXGroup[] jmxGroups;
		// Same lookup over the converted groups.
		jmxGroups = (JMXGroup[]) this.getJMXGroupConfiguration();
		for (int i = 0; i < jmxGroups.length; i++) {
			if (jmxGroups[i].getKey().equals(key)) {
				return jmxGroups[i];
			}
		}
		throw new Exception("Object not found!");
	}

	public Object getJMXProfile(String key) throws RemoteException, Exception {
	
		JMXProfile[] jmxProfiles;
		// Same lookup over the converted profiles.
		jmxProfiles = (JMXProfile[]) this.getJMXProfileConfiguration();
		for (int i = 0; i < jmxProfiles.length; i++) {
			if (jmxProfiles[i].getKey().equals(key)) {
				return jmxProfiles[i];
			}
		}
		throw new Exception("Object not found!");
	}

	public Object getJMXServer(String key) throws RemoteException, Exception {
	
		JMXServer[] jmxServers;
		// Same lookup over the converted servers.
		jmxServers = (JMXServer[]) this.getJMXServerConfiguration();
		for (int i = 0; i < jmxServers.length; i++) {
			if (jmxServers[i].getKey().equals(key)) {
				return jmxServers[i];
			}
		}
		throw new Exception("Object not found!");
	}

	/**
	 * Converts VSI configuration objects (single objects or arrays) into
	 * the corresponding JMX objects. Additional fields given in
	 * inFieldDescr are copied as well; a non-null parentKey is set on
	 * each created object.
	 */
	private Object mapVsi2JmxConfiguration(Object vsiObjectT,
			VSIFieldDescriptor[] inFieldDescr, String parentKey) throws Exception {
	
		Object jmxObjectT = null;
		try {
			int numberofobjects = 1;
			Object vsiObject = null;
			Object vsiArray = null;
			Object jmxObject = null;
			Class jmxClass = null;
			Object retObject = null;
			/*
			 * numberofobjects and vsiObject are required to make
			 * arrays and single objects look the same
			 */
			boolean isArray = vsiObjectT.getClass().isArray();
			if (isArray) {
				numberofobjects = Array.getLength(vsiObjectT);
				vsiArray = vsiObjectT;
			} else {
				vsiObject = vsiObjectT;
			}
			/*
			 * jmxClass only part to extend for each object */
			if (vsiObjectT instanceof VSIAdapter
				|| vsiObjectT instanceof VSIAdapter[]) {
				// The JMX class is chosen from the VSI type. A type not listed leaves jmxClass
				// null, which fails at instantiation and is rethrown as a plain Exception.
				// Defaults and trace are handled only as single objects.
				jmxClass = jmxAdapterClass == null ? (jmxAdapterClass = loadClass("com.sap.security.core.server.vsi.service.jmx.impl.JMXAdapter")) : jmxAdapterClass;
			} else if (vsiObjectT instanceof VSIServer
					   || vsiObjectT instanceof VSIServer[]) {
				jmxClass = jmxServerClass == null ? (jmxServerClass = loadClass("com.sap.security.core.server.vsi.service.jmx.impl.JMXServer")) : jmxServerClass;
			} else if (vsiObjectT instanceof VSIDefaults) {
				jmxClass = jmxDefaultsClass == null ? (jmxDefaultsClass = loadClass("com.sap.security.core.server.vsi.service.jmx.impl.JMXDefaults")) : jmxDefaultsClass;
			} else if (vsiObjectT instanceof VSIGroup
					   || vsiObjectT instanceof VSIGroup[]) {
				jmxClass = jmxGroupClass == null ? (jmxGroupClass = loadClass("com.sap.security.core.server.vsi.service.jmx.impl.JMXGroup")) : jmxGroupClass;
			} else if (vsiObjectT instanceof VSIProfile
					   || vsiObjectT instanceof VSIProfile[]) {
				jmxClass = jmxProfileClass == null ? (jmxProfileClass = loadClass("com.sap.security.core.server.vsi.service.jmx.impl.JMXProfile")) : jmxProfileClass;
			} else if (vsiObjectT instanceof VSIParameter
					   || vsiObjectT instanceof VSIParameter[]) {
				jmxClass = jmxParameterClass == null ? (jmxParameterClass = loadClass("com.sap.security.core.server.vsi.service.jmx.impl.JMXParameter")) : jmxParameterClass;
			} else if (vsiObjectT instanceof VSIProfileEntry
					   || vsiObjectT instanceof VSIProfileEntry[]) {
				jmxClass = jmxProfileEntryClass == null ? (jmxProfileEntryClass = loadClass("com.sap.security.core.server.vsi.service.jmx.impl.JMXProfileEntry")) : jmxProfileEntryClass;
			} else if (vsiObjectT instanceof VSITrace) {
				jmxClass = jmxTraceClass == null ? (jmxTraceClass = loadClass("com.sap.security.core.server.vsi.service.jmx.impl.JMXTrace")) : jmxTraceClass;
			}
			if (isArray) {
				// The result array has the JMX element type itself, which lets callers cast it to
				// JMXAdapter[] and the like.
				jmxObjectT = Array.newInstance(jmxClass, numberofobjects);
			} else {
				jmxObjectT = jmxClass.newInstance();
				jmxObject = jmxObjectT;
			}
			for (int i = 0; i < numberofobjects; i++) {
				if (isArray) {
					jmxObject = jmxClass.newInstance();
					Array.set(jmxObjectT, i, jmxObject);
					vsiObject = Array.get(vsiArray, i);
				}
				/*
				 * Key is handled by Proxy class
				 */
				jmxObject.getClass()
						 .getMethod("setKey",
									new Class[] { stringClass == null
												  ? (stringClass = loadClass("java.lang.String")) : stringClass })
						 .invoke(jmxObject,
								 new Object[] { ((VSIConfigurationProxy) vsiObject).getKey() });
				/*
				 * Use field descriptors to determine how to
				 * handle fields of the vsiObject
				 */
				VSIFieldDescriptor[] vsifds = ((VSIConfigurationProxy) vsiObject).getFieldDescriptors();
				VSIFieldDescriptor vsifd = null;
				String setMethodName = null;
				String fieldName = null;
				// For each descriptor, the setter is set plus the field name, looked up with the
				// field's exact type, so the JMX class must declare it with that parameter type.
				// Primitives and Strings are copied as they are. Parameter arrays, trace objects
				// and profile-entry arrays are converted recursively with the owner's key as
				// parent key, and any other field type is skipped.
				for (int j = 0; j < vsifds.length; j++) {
					String getMethodName = vsifds[j].getGetterMethodName();
					fieldName = vsifds[j].getFieldName();
					setMethodName = "set".concat(fieldName);
					if (vsifds[j].getFieldType().isPrimitive()
						|| (vsifds[j].getFieldType() == (stringClass == null
														 ? (stringClass = loadClass("java.lang.String")) : stringClass))) {
						/*
						 * in case of primitives (primitive
						 * int\...) and Strings we can simply
						 * copy
						 */
						jmxObject.getClass()
								 .getMethod(setMethodName,
											new Class[] { vsifds[j].getFieldType() })
								 .invoke(jmxObject,
										 new Object[] { vsiObject.getClass()
																 .getMethod(getMethodName,
																			new Class[] {  })
																 .invoke(vsiObject,
																		 new Object[] {  }) });
					} else if (vsifds[j].getFieldType() == (vsiParameterArrayClass == null
															? (vsiParameterArrayClass = loadClass("[Lcom.sap.security.core.server.vsi.service.configuration.VSIParameter;"))
															: vsiParameterArrayClass)) {
						/*
						 * parameter arrays: converting into
						 * JMX types
						 */
						VSIParameter[] instArray = (VSIParameter[]) vsiObject.getClass()
																		 .getMethod(getMethodName,
																					new Class[] {  })
																		 .invoke(vsiObject,
																				 new Object[] {  });
						// Parameters are mapped with the extra fields Key and Valid and the
						// owner's key as parent key; the result goes to a setter taking
						// CompositeData[].
						VSIFieldDescriptor[] fds = { new VSIFieldDescriptor("Key",
																			stringClass == null
																			? (stringClass = loadClass("java.lang.String")) : stringClass),
													 new VSIFieldDescriptor("Valid",
																			boolean.class) };
						Object jmxAParam = mapVsi2JmxConfiguration(instArray,
																   fds,
																   ((VSIConfigurationProxy) vsiObject).getKey());
						jmxObject.getClass()
								 .getMethod(setMethodName,
											new Class[] { compositeDataArrayClass == null
														  ? (compositeDataArrayClass = loadClass("[Ljavax.management.openmbean.CompositeData;"))
														  : compositeDataArrayClass })
								 .invoke(jmxObject,
										 new Object[] { jmxAParam });
					} else if (vsifds[j].getFieldType() == (vsiTraceClass == null
															? (vsiTraceClass = loadClass("com.sap.security.core.server.vsi.service.configuration.VSITrace"))
															: vsiTraceClass)) {
						/*
						 * single trace object
						 */
						Object jmxATrace = mapVsi2JmxConfiguration(vsiObject.getClass()
																			.getMethod(getMethodName,
																					   new Class[] {  })
																			.invoke(vsiObject,
																					new Object[] {  }),
																   null,
																   ((VSIConfigurationProxy) vsiObject).getKey());
						jmxObject.getClass()
								 .getMethod(setMethodName,
											new Class[] { compositeDataClass == null
														  ? (compositeDataClass = loadClass("javax.management.openmbean.CompositeData"))
														  : compositeDataClass })
								 .invoke(jmxObject,
										 new Object[] { jmxATrace });
					} else if ((vsifds[j].getFieldType() == (vsiProfileEntryArrayClass == null
															 ? (vsiProfileEntryArrayClass = loadClass("[Lcom.sap.security.core.server.vsi.service.configuration.VSIProfileEntry;"))
															 : vsiProfileEntryArrayClass))) {
						/*
						 * profile entries are read with the flag set to true
						 */
						Object jmxAEntry = mapVsi2JmxConfiguration(vsiObject.getClass()
																			.getMethod(getMethodName,
																					   new Class[] { Boolean.TYPE })
																			.invoke(vsiObject,
																					new Object[] { Boolean.TRUE }),
																   null,
																   ((VSIConfigurationProxy) vsiObject).getKey());
						jmxObject.getClass()
								 .getMethod(setMethodName,
											new Class[] { compositeDataArrayClass == null
														  ? (compositeDataArrayClass = loadClass("[Ljavax.management.openmbean.CompositeData;"))
														  : compositeDataArrayClass })
								 .invoke(jmxObject,
										 new Object[] { jmxAEntry });
					}
				}
				//add parentKey if any
				if (null != parentKey) {
					// setParentKey is looked up only when a parent key is given, so top-level JMX
					// classes need no such method.
					jmxObject.getClass()
							 .getMethod("setParentKey",
										new Class[] { stringClass == null
													  ? (stringClass = loadClass("java.lang.String")) : stringClass })
							 .invoke(jmxObject,
									 new Object[] { parentKey });
				}
				/*
				 * add inFields (all: getter setter - for sub
				 * calls (we are building a single entry only)
				 */
				if (null != inFieldDescr) {
					String setMeth;
					String getMeth;
					// Extra descriptors are copied the same way as the object's own, but only
					// primitive, String and VSITrace types are handled; others are skipped.
					for (int i2 = 0; i2 < inFieldDescr.length; i2++) {
						getMeth = inFieldDescr[i2].getGetterMethodName();
						fieldName = inFieldDescr[i2].getFieldName();
						setMeth = "set".concat(fieldName);
						if (inFieldDescr[i2].getFieldType().isPrimitive()
							|| (inFieldDescr[i2].getFieldType() == (stringClass == null
																	? (stringClass = loadClass("java.lang.String")) : stringClass))) {
							/*
							 * in case of primitives (primitive
							 * int\...)
							 */
							jmxObject.getClass()
									 .getMethod(setMeth,
												new Class[] { inFieldDescr[i2].getFieldType() })
									 .invoke(jmxObject,
											 new Object[] { vsiObject.getClass()
																	 .getMethod(getMeth,
																				new Class[] {  })
																	 .invoke(vsiObject,
																			 new Object[] {  }) });
						} else if (inFieldDescr[i2].getFieldType() == (vsiTraceClass == null
																	   ? (vsiTraceClass = loadClass("com.sap.security.core.server.vsi.service.configuration.VSITrace"))
																	   : vsiTraceClass)) {
							/*
							 * single trace object
							 */
							Object jmxATrace = mapVsi2JmxConfiguration(vsiObject.getClass()
																				.getMethod(getMeth,
																						   new Class[] {  })
																			    .invoke(vsiObject,
																						new Object[] {  }),
																		null, ((VSIConfigurationProxy) vsiObject).getKey());
							jmxObject.getClass()
									 .getMethod(setMeth,
												new Class[] { compositeDataClass == null
															  ? (compositeDataClass = loadClass("javax.management.openmbean.CompositeData"))
															  : compositeDataClass })
									 .invoke(jmxObject,
											 new Object[] { jmxATrace });
						}
					}
				}
			}
			retObject = jmxObjectT;
		} catch (Exception exc) {
			// Errors are rethrown as plain Exceptions: with the original message when it is
			// non-empty, otherwise with Exception occurred: followed by the exception's toString.
			// Errors such as a NoClassDefFoundError from loadClass are not caught here.
			if ((null != exc.getLocalizedMessage())
				&& (exc.getLocalizedMessage().length() > 0)) {
				throw new Exception(exc.getLocalizedMessage());
			}
			throw new Exception("Exception occurred: "
								+ exc.toString());
		}
		return jmxObjectT;
	}

	/**
	 * Maps JMX data onto VSI configuration objects; arrays are mapped
	 * element by element.
	 *
	 * @param vsiSubObject -
	 *            the target object or array
	 * @return the filled VSI object or array */
	private Object mapJmx2VsiA(Object vsiSubObject, Object jmxSubObject)
						throws Exception {
	
		if ((null == vsiSubObject) || (null == jmxSubObject)) {
			throw new Exception("NULL object provided!");
		} else {
			// Two single objects are mapped directly. Otherwise the count comes from the JMX side,
			// and element i of the JMX array is mapped onto element i of the VSI array, matched by
			// position rather than by key. The VSI array must be at least as long or Array.get
			// throws; a single JMX object with a VSI array maps nothing.
			if ((!vsiSubObject.getClass().isArray())
				&& (!jmxSubObject.getClass().isArray())) {
				return mapJmx2Vsi(vsiSubObject, jmxSubObject);
			}
			//on the fly we have to merge arrays, to not destroy
			//existing config.
			Object vsiAEntry = null;
			Object jmxAEntry = null;
			int numberofobjects = 0;
			if (jmxSubObject.getClass().isArray()) {
				numberofobjects = Array.getLength(jmxSubObject);
			}
			for (int i = 0; i < numberofobjects; i++) {
				//get one sub element from jmxObject (Service object)
				jmxAEntry = Array.get(jmxSubObject, i);
				//map into configObject
				vsiAEntry = Array.get(vsiSubObject, i);
				mapJmx2Vsi(vsiAEntry, jmxAEntry);
			}
		}
		return vsiSubObject;
	}

	private Object mapJmx2Vsi(Object vsiObject, Object jmxObject)
					   throws Exception {
	
		// Copies the CompositeData's Key item, then each primitive or String field, by calling
		// get(fieldName) reflectively and then the descriptor's setter with the field's exact
		// type; invoke unboxes a boxed value for a primitive setter. Parameters, entries and trace
		// are left untouched, which keeps the existing sub-configuration intact.
		VSIFieldDescriptor vsifds[] = ((VSIConfigurationProxy) vsiObject).getFieldDescriptors();
		VSIFieldDescriptor vsifd = null;
		Object vsiArray = null;
		Object jmxArray = null;
		Object jmxSubObject = null;
		//map the key
		vsiObject.getClass()
				 .getMethod("setKey",
							new Class[] { stringClass == null
										  ? (stringClass = loadClass("java.lang.String")) : stringClass })
				 .invoke(vsiObject,
						 new Object[] { jmxObject.getClass()
												 .getMethod("get",
															new Class[] { stringClass == null
																		  ? (stringClass = loadClass("java.lang.String")) : stringClass })
												 .invoke(jmxObject,
														 new Object[] { "Key" }) });
		String getFiedName = null;
		String setMethodName = null;
		Object jmxObj = null;
		/*
		 * for each filed (fields, member variables) call the
		 * getters and setters of vsi and jmx object instead of
		 * handing the whole vsi object over. simulating clone()
		 */
		for (int i = 0; i < vsifds.length; i++) {
			setMethodName = vsifds[i].getSetterMethodName();
			getFiedName = vsifds[i].getFieldName();
			/*
			 * only set values already set
			 */
			if (!vsifds[i].getFieldType().isPrimitive()
				&& !(vsifds[i].getFieldType() == (stringClass == null
												  ? (stringClass = loadClass("java.lang.String")) : stringClass))) {
				//only primitives and Strings are mapped
			} else {
				Object jmxObj2 = jmxObject.getClass()
										  .getMethod("get",
													 new Class[] { stringClass == null
																   ? (stringClass = loadClass("java.lang.String")) : stringClass })
										  .invoke(jmxObject,
												  new Object[] { getFiedName });
				// A null item leaves the VSI field as it was. An item name missing from the
				// CompositeData makes get throw InvalidKeyException, which arrives wrapped in an
				// InvocationTargetException.
				if (null != jmxObj2) {
					vsiObject.getClass()
							 .getMethod(setMethodName,
										new Class[] { vsifds[i].getFieldType() })
							 .invoke(vsiObject,
									 new Object[] { jmxObj2 });
				}
			}
		}
		return vsiObject;
	}

	/**
	 * Reads the VSI configuration object belonging to the given
	 * CompositeData and fills in the values of the JMX object. */
	private Object getVSIConfig(Object jmxObject) throws Exception {
	
		String key = null;
		String parentKey = null;
		String getFiedName = null;
		Object ct = null;
		Object jmxObj = null;
		Object retVsiObject = null;
		// Only CompositeData is accepted. The type name must equal the name of one of the IJMX
		// interfaces exactly, unlike the contains test in createJMXConfiguration. For those five
		// types, the configured object is found by the Key item and the items are copied onto it.
		if (jmxObject instanceof CompositeData) {
			CompositeData cd = (CompositeData) jmxObject;
			key = (String) cd.get("Key");
			ct = cd.getClass()
							  .getMethod("getCompositeType",
										 new Class[] {  })
							  .invoke(cd,
									  new Object[] {  });
			String typeName = (String) ct.getClass()
												.getMethod("getTypeName",
														   new Class[] {  })
												.invoke(ct,
														new Object[] {  });
			if (typeName.equals((ijmxAdapterClass == null
								 ? (ijmxAdapterClass = loadClass("com.sap.security.core.server.vsi.service.jmx.IJMXAdapter")) : ijmxAdapterClass).getName())) {
				retVsiObject = getVSIConfigByName(key);
				retVsiObject = mapJmx2Vsi(retVsiObject, jmxObject);
			} else if (typeName.equals((ijmxServerClass == null
										? (ijmxServerClass = loadClass("com.sap.security.core.server.vsi.service.jmx.IJMXServer")) : ijmxServerClass).getName())) {
				retVsiObject = getVSIConfigByName(key);
				retVsiObject = mapJmx2Vsi(retVsiObject, jmxObject);
			} else if (typeName.equals((ijmxGroupClass == null
										? (ijmxGroupClass = loadClass("com.sap.security.core.server.vsi.service.jmx.IJMXGroup")) : ijmxGroupClass).getName())) {
				retVsiObject = getVSIConfigByName(key);
				retVsiObject = mapJmx2Vsi(retVsiObject, jmxObject);
			} else if (typeName.equals((ijmxProfileClass == null
										? (ijmxProfileClass = loadClass("com.sap.security.core.server.vsi.service.jmx.IJMXProfile")) : ijmxProfileClass).getName())) {
				retVsiObject = getVSIConfigByName(key);
				retVsiObject = mapJmx2Vsi(retVsiObject, jmxObject);
			} else if (typeName.equals((ijmxDefaultsClass == null
										? (ijmxDefaultsClass = loadClass("com.sap.security.core.server.vsi.service.jmx.IJMXDefaults")) : ijmxDefaultsClass).getName())) {
				retVsiObject = getVSIConfigByName(key);
				retVsiObject = mapJmx2Vsi(retVsiObject, jmxObject);
			} else if (jmxObject.getClass().isArray()) {
				//try to get the config obj.
				if (Array.getLength(jmxObject) == 0) {
					throw new Exception("wrong object");
				}
				Object localJMXObject = Array.get(jmxObject, 0);
				parentKey = (String) localJMXObject.getClass()
												.getMethod("get",
														   new Class[] { stringClass == null
																		 ? (stringClass = loadClass("java.lang.String")) : stringClass })
												.invoke(localJMXObject,
														new Object[] { "ParentKey" });
				retVsiObject = getsubVSIConfigByName(parentKey,
													 jmxObject, false);
				retVsiObject = mapJmx2VsiA(retVsiObject, jmxObject);
			} else if (jmxObject != null) {
				// Any other composite type, such as a parameter, profile entry or trace, is
				// resolved through its ParentKey item, and the sub object is looked up without
				// creating a new one.
				parentKey = (String) jmxObject.getClass()
											  .getMethod("get",
														 new Class[] { stringClass == null
																	   ? (stringClass = loadClass("java.lang.String")) : stringClass })
											  .invoke(jmxObject,
													  new Object[] { "ParentKey" });
				retVsiObject = getsubVSIConfigByName(parentKey,
													 jmxObject, false);
				retVsiObject = mapJmx2Vsi(retVsiObject, jmxObject);
			}
		} else {
			throw new Exception("No CompositeData object passed!");
		}
		return retVsiObject;
	}

	private Object getsubVSIConfigByName(String parentKey, Object jmxSubObject,
											 boolean withSet) throws Exception {
	
		String fieldName = null;
		Object retVsiObject;
		CompositeData parentCD;
		CompositeData cd;
		Object ct = null;
		// The parent is found by key first, so an unknown parent throws before the sub object is
		// examined.
		retVsiObject = getVSIConfigByName(parentKey);
		if (jmxSubObject instanceof CompositeData) {
			String key;
			cd = (CompositeData) jmxSubObject;
			key = (String) (cd.get("Key"));
			ct = cd.getClass()
				   .getMethod("getCompositeType",
							  new Class[] {  })
				   .invoke(cd,
						   new Object[] {  });
			String typeName = (String) ct.getClass()
											.getMethod("getTypeName",
													   new Class[] {  })
											.invoke(ct,
													new Object[] {  });
			// A single parameter is matched by Key among the parent's parameters. When none
			// matches, withSet decides between a new blank VSIParameter and null.
			if ((typeName.indexOf("JMXParameter")) > 0) {
				//this is a shallow copy
				VSIParameter[] vsiParams = (VSIParameter[]) retVsiObject.getClass()
						.getMethod("getParameters", new Class[]{}
						).invoke(
						retVsiObject, new Object[]{});
				for (int i = 0; i < vsiParams.length; i++) {
					if (key.equals(vsiParams[i].getKey())) {
						return vsiParams[i];
					}
				}
				if (withSet) {
					return new VSIParameter();
				}
				return null;
			} else if ((typeName.indexOf("JMXProfileEntry")) > 0) {
				// Profile entries work the same way, over the parent's getProfileSteps.
				VSIProfileEntry[] vsiProfileEntries = (VSIProfileEntry[]) retVsiObject.getClass()
						.getMethod("getProfileSteps", new Class[]{}
						).invoke(
						retVsiObject, new Object[]{});
				for (int i = 0; i < vsiProfileEntries.length; i++) {
					if (key.equals(vsiProfileEntries[i].getKey())) {
						return vsiProfileEntries[i];
					}
				}
				if (withSet) {
					return new VSIProfileEntry();
				}
				return null;
			} else if ((typeName.indexOf("JMXTrace")) > 0) {
				// A trace maps to the parent's trace setting, regardless of withSet.
				return ((VSITrace) retVsiObject.getClass()
						   .getMethod("getTraceSetting",
									  new Class[] {  })
						   .invoke(retVsiObject,
								   new Object[] {  }));
			} else {
				// other types are not handled
			}
		} else if (jmxSubObject instanceof CompositeData[]) {
			String key;
			CompositeData[] cds = (CompositeData[]) jmxSubObject;
			// For arrays, the type and key are taken from the first element, and an empty array is
			// rejected.
			if (cds == null || cds.length == 0) {
				throw new Exception("no object passed to be created!");
			}
			key = (String) (cds[0].get("Key"));
			ct = cds[0].getClass()
					 .getMethod("getCompositeType",
								new Class[] {  })
					 .invoke(cds[0],
							 new Object[] {  });
			String typeName = (String) ct.getClass()
											.getMethod("getTypeName",
													   new Class[] {  })
											.invoke(ct,
													new Object[] {  });
			if ((typeName.indexOf("JMXParameter")) > 0) {
				//this is a shallow copy
				if (withSet) {
					VSIParameter[] vsiParams = (VSIParameter[]) retVsiObject.getClass()
							.getMethod("getParameters", new Class[]{}
							).invoke(
							retVsiObject, new Object[]{});
					// With withSet, a parameter array of a different length is replaced by fresh
					// blank parameters, one per JMX element, so every value then comes from the
					// JMX data. An equal length keeps the configured array, which is then
					// overwritten element by element in order. Example: 3 configured and 2 sent
					// give 2 new blanks; 2 configured and 2 sent reuse both.
					if (vsiParams.length != cds.length) {
						//size has changed. have to overwrite all values
						VSIParameter[] vsiNewParams = new VSIParameter[cds.length];
						for (int i = 0; i < cds.length; i++) {
							vsiNewParams[i] = new VSIParameter();
						}
						return vsiNewParams;
					} else {
						return vsiParams;
					}
				} else {
					return (VSIParameter[]) retVsiObject.getClass()
							.getMethod("getParameters", new Class[]{}
							).invoke(
							retVsiObject, new Object[]{});
				}
			} else if ((typeName.indexOf("JMXProfileEntry")) > 0) {
				VSIProfileEntry[] vsiProfileEntries = (VSIProfileEntry[]) retVsiObject.getClass()
						.getMethod("getProfileSteps", new Class[]{}
						).invoke(
						retVsiObject, new Object[]{});
				// Profile entries follow the same length rule; without withSet the configured
				// array is returned as it is.
				if (withSet) {
					if (vsiProfileEntries.length != cds.length) {
						//Size has changed
						VSIProfileEntry[] vsiNewProfileEntries = new VSIProfileEntry[cds.length];
						for (int i = 0; i < cds.length; i++) {
							vsiNewProfileEntries[i] = new VSIProfileEntry();
						}
						return vsiNewProfileEntries;
					} else {
						return vsiProfileEntries;
					}
				} else {
					return vsiProfileEntries;
				}
			} else {
				// other array types are not handled
			}
		} else {
			throw new Exception("No CompositeData object passed!");
		}
		// Composite types not handled above return null.
		return null;
	}

	private Object getVSIConfigByName(String key) throws Exception {
	
		// A null or empty key returns null instead of throwing.
		if (null == key || key.length() == 0) {
			return null;
		}
		//try to get the config obj.
		if (key.startsWith("VSA_")) {
			// The key's prefix picks the list to search: VSA_ for adapters, VSCAN_ for servers,
			// the literal defaults for the defaults object, and anything else for groups and then
			// profiles, so a group wins over a profile with the same key. A group or profile key
			// starting with VSA_ or VSCAN_ is never found here. An unmatched key throws.
			VSIAdapter[] configArray = this._vsiConfiguration.getVirus_Scan_Adapter()
															 .getAdapters();
			for (int i = 0; i < configArray.length; i++) {
				if (configArray[i].getKey().equals(key)) {
					return configArray[i];
				}
			}
		} else if (key.startsWith(DESTINATION_PREFIX)) {
			VSIServer[] configArray = this._vsiConfiguration.getVirus_Scan_Server();
			for (int i = 0; i < configArray.length; i++) {
				if (configArray[i].getKey().equals(key)) {
					return configArray[i];
				}
			}
		} else if (key.equals("defaults")) {
			return this._vsiConfiguration.getdefaults();
		} else {
			VSIGroup[] configGroups = this._vsiConfiguration.getgroup();
			VSIProfile[] configProfiles = this._vsiConfiguration.getprofile();
			// the returned objects are the cached configuration
			// objects, modifications affect the cache
			boolean found = false;
			for (int i = 0; i < configGroups.length; i++) {
				if (configGroups[i].getKey().equals(key)) {
					return configGroups[i];
				}
			}
			for (int i = 0; i < configProfiles.length; i++) {
				if (configProfiles[i].getKey().equals(key)) {
					return configProfiles[i];
				}
			}
		}
		throw new Exception("Object could not be found!");
	}

	/**
	 * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError, an Error
	 * that the catch (Exception) blocks of the callers do not intercept.
	 */
	static Class loadClass(String className) {
   	try{ 
    	return Class.forName(className);
   	} catch(ClassNotFoundException cnfex) {
    	throw new NoClassDefFoundError(cnfex.getMessage());
   	}
	}
}
