/*
 * Edits the local identity provider bound to an existing originator and its configuration path.
 * Scalar setters stage properties for assertion validity, proxying, CDC discovery write services,
 * session lifetime, default authentication contexts, supported bindings and which SSO, SLO and
 * name-ID management flows are enabled. Affiliations and authentication context mappings are only
 * held as collections. writeProvider first lets the provider base class write, then replaces the
 * sub-configuration for each collection that was set, and finally refreshes the originator and
 * logs its text before and after.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2BindingDirection;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2AffiliationSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2IdPAuthenticationContextSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalIdP;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2ModifiableLocalIdPImpl extends SAML2ModifiableProviderBase implements SAML2ModifiableLocalIdP
{
  private static final Logger logger = LoggerFactory.getLogger(SAML2ModifiableLocalIdPImpl.class);
  private SAML2LocalIdP originator;
  /**
   * Staged affiliations; null leaves the stored "affiliations" sub-configuration untouched, and
   * any other value replaces it on writeProvider.
   */
  private Collection<SAML2AffiliationSetter> affiliations;
  /**
   * Same rule as affiliations, for the "authn_context_mappings" sub-configuration.
   */
  private Collection<SAML2IdPAuthenticationContextSetter> idpAuthnContexts;
  
  SAML2ModifiableLocalIdPImpl(SAML2LocalIdPImpl originator) throws SAML2ConfigurationException
  {
    // Reuses the originator's own configuration path, so the writes land on the stored entry of
    // the provider being edited.
    super(originator.getCfgPath(), "idp", originator);
    this.originator = originator;
  }
  
  @Override
  public SAML2LocalIdPImpl writeProvider() throws SAML2ConfigurationException
  {
    // Taken before any write, because the returned result is the originator after its update, and
    // its text then shows the new values.
    String changeLogOldValue = originator.toString();
    super.writeProvider();
    try
    {
      // Sub-configurations are written only after the provider's own properties, with this object
      // as their parent.
      if (affiliations != null)
      {
        // Deleting first makes the collection a full replacement: an empty collection leaves no
        // affiliations, and two setters yield exactly two entries; null entries are skipped.
        deleteSubConfiguration("affiliations");
        for (SAML2AffiliationSetter affiliationSetter : affiliations)
        {
          if (affiliationSetter != null)
          {
            // Each setter must be a SAML2AffiliationImpl, otherwise this cast throws
            // ClassCastException.
            SAML2AffiliationImpl affiliation = (SAML2AffiliationImpl) affiliationSetter;
            affiliation.createAndWriteConfiguration(this, "affiliations");
          }
        }
      }
    }
    catch (CfgStorageException e)
    {
      throw new SAML2ConfigurationException("Could not write affiliations", e);
    }
    
    try
    {
      if (idpAuthnContexts != null)
      {
        // Same delete-then-recreate order as for affiliations; entries must be
        // SAML2IdPAuthenticationContextImpl.
        deleteSubConfiguration("authn_context_mappings");
        for (SAML2IdPAuthenticationContextSetter authnContextSetter : idpAuthnContexts)
        {
          if (authnContextSetter != null)
          {
            SAML2IdPAuthenticationContextImpl mapping = (SAML2IdPAuthenticationContextImpl) authnContextSetter;
            mapping.createAndWriteConfiguration(this, "authn_context_mappings");
          }
        }
      }
    }
    catch (CfgStorageException e)
    {
      throw new SAML2ConfigurationException("Could not write authentication context mappings", e);
    }
    // Refreshed after the sub-configurations are written, so the returned originator reflects them
    // as well.
    SAML2LocalIdPImpl result = (SAML2LocalIdPImpl) updateOriginator();
    logger.info("ASJ.saml20_cfg.001005#SAML2 local identity provider settings was changed. Old version: [{}], new version: [{}].", changeLogOldValue, result);
    return result;
  }

  @Override
  public void setAffiliations(Collection<SAML2AffiliationSetter> affiliations)
  {
    // Only the reference is kept; the collection is read when writeProvider runs, so changes made
    // to it before then are included.
    this.affiliations = affiliations;
  }

  @Override
  public void setAssertionValidityNotAfterInMinutes(int minutes)
  {
    // The argument is a primitive int, so unlike the Integer and Boolean setters this one can
    // never pass null to clear the property.
    setProperty("assertion_validity_not_after", minutes);
  }

  @Override
  public void setAssertionValidityNotBeforeInMinutes(int minutes)
  {
    setProperty("assertion_validity_not_before", minutes);
  }

  @Override
  public void setProxyRestriction(Integer proxyRestriction)
  {
    setProperty("proxy_restriction", proxyRestriction);
  }

  @Override
  public void setProxyingEnforced(Boolean isToEnforce)
  {
    setProperty("is_proxying_enforced", isToEnforce);
  }

  @Override
  public void setUseInternalIdPDiscoveryWriteService(Boolean isToUseInternal)
  {
    setProperty("use_internal_cdc_write_service", isToUseInternal);
  }

  @Override
  public void setUseExternalIdPDiscoveryWriteService(Boolean isToUseExternal)
  {
    setProperty("use_external_cdc_write_service", isToUseExternal);
  }

  @Override
  public void setExternalIdPDiscoveryWriteServiceUrl(String url)
  {
    setProperty("external_cdc_write_service_url", url);
  }

  @Override
  public void setCDCDomain(String domain)
  {
    setProperty("cdc_domain", domain);
  }

  @Override
  public void setCDCDomainRelaxationLevel(int relaxLevel)
  {
    setProperty("cdc_relaxation_level", relaxLevel);
  }

  @Override
  public void setCDCMaxAge(int maxAge)
  {
    setProperty("cdc_max_age", maxAge);
  }

  @Override
  public void setDefaultAuthnContextNamesHTTP(List<String> authnContextNames)
  {
    String[] dbAuthnContextNames = null;
    // An empty list is stored the same way as null, as a null array, so both clear the defaults; a
    // list holding one name becomes a one-element array.
    if (authnContextNames != null && !authnContextNames.isEmpty())
    {
      dbAuthnContextNames = authnContextNames.toArray(new String[authnContextNames.size()]);
    }
    setProperty("default_authn_contexts_http", dbAuthnContextNames);
  }

  @Override
  public void setDefaultAuthnContextNamesHTTPS(List<String> authnContextNames)
  {
    String[] dbAuthnContextNames = null;
    if (authnContextNames != null && !authnContextNames.isEmpty())
    {
      dbAuthnContextNames = authnContextNames.toArray(new String[authnContextNames.size()]);
    }
    setProperty("default_authn_contexts_https", dbAuthnContextNames);
  }

  @Override
  public void setGlobalSessionLifetimeInSeconds(int sessionLifetime)
  {
    setProperty("global_session_lifetime", sessionLifetime);
  }

  @Override
  public void setIdPAuthnContexts(Collection<SAML2IdPAuthenticationContextSetter> authnContexts)
  {
    // Held like affiliations until writeProvider runs.
    this.idpAuthnContexts = authnContexts;
  }

  @Override
  public void setMultipleGlobalSessionsAllowed(boolean isAllowed)
  {
    setProperty("multiple_global_sessions_allowed", isAllowed);
  }

  @Override
  public void setSingleLogoutSupportedBindings(Set<SAML2Binding> bindings)
  {
    // CfgUtils turns the binding set into name strings before storing; the SSO and name-ID
    // management setters below use the same form.
    String[] bindingNames = CfgUtils.serializeSAML2Bindings(bindings);
    setProperty("supported_bindings_slo", bindingNames);
  }

  @Override
  public void setSingleSignOnSupportedBindings(Set<SAML2Binding> bindings)
  {
    String[] bindingNames = CfgUtils.serializeSAML2Bindings(bindings);
    setProperty("supported_bindings_sso", bindingNames);
  }

  @Override
  public void setManageNameIDSupportedBindings(Set<SAML2Binding> bindings)
  {
    String[] bindingNames = CfgUtils.serializeSAML2Bindings(bindings);
    setProperty("supported_bindings_mni", bindingNames);
  }

  @Override
  public void setIdPInitiatedSingleLogoutDirection(SAML2BindingDirection direction)
  {
    // A null direction writes nothing, so the stored direction stays as it was; otherwise the name
    // of the enum constant is stored.
    if (direction != null)
    {
      setProperty("idp_initiated_slo_direction", direction.name());
    }
  }

  @Override
  public void setIdPInitiatedSLOEnabled(Boolean isEnabled)
  {
    setProperty("idp_initiated_slo_enabled", isEnabled);
  }

  @Override
  public void setIdPInitiatedSSOEnabled(Boolean isEnabled)
  {
    setProperty("idp_initiated_sso_enabled", isEnabled);
  }

  @Override
  public void setIdPInitiatedMNIEnabled(Boolean isEnabled)
  {
    setProperty("idp_initiated_mni_enabled", isEnabled);
  }

  @Override
  public void setSPInitiatedSLOEnabled(Boolean isEnabled)
  {
    setProperty("sp_initiated_slo_enabled", isEnabled);
  }

  @Override
  public void setSPInitiatedSSOEnabled(Boolean isEnabled)
  {
    setProperty("sp_initiated_sso_enabled", isEnabled);
  }

  @Override
  public void setSPInitiatedMNIEnabled(Boolean isEnabled)
  {
    setProperty("sp_initiated_mni_enabled", isEnabled);
  }

  @Override
  public void setDisplaySAML2ErrorPageEnabled(Boolean isEnabled)
  {
    setProperty("display_saml2_error_page_enabled", isEnabled);
  }

  @Override
  public void setAddSessionNotOnOrAfter(Boolean isToAdd)
  {
    setProperty("add_session_not_on_or_after", isToAdd);
  }
}
