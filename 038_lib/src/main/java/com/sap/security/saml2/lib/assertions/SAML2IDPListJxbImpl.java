/*
 * Converts between a JAXB IDPListType and a list of SAML2IDPEntry wrappers plus a GetComplete URI.
 * The JAXB constructor wraps each non-null JAXB entry in SAML2IDPEntryJxbImpl.
 * convertToSAMLGenerator goes the other way, calling each entry's own convertToSAMLGenerator and
 * collecting the results into a new IDPListType.
 */
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPEntry;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPList;
import com.sap.security.saml2.lib.jaxb.protocol.IDPEntryType;
import com.sap.security.saml2.lib.jaxb.protocol.IDPListType;
import com.sap.security.saml2.lib.jaxb.protocol.ObjectFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * JAXB implementation of a IDP list.
 * 
 */
public class SAML2IDPListJxbImpl implements SAML2IDPList {

	/**
	 * Stays null after the default constructor, or when the JAXB list had no entries, so
	 * getIdPEntries can return null. The list is stored and returned by reference.
	 */
	private List<SAML2IDPEntry> idpEntries;
	private String getComplete;

	/**
	 * Default constructor.
	 */
	public SAML2IDPListJxbImpl() {
		super();
	}

	/**
	 * Constructor.
	 * 
	 * @param jaxbIDPList the initial IDPList
	 */
	public SAML2IDPListJxbImpl(IDPListType jaxbIDPList) {
		super();
		this.getComplete = jaxbIDPList.getGetComplete();
		List<IDPEntryType> jaxbIDPEntires = jaxbIDPList.getIDPEntry();
		// A null or empty JAXB entry list leaves idpEntries null rather than an empty list.
		if (jaxbIDPEntires != null && jaxbIDPEntires.size() > 0) {
			idpEntries = new ArrayList<SAML2IDPEntry>();
			for (IDPEntryType entryType : jaxbIDPEntires) {
				// Null JAXB entries are dropped: a source with three entries, one of them null,
				// yields two wrappers.
				if ( entryType != null ) {
					idpEntries.add(new SAML2IDPEntryJxbImpl(entryType));
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getGetComplete() {
		return this.getComplete;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<SAML2IDPEntry> getIdPEntries() {
		return this.idpEntries;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setGetComplete(String getCompleteURI) {
		this.getComplete = getCompleteURI;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setIdPEntries(List<SAML2IDPEntry> idpEntries) {
		this.idpEntries = idpEntries;
	}

	/**
	 * {@inheritDoc}
	 */
	public IDPListType convertToSAMLGenerator() {
		ObjectFactory factory = new ObjectFactory();
		IDPListType result = factory.createIDPListType();
		// With no entry list the result simply has no IDPEntry children; null entries inside the
		// list are skipped as well.
		if (idpEntries != null) {
			for (SAML2IDPEntry idpEntry : idpEntries) {
				if ( idpEntry != null ) {
					result.getIDPEntry().add(
							idpEntry.convertToSAMLGenerator());
				}
			}
		}
		// GetComplete is copied even when null.
		result.setGetComplete(getComplete);
		return result;
	}
}
