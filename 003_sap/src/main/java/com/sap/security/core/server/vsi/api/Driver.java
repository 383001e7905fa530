package com.sap.security.core.server.vsi.api;

import java.util.Date;

/**
 * This class implements the driver component as the smallest accessible
 * component of a Provider
 * 
 * @see Adapter
 * @see Server
 * @see Engine
 */
public final class Driver
{
	/**
	 * Immutable apart from the Date, which is built once and handed out as the same instance by
	 * getDriverDate().
	 */
	private int    m_MinDriverVersion;
	private int    m_MajDriverVersion;
	private String m_DriverName;
	private Date   m_DriverDate;
	private long   m_KnownViruses;

	/**
	 * Constructor of the Driver object <br>
	 * 
	 * @param majorVer
	 *            Major version number of the driver
	 * @param minorVer
	 *            Minor version number of the driver
	 * @param name
	 *            Product name of the driver
	 * @param date
	 *            Driver date as long value of the underlying virus patter
	 * @param viruses
	 *            Number of viruses in the driver patterns
	 */
	public Driver(int majorVer, int minorVer, String name, long date, long viruses)
	{
		this.m_MajDriverVersion = majorVer;
		this.m_MinDriverVersion = minorVer;
		this.m_DriverName = name;
		// The long is taken as milliseconds since the epoch, as java.util.Date expects.
		this.m_DriverDate = new Date(date);
		this.m_KnownViruses = viruses;
	}

	/**
	 * Returns the major version of the driver
	 */
	public int getDriverMajorVersion()
	{
		return m_MajDriverVersion;
	}

	/**
	 * Returns the minor version of the driver
	 */
	public int getDriverMinorVersion()
	{
		return m_MinDriverVersion;
	}

	/**
	 * Returns the name of the driver
	 */
	public String getDriverName()
	{
		return m_DriverName;
	}

	/**
	 * Returns the driver date as object
	 */
	public Date getDriverDate()
	{
		return m_DriverDate;
	}

	/**
	 * Returns the number of detectable viruses of the underlying driver pattern
	 */

	public long getNumberOfKnwonViruses()
	{
		return m_KnownViruses;
	}

	/**
	 * Returns a short description text of the driver object
	 */
	public String toString()
	{
		// Only the name is shown, so drivers with equal names print alike, and a null name prints
		// as "null".
		return (getDriverName());
	}
}
