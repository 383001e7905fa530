package com.sap.security.saml2.idp.core.slo;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This is a helper class for tracking Single Logout requests over front
 * channel.
 */
public class FrontChannelSLORequest extends AbstractSLORequest {
  /**
   * Base configuration object for traversal from other configuration objects.
   */
  private SAML2Config _config;

  /**
   * The name of the SP to which the corresponding request is sent.
   */
  private String _spName;

  /**
   * An instance of the service provider config. It is given at instantiation
   * time for a new request.<br>
   * If instantiated from persistence, it is read from the config when it is
   * accessed for the first time.
   */
  private SAML2TrustedSP _spConfig;

  /**
   * The endpoint of the corresponding logout request.
   */
  private SAML2Endpoint _endpoint;

  /**
   * The IDs of all sessions that are related to the current service provider.
   */
  private Collection<String> _sessionIDs;

  /**
   * Whether the current logout request has been modified since the last time it has been saved to the
   * persistence or since its creation. Initially <code>false</code>.
   */
  private boolean _hasBeenModified;

  /**
   * Creates a new request for the given service provider and endpoint.
   */
  FrontChannelSLORequest(SAML2TrustedSP spConfig, SAML2Endpoint endpoint, Collection<String> sessionIDs) {
    super();
    // New requests carry their SP config and endpoint directly and have no config reference. Their
    // lazy getters never need _config.
    init(null, spConfig.getName(), spConfig, endpoint);
    _sessionIDs = sessionIDs;
  }

  /**
   * Instantiates a corresponding object from the persistence.
   * 
   * @param config
   *          Configuration object for traversal to another configuration
   *          object.
   * @param requestID
   *          The ID of the request.
   * @param spName
   *          The name of the service provider related to that request.
   * @param status
   *          The status of the logout request.
   */
  FrontChannelSLORequest(SAML2Config config, String requestID, String spName, SLORequestStatus status) {
    super(requestID, status);
    // Persisted requests store only the SP name. The SP config and endpoint are resolved from the
    // configuration on first access, which requires config to be non-null.
    init(config, spName, null, null);
  }

  /**
   * Adds a single session ID that is related to the current SP.
   * 
   * @param sessionID
   *          a single session ID
   */
  void addSessionID(String sessionID) {
    if (_sessionIDs == null) {
      // Persisted requests start without session IDs and collect them one by one through this
      // method.
      _sessionIDs = new ArrayList<String>();
    }
    _sessionIDs.add(sessionID);
  }

  /**
   * Core initialization shared by the constructors.
   */
  private void init(SAML2Config config, String spName, SAML2TrustedSP spConfig, SAML2Endpoint endpoint) {
    _hasBeenModified = false;
    _config = config;
    _spName = spName;
    _spConfig = spConfig;
    _endpoint = endpoint;
  }

  /**
   * @return the name of the service provider to which the corresponding
   *         logout request goes.
   */
  @Override
  public String getSPName() {
    return _spName;
  }

  /**
   * @return an instance of the service provider where the corresponding
   *         logout request is sent to. It is initialized lazily from the
   *         configuration.
   */
  @Override
  public SAML2TrustedSP getSPConfig() {
    if (_spConfig == null) {
      _spConfig = _config.getTrustedSPsConfiguration().getTrustedSP(_spName);
    }
    return _spConfig;
  }

  /**
   * @return the IDs of all sessions related to the current front channel SP.
   */
  @Override
  public Collection<String> getIDsOfRelatedSessions() {
    return _sessionIDs;
  }

  /**
   * @return the endpoint where the request goes to. If it has been set at
   *         construction time, it simply returns the corresponding object,
   *         and otherwise, it returns the default endpoint from the SP
   *         configuration.
   */
  public SAML2Endpoint getSelectedEndPoint() {
    if (_endpoint == null) {
      // For a persisted request, this is the SP's current default endpoint, which may differ from
      // the endpoint used when the request was first planned.
      _endpoint = getSPConfig().getDefaultSingleLogoutEndpoint();
    }
    return _endpoint;
  }

  /**
   * Changes the status of this request and marks it as modified.
   * 
   * @param status
   *          replacement status
   */
  @Override
  public void setStatus(SLORequestStatus status) {
    _status = status;
    // Every status change marks the request as modified, even if the status is unchanged. The
    // persistence can use this flag to write only changed requests.
    _hasBeenModified = true;
  }
  
  /**
   * @return Whether the current logout request has been modified since the last time it has been saved
   * to the persistence layer or since its creation.
   */
  public boolean hasBeenModified() {
    return _hasBeenModified;
  }
  
  /**
   * Resets the flag {@link #_hasBeenModified}.
   * <p>It must be called whenever the current request is written to the persistence.</p>
   */
  public void notifyPersisted() {
    _hasBeenModified = false;
  }
}
