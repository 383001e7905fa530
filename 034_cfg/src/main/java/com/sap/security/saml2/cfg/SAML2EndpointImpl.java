/*
 * Holds one SAML2 endpoint (service, binding, index, default flag, location, response location and
 * destination name) in fields that are filled either through the setters or from a stored property
 * sheet by readConfiguration. The setters change only the in-memory fields; nothing is stored
 * until createAndWriteConfiguration runs. getIndex and isDefault substitute -1 and false when
 * their boxed fields are null. getDestination resolves the stored destination name through
 * DestinationUtil each time it is called.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.core.server.destinations.api.HTTPDestination;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2Service;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.write.SAML2EndpointSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.DestinationUtil;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2EndpointImpl extends SAML2AnonymousSubCfgObjectBase implements SAML2Endpoint, SAML2EndpointSetter {
	
	private static final Logger logger = LoggerFactory.getLogger(SAML2EndpointImpl.class);
	
	/**
	 * The placeholders map, by position, to the arguments passed in toString, with {7} filled by
	 * the superclass toString.
	 */
	private static final String TOSTRING_PATTERN = "Service: {0}, binding: {1}, index: {2}, default: {3}, location: {4}, response location: {5}, destination name: {6}, cfg path: {7}";
	
	/**
	 * Property keys in the endpoint's sheet; readConfiguration and createAndWriteConfiguration
	 * must use the same names for values to round-trip.
	 */
	private static final String KEY_SERVICE             = "service";
	private static final String KEY_BINDING             = "binding";
	private static final String KEY_INDEX               = "index";
	private static final String KEY_DEFAULT             = "default";
	private static final String KEY_LOCATION            = "location";
	private static final String KEY_RESPONSE_LOCATION   = "response_location";
	private static final String KEY_DESTINATION_NAME    = "destination_name";
	
	private SAML2Service service;
	private SAML2Binding binding;
	/**
	 * Boxed so that "not set" (null) can be told apart from a real value.
	 */
	private Integer index;
	private Boolean isDefault;
	private String location;
	private String responseLocation;
	private String destinationName;
	
	/**
	 * No-arg form, filled through the setters before createAndWriteConfiguration stores it.
	 */
	public SAML2EndpointImpl() {
	}
	
	public SAML2EndpointImpl(SAML2CfgObject parent, String subPath, String propertySheet) {
		super(parent, subPath, propertySheet);
	}
	
	@Override
	public SAML2Binding getBinding() {
		return binding;
	}

	@Override
	public HTTPDestination getDestination() throws SAML2ConfigurationException {
		// With no destination name configured, a debug message is logged and null is returned. Any
		// failure of the lookup becomes a SAML2ConfigurationException naming the destination.
		if(destinationName != null) {
			try {
				return DestinationUtil.getDestination(destinationName);
			} catch (Exception e) {
				throw new SAML2ConfigurationException("Could not obtain destination with name: " + destinationName);			}
		} else {
			if(logger.isDebugEnabled()) {
				logger.debug("Could not obtain destination, because there is not configured destination name");
			}
			
			return null;
		}
	}
	
	@Override
	public String getDestinationName() {
		return destinationName;
	}

	@Override
	public int getIndex() {
		// Returns -1 when no index was set or read.
		return index != null ? index.intValue() : -1;
	}

	@Override
	public String getLocation() {
		return location;
	}

	@Override
	public String getResponseLocation() {
		return responseLocation;
	}

	@Override
	public SAML2Service getService() {
		return service;
	}

	@Override
	public boolean isDefault() {
		return isDefault != null ? isDefault.booleanValue() : false;
	}

	@Override
	public void setBinding(final SAML2Binding binding) {
		this.binding = binding;
	}
	
	@Override
	public void setDefault(final Boolean isDefault) {
		this.isDefault = isDefault;
	}
	
	@Override
	public void setDestinationName(final String name) {
		destinationName = name;
	}
	
	@Override
	public void setIndex(final Integer index) {
		this.index = index;
	}
	
	@Override
	public void setLocation(final String location) {
		this.location = location;
	}

	@Override
	public void setResponseLocation(final String responseLocation) {
		this.responseLocation = responseLocation;
	}

	@Override
	public void setService(final SAML2Service service) {
		this.service = service;
	}

	@Override
	protected void createAndWriteConfiguration(final SAML2CfgObject parent, final String subPath) throws CfgStorageException {
		super.createConfiguration(parent, subPath);
		
		// Service and binding are stored by name and skipped when null, because calling getName on
		// null would throw. The remaining values are passed on as they are.
		if(service != null) {
			setProperty(KEY_SERVICE, service.getName());
		}
		if(binding != null) {
			setProperty(KEY_BINDING, binding.getName());
		}
		setProperty(KEY_INDEX, index);
		setProperty(KEY_DEFAULT, isDefault);
		setProperty(KEY_LOCATION, location);
		setProperty(KEY_RESPONSE_LOCATION, responseLocation);
		setProperty(KEY_DESTINATION_NAME, destinationName);
		
		// Persists only after every property has been set on the new sub-configuration.
		super.writeConfiguration();
	}

	@Override
	protected void readConfiguration() {
		readConfiguration(false);
	}

	@Override
	protected void readConfiguration(final boolean isWriteMode) {
		// Service and binding are resolved from their stored names through the enums' own lookups.
		service = SAML2Service.getService(readProperty(KEY_SERVICE));
		binding = SAML2Binding.getBinding(readProperty(KEY_BINDING));
		final String dbValue = readProperty(KEY_INDEX);
		// A missing or empty index leaves the field unchanged. A non-numeric value such as "abc"
		// logs a warning and also leaves it unchanged, so on a fresh object getIndex still returns
		// -1.
		if(dbValue != null && dbValue.length() > 0) {
			try {
				index = Integer.parseInt(dbValue);
			} catch (Exception e) {
				if (logger.isWarnEnabled()) {
					logger.warn("Configured value for endpoint index is not a number: {}", dbValue);
				}
			}
		}
		// Defaults to "false" when absent. parseBoolean yields true only for "true" in any letter
		// case, so "yes" reads as false.
		isDefault = Boolean.parseBoolean(readProperty(KEY_DEFAULT, "false"));
		location = readProperty(KEY_LOCATION);
		responseLocation = readProperty(KEY_RESPONSE_LOCATION);
		destinationName = readProperty(KEY_DESTINATION_NAME);
	}
	
	@Override
	public String toString() {
		return MessageFormat.format(TOSTRING_PATTERN,
				service, binding, index, isDefault, location, responseLocation, destinationName, super.toString());
	}
	
}
