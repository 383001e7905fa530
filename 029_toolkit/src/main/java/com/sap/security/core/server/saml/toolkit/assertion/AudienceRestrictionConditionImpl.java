package com.sap.security.core.server.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.assertion.AudienceRestrictionCondition;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.api.saml.toolkit.type.AnyURI;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A condition carrying a list of audience URIs; validate only requires the list to be non-empty.
 */
public class AudienceRestrictionConditionImpl extends ConditionImpl implements AudienceRestrictionCondition {
  private List _audience = new LinkedList();

  public AudienceRestrictionConditionImpl() {
  }

  public void addAudience(AnyURI audience) {
    _audience.add(audience);
  }

  public Iterator getAudienceIterator() {
    return _audience.iterator();
  }

  /**
   * Does not call the empty ConditionImpl.validate and does not inspect individual entries, so a
   * list holding only a null entry still passes.
   */
  public void validate() throws SAMLToolkitValidationException {
    if(_audience.size() == 0)
      throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("AudienceRestrictionCondition","Audience"),null);
  }
}
