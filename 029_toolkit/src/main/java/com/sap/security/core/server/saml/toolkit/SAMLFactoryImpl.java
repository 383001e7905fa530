/*
 * Builds SAML assertion and protocol objects in two ways: the setter-based methods fill a fresh
 * implementation object from their arguments, and the Element-based methods unmarshal a DOM
 * element through an XML binding Mapping. marshal does the reverse and writes an object as a DOM
 * element. Both directions get the Mapping from getMapping, which resolves it lazily from the
 * configuration map handed over by setConfigData. A configured file is loaded through the class
 * loader and kept in a static map shared by all factory instances, keyed by its trimmed name.
 * setConfigData must be called before any marshal or unmarshal call, otherwise getMapping throws
 * the no-mapping configuration exception.
 */
package com.sap.security.core.server.saml.toolkit;

import com.sap.security.api.saml.toolkit.SAMLFactory;
import com.sap.security.api.saml.toolkit.assertion.Action;
import com.sap.security.api.saml.toolkit.assertion.Advice;
import com.sap.security.api.saml.toolkit.assertion.Assertion;
import com.sap.security.api.saml.toolkit.assertion.Attribute;
import com.sap.security.api.saml.toolkit.assertion.AttributeDesignator;
import com.sap.security.api.saml.toolkit.assertion.AttributeStatement;
import com.sap.security.api.saml.toolkit.assertion.AudienceRestrictionCondition;
import com.sap.security.api.saml.toolkit.assertion.AuthenticationStatement;
import com.sap.security.api.saml.toolkit.assertion.AuthorityBinding;
import com.sap.security.api.saml.toolkit.assertion.AuthorizationDecisionStatement;
import com.sap.security.api.saml.toolkit.assertion.Conditions;
import com.sap.security.api.saml.toolkit.assertion.DoNotCacheCondition;
import com.sap.security.api.saml.toolkit.assertion.Evidence;
import com.sap.security.api.saml.toolkit.assertion.NameIdentifier;
import com.sap.security.api.saml.toolkit.assertion.Subject;
import com.sap.security.api.saml.toolkit.assertion.SubjectConfirmation;
import com.sap.security.api.saml.toolkit.assertion.SubjectLocality;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitConfigException;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitException;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitProcessException;
import com.sap.security.api.saml.toolkit.protocol.AttributeQuery;
import com.sap.security.api.saml.toolkit.protocol.AuthenticationQuery;
import com.sap.security.api.saml.toolkit.protocol.AuthorizationDecisionQuery;
import com.sap.security.api.saml.toolkit.protocol.Query;
import com.sap.security.api.saml.toolkit.protocol.Request;
import com.sap.security.api.saml.toolkit.protocol.Response;
import com.sap.security.api.saml.toolkit.protocol.Status;
import com.sap.security.api.saml.toolkit.protocol.StatusCode;
import com.sap.security.api.saml.toolkit.protocol.StatusDetail;
import com.sap.security.api.saml.toolkit.type.AnyURI;
import com.sap.security.api.saml.toolkit.type.QName;
import com.sap.security.api.saml.toolkit.type.SAMLSignature;
import com.sap.security.core.server.saml.toolkit.assertion.ActionImpl;
import com.sap.security.core.server.saml.toolkit.assertion.AdviceImpl;
import com.sap.security.core.server.saml.toolkit.assertion.AssertionImpl;
import com.sap.security.core.server.saml.toolkit.assertion.AttributeDesignatorImpl;
import com.sap.security.core.server.saml.toolkit.assertion.AttributeImpl;
import com.sap.security.core.server.saml.toolkit.assertion.AttributeStatementImpl;
import com.sap.security.core.server.saml.toolkit.assertion.AudienceRestrictionConditionImpl;
import com.sap.security.core.server.saml.toolkit.assertion.AuthenticationStatementImpl;
import com.sap.security.core.server.saml.toolkit.assertion.AuthorityBindingImpl;
import com.sap.security.core.server.saml.toolkit.assertion.AuthorizationDecisionStatementImpl;
import com.sap.security.core.server.saml.toolkit.assertion.ConditionsImpl;
import com.sap.security.core.server.saml.toolkit.assertion.DoNotCacheConditionImpl;
import com.sap.security.core.server.saml.toolkit.assertion.EvidenceImpl;
import com.sap.security.core.server.saml.toolkit.assertion.NameIdentifierImpl;
import com.sap.security.core.server.saml.toolkit.assertion.SubjectConfirmationImpl;
import com.sap.security.core.server.saml.toolkit.assertion.SubjectImpl;
import com.sap.security.core.server.saml.toolkit.assertion.SubjectLocalityImpl;
import com.sap.security.core.server.saml.toolkit.protocol.AttributeQueryImpl;
import com.sap.security.core.server.saml.toolkit.protocol.AuthenticationQueryImpl;
import com.sap.security.core.server.saml.toolkit.protocol.AuthorizationDecisionQueryImpl;
import com.sap.security.core.server.saml.toolkit.protocol.RequestImpl;
import com.sap.security.core.server.saml.toolkit.protocol.ResponseImpl;
import com.sap.security.core.server.saml.toolkit.protocol.StatusCodeImpl;
import com.sap.security.core.server.saml.toolkit.protocol.StatusDetailImpl;
import com.sap.security.core.server.saml.toolkit.protocol.StatusImpl;
import com.sap.security.core.server.saml.toolkit.type.SAMLSignatureImpl;
import com.sap.security.core.server.xmlbind.XMLMarshaller;
import com.sap.security.core.server.xmlbind.XMLUnmarshaller;
import com.sap.security.core.server.xmlbind.exception.XMLBindException;
import com.sap.security.core.server.xmlbind.mapping.Mapping;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SAMLFactoryImpl extends SAMLFactory {

  /**
   * Starts as the loader of this class so resource lookups work before configuration;
   * setConfigData replaces it with the caller's loader.
   */
  private ClassLoader _classLoader = SAMLFactoryImpl.class.getClassLoader();
  
  /**
   * Stays null until setConfigData runs; while null, getMapping skips both lookups and throws the
   * no-mapping exception.
   */
  private Map         _configData      = null;
  /**
   * Per-instance cache of the resolved mapping; once set it is returned directly, so a later
   * setConfigData call does not change the mapping this instance uses.
   */
  private Mapping     _mapping;

  //Buffer: filenameOfMapping,Mapping
  private static HashMap _mappingBufferForFilename = new HashMap();

  
  /**
   * Stores the map and the loader used for mapping-file lookup and passed to every marshaller and
   * unmarshaller; _mapping is left as it is.
   */
  @Override
  protected void setConfigData(Map configData, ClassLoader classLoader) {
    _configData = configData;
    _classLoader = classLoader;
  }

  /**
   * Resolves the mapping in a fixed order: the cached field, then a ready Mapping object under
   * SAML_CONFIG_MAPPING_DATA, then a resource file named under SAML_CONFIG_MAPPING_FILE. If none
   * of these gives a mapping it throws ID0005. The data key wins when both keys are present.
   */
  private Mapping getMapping() throws SAMLToolkitConfigException {
    if (_mapping != null)
      return _mapping;

    if (_configData != null) {
      Object mappingObject = _configData.get("SAML_CONFIG_MAPPING_DATA");
      if (mappingObject != null) {
        try {
          // A value of another type fails this cast with ClassCastException, which is reported as
          // ID0003 together with that value's class name.
          _mapping = (Mapping) mappingObject;
        } catch (Exception e) {
          throw new SAMLToolkitConfigException(SAMLToolkitMessage.ID0003_PROPERTIES_MAPPING_OBJECT.create("SAML_CONFIG_MAPPING_DATA", mappingObject.getClass().getName()), e);
        }

        return _mapping;
      }      
      // Declared outside the try so that the ID0004 message can name the file; it is still null
      // there if the cast itself failed.
      String mappingFileName = null;

      try {
        // A non-String value fails this cast and ends up in the ID0004 exception with a null file
        // name.
        mappingFileName = (String) _configData.get("SAML_CONFIG_MAPPING_FILE");
        if (mappingFileName != null) {
          // Trimming makes " saml-mapping.xml " and "saml-mapping.xml" share one buffer entry and
          // one resource lookup.
          mappingFileName = mappingFileName.trim();
          _mapping = getMappingFromBuffer(mappingFileName);
          return _mapping;
        }
      } catch (Exception e) {
        // Every failure from getMappingFromBuffer lands here, including the file-not-found config
        // exception and mapping parse errors, so callers see ID0004 with the original as cause.
        throw new SAMLToolkitConfigException(SAMLToolkitMessage.ID0004_PROPERTIES_MAPPING_FILE.create(mappingFileName, "SAML_CONFIG_MAPPING_FILE"), e);        
      }
    }
    // Reached when no configuration was set or when neither mapping key is present.
    throw new SAMLToolkitConfigException(SAMLToolkitMessage.ID0005_NO_MAPPING.create(), null);
  }

  /**
   * The buffer is static, so a file parsed once is reused by every factory instance that names the
   * same trimmed file. The first lookup happens without locking, and the lock below is held on
   * this factory instance.
   */
  private Mapping getMappingFromBuffer(String mappingFileName)
    throws Exception {
    //Check if Mapping exists in buffer
    Mapping result = (Mapping) _mappingBufferForFilename.get(mappingFileName);
    if (result != null)
      return result;

    //Read Mapping from File and write it to buffer
    synchronized (this) {  //synchronized to load mapping from classloader only by one thread
      
      // Resolves the name against the class loader from setConfigData; a null stream means the
      // resource is missing, which becomes ID0029 and is then wrapped by getMapping as ID0004.
      InputStream mappingFileStream = _classLoader.getResourceAsStream(mappingFileName);
      if (mappingFileStream == null) {
        throw new SAMLToolkitConfigException(SAMLToolkitMessage.ID0029_FILE_NOT_FOUND.create(mappingFileName), null);
      }

      //parse mappingFile      
      result = new Mapping(mappingFileStream);
      //done reading from mapping file
      mappingFileStream.close();
      //store parsed mapping to buffer
      _mappingBufferForFilename.put(mappingFileName, result);
      // The same Mapping instance is both cached and returned, so later calls with this file name
      // get exactly this object.
      return result;      
    }
  }

  
  /**
   * Shared back end of the Element-based factory methods. It builds a new unmarshaller for each
   * call from the current mapping and class loader, and configuration errors from getMapping pass
   * through unwrapped. A binding failure becomes ID0013 with the element's node name. A null or
   * wrongly typed result becomes ID0015.
   */
  private Object newSAMLObjectFromSOAP(Element element, Class expectedClass)
    throws SAMLToolkitException {
    XMLUnmarshaller unmarshaller = new XMLUnmarshaller(getMapping(), _classLoader, null);
    Object          SAMLObject;

    try {
      SAMLObject = unmarshaller.unmarshal(element);
    } catch (XMLBindException e) {
      throw new SAMLToolkitProcessException(SAMLToolkitMessage.ID0013_UNMARSHAL_ERROR.create(element.getNodeName()), e);
    }

    // isAssignableFrom accepts any implementation of the expected interface. If an element
    // unmarshals to an assertion class while Request is expected, ID0015 names the element,
    // Request and the assertion class actually produced.
    if (SAMLObject == null || !expectedClass.isAssignableFrom(SAMLObject.getClass())) {
      throw new SAMLToolkitProcessException(SAMLToolkitMessage.ID0015_UNMARSHAL_WRONG_TARGET.create(element.getNodeName(), expectedClass.getName(), (SAMLObject != null)
                                                           ? SAMLObject.getClass().getName()
                                                           : "null"), null);
    }

    return SAMLObject;
  }

  @Override
  public Request newRequest(Element element)
    throws SAMLToolkitException {
    // The cast cannot fail because newSAMLObjectFromSOAP has already checked the type against
    // Request.
    return (Request) newSAMLObjectFromSOAP(element, Request.class);
  }

  @Override
  public Response newResponse(Element element)
    throws SAMLToolkitException {
    // Same checked path as newRequest(Element), with Response as the required type.
    return (Response) newSAMLObjectFromSOAP(element, Response.class);
  }

  /**
   * Appends the element produced by the mapping under parentNode and returns it. Bind failures
   * become ID0014, which names the source object's class and the parent node. Errors from
   * resolving the mapping are thrown before the try and are not wrapped.
   */
  @Override
  public Element marshal(Object sourceObject, Node parentNode)
    throws SAMLToolkitException {
    XMLMarshaller marshaller = new XMLMarshaller(getMapping(), _classLoader);
    
    try {
      Element returnedElement = marshaller.marshal(sourceObject, parentNode);
      return returnedElement;      
    } catch (XMLBindException e) {
      throw new SAMLToolkitProcessException(SAMLToolkitMessage.ID0014_MARSHALLING_ERROR.create(sourceObject.getClass().getName(), parentNode.getNodeName()), e);
    }        
  }

  /**
   * Copies each argument onto a new AssertionImpl exactly as given; no value is checked or
   * defaulted here, so null conditions, advice or signature stay null.
   */
  @Override
  public Assertion newAssertion(int majorVersion, int minorVersion, String assertionID, String issuer, Date issueInstant, Conditions conditions, Advice advice, SAMLSignature signature) {
    AssertionImpl assertion = new AssertionImpl();

    assertion.setMajorVersion(majorVersion);
    assertion.setMinorVersion(minorVersion);
    assertion.setAssertionID(assertionID);
    assertion.setIssuer(issuer);
    assertion.setIssueInstant(issueInstant);
    assertion.setConditions(conditions);
    assertion.setAdvice(advice);
    assertion.setSAMLSignature(signature);
    return assertion;
  }

  @Override
  public Assertion newAssertion(Element element)
    throws SAMLToolkitException {
    // Checked unmarshal path for assertions, with Assertion as the required type.
    return (Assertion) newSAMLObjectFromSOAP(element, Assertion.class);
  }

  @Override
  public Conditions newConditions(Date notBefore, Date notOnOrAfter) {
    // Either bound may be null; the dates are stored exactly as passed.
    ConditionsImpl conditions = new ConditionsImpl();

    conditions.setNotBefore(notBefore);
    conditions.setNotOnOrAfter(notOnOrAfter);
    return conditions;
  }

  @Override
  public AudienceRestrictionCondition newAudienceRestrictionCondition() {
    // Returned empty and needs no mapping; the caller fills it in afterwards.
    return new AudienceRestrictionConditionImpl();
  }

  public DoNotCacheCondition newDoNotCacheCondition() {
    // Takes no arguments and needs no mapping.
    return new DoNotCacheConditionImpl();
  }

  @Override
  public Advice newAdvice() {
    // Returned empty, like the other no-argument factory methods.
    return new AdviceImpl();
  }

  @Override
  public Subject newSubject(NameIdentifier nameIdentifier, SubjectConfirmation subjectConfirmation) {
    // Links the given name identifier and confirmation into one subject, which the statement and
    // query factories below then accept.
    SubjectImpl subject = new SubjectImpl();

    subject.setNameIdentifier(nameIdentifier);
    subject.setSubjectConfirmation(subjectConfirmation);
    return subject;
  }

  @Override
  public NameIdentifier newNameIdentifier(String value, String nameQualifier, AnyURI format) {
    // The format is an AnyURI object, not a String; all three values are stored without checks.
    NameIdentifierImpl nameIdentifier = new NameIdentifierImpl();

    nameIdentifier.setValue(value);
    nameIdentifier.setNameQualifier(nameQualifier);
    nameIdentifier.setFormat(format);
    return nameIdentifier;
  }

  @Override
  public SubjectConfirmation newSubjectConfirmation(Object subjectConfirmationData, Object keyInfo) {
    // Both parameters are typed Object, so any confirmation data or key info object is accepted
    // and stored without a type check.
    SubjectConfirmationImpl subjectConfirmation = new SubjectConfirmationImpl();

    subjectConfirmation.setSubjectConfirmationData(subjectConfirmationData);
    subjectConfirmation.setKeyInfo(keyInfo);
    return subjectConfirmation;
  }

  @Override
  public AuthenticationStatement newAuthenticationStatement(Subject subject, AnyURI authenticationMethod, Date authenticationInstant, SubjectLocality subjectLocality) {
    // Combines the subject from newSubject with the authentication method, instant and optional
    // locality made by newSubjectLocality.
    AuthenticationStatementImpl authenticationStatement = new AuthenticationStatementImpl();

    authenticationStatement.setSubject(subject);
    authenticationStatement.setAuthenticationMethod(authenticationMethod);
    authenticationStatement.setAuthenticationInstant(authenticationInstant);
    authenticationStatement.setSubjectLocality(subjectLocality);
    return authenticationStatement;
  }

  @Override
  public SubjectLocality newSubjectLocality(String IPAddress, String DNSAddress) {
    // Both addresses are plain strings and are stored without format checks.
    SubjectLocalityImpl subjectLocality = new SubjectLocalityImpl();

    subjectLocality.setIPAddress(IPAddress);
    subjectLocality.setDNSAddress(DNSAddress);
    return subjectLocality;
  }

  @Override
  public AuthorityBinding newAuthorityBinding(QName authorityKind, AnyURI location, AnyURI binding) {
    // The authority kind is a QName, while location and binding are AnyURI values.
    AuthorityBindingImpl authorityBinding = new AuthorityBindingImpl();

    authorityBinding.setAuthorityKind(authorityKind);
    authorityBinding.setLocation(location);
    authorityBinding.setBinding(binding);
    return authorityBinding;
  }

  @Override
  public AuthorizationDecisionStatement newAuthorizationDecisionStatement(Subject subject, AnyURI resource, String decision, Evidence evidence) {
    // The decision is a free String here; no value is checked when it is stored.
    AuthorizationDecisionStatementImpl authorizationDecisionStatement = new AuthorizationDecisionStatementImpl();

    authorizationDecisionStatement.setSubject(subject);
    authorizationDecisionStatement.setResource(resource);
    authorizationDecisionStatement.setDecision(decision);
    authorizationDecisionStatement.setEvidence(evidence);
    return authorizationDecisionStatement;
  }

  @Override
  public Action newAction(String value, AnyURI namespace) {
    // Stores value and namespace only; this method does not attach the action to any statement.
    ActionImpl action = new ActionImpl();

    action.setValue(value);
    action.setNamespace(namespace);
    return action;
  }

  @Override
  public Evidence newEvidence() {
    // Returned empty; newAuthorizationDecisionStatement and newAuthorizationDecisionQuery accept
    // it as their evidence argument.
    return new EvidenceImpl();
  }

  @Override
  public AttributeStatement newAttributeStatement(Subject subject) {
    // Only the subject is set here; the returned statement starts with no attributes.
    AttributeStatementImpl attributeStatement = new AttributeStatementImpl();

    attributeStatement.setSubject(subject);
    return attributeStatement;
  }

  @Override
  public AttributeDesignator newAttributeDesignator(String attributeName, AnyURI attributeNamespace) {
    // Same two fields as newAttribute, but set on an AttributeDesignatorImpl.
    AttributeDesignatorImpl attributeDesignator = new AttributeDesignatorImpl();

    attributeDesignator.setAttributeName(attributeName);
    attributeDesignator.setAttributeNamespace(attributeNamespace);
    return attributeDesignator;
  }

  @Override
  public Attribute newAttribute(String attributeName, AnyURI attributeNamespace) {
    // Sets name and namespace only; no attribute values are stored here.
    AttributeImpl attribute = new AttributeImpl();

    attribute.setAttributeName(attributeName);
    attribute.setAttributeNamespace(attributeNamespace);
    return attribute;
  }

  @Override
  public Request newRequest(String requestID, int majorVersion, int minorVersion, Date issueInstant, Query query, SAMLSignature signature) {
    // Sets the request ID, version, issue instant, query and signature; the query can be any
    // object made by the three query factory methods below.
    RequestImpl request = new RequestImpl();

    request.setRequestID(requestID);
    request.setMajorVersion(majorVersion);
    request.setMinorVersion(minorVersion);
    request.setIssueInstant(issueInstant);
    request.setQuery(query);
    request.setSAMLSignature(signature);
    return request;
  }

  @Override
  public AuthenticationQuery newAuthenticationQuery(Subject subject, AnyURI authenticationMethod) {
    // The authentication method is an AnyURI, stored together with the subject.
    AuthenticationQueryImpl authenticationQuery = new AuthenticationQueryImpl();

    authenticationQuery.setSubject(subject);
    authenticationQuery.setAuthenticationMethod(authenticationMethod);
    return authenticationQuery;
  }

  @Override
  public AttributeQuery newAttributeQuery(Subject subject, AnyURI resource) {
    // The resource is an AnyURI, stored together with the subject.
    AttributeQueryImpl attributeQuery = new AttributeQueryImpl();

    attributeQuery.setSubject(subject);
    attributeQuery.setResource(resource);
    return attributeQuery;
  }

  @Override
  public AuthorizationDecisionQuery newAuthorizationDecisionQuery(Subject subject, AnyURI resource, Evidence evidence) {
    // Combines the subject, the resource and evidence from newEvidence.
    AuthorizationDecisionQueryImpl authorizationDecisionQuery = new AuthorizationDecisionQueryImpl();

    authorizationDecisionQuery.setSubject(subject);
    authorizationDecisionQuery.setResource(resource);
    authorizationDecisionQuery.setEvidence(evidence);
    return authorizationDecisionQuery;
  }

  @Override
  public Response newResponse(
      String responseID,
      String inResponseTo,
      int majorVersion,
      int minorVersion,
      Date issueInstant,
      Status status,
      AnyURI recipient,
      SAMLSignature signature) {
    // inResponseTo is stored as given, so nothing here ties it to a request ID.
    ResponseImpl response = new ResponseImpl();

    response.setResponseID(responseID);
    response.setInResponseTo(inResponseTo);
    response.setMajorVersion(majorVersion);
    response.setMinorVersion(minorVersion);
    response.setIssueInstant(issueInstant);
    response.setStatus(status);
    response.setRecipient(recipient);
    response.setSAMLSignature(signature);
    return response;
  }

  @Override
  public Status newStatus(StatusCode statusCode, String statusMessage, StatusDetail statusDetail) {
    // Combines a code from newStatusCode, a message string and a detail from newStatusDetail.
    StatusImpl status = new StatusImpl();

    status.setStatusCode(statusCode);
    status.setStatusMessage(statusMessage);
    status.setStatusDetail(statusDetail);
    return status;
  }

  @Override
  public StatusCode newStatusCode(QName value, StatusCode statusCode) {
    // The second argument nests one status code inside another, so calling this method repeatedly
    // builds a chain, such as a top-level value holding a subordinate code.
    StatusCodeImpl newStatusCode = new StatusCodeImpl();

    newStatusCode.setValue(value);
    newStatusCode.setStatusCode(statusCode);
    return newStatusCode;
  }

  @Override
  public StatusDetail newStatusDetail() {
    // Returned empty, to be passed to newStatus as its detail.
    return new StatusDetailImpl();
  }

  @Override
  public SAMLSignature newSAMLSignature() {
    // Returned empty; newAssertion, newRequest and newResponse each take it as their signature
    // argument.
    return new SAMLSignatureImpl();
  }
}
