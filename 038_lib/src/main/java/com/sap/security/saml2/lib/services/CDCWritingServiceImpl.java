package com.sap.security.saml2.lib.services;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.services.CDCWritingService;
import com.sap.tc.logging.Location;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implementation of <code>CDCWritingService</code> for cookie writing operation.
 *
 */
public class CDCWritingServiceImpl extends CDCReadingServiceImpl 
                                implements CDCWritingService {

  /**
   * The <em>Location</em> object ( {@code com.sap.tc.logging.Location} -
   * traditional logging mechanism).
   */
  private static final Location LOCATION =
    Location.getLocation(CDCWritingServiceImpl.class);

  /**
   * Name (ID) of the identity provider that is using this common domain
   * cookie service.
   */
  private String idpName;

  /**
   * Base64 encoding of the name of the identity provider that is providing /
   * using this common domain cookie service.
   */
  private String idpNameBase64Encoded;

  /**
   * Configured domain for the cookie.
   */
  private String configuredCookieDomain;

  /**
   * Maximum life time in seconds of the cookie; -1 for session cookie. Default
   * is -1.
   */
  private int maxAge = -1;

  /**
   * The number of levels by which the domain is relaxed if determined from
   * request instead of reading from config: Level 1: e.g. host.dept.example
   * => dept.example; Level 2: e.g. host.sub.dept.example => dept.example; ...
   * Default is 1, i.e. the domain name is relaxed by the relaxation level 1.
   */
  private int domainRelaxLevel = 1;

  /**
   * Constructor for a CDCService used by an identity provider to write its
   * name into the common domain cookie.
   *
   * @param idpName
   *            the name (ID) of the identity provider that is using the
   *            service (writing to the cookie in the user's domain)
   * @throws SAML2Exception
   *             if the name is <code>null</code> or empty.
   */
  public CDCWritingServiceImpl(String idpName) throws SAML2Exception {
    if (idpName == null || idpName.length() < 1) {
      throw new SAML2Exception("Invalid IdP name: " + idpName);
    }

    this.idpName = idpName;
    // The encoded form is computed once here, because addProvider compares against it and appends
    // it on every call.
    this.idpNameBase64Encoded = SAML2Utils.encodeBase64AsString(idpName);
  }

  /**
	 * The site will be marked by adding an identification of the Identity Provider to the common domain cookie.
	 * The effective domain name of the cookie will be determined by the request and depending on the configured domain relaxation level.
	 * If the configured CDC domain is not null, it will be used instead.
   *
   * @param request
   *            the current HTTP request (for local IdP)
   * @param response
   *            The HTTP response that will be added the information on the
   *            identity provider
   */
  public void addProvider(HttpServletRequest request,
    HttpServletResponse response) throws SAML2Exception
  {
    LOCATION.infoT("Trying to set common domain cookie for IdP introduction.");

    String domain = getSAML2CookieDomain(request);
    // With no usable domain, the method returns without adding a cookie, and the caller is not
    // told.
    if (domain == null || domain.length() < 1) {
      if (LOCATION.beInfo()) {
        LOCATION.infoT("Cannot set domain for SAML2 cookie. "
          + "Check configuration of domain and/or relax level.");
      }
      return;
    }

    List<String> providersBase64Encoded = new ArrayList<String>();

    Cookie[] cookies = request.getCookies();

    if (cookies != null) {
      for (Cookie cookie : cookies) {
        if ("_saml_idp".equals(cookie.getName())) {
          String cookieValue = cookie.getValue();
          // This name is removed from the existing entries and appended below, so repeated visits
          // move it to the end instead of duplicating it; for example "A B C" with own name B
          // becomes "A C B".
          providersBase64Encoded = tokenizeCDCValue(cookieValue, 
                                                    idpNameBase64Encoded);
          break;
        }
      }
    }

    if (LOCATION.beDebug()) {
      LOCATION.debugT("Adding own IdP ID {0}.", new Object[] {idpNameBase64Encoded});
    }
    providersBase64Encoded.add(idpNameBase64Encoded);

    String newCookieValue = createCommonDomainCookieValue(providersBase64Encoded);

    if (LOCATION.beDebug()) {
      LOCATION.debugT("New cookie value: {0}", new Object[] {newCookieValue});
    }
    Cookie newCookie = new Cookie("_saml_idp", newCookieValue);
    newCookie.setHttpOnly(true);
    newCookie.setPath("/");
    newCookie.setSecure(true);
    newCookie.setMaxAge(maxAge);
    // The leading dot is added to the domain here and not stored in configuration; for example
    // "saml2.example" is sent as ".saml2.example".
    domain = "." + domain;
    if (LOCATION.beInfo()) {
      LOCATION.infoT("Using DNS domain {0} for common domain cookie.", new Object[] {domain});
    }
    newCookie.setDomain(domain);
    response.addCookie(newCookie);
    if (LOCATION.beInfo()) {
      LOCATION.infoT("Common domain cookie has been set to {0}" +
                     " for domain {1}" +
                     " with a lifetime of {2} seconds.",
                     new Object[] { newCookieValue, domain, maxAge });
    }
  }


  /**
   * Joins the given provider entries with the cookie delimiter and URL-encodes
   * the result.
   *
   * @param providersBase64Encoded Base64 encoded provider names
   * @return the URL-encoded cookie value
   */
  private String createCommonDomainCookieValue(List<String> providersBase64Encoded)
    throws SAML2Exception
  {
    StringBuilder builder = new StringBuilder(100);
    for (String provider : providersBase64Encoded) {
      builder.append(provider);
      builder.append(CDC_DELIMITER);
    }

    // Trimming removes the trailing delimiter that the loop above leaves behind.
    String value = builder.toString().trim();

    String urlEncoded = null;
    try {
      // URL encoding turns the space delimiters into "+", and the reading side reverses this with
      // URLDecoder.
      urlEncoded = URLEncoder.encode(value, ENCODING);
    }
    catch (UnsupportedEncodingException e) {
      throw new SAML2Exception(
        "Could not encode the cookie value" + value, e);
    }

    return urlEncoded;
  }

  
  /**
   * Returns the common domain name used for storing domain cookies, e.g.
   * "idp.example".
   * 
   * @return the currently configured common domain.
   */
  public String getCommonDomainName() {
    return configuredCookieDomain;
  }
  
  /**
   * Returns the domain relaxation level by which the the domain of the
   * request is to be relaxed if the common domain name was not set and
   * the request's hostname is used instead.
   * 
   * @return the domain relaxation level currently configured; default value is 1.
   */
  public int getDomainRelaxationLevel() {
    return domainRelaxLevel;
  }
  
  
  /**
   * Returns the maximum age of the CDC (in seconds) currently configured.
   * -1 is the default value (resulting in session cookies).
   * 
   * @return configured max age of CDC
   */
  public int getMaxAge() {
    return maxAge;
  }
  
  /**
   * Sets the common domain name that is used to store common domain
	 * cookies. This name is expanded by prepending a dot (e.g. <b>.idp.example</b>).
   * If the CDC domain is not configured, the domain is derived from
   * the request's hostname, e.g. <tt>www.saml2.example</tt>.
   * <p>
   * In this case <b>saml2.example</b> would be the common domain name for cookies.
   *
   *
   * @param newCookieDomain
   *            the common domain name used in the session cookies set for a
   *            domain. Example: "saml2.example". If <code>null</code> or empty,
   *            the previously set cookie domain is being kept. Don't enter the
   *            host name part of the domain (e.g. "www.").
   */
  public void setCommonDomainName(String newCookieDomain) {
    // Null or empty input leaves the current value, so a configured domain cannot be cleared
    // through this setter.
    if (newCookieDomain != null && newCookieDomain.length() > 0) {
        configuredCookieDomain = newCookieDomain;
    }
    else if (LOCATION.beDebug()) {
          LOCATION.debugT("Common domain name is not changed because of not "
            + "valid domain parameter: " + newCookieDomain);
    }
  }

  /**
   * Sets the domain relaxation level by which the the domain of the
   * request is to be relaxed if the common domain was not set
   * and thus read from the request's hostname being used instead.
   * <p>
   * The domain relaxation level describes how many leading domain parts
   * are removed, e.g. relaxation level 2 on "www.saml.view.example"
   * results in "view.example".
   *
   * @param newRelaxLevel
   *            the new relaxation level to use for the domain; must be a
   *            positive int, otherwise the current level remains unchanged
   */
  public void setDomainRelaxationLevel(int newRelaxLevel) {
    // Zero and negative levels are ignored, which keeps the level at least 1 so that
    // extractDomainName always strips at least one label.
    if (newRelaxLevel > 0) {
      domainRelaxLevel = newRelaxLevel;
    }
    else if (LOCATION.beDebug()) {
      LOCATION.debugT("Domain relaxation level is not changed because of"
        + " not valid parameter: " + newRelaxLevel);
    }
  }
  
  /**
   *  Sets the maximum age for the CDC cookie (in seconds).
   *
   * @param cookieMaxAge
   *            the maximum age of the cookie in seconds; 0 results in
   *            deleting the cookie, and -1 in a session cookie
   */
  public void setMaxAge(int cookieMaxAge) {
    // Any value is accepted without a check.
    maxAge = cookieMaxAge;
  }


  /**
   * Returns the DNS domain name to use for a SAML 2.0 session cookie.
   * <p>
   * If a cookie domain is configured, it is returned; a mismatch with the
   * request's hostname is only logged. Otherwise the domain is derived from
   * the FQDN determined from the request, e.g. <tt>www.saml2.example</tt>. In
   * this case <b>saml2.example</b> would be the common domain name for cookies.
   * <p>
   * If the request's hostname is an IP address or not an FQDN, or the
   * relaxation level is too high, null is returned, meaning no cookie is to
   * be stored.
   *
   * @param httpRequest  the HTTP request.
   * @return the DNS domain name to use for the session cookie.
   * @throws SAML2Exception in case of error.
   */
  private String getSAML2CookieDomain(HttpServletRequest httpRequest)
    throws SAML2Exception
  {
    LOCATION.infoT("Determining DNS domain for common domain cookie.");

    String requestHostname = httpRequest.getServerName();

    String cookieDomain;
    if (configuredCookieDomain != null && configuredCookieDomain.length() >= 1) {
      if (LOCATION.beInfo()) {
        LOCATION.infoT("Using configured cookie domain {0}.", new Object[] {configuredCookieDomain});
      }

      cookieDomain = configuredCookieDomain;

      // A configured domain is used even if it does not match the request host; the mismatch is
      // only logged.
      if (!requestHostname.endsWith(configuredCookieDomain) && LOCATION.beInfo()) {
        LOCATION.infoT("Note: The determinated domain {0} for the common domain cookie"
          + " does not match the FQDN {1} from the HTTP request.",
          new Object[] {cookieDomain, requestHostname});
      }
    }
    else {
      if (LOCATION.beDebug()) {
        LOCATION.debugT("No cookie domain configured. Trying to use domain"
          + " {0} from HTTP request. Configured domain relaxation level: {1}",
          new Object[] {requestHostname, domainRelaxLevel});
      }

      cookieDomain = extractDomainName(requestHostname);
    }

    return cookieDomain;
  }


  /**
   * A domain name like <tt>www.idp.example</tt> is transformed into
   * a domain name like <tt>idp.example</tt> for storing the cookie.
   * The level by which the domain is to be broadened for storing a cookie is
   * deduced from the domain relaxation level:
   * <p>
   * Set Domain "www.xxx.yyy.com":
   * The cookie is only parsed by "www.xxx.yyy.com".
   * <p>
   * Set Domain ".xxx.yyy.com":
   * The cookie is parsed by all hosts that end in ".xxx.yyy.com". This includes
   * "www.xxx.yyy.com", and "a.b.xxx.yyy.com" but NOT "xxx.yyy.com").
   * <p>
   * Set Domain ".com":
   * The cookie will NOT be parsed by any host because it is illegal by RFC2109!
   *
   * @param requestHostname the fully qualified name of the HTTP request.
   * @return the domain name for the HTTP request, or {@code null} if the
   *         hostname is an IP address, or if it is a simple name (i.e. not an
   *         FQDN, like "localhost"), or if the domain relaxation level is too
   *         high.
   */
  private String extractDomainName(String requestHostname) {
    // One leading dot is removed so that it is not counted as a domain separator.
    if (requestHostname.charAt(0) == '.') {
      requestHostname = requestHostname.substring(1);
    }

    if (SAML2Utils.isIPAddress(requestHostname)) {
      LOCATION.infoT("Hostname from HTTP request is an IP address."
        + " Common domain cookie will not be set.");
      return null;
    }

    int firstDotPos = requestHostname.indexOf('.');
    if (firstDotPos < 0) {
      LOCATION.infoT("Hostname from HTTP request is a plain hostname"
        + " without domain part (i.e. no FQDN)."
        + " Common domain cookie will not be set.");
      return null;
    }

    List<Integer> requestHostnameDotPositions = new ArrayList<Integer>(5);
    for (int i = 0; i < requestHostname.length(); i++) {
      if (requestHostname.charAt(i) == '.') {
        requestHostnameDotPositions.add(new Integer(i));
      }
    }

    // The level cannot be higher than the number of dots; for example "a.b.example" has 2 dots, so
    // levels 1 and 2 work and level 3 returns null.
    if (requestHostnameDotPositions.size() < domainRelaxLevel) {
      if (LOCATION.beInfo()) {
        LOCATION.infoT("Configured domain relaxation level {0} is too high"
          + " because it would remove more domain parts from the"
          + " FQDN {1} than available ({2})."
          + " Common domain cookie will not be set.",
          new Object[] {domainRelaxLevel, requestHostname, requestHostnameDotPositions.size()});
      }
      return null;
    }

    // Cut off everything up to and including the dot of the relaxation level.
    int dotPosition = requestHostnameDotPositions.get(domainRelaxLevel -1).intValue();

    String cookieDomain = requestHostname.substring(dotPosition + 1);

    LOCATION.infoT("Cookie domain calculated based on HTTP request hostname"
      + " and configured domain relaxation level: {0}", new Object[] { cookieDomain });

    return cookieDomain;
  }
}
