/*
 * Holds the scoping part of a SAML protocol message: an optional IDP list, a proxy count and
 * requester IDs. The JAXB constructor copies a parsed ScopingType into these fields and wraps the
 * IDP list in SAML2IDPListJxbImpl. convertToSAMLGenerator builds a new ScopingType from the fields
 * and leaves the IDP list to that object's own conversion.
 */
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPList;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Scoping;
import com.sap.security.saml2.lib.jaxb.protocol.IDPListType;
import com.sap.security.saml2.lib.jaxb.protocol.ObjectFactory;
import com.sap.security.saml2.lib.jaxb.protocol.ScopingType;

import java.math.BigInteger;
import java.util.List;

public class SAML2ScopingJxbImpl implements SAML2Scoping {
  private SAML2IDPList idpList;
  private Integer proxyCount;
  private List<String> requesterIDs;
  
  public SAML2ScopingJxbImpl() {
  }
  
  /**
   * Expects a non-null ScopingType, because its getters are called directly.
   */
  public SAML2ScopingJxbImpl(ScopingType jaxbScoping) {
    
    IDPListType jaxbIDPList = jaxbScoping.getIDPList();
    
    if (jaxbIDPList != null) {
      this.idpList = new SAML2IDPListJxbImpl(jaxbIDPList);
    }

    BigInteger proxyCountValue = jaxbScoping.getProxyCount();
    if (proxyCountValue != null)
      this.proxyCount = proxyCountValue.intValue();
    
    List<String> jaxbRequesterIDs = jaxbScoping.getRequesterID();
    // An empty requester list is left as null, so getRequesterIDs returns null rather than an
    // empty list.
    if ((jaxbRequesterIDs != null) && (jaxbRequesterIDs.size() > 0))
      this.requesterIDs = jaxbRequesterIDs;
  }
  
  public SAML2IDPList getIDPList() {
    return this.idpList;
  }

  public Integer getProxyCount() {
    return this.proxyCount;
  }

  public List<String> getRequesterIDs() {
    return this.requesterIDs;
  }

  public void setIDPList(SAML2IDPList idpList) {
    this.idpList = idpList;
  }

  public void setProxyCount(Integer proxyCount) {
    this.proxyCount = proxyCount;
  }

  public void setRequesterIDs(List<String> requesterURIs) {
    this.requesterIDs = requesterURIs;
  }

  public ScopingType convertToSAMLGenerator() {
    ObjectFactory factory = new ObjectFactory();
    ScopingType result = factory.createScopingType(); 
    
    if (this.idpList != null) {
      result.setIDPList(this.idpList.convertToSAMLGenerator());
    }

    // A negative or null proxy count produces no ProxyCount attribute, while 0 is still written,
    // matching the count rule in the proxy restriction.
    if ((this.proxyCount != null) && (this.proxyCount.intValue() > -1)) {
      BigInteger proxyCountValue = BigInteger.valueOf(this.proxyCount.intValue());
      result.setProxyCount(proxyCountValue);
    }
    
    // An empty list adds nothing, so it gives the same output as null.
    if (this.requesterIDs != null) {
      result.getRequesterID().addAll(this.requesterIDs);
    }
    
    return result;
  }
}
