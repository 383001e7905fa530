/*
 * Edits the external CDC write-service settings in the "cfg" sheet of the "external_cdc_writer"
 * path. The setters stage additional IdPs, a redirect URL whitelist, a domain relaxation level and
 * a maximum age in the base class's property setter. write then stores them in one step, refreshes
 * the originator and logs its text before and after.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2ExternalCDCWriter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableExternalCDCWriter;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2ModifiableExternalCDCWriterImpl extends SAML2ModifiableCfgObjectBase implements SAML2ModifiableExternalCDCWriter
{
  private static final Logger logger = LoggerFactory.getLogger(SAML2ModifiableExternalCDCWriterImpl.class);

  private SAML2ExternalCDCWriter originator;

  public SAML2ModifiableExternalCDCWriterImpl(SAML2ExternalCDCWriterImpl originator) throws SAML2ConfigurationException
  {
    super("external_cdc_writer", "cfg", originator);
    this.originator = originator;
  }

  @Override
  public void setAdditionalIdPs(List<String> allowedAdditionalIdPs)
  {
    // Null clears the stored list; an empty list instead yields a zero-length array, which is
    // passed on as is.
    if (allowedAdditionalIdPs == null)
    {
      setProperty("allowed_additional_idps", (String[])null);
    }
    else
    {
      String[] values = allowedAdditionalIdPs.toArray(new String[allowedAdditionalIdPs.size()]);
      setProperty("allowed_additional_idps", values);
    }
  }

  @Override
  public void setRedirectURLWhitelist(List<String> allowedURLs)
  {
    String[] values = null;
    if (allowedURLs != null)
    {
      values = allowedURLs.toArray(new String[allowedURLs.size()]);
    }
    setProperty("allowed_redirect_url", values);
  }

  @Override
  public void setDomainRelaxationLevel(Integer relaxLevel)
  {
    // A null Integer is written as a null string, clearing the value; otherwise its decimal text
    // is stored, e.g. 2 as "2".
    setProperty("domain_relax_level", relaxLevel);
  }

  @Override
  public void setCDCMaxAge(Integer maxAge)
  {
    setProperty("cdc_max_age", maxAge);
  }

  @Override
  public SAML2ExternalCDCWriter write() throws SAML2ConfigurationException
  {
    // Snapshot taken first, since the returned result is the originator itself after its update; a
    // second write on this object throws because the state is then final.
    String changeLogOldValue = originator.toString();
    SAML2ExternalCDCWriter result = (SAML2ExternalCDCWriterImpl) super.writeCfgObject();
    logger.info("ASJ.saml20_cfg.001013#SAML2 External CDC write service settings was changed. Old version: [{}], new version: [{}].", changeLogOldValue, result);
    return result;
  }
}
