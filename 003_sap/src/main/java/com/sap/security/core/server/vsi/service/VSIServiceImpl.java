package com.sap.security.core.server.vsi.service;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.security.core.server.vsi.api.Group;
import com.sap.security.core.server.vsi.api.Instance;
import com.sap.security.core.server.vsi.api.Parameter;
import com.sap.security.core.server.vsi.api.Profile;
import com.sap.security.core.server.vsi.api.Provider;
import com.sap.security.core.server.vsi.api.VSIFilterInputStream;
import com.sap.security.core.server.vsi.api.VSIService;
import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.api.exception.VSIServiceMessage;
import com.sap.security.core.server.vsi.api.exception.VirusScanException;
import com.sap.security.core.server.vsi.service.configuration.VSIConfiguration;
import com.sap.security.core.server.vsi.service.configuration.VSIParameter;
import com.sap.security.core.server.vsi.service.configuration.VSIProfile;
import com.sap.security.core.server.vsi.service.configuration.VSIRuntimeConfig;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.InputStream;
import java.util.Enumeration;

/**
 * Implementation for interface VSIService
 */
public class VSIServiceImpl implements VSIService, VSIRuntimeConfig
{

	private static final Location LOCATION = Location.getLocation(VSIServiceImpl.class);
	/** vsi service base config instance */
	private VSIConfiguration							_base;
	/** vsi service runtime implementation instance */
	private VSIServiceRuntimeInterfaceImpl				_vsiServiceRuntime;
	/** A ServiceContext instance */
	private ApplicationServiceContext					_context;
	/** Managmentlistener */
	Object												managementListener;
	
	private static String								_tmpPath    = null;
	
	
	/**
	 * 
	 * @param vsiMsg service base configuration instance
	 * @param context ApplicationServiceContext instance
	 * @param vsiService service runtime implementation instance
	 * @throws VSIServiceException if the service runtime instance can't be used
	 */
	public VSIServiceImpl(VSIConfiguration vsiMsg, ApplicationServiceContext context, VSIServiceRuntimeInterface vsiService) throws VSIServiceException
	{
		LOCATION.entering("VSIServiceImpl()", new Object[]{vsiMsg});
		try
		{
			this._base = vsiMsg;
			this._context = context;
			// The cast needs the concrete runtime class, because the lookup methods read its m_VS*
			// tables directly. Any other implementation throws ClassCastException here, which is
			// wrapped as VSIServiceException.
			this._vsiServiceRuntime = (VSIServiceRuntimeInterfaceImpl) vsiService;
		}
		catch (Exception e)
		{
			final VSIServiceException vsiServiceException = new VSIServiceException(e);
			LOCATION.throwing("VSIServiceImpl()", vsiServiceException);
			throw vsiServiceException;
		}
		finally 
		{
          LOCATION.exiting();
		}	
	}
	
	/**
	 * 
	 * @param vsiMsg service base configuration instance
	 * @param vsiService service runtime implementation instance
	 * @throws VSIServiceException if the service runtime instance can't be used
	 */
	public VSIServiceImpl(VSIConfiguration vsiMsg, VSIServiceRuntimeInterface vsiService) throws VSIServiceException
	{
		LOCATION.entering("VSIServiceImpl()", new Object[]{vsiMsg});
		try
		{
			this._base = vsiMsg;
			// Without a context, createVSIStream reads its settings from system properties instead
			// of the service state.
			this._vsiServiceRuntime = (VSIServiceRuntimeInterfaceImpl) vsiService;
		}
		catch (Exception e)
		{
			final VSIServiceException vsiServiceException = new VSIServiceException(e);
			LOCATION.throwing("VSIServiceImpl()", vsiServiceException);
			throw vsiServiceException;
		}
		finally 
		{
          LOCATION.exiting();
		}	
	}
	
	
	/**
	 * Create a new VSI Stream
	 * 
	 * @param stream
	 *            An input stream
	 * @return A VSIFilterInputStream instance
	 * @throws VSIServiceException
	 *             if stream can't be wrapped
	 */
	public VSIFilterInputStream createVSIStream(InputStream stream) throws VSIServiceException
	{
		VSIFilterInputStream vsiStream = null;
		long maxbuffer = 0;
		String buffersize = null;
		// _tmpPath is static and is set only on the first call, so the buffer size and temp
		// directory are read from configuration once per class load. Every later stream, from any
		// instance, is built with the one-argument constructor and never sees a changed setting.
		if (_tmpPath == null)
		{
			if (_context != null)
			{
				buffersize = _context.getServiceState().getProperty("vsi.config.stream.maxbuffer", "default");
			} 
			else
			{
				buffersize = System.getProperty("vsi.config.stream.maxbuffer", "default");
			}
			// A property that is absent resolves to "default", so buffersize is never null here
			// unless the service state returns null.
			if (buffersize.equalsIgnoreCase("default"))
			{
				try
				{
					Class<?> runtimeClass = Class.forName("java.lang.Runtime");
					Object runtime = runtimeClass.getMethod("getRuntime").invoke(runtimeClass);
					// the max buffer will be half of the max memory
					maxbuffer = ((Long) runtimeClass.getMethod("maxMemory").invoke(runtime)).longValue() / 2;
				} catch (Exception e)
				{
					// If the reflective call fails, the limit falls back to the current total
					// heap, which can be larger than half of maxMemory.
					maxbuffer = Runtime.getRuntime().totalMemory();
				}
			} else
			{
				// A value that is not "default" must parse as a long. Otherwise
				// NumberFormatException escapes this method unwrapped, and _tmpPath stays null so
				// the next call tries again.
				maxbuffer = Long.valueOf(buffersize);
			}
			
			String tmpdir = null;
			if (_context != null)
			{
				tmpdir = _context.getServiceState().getProperty("vsi.config.stream.tmpdir", "default");
			} 
			else
			{
				tmpdir = System.getProperty("vsi.config.stream.tmpdir", "default");
			}
			if (tmpdir.equalsIgnoreCase("default"))
			{
				// Takes the JVM temp directory as its value whenever the configured value equals
				// "default", compared case-insensitively.
				_tmpPath = System.getProperty("java.io.tmpdir");
			}
			else
			{
				_tmpPath = tmpdir;
			}
			vsiStream = new VSIFilterInputStreamImpl(stream, _tmpPath, maxbuffer);
		}
		else
		{
			vsiStream = new VSIFilterInputStreamImpl(stream);
		}
		return vsiStream;
	}
	
	/**
	 * Implementation of getInstance() from VSIService interface. The default
	 * profile will be used to get an instance of one of the providers which
	 * contained in the profile.
	 * 
	 * @return Instance instance for scanning
	 * @throws VSIServiceException
	 *             if no implementation is available for default profile
	 */
	public Instance getInstance() throws VSIServiceException
	{
		Instance inst = null;
		String	 defaultProfile = _base.getdefaults().getprofile();
		LOCATION.entering("getInstance(default)", new Object[]{defaultProfile});
		// This check runs outside the try/finally, so an empty default is thrown without a
		// throwing trace and without a matching exiting call.
		if (defaultProfile == null || defaultProfile.length() == 0)
		{
			throw new VSIServiceException(VSIServiceMessage.ID0316_DEFAULTPROFILE_NOT_AVAILABLE.create(), null);
		}
		try
		{
			try
			{
				// A null result means the default profile exists but is not active.
				if ((inst = getInstance(defaultProfile)) != null)
				{
					return inst;
				}
				else
				{
					throw new VSIServiceException(
							VSIServiceMessage.ID0311_PROFILE_NOT_ACTIVE.create(defaultProfile), null);
				}
			}
			catch (VSIServiceException vsiEx)
			{
				LOCATION.throwing("getInstance(default)", vsiEx);
				throw vsiEx;
			}
			catch (Exception e)
			{
				final VSIServiceException vsiServiceException = new VSIServiceException(e);
				LOCATION.throwing("getInstance(default)", e);
				throw vsiServiceException;
			}
		}
		finally
		{
			LOCATION.exiting();
		}
	}
	
	/**
	 * Implementation of getInstance(String) from VSIService interface. If a
	 * profile named name exists, it is possible to create an instance based on
	 * this profile.
	 * 
	 * @param name
	 *            name of the Profile
	 * @return Instance instance for scanning, or null if the profile is not
	 *         active
	 * @throws VSIServiceException
	 *             if no usable provider can be found for the profile
	 */
	public Instance getInstance(String name) throws VSIServiceException
	{
		try 
		{
			LOCATION.entering("getInstance(name)", new Object[]{name});
			try
			{
			    Instance inst = null;
				if (_vsiServiceRuntime.m_VSProfiles.containsKey(name))
				{
					final Object virusScanProfile_o = _vsiServiceRuntime.m_VSProfiles.get(name);
					if (virusScanProfile_o instanceof VirusScanProfile)
					{
						// An inactive profile gives a null instance rather than an exception.
						// getInstance() turns that null into ID0311, but direct callers must check
						// for null.
						if (((VirusScanProfile) virusScanProfile_o).isActive())
						{
							inst = ((VirusScanProfile) virusScanProfile_o).getInstance();
						}
					}
					else
					{
						throw new VSIServiceException(VSIServiceMessage.ID0114_WRONG_INSTANCE_PASSED.create(), null);
					}
					return inst;
				}
				else
				{
					throw new VSIServiceException(VSIServiceMessage.ID0312_PROFILE_NOT_AVAILABLE.create(name), null);
				}
			}
			catch (VSIServiceException vsiEx)
			{
				LOCATION.throwing("getInstance(name)", vsiEx);
				throw vsiEx;
			}
			catch (Exception e)
			{
				final VSIServiceException vsiServiceException = new VSIServiceException(e);
				LOCATION.throwing("getInstance(name)", vsiServiceException);
				throw vsiServiceException;
			}
		} 
		finally 
		{
          LOCATION.exiting();
		}
	}
	
	/**
	 * Implementation of getInstance(int) from VSIService interface. If an index
	 * idx exists, the element can be used for creating a profile instance.
	 * 
	 * @param idx
	 *            index of profile
	 * @return Instance instance for scanning
	 * @throws VSIServiceException
	 *             if index to get the element of profile is out of bounds or no
	 *             usable provider can be found for the selected profile
	 */
    public Instance getInstance(int idx) throws VSIServiceException
	{
		try 
		{
			LOCATION.entering("getInstance(index)", new Object[]{new Integer(idx)});
			try
			{
			    Instance inst = null;
				int size = _vsiServiceRuntime.m_VSProfiles.size();
				// An empty table makes every idx out of range, and the ID0309 message reports both
				// idx and size.
				if (idx < size && idx >= 0)
				{
					Object virusScanProfile_o;
					Enumeration enum_Profiles = _vsiServiceRuntime.m_VSProfiles.elements();
					int counter = 0;
					while (enum_Profiles.hasMoreElements())
					{
						virusScanProfile_o = enum_Profiles.nextElement();
						// counter counts elements in the Hashtable's enumeration order, which is
						// not insertion order and can change after the table is modified, so an
						// index names a position only within a fixed snapshot of profiles.
						if (idx == counter++)
						{
							if (virusScanProfile_o instanceof VirusScanProfile)
							{
								inst = ((VirusScanProfile) virusScanProfile_o).getInstance();
							}
							else
							{
								throw new VSIServiceException(VSIServiceMessage.ID0114_WRONG_INSTANCE_PASSED.create(),
										null);
							}
							return inst;
						}
					}
					throw new VSIServiceException(VSIServiceMessage.ID0100_NO_INSTANCE_AVAILABLE.create(), null);
				}
				else
				{
					throw new VSIServiceException(VSIServiceMessage.ID0309_INDEX_OUT_OF_RANGE.create(
							String.valueOf(idx), String.valueOf(size)), null);
				}
			}
			catch (Exception e)
			{
				final VSIServiceException vsiServiceException = new VSIServiceException(e);
				LOCATION.throwing("getInstance(index)", vsiServiceException);
				throw vsiServiceException;
			}
		} 
		finally 
		{
           LOCATION.exiting();
		}
	}
	
	/**
	 * Implementation of getInstanceByGroup() from VSIService interface. The
	 * default group will be used to get an instance.
	 * 
	 * @return Instance instance for scanning
	 * @throws VSIServiceException
	 *             if no implementation is available for default group
	 */
	public Instance getInstanceByGroup() throws VSIServiceException
	{
		String	 defaultgroup = _base.getdefaults().getgroup();
		LOCATION.entering("getInstanceByGroup(default)", new Object[]{defaultgroup});
		if (defaultgroup == null || defaultgroup.length() == 0)
		{
			throw new VSIServiceException(VSIServiceMessage.ID0315_DEFAULTGROUP_NOT_AVAILABLE.create(), null);
		}
		try 
		{
			try
			{
			    Instance inst = null;
				inst = getInstanceByGroup(defaultgroup);
				return inst;
			}
			catch (VSIServiceException vsiEx)
			{
				LOCATION.throwing("getInstanceByGroup(default)", vsiEx);
				throw vsiEx;
			}
			catch (Exception e)
			{
				final VSIServiceException vsiServiceException = new VSIServiceException(e);
				LOCATION.throwing("getInstanceByGroup(default)", e);
				throw vsiServiceException;
			}
		} 
		finally 
		{
          LOCATION.exiting();
		}
	}
	
	/**
	 * Implementation of getInstanceByGroup(String) from VSIService interface.
	 * If a virus scan group named name exists, it is possible to create an
	 * instance based on this group.
	 * 
	 * @param name
	 *            name of the Group
	 * @return Instance instance for scanning
	 * @throws VSIServiceException
	 *             if no usable provider can be found for the group
	 */
	public Instance getInstanceByGroup(String name) throws VSIServiceException
	{
		try 
		{
			LOCATION.entering("getInstanceByGroup(name)", new Object[]{name});
			try
			{
			    Instance inst = null;
				if (_vsiServiceRuntime.m_VSGroups.containsKey(name))
				{
					final Object virusScanGroup_o = _vsiServiceRuntime.m_VSGroups.get(name);
					if (virusScanGroup_o instanceof VirusScanGroup)
					{
						inst = ((VirusScanGroup) virusScanGroup_o).getInstance();
					}
					else
					{
						throw new VSIServiceException(VSIServiceMessage.ID0114_WRONG_INSTANCE_PASSED.create(), null);
					}
				}
				else
				{
					throw new VSIServiceException(VSIServiceMessage.ID0313_GROUP_NOT_AVAILABLE.create(name), null);
				}
				return inst;
			}
			catch (VSIServiceException vsiEx)
			{
				LOCATION.throwing("getInstanceByGroup(name)", vsiEx);
				throw vsiEx;
			}
			catch (Exception e)
			{
				final VSIServiceException vsiServiceException = new VSIServiceException(e);
				LOCATION.throwing("getInstanceByGroup(name)", vsiServiceException);
				throw vsiServiceException;
			}
		} 
		finally 
		{
           LOCATION.exiting();
		}
	}
	
	/**
	 * Implementation of getInstanceByGroup(int) from VSIService interface. If
	 * an index idx exists, the element can be used for creating a virus scan
	 * group instance.
	 * 
	 * @param idx
	 *            index of virus scan group
	 * @return Instance instance for scanning
	 * @throws VSIServiceException
	 *             if index to get the element of group is out of bounds or no
	 *             usable provider can be found for the selected group
	 */
    public Instance getInstanceByGroup(int idx) throws VSIServiceException
	{
		try 
		{
			LOCATION.entering("getInstanceByGroup(index)", new Object[]{new Integer(idx)});
			try
			{
			    Instance inst = null;
				int size = _vsiServiceRuntime.m_VSGroups.size();
				if (idx < size && idx >= 0)
				{
					Object virusScanGroup_o;
					Enumeration enum_Groups = _vsiServiceRuntime.m_VSGroups.elements();
					int counter = 0;
					while (enum_Groups.hasMoreElements())
					{
						virusScanGroup_o = enum_Groups.nextElement();
						if (idx == counter++)
						{
							if (virusScanGroup_o instanceof VirusScanGroup)
							{
								inst = ((VirusScanGroup) virusScanGroup_o).getInstance();
							}
							else
							{
								throw new VSIServiceException(VSIServiceMessage.ID0114_WRONG_INSTANCE_PASSED.create(),
										null);
							}
							return inst;
						}
					}
					throw new VSIServiceException(VSIServiceMessage.ID0100_NO_INSTANCE_AVAILABLE.create(), null);
				}
				else
				{
					throw new VSIServiceException(VSIServiceMessage.ID0309_INDEX_OUT_OF_RANGE.create(
							String.valueOf(idx), String.valueOf(size)), null);
				}
			}
			catch (Exception e)
			{
				final VSIServiceException vsiServiceException = new VSIServiceException(e);
				LOCATION.throwing("getInstanceByGroup(index)", vsiServiceException);
				throw vsiServiceException;
			}
		} 
		finally 
		{
          LOCATION.exiting();
		}
	}
	
	/**
	 * Implementation of getInstanceByProvider() from VSIService interface.
	 * 
	 * @return Instance instance for scanning
	 * @throws VSIServiceException
	 *             if no implementation is available for default provider
	 */
	public Instance getInstanceByProvider() throws VSIServiceException
	{
		String	 defaultprovider = _base.getdefaults().getprovider();
		LOCATION.entering("getInstanceByProvider(default)", new Object[]{defaultprovider});
		if (defaultprovider == null || defaultprovider.length() == 0)
		{
			throw new VSIServiceException(VSIServiceMessage.ID0314_DEFAULTPROVIDER_NOT_AVAILABLE.create(), null);
		}
		try 
		{
			try
			{
			    Instance inst = null;
				inst = getInstanceByProvider(defaultprovider);
				return inst;
			}
			catch (VSIServiceException vsiEx)
			{
				LOCATION.throwing("getInstanceByProvider(default)", vsiEx);
				throw vsiEx;
			}
			catch (Exception e)
			{
				final VSIServiceException vsiServiceException = new VSIServiceException(e);
				LOCATION.throwing("getInstanceByProvider(default)", e);
				throw vsiServiceException;
			}
		} 
		finally 
		{
          LOCATION.exiting();
		}
	}
	
	/**
	 * Implementation of getInstanceByProvider(String) from VSIService
	 * interface. If a virus scan provider named providername exists, it is
	 * possible to create an instance based on this provider.
	 * 
	 * @param providername
	 *            name of the Provider
	 * @return Instance instance for scanning
	 * @throws VSIServiceException
	 *             if no usage of provider is possible
	 */
	public Instance getInstanceByProvider(String providername) throws VSIServiceException
	{
		try 
		{
			LOCATION.entering("getInstanceByProvider(name)", new Object[]{providername});
			try
			{
			    Instance inst = null;
				if (_vsiServiceRuntime.m_VSProviders.containsKey(providername))
				{
					final Object virusScanProvider_o = _vsiServiceRuntime.m_VSProviders.get(providername);
					if (virusScanProvider_o instanceof VirusScanAdapter)
					{
						inst = ((VirusScanAdapter) virusScanProvider_o).getInstance();
					}
					else if (virusScanProvider_o instanceof VirusScanServer)
					{
						inst = ((VirusScanServer) virusScanProvider_o).getInstance();
					}
					else if (virusScanProvider_o instanceof VSIServiceException)
					{
						throw (VSIServiceException) virusScanProvider_o;
					}
					else
					{
						throw new VSIServiceException(VSIServiceMessage.ID0114_WRONG_INSTANCE_PASSED.create(), null);
					}
				}
				else
				{
					throw new VSIServiceException(VSIServiceMessage.ID0306_PROVIDER_NOT_AVAILABLE.create(providername),
							null);
				}
				return inst;
			}
			catch (VSIServiceException vsiEx)
			{
				LOCATION.throwing("getInstanceByProvider(name)", vsiEx);
				throw vsiEx;
			}
			catch (Exception e)
			{
				final VSIServiceException vsiServiceException = new VSIServiceException(e);
				LOCATION.throwing("getInstanceByProvider(name)", vsiServiceException);
				throw vsiServiceException;
			}
		} 
		finally 
		{
          LOCATION.exiting();
		}
	}
	
	/**
	 * Implementation of getInstanceByProvider(int) from VSIService interface.
	 * The service tries to create an instance from a provider at position idx
	 * in the list of available implementations
	 * 
	 * @param idx
	 *            index of virus scan provider
	 * @return Instance instance for scanning
	 * @throws VSIServiceException
	 *             if selected element of provider is out of range
	 */
    public Instance getInstanceByProvider(int idx) throws VSIServiceException
	{
		try 
		{
			LOCATION.entering("getInstanceByProvider(index)", new Object[]{new Integer(idx)});
			try
			{
			    Instance inst = null;
				int size = _vsiServiceRuntime.m_VSProviders.size();
				if (idx < size && idx >= 0)
				{
					Object virusScanProvider_o;
					Enumeration enum_Providers = _vsiServiceRuntime.m_VSProviders.elements();
					int counter = 0;
					while (enum_Providers.hasMoreElements())
					{
						virusScanProvider_o = enum_Providers.nextElement();
						if (idx == counter++)
						{
							if (virusScanProvider_o instanceof VirusScanAdapter)
							{
								inst = ((VirusScanAdapter) virusScanProvider_o).getInstance();
							}
							else if (virusScanProvider_o instanceof VirusScanServer)
							{
								inst = ((VirusScanServer) virusScanProvider_o).getInstance();
							}
							else if (virusScanProvider_o instanceof VSIServiceException)
							{
								// skip invalid providers
								counter--;
								continue;
							}
							else
							{
								throw new VSIServiceException(VSIServiceMessage.ID0114_WRONG_INSTANCE_PASSED.create(),
										null);
							}
							return inst;
						}
					}
					throw new VSIServiceException(VSIServiceMessage.ID0100_NO_INSTANCE_AVAILABLE.create(), null);
				}
				else
				{
					throw new VSIServiceException(VSIServiceMessage.ID0309_INDEX_OUT_OF_RANGE.create(
							String.valueOf(idx), String.valueOf(size)), null);
				}
			}
			catch (Exception e)
			{
				final VSIServiceException vsiServiceException = new VSIServiceException(e);
				LOCATION.throwing("getInstanceByProvider(index)", vsiServiceException);
				throw vsiServiceException;
			}
		} 
		finally 
		{
          LOCATION.exiting();
		}
	}
	
	/**
	 * Implementation of getProviders() from VSIService. returns a list of
	 * defined virus scan providers. If not virus scan provider is availabe an
	 * empty list will returned.
	 * 
	 * @return List of providers
	 */
	public String[] getProviders()
	{
		if (_vsiServiceRuntime != null && _vsiServiceRuntime.m_VSProviders != null)
		{
			// keySet of the runtime table, copied to a fresh array. An absent runtime or table
			// gives an empty array, never null.
			return (String[]) _vsiServiceRuntime.m_VSProviders.keySet().toArray(new String[0]);
		}
		else
		{
			return new String[0];
		}
	}
	
	/**
	 * Implementation of getGroups() from VSIService interface. Returns a list
	 * of configured virus scan groups. If not virus scan group is availabe an
	 * empty list will returned.
	 * 
	 * @return List of groups
	 */
	public String[] getGroups()
	{
		if (_vsiServiceRuntime != null && _vsiServiceRuntime.m_VSGroups != null)
		{
			return (String[]) _vsiServiceRuntime.m_VSGroups.keySet().toArray(new String[0]);
		}
		else
		{
			return new String[0];
		}
	}
	
	/**
	 * Implementation of getProfiles() from VSIService interface. Returns a list
	 * of virus scan profile names. If not virus scan profile is availabe an
	 * empty list will returned.
	 * 
	 * @return List of profile
	 */
	public String[] getProfiles()
	{
		if (_vsiServiceRuntime != null && _vsiServiceRuntime.m_VSProfiles != null)
		{
			return (String[]) _vsiServiceRuntime.m_VSProfiles.keySet().toArray(new String[0]);
		}
		else
		{
			return new String[0];
		}
	}
	
	/**
	 * Implementation of getProvider(int) from VSIService interface. The service
	 * tries to find a provider at position idx in the list of available
	 * implementations
	 * 
	 * @param idx
	 *            index of virus scan provider
	 * @return Provider interface with actual scan parameters
	 * @throws VSIServiceException
	 *             if selected element of provider is out of range
	 */
	public Provider getProvider(int idx) throws VSIServiceException
	{
		try
		{
			LOCATION.entering("getProvider(int index)", new Object[]{new Integer(idx)});
			try
			{
				Provider provider = null;
				int size = _vsiServiceRuntime.m_VSProviders.size();
				if (idx < size && idx >= 0)
				{
					Object virusScanProvider_o;
					Enumeration enum_Providers = _vsiServiceRuntime.m_VSProviders.elements();
					int counter = 0;
					while (enum_Providers.hasMoreElements())
					{
						virusScanProvider_o = enum_Providers.nextElement();
						if (idx == counter++)
						{
							if (virusScanProvider_o instanceof VirusScanAdapter)
							{
								provider = (VirusScanAdapter) virusScanProvider_o;
							}
							else if (virusScanProvider_o instanceof VirusScanServer)
							{
								provider = (VirusScanServer) virusScanProvider_o;
							}
							else if (virusScanProvider_o instanceof VSIServiceException)
							{
								// skip invalid providers
								counter--;
								continue;
							}
							else
							{
								throw new VSIServiceException(VSIServiceMessage.ID0114_WRONG_INSTANCE_PASSED.create(),
										null);
							}
							return provider;
						}
					}
					throw new VSIServiceException(VSIServiceMessage.ID0100_NO_INSTANCE_AVAILABLE.create(), null);
				}
				else
				{
					throw new VSIServiceException(VSIServiceMessage.ID0309_INDEX_OUT_OF_RANGE.create(
							String.valueOf(idx), String.valueOf(size)), null);
				}
			}
			catch (Exception e)
			{
				final VSIServiceException vsiServiceException = new VSIServiceException(e);
				LOCATION.throwing("getProvider(int index)", vsiServiceException);
				throw vsiServiceException;
			}
		}
		finally
		{
			LOCATION.exiting();
		}
	}
	
	/**
	 * Implementation of getProvider() from VSIService interface. The default
	 * provider will be returned.
	 * 
	 * @return Provider interface with actual scan parameters
	 * @throws VSIServiceException
	 *             if no implementation is available for default provider
	 */
	public Provider getProvider() throws VSIServiceException
	{
		String	 defaultprovider = _base.getdefaults().getprovider();
		LOCATION.entering("getProvider(default)", new Object[]{defaultprovider});
		if (defaultprovider == null || defaultprovider.length() == 0)
		{
			throw new VSIServiceException(VSIServiceMessage.ID0314_DEFAULTPROVIDER_NOT_AVAILABLE.create(), null);
		}
		try
		{
			try
			{
				Provider vs = null;
				vs = getProvider(defaultprovider);
				return vs;
			}
			catch (VSIServiceException vsiEx)
			{
				LOCATION.throwing("getProvider(default)", vsiEx);
				throw vsiEx;
			}
			catch (Exception e)
			{
				final VSIServiceException vsiServiceException = new VSIServiceException(e);
				LOCATION.throwing("getProvider(default)", e);
				throw vsiServiceException;
			}
		}
		finally
		{
			LOCATION.exiting();
		}
	}
	
	/**
	 * Implementation of getProvider(String) from VSIService interface. If
	 * provider was specified, Provider-Object associated with this provider.
	 * All information about the functions of the Provider are available
	 * 
	 * @param vsName
	 *            name of the Provider
	 * @return Provider interface with actual scan parameters
	 * @throws VSIServiceException
	 *             if no usage of provider is possible
	 */
	public Provider getProvider(String vsName) throws VSIServiceException
	{
		try
		{
			LOCATION.entering("getProvider(ProviderName)", new Object[]{vsName});
			try
			{
				Provider provider = null;
				if (_vsiServiceRuntime.m_VSProviders.containsKey(vsName))
				{
					final Object virusScanProvider_o = _vsiServiceRuntime.m_VSProviders.get(vsName);
					if (virusScanProvider_o instanceof VirusScanAdapter)
					{
						provider = (VirusScanAdapter) virusScanProvider_o;
					}
					else if (virusScanProvider_o instanceof VirusScanServer)
					{
						provider = (VirusScanServer) virusScanProvider_o;
					}
					else if (virusScanProvider_o instanceof VSIServiceException)
					{
						throw (VSIServiceException) virusScanProvider_o;
					}
					else
					{
						throw new VSIServiceException(VSIServiceMessage.ID0114_WRONG_INSTANCE_PASSED.create(), null);
					}
				}
				else
				{
					throw new VSIServiceException(VSIServiceMessage.ID0306_PROVIDER_NOT_AVAILABLE.create(vsName), null);
				}
				return provider;
			}
			catch (VSIServiceException vsiEx)
			{
				LOCATION.throwing("getProvider(ProviderName)", vsiEx);
				throw vsiEx;
			}
			catch (Exception e)
			{
				final VSIServiceException vsiServiceException = new VSIServiceException(e);
				LOCATION.throwing("getProvider(ProviderName)", vsiServiceException);
				throw vsiServiceException;
			}
		}
		finally
		{
			LOCATION.exiting();
		}
	}
	
	/**
	 * Implementation of getGroup() from VSIService interface. The default
	 * group will be returned.
	 * 
	 * @return Group interface with actual scan parameters
	 * @throws VSIServiceException
	 *             if no implementation is available for default group
	 */
	public Group getGroup() throws VSIServiceException
	{
		String	 defaultgroup = _base.getdefaults().getgroup();
		// The trace names here are "getInstanceByGroup(default)" although this is getGroup().
		LOCATION.entering("getInstanceByGroup(default)", new Object[]{defaultgroup});
		if (defaultgroup == null || defaultgroup.length() == 0)
		{
			throw new VSIServiceException(VSIServiceMessage.ID0315_DEFAULTGROUP_NOT_AVAILABLE.create(), null);
		}
		try
		{
			try
			{
				Group vs = null;
				if (_vsiServiceRuntime.m_VSGroups.containsKey(defaultgroup))
				{
					// Unlike getGroup(String), this uses a direct cast, so a wrong entry type
					// causes a ClassCastException that is wrapped into VSIServiceException rather
					// than raising ID0114.
					vs = (VirusScanGroup) _vsiServiceRuntime.m_VSGroups.get(defaultgroup);
				}
				else
				{
					throw new VSIServiceException(VSIServiceMessage.ID0313_GROUP_NOT_AVAILABLE.create(defaultgroup),
							null);
				}
				return vs;
			}
			catch (VSIServiceException vsiEx)
			{
				LOCATION.throwing("getInstanceByGroup(default)", vsiEx);
				throw vsiEx;
			}
			catch (Exception e)
			{
				final VSIServiceException vsiServiceException = new VSIServiceException(e);
				LOCATION.throwing("getInstanceByGroup(default)", e);
				throw vsiServiceException;
			}
		}
		finally
		{
			LOCATION.exiting();
		}
	}
	
	/**
	 * Implementation of getGroup(int) from VSIService interface. The service
	 * tries to find a virus scan group at position idx in the list of available
	 * groups
	 * 
	 * @param idx
	 *            number of group
	 * @return Group interface with actual scan parameters
	 * @throws VSIServiceException
	 *             if selected element of group is out of range
	 */
	public Group getGroup(int idx) throws VSIServiceException
	{
		try
		{
			LOCATION.entering("getGroup(index)", new Object[]{new Integer(idx)});
			try
			{
				Group gr = null;
				int size = _vsiServiceRuntime.m_VSGroups.size();
				if (idx < size && idx >= 0)
				{
					Object virusScanGroup_o;
					Enumeration enum_Groups = _vsiServiceRuntime.m_VSGroups.elements();
					int counter = 0;
					while (enum_Groups.hasMoreElements())
					{
						virusScanGroup_o = enum_Groups.nextElement();
						if (idx == counter++)
						{
							if (virusScanGroup_o instanceof VirusScanGroup)
							{
								gr = (VirusScanGroup) virusScanGroup_o;
							}
							else
							{
								throw new VSIServiceException(VSIServiceMessage.ID0114_WRONG_INSTANCE_PASSED.create(),
										null);
							}
							return gr;
						}
					}
					throw new VSIServiceException(VSIServiceMessage.ID0100_NO_INSTANCE_AVAILABLE.create(), null);
				}
				else
				{
					throw new VSIServiceException(VSIServiceMessage.ID0309_INDEX_OUT_OF_RANGE.create(
							String.valueOf(idx), String.valueOf(size)), null);
				}
			}
			catch (Exception e)
			{
				final VSIServiceException vsiServiceException = new VSIServiceException(e);
				LOCATION.throwing("getGroup(index)", vsiServiceException);
				throw vsiServiceException;
			}
		}
		finally
		{
			LOCATION.exiting();
		}
	}
	
	/**
	 * Implementation of releaseInstance(Instance i) from VSIService interface.
	 * Interface to make an instance available again.
	 * 
	 * @param i
	 *            Instance to release
	 */
    public void releaseInstance(Instance i)
	{
		try
		{
			LOCATION.entering("releaseInstance()", new Object[]{i});
			try
			{
				// A null instance is a no-op. This method never throws, so a failed release stays
				// invisible to the caller.
				if (i != null)
				{
					// An empty provider table throws ID0100 for any non-null instance. As with
					// every other failure in this method, it is only traced and never reaches the
					// caller.
					if (_vsiServiceRuntime.m_VSProviders.size() > 0)
					{
						if (i instanceof ServerInstance)
						{
							((ServerInstance) i).releaseInstance();
						}
						else if (i instanceof AdapterInstance)
						{
							((VirusScanAdapter) ((AdapterInstance) i).getAdapter()).returnInstance(i);
						}
						else if (i instanceof GroupInstance)
						{
							((GroupInstance) i).releaseInstance();
						}
						else if (i instanceof ProfileInstance)
						{
							((ProfileInstance) i).releaseInstance();
						}
						else
						{
							// An instance that is also a VSIServiceException is ignored without
							// being logged. Any other unknown type is only logged, and no
							// exception is raised.
							if (!(i instanceof VSIServiceException))
							{
								VSIServiceMessage.ID0114_WRONG_INSTANCE_PASSED.create().log(Severity.DEBUG,
										VSILoggingCategories.VSI, LOCATION, "releaseInstance()");
							}
						}
					}
					else
					{
						throw new VSIServiceException(VSIServiceMessage.ID0100_NO_INSTANCE_AVAILABLE.create(), null);
					}
				}
			}
			catch (VirusScanException e)
			{
				final VSIServiceException vsiServiceException = new VSIServiceException(e);
				LOCATION.throwing("releaseInstance()", vsiServiceException);
			}
			catch (VSIServiceException vsiEx)
			{
				LOCATION.throwing("releaseInstance()", vsiEx);
			}
			catch (Exception e)
			{
				final VSIServiceException vsiServiceException = new VSIServiceException(e);
				LOCATION.throwing("releaseInstance()", vsiServiceException);
			}
		}
		finally
		{
			LOCATION.exiting();
		}
	}
	
	/**
	 * Implementation of getGroup(String) from VSIService interface. If
	 * vsGroupName was specified, Group interface with actual scan parameters is
	 * returned
	 * 
	 * @param vsGroupName
	 *            name of selected group
	 * @return Group interface with actual scan parameters
	 * @throws VSIServiceException
	 *             if selected virus scan group is not available
	 */
	public Group getGroup(String vsGroupName) throws VSIServiceException
	{
		try
		{
			LOCATION.entering("getGroup(vsGroupName)", new Object[]{vsGroupName});
			try
			{
				Group group = null;
				if (_vsiServiceRuntime.m_VSGroups.containsKey(vsGroupName))
				{
					final Object profile_o = _vsiServiceRuntime.m_VSGroups.get(vsGroupName);
					if (profile_o instanceof VirusScanGroup)
					{
						group = (VirusScanGroup) profile_o;
					}
					else
					{
						throw new VSIServiceException(VSIServiceMessage.ID0114_WRONG_INSTANCE_PASSED.create(), null);
					}
				}
				else
				{
					throw new VSIServiceException(VSIServiceMessage.ID0313_GROUP_NOT_AVAILABLE.create(vsGroupName), null);
				}
				return group;
			}
			catch (VSIServiceException vsiEx)
			{
				LOCATION.throwing("getGroup(vsGroupName)", vsiEx);
				throw vsiEx;
			}
			catch (Exception e)
			{
				final VSIServiceException vsiServiceException = new VSIServiceException(e);
				LOCATION.throwing("getGroup(vsGroupName)", vsiServiceException);
				throw vsiServiceException;
			}
		}
		finally
		{
			LOCATION.exiting();
		}
	}
	
	/**
	 * Implementation of getProfile() from VSIService interface. The default
	 * profile will be returned.
	 * 
	 * @return Profile interface with actual scan parameters
	 * @throws VSIServiceException
	 *             if selected default profile is not available
	 */
	public Profile getProfile() throws VSIServiceException
	{
		String  defaultprofile = _base.getdefaults().getprofile();
		LOCATION.entering("getProfile(default)", new Object[]{defaultprofile});
		if (defaultprofile == null || defaultprofile.length() == 0)
		{
			throw new VSIServiceException(VSIServiceMessage.ID0316_DEFAULTPROFILE_NOT_AVAILABLE.create(), null);
		}
		try
		{
			try
			{
				Profile profile = null;
				profile = getProfile(defaultprofile);
				return profile;
			}
			catch (VSIServiceException vsiEx)
			{
				LOCATION.throwing("getProfile(default)", vsiEx);
				throw vsiEx;
			}
			catch (Exception e)
			{
				final VSIServiceException vsiServiceException = new VSIServiceException(e);
				LOCATION.throwing("getProfile(default)", e);
				throw vsiServiceException;
			}
		}
		finally
		{
			LOCATION.exiting();
		}
	}
	
	/**
	 * Implementation of getProfile(int) from VSIService interface. If a profile
	 * element with position idx in the list of available profiles can be found,
	 * the profile element will be returned.
	 * 
	 * @param idx
	 *            number of selected profile
	 * @return Profile interface with actual scan parameters
	 * @throws VSIServiceException
	 *             if position of selected profile is out of range
	 */
	public Profile getProfile(int idx) throws VSIServiceException
	{
		try
		{
			LOCATION.entering("getProfile(index)", new Object[]{new Integer(idx)});
			try
			{
				Profile pr = null;
				int size = _vsiServiceRuntime.m_VSProfiles.size();
				if (idx < size && idx >= 0)
				{
					Object profile_o;
					Enumeration enum_Profiles = _vsiServiceRuntime.m_VSProfiles.elements();
					int counter = 0;
					while (enum_Profiles.hasMoreElements())
					{
						profile_o = enum_Profiles.nextElement();
						if (idx == counter++)
						{
							if (profile_o instanceof VirusScanProfile)
							{
								pr = (VirusScanProfile) profile_o;
							}
							else
							{
								throw new VSIServiceException(VSIServiceMessage.ID0114_WRONG_INSTANCE_PASSED.create(),
										null);
							}
							return pr;
						}
					}
					throw new VSIServiceException(VSIServiceMessage.ID0100_NO_INSTANCE_AVAILABLE.create(), null);
				}
				else
				{
					throw new VSIServiceException(VSIServiceMessage.ID0309_INDEX_OUT_OF_RANGE.create(
							String.valueOf(idx), String.valueOf(size)), null);
				}
			}
			catch (Exception e)
			{
				final VSIServiceException vsiServiceException = new VSIServiceException(e);
				LOCATION.throwing("getProfile(index)", vsiServiceException);
				throw vsiServiceException;
			}
		}
		finally
		{
			LOCATION.exiting();
		}
	}
	
	/**
	 * Implementation of getProfile(String) from VSIService interface. If a
	 * profile exists, that is named name, the success of selection suitable
	 * Profile Object is returned.
	 * 
	 * @param name
	 *            name of selected profile
	 * @return Profile interface with actual scan parameters
	 * @throws VSIServiceException
	 *             if selected profile doesn't exists
	 */
	public Profile getProfile(String name) throws VSIServiceException
	{
		try
		{
			LOCATION.entering("getProfile(name)", new Object[]{name});
			try
			{
				Profile profile = null;
				if (_vsiServiceRuntime.m_VSProfiles.containsKey(name))
				{
					final Object profile_o = _vsiServiceRuntime.m_VSProfiles.get(name);
					if (profile_o instanceof VirusScanProfile)
					{
						profile = (VirusScanProfile) profile_o;
					}
					else
					{
						throw new VSIServiceException(VSIServiceMessage.ID0114_WRONG_INSTANCE_PASSED.create(), null);
					}
				}
				else
				{
					throw new VSIServiceException(VSIServiceMessage.ID0312_PROFILE_NOT_AVAILABLE.create(name), null);
				}
				return profile;
			}
			catch (VSIServiceException vsiEx)
			{
				LOCATION.throwing("getProfile(name)", vsiEx);
				throw vsiEx;
			}
			catch (Exception e)
			{
				final VSIServiceException vsiServiceException = new VSIServiceException(e);
				LOCATION.throwing("getProfile(name)", vsiServiceException);
				throw vsiServiceException;
			}
		}
		finally
		{
			LOCATION.exiting();
		}
	}
	
	/**
	 * Implementation of addProfile(String, String, Parameter[]) from
	 * VSIService interface. Interface to create a new profile. Creates a new
	 * virus scan profile and returns a Profile interface. If profile already
	 * exists it returns the existing profile
	 * 
	 * @param name
	 *            Profilename
	 * @param description
	 *            user defined description
	 * @param parameters
	 *            needed scan and custom parameters
	 * @return Profile interface with actual scan parameters
	 * @throws VSIServiceException
	 *             if scan profile is not applicable
	 */
	public Profile addProfile(String name, String description, Parameter[] parameters) throws VSIServiceException
	{
		LOCATION.entering("addProfile(name)", new Object[]{name, description, parameters});
		// Rejected before the try block, so this exception is not traced as thrown and no matching
		// exiting call is made.
		if (name == null)
		{
			throw new VSIServiceException(VSIServiceMessage.ID0113_BAD_METHOD_INPUT.create("null",
					"addProfile(name)"), null);
		}
		try
		{
			Profile profile = null;
			try
			{
				if (!_vsiServiceRuntime.m_VSProfiles.containsKey(name))
				{
					// The new profile is given references to the live group and profile tables.
					VirusScanProfile vs = new VirusScanProfile(name, 0,
							_vsiServiceRuntime.m_VSGroups, _vsiServiceRuntime.m_VSProfiles);
					final VSIProfile vsiProfile = new VSIProfile(name, (description != null) ? description : "");

					// A null parameters array yields an empty array. Entries that are neither scan
					// nor custom parameters stay null in vsiParameters, and only accepted
					// parameters are applied to vs.
					VSIParameter[] vsiParameters = new VSIParameter[(parameters != null) ? parameters.length : 0];
					// This check comes after _vsiServiceRuntime has already been dereferenced
					// above, so a null runtime fails earlier with a wrapped NullPointerException.
					if (_vsiServiceRuntime != null)
					{
						for (int i = 0; i < vsiParameters.length; i++)
						{
							if (parameters[i].isScanParameter() || parameters[i].isCustParameter())
							{
								vsiParameters[i] = new VSIParameter(parameters[i].getParameterName(), parameters[i]
										.getParamterType(), parameters[i].getParameterValue());
								vs.setParameter(parameters[i]);
							}
						}
						vsiProfile.setParameters(vsiParameters);
						// The runtime may register the profile itself while it is created. If so,
						// that registered entry is returned; otherwise the locally built vs is put
						// into the table.
						_vsiServiceRuntime.createProfile(vsiProfile);
					}
					else
					{
						throw new VSIServiceException(VSIServiceMessage.ID0312_PROFILE_NOT_AVAILABLE.create(name), null);
					}
					if (_vsiServiceRuntime.m_VSProfiles.containsKey(name))
					{
						profile = getProfile(name);
					}
					else
					{
						_vsiServiceRuntime.m_VSProfiles.put(name, vs);
						profile = vs;
					}
				}
				else
				{
					// An existing name returns the profile already stored, and the description and
					// parameters passed in are ignored.
					Object profile_o = _vsiServiceRuntime.m_VSProfiles.get(name);
					if (profile_o instanceof VirusScanProfile)
					{
						profile = (VirusScanProfile) profile_o;
					}
					else
					{
						throw new VSIServiceException(VSIServiceMessage.ID0114_WRONG_INSTANCE_PASSED.create(), null);
					}
				}
				return profile;
			}
			catch (VSIServiceException vsiEx)
			{
				LOCATION.throwing("addProfile(name)", vsiEx);
				throw vsiEx;
			}
			catch (Exception e)
			{
				final VSIServiceException vsiServiceException = new VSIServiceException(e);
				LOCATION.throwing("addProfile(name)", vsiServiceException);
				throw vsiServiceException;
			}
		}
		finally
		{
			LOCATION.exiting();
		}
	}
	
	/**
	 * Get a internally runtime interface
	 * 
	 * @return The runtime interface
	 * @throws VSIServiceException
	 *             if runtime interface is not available
	 */
	public VSIServiceRuntimeInterface getRuntimeInterface() throws VSIServiceException
	{
		if (_vsiServiceRuntime == null)
		{
			// The cause is a new NullPointerException that carries the reason for the failure.
			throw new VSIServiceException(VSIServiceMessage.ID0207_SERVICE_NOT_STARTED.create(),
					new NullPointerException("VSI runtime instance is null."));
		}
		else
		{
			return _vsiServiceRuntime;
		}
	}	

}
