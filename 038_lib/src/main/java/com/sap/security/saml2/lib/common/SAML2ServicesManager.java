package com.sap.security.saml2.lib.common;

import com.sap.security.saml2.lib.common.exceptions.SAML2ServiceInstantiationException;
import com.sap.security.saml2.lib.interfaces.services.CDCReadingService;
import com.sap.security.saml2.lib.interfaces.services.CDCWritingService;
import com.sap.security.saml2.lib.services.CDCReadingServiceImpl;
import com.sap.security.saml2.lib.services.CDCWritingServiceImpl;
import com.sap.security.saml2.lib.xmlsecurity.CertificateRevocationChecker;

import java.util.HashMap;
import java.util.Map;

/**
 * Services manager of the SAML 2.0 library: common domain cookie services and the platform
 * adapter that checks the revocation status of certificates.
 */
public final class SAML2ServicesManager extends SAML2ServicesManagerBase {

  /**
   * Loaded by name, so the library does not depend on this class at compile time. If it cannot be
   * loaded, the getter throws SAML2ServiceInstantiationException.
   */
  private static final String REVOCATION_CHECKER_NW_ADAPTER = "com.sap.security.saml2.lib.nwadapters.CertificateRevocationCheckerNWAdapter"; //$NON-NLS-1$

  private static final SAML2ServicesManager INSTANCE = new SAML2ServicesManager();

  /**
   * HashMap is not thread safe; the base class always locks this map itself before using it.
   */
  private final Map<Class, Object> adapterInstances = new HashMap<Class, Object>();

  private SAML2ServicesManager() {
  }

  public static SAML2ServicesManager getInstance() {
    return INSTANCE;
  }

  protected Object instantiateClass(String className) throws InstantiationException, IllegalAccessException,
    ClassNotFoundException {
    // Needs a public no-argument constructor. Resolved through this class's defining loader.
    return Class.forName(className).newInstance();
  }

  protected Map<Class, Object> getAdapterInstances() {
    return adapterInstances;
  }

  /**
   * @return a reader of the common domain cookie.
   */
  public CDCReadingService createCDCReader() {
    // A new reader is made on each call; it is not kept as an adapter.
    return new CDCReadingServiceImpl();
  }

  /**
   * @return a writer of the common domain cookie for the given identity provider.
   */
  public CDCWritingService createCDCWriter(String idpName) throws SAML2Exception {
    return new CDCWritingServiceImpl(idpName);
  }

  /**
   * @return the adapter checking the revocation status of certificates.
   */
  public CertificateRevocationChecker getCertificateRevocationCheckerInstance()
    throws SAML2ServiceInstantiationException {
    // There is only one candidate class. Once created, the instance is kept and returned on later
    // calls.
    return (CertificateRevocationChecker) instantiateService(CertificateRevocationChecker.class,
      new String[] {REVOCATION_CHECKER_NW_ADAPTER});
  }
}
