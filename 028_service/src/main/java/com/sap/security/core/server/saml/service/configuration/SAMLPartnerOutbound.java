package com.sap.security.core.server.saml.service.configuration;

import java.util.LinkedList;
import java.util.List;

//---------------------------------------------------------------------------
/**
 * Proxy for the SAML partner outbound configuration.
 */
public class SAMLPartnerOutbound extends ConfigurationProxy
{
  //-------------------------------------------------------------------------
  /**
   * Constructor.
   */
  public SAMLPartnerOutbound()
  {
  }
  //-------------------------------------------------------------------------
  /**
   * Returns the field descriptors of this proxy.
   * @return The field descriptors.
   */
  public FieldDescriptor[] getFieldDescriptors()
  {
    // The URLS entry names an array type, so its class is looked up by the binary array name
    // "[L...SAMLPartnerURL;" rather than by the plain class name. The array class is cached in
    // samlPartnerURLArrayClass after the first lookup. The array is rebuilt on every call.
    FieldDescriptor[] _fieldDescriptors = {
        new FieldDescriptor(URLS, samlPartnerURLArrayClass == null ? (samlPartnerURLArrayClass = classForName("[Lcom.sap.security.core.server.saml.service.configuration.SAMLPartnerURL;")) : samlPartnerURLArrayClass), 
        new FieldDescriptor(ARTIFACT_RECEIVER_URL, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass),
        new FieldDescriptor(PARAMETER_NAME_TARGET, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass),
        new FieldDescriptor(PARAMETER_NAME_ARTIFACT, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass),
        new FieldDescriptor(ISSUER_NAME, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass),
        new FieldDescriptor(SOURCEID, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass),
        new FieldDescriptor(VALIDITY_BEFORE_ISSUE, Integer.TYPE),
        new FieldDescriptor(VALIDITY_AFTER_ISSUE, Integer.TYPE),
        new FieldDescriptor(RESPONDER_USER, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)
      };
    return _fieldDescriptors;
  }
  //-------------------------------------------------------------------------
  /**
   * Checks the proxied configuration.
   */
  protected List checkInternal()
  {
    // All check results are gathered in order into one list. An empty list means the configuration
    // is valid.
    List messages;
    messages = new LinkedList();
    messages.addAll(SAMLConfiguration.checkStringFilled(_parameterNameTarget, PARAMETER_NAME_TARGET, getPath()));
    messages.addAll(SAMLConfiguration.checkStringFilled(_parameterNameArtifact, PARAMETER_NAME_ARTIFACT, getPath()));
    messages.addAll(SAMLConfiguration.checkStringFilled(_issuerName, ISSUER_NAME, getPath()));
    // The two validity values are only required to be non-negative. Zero passes, and no upper
    // bound or ordering between them is checked here.
    messages.addAll(SAMLConfiguration.checkNonNegative(_validityBeforeIssue, VALIDITY_BEFORE_ISSUE, getPath()));
    messages.addAll(SAMLConfiguration.checkNonNegative(_validityAfterIssue, VALIDITY_AFTER_ISSUE, getPath()));
    // The artifact receiver URL is optional: it is checked for URL syntax only when it has
    // non-whitespace content, so "" or "  " passes. This throws a NullPointerException if
    // setArtifactReceiverURL was given null.
    if (_artifactReceiverURL.trim().length() != 0) {
      messages.addAll(SAMLConfiguration.checkURL(_artifactReceiverURL, ARTIFACT_RECEIVER_URL, getPath()));
    }
    // The issuer name is passed along so the source ID check can relate it to the issuer. The
    // issuer name itself is also checked above for being filled.
    messages.addAll(SAMLConfiguration.checkSourceID(_sourceID, SOURCEID, getPath(), _issuerName));
    // Each nested URL proxy is validated and its messages are appended after this proxy's own
    // messages. An empty array adds nothing, and a null element throws a NullPointerException. The
    // loop reads _URLs without holding _lock.
    for (int i = 0; i < _URLs.length; i++) {
      messages.addAll(_URLs[i].checkInternal());
    }
    return messages;
  }
  //-------------------------------------------------------------------------
  /**
   * Returns the artifact receiver URL.
   * @return The artifact receiver URL.
   */
  public String getArtifactReceiverURL()
  {
    synchronized (_lock) {
      return _artifactReceiverURL;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Returns the issuer name.
   * @return The issuer name.
   */
  public String getIssuerName()
  {
    synchronized (_lock) {
      return _issuerName;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Returns the key.
   * @return The key.
   */
  public String getKey()
  {
    synchronized (_lock) {
      return _key;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Returns the parameter name for the artifact.
   * @return The parameter name for the artifact.
   */
  public String getParameterNameArtifact()
  {
    synchronized (_lock) {
      return _parameterNameArtifact;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Returns the parameter name for the target.
   * @return The parameter name for the target.
   */
  public String getParameterNameTarget()
  {
    synchronized (_lock) {
      return _parameterNameTarget;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Returns the responder user.
   * @return The responder user, or an empty string if none is configured.
   */
  public String getResponderUser()
  {
    synchronized (_lock) {
      return _responderUser;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Returns the source ID.
   * @return The source ID.
   */
  public String getSourceID()
  {
    synchronized (_lock) {
      return _sourceID;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Returns the URL proxies.
   * @return The URL proxies.
   */
  public SAMLPartnerURL[] getURLs()
  {
    synchronized (_lock) {
      // The array itself is returned, not a copy, so changes a caller makes to its elements are
      // visible in this proxy.
      return _URLs;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Returns the validity after the issue instant.
   * @return The validity.
   */
  public int getValidityAfterIssue()
  {
    synchronized (_lock) {
      return _validityAfterIssue;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Returns the validity before the issue instant.
   * @return The validity.
   */
  public int getValidityBeforeIssue()
  {
    synchronized (_lock) {
      return _validityBeforeIssue;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Sets the artifact receiver URL.
   * @param artifactReceiverURL The artifact receiver URL.
   */
  public void setArtifactReceiverURL(String artifactReceiverURL)
  {
    synchronized (_lock) {
      _artifactReceiverURL = artifactReceiverURL;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Sets the issuer name.
   * @param issuerName The issuer name.
   */
  public void setIssuerName(String issuerName)
  {
    synchronized (_lock) {
      _issuerName = issuerName;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Sets the key.
   * @param key The key to be set.
   */
  public void setKey(String key)
  {
    synchronized (_lock) {
      _key = key;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Sets the parameter name for the artifact.
   * @param parameterNameArtifact The parameter name for the artifact.
   */
  public void setParameterNameArtifact(String parameterNameArtifact)
  {
    synchronized (_lock) {
      _parameterNameArtifact = parameterNameArtifact;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Sets the parameter name for the target.
   * @param parameterNameTarget The parameter name for the target.
   */
  public void setParameterNameTarget(String parameterNameTarget)
  {
    synchronized (_lock) {
      _parameterNameTarget = parameterNameTarget;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Sets the responder user.
   * @param responderUser The responder user.
   */
  public void setResponderUser(String responderUser)
  {
    synchronized (_lock) {
      _responderUser = responderUser;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Sets the source ID.
   * @param sourceID The source ID.
   */
  public void setSourceID(String sourceID)
  {
    synchronized (_lock) {
      _sourceID = sourceID;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Sets the URL proxies.
   * @param URLs The URL proxies.
   */
  public void setURLs(SAMLPartnerURL[] URLs)
  {
    synchronized (_lock) {
      // The caller's array is stored as is. checkInternal iterates over it, so it must not be
      // null.
      _URLs = URLs;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Sets the validity after the issue instant.
   * @param validityAfterIssue The validity.
   */
  public void setValidityAfterIssue(int validityAfterIssue)
  {
    synchronized (_lock) {
      _validityAfterIssue = validityAfterIssue;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Sets the validity before the issue instant.
   * @param validityBeforeIssue The validity.
   */
  public void setValidityBeforeIssue(int validityBeforeIssue)
  {
    synchronized (_lock) {
      _validityBeforeIssue = validityBeforeIssue;
    }
  }
  //-------------------------------------------------------------------------
  // Names of the configuration fields.
  //-------------------------------------------------------------------------
  private static final String URLS = "URLs";
  private static final String ARTIFACT_RECEIVER_URL = "ArtifactReceiverURL";
  private static final String PARAMETER_NAME_TARGET = "ParameterNameTarget";
  private static final String PARAMETER_NAME_ARTIFACT = "ParameterNameArtifact";
  private static final String ISSUER_NAME = "IssuerName";
  private static final String SOURCEID = "SourceID";
  private static final String VALIDITY_BEFORE_ISSUE = "ValidityBeforeIssue";
  private static final String VALIDITY_AFTER_ISSUE = "ValidityAfterIssue";
  private static final String RESPONDER_USER = "ResponderUser";
  //-------------------------------------------------------------------------
  // Members used to save the configuration.
  //-------------------------------------------------------------------------
  private String _key;
  //-------------------------------------------------------------------------
  // Values of the SAML partner outbound configuration.
  //-------------------------------------------------------------------------
  private SAMLPartnerURL[] _URLs = new SAMLPartnerURL[0];
  /**
   * The defaults are: target parameter "TARGET" and artifact parameter "SAMLart"; a validity
   * window of 120 before and 180 after the issue instant. The issuer name and source ID default to
   * empty strings, which the checks reject until they are set.
   */
  private String _artifactReceiverURL = "";
  private String _parameterNameTarget = "TARGET";
  private String _parameterNameArtifact = "SAMLart";
  private String _issuerName = "";
  private String _sourceID = "";
  private int _validityBeforeIssue = 120;
  private int _validityAfterIssue = 180;
  private String _responderUser = "";
  //-------------------------------------------------------------------------
  static Class samlPartnerURLArrayClass;
  static Class stringClass;

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
//---------------------------------------------------------------------------
