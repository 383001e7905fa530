/*
 * Keeps a map from service key to entrance location, stored as one property per entry in the
 * sub-configuration at relative path "entrance_locations". readConfiguration rebuilds the map from
 * every key in the sheet. createAndWriteConfiguration deletes the stored object and rewrites it
 * from the current map, so the stored entries end up matching the map exactly.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SAML2EntranceLocationMappingsImpl extends SAML2SubCfgObjectBase {

	private static final String RELATIVE_PATH = "entrance_locations";

	private Map<String, String> mappings;
	
	public SAML2EntranceLocationMappingsImpl() {
	}
	
	public SAML2EntranceLocationMappingsImpl(SAML2CfgObject parent) {
		super(parent, RELATIVE_PATH);
	}

	@Override
	protected void readConfiguration() {
		// Starts from a new map on each read, so entries from an earlier read do not remain.
		mappings = new HashMap<String, String>();
		String[] keys = getCfgPropertySheetKeys();
		for(String key : keys) {
			String value = readProperty(key);
			mappings.put(key, value);
		}
	}

	@Override
	protected void createAndWriteConfiguration(final SAML2CfgObject parent)
			throws CfgStorageException {
		createConfiguration(parent, RELATIVE_PATH);
		// Deleting before setting properties removes keys that were dropped from the map since the
		// last write.
		deleteCfgObject(this);
		
		// A null or empty map sets no properties, but writeConfiguration still runs after the
		// delete.
		if(mappings != null && mappings.size() > 0) {
			final Set<String> keys = mappings.keySet();
			for(String key : keys) {
				final String value = mappings.get(key); 
				setProperty(key, value);
			}
		}
		
		writeConfiguration();
	}
	
	/**
	 * mappings stays null until readConfiguration or the setter has run, so this call needs one of
	 * them first.
	 */
	public String getEntranceLocation(final String service) {
		return mappings.get(service);
	}

	/**
	 * Returns the held map itself, not a copy, so changes to it affect later writes.
	 */
	public Map<String, String> getEntranceLocationMappings() {
		return mappings;
	}

	public void setEntranceLocationMappings(Map<String, String> mappings) {
		this.mappings = mappings;
	}
	
	@Override
	public String toString() {
		return new StringBuilder()
				.append("Entrance location mappings: ")
				.append(mappings).toString();
	}

}
