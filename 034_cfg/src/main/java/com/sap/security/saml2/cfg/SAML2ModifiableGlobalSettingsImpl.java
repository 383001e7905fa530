/*
 * Edits the global SAML2 settings kept in the "global_settings" sheet of the "global_settings"
 * path. Each setter stages one integer property: a control flag, clean-up timeouts for expired
 * artifacts, assertions and IdP sessions, a lock timeout or a version. write stores them all at
 * once, refreshes the originator and logs its text before and after.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2GlobalSettings;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableGlobalSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2ModifiableGlobalSettingsImpl extends SAML2ModifiableCfgObjectBase implements SAML2ModifiableGlobalSettings
{
	private static final long serialVersionUID = 1L;

  private static final Logger logger = LoggerFactory.getLogger(SAML2ModifiableGlobalSettingsImpl.class);
  
  private SAML2GlobalSettings originator;
  
  public SAML2ModifiableGlobalSettingsImpl(SAML2GlobalSettingsImpl originator) throws SAML2ConfigurationException
  {
    // The base constructor rejects a null originator with SAML2ConfigurationException before this
    // field is assigned.
    super("global_settings", "global_settings", originator);
    this.originator = originator;
  }

  @Override
  public void setControlFlag(Integer flag)
  {
    // Integers are stored as decimal text, e.g. 15 as "15"; null stores a null value and clears
    // the key.
    setProperty("control_flag", flag);
  }

  @Override
  public void setExpiredArtifactsCleanTimeoutInMinutes(Integer timeout)
  {
    setProperty("expired_artifacts_clean_timeout", timeout);
  }

  @Override
  public void setExpiredAssertionsCleanTimeoutInMinutes(Integer timeout)
  {
    setProperty("expired_assertions_clean_timeout", timeout);
  }
  
  @Override
  public void setExpiredIdPSessionsCleanTimeoutInMinutes(Integer timeout)
  {
    setProperty("expired_idp_sessions_clean_timeout", timeout);
  }

  @Override
  public void setLockObtainingTimeoutInSeconds(Integer timeout)
  {
    setProperty("lock_obtaining_timeout", timeout);
  }

  @Override
  public void setVersion(Integer version)
  {
    setProperty("version", version);
  }

  @Override
  public SAML2GlobalSettings write() throws SAML2ConfigurationException
  {
    // Read before writing, because the result is this same originator updated in place; once
    // written, this object throws on any further write.
    String changeLogOldValue = originator.toString();
    SAML2GlobalSettings result = (SAML2GlobalSettingsImpl) super.writeCfgObject();
    logger.info("ASJ.saml20_cfg.001002#SAML2 global settings was changed. Old version: [{}], new version: [{}].", changeLogOldValue, result);
    return result;
  }
}
