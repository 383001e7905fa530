package com.sap.security.saml2.lib.common;

/**
 * Settings of the SAML 2.0 library itself (pool sizes, HTTP limits, certificate checks).
 * The values are read once from system properties named
 * <code>com.sap.security.saml2.lib.&lt;setting&gt;</code>, falling back to the defaults below.
 */
public final class SAML2Configuration {

  /**
   * For example, the property com.sap.security.saml2.lib.transformerPoolSize sets
   * transformerPoolSize.
   */
  private static final String PREFIX = "com.sap.security.saml2.lib.";

  /** Default count of pooled document builders. */
  public static final int DEFAULT_DOCUMENT_BUILDER_POOL_SIZE = 10;
  /** Default count of pooled transformers. */
  public static final int DEFAULT_TRANSFORMER_POOL_SIZE = 10;
  /** Default maximum length in bytes of an HTTP request body or parameter with a SAML message. */
  public static final int DEFAULT_MAX_HTTP_CONTENT_LENGTH = 1024 * 1024;
  /** Default connect and read timeout of back channel (SOAP) connections. */
  public static final int DEFAULT_BACK_CHANNEL_TIMEOUT_MILLIS = 30000;

  private static SAML2Configuration instance;

  private final int documentBuilderPoolSize;
  private final int transformerPoolSize;
  private final int maxHTTPContentLength;
  private final boolean checkCertTimeValidity;
  private final boolean checkCertRevocStatus;
  private final String certRevocationProfile;
  private final int connectTimeoutForBackChannelsInMillis;
  private final int readTimeoutForBackChannelsInMillis;

  private SAML2Configuration() {
    // Integer.getInteger falls back to the default when the property is missing or not an integer.
    documentBuilderPoolSize = Integer.getInteger(PREFIX + "documentBuilderPoolSize",
      DEFAULT_DOCUMENT_BUILDER_POOL_SIZE);
    transformerPoolSize = Integer.getInteger(PREFIX + "transformerPoolSize", DEFAULT_TRANSFORMER_POOL_SIZE);
    maxHTTPContentLength = Integer.getInteger(PREFIX + "maxHTTPContentLength", DEFAULT_MAX_HTTP_CONTENT_LENGTH);
    // parseBoolean gives false for anything but "true" in any case, so "yes" turns this check off.
    checkCertTimeValidity = Boolean.parseBoolean(System.getProperty(PREFIX + "checkCertTimeValidity", "true"));
    checkCertRevocStatus = Boolean.parseBoolean(System.getProperty(PREFIX + "checkCertRevocStatus", "false"));
    // Null when the property is not set.
    certRevocationProfile = System.getProperty(PREFIX + "certRevocationProfile");
    connectTimeoutForBackChannelsInMillis = Integer.getInteger(PREFIX + "connectTimeoutForBackChannelsInMillis",
      DEFAULT_BACK_CHANNEL_TIMEOUT_MILLIS);
    readTimeoutForBackChannelsInMillis = Integer.getInteger(PREFIX + "readTimeoutForBackChannelsInMillis",
      DEFAULT_BACK_CHANNEL_TIMEOUT_MILLIS);
  }

  /**
   * Synchronized lazy creation. Properties are read only on first use; later changes are ignored
   * until the JVM restarts.
   */
  public static synchronized SAML2Configuration getInstance() {
    if (instance == null) {
      instance = new SAML2Configuration();
    }
    return instance;
  }

  public int getDocumentBuilderPoolSize() {
    return documentBuilderPoolSize;
  }

  public int getTransformerPoolSize() {
    return transformerPoolSize;
  }

  public int getMaxHTTPContentLength() {
    return maxHTTPContentLength;
  }

  public boolean isCheckCertTimeValidity() {
    return checkCertTimeValidity;
  }

  public boolean isCheckCertRevocStatus() {
    return checkCertRevocStatus;
  }

  public String getCertRevocationProfile() {
    return certRevocationProfile;
  }

  public int getConnectTimeoutForBackChannelsInMillis() {
    return connectTimeoutForBackChannelsInMillis;
  }

  public int getReadTimeoutForBackChannelsInMillis() {
    return readTimeoutForBackChannelsInMillis;
  }
}
