/*
 * Loads one SAML2 configuration, either a named one or the default, when the object is built, and
 * then decides per login which local service provider, local identity provider and trusted
 * identity provider the rest of the login works with. One of the three load methods fills
 * localSPConfig, localIdPConfig and trustedIdPConfig; for remote access, selectIdP picks the IdP
 * from a previous principal, a received response, artifact or assertion, a saved name, URL
 * parameters, proxied Scoping data or the common domain cookie. The later getters (name ID format,
 * authentication contexts, force and passive flags, ACS settings, endpoints, keys) read the
 * selected provider fields, so a load method has to run first. Those getters read HTTP request
 * parameters when the execution mode is 1, and otherwise fall back to policy, login module options
 * and trusted IdP configuration. Failures are handed to LoginResult's throw methods.
 */
package com.sap.security.saml2.sp;

import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.enums.ComparisonMethod;
import com.sap.security.saml2.cfg.enums.ResponseRequirementType;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SAML2PolicyType;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.SAML2LocalProvidersConfig;
import com.sap.security.saml2.cfg.interfaces.SAML2PoliciesConfig;
import com.sap.security.saml2.cfg.interfaces.SAML2TrustedIdPsConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Policy;
import com.sap.security.saml2.cfg.interfaces.read.SAML2PolicyIdPCustomizedData;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP;
import com.sap.security.saml2.commons.AuthnContext;
import com.sap.security.saml2.commons.AuthnContextList;
import com.sap.security.saml2.commons.AuthnContextsMapping;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.commons.SAML2LMProxyingData;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPList;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Scoping;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.security.saml2.sp.exception.BadCredentialsException;
import com.sap.security.saml2.sp.exception.LoginFailedException;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * Class that takes care for SAML2 configuration loading and providing access to it.
 */
public class ConfigurationManager
{
  private static final Location LOCATION = Location.getLocation(ConfigurationManager.class);
  /**
   * SimpleLogger messages go to this security category, and trace output goes to LOCATION.
   */
  private static final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "Authentication");
  private static final String MESSAGE_DIGEST_ALGORITHM = "SHA-1";
  /**
   * Login module option whose value names a SAML2 policy; getPolicy looks that name up in the
   * policies configuration.
   */
  private static final String POLICY_LOGIN_MODULE_OPTION = "policy";
  /**
   * Set through setProviderExecutionMode. Only when it equals 1 do the getters consult HTTP
   * request parameters through callbackHandler; with any other value they use configuration and
   * options alone.
   */
  private byte providerExecutionMode = 0;
  private CallbackHandler callbackHandler;
  /**
   * Receives the name of the chosen identity provider and raises every login failure, IdP
   * discovery redirect and manual selection redirect on behalf of this class.
   */
  private LoginResult loginResult;
  /**
   * True only when the no-name constructor loaded the default SAML2 configuration.
   */
  private boolean isDefaultConfiguration;
  /**
   * Computed at the end of selectIdP from whether a trusted or local IdP field is set;
   * setManualIdPSelectionAttributes returns early when it is true.
   */
  private boolean idpSelected = false;
  private SAML2Config saml2Config;
  /**
   * The three provider fields stay null until a load method sets them, and the matching getters
   * throw IllegalStateException while they are null.
   */
  private SAML2LocalSP localSPConfig;
  private SAML2LocalIdP localIdPConfig;
  private SAML2TrustedIdP trustedIdPConfig;
  private Map<String, String> loginModuleOptions;
  /**
   * Lazy caches: null means not yet computed. Once getForceAuthentication, isPassive or
   * getAuthenticationContexts stores a value, later calls reuse it even if request parameters
   * change.
   */
  private Boolean forceAuthn = null;
  private Boolean isPassive = null;
  private AuthnContextList authnContexts = null;
  /**
   * Cached only while non-null, so a null result is computed again on the next call.
   */
  private ComparisonMethod comparisonMethod = null;
  private ProviderSelectionService providerSelectionService;
  /**
   * Set only when the URL carried IdP names and none of them was trusted and enabled; otherwise
   * stays null.
   */
  private List<String> scopingIdPList;
  /**
   * Built from the login module options; when it reports proxying, force, passive and
   * authentication contexts come from the original request instead of policy or parameters.
   */
  private SAML2LMProxyingData proxyingData;

  /**
   * Loads the configuration named by providerName. A missing global configuration, a missing named
   * configuration and SAML2ConfigurationException all end in an unchecked SecurityException rather
   * than a LoginException.
   */
  ConfigurationManager(String providerName, CallbackHandler callbackHandler, Map options, LoginResult loginResult)
  {
    this.callbackHandler = callbackHandler;
    this.loginResult = loginResult;
    this.loginModuleOptions = options;
    this.isDefaultConfiguration = false;
    try {
      SAML2GlobalConfig globalConfig = SAML2CfgFactory.getSAML2GlobalConfig();
      if (globalConfig == null) {
        SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000124", "Service Provider cannot load global SAML2 configuration.");
        throw new SecurityException("Service Provider cannot load global SAML2 configuration.");
      }
      saml2Config = globalConfig.getSAML2Configuration(providerName);
      if (saml2Config == null) {
        SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000125", "Service Provider cannot load SAML2 configuration: [{0}].", new Object[] { providerName });
        throw new SecurityException("Cannot load SAML2 configuration: " + providerName);
      }
    }
    catch (SAML2ConfigurationException e) {
      // The same message is logged here as for a null result, so both failure kinds look alike in
      // the log and differ only in the chained cause.
      SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000125", "Service Provider cannot load SAML2 configuration: [{0}].", new Object[] { providerName });
      throw new SecurityException("Cannot load SAML2 configuration: " + providerName, e);
    }

    // Created after saml2Config is assigned, because the selection service receives this manager
    // and can query it.
    providerSelectionService = new ProviderSelectionService(this, callbackHandler);
    this.proxyingData = new SAML2LMProxyingData(options);
  }

  /**
   * Same loading sequence as the named constructor, but it asks the global configuration for its
   * default SAML2 configuration and marks isDefaultConfiguration.
   */
  ConfigurationManager(CallbackHandler callbackHandler, Map options, LoginResult loginResult)
  {
    this.callbackHandler = callbackHandler;
    this.loginResult = loginResult;
    this.loginModuleOptions = options;
    this.isDefaultConfiguration = true;

    //load global configuration
    try {
      SAML2GlobalConfig globalConfig = SAML2CfgFactory.getSAML2GlobalConfig();
      if (globalConfig == null) {
        SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000124", "Service Provider cannot load global SAML2 configuration.");
        throw new SecurityException("Service Provider cannot load global SAML2 configuration.");
      }
      saml2Config = globalConfig.getDefaultSAML2Configuration();
      if (saml2Config == null) {
        SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000126", "Service Provider cannot load default SAML2 configuration.");
        throw new SecurityException("Cannot load default SAML2 configuration.");
      }
    }
    catch (SAML2ConfigurationException e) {
      SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000126", "Service Provider cannot load default SAML2 configuration.");
      throw new SecurityException("Cannot load default SAML2 configuration.", e);
    }

    providerSelectionService = new ProviderSelectionService(this, callbackHandler);
    this.proxyingData = new SAML2LMProxyingData(options);
  }

  /**
   * Must be set before the parameter-reading getters are called. Values those getters have already
   * cached do not change when the mode changes later.
   */
  void setProviderExecutionMode(byte providerExecMode)
  {
    this.providerExecutionMode = providerExecMode;
  }

  SAML2Config getSAML2Config()
  {
    if (saml2Config == null)
      throw new IllegalStateException("SAML2 configuration is not loaded.");
    return saml2Config;
  }

  /**
   * Looked up from saml2Config on every call rather than cached; selectIdP uses its name to test
   * whether a principal was issued locally.
   */
  SAML2LocalProvider getLocalProvider()
  {
    if (saml2Config == null) {
      throw new IllegalStateException("SAML2 configuration is not loaded.");
    }
    SAML2LocalProvidersConfig localConfig = saml2Config.getLocalProvidersConfiguration();
    return localConfig.getLocalProvider();
  }

  /**
   * Only loadConfigurations and loadLocalConfigurations set this field; calling the getter before
   * them, or when only the local IdP is enabled, throws IllegalStateException.
   */
  public SAML2LocalSP getLocalSP()
  {
    if (localSPConfig == null)
      throw new IllegalStateException("Service Provider configuration is not loaded.");
    return this.localSPConfig;
  }

  /**
   * getNameIDFormat and getAllowCreate use this guarded getter, while most other getters read the
   * field directly.
   */
  SAML2TrustedIdP getTrustedIdP()
  {
    if (trustedIdPConfig == null)
      throw new IllegalStateException("Trusted Identity Provider configuration is not loaded.");
    return trustedIdPConfig;
  }

  SAML2LocalIdP getLocalIdP()
  {
    if (localIdPConfig == null)
      throw new IllegalStateException("Local Identity Provider configuration is not loaded.");
    return localIdPConfig;
  }

  SAML2LMProxyingData getProxyingData()
  {
    return this.proxyingData;
  }

  /**
   * Many getters branch on this flag to choose between local-IdP option keys and trusted IdP data;
   * it turns true as soon as any path assigns localIdPConfig.
   */
  boolean isLocalIdP()
  {
    return localIdPConfig != null;
  }

  boolean isDefaultSAML2Configuration()
  {
    return isDefaultConfiguration;
  }

  boolean isIdPSelected()
  {
    return idpSelected;
  }

  /**
   * Picks providers from the enabled flags. If both the IdP and the SP are enabled, local access
   * takes the local SP and local IdP directly, while remote access runs selectIdP and falls back
   * to the local IdP. If only the IdP is enabled, the local IdP alone is used. If only the SP is
   * enabled, selectIdP runs and falls back to the default trusted IdP. Returns false, without
   * recording an IdP name, when both are disabled, and true otherwise.
   */
  public boolean loadConfigurations(boolean isLocalAccess, SAML2Principal principal, Object token, String loginResultIdPName)
    throws LoginException
  {
    SAML2LocalProvidersConfig configs = saml2Config.getLocalProvidersConfiguration();
    if (configs.isIdentityProviderEnabled())
    {
      if (configs.isServiceProviderEnabled())
      {
        if (isLocalAccess)
        {
          // No selection runs on this path, so idpSelected stays false and trustedIdPConfig stays
          // null.
          localSPConfig = configs.getLocalSP();
          localIdPConfig = configs.getLocalIdP();
          if (LOCATION.beInfo())
          {
            LOCATION.infoT("Local IdP is enabled. Local SP is enabled. Access type is local.");
            LOCATION.infoT("Service Provider configuration: {0}", new Object[] { localSPConfig });
          }
        }
        else {
          localSPConfig = configs.getLocalSP();
          if (LOCATION.beInfo()) {
            LOCATION.infoT("Local IdP is enabled. Local SP is enabled. Access type is not local.");
            LOCATION.infoT("Service Provider configuration: {0}", new Object[] { localSPConfig });
          }
          selectIdP(principal, token, loginResultIdPName, true);

          // Nothing from the principal, token, saved name or URL produced a provider, so the local
          // IdP becomes the fallback.
          if (!idpSelected) {
            localIdPConfig = configs.getLocalIdP();
            if (localIdPConfig == null) {
              SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000128", "Local Identity Provider configuration could not be loaded.");
              loginResult.throwLoginFailedException("Local Identity Provider configuration cannot be loaded.");
            } else {
              LOCATION.infoT("Service Provider selects local Identity Provider.");
            }
          }
        }

      }
      else
      {
        // localSPConfig stays null on this path, so the SP-side getters will throw.
        localIdPConfig = configs.getLocalIdP();
        if (localIdPConfig == null) {
          SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000128", "Local Identity Provider configuration could not be loaded.");
          loginResult.throwLoginFailedException("Local Identity Provider configuration cannot be loaded.");
        }

        LOCATION.infoT("Local IdP is enabled. Local SP is disabled.");
      }
    }
    else {
      if (configs.isServiceProviderEnabled()) {
        localSPConfig = configs.getLocalSP();
        if (LOCATION.beInfo()) {
          LOCATION.infoT("Local IdP is disabled. Local SP is enabled.");
          LOCATION.infoT("Service Provider configuration: {0}", new Object[] { localSPConfig });
        }
        // Unlike the branch above, there is no local IdP to fall back on here, so an unselected
        // IdP has to come from the default trusted IdP.
        selectIdP(principal, token, loginResultIdPName, false);
        if (!idpSelected) {
          trustedIdPConfig = getDefaultTrustedIdP();
          // isDefault=true selects the default-IdP failure message when no default trusted IdP is
          // configured, and a disabled default IdP is rejected as well.
          validateIdPConfiguration(null, null, true);
          LOCATION.infoT("Service Provider selects default trusted Identity Provider.");
        }
      } else {
        LOCATION.infoT("Local IdP is disabled. Local SP is disabled.");
        return false;
      }
    }
    // The trusted IdP takes precedence for the recorded name. The local IdP name is used only when
    // no trusted IdP was chosen, as in the local access path.
    if (trustedIdPConfig != null) {
      loginResult.setIdpName(trustedIdPConfig.getName());
      LOCATION.infoT("Trusted Identity Provider configuration: {0}", new Object[] { trustedIdPConfig });
    }
    else {
      loginResult.setIdpName(localIdPConfig.getName());
      LOCATION.infoT("Local Identity Provider configuration: {0}", new Object[] { localIdPConfig });
    }
    return true;
  }

  /**
   * Used when a principal from a previous SAML authentication already names its IdP. It requires
   * the local SP plus that trusted IdP and never considers the local IdP.
   */
  void loadConfigurations(SAML2Principal principal)
    throws LoginFailedException
  {
    SAML2LocalProvidersConfig configs = saml2Config.getLocalProvidersConfiguration();
    if (configs == null) {
      SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000129", "Local providers configuration could not be loaded.");
      loginResult.throwLoginFailedException("Local providers configuration cannot be loaded.");
    }

    localSPConfig = configs.getLocalSP();
    if (localSPConfig == null) {
      SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000121", "Service Provider configuration could not be loaded.");
      loginResult.throwLoginFailedException("Service Provider configuration cannot be loaded.");
    }
    LOCATION.infoT("Service Provider configuration: {0}", new Object[] { localSPConfig });

    // Assigns the field before validating, because validateIdPConfiguration checks
    // trustedIdPConfig rather than its name argument.
    trustedIdPConfig = getTrustedIdP(principal.getIdPName());
    validateIdPConfiguration(principal.getIdPName(), "previous SAML authentication", false);
    loginResult.setIdpName(trustedIdPConfig.getName());
    LOCATION.infoT("Trusted Identity Provider configuration: {0}", new Object[] { trustedIdPConfig });
  }

  /**
   * Loads the local IdP and the local SP together, requiring both, and records the local IdP name
   * in the login result; trustedIdPConfig is left unset.
   */
  void loadLocalConfigurations()
    throws LoginFailedException
  {
    SAML2LocalProvidersConfig configs = saml2Config.getLocalProvidersConfiguration();
    if (configs == null) {
      SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000129", "Local providers configuration could not be loaded.");
      loginResult.throwLoginFailedException("Local providers configuration cannot be loaded.");
    }

    this.localIdPConfig = configs.getLocalIdP();
    if (this.localIdPConfig == null) {
      SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000128", "Local Identity Provider configuration could not be loaded.");
      loginResult.throwLoginFailedException("Local Identity Provider configuration could not be loaded.");
    }
    LOCATION.infoT("Local Identity Provider configuration: {0}", new Object[] { this.localIdPConfig });

    this.localSPConfig = configs.getLocalSP();
    if (this.localSPConfig == null) {
      SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000121", "Service Provider configuration could not be loaded.");
      loginResult.throwLoginFailedException("Service Provider configuration cannot be loaded.");
    }
    LOCATION.infoT("Local Service Provider configuration: {0}", new Object[] { this.localSPConfig });

    loginResult.setIdpName(this.localIdPConfig.getName());
  }

  /**
   * Uses the first source that applies, in this order: existing principal, SAML2Response token,
   * SAML2Artifact token, SAML2Assertion token, IdP name saved from the last login, and finally
   * SP-initiated selection. The isIdPEnabled argument is not read in this body.
   */
  private void selectIdP(SAML2Principal principal, Object token, String loginResultIdPName, boolean isIdPEnabled)
    throws LoginException
  {
    if (principal != null) {
      boolean isLocal = false;
      try {
        // An exception from the local-provider check is only traced, so isLocal stays false and
        // the principal's IdP name is looked up among the trusted IdPs.
        isLocal = principal.isLocalProvider(getLocalProvider().getName()); } catch (Exception e) {
        LOCATION.traceThrowableT(Severity.ERROR, "Failed to check Local Provider in SAML2Principal.", e);
      }
      if (isLocal) {
        // A locally issued principal selects the local IdP; trustedIdPConfig is not touched here.
        localIdPConfig = saml2Config.getLocalProvidersConfiguration().getLocalIdP();
      } else {
        trustedIdPConfig = getTrustedIdP(principal.getIdPName());
        validateIdPConfiguration(principal.getIdPName(), "previous SAML authentication", false);
      }
      LOCATION.infoT("Identity Provider selected based on previous SAML2 authentication.");
    }
    else if ((token instanceof SAML2Response)) {
      trustedIdPConfig = getTrustedIdP((SAML2Response)token);
      LOCATION.infoT("Identity Provider selected based on SAML2Response received.");
    }
    else if ((token instanceof SAML2Artifact)) {
      trustedIdPConfig = getTrustedIdP((SAML2Artifact)token);
      LOCATION.infoT("Identity Provider selected based on SAML2Artifact received.");
    }
    else if ((token instanceof SAML2Assertion)) {
      trustedIdPConfig = getTrustedIdP((SAML2Assertion)token);
      LOCATION.infoT("Identity Provider selected based on SAML2Assertion received.");
    }
    else if (loginResultIdPName != null) {
      trustedIdPConfig = getTrustedIdP(loginResultIdPName);
      validateIdPConfiguration(loginResultIdPName, "saved state from last successful SAML2 authentication", false);
      LOCATION.infoT("Identity Provider selected based on saved state from last successful SAML2 authentication.");
    }
    else {
      // SP-initiated selection needs at least one trusted IdP configured and SP-initiated SSO
      // enabled, and each check is enforced before any parameter is read.
      if (!hasTrustedIdPConfigured())
      {
        SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000123", "Service Provider does not have any configured trusted Identity Providers.");
        loginResult.throwLoginFailedException("Service Provider does not have any trusted Identity Providers configured.");
      }

      if (!localSPConfig.isSPInitiatedSSOEnabled()) {
        SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000136", "Service Provider could not initiate authentication because SP-Initiated SSO has been disabled in the configuration.");
        loginResult.throwLoginFailedException("Service Provider could not initiate authentication because SP-Initiated SSO has been disabled in the configuration.");
      }

      if (this.providerSelectionService.isManualIdPSelectionMode())
      {
        // The manual mode reads j_saml2idp, or saml2idp as fallback, even when it then ends in a
        // manual-selection redirect.
        String[] idpList = getIdPListFromURL();

        if (this.providerSelectionService.hasUserSelectedIdP()) {
          // The request attribute is optional: only a Boolean false blocks the user's choice. A
          // missing attribute, a non-Boolean value or a read error leaves salt_check_result true.
          Object o = null;
          try {
            o = SAML2LoginModuleUtil.getRequestAttribute(this.callbackHandler, "com.sap.engine.security.authentication.salt_check");
          } catch (Exception e) {
            LOCATION.traceThrowableT(Severity.DEBUG, "Unable to obtain salt check result (attribute com.sap.engine.security.authentication.salt_check , args, exc)", e);
          }
          boolean salt_check_result = true;
          if ((o instanceof Boolean)) {
            salt_check_result = ((Boolean)o).booleanValue();
            if (!salt_check_result)
              LOCATION.warningT("Salt check failed - manual idp selection not possible. See SAP Note 1441999 for more details.");
          }
          else {
            LOCATION.infoT("Older version of security api - no salt check is performed.");
          }

          // Returns the first listed name that is an enabled trusted IdP or equals the local IdP
          // name ignoring case, or null when there is none.
          String identityProviderName = selectIdPFromList(idpList, false);

          // All three must hold, and selectIdPFromURLParameter also validates a trusted IdP. Any
          // failure, including an untrusted choice, sends the user back to manual selection.
          if ((salt_check_result) && 
            (identityProviderName != null) && (selectIdPFromURLParameter(identityProviderName)))
            LOCATION.infoT("Identity Provider selected based on URL parameter [saml2idp] received.");
          else {
            this.loginResult.throwManualIdPSelectionException("User has selected an Identity Provider that is not trusted or enabled.");
          }
        }
        else {
          // With no user choice, a request that did not come back from the external discovery
          // service is sent there when the SP uses it; otherwise only a debug line is written. The
          // manual-selection redirect below is then reached in every case where the discovery
          // redirect did not leave the method.
          if (!this.providerSelectionService.isRequestFromExternalIdPDiscoveryService()) if (this.localSPConfig.isToUseExternalIdPDiscoveryReadService())
              this.loginResult.throwIdPDiscoveryException("Service Provider redirects to IdP Discovery Service to evaluate the CDC cookie.");
            else
              LOCATION.debugT("External IdP Discovery Service is disabled.");
          this.loginResult.throwManualIdPSelectionException("Service Provider redirects to logon application for manual IdP selection.");
        }
      }
      else if (this.proxyingData.isProxying()) {
        SAML2Scoping scoping = this.proxyingData.getOriginalRequestScoping();
        if (scoping != null) {
          SAML2IDPList idpList = scoping.getIDPList();
          if (idpList != null) {
            List<String> idpNames = SAML2Utils.convertIdPEntriesToIdPNames(idpList.getIdPEntries());
            // For example, an IDPList of [idpX, idpY] where only idpY is trusted and enabled
            // yields idpY, which is then looked up again as a trusted IdP.
            String identityProviderName = selectIdPFromList(idpNames.toArray(new String[idpNames.size()]), false);
            if (identityProviderName != null) {
              LOCATION.infoT("Identity Provider selected based on Scoping IdPList contained in the original AuthnRequest.");
              trustedIdPConfig = getTrustedIdP(identityProviderName);
            } else {
              // No listed IdP is usable, so the default trusted IdP is used; without a default,
              // proxying fails.
              trustedIdPConfig = getDefaultTrustedIdP();
              if (trustedIdPConfig != null) {
                LOCATION.infoT("None of the listed Identity Providers in the Scoping element of the original AuthnRequest is trusted. Will proxy to the default trusted IdP.");
              } else {
                this.loginResult.throwProxyingFailedException("Can not proxy the request. None of the identity providers received in the IDPList is trusted and no default trusted IdP is configured.");
              }
            }
          }
          else if (this.proxyingData.isProxyingEnforced()) {
            // With Scoping present but no IDPList and proxying not enforced, nothing is selected
            // here, so idpSelected becomes false and the caller's fallback applies.
            trustedIdPConfig = getDefaultTrustedIdP();
            LOCATION.infoT("No IdPList contained in the Scoping element of the original AuthnRequest but proxying is enforced. The default trusted IdP will be used.");
          }
        }
        else if (this.proxyingData.isProxyingEnforced()) {
          trustedIdPConfig = getDefaultTrustedIdP();
          LOCATION.infoT("No Scoping IdPList contained in the original AuthnRequest but proxying is enforced. The default trusted IdP will be used.");
        }
      } else {
        // Neither manual nor proxying: URL parameter first, then the stored list, then the common
        // domain cookie. For example, saml2idp=idpA;idpB with idpA unknown and idpB trusted and
        // enabled selects idpB.
        String[] idpList = getIdPListFromURL();
        String identityProviderName = selectIdPFromList(idpList, false);
        if (identityProviderName != null) {
          // The boolean result is not checked here; idpSelected at the end reflects whatever
          // fields this call set.
          selectIdPFromURLParameter(identityProviderName);
          if (this.providerSelectionService.isRequestFromExternalIdPDiscoveryService()) {
            LOCATION.infoT("Identity Provider selected based on common domain cookie processed by the external IdP Discovery Service.");
          }
          else {
            LOCATION.infoT("Identity Provider selected based on URL parameter [saml2idp] received.");
          }
        }
        else if ((idpList != null) && (idpList.length > 0)) {
          this.scopingIdPList = Arrays.asList(idpList);
        } else {
          selectIdPFromCDC();
        }
      }
    }

    // Recomputed from the fields and not from the branch taken, so a provider set by any helper
    // above counts as a selection.
    this.idpSelected = ((this.trustedIdPConfig != null) || (this.localIdPConfig != null));
  }

  /**
   * Null unless selectIdP stored a non-empty but unusable URL list.
   */
  List<String> getScopingIdPList()
  {
    return this.scopingIdPList;
  }

  /**
   * Looks the issuer name up among the trusted IdPs and validates it; a missing issuer or issuer
   * name is treated as bad credentials rather than as a configuration failure.
   */
  private SAML2TrustedIdP getTrustedIdP(SAML2Response response)
    throws BadCredentialsException, LoginFailedException
  {
    LOCATION.debugT("Loading IdP configuration based on SAML2 response received.");
    SAML2NameID issuerNameId = response.getIssuer();
    if ((issuerNameId == null) || (issuerNameId.getName() == null)) {
      SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000018", "Service Provider received SAML2Response that does not specify an issuer.");
      loginResult.throwBadCredentialException("SAML2Response does not specify an issuer.");
    }
    trustedIdPConfig = getTrustedIdP(issuerNameId.getName());
    validateIdPConfiguration(issuerNameId.getName(), "SAML2Response", false);
    return trustedIdPConfig;
  }

  /**
   * Identifies the issuer by hashing each trusted IdP name with SHA-1 and comparing the result
   * with the artifact's SourceID. The first trusted IdP whose digest matches is validated and
   * returned.
   */
  private SAML2TrustedIdP getTrustedIdP(SAML2Artifact artifact)
    throws BadCredentialsException, LoginFailedException
  {
    LOCATION.debugT("Loading IdP configuration based on SAML2 artifact received.");
    MessageDigest messageDigest = null;
    try {
      messageDigest = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      LOCATION.traceThrowableT(Severity.ERROR, "Failed to create instance of MessageDigest: SHA-1", e);
      loginResult.throwLoginFailedException("Failed to create instance of MessageDigest: SHA-1", e);
    }
    byte[] sourceID = artifact.getSourceID();
    // Iterates over every trusted IdP, including disabled ones; a disabled match is rejected
    // afterwards by validateIdPConfiguration.
    Collection<SAML2TrustedIdP> trustedIdPs = saml2Config.getTrustedIdPsConfiguration().getAllTrustedIdPs();
    for (SAML2TrustedIdP trustedIdP : trustedIdPs) {
      // getBytes() with no argument uses the platform default charset, so names containing
      // non-ASCII characters hash according to that charset.
      byte[] digestedByteArr = messageDigest.digest(trustedIdP.getName().getBytes());
      messageDigest.reset();
      if (Arrays.equals(sourceID, digestedByteArr)) {
        trustedIdPConfig = trustedIdP;
        validateIdPConfiguration(trustedIdP.getName(), "SAML2Artifact", false);
        return trustedIdPConfig;
      }
    }
    SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000127", "Service Provider could not select trusted Identity Provider based on SAML2Artifact received because the issuer is not among the list of its trusted providers.");
    // No digest matched, so the artifact is rejected as bad credentials.
    loginResult.throwBadCredentialException("No trusted Identity Provider matches the source id of the artifact.");
    return trustedIdPConfig;
  }

  /**
   * Same issuer handling as for a response, but the declared exception is the general
   * LoginException.
   */
  private SAML2TrustedIdP getTrustedIdP(SAML2Assertion assertion)
    throws LoginException
  {
    LOCATION.debugT("Loading IdP configuration based on SAML2Assertion received.");
    SAML2NameID issuerNameId = assertion.getIssuer();
    if ((issuerNameId == null) || (issuerNameId.getName() == null)) {
      SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000091", "Service Provider received SAML2Assertion that does not specify an issuer. ");
      loginResult.throwBadCredentialException("SAML2Assertion does not specify an issuer.");
    }
    trustedIdPConfig = getTrustedIdP(issuerNameId.getName());
    validateIdPConfiguration(issuerNameId.getName(), "SAML2Assertion", false);
    return trustedIdPConfig;
  }

  /**
   * Returns the configured trusted IdP of that name, otherwise the default trusted IdP if its name
   * equals the argument ignoring case, otherwise null. It performs no enabled check, and callers
   * validate the result separately.
   */
  SAML2TrustedIdP getTrustedIdP(String name)
  {
    SAML2TrustedIdPsConfig trustedIdPsConfig = saml2Config.getTrustedIdPsConfiguration();
    SAML2TrustedIdP trustedIdP = trustedIdPsConfig.getTrustedIdP(name);
    if (trustedIdP != null) {
      return trustedIdP;
    }
    SAML2TrustedIdP defaultIdP = getDefaultTrustedIdP();
    if ((defaultIdP != null) && (defaultIdP.getName().equalsIgnoreCase(name))) {
      return defaultIdP;
    }
    return null;
  }

  /**
   * May return null when no default trusted IdP is configured; callers either validate the result
   * or test it for null.
   */
  private SAML2TrustedIdP getDefaultTrustedIdP()
  {
    SAML2TrustedIdPsConfig trustedIdPsConfig = saml2Config.getTrustedIdPsConfiguration();
    SAML2TrustedIdP trustedIdP = trustedIdPsConfig.getDefaultTrustedIdP();
    return trustedIdP;
  }

  /**
   * A null or empty name collection both count as no trusted IdP configured.
   */
  private boolean hasTrustedIdPConfigured()
  {
    SAML2TrustedIdPsConfig trustedIdPsConfig = saml2Config.getTrustedIdPsConfiguration();
    Collection<String> idpNames = trustedIdPsConfig.getAllTrustedIdPNames();
    return (idpNames != null) && (!idpNames.isEmpty());
  }

  /**
   * Checks the trustedIdPConfig field, not idpName, so callers assign the field first; idpName and
   * cause only fill the log message. isDefault switches to the default-IdP message, and a present
   * but disabled IdP fails too.
   */
  private void validateIdPConfiguration(String idpName, String cause, boolean isDefault)
    throws LoginFailedException
  {
    if (trustedIdPConfig == null) {
      if (isDefault) {
        SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000119", "Service Provider could not load default trusted Identity Provider configuration.");
        loginResult.throwLoginFailedException("Default trusted IdP configuration cannot be loaded.");
      }
      else {
        SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000118", "Service Provider could not load trusted Identity Provider configuration [{0}] based on {1}.", new Object[] { idpName, cause });
        loginResult.throwLoginFailedException("Trusted IdP configuration cannot be loaded: " + idpName);
      }
    }
    if (!trustedIdPConfig.isEnabled()) {
      SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000120", "Service Provider could not use trusted Identity Provider [{0}] because it is disabled.", new Object[] { trustedIdPConfig.getName() });
      if (LOCATION.beInfo()) {
        LOCATION.infoT("Trusted Identity Provider configuration: {0}", new Object[] { trustedIdPConfig });
      }
      loginResult.throwLoginFailedException("Trusted IdP configuration is disabled: " + trustedIdPConfig.getName());
    }
  }

  /**
   * With mode 1 and a non-empty saml2nameidformat parameter, a known short key is mapped to its
   * full format name and any other value is passed through as is. An unsupported format only logs
   * a warning and is still returned. An empty parameter gives null, a read error gives null, and
   * an absent parameter gives the trusted IdP's default format.
   */
  String getNameIDFormat()
  {
    String longName = null;
    String paramNameIdFormat = null;

    try
    {
      if (this.providerExecutionMode == 1) {
        paramNameIdFormat = SAML2LoginModuleUtil.getRequestParameterAsString(callbackHandler, "saml2nameidformat");
      }
    } catch (Exception e) {
      LOCATION.traceThrowableT(Severity.ERROR, "Could not get Name ID Format request parameter.", e);
      return null;
    }

    if (paramNameIdFormat != null) {
      if (LOCATION.beDebug())
        LOCATION.debugT("Name ID Format received as HTTP request parameter: [{0}]", new Object[] { paramNameIdFormat });
      if (paramNameIdFormat.length() == 0) {
        longName = null;
      }
      else {
        SAML2NameIdFormat tempNameIdFormat = SAML2NameIdFormat.getNameIdFormatByKey(paramNameIdFormat);
        if (tempNameIdFormat == null)
          longName = paramNameIdFormat;
        else {
          longName = tempNameIdFormat.getName();
        }
        // Goes through getTrustedIdP(), which throws IllegalStateException when only a local IdP
        // was selected.
        SAML2IdentityFederationTrustedIdP trustedIdp = getTrustedIdP().getIdentityFederation(longName);
        if ((trustedIdp == null) || (!trustedIdp.isSupported()))
        {
          if (LOCATION.beWarning()) {
            LOCATION.warningT("Name ID Format [{0}] received as HTTP request parameter is not supported.", new Object[] { paramNameIdFormat });
          }
        }
      }
    }
    else {
      // Reads the field directly, so this path needs a trusted IdP to have been selected.
      longName = trustedIdPConfig.getDefaultNameIdFormat().getName();
    }
    return longName;
  }

  /**
   * A saml2allowcreate parameter (mode 1) is parsed with Boolean.parseBoolean, so "TRUE" gives
   * true and "yes" gives false. Without it the value comes from the trusted IdP's federation
   * settings for nameIdFormat, and an unsupported or missing federation fails the login.
   */
  boolean getAllowCreate(String nameIdFormat)
    throws LoginException
  {
    boolean allowCreate = false;
    try {
      String allowCreateValue = null;

      if (this.providerExecutionMode == 1) {
        allowCreateValue = SAML2LoginModuleUtil.getRequestParameterAsString(this.callbackHandler, "saml2allowcreate");
      }
      if (allowCreateValue != null) {
        allowCreate = Boolean.parseBoolean(allowCreateValue);
      }
      else {
        SAML2IdentityFederationTrustedIdP federationTrustedIdp = getTrustedIdP()
          .getIdentityFederation(nameIdFormat);
        if ((federationTrustedIdp != null) && (federationTrustedIdp.isSupported())) {
          allowCreate = federationTrustedIdp.isAllowCreate();
        }
        else {
          LOCATION.debugT("Federation for trusted idp {0} is not supported for name id format {1}", new Object[] { 
            getTrustedIdP(), nameIdFormat });
          this.loginResult.throwLoginFailedException("Federation for trusted idp [" + 
            getTrustedIdP().getName() + "] is not supported for name id format [" + nameIdFormat + "].");
        }
      }
    }
    catch (LoginFailedException le) {
      // LoginFailedException from the branch above is rethrown unchanged, so it is not wrapped
      // into the generic request-parameter message below.
      throw le;
    }
    catch (Exception e)
    {
      this.loginResult.throwLoginFailedException("Error getting Allow Create as a HTTP request parameter.", e);
    }
    return allowCreate;
  }

  /**
   * Computed once and cached. Proxying uses the original request's flag; otherwise a configured
   * policy decides by its type; otherwise a saml2forceauthn parameter (mode 1); otherwise the
   * authn.type option. For example, authn.type=Forced with no policy or parameter gives true.
   */
  boolean getForceAuthentication()
    throws LoginException
  {
    if (forceAuthn == null) {
      try {
        if (this.proxyingData.isProxying()) {
          this.forceAuthn = this.proxyingData.isOriginalRequestForceAuthn();
        }
        else {
          SAML2Policy policy = getPolicy();
          if (policy != null) {
            forceAuthn = (SAML2PolicyType.FORCED_REAUTHENTICATION == policy.getType());
          }
          else {
            String forceAuthnValue = null;
            if (this.providerExecutionMode == 1) {
              forceAuthnValue = SAML2LoginModuleUtil.getRequestParameterAsString(this.callbackHandler, "saml2forceauthn");
            }

            if (forceAuthnValue == null) {
              String authnType = this.loginModuleOptions.get("authn.type");
              forceAuthn = "forced".equalsIgnoreCase(authnType);
            }
            else {
              forceAuthn = Boolean.parseBoolean(forceAuthnValue);
            }
          }
        }
      }
      catch (LoginException e) {
        // Keeps the LoginFailedException from getPolicy, for a policy name that cannot be found,
        // separate from other errors, which are wrapped with the reason text.
        throw e;
      } catch (Exception e) {
        this.loginResult.throwLoginFailedException("Could not determine whether policy type is forced authentication. Reason: " + e.getMessage(), e);
      }
    }

    return forceAuthn.booleanValue();
  }

  /**
   * Resolved in the same order as getForceAuthentication but tests for the PASSIVE policy type,
   * the saml2ispassive parameter and authn.type equal to "passive" ignoring case. For example,
   * authn.type=passive gives isPassive true and forceAuthentication false.
   */
  boolean isPassive()
    throws LoginException
  {
    if (isPassive == null) {
      try {
        if (this.proxyingData.isProxying()) {
          this.isPassive = this.proxyingData.isOriginalRequestIsPassive();
        }
        else {
          SAML2Policy policy = getPolicy();
          if (policy != null) {
            isPassive = (SAML2PolicyType.PASSIVE == policy.getType());
          } else {
            String isPassiveValue = null;
            if (this.providerExecutionMode == 1) {
              isPassiveValue = SAML2LoginModuleUtil.getRequestParameterAsString(this.callbackHandler, "saml2ispassive");
            }

            if (isPassiveValue == null) {
              String authnType = this.loginModuleOptions.get("authn.type");
              isPassive = "passive".equalsIgnoreCase(authnType);
            }
            else {
              isPassive = Boolean.parseBoolean(isPassiveValue);
            }
          }
        }
      }
      catch (LoginException e) {
        throw e;
      } catch (Exception e) {
        this.loginResult.throwLoginFailedException("Could not determine whether policy type is passive. Reason: " + e.getMessage(), e);
      }
    }

    return isPassive.booleanValue();
  }

  /**
   * Computed only for a trusted IdP; with a local IdP it returns the cached value, which is null
   * unless set earlier. A policy with customized data for this IdP supplies the method, possibly
   * null. Without such data, or without a policy, the saml2comparison parameter and then the IdP
   * configuration are used.
   */
  ComparisonMethod getRequestedAuthnContextComparisonMethod()
    throws LoginFailedException
  {
    if ((this.comparisonMethod == null) && (!isLocalIdP()))
    {
      boolean isCustomized = false;
      SAML2Policy policy = getPolicy();
      if (policy != null) {
        SAML2PolicyIdPCustomizedData customizedData = policy.getIdPCustomizedData(this.trustedIdPConfig.getName());
        isCustomized = customizedData != null;
        if (isCustomized) {
          this.comparisonMethod = customizedData.getRequestedAuthnContextComparisonMethod();
          if (this.comparisonMethod != null) {
            if (LOCATION.beDebug())
              LOCATION.debugT("Comparison method [{0}] configured in policy IdP customized data.", new Object[] { this.comparisonMethod.getName() });
          }
          else
            LOCATION.debugT("No comparison method configured in policy IdP customized data.");
        }
        else {
          try {
            this.comparisonMethod = getComparisonMethodFromParamOrConfiguration();
          } catch (Exception e) {
            // Errors reading the parameter are wrapped directly in LoginFailedException here
            // rather than passed through loginResult.
            throw new LoginFailedException("Unable to get the comparison method", e);
          }

          LOCATION.debugT("No IdP customized data configured in policy.");
          if (this.comparisonMethod != null) {
            if (LOCATION.beDebug())
              LOCATION.debugT("Comparison method [{0}] configured for trusted IdP.", new Object[] { this.comparisonMethod.getName() });
          }
          else
            LOCATION.debugT("No comparison method configured for trusted IdP.");
        }
      }
      else {
        try {
          this.comparisonMethod = getComparisonMethodFromParamOrConfiguration();
        } catch (Exception e) {
          throw new LoginFailedException("Unable to get the comparison method", e);
        }
      }
    }

    return this.comparisonMethod;
  }

  /**
   * Built once and cached; an empty list also counts as computed. When proxying, each context name
   * from the original request is used as both name and alias with the flags non-interactive,
   * HTTPS, HTTP and non-custom, matching the argument order used in getAuthnContextsFromNames.
   * Otherwise a policy, or else parameters and options, fill the list.
   */
  AuthnContextList getAuthenticationContexts()
    throws LoginFailedException
  {
    if (authnContexts == null) {
      authnContexts = new AuthnContextList();

      if (this.proxyingData.isProxying()) {
        List<String> originalRequestRequestedAuthnContexts = this.proxyingData.getOriginalRequestRequestedAuthnContexts();
        if ((originalRequestRequestedAuthnContexts != null) && (!originalRequestRequestedAuthnContexts.isEmpty())) {
          for (String authnContextName : originalRequestRequestedAuthnContexts) {
            AuthnContext ac = new AuthnContext(authnContextName, authnContextName, false, true, true, false);
            authnContexts.add(ac);
          }
        }
      } else {
        SAML2Policy policy = getPolicy();
        if (policy != null)
          handleAuthnContextsFromPolicy(policy);
        else {
          handleAuthnContextsFromParamOrOption();
        }
      }
    }
    return authnContexts;
  }

  /**
   * A parameter or option string is parsed against the local provider's context definitions.
   * Without one, a trusted IdP contributes its configured context names, and a local IdP leaves
   * the list empty.
   */
  private void handleAuthnContextsFromParamOrOption() throws LoginFailedException
  {
    SAML2LocalProvider localProvider = saml2Config.getLocalProvidersConfiguration().getLocalProvider();
    try
    {
      String authnContextsValue = getAuthnContextsFromParamOrOption();
      if (authnContextsValue != null) {
        List<String> names = AuthnContextsMapping.parseAuthnContextString(localProvider, authnContextsValue);
        authnContexts = getAuthnContextsFromNames(localProvider, names);
      } else if (!isLocalIdP()) {
        List<String> contextNames = this.trustedIdPConfig.getAuthenticationContextNames();
        authnContexts = getAuthnContextsFromNames(localProvider, contextNames);
      }
    } catch (Exception e) {
      this.loginResult.throwLoginFailedException("Error getting Authentication Contexts as HTTP request parameter.", e);
    }
  }

  /**
   * With a local IdP the policy's HTTPS list is used, and the HTTP list when the HTTPS list is
   * null or empty. With a trusted IdP, its customized data is used, or else the parameter or
   * option string. That string is kept whole as a single entry, without the parsing done in
   * handleAuthnContextsFromParamOrOption. Only a non-empty result replaces the cached empty list.
   */
  private void handleAuthnContextsFromPolicy(SAML2Policy policy) throws LoginFailedException {
    SAML2LocalProvider localProvider = saml2Config.getLocalProvidersConfiguration().getLocalProvider();
    List<String> authnContextList = null;

    if (isLocalIdP())
    {
      authnContextList = policy.getAuthnContextsHTTPS();

      if ((authnContextList == null) || (authnContextList.isEmpty())) {
        authnContextList = policy.getAuthnContextsHTTP();
      }
    } else {
      SAML2PolicyIdPCustomizedData customizedData = policy.getIdPCustomizedData(trustedIdPConfig.getName());
      if (customizedData != null)
      {
        authnContextList = customizedData.getAuthnContexts();
      }
      else
      {
        try {
          String authnContext = getAuthnContextsFromParamOrOption();
          if (authnContext != null)
            authnContextList = Arrays.asList(new String[] { authnContext });
        }
        catch (Exception e)
        {
          throw new LoginFailedException("Unable to get authentication contexts.", e);
        }
      }
    }

    if ((authnContextList != null) && (!authnContextList.isEmpty()))
      authnContexts = getAuthnContextsFromNames(localProvider, authnContextList);
  }

  /**
   * The saml2authncontexts parameter (mode 1) comes first. For a local IdP the fallback is option
   * authn.contexts.http, then authn.contexts.https; for a trusted IdP named idpA it is option
   * authn.contexts.idpA. Returns null when nothing is set.
   */
  private String getAuthnContextsFromParamOrOption()
    throws Exception
  {
    String authnContextsValue = null;
    String optionName;
    if (this.providerExecutionMode == 1) {
      authnContextsValue = SAML2LoginModuleUtil.getRequestParameterAsString(this.callbackHandler, "saml2authncontexts");
    }

    if (authnContextsValue == null)
    {
      if (isLocalIdP()) {
        authnContextsValue = this.loginModuleOptions.get("authn.contexts.http");
        if (authnContextsValue == null) {
          authnContextsValue = this.loginModuleOptions.get("authn.contexts.https");
        }

      }
      else {
        optionName = "authn.contexts." + trustedIdPConfig.getName();
        authnContextsValue = this.loginModuleOptions.get(optionName);
      }
    }

    return authnContextsValue;
  }

  /**
   * The parameter value is converted by ComparisonMethod.getComparisonMethod. When that yields
   * null and the IdP is trusted, the trusted IdP's configured method is used.
   */
  private ComparisonMethod getComparisonMethodFromParamOrConfiguration()
    throws Exception
  {
    ComparisonMethod comparisonMethod = null;

    if (this.providerExecutionMode == 1) {
      String comparisonMethodValue = SAML2LoginModuleUtil.getRequestParameterAsString(this.callbackHandler, "saml2comparison");
      comparisonMethod = ComparisonMethod.getComparisonMethod(comparisonMethodValue);
    }

    if ((comparisonMethod == null) && (!isLocalIdP())) {
      comparisonMethod = this.trustedIdPConfig.getRequestedAuthnContextComparisonMethod();
    }

    return comparisonMethod;
  }

  /**
   * Each name is tried first as a context name and then as an alias on the local provider, and the
   * input order is kept. Any name that matches neither fails the login with that name in the
   * message.
   */
  private AuthnContextList getAuthnContextsFromNames(SAML2LocalProvider localProvider, List<String> contextNames)
    throws LoginFailedException
  {
    AuthnContextList contexts = new AuthnContextList();

    if ((contextNames != null) && (!contextNames.isEmpty())) {
      for (String name : contextNames) {
        SAML2CfgAuthenticationContext c = localProvider.getAuthenticationContextByName(name);
        if (c == null) {
          c = localProvider.getAuthenticationContextByAlias(name);
        }

        if (c != null) {
          AuthnContext ac = new AuthnContext(c.getName(), c.getAlias(), c.isInteractive(), c.isHTTPS(), c.isHTTP(), c.isCustom());
          contexts.add(ac);
        }
        else {
          this.loginResult.throwLoginFailedException("Authentication context could not be found in configuration: " + name);
        }
      }
    }

    return contexts;
  }

  /**
   * Reads saml2acsindex in mode 1. A non-numeric value throws NumberFormatException, which fails
   * the login. -1 serves as the unset marker, so an absent parameter and a literal "-1" both fall
   * back to the trusted IdP's configured index.
   */
  int getACSIndex()
    throws LoginException
  {
    int acsIndex = -1;

    if (this.providerExecutionMode == 1) {
      try {
        String acsIndexRequestParam = SAML2LoginModuleUtil.getRequestParameterAsString(this.callbackHandler, "saml2acsindex");
        if (acsIndexRequestParam != null)
          acsIndex = Integer.valueOf(acsIndexRequestParam).intValue();
      }
      catch (Exception e) {
        this.loginResult.throwLoginFailedException("Error getting ACS index as a HTTP request parameter.", e);
      }
    }

    if (acsIndex == -1) {
      acsIndex = this.trustedIdPConfig.getResponseRequirementAssertionConsumerIndex();
    }

    return acsIndex;
  }

  /**
   * Request parameters (mode 1) are checked in this order: saml2acs=none gives IDP_DEFAULT, a
   * saml2acsindex other than -1 gives ASSERTION_CONSUMER_INDEX, saml2acsurl gives CUSTOM_VALUE,
   * and saml2responsebinding gives ASSERTION_CONSUMER_URL. For example, with both saml2acsindex=2
   * and saml2acsurl present the index wins. Without a match, the trusted IdP's configured type is
   * used.
   */
  ResponseRequirementType getACSResponseRequirement()
    throws LoginException
  {
    ResponseRequirementType responseRequirementType = null;

    if (this.providerExecutionMode == 1) {
      try {
        String ascNone = SAML2LoginModuleUtil.getRequestParameterAsString(this.callbackHandler, "saml2acs");

        if ("none".equalsIgnoreCase(ascNone)) {
          responseRequirementType = ResponseRequirementType.IDP_DEFAULT;
        }
        else {
          int acsIndex = -1;
          try {
            String acsIndexRequestParam = SAML2LoginModuleUtil.getRequestParameterAsString(this.callbackHandler, "saml2acsindex");
            if (acsIndexRequestParam != null)
              acsIndex = Integer.valueOf(acsIndexRequestParam).intValue();
          }
          catch (Exception e) {
            this.loginResult.throwLoginFailedException("Error getting ACS index as a HTTP request parameter.", e);
          }

          if (acsIndex != -1)
            responseRequirementType = ResponseRequirementType.ASSERTION_CONSUMER_INDEX;
          else {
            String acsUrlRequestParam = SAML2LoginModuleUtil.getRequestParameterAsString(this.callbackHandler, "saml2acsurl");
            if (acsUrlRequestParam != null)
              responseRequirementType = ResponseRequirementType.CUSTOM_VALUE;
            else {
              String responseBindingRequestParam = SAML2LoginModuleUtil.getRequestParameterAsString(this.callbackHandler, "saml2responsebinding");
              if (responseBindingRequestParam != null)
                responseRequirementType = ResponseRequirementType.ASSERTION_CONSUMER_URL;
            }
          }
        }
      } catch (Exception e) {
        this.loginResult.throwLoginFailedException("Error getting ACS ResponseRequirement as a HTTP request parameter.", e);
      }
    }

    if (responseRequirementType == null) {
      responseRequirementType = this.trustedIdPConfig.getResponseRequirementType();
    }

    return responseRequirementType;
  }

  /**
   * The saml2acsurl parameter (mode 1) overrides the trusted IdP's configured assertion consumer
   * URL; a read error fails the login instead of falling back.
   */
  String getACSUrl()
    throws LoginException
  {
    String acsUrl = null;

    if (this.providerExecutionMode == 1) {
      try {
        String acsUrlRequestParam = SAML2LoginModuleUtil.getRequestParameterAsString(this.callbackHandler, "saml2acsurl");
        if (acsUrlRequestParam != null)
          acsUrl = acsUrlRequestParam;
      }
      catch (Exception e) {
        this.loginResult.throwLoginFailedException("Error getting ACS url as a HTTP request parameter.", e);
      }
    }

    if (acsUrl == null) {
      acsUrl = this.trustedIdPConfig.getResponseRequirementAssertionConsumerURL();
    }

    return acsUrl;
  }

  /**
   * A bad or unreadable saml2responsebinding parameter is only traced, not treated as a failure,
   * so the trusted IdP's configured binding takes over.
   */
  SAML2Binding getResponseBinding()
    throws LoginException
  {
    SAML2Binding responseBinding = null;

    if (this.providerExecutionMode == 1) {
      try {
        String bindingAlias = SAML2LoginModuleUtil.getRequestParameterAsString(this.callbackHandler, "saml2responsebinding");
        responseBinding = CommonSAML2Utils.getBindingFromAlias(bindingAlias);
      } catch (Exception e) {
        LOCATION.traceThrowableT(Severity.ERROR, "Could not get binding as request parameter.", e);
      }
    }

    if (responseBinding == null) {
      responseBinding = this.trustedIdPConfig.getResponseRequirementBinding();
    }

    return responseBinding;
  }

  boolean isSAML2FunctionalityEnabled()
  {
    SAML2LocalProvidersConfig localProviders = saml2Config.getLocalProvidersConfiguration();
    return localProviders.isSAML2FunctionalityEnabled();
  }

  /**
   * A null certificate and a SAML2ConfigurationException both end in a login failure, and the
   * exception is chained in the second case; the same pattern holds for the key getters below.
   */
  Certificate getCertificateForSignature()
    throws LoginException
  {
    Certificate certificate = null;
    try {
      certificate = localSPConfig.getCertificateForSignature();
      if (certificate == null) {
        SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000115", "Service Provider cannot read its certificate for signature from configuration.");
        loginResult.throwLoginFailedException("Could not read Service Provider certificate for signature.");
      }
    } catch (SAML2ConfigurationException e) {
      LOCATION.traceThrowableT(Severity.ERROR, "Could not read Service Provider certificate for signature.", e);
      SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000115", "Service Provider cannot read its certificate for signature from configuration.");
      loginResult.throwLoginFailedException("Could not read Service Provider certificate for signature.", e);
    }
    return certificate;
  }

  /**
   * Reads the certificate of the selected trusted IdP, so a trusted IdP must have been loaded
   * before this is called.
   */
  Certificate getTrustedIdPCertificateForSignature()
    throws LoginException
  {
    Certificate certificate = null;
    try {
      certificate = trustedIdPConfig.getCertificateForSignature();
      if (certificate == null) {
        SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000113", "Service Provider cannot read trusted Identity Provider [{0}] certificate for signature from configuration.", new Object[] { trustedIdPConfig.getName() });
        loginResult.throwLoginFailedException("Could not read trusted Identity Provider certificate for signature.");
      }
    } catch (SAML2ConfigurationException e) {
      LOCATION.traceThrowableT(Severity.ERROR, "Could not read trusted Identity Provider certificate for signature.", e);
      SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000113", "Service Provider cannot read trusted Identity Provider [{0}] certificate for signature from configuration.", new Object[] { trustedIdPConfig.getName() });
      loginResult.throwLoginFailedException("Could not read trusted Identity Provider certificate for signature.", e);
    }
    return certificate;
  }

  PublicKey getTrustedIdPPublicKeyForEncryption()
    throws LoginException
  {
    PublicKey publicKey = null;
    try {
      publicKey = trustedIdPConfig.getPublicKeyForEncryption();
      if (publicKey == null) {
        SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000114", "Service Provider cannot read trusted Identity Provider [{0}] public key for encryption from configuration.", new Object[] { trustedIdPConfig.getName() });
        loginResult.throwLoginFailedException("Could not read trusted Identity Provider public key for encryption.");
      }
    } catch (SAML2ConfigurationException e) {
      LOCATION.traceThrowableT(Severity.ERROR, "Could not read trusted Identity Provider public key for encryption.", e);
      SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000114", "Service Provider cannot read trusted Identity Provider [{0}] public key for encryption from configuration.", new Object[] { trustedIdPConfig.getName() });
      loginResult.throwLoginFailedException("Could not read trusted Identity Provider public key for encryption.", e);
    }
    return publicKey;
  }

  PrivateKey getPrivateKeyForEncryption()
    throws LoginException
  {
    PrivateKey privateKey = null;
    try {
      privateKey = localSPConfig.getPrivateKeyForEncryption();
      if (privateKey == null) {
        SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000109", "Service Provider cannot read its private key for encryption from configuration.");
        loginResult.throwLoginFailedException("Service Provider cannot read its private key for encryption from configuration.");
      }
    } catch (SAML2ConfigurationException e) {
      LOCATION.traceThrowableT(Severity.ERROR, "Service Provider cannot read its private key for encryption from configuration.", e);
      SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000109", "Service Provider cannot read its private key for encryption from configuration.");
      loginResult.throwLoginFailedException("Service Provider cannot read its private key for encryption from configuration.", e);
    }
    return privateKey;
  }

  PrivateKey getPrivateKeyForSignature()
    throws LoginException
  {
    PrivateKey privateKey = null;
    try {
      privateKey = localSPConfig.getPrivateKeyForSignature();
      if (privateKey == null) {
        SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000108", "Service Provider cannot read its private key for signature from configuration.");
        loginResult.throwLoginFailedException("Service Provider cannot read its private key for signature from configuration.");
      }
    } catch (SAML2ConfigurationException e) {
      LOCATION.traceThrowableT(Severity.ERROR, "Service Provider cannot read its private key for signature from configuration.", e);
      SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000108", "Service Provider cannot read its private key for signature from configuration.");
      loginResult.throwLoginFailedException("Service Provider cannot read its private key for signature from configuration.", e);
    }
    return privateKey;
  }

  /**
   * A binding given by URL parameter picks the first SSO endpoint configured for that binding and
   * fails when there is none. Without the parameter, the trusted IdP's default SSO endpoint is
   * required.
   */
  SAML2Endpoint getSSOEndpoint()
    throws LoginFailedException
  {
    SAML2Endpoint endpoint = null;
    SAML2Binding binding = getBindingFromURLParameter();
    if (binding != null) {
      if (LOCATION.beDebug())
        LOCATION.debugT("SSO Binding specified by URL parameter: [{0}]", new Object[] { binding.getName() });
      List<SAML2Endpoint> endpoints = trustedIdPConfig.getSingleSignOnEndpoints(binding);
      if ((endpoints == null) || (endpoints.size() == 0)) {
        SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000130", "Service Provider has no SSO endpoints configured by binding [{0}] for trusted Identity Provider [{1}].", new Object[] { binding.getName(), trustedIdPConfig.getName() });
        loginResult.throwLoginFailedException("Service Provider has no SSO endpoints configured by binding [" + binding.getName() + "] for trusted Identity Provider [" + trustedIdPConfig.getName() + "].");
      } else {
        endpoint = endpoints.get(0);
      }
    }
    else {
      endpoint = trustedIdPConfig.getDefaultSingleSignOnEndpoint();
      if (endpoint == null) {
        SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000117", "Service Provider cannot read default Signle Sign-On endpoint for trusted Identity Provider [{0}] from configuration.", new Object[] { trustedIdPConfig.getName() });
        loginResult.throwLoginFailedException("Default SSO endpoint is not configured for trusted IdP: " + trustedIdPConfig.getName());
      }
    }
    if (LOCATION.beDebug()) {
      LOCATION.debugT("SSO Endpoint for trusted Identity Provider [{0}]: \n{1}", new Object[] { trustedIdPConfig.getName(), endpoint });
    }
    return endpoint;
  }

  /**
   * Unlike SSO, a missing SLO endpoint is not an error: null is returned, and only the local
   * session will be logged out.
   */
  SAML2Endpoint getSLOEndpoint()
    throws LoginFailedException
  {
    SAML2Endpoint endpoint = null;
    SAML2Binding binding = getBindingFromURLParameter();
    if (binding != null) {
      if (LOCATION.beDebug())
        LOCATION.debugT("SLO Binding specified by URL parameter: [{0}]", new Object[] { binding.getName() });
      List<SAML2Endpoint> endpoints = trustedIdPConfig.getSingleLogoutEndpoints(binding);
      if ((endpoints == null) || (endpoints.size() == 0)) {
        SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000131", "Service Provider has no SLO endpoints configured by binding [{0}] for trusted Identity Provider [{1}] and only local session will be logged out.", new Object[] { binding.getName(), trustedIdPConfig.getName() });
        return null;
      }
      endpoint = endpoints.get(0);
    }
    else {
      endpoint = trustedIdPConfig.getDefaultSingleLogoutEndpoint();
      if (endpoint == null) {
        SimpleLogger.log(Severity.INFO, CATEGORY, LOCATION, "ASJ.saml20_sp.000003", "Service Provider has no default SLO endpoint configured for trusted Identity Provider [{0}] and only local session will be logged out.", new Object[] { trustedIdPConfig.getName() });
        return null;
      }
    }
    if (LOCATION.beDebug()) {
      LOCATION.debugT("SLO Endpoint for trusted Identity Provider [{0}]: \n{1}", new Object[] { trustedIdPConfig.getName(), endpoint });
    }
    return endpoint;
  }

  /**
   * Returns null when the mode is not 1, when the parameter is absent or unknown, or when reading
   * it fails, which is only traced.
   */
  SAML2Binding getBindingFromURLParameter()
    throws LoginFailedException
  {
    SAML2Binding binding = null;
    if (this.providerExecutionMode == 1) {
      try {
        String bindingAlias = SAML2LoginModuleUtil.getRequestParameterAsString(callbackHandler, "saml2binding");
        binding = CommonSAML2Utils.getBindingFromAlias(bindingAlias);
      } catch (Exception e) {
        LOCATION.traceThrowableT(Severity.ERROR, "Could not get binding as request parameter.", e);
      }
    }
    return binding;
  }

  /**
   * Reads j_saml2idp and falls back to saml2idp, regardless of execution mode. An absent parameter
   * gives null and an empty one gives an empty array. Otherwise the value is split on ';', so
   * "a;;b" gives [a, "", b] and a trailing ';' adds no entry. A read error gives null.
   */
  String[] getIdPListFromURL()
  {
    String[] idpList = null;
    String idpParam;
    try {
      idpParam = SAML2LoginModuleUtil.getRequestParameterAsString(callbackHandler, "j_saml2idp");
      if (idpParam == null) {
        if (LOCATION.beDebug())
          LOCATION.debugT("IdP List missing - using fallback.");
        idpParam = SAML2LoginModuleUtil.getRequestParameterAsString(callbackHandler, "saml2idp");
      }
      if (idpParam == null) {
        if (LOCATION.beDebug())
          LOCATION.debugT("IdP List is not specified with URL parameter.");
      }
      else if (idpParam.length() == 0) {
        idpList = new String[0];
        if (LOCATION.beDebug())
          LOCATION.debugT("Empty IdP List is specified with URL parameter.");
      }
      else {
        idpList = idpParam.split(";");

        if (LOCATION.beDebug())
          LOCATION.debugT("IdP List extracted from URL parameter [{0}]: {1}", new Object[] { idpParam, Arrays.toString(idpList) });
      }
      return idpList;
    } catch (Exception e) {
      LOCATION.traceThrowableT(Severity.ERROR, "Could not get IdP list as a URL parameter.", e);
    }
    return null;
  }

  /**
   * Scans in list order and returns the first entry that is an enabled trusted IdP, or that equals
   * the local IdP name ignoring case. Disabled and untrusted entries are logged and skipped.
   * receivedFromCDC only changes the wording of the log messages.
   */
  private String selectIdPFromList(String[] idpList, boolean receivedFromCDC)
  {
    if ((idpList == null) || (idpList.length == 0)) {
      return null;
    }

    String receivedFrom = receivedFromCDC ? "common domain cookie" : "URL parameter";
    SAML2LocalIdP localIdPCfg = saml2Config.getLocalProvidersConfiguration().getLocalIdP();

    String idpListString = Arrays.toString(idpList);
    for (String idp : idpList) {
      SAML2TrustedIdP idpConfig = getTrustedIdP(idp);
      if (idpConfig != null) {
        if (idpConfig.isEnabled()) {
          if (LOCATION.beDebug())
            LOCATION.debugT("Trusted IdP [{0}] selected from the IdP list [{1}].", new Object[] { idp, idpListString });
          return idp;
        }
        SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000133", "Service Provider has received IdP list [{0}] as {1} that contains trusted IdP [{2}] which is not enabled.", new Object[] { idpListString, receivedFrom, idp });

      }
      else {
        if ((localIdPCfg != null) && (idp.equalsIgnoreCase(localIdPCfg.getName()))) {
          if (LOCATION.beDebug())
            LOCATION.debugT("Local IdP [{0}] selected from the IdP list [{1}].", new Object[] { idp, idpListString });
          return idp;
        }

        SimpleLogger.log(Severity.INFO, CATEGORY, LOCATION, "ASJ.saml20_sp.000132", "Service Provider has received IdP list [{0}] as {1} that contains IdP [{2}] which is not trusted.", new Object[] { idpListString, receivedFrom, idp });
      }
    }

    SimpleLogger.log(Severity.INFO, CATEGORY, LOCATION, "ASJ.saml20_sp.000134", "Service Provider has received IdP list [{0}] as {1} but none of the IdPs contained is trusted and enabled.", new Object[] { idpListString, receivedFrom });
    return null;
  }

  /**
   * If the internal discovery read service is enabled, the visited provider names from the
   * selection service are scanned, and the first usable name is stored as the trusted IdP. If
   * nothing is chosen and the external service is enabled and not the request's source, the method
   * redirects there; otherwise it returns false.
   */
  private boolean selectIdPFromCDC()
    throws LoginException
  {
    boolean shouldTryExternalIdPDiscovery = (this.localSPConfig.isToUseExternalIdPDiscoveryReadService()) && (!this.providerSelectionService.isRequestFromExternalIdPDiscoveryService());

    if (this.localSPConfig.isToUseInternalIdPDiscoveryReadService()) {
      String[] idpList = this.providerSelectionService.internalGetVisitedProviderNames();
      String selectedIdP = selectIdPFromList(idpList, true);
      if (selectedIdP != null) {
        LOCATION.infoT("Identity Provider selected based on common domain cookie received.");
        trustedIdPConfig = getTrustedIdP(selectedIdP);
        return true;
      }
      if ((idpList != null) && (idpList.length > 0) && (!shouldTryExternalIdPDiscovery)) {
      }

    }

    //fall back to the external IdP Discovery Service
    if (shouldTryExternalIdPDiscovery) {
      this.loginResult.throwIdPDiscoveryException("Service Provider redirects to IdP Discovery Service to evaluate the CDC cookie.");
    }

    return false;
  }

  /**
   * Returns false without touching the selection service once an IdP is selected; otherwise
   * delegates and returns its result.
   */
  boolean setManualIdPSelectionAttributes()
  {
    if (isIdPSelected()) {
      return false;
    }

    return this.providerSelectionService.setManualIdPSelectionAttributes();
  }

  /**
   * Assigns trustedIdPConfig first, so a name that is not trusted leaves it null even if it held a
   * value before. Such a name is then matched against the local IdP ignoring case. A trusted IdP
   * is validated, so a disabled one fails the login. Returns false only when the name is neither
   * trusted nor local.
   */
  private boolean selectIdPFromURLParameter(String identityProviderName)
    throws LoginException
  {
    trustedIdPConfig = getTrustedIdP(identityProviderName);
    if (trustedIdPConfig == null) {
      SAML2LocalIdP local = saml2Config.getLocalProvidersConfiguration().getLocalIdP();
      if ((local != null) && (local.getName().equalsIgnoreCase(identityProviderName)))
      {
        this.localIdPConfig = local;
      }
      else return false;
    }
    else
    {
      validateIdPConfiguration(identityProviderName, "URL parameter", false);
    }return true;
  }

  ProviderSelectionService getProviderSelectionService()
  {
    return providerSelectionService;
  }

  /**
   * Looked up on every call, not cached. An absent or empty policy option gives null, while a name
   * that is not in the policies configuration throws LoginFailedException directly rather than
   * through loginResult.
   */
  private SAML2Policy getPolicy() throws LoginFailedException {
    String policyName = loginModuleOptions.get(POLICY_LOGIN_MODULE_OPTION);
    if ((policyName == null) || (policyName.length() == 0)) {
      LOCATION.debugT("SAML2 policy is not configured as a login module option.");
      return null;
    }

    SAML2PoliciesConfig policyConfigurations = saml2Config.getPoliciesConfiguration();
    SAML2Policy policy = policyConfigurations.getPolicy(policyName);
    if (policy == null) {
      throw new LoginFailedException("SAML2 policy [" + policyName + "] specified as login module option cannot be found in SAML2 configuration.");
    }

    if (LOCATION.beDebug()) {
      LOCATION.debugT("SAML2 policy to be used: {0}", new Object[] { policyName });
    }
    return policy;
  }
}
