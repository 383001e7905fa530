/*
 * Stores one rule entry, an attribute name with a list of values, as a configuration sub-object.
 * The name is written as a string property and the values as a string array property, and both are
 * read back into the fields. The getter hands out a read-only view of the values and never returns
 * null, while the setter keeps the list it is given without copying it.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2AnonymousSubCfgObjectBase;
import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2RuleEntry;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2RuleEntrySetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SAML2RuleEntryImpl extends SAML2AnonymousSubCfgObjectBase implements
		SAML2RuleEntry, SAML2RuleEntrySetter {

	private static final String TOSTRING_PATTERN = "attribute name: {0}, values: {1}, cfg path: {2}";

	private static final String KEY_ATTR_NAME = "attr_name";
	private static final String KEY_ATTR_VALUES = "attr_values";
	
	private String attrName;
	private List<String> attrValues;

	public SAML2RuleEntryImpl() {
		super();
	}

	public SAML2RuleEntryImpl(SAML2CfgObject parent, String subPath,
			String propertySheet) {
		// The three-argument form opens the object in read mode by passing false.
		this(parent, subPath, propertySheet, false);
	}

	public SAML2RuleEntryImpl(SAML2CfgObject parent, String subPath, String propertySheet, boolean isWriteMode) {
		super(parent, subPath, propertySheet, isWriteMode);
	}
	
	@Override
	protected void createAndWriteConfiguration(SAML2CfgObject parent, String subPath) throws CfgStorageException {

		this.createConfiguration(parent, subPath);
		this.setProperty(KEY_ATTR_NAME, this.attrName);
		// A null or empty list writes no values property at all, so a later read finds no values.
		if (this.attrValues != null && this.attrValues.size() > 0) {
			this.setProperty(KEY_ATTR_VALUES, this.attrValues.toArray(new String[this.attrValues.size()]));
		}
		this.writeConfiguration();
	}
	
	@Override
	protected void readConfiguration(boolean isWriteMode) {
		
		this.attrName = readProperty(KEY_ATTR_NAME);
		String[] dbAttrValues = readArrayProperty(KEY_ATTR_VALUES);
		// Arrays.asList wraps the read array in a fixed-size list. When no values are stored,
		// attrValues is not cleared, so any earlier value stays.
		if (dbAttrValues != null && dbAttrValues.length > 0) {
			this.attrValues = Arrays.asList(dbAttrValues);
		} 
	}

	@Override
	protected void readConfiguration() {
		readConfiguration(false);
	}
	
	@Override
	public String getAttributeName() {
		return this.attrName;
	}

	@Override
	public List<String> getAttributeValues() {
		
		//never return null
		if (this.attrValues == null) {
			// The empty list is kept in the field, so later calls return views of this same list.
			this.attrValues = new ArrayList<String>(0);
		}
		
		//return a read only list
		return Collections.unmodifiableList(this.attrValues);
	}
	
	@Override
	public void setAttributeName(String name) {
		this.attrName = name;
	}

	/**
	 * The list is kept by reference, so later changes the caller makes to it show through
	 * getAttributeValues. A null here makes the next getAttributeValues substitute an empty list.
	 */
	@Override
	public void setAttributeValues(List<String> values) {
		this.attrValues = values;
	}

	
	@Override
	public String toString() {
		// MessageFormat prints a null name or list as null.
		return MessageFormat.format(TOSTRING_PATTERN, this.attrName, this.attrValues, super.toString());
	}

}
