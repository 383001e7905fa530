package com.sap.security.core.util.standalone;

import com.sap.security.api.UMException;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.ticket.imp.BufferingTicket;
import com.sap.security.core.umap.imp.UserMapping;
import com.sap.security.core.util.Base64;
import com.sap.security.core.vault.SecretKeyGenerator;
import com.sap.security.core.util.IClusterMessageListener;
import com.sap.security.core.util.IPlatformTools;
import com.sap.security.core.util.config.IUMConfigFull;
import com.sap.security.core.util.config.UMConfigurationException;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.KeyStore;

import javax.crypto.SecretKey;
import javax.sql.DataSource;

/**
 * {@link com.sap.security.core.util.IPlatformTools IPlatformTools} implementation for standalone Java SE.
 */
public class DefaultPlatformTools implements IPlatformTools {
  
  /**
   * Standard logging and tracing facility. 
   */
  private static final Location _loc = Location.getLocation(DefaultPlatformTools.class);
    

  /**
   * All configuration properties, read only.
   */
  protected IUMConfigFull _configuration;
  
  /**
   * Private default constructor.
   */
  private DefaultPlatformTools() {
    //nothing to do
  }
  
  /**
   * Creates the platform tools with the configuration found at the given path.
   * @throws UMConfigurationException when the configuration cannot be read completely
   */
  public DefaultPlatformTools(String configurationPath) throws UMConfigurationException {

     // This runs the overridable factory method from the constructor, so a subclass override runs
     // before the subclass's own fields are set.
     _configuration = this.getConfigurationInternal(configurationPath);

  }
  /* (non-Javadoc)
   * The platform tools are for the standard Java platform, i.e. Java SE.
   * @see com.sap.security.core.util.IPlatformTools#getPlatformType()
   */
  public int getPlatformType() {
    return 1;
  }

  /* (non-Javadoc)
   * The login.ticket_issuer property is used as SID.
   * @see com.sap.security.core.util.IPlatformTools#getSID()
   */
  public String getSID() {
    // This reads the factory's configuration on every call instead of the instance field, so a
    // changed issuer is picked up without creating a new object.
    return InternalUMFactory.getConfiguration().getStringDynamic("login.ticket_issuer");
  }

  /* (non-Javadoc)
   * Clients are not supported, therefore returns false.
   * @see com.sap.security.core.util.IPlatformTools#supportsClientConcept()
   */
  public boolean supportsClientConcept() {
    return false;
  }

  /* (non-Javadoc)
   * Anonymous users always supported.
   * @see com.sap.security.core.util.IPlatformTools#supportsAnonymousUsers()
   */
  public boolean supportsAnonymousUsers() {
    return true;
  }

  /* (non-Javadoc)
   * There are no organization data available, therefore {@code false} is returned.
   * @see com.sap.security.core.util.IPlatformTools#orgRestrictionsEnabled()
   */
  public boolean orgRestrictionsEnabled() {
    return false;
  }

  /* (non-Javadoc)
   * There is only one client here: {@code "000"}.
   * @see com.sap.security.core.util.IPlatformTools#getClient()
   */
  public String getClient() throws UMException {
    return "000";
  }

  /* (non-Javadoc)
   * Only the single client {@code "000"} is available.
   * @see com.sap.security.core.util.IPlatformTools#getClients()
   */
  public String[] getClients() throws UMException {
    return new String[]{"000"};
  }

  /* (non-Javadoc)
   * An independent naming service not supported.
   * @see com.sap.security.core.util.IPlatformTools#hasNamingService()
   */
  public boolean hasNamingService() {
    return false;
  }

  /* (non-Javadoc)
   * Datasource lookup is not supported; always throws an UnsupportedOperationException.
   * @see com.sap.security.core.util.IPlatformTools#getDBConnectionPool(java.lang.String, boolean)
   */
  public DataSource getDBConnectionPool(String datasource, boolean jtaTransactionSupported) throws com.sap.security.api.UMException {
    String method = "getDBConnectionPool(String, boolean)";
    String msg = "SQL datasource lookup is not supported by DefaultPlatformTools.";
    UnsupportedOperationException ex = new UnsupportedOperationException(msg);
    // The exception is traced before it is thrown, so the misuse still shows up in the trace if a
    // caller swallows it.
    _loc.traceThrowableT(Severity.ERROR, method, msg, ex);
    throw ex;
  }

  /* (non-Javadoc)
   * Loads the ticket keystore from the configuration files.
   * @see com.sap.security.core.util.IPlatformTools#initializeTicket()
   */
  public void initializeTicket() {
    String method = "initializeTicket()";
    String keystoreName = this._configuration.getStringDynamic("login.ticket_keystore");
    String keystorePw = this._configuration.getStringDynamic("login.ticket_keystore_pw");
    
    // A missing login.ticket_keystore_pw property fails right here with an unchecked exception,
    // before the try block can wrap it.
    char[] keystorePwChar = keystorePw.toCharArray();
    InputStream keystoreStream = null; 
    
    
    try {
      // The keystore is read through the configuration, so the name is resolved against the
      // configuration directory and not against the working directory.
      keystoreStream = this._configuration.readConfigFile(keystoreName);
      KeyStore ks = KeyStore.getInstance("JKS");
      // Only the JKS keystore type is accepted, and the password must match the one used when the
      // file was written, or load fails.
      ks.load(keystoreStream, keystorePwChar);
      
      // The ticket code is initialized only after the keystore loads completely, so a bad keystore
      // never reaches it.
      BufferingTicket.initialize(ks);
      
    }
    catch (Exception ex) {
      String excMsg = "An error occurred while initializing SAP logon ticket functionality of UME.";
      _loc.traceThrowableT(Severity.ERROR, method, excMsg, ex);
      // Every failure, checked or not, is rethrown as a runtime exception, so callers don't have
      // to declare it but startup stops.
      throw new UMRuntimeException(ex, excMsg);
    }
    finally {
      if (keystoreStream != null) {
        try {
          // The stream is closed whether or not loading worked. A failed close is only traced, so
          // it never hides the original error.
          keystoreStream.close();
        }
        catch (IOException ioex) {
          _loc.traceThrowableT(Severity.DEBUG, method, "Closing the ticket keystore InputStream failed.", ioex);
        }
      }
    }
    
    
  }

  /* (non-Javadoc)
   * Reads the user mapping key from the secure configuration properties.
   * @see com.sap.security.core.util.IPlatformTools#initializeUserMapping()
   */
  public void initializeUserMapping() {
    // The key comes from the global factory configuration, not from this object's _configuration,
    // and is passed on unchanged.
    char[] umapKey = InternalUMFactory.getConfiguration().getSecurePropertyStatic(//  
    "com.sap.security.core.umap.key");

    // first start with strong encryption: a new main key, kept in the configuration (the
    // property must be there, empty)
    String mode = InternalUMFactory.getConfiguration().getStringDynamic("ume.usermapping.unsecure");
    if ((umapKey == null || umapKey.length == 0) && mode != null && mode.length() > 0
        && !UserMapping.PARAM_WEAK_CRYPTO_TRUE.equalsIgnoreCase(mode)) {
      try {
        SecretKey key = SecretKeyGenerator.createRandom(System.getProperty("ume.umap.encryption.keytype", "DESede"));
        umapKey = Base64.encode(key.getEncoded()).toCharArray();
        InternalUMFactory.getConfigAdmin().setSecureProperty("com.sap.security.core.umap.key", umapKey.clone());
      } catch (Exception e) {
        _loc.traceThrowableT(Severity.ERROR, "initializeUserMapping()", "The main key of user mapping cannot be made.", e);
        umapKey = null;
      }
    }
    UserMapping.initialize(umapKey);

  }

  /* (non-Javadoc)
   * Returns the configuration read during construction.
   * @see com.sap.security.core.util.IPlatformTools#getConfiguration()
   */
  public IUMConfigFull getConfiguration() {
    return _configuration;
  }
  /**
   * Initializes the configuration during the construction.
   * @throws UMConfigurationException when the configuration cannot be read completely
   */
  protected IUMConfigFull getConfigurationInternal(String configurationPath) throws UMConfigurationException {
    return new FileSystemConfiguration(configurationPath);

  }
  
  /* (non-Javadoc)
   * Clustering is not supported, so this does nothing.
   * @see com.sap.security.core.util.IPlatformTools#deregisterClusterMessageListener(com.sap.security.core.util.IClusterMessageListener)
   */
  public void deregisterClusterMessageListener(IClusterMessageListener listener) {
    //clustering not supported, so no need to mess with it
  }

  /* (non-Javadoc)
   * Clustering is not supported, so this does nothing.
   * @see com.sap.security.core.util.IPlatformTools#registerClusterMessageListener(com.sap.security.core.util.IClusterMessageListener)
   */
  public void registerClusterMessageListener(IClusterMessageListener listener) {
    //clustering not supported, so no need to mess with it
  }

  /* (non-Javadoc)
   * Clustering is not supported, so this does nothing.
   * @see com.sap.security.core.util.IPlatformTools#sendClusterMessage(java.io.Serializable)
   */
  public void sendClusterMessage(Serializable message) {
    //clustering not supported, so no need to mess with it
  }
}
