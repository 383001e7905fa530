/*
 * Edits the external CDC read-service settings: the setter stages the redirect URL list in the
 * "cfg" property sheet of the "external_cdc_reader" path, and write stores it through the base
 * class, refreshes the originator and logs its text before and after.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2ExternalCDCReader;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableExternalCDCReader;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2ModifiableExternalCDCReaderImpl extends SAML2ModifiableCfgObjectBase implements SAML2ModifiableExternalCDCReader
{
  private static final Logger logger = LoggerFactory.getLogger(SAML2ModifiableExternalCDCReaderImpl.class);
  
  /**
   * Same originator instance that the base class holds and updates, seen through the read
   * interface; it is used here only for the before-write snapshot.
   */
  private SAML2ExternalCDCReader originator;

  public SAML2ModifiableExternalCDCReaderImpl(SAML2ExternalCDCReaderImpl originator) throws SAML2ConfigurationException
  {
    super("external_cdc_reader", "cfg", originator);
    this.originator = originator;
  }

  @Override
  public void setRedirectURLWhitelist(List<String> allowedRedirectURLs)
  {
    String[] values = null;
    if (allowedRedirectURLs != null)
    {
      // A null list leaves values null, which clears the property; an empty list becomes a
      // zero-length array, not null.
      values = allowedRedirectURLs.toArray(new String[allowedRedirectURLs.size()]);
    }
    setProperty("allowed_redirect_urls", values);
  }

  @Override
  public SAML2ExternalCDCReader write() throws SAML2ConfigurationException
  {
    // Captured before writing because writeCfgObject returns this same originator after its
    // update, so its text afterwards already shows the new values.
    String changeLogOldValue = originator.toString();
    SAML2ExternalCDCReader result = (SAML2ExternalCDCReaderImpl) super.writeCfgObject();
    logger.info("ASJ.saml20_cfg.001019#SAML2 External CDC read service settings was changed. Old version: [{}], new version: [{}]..", changeLogOldValue, result);
    return result;
  }
}
