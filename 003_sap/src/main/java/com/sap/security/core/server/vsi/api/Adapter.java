package com.sap.security.core.server.vsi.api;

import com.sap.security.core.server.vsi.api.exception.VSIServiceException;

/**
 * Interface for the VSA VSI 2.0 Adapter Object This interface provides
 * information on the currently used Adapter core and driver configuration.
 * 
 * @see VSI
 * @see Provider
 * @see Server
 */
public interface Adapter extends Provider
{

	/* ---------------------- Adapter properties ---------------------------- */

	/**
	 * Returns the name of the Adapter object
	 */
	String getName();

	/**
	 * Returns the major version number of the used core library
	 * 
	 * @see Engine
	 */
	int getVsaMajorVersion() throws VSIServiceException;

	/**
	 * Returns the minor version number of the used core library
	 * 
	 * @see Engine
	 */
	int getVsaMinorVersion() throws VSIServiceException;

	/**
	 * Returns the name of the VSA core library vendor
	 * 
	 * @return Name of the core library vendor
	 * @throws VSIServiceException
	 */
	String getVsaVendorName() throws VSIServiceException;

	/**
	 * Returns additional information text of the VSA core library vendor
	 */
	String getVendorInfoText() throws VSIServiceException;

}
