package com.sap.security.saml2.sp;

import com.sap.engine.frame.core.thread.ThreadContext;
import com.sap.engine.interfaces.security.SecuritySession;
import com.sap.engine.lib.security.http.HttpCallback;
import com.sap.engine.lib.security.http.HttpGetterCallback;
import com.sap.engine.lib.security.http.HttpSetterCallback;
import com.sap.engine.services.security.SecurityServerFrame;
import com.sap.engine.services.security.login.AuthenticationLogUtil;
import com.sap.engine.services.security.login.SecurityContext;
import com.sap.engine.services.security.login.SessionManager;
import com.sap.security.api.IUser;
import com.sap.security.api.UMFactory;
import com.sap.security.core.server.destinations.api.ConfigurationException;
import com.sap.security.core.server.destinations.api.HTTPDestination;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP;
import com.sap.security.saml2.commons.AuditData;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.lib.bindings.HTTPPostBinding;
import com.sap.security.saml2.lib.bindings.SOAPHTTPBinding;
import com.sap.security.saml2.lib.callbacks.SAMLGetterCallback;
import com.sap.security.saml2.lib.callbacks.SAMLSetterCallback;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;
import com.sap.security.saml2.sp.exception.NameIdMappingFailedException;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.LanguageCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

@SuppressWarnings("deprecation")
class SAML2LoginModuleUtil {
  private static final Location LOCATION = Location.getLocation(SAML2LoginModule.class);

  /** URL of the SAML2 assertion consumer service. */
  static final String ACS_URL = "/saml2/sp/acs";

  /** SAML2-specific POST method type representation */
  private static final String METHOD_TYPE_POST = "POST";

  /** HTTPS schema. */
  private static final String HTTPS_SCHEME = "https";

  /**
   * Initiates the New HTTP Connector and sends the SOAP request.
   * @param logoutDestination HTTP destination describing the IdP logout service (back-channel).
   * @param xmlRequest SAML2 request to send
   * @return the SAML2 response
   * @throws SAML2Exception
   * @throws ConfigurationException
   */
  static SAML2ResponseBase sendBackChannelRequest(HTTPDestination logoutDestination, String xmlRequest)
      throws SAML2Exception, ConfigurationException {
    HttpURLConnection connection = logoutDestination.getURLConnection();
    SAML2ResponseBase response = SOAPHTTPBinding.sendSOAPRequest(connection, xmlRequest);
    return response;
  }

  /**
   * Gets the value of the specified request parameter.
   * @param callbackHandler callback handler used by the login module
   * @param requestParameterName name of the request parameter to retrieve
   * @return the value of the specified request parameter
   * @throws Exception
   */
  static Object getRequestParameter(CallbackHandler callbackHandler, String requestParameterName) throws Exception {
    SAMLGetterCallback sgc = new SAMLGetterCallback();
    sgc.setType(SAMLGetterCallback.PARAMETER);
    sgc.setName(requestParameterName);
    callbackHandler.handle(new Callback[] {sgc});
    Object object = sgc.getValue();
    return object;
  }

  /**
   * Gets the header value from the request.
   *
   * @param callbackHandler callback handler used by the login module
   * @param headerName header name
   * @return the value of the header, if present, null otherwise
   * @throws Exception
   */
  static String getRequestHeader(CallbackHandler callbackHandler, String headerName) throws Exception {
    HttpGetterCallback sgc = new HttpGetterCallback();
    sgc.setType(HttpCallback.HEADER);
    sgc.setName(headerName);
    callbackHandler.handle(new Callback[] {sgc});
    return (String)sgc.getValue();
  }

  /**
   * Gets the String value of the specified request parameter. This methods filter request parameter values that are
   * duplicated in the original URL (URL query string) and returns one of the parameter values that is intercepted by
   * this login module.
   * @param callbackHandler callback handler used by the login module
   * @param requestParameterName name of the request parameter to retrieve
   * @return the value of the specified request parameter
   * @throws Exception
   */
  static String getRequestParameterAsString(CallbackHandler callbackHandler, String requestParameterName) 
      throws Exception {
    // Get all parameter values from the current request.
    HttpGetterCallback sgc = new HttpGetterCallback();
    sgc.setType(HttpCallback.REQUEST_PARAMETER);
    sgc.setName(requestParameterName);
    callbackHandler.handle(new Callback[] {sgc});
    Object param = sgc.getValue();
    if (param != null && param instanceof String[]) {
      String[] params = (String[])param;
      if (params.length == 1) {
        // If only one parameter is found - return it.
        return params[0];
      } else if (params.length > 1) {
        // If there are more parameters found get the original URL (if any).
        if (requestParameterName != null) {
          sgc = new HttpGetterCallback();
          // Type 17 returns the full request URL, the same code that getRequestUrl uses.
          sgc.setType((byte)17);
          sgc.setName(requestParameterName);
          callbackHandler.handle(new Callback[] {sgc});
          String url = (String)sgc.getValue();
          // Find the parameter that is not part of the query string.
          for (String s : params) {
            // The name and each value are URL-encoded before the search, so a value appears here
            // exactly as it would inside the query string; a value not found this way was supplied
            // outside the query string, for example in a POST body.
            String value = URLEncoder.encode(requestParameterName) + "=" + URLEncoder.encode(s);
            // If the original URL is null this throws, and callers that catch Exception then take
            // their fallback path.
            if (url.indexOf(value) == -1) {
              return s;
            }
          }
        }
        // No value outside the query string found - return the first parameter value.
        return params[0];
      }
    }

    // Reached when the parameter is absent, when its value is not a String array, or when the
    // array is empty.
    return null;
  }

  /**
   * The original request method type.
   * @param callbackHandler callback handler used by the login module
   * @return "GET", "POST" or null
   * @throws Exception
   */
  static String getRequestMethodType(CallbackHandler callbackHandler) throws Exception {
    // Get the request method from the original URL cookie.
    String cookie_value = getOriginalURLCookie(callbackHandler);
    String methodType = null;
    // Only the first character of the cookie is read, case-insensitively: P or p means POST, G or
    // g means GET. Anything else, and an empty or missing cookie, gives null.
    if (cookie_value != null && cookie_value.length() > 0) {
      char first_char = cookie_value.charAt(0);
      switch (first_char) {
        // Falls through on purpose so both cases share the same assignment.
        case 'P' :
          // POST
        case 'p' :
          // post
          methodType = "POST";
          break;
        // Falls through on purpose so both cases share the same assignment.
        case 'G' :
          // GET
        case 'g' :
          // get
          methodType = "GET";
          break;
        default :
          // unknown
          LOCATION.debugT("Unknown method type: {0}", new Object[] {cookie_value});
          break;
      }
    }
    return methodType;
  }

  /**
   * Gets the content of the original URL cookie saved during redirect by the security container.
   * @param callbackHandler callback handler used by the login module
   * @return the original URL cookie
   * @throws IOException
   * @throws UnsupportedCallbackException
   */
  static String getOriginalURLCookie(CallbackHandler callbackHandler) throws IOException, UnsupportedCallbackException {
    HttpGetterCallback sgc = new HttpGetterCallback();
    sgc.setType(HttpCallback.COOKIE);
    // Although the callback reads this value by cookie name, getRequestMethodType depends only on
    // its first character.
    sgc.setName("com.sap.engine.security.authentication.original_application_url");
    callbackHandler.handle(new Callback[] {sgc});
    String cookie_value = (String)sgc.getValue();
    return cookie_value;
  }

  /**
   * Determines whether there is an active session that should be prolonged.
   * @param callbackHandler callback handler used by the login module
   * @return true if there is an active session that should be prolonged, false otherwise
   */
  static boolean isSessionProlongation(CallbackHandler callbackHandler) {
    try {
      Object sessionProlongationRequired = getRequestAttribute(callbackHandler, "sap.com/session_prolongation");
      // Only the presence of the attribute counts; its value is never examined.
      return sessionProlongationRequired != null;
    } catch (Exception e) {
      // Any failure is treated as no prolongation, so the method never throws.
      LOCATION.traceThrowableT(Severity.ERROR, "Error clearing session prolongation required attribute from HTTP request.", e);
    }
    return false;
  }

  /**
   * Changes the request schema to HTTPS.
   * @param callbackHandler callback handler used by the login module
   * @param url URL on which to change the schema
   */
  static void changeSchema(CallbackHandler callbackHandler, String url) {
    try {
      HttpSetterCallback sgc = new HttpSetterCallback();
      sgc.setType((byte)22);
      sgc.setName(HTTPS_SCHEME);
      sgc.setValue(url);
      callbackHandler.handle(new Callback[] {sgc});
    } catch (Exception e) {
      LOCATION.traceThrowableT(Severity.ERROR, "Error changing schema to HTTPS.", e);
    }
  }

  /**
   * Checks is the current request is secure (HTTPS).
   * @param callbackHandler callback handler used by the login module
   * @return true if the current request is secure, false otherwise
   */
  static boolean isRequestSecure(CallbackHandler callbackHandler) {
    try {
      HttpGetterCallback sgc = new HttpGetterCallback();
      sgc.setType(HttpCallback.IS_SECURE);
      callbackHandler.handle(new Callback[] {sgc});
      Object isSecure = sgc.getValue();
      // A null value makes the unboxing throw; the catch below then turns it into false.
      return (Boolean)isSecure;
    } catch (Exception e) {
      LOCATION.traceThrowableT(Severity.ERROR, "Error getting request isSecure value", e);
    }
    return false;
  }

  /**
   * Checks if the original request is initiated via POST.
   * @param callbackHandler callback handler used by the login module
   * @return true if the original request is initiated via POST, false otherwise
   */
  static boolean isOriginalRequestPost(CallbackHandler callbackHandler) {
    try {
      // Check if the original URL has a saml2post=true (ACS endpoint URL).
      String orgReqMethod = getRequestParameterAsString(callbackHandler, "saml2post");
      if (orgReqMethod != null) {
        if (Boolean.TRUE.toString().equalsIgnoreCase(orgReqMethod)) {
          LOCATION.debugT("Original request method is POST (based on ACS endpoint parameter).");
          return true;
        } else {
          LOCATION.debugT("Original request method is GET (based on ACS endpoint parameter).");
          return false;
        }
      }
    } catch (Exception e) {
      LOCATION.traceThrowableT(Severity.ERROR, "Could not get [saml2post] parameter from request.", e);
    }

    // Check if the request that triggered the auth challenge was initiated using HTTP POST.
    try {
      // Reached when the parameter is absent or could not be read. A missing or unrecognized
      // cookie gives null, which counts as GET.
      String requestMethodType = getRequestMethodType(callbackHandler);
      if (METHOD_TYPE_POST.equalsIgnoreCase(requestMethodType)) {
        LOCATION.debugT("Original request method is POST (based on original URL cookie).");
        return true;
      } else {
        LOCATION.debugT("Original request method is GET (based on original URL cookie).");
        return false;
      }
    } catch (Exception e) {
      LOCATION.traceThrowableT(Severity.ERROR, "Could not get original request method type.", e);
      return false;
    }
  }

  /**
   * Checks is the current request is initiated via POST (this is not necessarily an original request).
   * @param callbackHandler callback handler used by the login module
   * @return true if the current request is initiated via POST, false otherwise
   */
  static boolean isRequestPost(CallbackHandler callbackHandler) {
    try {
      // Get the original request method from the original URL cookie.
      String requestMethodType = getRequestMethodType(callbackHandler);
      // The cookie is checked first, so a POST recorded there wins even when the current request
      // is a GET. The live request method is used only when the cookie gives no answer.
      if (requestMethodType == null) {
        // Verify whether the current request is a POST request.
        HttpGetterCallback sgc = new HttpGetterCallback();
        sgc.setType(HttpCallback.METHOD_TYPE);
        callbackHandler.handle(new Callback[] {sgc});
        requestMethodType = (String)sgc.getValue();
      }
      if (METHOD_TYPE_POST.equalsIgnoreCase(requestMethodType)) {
        LOCATION.debugT("Method is POST.");
        return true;
      } else {
        LOCATION.debugT("Method is GET.");
        return false;
      }
    } catch (Exception e) {
      LOCATION.traceThrowableT(Severity.ERROR, "Could not get request method type.", e);
    }
    return false;
  }

  /**
   * @param url that needs to be extended 
   * @return the given url with the 'saml2post=true' parameter appended to it.
   */
  static String addSAML2PostParameter(String url) {
    // Produces the marker that isOriginalRequestPost and shouldRestorePostParameters check for, so
    // the three must use the same name and value.
    return CommonSAML2Utils.addQueryStringParameter("saml2post", Boolean.TRUE.toString(), url);
  }

  /**
   * Checks if the current request should be handled as POST (if it was initiated via POST).
   * @param callbackHandler callback handler used by the login module
   * @return true if the current request should be treated as POST request, false otherwise. 
   */
  static boolean shouldRestorePostParameters(CallbackHandler callbackHandler) {
    try {
      // Check if the original URL has a saml2post=true (ACS endpoint URL).
      String saml2Post = getRequestParameterAsString(callbackHandler, "saml2post");
      // A missing parameter gives null, and equalsIgnoreCase returns false for it.
      return Boolean.TRUE.toString().equalsIgnoreCase(saml2Post);
    } catch (Exception e) {
      LOCATION.traceThrowableT(Severity.ERROR, "Error determining the initial request type.", e);
    }
    return false;
  }
  
  /**
   * Gets the value of the specified request attribute.
   * @param callbackHandler callback handler used by the login module
   * @param requestAttributeName name of the request attribute to retrieve
   * @return the value of the specified request attribute
   * @throws IOException
   * @throws UnsupportedCallbackException
   */
  static Object getRequestAttribute(CallbackHandler callbackHandler, String requestAttributeName) throws IOException,
      UnsupportedCallbackException {
    SAMLGetterCallback sgc = new SAMLGetterCallback();
    sgc.setType(HttpCallback.REQUEST_ATTRIBUTE);
    sgc.setName(requestAttributeName);
    callbackHandler.handle(new Callback[] {sgc});
    Object object = sgc.getValue();
    return object;
  }

  /**
   * Sets the HTTP request attribute value with the specified name.
   * @param callbackHandler callback handler used by the login module
   * @param attributeName name of the request attribute to set
   * @param attributeValue the attribute value to set
   */
  static void setRequestAttribute(CallbackHandler callbackHandler, String attributeName, Object attributeValue) {
    try {
      HttpSetterCallback sgc = new HttpSetterCallback();
      sgc.setType(HttpCallback.REQUEST_ATTRIBUTE);
      sgc.setName(attributeName);
      sgc.setValue(attributeValue);
      callbackHandler.handle(new Callback[] {sgc});
    } catch (Exception e) {
      LOCATION.traceThrowableT(Severity.ERROR, "Error setting request attribute: " + attributeName, e);
    }
  }

  /**
   * Gets the value of the specified session attribute.
   * @param callbackHandler callback handler used by the login module
   * @param requestAttributeName name of the session attribute to retrieve
   * @return the value of the specified session attribute
   * @throws IOException
   * @throws UnsupportedCallbackException
   */
  static Object getSessionAttribute(CallbackHandler callbackHandler, String requestAttributeName) throws IOException,
      UnsupportedCallbackException {
    SAMLGetterCallback sgc = new SAMLGetterCallback();
    sgc.setType(HttpCallback.SESSION_ATTRIBUTE);
    sgc.setName(requestAttributeName);
    callbackHandler.handle(new Callback[] {sgc});
    Object object = sgc.getValue();
    return object;
  }

  /**
   * Sets the HTTP session variable with the specified name and value.
   * @param callbackHandler callback handler used by the login module
   * @param attributeName name of the session parameter to set
   * @param attributeValue the attribute value to set
   * @throws IOException
   * @throws UnsupportedCallbackException
   */
  static void setSessionAttribute(CallbackHandler callbackHandler, String attributeName, Object attributeValue)
      throws IOException, UnsupportedCallbackException {
    HttpSetterCallback sgc = new HttpSetterCallback();
    sgc.setType(HttpCallback.SESSION_ATTRIBUTE);
    sgc.setName(attributeName);
    sgc.setValue(attributeValue);
    callbackHandler.handle(new Callback[] {sgc});
  }

  /**
   * Gets the value of the specified runtime model attribute.
   * @param callbackHandler callback handler used by the login module
   * @param requestAttributeName name of the runtime model attribute to retrieve
   * @return the value of the specified runtime model attribute
   * @throws IOException
   * @throws UnsupportedCallbackException
   */
  static Object getRuntimeModelAttribute(CallbackHandler callbackHandler, String requestAttributeName)
      throws IOException, UnsupportedCallbackException {
    SAMLGetterCallback sgc = new SAMLGetterCallback();
    sgc.setType((byte)20);
    sgc.setName(requestAttributeName);
    callbackHandler.handle(new Callback[] {sgc});
    return sgc.getValue();
  }

  /**
   * Sets the HTTP runtime model attribute with the specified name and value.
   * @param callbackHandler callback handler used by the login module
   * @param attributeName name of the runtime model attribute to set
   * @param attributeValue the attribute value to set
   * @throws IOException
   * @throws UnsupportedCallbackException
   */
  static void setRuntimeModelAttribute(CallbackHandler callbackHandler, String attributeName, Object attributeValue)
      throws IOException, UnsupportedCallbackException {
    HttpSetterCallback sgc = new HttpSetterCallback();
    sgc.setType((byte)20);
    sgc.setName(attributeName);
    sgc.setValue(attributeValue);
    callbackHandler.handle(new Callback[] {sgc});
  }

  /**
   * Removes (set value null) the specified runtime model attribute.
   * @param callbackHandler callback handler used by the login module
   * @param attributeName name of the runtime model attribute to remove
   * @throws IOException
   * @throws UnsupportedCallbackException
   * @return the removed runtime model attribute value
   */
  static Object removeRuntimeModelAttribute(CallbackHandler callbackHandler, String attributeName) throws IOException,
      UnsupportedCallbackException {
    HttpSetterCallback sgc = new HttpSetterCallback();
    // Type 21 removes the attribute; the callback then carries the previous value, which is
    // returned.
    sgc.setType((byte)21);
    sgc.setName(attributeName);
    callbackHandler.handle(new Callback[] {sgc});
    return sgc.getValue();
  }

  /**
   * Sends authentication request to the Identity Provider using HTTP POST binding.
   * @param callbackHandler callback handler used by the login module
   * @param samlRequest the authentication request
   * @param relayState the relay state
   * @throws SAML2Exception
   * @throws IOException
   * @throws UnsupportedCallbackException
   */
  static void sendAuthnRequestPOST(CallbackHandler callbackHandler, SAML2AuthRequest samlRequest, String relayState)
      throws SAML2Exception, IOException, UnsupportedCallbackException {
    // The XML is generated once and is both logged and embedded in the form, so the trace shows
    // exactly what is sent.
    String authRequestXml = samlRequest.generate();

    if (LOCATION.beDebug()) {
      LOCATION.debugT("Authentication request: " + authRequestXml);
    }

    Locale locale = getRequestLocale(callbackHandler);
    String requestForm =
        HTTPPostBinding.generateRequestForm(authRequestXml, relayState, samlRequest.getDestination(), locale, true);

    // The response headers are set before the form body is handed over with type 9.
    setContentTypeHeader(callbackHandler, "text/html; charset=utf-8");
    setCacheControlHeaders(callbackHandler);

    SAMLSetterCallback ssc = new SAMLSetterCallback();
    ssc.setType(SAMLSetterCallback.BODY);
    ssc.setValue(requestForm);
    callbackHandler.handle(new Callback[] {ssc});
  }

  /**
   * Gets the current locale from the callback handler.
   * @param callbackHandler callback handler used by the login module
   * @return the current locale from the callback passed. 
   * @throws IOException
   * @throws UnsupportedCallbackException
   */
  static Locale getRequestLocale(CallbackHandler callbackHandler) throws IOException, UnsupportedCallbackException {
    LanguageCallback languageCallback = new LanguageCallback();
    callbackHandler.handle(new Callback[] {languageCallback});
    Locale locale = languageCallback.getLocale();

    if (LOCATION.beDebug()) {
      LOCATION.debugT("Retrieved locale from the callback handler is: [{0}]", new Object[] {locale});
    }

    return locale;
  }

  /**
   * Sets Content Type HTTP header.
   * @param callbackHandler callback handler used by the login module
   * @param contentType the content type to set
   * @throws IOException
   * @throws UnsupportedCallbackException
   */
  static void setContentTypeHeader(CallbackHandler callbackHandler, String contentType) throws IOException,
      UnsupportedCallbackException {
    SAMLSetterCallback ssc = new SAMLSetterCallback();
    ssc.setType(SAMLSetterCallback.HEADER);
    ssc.setName("Content-Type");
    ssc.setValue(contentType);
    callbackHandler.handle(new Callback[] {ssc});
  }

  /**
   * Sets Cache-Control HTTP header.
   * @param callbackHandler callback handler used by the login module
   * @throws IOException
   * @throws UnsupportedCallbackException
   */
  static void setCacheControlHeaders(CallbackHandler callbackHandler) throws IOException, UnsupportedCallbackException {
    Map<String, String> cacheControlHeaders = HTTPPostBinding.getCacheControlHeaders();
    // The array is sized from the map so that every header goes into a single handle call. Keys
    // are walked with keySet and looked up again with get, so the map must not change during the
    // loop.
    SAMLSetterCallback[] callbacks = new SAMLSetterCallback[cacheControlHeaders.size()];

    int i = 0;
    for (String headerName : cacheControlHeaders.keySet()) {
      SAMLSetterCallback callback = new SAMLSetterCallback();
      callback.setType(SAMLSetterCallback.HEADER);
      callback.setName(headerName);
      callback.setValue(cacheControlHeaders.get(headerName));
      callbacks[i] = callback;
      i++;
    }

    // With an empty map this passes an empty array to the handler.
    callbackHandler.handle(callbacks);
  }

  /**
   * Redirects to the specified URL.
   * @param callbackHandler callback handler used by the login module
   * @param url the URL to which to redirect
   * @throws IOException
   * @throws UnsupportedCallbackException
   */
  static void redirect(CallbackHandler callbackHandler, String url) throws IOException, UnsupportedCallbackException {
    SAMLSetterCallback ssc = new SAMLSetterCallback();
    ssc.setType((byte)19);
    ssc.setValue(url);
    callbackHandler.handle(new Callback[] {ssc});
  }

  /**
   * Returns the current request URL.
   * @param callbackHandler callback handler used by the login module
   * @return the current request URL
   * @throws Exception
   */
  static String getRequestUrl(CallbackHandler callbackHandler) throws Exception {
    SAMLGetterCallback sgc = new SAMLGetterCallback();
    sgc.setType((byte)17);
    callbackHandler.handle(new Callback[] {sgc});
    return (String)sgc.getValue();
  }

  /**
   * Gets the cookie value from the request.
   * 
   * @param callbackHandler
   *          callback handler used by the login module
   * @param cookieName
   *          the cookie name
   * @return the value of the cookie, if present, null otherwise
   */
  static String getCookie(CallbackHandler callbackHandler, String cookieName) {
    try {
      SAMLGetterCallback sgc = new SAMLGetterCallback();
      sgc.setType(SAMLGetterCallback.COOKIE);
      sgc.setName(cookieName);
      callbackHandler.handle(new Callback[] { sgc });

      // A non-String value makes this cast throw; the catch then returns null like a missing
      // cookie. Errors are traced only at debug level.
      String cookieValue = (String) sgc.getValue();

      if (LOCATION.beDebug()) {
        LOCATION.debugT("Common domain cookie extracted from the http request: " + cookieValue);
      }

      return cookieValue;
    } catch (Exception e) {
      if (LOCATION.beDebug()) {
        LOCATION.traceThrowableT(Severity.DEBUG, "Error getting common domain cookie from http request.", e);
      }
      return null;
    }
  }

  /**
   * Saves the POST parameters.
   * @param callbackHandler callback handler used by the login module
   */
  static void storePostParams(CallbackHandler callbackHandler) {
    // Save the POST parameters from the request for later re-submission
    SAMLGetterCallback sgc = new SAMLGetterCallback();
    // The getter and setter share type 18: the getter saves the POST parameters and the setter in
    // restorePostParams writes them back. The two must keep matching codes.
    sgc.setType((byte)18);

    try {
      callbackHandler.handle(new Callback[] {sgc});
      if (LOCATION.beDebug()) {
        LOCATION.debugT("POST parameters successfully preserved.");
      }
    } catch (Exception ex) {
      LOCATION.traceThrowableT(Severity.ERROR, "Error saving post parameters.", ex);
    }
  }

  /**
   * Restores the POST parameters.
   * @param callbackHandler callback handler used by the login module
   */
  static void restorePostParams(CallbackHandler callbackHandler) {
    // Restore the previously saved POST parameters into the request
    HttpSetterCallback sgc = new HttpSetterCallback();
    sgc.setType((byte)18);

    try {
      callbackHandler.handle(new Callback[] {sgc});
      if (LOCATION.beDebug()) {
        LOCATION.debugT("POST parameters successfully restored.");
      }
    } catch (Exception ex) {
      LOCATION.traceThrowableT(Severity.ERROR, "Error restoring post parameters.", ex);
    }
  }

  /**
   * Returns the original application URL.
   * @param callbackHandler callback handler used by the login module
   * @return the original application URL
   * @throws Exception
   */
  static String getOriginalUrl(CallbackHandler callbackHandler) throws Exception {
    // Sources in order of precedence: the redirect_url request attribute, then the session
    // attribute, then the live request URL.
    String orgURL = (String)getRequestAttribute(callbackHandler, "redirect_url");
    if (orgURL == null) {
      orgURL = (String)getSessionAttribute(callbackHandler, "com.sap.security.original_url");
    }
    if (orgURL == null) {
      orgURL = getRequestUrl(callbackHandler);
    }

    if (orgURL != null && orgURL.startsWith("http")) {
      // Can throw MalformedURLException, for example for a string that starts with "http" but has
      // no valid scheme, which the caller must handle.
      URL url = new URL(orgURL);
      if (url.getQuery() != null && url.getQuery().length() != 0) {
        return url.getPath() + "?" + url.getQuery();
      } else {
        return url.getPath();
      }
    }

    return orgURL;
  }

  /**
   * Checks current security session.
   * @return true if the session is anonymous
   */
  static boolean isSessionAnonymous() {
    SecuritySession session = getSecuritySession();
    if (session == null) {
      // A missing session is a state error, not an anonymous session, so it is thrown rather than
      // reported as true or false.
      throw new IllegalStateException("Current security session is null.");
    }
    return session.isAnonymous();
  }

  private static SecuritySession getSecuritySession() {
    ThreadContext currentThreadContext = SecurityServerFrame.threadContext.getThreadContext();
    int threadContextId = currentThreadContext.getContextObjectId("security");
    // Assumes the security context object is registered for the current thread; if it is not, the
    // next line fails with a NullPointerException.
    SecurityContext context = (SecurityContext)currentThreadContext.getContextObject(threadContextId);
    SecuritySession session = context.getSession();
    return session;
  }

  /**
   * Returns the URL for the specified provider.
   * 
   * @param url
   *          the base URL
   * @param providerName
   *          the provider name
   * @return the URL for the specified provider as a String
   */
  static String addProviderNameToUrl(String url, String providerName) {
    // A slash is added only when missing, so both a and a/ combined with p give a/p. A null url
    // throws.
    if (!url.endsWith("/")) {
      url = url + "/";
    }

    url = url + providerName;
    return url;
  }

  /**
   * Determines whether the specified list contains the given string or not ignoring its case.
   *
   * @param l the list containing values
   * @param s the string to search
   * @return true, if found, false otherwise
   */
  static boolean containsIgnoreCase(List<String> l, String s) {
    // A null element in the list throws NullPointerException; a null s never matches.
    Iterator<String> it = l.iterator();
    while (it.hasNext()) {
      if (it.next().equalsIgnoreCase(s)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Determines whether SAML2LoginModule is disabled for this request by the value 'disabled' of the 'saml2'
   * HTTP request parameter or HTTP request attribute.
   * 
   * @param callbackHandler
   *          callback handler used by the login module
   * @return true if the SAML2LoginModule is disabled by an URL parameter, false otherwise
   */
  static boolean isDisabledByUrlParameter(CallbackHandler callbackHandler) {
    try {
      // 'disabled' can be a request parameter ...
      String disabled = SAML2LoginModuleUtil.getRequestParameterAsString(callbackHandler, "saml2");
      if ("disabled".equalsIgnoreCase(disabled)) {
        if (LOCATION.beDebug()) {
          LOCATION.debugT("SAML2LoginModule is disabled by an HTTP request parameter.");
        }
        return true;
      }

      // ... or a request attribute of the current request.
      Object o = SAML2LoginModuleUtil.getRequestAttribute(callbackHandler, "saml2");
      // A non-String attribute is ignored, not converted.
      if (o instanceof String && "disabled".equalsIgnoreCase(((String)o))) {
        if (LOCATION.beDebug()) {
          LOCATION.debugT("SAML2LoginModule is disabled by an HTTP request attribute.");
        }
        return true;
      }
    } catch (Exception e) {
      LOCATION.traceThrowableT(Severity.ERROR, "Error getting HTTP request parameter: saml2", e);
    }

    return false;
  }
  
  /**
   * Identifies all POST parameters from the original request that needs to be
   * persisted within the client security context in order to be re-submitted
   * later on when the login process completes.
   * 
   * @param callbackHandler
   *          callback handler used by the login module
   */
  static void requestReSubmitPostParams(CallbackHandler callbackHandler) {
    // Both the direct token names and their Proxy counterparts are listed so the tokens survive
    // the login round trip in either case.
    Set<String> postParamsSet = new HashSet<String>();

    postParamsSet.add("SAMLResponse");
    postParamsSet.add("SAMLart");
    postParamsSet.add("RelayState");
    postParamsSet.add("ProxySAMLResponse");
    postParamsSet.add("ProxySAMLart");
    postParamsSet.add("ProxyRelayState");

    setRequestAttribute(callbackHandler, "sap.com/login_post_parameters", postParamsSet);

    if (LOCATION.beDebug()) {
      LOCATION
          .debugT(
              "POST parameters set as HTTP request attribute [{0}] to be re-submitted during login: {1}",
              new Object[] { "sap.com/login_post_parameters", postParamsSet });
    }
  }

  static String getRelativeUrl(CallbackHandler callbackHandler) {
    try {
      String requestUrl = getRequestUrl(callbackHandler);
      URL url = new URL(requestUrl);

      // Same reduction to path plus optional query as getOriginalUrl. Any failure, including a
      // null request URL, gives the root path instead of an exception.
      if (url.getQuery() != null && url.getQuery().length() != 0)
        return url.getPath() + "?" + url.getQuery();
      else
        return url.getPath();
    } catch (Exception e) {
      LOCATION.traceThrowableT(Severity.ERROR, "Error getting relative request URL.", e);
      return "/";
    }
  }
  
  /**
   * Checks if the recipient URL from the SAML2 Response belongs to the request URL.
   * @param recipientUrl the recipient URL from the SAML2 Response
   * @param callbackHandler callback handler used by the login module
   * @return true if the recipient URL belongs to the current request URL, false otherwise
   */
  static boolean checkRecipientUrl(String recipientUrl, CallbackHandler callbackHandler) {
    // Fails closed: an empty recipient, an empty or unreadable request URL, or a malformed URL all
    // give false.
    if (recipientUrl == null || recipientUrl.length() == 0) {
      LOCATION.errorT("Recipient URL [{0}] is not valid.", new Object[] {recipientUrl});
      return false;
    }
    try {
      String requestUrl = SAML2LoginModuleUtil.getRequestUrl(callbackHandler);
      if (requestUrl == null || requestUrl.length() == 0) {
        LOCATION.errorT("Request URL [{0}] is not valid.", new Object[] {requestUrl});
        return false;
      }
      
      URL urlReq = new URL(requestUrl);
      URL urlRec = new URL(recipientUrl);

      // Match host and port.
      if (urlRec.getHost().equalsIgnoreCase(urlReq.getHost()) &&
          CommonSAML2Utils.getPortFromUrl(urlRec) == CommonSAML2Utils.getPortFromUrl(urlReq)) {

        // If no exact match of the URL paths, then check if the recipient URL is the 
        // SAML2 ACS endpoint (i.e. "/saml2/sp/acs").
        if (urlRec.getPath().equalsIgnoreCase(urlReq.getPath())) {
          if (LOCATION.beDebug()) {
            LOCATION.debugT("Recipient URL [{0}] matches Request URL [{1}].", new Object[] {recipientUrl, requestUrl});
          }
        } else if (urlRec.getPath().startsWith(ACS_URL)) {
          if (LOCATION.beDebug()) {
            LOCATION.debugT("Recipient URL [{0}] matches ACS endpoint URL [{1}].", new Object[] {urlRec.getPath(), ACS_URL});
          }
        } else {
          // The message is written at debug level but only when warnings are enabled, so it may
          // not appear in the trace.
          if (LOCATION.beWarning()) {
            LOCATION.debugT("Recipient URL [{0}] does not match Request URL [{1}] or ACS endpoint URL [{2}].",
                new Object[] {urlRec.getPath(), urlReq.getPath(), ACS_URL});
          }
          return false;
        }
      } else {
        if (LOCATION.beWarning()) {
          LOCATION.debugT("Recipient URL [{0}] does not match Request URL [{1}].",
              new Object[] {recipientUrl, requestUrl});
        }
        return false;
      }
    } catch (MalformedURLException e) {
      LOCATION.traceThrowableT(Severity.ERROR, "Cannot verify recipient host.", e);
      return false;
    } catch (Exception e) {
      LOCATION.traceThrowableT(Severity.ERROR, "Cannot get request URL.", e);
      return false;
    }
    return true;
  }
  
  /**
   * Logs issuer information to the Audit Log.
   * @param auditData authentication details (the request must contain issuer name and NameID, NameID format and id of the request)
   * @param receiver receiver of the request
   * @param sharedState shared state of the login module
   */
  static void logLogoutInfo(AuditData auditData, String receiver, Map<String, Object> sharedState) {

    // Log data to the audit log.
    String auditMessage = CommonSAML2Utils.getIssuedLogoutRequestAuditString(auditData, receiver);
    CommonSAML2Utils.getAuthenticationCategory().infoT(LOCATION, auditMessage);
  }

  /**
   * Logs authentication details to the Authentication Log.
   * @param loginResult authentication details
   * @param sharedState shared state which will be used for logging
   */
  static void logAssertionInfo(LoginResult loginResult, Map<String, Object> sharedState) {
    // On a resumed login the existing details are kept and placed after a resume notice, not
    // replaced.
    if (loginResult.hasLoginResultInSession()) {
      String loginDetails = (String)sharedState.get("com.sap.security.saml2.sp.SAML2LoginModule_LoginModuleDetails");
      String message =
          "Resuming SAML2 authentication based on already validated SAML2 token in " + "previous authentication attempt.";
      if (loginDetails != null) {
        message = message + "\n\n" + loginDetails;
      }
      sharedState.put("com.sap.security.saml2.sp.SAML2LoginModule_LoginModuleDetails", message);
    } else {
      AuditData auditData = loginResult.getAuditData();
      // When no assertion is present the shared state is left untouched.
      if (auditData.getAssertion() != null) {
        final String CONSUMED = "Consumed ";
        String assertionAudit = CommonSAML2Utils.toAuditString(auditData);
        String loginDetails = (String)sharedState.get("com.sap.security.saml2.sp.SAML2LoginModule_LoginModuleDetails");
        String message = null;
        if (loginDetails != null) {
          // The new audit text goes first and earlier details are appended after a blank line.
          message = CONSUMED + assertionAudit + "\n\n" + loginDetails;
        } else {
          message = CONSUMED + assertionAudit;
        }
        sharedState.put("com.sap.security.saml2.sp.SAML2LoginModule_LoginModuleDetails", message);
      }
    }
  }

  static void logUserInfo(String uniqueId, Map<String, Object> sharedState) {
    String detailsMessage = generateUserInfoMessage(uniqueId);
    // Overwrites any earlier details stored under the same key, unlike logAssertionInfo, which
    // appends.
    sharedState.put("com.sap.security.saml2.sp.SAML2LoginModule_LoginModuleDetails", detailsMessage);
  }

  private static String generateUserInfoMessage(String uniqueId) {
    try {
      IUser user = UMFactory.getUserFactory().getUser(uniqueId);
      if (user == null) {
        throw new Exception("User not found in the UME: " + uniqueId);
      }
      return AuthenticationLogUtil.generateUserInfoMessage(user);
    } catch (Exception e) {
      LOCATION.traceThrowableT(Severity.ERROR, "Error getting user information.", e);
    }
    // A missing user or a lookup failure yields an empty details string, not an exception.
    return "";
  }

  static void redirectToIdPDiscoveryService(CallbackHandler callbackHandler, SAML2LocalSP localSP) throws Exception {

    String url = localSP.getExternalIdPDiscoveryReadServiceUrl();
    if (url == null || url.length() == 0) {
      throw new Exception("External IdP Discovery Read Service Url cannot be read from configuration.");
    }

    // Add current Service Provider URL as a parameter.
    String spUrl = getRequestUrl(callbackHandler);
    // The full current request URL is passed on so the discovery service can return to this
    // service provider.
    url = CommonSAML2Utils.addQueryStringParameter("saml2spurl", spUrl, url);

    if (LOCATION.beDebug()) {
      LOCATION.debugT("Service Provider redirects to IdP Discovery Service using URL: {0}", new Object[] {url});
    }

    redirect(callbackHandler, url);
  }
  
  /**
   * Returns the application (original) URL.
   * @param callbackHandler callback handler used by the login module
   * @param isProxying indicates whether the current request is proxying or not.
   * @return the application (original) URL
   */
  static String getApplicationURL(CallbackHandler callbackHandler, boolean isProxying) {
    String applicationUrl = getRelativeUrl(callbackHandler);
    
    // For a POST the SAML parameters stay in the URL and only the saml2post marker is added.
    // Otherwise the tokens are stripped unless the request is proxying.
    if (isRequestPost(callbackHandler)) {
      applicationUrl = addSAML2PostParameter(applicationUrl);
    } else if (!isProxying) {
      // Do not store SAML2 token parameters if this is not a proxying 
      // request.
      applicationUrl = removeSAML2TokensFromURL(applicationUrl);
    }
    return applicationUrl;
  }
  
  /**
   * Removes SAML tokens (e.g. SAMLart, RelayState) from the URL.
   * @param url URL from which to remove the SAML tokens.
   * @return the URL passed but without the SAML tokens.
   */
  static String removeSAML2TokensFromURL(String url) {
    // Only SAMLart and RelayState are removed; a SAMLResponse in the query string is kept.
    url = CommonSAML2Utils.removeQueryStringParameter(url, "SAMLart");
    url = CommonSAML2Utils.removeQueryStringParameter(url, "RelayState");
    return url;
  }

  /**
   * Sets a session attribute in order to force automatic federation when
   * the identity provider is configured to send mapping attribute. 
   * @param idpConfig given identity provider
   * @param identityFederationConfig identity federation parameters for the
   *        given identity provider
   * @param loginResult user's login result
   * @throws LoginException
   */
  static void setAutomaticAccountFederationAttributes(SAML2TrustedIdP idpConfig,
                                                      SAML2IdentityFederationTrustedIdP identityFederationConfig,
                                                      LoginResult loginResult)
      throws LoginException {
    String subjectNameId = loginResult.getPrincipalNameId();
    String attributeName = identityFederationConfig.getUMEAttributeName();

    String attributeNamespace = identityFederationConfig.getUMEAttributeNamespace();
    if (attributeNamespace == null || attributeNamespace.length() == 0) {
      // Used when no namespace is configured; an empty string counts as not configured.
      attributeNamespace = "com.sap.security.core.usermanagement";
      if (LOCATION.beDebug()) {
        LOCATION.debugT("UME attribute namespace for persistent nameid-format is not " +
            "configured. The default namespace will be used: [{0}]", new Object[] { attributeNamespace });
      }
    } else {
      if (LOCATION.beDebug()) {
        LOCATION.debugT("Configured UME attribute namespace is: [{0}]", new Object[] { 
            attributeNamespace });
      }
    }

    if (attributeName == null || attributeName.length() == 0) {
      SimpleLogger.log(
        Severity.ERROR,
        UserMappingService.CATEGORY,
        LOCATION,
        "ASJ.saml20_sp.000076",
        "Service Provider could not map the Subject Name ID [{0}] received from Identity "
          + "Provider [{1}] to a local user account because it does not have UME attribute "
          + "configured for Name ID Format [{2}].",
        new Object[] {
          subjectNameId, idpConfig.getName(), identityFederationConfig.getNameIdFormat() });

      // This call is expected to throw, so the properties below are built only when an attribute
      // name is configured.
      loginResult.throwNameIDMappingFailedException(
        "UME attribute is not configured for NameID Format persistent."
      );
    } else {
      if (LOCATION.beDebug()) {
        LOCATION.debugT("Configured UME attribute name is: [{0}]", new Object[] { attributeName });
      }
    }

    Map<String, String> properties = new HashMap<String, String>(4);

    properties.put("idp", idpConfig.getName());
    properties.put("attributeNamespace", attributeNamespace);
    properties.put("attributeName", attributeName);
    properties.put("attributeValue", subjectNameId);
    
    try {
      // Set a special client context attribute indicating that automatic 
      // federation is required to take place during authentication.
      SessionManager.getInstance().setAttribute(
        "sap.com/federation_attributes", properties
      );
      
      if (LOCATION.beDebug()) {
        LOCATION.debugT(
          "Client context attribute [{0}] set for automatic account federation: {1}",
          new Object[] { "sap.com/federation_attributes", properties });
      }
    } catch (Exception ex) {
      LOCATION.traceThrowableT(
        Severity.ERROR,
        "Error setting client context federation attributes.",
        ex
      );
    }
  }

  /**
   * Gets SAML2IdentityFederationTrustedIdP object based on the passed login result data.
   * 
   * @param loginResult
   *          login result
   * @param configManager
   *          SAML2 configuration manager
   * @return SAML2IdentityFederationTrustedIdP object if part of the current trusted IdP configuration, null otherwise.
   * @throws NameIdMappingFailedException
   */
  static SAML2IdentityFederationTrustedIdP getSAML2IdentityFederationTrustedIdP(
    LoginResult loginResult,
    ConfigurationManager configManager
  ) throws NameIdMappingFailedException {
    String subjectNameIDFormat = loginResult.getPrincipalNameIdFormat();
    if (subjectNameIDFormat == null || subjectNameIDFormat.length() < 1) {
      // A missing or empty format is treated as unspecified, so the lookup always runs with a
      // non-empty key.
      subjectNameIDFormat = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
    }

    SAML2IdentityFederationTrustedIdP trustedIdp = configManager.getTrustedIdP().getIdentityFederation(
      subjectNameIDFormat
    );

    if (trustedIdp == null || !trustedIdp.isSupported()) {

      SimpleLogger.log(
        Severity.WARNING,
        UserMappingService.CATEGORY,
        LOCATION,
        "ASJ.saml20_sp.000111",
        "Service Provider does not support Name ID Format [{0}] for trusted Identity Provider [{1}]. ",
        new Object[] { subjectNameIDFormat, configManager.getTrustedIdP().getName() });
      // Both a missing entry and an unsupported one end here; the call is expected to throw, so a
      // non-null, supported object is returned.
      loginResult.throwNameIDMappingFailedException(
        "Service Provider does not support Name ID Format [" + subjectNameIDFormat
          + "] for trusted Identity Provider [" + configManager.getTrustedIdP().getName() + "].");
    }

    return trustedIdp;
  }
}
