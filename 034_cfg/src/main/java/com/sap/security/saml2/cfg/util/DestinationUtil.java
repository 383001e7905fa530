/*
 * Wraps the destination service, fetched from DestinationServiceLocator on every call, to look up,
 * create, update, remove and list destinations of type "HTTP" that hold endpoint URLs. The class
 * keeps no state beyond its constants and logger. The three-argument createDestination builds a
 * name that is not already taken, stores the destination and returns that name, turning any
 * failure into SAML2ConfigurationException. The other methods pass the service's exceptions
 * straight through to the caller.
 */
package com.sap.security.saml2.cfg.util;

import com.sap.security.core.server.destinations.api.DestinationException;
import com.sap.security.core.server.destinations.api.DestinationService;
import com.sap.security.core.server.destinations.api.DestinationServiceLocator;
import com.sap.security.core.server.destinations.api.HTTPDestination;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;

import java.rmi.RemoteException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DestinationUtil {

	/**
	 * Every call passes this type to the service, and lookups cast their results to
	 * HTTPDestination.
	 */
	private static final String DESTINATION_TYPE_HTTP = "HTTP";

	/**
	 * Generated names take the form prefix + provider + "_" + suffix; for example, provider "idp1"
	 * with suffix "ars" gives "saml2_idp1_ars".
	 */
	private static final String PREFIX_FOR_NEW_DESTINATIONS = "saml2_";

	private static final Logger logger = LoggerFactory.getLogger(DestinationUtil.class);

	public static HTTPDestination getDestination(String destinationName) throws DestinationException, RemoteException {
		DestinationService destinationService = DestinationServiceLocator.getInstance();
		HTTPDestination destination = (HTTPDestination) destinationService.getDestination(DESTINATION_TYPE_HTTP, destinationName);

		// A null result is only logged here and is still returned, so callers must handle a
		// missing destination.
		if (logger.isDebugEnabled()) {
			if (destination != null) {
				logger.debug("Destination with name {} found.", destinationName);
			} else {
				logger.debug("Destination with name {} not found.", destinationName);
			}
		}

		return destination;
	}

	/**
	 * Yields null when no destination has that name; otherwise it yields the stored URL.
	 */
	public static String getDestinationURL(String destinationName) throws DestinationException, RemoteException {
		HTTPDestination destination = getDestination(destinationName);
		if (destination != null) {
			return destination.getUrl();
		}
		return null;
	}

	public static String createDestination(String providerName, String suffix, String url) throws SAML2ConfigurationException {
		String destinationName = PREFIX_FOR_NEW_DESTINATIONS + providerName + "_" + suffix;
		try {
			DestinationService destinationService = DestinationServiceLocator.getInstance();
			HTTPDestination destination = (HTTPDestination) destinationService.createDestination(DESTINATION_TYPE_HTTP);
			destination.setUrl(url);

			// Generate destination name if destination exists
			int index = 1;
			String tempName = destinationName;
			// Numbered suffixes are always added to the base name, not chained. If
			// "saml2_idp1_ars" exists, the loop tries "saml2_idp1_ars_1", then "saml2_idp1_ars_2",
			// and so on until a name is free.
			while (destinationService.existsDestination(DESTINATION_TYPE_HTTP, tempName)) {
				tempName = destinationName + "_" + index;
				index++;
			}
			destinationName = tempName;

			// The name is set only after the probe, so the stored name and the returned name are
			// the same.
			destination.setName(destinationName);

			destinationService.storeDestination(DESTINATION_TYPE_HTTP, destination);

			if (logger.isDebugEnabled()) {
				logger.debug("Created destination with name: {} and location url: {}", destinationName, url);
			}
		} catch (Exception e) {
			// The exception is the last array element after the two placeholder values, so SLF4J
			// logs it as a throwable with its stack trace.
			logger.error("Could not create destination with name: {} and location: {}", new Object[] { destinationName, url, e });
			throw new SAML2ConfigurationException("Could not create destination with name: " + destinationName + " and location: " + url, e);
		}
		return destinationName;
	}

	/**
	 * Stores under exactly the given name with no uniqueness probe. It returns the destination
	 * read back from the service, not the local object.
	 */
	public static HTTPDestination createDestination(String destinationName, String url) throws DestinationException, RemoteException {
		DestinationService destinationService = DestinationServiceLocator.getInstance();
		HTTPDestination destination = (HTTPDestination) destinationService.createDestination(DESTINATION_TYPE_HTTP);
		destination.setUrl(url);
		destination.setName(destinationName);
		destinationService.storeDestination(DESTINATION_TYPE_HTTP, destination);
		if (logger.isDebugEnabled()) {
			logger.debug("Created destination " + destinationName + ":" + url);
		}
		return (HTTPDestination) destinationService.getDestination(DESTINATION_TYPE_HTTP, destinationName);
	}

	public static void updateDestination(String destinationName, String url) throws DestinationException, RemoteException {
		DestinationService destinationService = DestinationServiceLocator.getInstance();
		// The destination must already exist; its URL is replaced and the entry is written back
		// under the same name.
		HTTPDestination destination = (HTTPDestination) destinationService.getDestination(DESTINATION_TYPE_HTTP, destinationName);
		destination.setUrl(url);
		destination.setName(destinationName);
		destinationService.updateDestination(DESTINATION_TYPE_HTTP, destination);
		if (logger.isDebugEnabled()) {
			logger.debug("Updated destination " + destinationName + ":" + url);
		}
	}

	public static void deleteDestination(String name) throws DestinationException, RemoteException {
		DestinationServiceLocator.getInstance().removeDestination(DESTINATION_TYPE_HTTP, name);
	}
	
	/**
	 * Returns false both when the destination is absent and when the check throws
	 * DestinationException.
	 */
	public static boolean existDestination(String destinationName){
	    try {
	      return    DestinationServiceLocator.getInstance().existsDestination(DESTINATION_TYPE_HTTP, destinationName);
	   } catch (DestinationException e) {
	      logger.debug("Exception checking if destination exists",e);
	      return false;
	   }
	}
	
	/**
	 * Writes the caller's object as it is, so its name must already identify the stored entry.
	 */
	public static void updateDestination(HTTPDestination destination) throws DestinationException, RemoteException {
		DestinationServiceLocator.getInstance().updateDestination(DESTINATION_TYPE_HTTP, destination);
	}
	
	public static List<String> getDestinationNames() throws DestinationException, RemoteException {
		List<String> list = DestinationServiceLocator.getInstance().getDestinationNames(DESTINATION_TYPE_HTTP);
		return list;
	}

}
