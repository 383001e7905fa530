/*
 * Interface for writing the common domain cookie. It extends the reading service with addProvider,
 * which can fail with SAML2Exception, and with the cookie's domain name, domain relaxation level
 * and max age as get/set properties.
 */
package com.sap.security.saml2.lib.interfaces.services;

import com.sap.security.saml2.lib.common.SAML2Exception;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the identity provider into the common domain cookie (_saml_idp).
 */
public interface CDCWritingService extends CDCReadingService {

    public void addProvider(HttpServletRequest request, HttpServletResponse response) throws SAML2Exception;

    public String getCommonDomainName();

    public int getDomainRelaxationLevel();

    public int getMaxAge();

    public void setCommonDomainName(String newCookieDomain);

    public void setDomainRelaxationLevel(int newRelaxLevel);

    public void setMaxAge(int cookieMaxAge);

}
