/*
 * Holds an identity provider entry: a provider ID plus an optional name and location. It is built
 * either from a provider ID alone or by copying a JAXB IDPEntryType. The provider ID has no
 * setter, so it is fixed once the object is constructed. convertToSAMLGenerator writes the current
 * fields into a fresh JAXB object each time.
 */
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPEntry;
import com.sap.security.saml2.lib.jaxb.protocol.IDPEntryType;
import com.sap.security.saml2.lib.jaxb.protocol.ObjectFactory;

/**
 * 
 * JAXB implementation of a IDP entry.
 * 
 */
public class SAML2IDPEntryJxbImpl implements SAML2IDPEntry {

	private String providerID;
	private String name;
	private String location;

	/**
	 * Constructor.
	 * 
	 * @param providerID
	 * @throws SAML2Exception 
	 */
	public SAML2IDPEntryJxbImpl(String providerID) throws SAML2Exception {
		// Only this constructor rejects a null provider ID; the JAXB constructor copies whatever
		// the source holds, null included.
		if ( null == providerID ) {
			throw new SAML2Exception("Provider id cannot be null");
		}
		this.providerID = providerID;
	}

	/**
	 * Constructor
	 * 
	 * @param idpEntry the JAXB IDP entry
	 */
	public SAML2IDPEntryJxbImpl(IDPEntryType idpEntry) {
		// Values are copied once, so later edits to the JAXB source are not seen here; a null
		// idpEntry throws NullPointerException.
		this.providerID = idpEntry.getProviderID();
		this.name = idpEntry.getName();
		this.location = idpEntry.getLoc();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getLocation() {
		return this.location;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getProviderID() {
		return this.providerID;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * {@inheritDoc}
	 */
	public IDPEntryType convertToSAMLGenerator() {
		// A new JAXB object is made on every call, so edits to the returned object never flow back
		// into this entry.
		ObjectFactory factory = new ObjectFactory();
		IDPEntryType idpEntry = factory.createIDPEntryType();
		idpEntry.setProviderID(providerID);
		idpEntry.setName(name);
		idpEntry.setLoc(location);
		return idpEntry;
	}
}
