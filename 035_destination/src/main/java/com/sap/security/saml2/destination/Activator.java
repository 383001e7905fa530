/*
 * Registers one SAML2AuthenticationSpi as an OSGi AuthenticationSpi service when the bundle
 * starts, and unregisters it when the bundle stops. Both methods are synchronized and check the
 * held registration, so a repeated start or stop does nothing.
 */
package com.sap.security.saml2.destination;

import com.sap.security.destinations.http.AuthenticationSpi;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Activator of the OSGi bundle. 
 * This bundle registers the SAML 2.0 authentication spi based on {@link SAML2AuthenticationSpi}.
 */
public 
class Activator implements BundleActivator {
	private ServiceRegistration _registration;
	
	public 
	synchronized 
	void start(BundleContext context) throws Exception {
		if ( _registration == null ) {
			SAML2AuthenticationSpi spi = new SAML2AuthenticationSpi();
			Hashtable properties = new Hashtable();
			// Tags the service with its mechanism type, "SAML2".
			properties.put("Authentication", SAML2AuthenticationSpi.TYPE);
			
			_registration = context.registerService(AuthenticationSpi.class.getName(), spi, properties);
		}
	}

	public 
	synchronized 
	void stop(BundleContext context) throws Exception {
		if ( _registration != null ) {
			_registration.unregister();
			// Clearing the field lets a later start register a fresh service.
			_registration = null;
		}
	}
	
}
