/*
 * Holds one SAML2 authentication context entry (name, alias, HTTP, HTTPS and interactive flags, a
 * custom flag and a rank) as an anonymous sub configuration node. When it is written, the name is
 * looked up among the predefined SAML2AuthenticationContext values. A found context is stored as
 * not custom and keeps its predefined alias, and any other name is stored as custom. Reading fills
 * every field back from storage, while on a writing instance the Boolean and Integer fields stay
 * null until set.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.SAML2AuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.write.SAML2CfgAuthenticationContextSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link SAML2CfgAuthenticationContext} and {@link SAML2CfgAuthenticationContextSetter}
 */
public class SAML2CfgAuthenticationContextImpl extends SAML2AnonymousSubCfgObjectBase implements SAML2CfgAuthenticationContext,
		SAML2CfgAuthenticationContextSetter {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(SAML2CfgAuthenticationContextImpl.class);

	private static final String TOSTRING_PATTERN = "alias: {0}, name: {1}, is HTTP: {2}, is HTTPS: {3}, " +
			"is interactive: {4}, is custom: {5}, rank: {6}, cfg path: {7}";

	private static final String KEY_NAME = "name";

	private static final String KEY_ALIAS = "alias";

	private static final String KEY_IS_HTTP = "isHTTP";

	private static final String KEY_IS_HTTPS = "isHTTPS";

	private static final String KEY_IS_INTERACTIVE = "isInteractive";

	private static final String KEY_IS_CUSTOM = "isCustom";

	private static final String KEY_RANK = "rank";


	private String name;

	private String alias;

	private Boolean isHTTP;

	private Boolean isHTTPS;

	private Boolean isInteractive;

	private Boolean isCustom;
	
	private Integer rank;

	/**
	 * This constructor is for writing configuration
	 */
	public SAML2CfgAuthenticationContextImpl() {
	}

	/**
	 * This constructor is for reading configuration
	 */
	public SAML2CfgAuthenticationContextImpl(SAML2CfgObject parent, String subPath, String propertySheet) {
		// The base constructor runs readConfiguration(false) before this returns, which loads
		// every field from storage.
		super(parent, subPath, propertySheet);
	}

	@Override
	protected void createAndWriteConfiguration(SAML2CfgObject parent, String subPath) throws CfgStorageException {

		// This must come first: it binds the object to the parent path plus subPath and installs
		// the property setter the calls below use, and it throws IllegalStateException on a
		// read-only or already written instance.
		super.createConfiguration(parent, subPath);

		SAML2AuthenticationContext context = SAML2AuthenticationContext.getAuthenticationContextByName(name);

		// When the lookup returns a context whose alias differs from the one set here, both the
		// stored alias and the field become the predefined alias, and a debug message records the
		// swap.
		if (context != null) { //predefined authentication context: its alias cannot be changed
			setProperty(KEY_IS_CUSTOM, false);	//isCustom = false
			if (!context.getAlias().equals(alias)) {
				if (logger.isDebugEnabled()) {
					logger.debug("The alias of the SAML2 standard defined authentication context: {} cannot be changed. " +
							"Instead of the user specified alias: {} will be used: {}", name, alias, context.getAlias());
				}
				alias = context.getAlias();
			}
		} else {
			// Only the stored property records custom; this method leaves the isCustom field as it
			// was.
			setProperty(KEY_IS_CUSTOM, true);
		}

		setProperty(KEY_NAME, name);

		setProperty(KEY_ALIAS, alias);

		// A null Boolean or Integer is passed on as a null string by the base class overloads, so
		// unset flags and an unset rank are written as null values.
		setProperty(KEY_IS_HTTP, isHTTP);

		setProperty(KEY_IS_HTTPS, isHTTPS);

		setProperty(KEY_IS_INTERACTIVE, isInteractive);
		
		setProperty(KEY_RANK, rank);

		super.writeConfiguration();
	}

	@Override
	protected void readConfiguration() {
		readConfiguration(false);
	}

	@Override
	protected void readConfiguration(boolean isWriteMode) {
		name = readProperty(KEY_NAME);
		
		alias = readProperty(KEY_ALIAS);
		
		// A missing boolean property reads as false, so after reading these fields are never null.
		isHTTP = readBooleanProperty(KEY_IS_HTTP, false);
				
		isHTTPS = readBooleanProperty(KEY_IS_HTTPS, false);
				
		isInteractive = readBooleanProperty(KEY_IS_INTERACTIVE, false);
				
		isCustom = readBooleanProperty(KEY_IS_CUSTOM, false);
		
		// Rank stays null when the property is missing, empty or not a valid integer, and an
		// invalid integer only logs a warning.
		rank = readIntegerProperty(KEY_RANK);
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Integer getRank() {
		return rank;
	}

	@Override
	public boolean isCustom() {
		// On a writing instance whose flag was never set, this returns false instead of unboxing
		// null.
		return isCustom != null ? isCustom : false;
	}

	@Override
	public boolean isHTTP() {
		return isHTTP != null ? isHTTP : false;
	}

	@Override
	public boolean isHTTPS() {
		return isHTTPS != null ? isHTTPS : false;
	}

	@Override
	public boolean isInteractive() {
		return isInteractive != null ? isInteractive : false;
	}


	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public void setHTTP(Boolean isHTTP) {
		this.isHTTP = isHTTP;
	}

	@Override
	public void setHTTPS(Boolean isHTTPS) {
		this.isHTTPS = isHTTPS;
	}

	@Override
	public void setInteractive(Boolean isInteractive) {
		this.isInteractive = isInteractive;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setRank(Integer rank) {
		this.rank = rank;
	}

	@Override
	public String toString() {
		return MessageFormat.format(TOSTRING_PATTERN, alias, name, isHTTP, isHTTPS, isInteractive,
				isCustom, rank, super.toString());
	}
}
