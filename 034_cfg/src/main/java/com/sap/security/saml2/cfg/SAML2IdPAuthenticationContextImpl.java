/*
 * Holds one mapping from a SAML2 authentication context name to a login module name, stored as an
 * anonymous sub-configuration of a local IdP. readConfiguration loads both names from the
 * "authn_context" and "login_module" properties. The setters change only the in-memory fields, and
 * those values are persisted only when createAndWriteConfiguration runs.
 * getSAML2CfgAuthenticationContext resolves the stored context name into its full configuration
 * through the parent IdP.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2IdPAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.write.SAML2IdPAuthenticationContextSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2IdPAuthenticationContextImpl extends SAML2AnonymousSubCfgObjectBase implements SAML2IdPAuthenticationContext,
		SAML2IdPAuthenticationContextSetter {

	private static final String TOSTRING_PATTERN = "SAML2 authentication context: {0}\n"
			+ "Login module name: {1}\n" + "Cfg path: {2}";

	private static final Logger logger = LoggerFactory.getLogger(SAML2IdPAuthenticationContextImpl.class);

	private static final String KEY_AUTHN_CONTEXT = "authn_context";
	private static final String KEY_LOGIN_MODULE = "login_module";

	/**
	 * Set only by the three-argument constructor. getSAML2CfgAuthenticationContext dereferences it
	 * for any non-empty context name.
	 */
	SAML2LocalIdPImpl parent;
	private String authnContextName;
	private String loginModuleName;
	
	/**
	 * Leaves the parent and both names null.
	 */
	public SAML2IdPAuthenticationContextImpl() {
	}

	public SAML2IdPAuthenticationContextImpl(SAML2LocalIdPImpl parent, String subPath, String propertySheet) {
		super(parent, subPath, propertySheet);
		this.parent = parent;
	}

	@Override
	public String getLoginModuleName() {
		return loginModuleName;
	}
	
	@Override
	public String getSAML2AuthenticationContextName() {
		return authnContextName;
	}

	@Override
	public SAML2CfgAuthenticationContext getSAML2CfgAuthenticationContext() {
		// A null or "" name skips the lookup and logs a warning. A name of only spaces still
		// passes, because it has a length greater than zero.
		if(authnContextName != null && authnContextName.length() > 0) {
			SAML2CfgAuthenticationContext authContext = parent.getAuthenticationContextByName(authnContextName);
			if (authContext == null && logger.isWarnEnabled()) {
				logger.warn("There is not configuration for authentication context with name: {}", authnContextName);
			}
			// The lookup result is returned even when it is null. The warning above is the only
			// sign that the name is unknown.
			return authContext;
		} else {
			if(logger.isWarnEnabled()) {
				logger.warn("Could not obtain the authentication context configuration by empty authentication context name stored in this mapping : {}", this);
			}
		}
		return null;
	}

	@Override
	public void setLoginModuleName(String name) {
		// Changes only the in-memory value, and nothing is stored until
		// createAndWriteConfiguration runs.
		this.loginModuleName = name;
	}
	
	@Override
	public void setSAML2AuthenticationContext(String authnContext) {
		this.authnContextName = authnContext;
	}
	
	@Override
	protected void readConfiguration() {
		// Shares the read logic with write mode, and this class ignores the mode flag.
		readConfiguration(false);
	}
	
	@Override
	protected void readConfiguration(boolean isWriteMode) {
		String dbAuthnContextName = readProperty(KEY_AUTHN_CONTEXT);
		// Overwrites the in-memory fields with the stored values, so any setter changes that were
		// not written are lost.
		authnContextName = dbAuthnContextName;
		loginModuleName = readProperty(KEY_LOGIN_MODULE);
	}

	@Override
	protected void createAndWriteConfiguration(SAML2CfgObject parent, String subPath) throws CfgStorageException {
		// The storage node is created under the parent at subPath first. Both properties are set
		// next, and the write runs last, so the node and both values are saved together.
		super.createConfiguration(parent, subPath);
		setProperty(KEY_AUTHN_CONTEXT, authnContextName);
		setProperty(KEY_LOGIN_MODULE, loginModuleName);
		super.writeConfiguration();
	}

	@Override
	public String toString() {
		// The placeholders {0}, {1} and {2} take the context, the login module and the base
		// description, and a null field appears as "null".
		return MessageFormat.format(TOSTRING_PATTERN, authnContextName, loginModuleName, super.toString());
	}
}
