package com.sap.security.core.server.vsi.api;

import com.sap.security.core.server.vsi.api.exception.VSIServiceException;

import java.util.Date;

/**
 * This class provides access to the server properties
 * 
 * @see Adapter
 * @see Provider
 */
public interface Server extends Provider
{

	/*
	 *  --------------------- Server properties --------------------------
	 */

	/**
	 * Returns the name of the server instance
	 */
	String getName();

	/**
	 * Returns an up to 64 char long string containing an indicator and serial
	 * number of the build
	 */
	String getBuildInfo() throws VSIServiceException;

	/**
	 * Returns the date on which the server was started up
	 */
	Date getStartupDate() throws VSIServiceException;

	/**
	 * Returns the major version number of the server
	 */
	int getServerMajorVersion() throws VSIServiceException;

	/**
	 * Returns the minor version number of the server
	 */
	int getServerMinorVersion() throws VSIServiceException;

	/**
	 * Returns the version string of the server
	 */
	String getServerVersion() throws VSIServiceException;

	/**
	 * Returns the Adapter object used by this server
	 */
	Adapter getAdapter();

	/**
	 * Returns <code>true</code> if the server runs on this host
	 */
	boolean isLocalHost();

	/**
	 * Closes the connections to the server
	 */
	void closeServer();

	/**
	 * Returns <code>true</code> if the server is available
	 */
	boolean getLoad() throws VSIServiceException;

	/**
	 * Returns the load of the server; with <code>cached</code> the value last read
	 */
	int getLoad(boolean cached) throws VSIServiceException;

}
