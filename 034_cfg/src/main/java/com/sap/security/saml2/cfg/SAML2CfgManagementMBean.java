/*
 * Declares the two notifications that bracket a mass configuration run.
 */
package com.sap.security.saml2.cfg;

public interface SAML2CfgManagementMBean {

  void prepareForMassConfiguration();

  void finishedMassConfiguration();

}
