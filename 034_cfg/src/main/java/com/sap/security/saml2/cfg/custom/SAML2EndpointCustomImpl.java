package com.sap.security.saml2.cfg.custom;

import com.sap.security.core.server.destinations.api.HTTPDestination;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2Service;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;

/**
 * This is a custom implementation of SAML2Endpoint interface.
 * It does not use any internal configuration repository; its values are set through the constructors and setters.
 * 
 * This implementation defines structure for data communication.
 * It does not provide concrete nor default implementations executing real data retrieval.
 */
public class SAML2EndpointCustomImpl implements SAML2Endpoint
{
	/* SAML2 service for which this endpoint is configured */
	private SAML2Service service;

	/* SAML2 binding used by this endpoint */
	private SAML2Binding  binding;

	/* Absolute URL at which this endpoint would be consumed */
	private String location;

	/* Absolute URL at which the response of this endpoint is expected to be consumed */
	private String responseLocation;

	/* Destination name to be used as a endpoint within SOAP communication */
	private String destinationName;

	/* Index of this endpoint within its supported binding type group  */
	private Integer index;

	/* True if this endpoint represents the default one, false otherwise  */
	private boolean isDefault;

	
	/**
	 * Creates a web-browser bound endpoint with the given service, binding and location.
	 */
	public SAML2EndpointCustomImpl( SAML2Service service, SAML2Binding binding, String location ) throws IllegalArgumentException
	{
		if(service == null)
			throw new IllegalArgumentException("SAML2 service argument is mandatory attribute."); //$NON-NLS-1$
		if(binding == null)
			throw new IllegalArgumentException("SAML2 binding argument is mandatory attribute."); //$NON-NLS-1$
		if(location == null)
			throw new IllegalArgumentException("Location argument is mandatory attribute."); //$NON-NLS-1$

		this.service = service;
		this.binding = binding;
		this.location = location;
	}

	/**
	 * Creates a back-channel endpoint using the SOAP binding and the given destination name.
	 */
	public SAML2EndpointCustomImpl(SAML2Service service, String destinationName) throws IllegalArgumentException
	{
		if(service == null)
			throw new IllegalArgumentException("SAML2 service argument is mandatory attribute."); //$NON-NLS-1$
		if(destinationName == null)
			throw new IllegalArgumentException("Destination name argument is mandatory attribute."); //$NON-NLS-1$

		this.service = service;
		this.binding = SAML2Binding.SOAP_BINDING;
		this.destinationName = destinationName;
	}

	/**
	 * It enables to change the SAML2 service attribute without changing the rest of the attribute values.
	 */
	public void setService(SAML2Service service)
	{
		this.service = service;
	}

	/**
	 * It enables to change the SAML2 binding attribute without changing the rest of the attribute values.
	 */
	public void setBinding(SAML2Binding binding)
	{
		this.binding = binding;
	}

	/**
	 * It enables to change the location attribute without changing the rest of the attribute values.
	 */
	public void setLocation(String location)
	{
		this.location = location;
	}

	/**
	 * It enables to change the response location attribute without changing the rest of the attribute values.
	 */
	public void setResponseLocation(String responseLocation)
	{
		this.responseLocation = responseLocation;
	}

	/**
	 * It enables to change the destination name attribute without changing the rest of the attribute values.
	 */
	public void setDestinationName(String destinationName)
	{
		this.destinationName = destinationName;
	}

	/**
	 * It enables to change the index attribute without changing the rest of the attribute values.
	 */
	public void setIndex(Integer index)
	{
		this.index = index;
	}

	/**
	 * It enables to change the default attribute without changing the rest of the attribute values.
	 */
	public void setDefault(boolean isDefault)
	{
		this.isDefault = isDefault;
	}

	/**
	 * Define each SAML2Endpoint as specific for certain SAML2Binding supported.
	 */
	@Override
	public SAML2Binding getBinding()
	{
		return this.binding;
	}

	/**
	 * Destination name used for SOAP communication.
	 */
	@Override
	public String getDestinationName()
	{
		return this.destinationName;
	}

	/**
	 * Not provided by this implementation; always null.
	 */
	@Override
	public HTTPDestination getDestination() throws SAML2ConfigurationException
	{
		return null;
	}

	/**
	 * Defines an index for using certain endpoint within its binding group when create a message.
	 * Returns -1 if no index is set.
	 */
	@Override
	public int getIndex()
	{
		if(this.index == null)
			{return -1;}

		return this.index.intValue();
	}

	@Override
	public String getLocation()
	{
		return this.location;
	}

	@Override
	public String getResponseLocation()
	{
		return this.responseLocation;
	}

	@Override
	public SAML2Service getService()
	{
		return this.service;
	}

	/**
	 * Defines if selected binding and specified endpoint should be considered as preferred for used service.
	 */
	@Override
	public boolean isDefault()
	{
		return this.isDefault;
	}
}
