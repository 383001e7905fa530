/*
 * Supplies the single-logout set of message-processor callbacks as one shared object with no
 * state. The signature option and the supported bindings come straight from the trusted SP and
 * local IdP configuration passed in. The three error-message keys are fixed constants.
 */
package com.sap.security.saml2.idp.core.endpoints.callbacks;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;

import java.util.Set;

public class SLOMessageProcessorCallback implements ISAML2MessageProcessorCallback {
  
  /**
   * Created eagerly when the class loads, so getInstance needs no locking and every caller gets
   * the same object.
   */
  private static final SLOMessageProcessorCallback INSTANCE = new SLOMessageProcessorCallback();
  
  public static SLOMessageProcessorCallback getInstance() {
    return INSTANCE;
  }

  public String getMessageKeyForUnsignedRequest() {
    return "ASJ.saml20_idp.000005";
  }

  public String getMessageKeyForUnsignedResponse() {
    return "ASJ.saml20_idp.000063";
  }
 
  public String getMessageKeyForUnsupportedBinding() {
    return "ASJ.saml20_idp.000009";
  }

  public SignatureOption getSignatureOptionForIncomingMessage(SAML2TrustedSP spConfig) {
    // spConfig must not be null; the value is passed through unchanged.
    return spConfig.isToRequireSignedSingleLogoutMessages();
  }

  public Set<SAML2Binding> getSupportedBindings(SAML2LocalIdP idpConfig) {
    return idpConfig.getSingleLogoutSupportedBindings();
  }

  /**
   * Always answers false for this message type.
   */
  public boolean checkPlainRequestTransportLayerSecurity() {
    return false;
  }  
}
