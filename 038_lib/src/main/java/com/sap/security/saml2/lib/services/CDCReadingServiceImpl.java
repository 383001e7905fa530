package com.sap.security.saml2.lib.services;

import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.services.CDCReadingService;
import com.sap.tc.logging.Location;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Implementation of <code>CDCReadingService</code>, that allows to read cookie
 * data set by other IdP and thereby determine the list of IdP used for the
 * current user session.
 *
 */
public class CDCReadingServiceImpl implements CDCReadingService {

  /**
   * The encoding used for transforming String values.
   */
  protected static final String ENCODING = "UTF-8";

  /**
   * Delimiter used in the common domain cookie within the value part of it.
   */
  protected static final String CDC_DELIMITER = " ";

  /**
   * The <em>Location</em> object ( {@code com.sap.tc.logging.Location} -
   * traditional logging mechanism).
   */
  private static final Location LOCATION = Location
        .getLocation(CDCReadingServiceImpl.class);

  /**
   * For given request the cookies are extracted and providers names from the
   * cookie "_saml_idp" are extracted from cookie entries and decoded to user
   * readable strings.
   *
   * @param httpRequest
   *            servlet request
   * @return list of provider names in reverse order they have been included to
   *         cookie, i.e. first list element is the last provider visited,
   *         second - the penultimate ...
   * @see com.sap.security.saml2.lib.interfaces.services.CDCReadingService#extractVisitedProviders(javax.servlet.http.HttpServletRequest)
   */
  public List<String> extractVisitedProviders(HttpServletRequest httpRequest) {
    Cookie[] cookies = httpRequest.getCookies();
    return extractVisitedProviders(cookies);
  }



  /**
   * The method searches for a cookie with the name "_saml_idp" in the array of provided
   * cookies and returns the providers listed in the cookies value. The
   * extracted providers are only their encoded aliases, i.e. they still have
   * to be decoded before being readable for the user. This is done in
   * {@link #extractVisitedProviders(String)}, to which this method delegates.
   *
   *
   * @param cookies
   *            array of cookies to use for extraction of visited providers
   * @return list of provider names in reverse order they have been included to
   *         cookie, i.e. first list element is the last provider visited,
   *         second - the penultimate ...
   * @see com.sap.security.saml2.lib.interfaces.services.CDCReadingService#extractVisitedProviders(javax.servlet.http.Cookie[])
   */
  public List<String> extractVisitedProviders(Cookie[] cookies) {
    // Missing cookies give an empty list, never null.
    if (cookies == null || cookies.length < 1) {
      if (LOCATION.beDebug()) {
        LOCATION.debugT("Could not extract visited Identity Providers, because "
          + "there aren't any cookies to check");
      }
      return new ArrayList<String>();
    }

    Cookie cdc = null;
    for (Cookie cookie : cookies) {
      // Only the first cookie named "_saml_idp" is used; later duplicates are ignored.
      if ("_saml_idp".equals(cookie.getName())) {
        cdc = cookie;
        break;
      }
    }
    if (cdc == null) {
      if (LOCATION.beDebug()) {
        LOCATION.debugT("Could not extract visited IdentityProvider, because "
          + "there isn't common domain cookie");
      }
      return new ArrayList<String>();
    }
    String cookieValue = cdc.getValue();
    return extractVisitedProviders(cookieValue);
  }



  /**
   * The method converts the value of the cookie "_saml_idp" into user readable
   * format. The converted provider names are provided in a list, with the most
   * recently visited providers being at the beginning of the list.
   *
   *
   * @param cdcString
   *            value to decode
   * @return list of provider names in reverse order they have been included to
   *         cookie, i.e. first list element is the last provider visited,
   *         second - the penultimate ...
   * @see com.sap.security.saml2.lib.interfaces.services.CDCReadingService#extractVisitedProviders(java.lang.String)
   */
  public List<String> extractVisitedProviders(String cdcString) {
    List<String> result = new ArrayList<String>();
    List<String> cookieEntries = tokenizeCDCValue(cdcString, null);
    // Iterating backwards reverses the cookie order, so the most recently added provider comes
    // first.
    ListIterator<String> iterator = cookieEntries.listIterator(cookieEntries
          .size());

    while (iterator.hasPrevious()) {
      String base64EncodedIdPName = iterator.previous();

      // An entry that fails to decode is logged and skipped, so the result may be shorter than the
      // cookie entry count without an error being raised.
      try {
        String idpID = SAML2Utils.decodeBase64AsString(base64EncodedIdPName);
        result.add(idpID);
      }
      catch (Exception e) {
        if (LOCATION.beWarning()) {
          LOCATION.warningT("Could not Base64 decode the cookie entry: "
                + base64EncodedIdPName, e.toString());
        }
      }
    }

    if (LOCATION.beDebug()) {
      LOCATION.debugT("Visited provider list: " + result);
    }

    return result;
  }

  /**
   * Splits (tokenizes) the passed string value of the common domain cookie and
   * returns a list of Strings (Base64 encoded identity provider names as they
   * occur in the common domain cookie).
   *
   * @param cdcValue
   *            String value of the common domain cookie
   * @param omitName
   *            Name of an identity provider that should be removed from the
   *            list. If this is <code>null</code>, no entry is removed.
   * @return Ordered list of the listed entries (the least recently visited
   *         identity providers are at the beginning of the list, the most
   *         recently visit entry is at the end of the list).
   */
  protected List<String> tokenizeCDCValue(String cdcValue, String omitName) {
    List<String> result = new ArrayList<String>();

    if (LOCATION.beDebug()) {
      LOCATION.debugT("Common domain cookie value: " + cdcValue);
    }

    if (cdcValue != null) {
      try {
        // The value is URL-decoded before splitting, so the delimiter may arrive as an encoded
        // space.
        String entries = URLDecoder.decode(cdcValue, ENCODING);
        // StringTokenizer merges consecutive spaces, so empty entries never appear in the result.
        StringTokenizer tokenizer = new StringTokenizer(entries, CDC_DELIMITER);

        while (tokenizer.hasMoreTokens()) {
          String currIdPName = tokenizer.nextToken();

          if (currIdPName != null && currIdPName.length() > 0) {
            // Entries equal to omitName are dropped wherever they occur, including duplicates, so
            // the caller can append that name once at the end.
            if (currIdPName.equals(omitName)) {
              if (LOCATION.beDebug()) {
                LOCATION.debugT("Remove cookie domain entry: " + currIdPName
                      + ". It will be added to end of list");
              }
            }
            else {
              result.add(currIdPName);
            }
          }
        }
      }
      catch (UnsupportedEncodingException e) {
        if (LOCATION.beWarning()) {
          LOCATION.warningT("Could not decode cookie value: " + cdcValue, e
                .toString());
        }
      }
    }

    if (LOCATION.beDebug()) {
      LOCATION.debugT("Common domain cookie entries: " + result);
    }

    return result;
  }

}
