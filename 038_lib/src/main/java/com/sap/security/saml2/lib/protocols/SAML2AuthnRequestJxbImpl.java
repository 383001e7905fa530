/*
 * Wraps a JAXB AuthnRequestType and exposes its fields through SAML2AuthRequest. An instance comes
 * from an existing JAXB object with its DOM, from a received DOM element or XML text, or is built
 * empty for output from ID, version and instant. In every case the accessors read and write the
 * one object returned by getJaxbAuthnRequest. NameIDPolicy and RequestedAuthnContext are created
 * by the first setter that needs them, and getters report null, false or an empty list while
 * optional parts are absent. Marshalling wraps the object in an AuthnRequest element through
 * SAML2JAXBUtils.
 */
package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.assertions.SAML2ScopingJxbImpl;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Scoping;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.lib.jaxb.protocol.AuthnContextComparisonType;
import com.sap.security.saml2.lib.jaxb.protocol.AuthnRequestType;
import com.sap.security.saml2.lib.jaxb.protocol.NameIDPolicyType;
import com.sap.security.saml2.lib.jaxb.protocol.ObjectFactory;
import com.sap.security.saml2.lib.jaxb.protocol.RequestedAuthnContextType;
import com.sap.security.saml2.lib.jaxb.protocol.ScopingType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * JAXB implementation of the SAML 2.0 AuthnRequest message.
 */
public class SAML2AuthnRequestJxbImpl extends SAML2RequestBaseJxbImpl implements SAML2AuthRequest {

  /**
   * Takes an already unmarshalled AuthnRequestType with its DOM element and passes both unchanged
   * to the superclass, instead of unmarshalling XML.
   */
  public SAML2AuthnRequestJxbImpl(AuthnRequestType jaxbAuthnRequest, Element domForSecOperations)
    throws SAML2Exception {
    super(jaxbAuthnRequest, domForSecOperations);
  }

  public SAML2AuthnRequestJxbImpl(Element requestElement) throws SAML2Exception {
    super(requestElement, new ObjectFactory().createAuthnRequestType());
  }

  public SAML2AuthnRequestJxbImpl(String xmlRequest) throws SAML2Exception {
    super(xmlRequest, new ObjectFactory().createAuthnRequestType());
  }

  /**
   * Constructs an AuthnRequest for output.
   */
  public SAML2AuthnRequestJxbImpl(String id, String version, Date issueInstant) throws SAML2Exception {
    super(id, version, issueInstant, new ObjectFactory().createAuthnRequestType());
  }

  /**
   * Public, as extension suppliers get the request as DOM before it is generated.
   */
  @Override
  public Document marshalToDOM() throws SAML2Exception {
    // Builds a fresh AuthnRequest JAXBElement around the current JAXB object on each call, so the
    // DOM reflects every setter called so far.
    JAXBElement<AuthnRequestType> request = new ObjectFactory().createAuthnRequest(getJaxbAuthnRequest());
    return SAML2JAXBUtils.marshalProtocolTokenToDOM(request);
  }

  @Override
  protected String marshalToXMLText() throws SAML2Exception {
    JAXBElement<AuthnRequestType> request = new ObjectFactory().createAuthnRequest(getJaxbAuthnRequest());
    return SAML2JAXBUtils.marshalProtocolTokenToText(request);
  }

  @Override
  protected AuthnRequestType unmarshalFromDOM(Element parent) throws SAML2Exception {
    // Rejects with SAML2Exception any protocol message whose JAXB value is not an
    // AuthnRequestType, such as a LogoutRequest. The text variant below does the same.
    Object jaxbValue = SAML2JAXBUtils.unmarshalProtocolTokenFromDOM(parent).getValue();
    if (jaxbValue instanceof AuthnRequestType) {
      return (AuthnRequestType) jaxbValue;
    }
    throw new SAML2Exception("Invalid protocol type. Must be \"AuthnRequestType\".");
  }

  @Override
  protected AuthnRequestType unmarshalFromXMLText(String xml) throws SAML2Exception {
    Object jaxbValue = SAML2JAXBUtils.unmarshalProtocolTokenFromXMLText(xml).getValue();
    if (jaxbValue instanceof AuthnRequestType) {
      return (AuthnRequestType) jaxbValue;
    }
    throw new SAML2Exception("Invalid protocol type. Must be \"AuthnRequestType\".");
  }

  public String getAssertionConsumerServiceURL() {
    return getJaxbAuthnRequest().getAssertionConsumerServiceURL();
  }

  public void setAssertionConsumerServiceURL(String url) {
    getJaxbAuthnRequest().setAssertionConsumerServiceURL(url);
  }

  public Integer getAssertionConsumerServiceIndex() {
    return getJaxbAuthnRequest().getAssertionConsumerServiceIndex();
  }

  public void setAssertionConsumerServiceIndex(int index) {
    // The int is boxed, so once set, getAssertionConsumerServiceIndex always reads it back as
    // non-null.
    getJaxbAuthnRequest().setAssertionConsumerServiceIndex(Integer.valueOf(index));
  }

  public String getProtocolBinding() {
    return getJaxbAuthnRequest().getProtocolBinding();
  }

  public void setProtocolBinding(String bindingURI) {
    getJaxbAuthnRequest().setProtocolBinding(bindingURI);
  }

  public boolean isForceAuthn() {
    // ForceAuthn is a Boolean that may be null in the JAXB object. An absent value reads as false,
    // the same as an explicit false.
    Boolean force = getJaxbAuthnRequest().isForceAuthn();
    return force != null && force.booleanValue();
  }

  public void setForceAuthn(boolean forceAuthn) {
    getJaxbAuthnRequest().setForceAuthn(Boolean.valueOf(forceAuthn));
  }

  public boolean isPassive() {
    // IsPassive likewise reads false when absent. The setter below always stores an explicit
    // Boolean, so after setPassive(false) the value is no longer null.
    Boolean passive = getJaxbAuthnRequest().isIsPassive();
    return passive != null && passive.booleanValue();
  }

  public void setPassive(boolean isPassive) {
    getJaxbAuthnRequest().setIsPassive(Boolean.valueOf(isPassive));
  }

  /**
   * With create true, an empty NameIDPolicy is added first if none exists, so setters never meet
   * null. Getters pass false and must handle null themselves.
   */
  private NameIDPolicyType getNameIDPolicy(boolean create) {
    NameIDPolicyType policy = getJaxbAuthnRequest().getNameIDPolicy();
    if (policy == null && create) {
      policy = new ObjectFactory().createNameIDPolicyType();
      getJaxbAuthnRequest().setNameIDPolicy(policy);
    }
    return policy;
  }

  public String getNameIDPolicyFormat() {
    NameIDPolicyType policy = getNameIDPolicy(false);
    return policy == null ? null : policy.getFormat();
  }

  public void setNameIDPolicyFormat(String format) {
    // Creates the policy even when format is null, so setNameIDPolicyFormat(null) still leaves an
    // empty NameIDPolicy in the request.
    getNameIDPolicy(true).setFormat(format);
  }

  public String getNameIDPolicySPNameQualifier() {
    NameIDPolicyType policy = getNameIDPolicy(false);
    return policy == null ? null : policy.getSPNameQualifier();
  }

  public void setNameIDPolicySPNameQualifier(String spNameQualifier) {
    getNameIDPolicy(true).setSPNameQualifier(spNameQualifier);
  }

  public boolean isNameIDPolicyAllowCreate() {
    NameIDPolicyType policy = getNameIDPolicy(false);
    // True only when the policy exists and AllowCreate is present and true. Checking for null
    // before unboxing avoids a NullPointerException when the attribute is absent.
    return policy != null && policy.isAllowCreate() != null && policy.isAllowCreate().booleanValue();
  }

  public void setNameIDPolicyAllowCreate(boolean allowCreate) {
    getNameIDPolicy(true).setAllowCreate(Boolean.valueOf(allowCreate));
  }

  public List<String> getRequestedAuthnContextClassRefs() {
    RequestedAuthnContextType requested = getJaxbAuthnRequest().getRequestedAuthnContext();
    // Returns a new list copied from the JAXB object, so changes to the result do not reach the
    // request. Changes go through the setter.
    List<String> result = new ArrayList<String>();
    if (requested != null && requested.getAuthnContextClassRef() != null) {
      result.addAll(requested.getAuthnContextClassRef());
    }
    return result;
  }

  public void setRequestedAuthnContextClassRefs(List<String> classRefs) {
    // Null or empty input removes RequestedAuthnContext entirely, which also drops any comparison
    // set earlier.
    if (classRefs == null || classRefs.isEmpty()) {
      getJaxbAuthnRequest().setRequestedAuthnContext(null);
      return;
    }
    RequestedAuthnContextType requested = getJaxbAuthnRequest().getRequestedAuthnContext();
    if (requested == null) {
      requested = new ObjectFactory().createRequestedAuthnContextType();
      getJaxbAuthnRequest().setRequestedAuthnContext(requested);
    }
    // Clears and then refills the live JAXB list, so input replaces rather than appends. For
    // example, existing [A] with input [B, C] gives [B, C]. The comparison of an existing element
    // is kept.
    requested.getAuthnContextClassRef().clear();
    requested.getAuthnContextClassRef().addAll(classRefs);
  }

  public String getRequestedAuthnContextComparison() {
    RequestedAuthnContextType requested = getJaxbAuthnRequest().getRequestedAuthnContext();
    // Returns null when there is no RequestedAuthnContext or no comparison. Otherwise it returns
    // the enum's schema string, such as exact or minimum.
    if (requested == null || requested.getComparison() == null) {
      return null;
    }
    return requested.getComparison().value();
  }

  /**
   * Sets the comparison; the class references must be set first, as the comparison belongs to
   * the RequestedAuthnContext element.
   */
  public void setRequestedAuthnContextComparison(String comparison) {
    RequestedAuthnContextType requested = getJaxbAuthnRequest().getRequestedAuthnContext();
    // Without a RequestedAuthnContext the value is dropped with no error.
    if (requested == null) {
      return;
    }
    // fromValue maps the string to the generated enum constant and throws IllegalArgumentException
    // for a string outside it. Null clears the comparison.
    requested.setComparison(comparison == null ? null : AuthnContextComparisonType.fromValue(comparison));
  }

  public SAML2Scoping getScoping() {
    ScopingType scoping = getJaxbAuthnRequest().getScoping();
    // Builds a new SAML2ScopingJxbImpl wrapper around the JAXB ScopingType on each call. Returns
    // null when the request has no Scoping.
    return scoping == null ? null : new SAML2ScopingJxbImpl(scoping);
  }

  public void setScoping(SAML2Scoping scoping) {
    // Stores the JAXB form produced by the given scoping's convertToSAMLGenerator. Null removes
    // Scoping.
    getJaxbAuthnRequest().setScoping(scoping == null ? null : scoping.convertToSAMLGenerator());
  }

  /**
   * Every accessor above goes through this cast of the superclass's request, so they all act on
   * the same JAXB object.
   */
  protected AuthnRequestType getJaxbAuthnRequest() {
    return (AuthnRequestType) super.getJaxbRequest();
  }
}
