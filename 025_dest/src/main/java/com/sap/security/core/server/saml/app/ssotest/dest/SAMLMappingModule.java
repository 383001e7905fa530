package com.sap.security.core.server.saml.app.ssotest.dest;

import com.sap.engine.interfaces.security.auth.AbstractLoginModule;
import com.sap.security.core.server.saml.jaas.SAMLAuthenticationData;
import com.sap.security.core.server.saml.jaas.SAMLAuthenticationDataCarrier;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * Maps the SAML name identifier to a target user from the "Mapping" option. Later modules then
 * authenticate that target user via the shared login name.
 */
public class SAMLMappingModule extends AbstractLoginModule {

  static private final Location LOCATION = Location.getLocation(SAMLMappingModule.class);
  static private final Category CATEGORY = Category.SYS_SECURITY;

  private Subject _subject;
  private CallbackHandler _callbackHander;
  private Map _sharedState;
  private Map _options;
  private final static String OPTION_MAPPING = "Mapping";

  private SAMLMappingModulePrincipal _newPrincipal = null;

  /**
   * Stores the subject, callback handler, shared state and options for later use.
   * @param subject the current subject to be authenticated
   * @param callbackHandler the handler used for callbacks during the authentication
   * @param sharedState the state shared between all the login modules in the stack
   * @param options the configuration options of the login module
   */
  public void initialize(Subject subject, CallbackHandler callbackHandler,
                         Map sharedState,
                         Map options) {

    _subject = subject;
    _callbackHander = callbackHandler;
    _sharedState = sharedState;
    _options = options;
  }

  /**
   * Maps the user name received from the SAMLLoginModule to a target user name
   * according to the "Mapping" option and puts it into the shared state.
   * @return boolean true if a mapped principal was created, false if no SAML
   * authentication data is present in the shared state.
   * @throws LoginException if the option is missing or invalid, or the user name is not mapped.
   */
  public boolean login() throws LoginException {

    final String METHOD = "login()";

    boolean result = false;

    try {
      LOCATION.entering(METHOD);

      // Reset result principal
      _newPrincipal = null;

      // Read the mapping information and check for errors
      String mappingString = (String) _options.get(OPTION_MAPPING);
      if ((mappingString == null)
          || (mappingString.trim().equals(""))) {
        throw new Exception("The SAMLMappingModule did not find the required option \""+OPTION_MAPPING+"\"");
      }

      HashMap userMapping = new HashMap(); // key: SAML user, val: target user

      try {
        // Example: "ext1 : int1, ext2 : int2" gives {ext1=int1, ext2=int2}. Empty entries such as
        // ",," are skipped. An entry without a colon makes nextToken throw, which is reported as a
        // bad mapping. In "a:b:c" only a and b are used, and a repeated source name keeps its last
        // target.
        StringTokenizer tokenizer = new StringTokenizer(mappingString, ",", false);
        while (tokenizer.hasMoreTokens()) {
          String singleMapping = tokenizer.nextToken().trim();
          StringTokenizer mapTokens = new StringTokenizer(singleMapping, ":", false);
          String from = null;
          String to = null;
          from = mapTokens.nextToken().trim();
          to = mapTokens.nextToken().trim();
          // nextToken never returns null; this rejects blank sides such as " : x".
          if ((from == null)
              || (from.equals(""))
              || (to == null)
              || (to.equals(""))) {
            throw new Exception();  // whatever exception - will be catched and distributed below
          }
          userMapping.put(from, to);
        }
      }
      catch (Exception e) {
        // Every parse failure, including the exception thrown just above, is reported with the
        // whole option text and an example of the expected format.
        throw new Exception("The SAMLMappingModule found in option \""+OPTION_MAPPING+"\" a non-interpretable mapping information \""
                            + mappingString + "\". Specify mappings like this: \"ext1 : int1, ext2 : int2\".");
      }

      // Get the SAML authentication data from the shared state and check for errors
      SAMLAuthenticationData authData;
      try {
        // A value of another type throws ClassCastException, which is reported as an
        // uninterpretable shared-state item.
        authData = (SAMLAuthenticationData) _sharedState.get("SAMLAuthenticationData");
      }
      catch (Exception e) {
        throw new Exception("The SAMLMappingModule could not interpret a data item in "
                            + "the shared state: \"" + e.getLocalizedMessage() + "\".");
      }

      // Get the user name from the SAML authentication data and check for errors
      if (authData != null) {
        String nameIdentifier = authData.getNameIdentifier();
        // Lookup is an exact, case-sensitive match on the trimmed keys. A null identifier is never
        // a key, so it throws here.
        if (!userMapping.containsKey(nameIdentifier)) {
          throw new Exception("The SAMLMappingModule received user name \""
                              + nameIdentifier
                              + "\" from the SAMLLoginModule, but this user name"
                              + " is not present in the mapping data.");
        }
        String newUserName = (String) userMapping.get(nameIdentifier);

        // Build principal containing the new user name
        _newPrincipal = new SAMLMappingModulePrincipal(newUserName, authData);

        // Make necessary settings in shared state to guide authentication to
        // continue with the target user
        _sharedState.put("javax.security.auth.login.name", newUserName);

        result = true;
      }
      else {
        result = false;
      }

      return result;
    }
    catch (Exception e) {
      LoginException exceptionToBeThrown;
      // LoginExceptions pass through unchanged. Other exceptions are logged and converted.
      if (e instanceof LoginException) {
        exceptionToBeThrown = (LoginException) e;
      }
      else {
        CATEGORY.errorT(LOCATION, METHOD, "An error occurred in the SAMLMappingModule:\n{0}\n",
                        new Object[] { e.getMessage() });
        try {
          exceptionToBeThrown = new LoginException(e.getMessage());
          // Whatever LoginException throwUserLoginException raises replaces the generic one. If it
          // returns normally, the generic one built just above is thrown.
          throwUserLoginException(e);
        }
        catch (LoginException f) {
          // forward the exception thrown by throwUserLoginException
          exceptionToBeThrown = f;
        }
      }
      LOCATION.throwing(METHOD, exceptionToBeThrown);
      throw exceptionToBeThrown;
    }
    finally {
      // The logged result stays false on every exception path.
      LOCATION.exiting(new Boolean(result));
    }
  }

  /**
   * Adds the principal created in login() to the subject.
   * @return boolean true if a principal was added, otherwise false.
   * @throws LoginException if adding the principal fails.
   */
  public boolean commit() throws LoginException {

    final String METHOD = "commit()";

    boolean result = false;

    try {
      LOCATION.entering(METHOD);

      // This is null when login returned false or failed, or after abort.
      if (_newPrincipal != null) {
        _subject.getPrincipals().add(_newPrincipal);

        result = true;
      }
      else {
        result = false;
      }

      return result;
    }
    catch (Exception e) {
      LOCATION.throwing(METHOD, e);

      // Remove the user name that login() put into the shared state
      _sharedState.remove("javax.security.auth.login.name");

      throw new LoginException(e.getMessage());
    }
    finally {
      LOCATION.exiting(new Boolean(result));
    }
  }

  /**
   * Discards the principal created in login().
   * @return boolean always true.
   * @throws LoginException Not thrown
   */
  public boolean abort() throws LoginException {

    // The login name put into the shared state by login() is not removed here.
    _newPrincipal = null;

    return true;
  }

  /**
   * Removes the principal from the subject.
   * @return boolean true if a principal was removed, otherwise false.
   * @throws LoginException Not thrown
   */
  public boolean logout() throws LoginException {

    if (_newPrincipal != null) {
      // Removes the exact object added in commit(); the principal class does not override equals.
      _subject.getPrincipals().remove(_newPrincipal);

      _newPrincipal = null;

      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Keeps the SAML data with the mapped name, so DestinationSiteServlet can still show it for the
   * target user.
   */
  private static class SAMLMappingModulePrincipal implements Principal, SAMLAuthenticationDataCarrier {

    public SAMLMappingModulePrincipal(final String name, final SAMLAuthenticationData authData) {
      super();

      _name = name;
      _authData = authData;
    }

    public String getName() {
      return _name;
    }

    public SAMLAuthenticationData getSAMLAuthenticationData() {
      return _authData;
    }

    private String _name;
    private SAMLAuthenticationData _authData;
  }
}
