/*
 * Declares the hooks a SAML 2.0 message processor asks for each message type: the signature option
 * a trusted SP's incoming message needs, the bindings the local IdP allows, the message keys for
 * an unsigned request, an unsigned response or an unsupported binding, and whether to check
 * transport-layer security on plain requests.
 */
package com.sap.security.saml2.idp.core.endpoints.callbacks;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;

import java.util.Set;

public interface ISAML2MessageProcessorCallback {
  public abstract SignatureOption getSignatureOptionForIncomingMessage(final SAML2TrustedSP spConfig);
  public abstract Set<SAML2Binding> getSupportedBindings(final SAML2LocalIdP idpConfig);
  public abstract String getMessageKeyForUnsignedRequest();
  public abstract String getMessageKeyForUnsignedResponse();
  public abstract String getMessageKeyForUnsupportedBinding();
  public abstract boolean checkPlainRequestTransportLayerSecurity();
}
