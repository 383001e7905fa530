package com.sap.security.core.server.vsi.api;

import java.util.Date;

/**
 * This class implements the core component of a provider
 * 
 * @see Adapter
 * @see Server
 * @see Driver
 */
public class Engine
{
	private int    m_MinEngineVersion;
	private int    m_MajEngineVersion;
	private String m_EngineVersionString;
	private Date   m_EngineDate;
	private long   m_KnownViruses;
	private short  m_Drivers;

	/**
	 * Constructor of the Engine Object
	 */
	public Engine(int majorVer,
	              int minorVer,
	              String version,
	              long date,
	              long viruses,
	              short drivers)
	{
		// The constructor takes the major version first, while the fields are assigned minor
		// first. Keep the parameter order when calling.
		this.m_MinEngineVersion = minorVer;
		this.m_MajEngineVersion = majorVer;
		this.m_EngineVersionString = version;
		// Milliseconds since the epoch, as java.util.Date expects. The getter returns this same
		// Date instance.
		this.m_EngineDate = new Date(date);
		this.m_KnownViruses = viruses;
		this.m_Drivers = drivers;
	}

	/**
	 * Returns the major version number of the core component
	 */
	public int getEngineMajorVersion()
	{
		return m_MajEngineVersion;
	}

	/**
	 * Returns the minor version number of the core component
	 */
	public int getEngineMinorVersion()
	{
		return m_MinEngineVersion;
	}

	/**
	 * Returns the version string of the core component
	 */
	public String getEngineVersion()
	{
		return m_EngineVersionString;
	}

	/**
	 * Returns the core component version date
	 */
	public Date getEngineDate()
	{
		return m_EngineDate;
	}

	/**
	 * Returns the number of all known viruses based on the drivers underlying
	 * this virus core engine
	 */
	public long getKnownViruses()
	{
		return m_KnownViruses;
	}

	/**
	 * Returns the number of drivers running on this virus core engine
	 */
	public short getNumberOfDrivers()
	{
		return m_Drivers;
	}

	/**
	 * Returns a short description of the core component object
	 */
	public String toString()
	{
		// A null version string yields "Engine: null" rather than an exception.
		return (new String("Engine: " + getEngineVersion()));
	}

}
