/*
 * Callback that carries a certificate string between its caller and a handler; clearCertificate
 * sets it back to null.
 */
package com.sap.security.um.r3;

import javax.security.auth.callback.Callback;

public class CertificateCallback implements Callback {
  
  public String m_certificate;
  
  public String getCertificate() {
    return m_certificate;
  }
  
  public void setCertificate(String certificate) {
    m_certificate = certificate;
  }
  
  public void clearCertificate() {
    m_certificate = null;
  }
}
