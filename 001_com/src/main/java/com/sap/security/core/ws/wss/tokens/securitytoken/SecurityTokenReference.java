package com.sap.security.core.ws.wss.tokens.securitytoken;

import com.sap.security.core.ws.mapping.ExtendableReferenceableElement;

/**
 * The wsse:SecurityTokenReference element: points to a token either directly (wsse:Reference) or
 * through a key identifier (wsse:KeyIdentifier).
 */
public class SecurityTokenReference extends ExtendableReferenceableElement {
  private ReferenceElement reference;
  private KeyIdentifierElement keyIdentifier;

  public ReferenceElement getReference() {
    return reference;
  }

  /**
   * Setting a reference does not clear a key identifier, so both may be set at once and readers
   * must choose which one to use.
   */
  public void setReference(ReferenceElement reference) {
    this.reference = reference;
  }

  public KeyIdentifierElement getKeyIdentifier() {
    return keyIdentifier;
  }

  public void setKeyIdentifier(KeyIdentifierElement keyIdentifier) {
    this.keyIdentifier = keyIdentifier;
  }
}
