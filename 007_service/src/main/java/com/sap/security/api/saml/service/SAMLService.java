package com.sap.security.api.saml.service;

import com.sap.security.api.saml.service.exception.SAMLServiceCallerException;
import com.sap.security.api.saml.service.exception.SAMLServiceException;
import com.sap.security.api.saml.toolkit.assertion.Assertion;

import java.io.PrintWriter;
import java.util.Map;

/**
 * This service provides an artifact receiver, assertion storage,
 * user specific storage and artifact creation.
 *
 */
public interface SAMLService {

  /**
   * The JNDI name of this service.
   */
  public static final String JNDI_NAME = "tc~sec~saml~service";

  /** No authentication at all is expected. */
  public static final String LOGIN_NONE = "NONE";
  /** The login is done by means of SAML. */
  public static final String LOGIN_SAML = "SAML";
  /** The login is done by means of mapping. */
  public static final String LOGIN_MAPPING = "MAPPING";
  /** All authentication methods. */
  public static final String AUTH_ALL = "All";
  /** Authentication by password. */
  public static final String AUTH_PASSWORD = "Password";
  /** Authentication by client certificate. */
  public static final String AUTH_CERT = "Client Certificate";
  
  /**
   * The name of the request parameter carrying the artifact, in an illustrative
   * example this would be the entry ARTIFACT in http://hostname:50000/acs/consumer?ARTIFACT=abcdef
   */
  public String getArtifactParameterName();
  
  
  /**
   * Returns the base URL under which this service is served.
   */
  public String getRootURL();
  
  /**
   *  Receives artifacts passed as request parameters and resolves them.
   * 
   * @param parameters A map of parameters with the request parameter as value and the parameter name as key.
   * @param checkSignature whether the signature of a signed response is checked.
   * @return the relay state sent by partner
   * @throws SAMLServiceException Convenience to signal unspecified system problems.
   * @throws SAMLServiceCallerException Convenience to signal flawed use of this service.
   */
  public String artifactReceiver(Map parameters, boolean checkSignature) throws SAMLServiceException, SAMLServiceCallerException; 
  
  /**
   * Resolves a single artifact to its assertion.
   * 
   * @param artifactStr the artifact as received, e.g. in a request parameter.
   * @param checkSignature whether the signature of a signed response is checked.
   * @param providerIdToCheck  If non null then the response is checked against the identity of this partner.
   * @return assertion received for the requested artifact.
   * @throws SAMLServiceCallerException Convenience to signal flawed use of this service.
   * @throws SAMLServiceException Convenience to signal unspecified system problems.
   */
  public Assertion artifactQuery(String artifactStr, boolean checkSignature, String providerIdToCheck) throws SAMLServiceCallerException, SAMLServiceException;
  
  /**
   * Resolves the given artifacts to their assertions.
   * 
   * @param artifacts the artifacts to resolve
   * @param checkSignature see {@link #artifactQuery} for explanations
   * @return the partner key and the assertions of the artifacts.
   * @throws SAMLServiceCallerException Convenience to signal flawed use of this service.
   * @throws SAMLServiceException Convenience to signal unspecified system problems.
   */
  public ResolveArtifactsReturn resolveArtifacts(String[] artifacts, boolean checkSignature) throws SAMLServiceCallerException, SAMLServiceException;
  
  /**
   * Stores user specific data in the SAML service for later retrieval.
   *
   * @param principalName Principal Name of the user
   * @param key User data storage key
   * @param value User data storage value
   * @param partnerKey key of the partner
   */
  void storeUserValue(String principalName, String key, String value, String partnerKey);
    
  /**
   *  Reads user specific data stored in the SAML service.
   *
   * @param principalName Principal Name of the user
   * @param key User data storage key
   * @param partnerKey key of the partner
   * @return the stored value
   */
  String readUserValue(String principalName, String key, String partnerKey);
  
  
  /**
   * Creates an artifact for an assertion built from the given data for the given partner.
   *
   * @param partnerKey key of the partner
   * @param data the assertion data
   */
  public String createArtifactAssertion(String partnerKey, AssertionStoreData data) throws SAMLServiceException;
  
    

  /**
   * Creates a SAML SSO configuration, writing its output to the given writer.
   */
  void createSAMLSSOConfiguration(PrintWriter out, boolean dryRun, 
                                  String hostname, String ssoPort, String assertionConsumerService,
                                  String keymatHostKeyStorePassword, String keymatHostKey, String keymatHostKeyPassword,
                                  String trustStorePassword, String trustname, String trustWebServerHostname,
                                  boolean dohRequest, String localName, String localAudience, String localRecipient, String destinationName,
                                  String partnerHostname, String partnerSamlConsumerURL, String partnerName,
                                  String partnerNameIDFormat, String partnerAuthCtx, String partnerAuthMethod,
                                  boolean partnerWantUnsignedRequests, boolean partnerNoEncryption,
                                  String ssoMethodScheme, String partnerIdentityProviderParameterName, String partnerSamlServiceUrl, String partnerSamlLogoutServiceUrl, String partnerSamlLoginServiceUrl,
                                  String contactName)
                                  throws Exception;
  
  
  /**
   * Public fields with no constructor checks; both start null until the caller assigns them.
   */
  public static class ResolveArtifactsReturn {
    /** the key of the partner */
    public String partnerKey;
    /** the assertions */
    public Assertion[] assertions; 
    /**
     * Fails with a NullPointerException when assertions is still null; an empty array prints just
     * the partner key.
     */
    @Override
    public String toString() {
      StringBuffer strB = new StringBuffer();
      strB.append(this.getClass().getName());
      strB.append("[PartnerKey: " + partnerKey);
      // Each assertion is appended through its own toString, so output length grows with the
      // number of assertions.
      for (int i = 0; i < assertions.length; i++)
        strB.append(", " + assertions[i]);
      strB.append("]");
      return strB.toString();
    }
  }

}
