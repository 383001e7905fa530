/*
 * Holds the audience list and count of a SAML proxy restriction. It is filled either from a parsed
 * JAXB ProxyRestrictionType or through setters, and convertToSAMLGenerator turns it back into a
 * new JAXB object for output.
 */
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2ProxyRestriction;
import com.sap.security.saml2.lib.jaxb.assertion.ObjectFactory;
import com.sap.security.saml2.lib.jaxb.assertion.ProxyRestrictionType;

import java.math.BigInteger;
import java.util.List;

public class SAML2ProxyRestrictionJxbImpl implements SAML2ProxyRestriction {
  private List<String> audience;
  /**
   * Null means no count was given. A negative value is also left out when converting back.
   */
  private Integer count;

  public SAML2ProxyRestrictionJxbImpl() throws SAML2Exception {
  }
  
  public SAML2ProxyRestrictionJxbImpl(ProxyRestrictionType proxyRestriction) throws SAML2Exception {
    
    if (proxyRestriction == null) {
      throw new SAML2Exception("The proxyRestriction cannot be null.");
    }
    
    this.audience = proxyRestriction.getAudience();
    
    BigInteger countValue = proxyRestriction.getCount();
    
    if (countValue != null) {
      // BigInteger.intValue keeps only the low 32 bits, so a count larger than Integer.MAX_VALUE
      // does not come through unchanged.
      this.count = countValue.intValue();
    }
  }
  
  public ProxyRestrictionType convertToSAMLGenerator() throws SAML2Exception {
    ObjectFactory factory = new ObjectFactory();
    
    ProxyRestrictionType proxyRestriction = factory.createProxyRestrictionType();

    if ((this.audience != null) && (!this.audience.isEmpty())) {
      proxyRestriction.getAudience().addAll(this.audience);
    }

    // Only zero or positive counts are written: a count of 3 becomes Count 3, while -1 or null
    // leaves the attribute unset.
    if ((this.count != null) && (this.count.intValue() > -1)) {
      BigInteger countValue = BigInteger.valueOf(this.count.intValue());      
      proxyRestriction.setCount(countValue);
    }
    
    return proxyRestriction;
  }
  
  public List<String> getAudience() {
    return this.audience;
  }

  public Integer getCount() {
    return this.count;
  }

  public void setAudience(List<String> audience) {
    this.audience = audience;
  }

  public void setCount(Integer count) {
    this.count = count;
  }
  
}
