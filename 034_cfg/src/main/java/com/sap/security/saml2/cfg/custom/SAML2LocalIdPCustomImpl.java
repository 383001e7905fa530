/*
 * Holds a local identity provider's configuration in plain fields filled by the constructor and
 * setters, with no repository behind it. The assertion validity and session lifetime getters
 * return the stored value only when it is positive, and otherwise the matching
 * SAML2ConfigurationCustomConstants default. The SSO, single logout and manage name ID locations
 * and binding sets fall back to those constants when null. Each HardCoded location getter
 * delegates to the plain getter, so one setter call changes both. The remaining interface methods
 * return fixed values or null, whatever the setters do.
 */
package com.sap.security.saml2.cfg.custom;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2BindingDirection;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Affiliation;
import com.sap.security.saml2.cfg.interfaces.read.SAML2IdPAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2RedirectApplicationConfiguration;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalIdP;

import java.security.PrivateKey;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * This is a custom implementation of SAML2LocalIdP interface.
 * It does not use any internal configuration repository; its values are set through the constructor and setters.
 * 
 * This implementation defines structure for data communication.
 * It does not provide concrete nor default implementations executing real data retrieval.
 */
public class SAML2LocalIdPCustomImpl extends SAML2LocalProviderCustomImpl implements SAML2LocalIdP
{
	/**
	 * These are zero until a setter is called, and the getters treat zero or negative as unset.
	 */
	private int    assertionValidityNotAfterInMinutes;
	private int    assertionValidityNotBeforeInMinutes;
	private int    sessionLifetimeInMinutes;
	/**
	 * Null means the SAML2ConfigurationCustomConstants default is used; calling the matching
	 * setter with null restores that default.
	 */
	private String ssoLocationRelative      		= null;
	private Set<SAML2Binding> ssoSupportedBindings = null;
	private String mniLocationRelative     		= null;
	private Set<SAML2Binding> mniSupportedBindings = null;
	private String sloLocationRelative     		= null;
	private Set<SAML2Binding> sloSupportedBindings = null;
	
	public SAML2LocalIdPCustomImpl(String name, PrivateKey signingKey, PrivateKey decryptionKey) throws IllegalArgumentException
	{
		super(name, signingKey, decryptionKey);
	}
	
	/**
	 * It enables to change the assertionValidityNotAfterInMinutes attribute without changing the rest of the attribute values.
	 */
	public void setAssertionValidityNotAfter(int assertionValidityNotAfterInMinutes)
	{
		// Stored as given, including zero or negative values, which the getter then replaces with
		// the default.
		this.assertionValidityNotAfterInMinutes = assertionValidityNotAfterInMinutes;
	}

	/**
	 * It enables to change the assertionValidityNotBeforeInMinutes attribute without changing the rest of the attribute values.
	 */
	public void setAssertionValidityNotBefore(int assertionValidityNotBeforeInMinutes)
	{
		this.assertionValidityNotBeforeInMinutes = assertionValidityNotBeforeInMinutes;
	}
	
	/**
	 * It enables to change the sessionLifetimeInMinutes attribute without changing the rest of the attribute values.
	 */
	public void setSessionLifetime(int sessionLifetimeInMinutes)
	{
		this.sessionLifetimeInMinutes = sessionLifetimeInMinutes;
	}
	
	/**
	 * This class holds no affiliations. Both affiliation methods return null rather than an empty
	 * collection, so callers must check for null.
	 */
	@Override
	public SAML2Affiliation getAffiliation(String affiliationName)
	{
		return null;
	}
	@Override
	public Collection<SAML2Affiliation> getAffiliations()
	{
		return null;
	}
	@Override
	public int getAssertionValidityNotAfterInMinutes()
	{
		// For example, after setAssertionValidityNotAfter(15) this returns 15, while 0 or -3
		// returns DEFAULT_ASSERTION_VALIDITY_NOT_AFTER, which is 10.
		if(this.assertionValidityNotAfterInMinutes > 0)	{return this.assertionValidityNotAfterInMinutes;}
		else 											{return SAML2ConfigurationCustomConstants.DEFAULT_ASSERTION_VALIDITY_NOT_AFTER;}
	}
	@Override
	public int getAssertionValidityNotBeforeInMinutes()
	{
		if(this.assertionValidityNotBeforeInMinutes > 0)	{return this.assertionValidityNotBeforeInMinutes;}
		else 												{return SAML2ConfigurationCustomConstants.DEFAULT_ASSERTION_VALIDITY_NOT_BEFORE;}
	}
	@Override
	public String getCDCDomain()
	{
		return null;
	}
	/**
	 * The CDC values are fixed and no setter affects them; the CDC domain itself is null.
	 */
	@Override
	public int getCDCDomainRelaxationLevel()
	{
		return 1;
	}
	@Override
	public int getCDCMaxAge()
	{
		return -1;
	}
	/**
	 * No authentication context lists are stored, so both the HTTP and HTTPS variants return null.
	 */
	@Override
	public List<SAML2IdPAuthenticationContext> getDefaultIdPAuthnContextsHTTP()
	{
		return null;
	}
	@Override
	public List<SAML2IdPAuthenticationContext> getDefaultIdPAuthnContextsHTTPS()
	{
		return null;
	}
	@Override
	public String getExternalIdPDiscoveryWriteServiceUrl()
	{
		return null;
	}
	@Override
	public int getGlobalSessionLifetimeInSeconds()
	{
		// Multiplies minutes by 60. For example, setSessionLifetime(45) gives 2700, while 0 or a
		// negative value gives 60 * 60 = 3600 from DEFAULT_GLOBAL_SESSION_LIFETIME_IN_MINUTES.
		if(this.sessionLifetimeInMinutes > 0)	{return this.sessionLifetimeInMinutes * 60;}
		else 									{return SAML2ConfigurationCustomConstants.DEFAULT_GLOBAL_SESSION_LIFETIME_IN_MINUTES*60;}
	}
	/**
	 * Lookups by alias or by name return null for any argument, because no contexts are stored.
	 */
	@Override
	public SAML2IdPAuthenticationContext getIdPAuthnContextByAlias(String authnContextAlias)
	{
		return null;
	}
	@Override
	public SAML2IdPAuthenticationContext getIdPAuthnContextByName(String authnContextName)
	{
		return null;
	}
	@Override
	public Collection<SAML2IdPAuthenticationContext> getIdPAuthnContexts()
	{
		return null;
	}
	@Override
	public SAML2BindingDirection getIdPInitiatedSingleLogoutDirection()
	{
		return null;
	}
	/**
	 * This class offers no modifiable view, so callers get null rather than an exception.
	 */
	@Override
	public SAML2ModifiableLocalIdP getModifiableLocalIdP() throws SAML2ConfigurationException
	{
		return null;
	}
	@Override
	public Integer getProxyRestriction()
	{
		return 1;
	}

	/**
	 * Default constants returned configurable with methods below.
	 */
	@Override
	public String getManageNameIDLocationHardCoded() {
		// Delegating means a location set with setManageNameIDLocation is also what this HardCoded
		// variant reports; by default both give /saml2/idp/mni.
		return this.getManageNameIDLocation();
	}
	public String getManageNameIDLocation()
	{
		if(this.mniLocationRelative != null)
			return this.mniLocationRelative;

		return SAML2ConfigurationCustomConstants.MANAGE_NAME_ID_RELATIVE_LOCATION_IdP;
	}
	public void setManageNameIDLocation(String location)
	{
		this.mniLocationRelative = location;
	}
	@Override
	public Set<SAML2Binding> getManageNameIDSupportedBindings()
	{
		// The set passed to the setter is returned as held. Without one, the shared constant is
		// returned, which starts empty.
		if(this.mniSupportedBindings != null)
			return this.mniSupportedBindings;

		return SAML2ConfigurationCustomConstants.SUPPORTED_BINDINGS_MANAGE_NAME_ID;
	}
	public void setManageNameIDSupportedBindings(Set<SAML2Binding> supportedBindings)
	{
		this.mniSupportedBindings = supportedBindings;
	}

	@Override
	public String getSingleLogoutLocationHardCoded() {
		// Delegates in the same way, so by default both single logout getters give /saml2/idp/slo.
		return this.getSingleLogoutLocation(); 
	}
	public String getSingleLogoutLocation()
	{
		if(this.sloLocationRelative != null)
			return this.sloLocationRelative;

		return SAML2ConfigurationCustomConstants.SINGLE_LOGOUT_RELATIVE_LOCATION_IdP;
	}
	public void setSingleLogoutLocation(String location)
	{
		this.sloLocationRelative = location;
	}
	@Override
	public Set<SAML2Binding> getSingleLogoutSupportedBindings()
	{
		if(this.sloSupportedBindings != null)
			return this.sloSupportedBindings;

		return SAML2ConfigurationCustomConstants.SUPPORTED_BINDINGS_SINGLE_LOGOUT;
	}
	public void setSingleLogoutSupportedBindings(Set<SAML2Binding> supportedBindings)
	{
		this.sloSupportedBindings = supportedBindings;
	}

	@Override
	public String getSingleSignOnLocationHardCoded()
	{
		// Delegates in the same way, so by default both SSO getters give /saml2/idp/sso.
		return this.getSingleSignOnLocation();
	}
	public String getSingleSignOnLocation()
	{
		if(this.ssoLocationRelative != null)
			return this.ssoLocationRelative;

		return SAML2ConfigurationCustomConstants.SINGLE_SIGN_ON_RELATIVE_LOCATION;
	}
	public void setSingleSignOnLocation(String location)
	{
		this.ssoLocationRelative = location;
	}
	@Override
	public Set<SAML2Binding> getSingleSignOnSupportedBindings()
	{
		if(this.ssoSupportedBindings != null)
			return this.ssoSupportedBindings;

		return SAML2ConfigurationCustomConstants.SUPPORTED_BINDINGS_SINGLE_SIGN_ON;
	}
	public void setSingleSignOnSupportedBindings(Set<SAML2Binding> supportedBindings)
	{
		this.ssoSupportedBindings = supportedBindings;
	}

	/**
	 * Default behavior properties returned as fixed values.
	 */
	
	@Override
	public Set<String> getSupportedIdPAuthnContextNames()
	{
		return EMPTY_SET;
	}
	@Override
	public boolean isDisplaySAML2ErrorPageEnabled()
	{
		return false;
	}
	/**
	 * The initiation flags are fixed: IdP- and SP-initiated SSO and SLO are enabled, and MNI is
	 * disabled in both directions. No setter changes them.
	 */
	@Override
	public boolean isIdPInitiatedSLOEnabled()
	{
		return true;
	}
	@Override
	public boolean isIdPInitiatedSSOEnabled()
	{
		return true;
	}
	@Override
	public boolean isIdPInitiatedMNIEnabled()
	{
		return false;
	}
	@Override
	public boolean isMultipleGlobalSessionsAllowed()
	{
		return true;
	}
	@Override
	public boolean isProxyingEnforced()
	{
		return false;
	}
	@Override
	public boolean isSPInitiatedSLOEnabled()
	{
		return true;
	}
	@Override
	public boolean isSPInitiatedSSOEnabled()
	{
		return true;
	}
	@Override
	public boolean isSPInitiatedMNIEnabled()
	{
		return false;
	}
	@Override
	public boolean isToUseExternalIdPDiscoveryWriteService()
	{
		return false;
	}
	@Override
	public boolean isToUseInternalIdPDiscoveryWriteService()
	{
		return false;
	}
	
	/**
	 * No redirect application configuration is held, so callers get null.
	 */
	@Override
	public SAML2RedirectApplicationConfiguration getRedirectApplicationConfiguration()
	{
		return null;
	}
	
	@Override
	public boolean isToAddSessionNotOnOrAfter()
	{
		return false;
	}
}
