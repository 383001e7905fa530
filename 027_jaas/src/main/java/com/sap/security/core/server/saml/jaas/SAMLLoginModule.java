package com.sap.security.core.server.saml.jaas;

import com.sap.engine.interfaces.security.auth.AbstractLoginModule;
import com.sap.engine.lib.logging.LoggingHelper;
import com.sap.engine.lib.security.Principal;
import com.sap.engine.lib.security.http.HttpGetterCallback;
import com.sap.engine.lib.security.http.HttpSetterCallback;
import com.sap.security.api.saml.toolkit.assertion.Assertion;
import com.sap.security.api.saml.toolkit.assertion.AudienceRestrictionCondition;
import com.sap.security.api.saml.toolkit.assertion.AuthenticationStatement;
import com.sap.security.api.saml.toolkit.assertion.Condition;
import com.sap.security.api.saml.toolkit.assertion.Conditions;
import com.sap.security.api.saml.toolkit.assertion.DoNotCacheCondition;
import com.sap.security.api.saml.toolkit.assertion.NameIdentifier;
import com.sap.security.api.saml.toolkit.assertion.SubjectStatement;
import com.sap.security.core.server.saml.jaas.exception.SAMLLoginModuleException;
import com.sap.security.core.server.saml.jaas.exception.SAMLLoginModuleMessage;
import com.sap.security.core.server.util0.IDException;
import com.sap.security.core.server.util0.LogUtil;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * A JAAS login module to authenticate using a SAML artifact.
 * It can either be used standalone, in which case it
 * resolves the artifact returned to the request parameter for which
 * the login module has been configured,
 * or in addition to other login modules to perform the
 * artifact resolution only, returning the resulting assertion data in the
 * login module shared state. The other login module(s)
 * can then take over the authentication and use some of the information in the
 * assertion (typically, the principal name).
 * 
 *
 * The SAMLLoginModule is configured as an OPTIONAL LoginModule; the SAML request 
 * parameter controls the identity assertion process. If the request
 * parameter is present, the login module tries to resolve the artifact.
 * If the request parameter is not present, the LoginModule does nothing.
 * <p>
 * Doing the processing as OPTIONAL also allows that the SAML assertion based
 * login be performed logically first. If it succeeds, all done. If it does
 * not succeed, further LoginModules will be processed. This makes it easy to
 * support multiple types of authentication,
 * e.g. using a login page when it is impossible to perform a SAML authentication.
 * <p>
 * The SAMLLoginModule can work be called alone, performing the artifact resolution,
 * the evaluation of the assertion data and the principal creation. It can also
 * be used merely for calling the artifact resolver. In this case,
 * the login module returns the information obtained from the artifact resolver to
 * a shared variable for use by the other login module.
 * <p>
 * The SAMLLoginModule has the following options:
 * <li>
 * <DL>
 * <p><DT>"Mode" <to be specified>
 * <p><DD> The mode in which the SAMLLoginModule works. Currently, there are two modes:
 *         <ul>
 *         <li>"Standalone". In this mode, the SAMLLoginModule processes artifact(s) and
 *             checks the assertions contained in the artifact(s) received from the
 *             artifact resolver. If the checks pass, the SAMLLoginModule creates a
 *             principal  and returns it.
 *         <li>"AuthenticationStatement". In this mode, the SAMLLoginModule performs
 *             the resolution of artifacts, checks that there is exatly one assertion
 *             returned and writes the authentication data of that assertion to the shared variable 
 *             "SAMLAuthenticationData', to be picked up by the next login module.
 *         </ul>
 * 
 * <p><DT>"AcceptedAuthenticationMethods"
 * <p><DD> A list of SAML authentication method URLs, delimited by commas, or "*" for any 
 *         authentication method or empty (or missing altogether)
 *         for "no successfuul authentication". Each authentication method URI contained in the AuthenticationStatement
 *         contained in the assertion(s) returned by the SAML resolver must match one
 *         of the strings in this parameter.
 * <p>
 * </DL>
*/
public class SAMLLoginModule extends AbstractLoginModule {
	/**
	 * shorthand. Initialized once and for all.
	 */
	private final static Location        LOCATION = Location.getLocation(SAMLLoginModule.class);
	/**
	 * shorthand. Initialized once and for all.
	 */
	private final static Category        CATEGORY = Category.getCategory(LoggingHelper.SYS_SECURITY, "SAML/JAAS");

	/**
	 * A constant to configure the LoginModule "Mode" option.
	 */
	public static final String OPTION_MODE = "Mode";

	/**
	 * Possible value for LoginModule "Mode" option. Puts the LoginModule in "AuthenticationStatement"
	 * mode, i.e. the model allowing the information obtained from the SAML artifact resolver to be
	 * passed on to another LoginModule invoked after the SAMLLoginModule
	 * in the LoginModule chain.
	 */
	public static final String OPTION_MODE_AUTHENTICATION_STATEMENT = "AuthenticationStatement";

	/**
	 * Possible value for LoginModule "Mode" option. Puts the LoginModule in 
	 * "Standalone" mode, i.e. in the mode where the full resolution of a SAML artifact,
	 * the corresponding artifact validation and principal assignment is done by the
	 * SAMLLoginModule itself.
	 */
	public static final String OPTION_MODE_STANDALONE = "Standalone";

	/**
	 * A constant to configure the LoginModule "AcceptedAuthenticationMethods" option.
	 */
	public static final String OPTION_AUTHENTICATION_METHODS = "AcceptedAuthenticationMethods";

	/**
	 * The key under which the authentication data contained in the AuthenticationStatements of
	 * of the returned assertion are put into the shared state.
	 */
	public static final String KEY_AUTH_DATA = "SAMLAuthenticationData";

	/**
	 * The session attribute name under which the SAML artifact resolution data is stored.
	 */
	private static final String SESSION_ATTRIBUTE_NAME = "SAMLLoginModuleDataBuffer";

	/**
	 * The session attribute name under which the artifacts belonging to the buffered resolution data are stored.
	 */
	private static final String SESSION_ARTIFACTS_ATTRIBUTE_NAME = "SAMLLoginModuleArtifactBuffer";

	private Subject _subject;
	private CallbackHandler _callbackHandler;
	private Map  _sharedState;
	private Map  _options;

	private Principal _preparedPrincipal = null;
	private boolean _doCommit = false;

	/**
	 * Initialize this login module.
	 * <p>
	 * The initialize method is called by the JAAS framework immediately after the
	 * login module is instantiated and prior to login or commit.
	 * <p>
	 * In case of SAMLLoginModule, this method simply saves the passed parameters
	 * in its member variables, as they will be needed later.
	 * <p>
	 *
	 * @param subject the Subject object to be authenticated.
	 * <p>
	 * @param callbackHandler the CallbackHandler object.
	 * <p>
	 * @param sharedState a map shared between all LoginModules. It can be used
	 * by the LoginModules to store information for subsequent LoginModules.
	 * SAMLLoginModule uses this parameter to pass information to subsequent login
	 * modules.
	 * <p>
	 * @param options a map that hold all the options for the login module 
	 * that were specified in the login configuration file.
	 * <p>
	 * @see javax.security.auth.spi.LoginModule#initialize(Subject, CallbackHandler, Map, Map)
	 */
	public void initialize(
		Subject subject,
		CallbackHandler callbackHandler,
		Map sharedState,
		Map options) 
	{
		super.initialize(subject, callbackHandler, sharedState, options);
		_subject = subject;
		_callbackHandler = callbackHandler;
		_sharedState = sharedState;
		_options = options;
	}

	/**
	 * Authenticate a user having a SAML artifact in the SAML remote authentication
	 * request parameter. The artifact is resolved by this
	 * server on behalf of the user, thus authenticating the user on the resolving URL (artifact
	 * receiver).
	 * <p>
	 * In case of success, this method returns <code>true</code>. In case of failure, it 
	 * throws a LoginException. If there are no actions for this login module to perform
	 * (e.g. no artifact request parameter found, or only the authentication data is stored
	 * in "AuthenticationStatement" mode) this method returns <code>false</code>.
	 * <p>
	 * <p>
	 * @throws javax.security.auth.login.LoginException if there is an authentication error
	 * @return true if the authentication succeeded, or false if this LoginModule
	 * should be ignored.
	 *
	 * @see javax.security.auth.spi.LoginModule#login()
	 */
	public boolean login() throws LoginException {
		LOCATION.entering("login()");
		// Clearing the flag first means a failed or repeated login() never leaves commit() or
		// logout() acting on an earlier result.
		_doCommit = false;
		try {
			String mode = (String) _options.get(OPTION_MODE);
			LOCATION.debugT("login()", "Option \"{0}\" has value \"{1}\"", new Object[] {OPTION_MODE, mode});
			// Only the two exact, case-sensitive values are accepted. A missing or other value
			// fails the login with an exception rather than letting the module be ignored.
			if (OPTION_MODE_AUTHENTICATION_STATEMENT.equals(mode) ||
			    OPTION_MODE_STANDALONE.equals(mode)) {
			    // nop: Mode is legal, use it directly
			}
			else {
				if (mode == null) {
					mode = "<not specified>";
				}
				throw new SAMLLoginModuleException(SAMLLoginModuleMessage.ID0000_WRONG_MODE.create(OPTION_MODE, mode, OPTION_MODE_STANDALONE + "," + OPTION_MODE_AUTHENTICATION_STATEMENT), null);
			}
			Context service_locator = new InitialContext(); 
			Object samlService = service_locator.lookup("tc~sec~saml~service");
			// Without the service this module is simply ignored (it returns false), so other login
			// modules can still authenticate.
			if (samlService == null) {
				SAMLLoginModuleMessage.ID0001_SAMLLOGINMODULE_NO_SERVICE.create().log(
					Severity.WARNING,
					CATEGORY,
					LOCATION,
					"login()"
				); 
				return false;
			}
			String artifactParameterName;
			try {
				// Null parameter types select the no-argument method.
				artifactParameterName = (String) samlService.getClass().getMethod("getArtifactParameterName", null).invoke(samlService, null);
			}
			catch(InvocationTargetException x) {
				// Unwrap the reflective wrapper so the catch block below logs and converts the
				// resolver's own exception.
				throw x.getTargetException();
			}
			// All four values are fetched in a single handle() call. The indices 0 to 3 are relied
			// on throughout the rest of login().
			Callback[] tb = new Callback[] {
				new HttpGetterCallback(),
				new HttpGetterCallback(),
				new HttpGetterCallback(),
				new HttpGetterCallback()
			};
			// request parameter carrying the artifact(s)
			((HttpGetterCallback) tb[0]).setType((byte) 3);
			((HttpGetterCallback) tb[0]).setName(artifactParameterName);
			// whether the request came over a secure connection
			((HttpGetterCallback) tb[1]).setType((byte) 7);
			// resolver result buffered in the session by a previous call
			((HttpGetterCallback) tb[2]).setType((byte) 10);
			((HttpGetterCallback) tb[2]).setName(SESSION_ATTRIBUTE_NAME);
			// artifacts belonging to the buffered resolver result
			((HttpGetterCallback) tb[3]).setType((byte) 10);
			((HttpGetterCallback) tb[3]).setName(SESSION_ARTIFACTS_ATTRIBUTE_NAME);
			_callbackHandler.handle(tb);
			if (LOCATION.beDebug()) {
				LOCATION.debugT("login()", 
					"Return values of HttpGetterCallback(): REQUEST_PARAMETER({0}) = \"{1}\", IS_SECURE = \"{2}\", SESSION_ATTRIBUTE({3}) = \"{4}\"", 
					new Object[] {
						artifactParameterName,
						((HttpGetterCallback) tb[0]).getValue(),
						((HttpGetterCallback) tb[1]).getValue(),
						SESSION_ATTRIBUTE_NAME,
						((HttpGetterCallback) tb[2]).getValue()
					}
				);
			}
			String[] artifacts = (String[]) ((HttpGetterCallback) tb[0]).getValue();
			// An absent or empty artifact parameter means there is nothing to do. The module
			// returns false without touching the shared state.
			if (artifacts == null || artifacts.length == 0) {
				LOCATION.debugT("login()", "No artifacts found. Exiting with \"false\".", new Object[] {artifactParameterName});
				return false;
			}
			boolean secure = ((Boolean) ((HttpGetterCallback) tb[1]).getValue()).booleanValue();
			Object resolverResult = ((HttpGetterCallback) tb[2]).getValue();
			// A buffered resolver result is reused only if the artifacts stored with it equal this
			// request's artifacts, element by element and in order. If they differ, or if none
			// were stored, the artifacts are resolved again.
			if (resolverResult != null && !Arrays.equals(artifacts, (Object[]) ((HttpGetterCallback) tb[3]).getValue())) {
				resolverResult = null;
			}
			if (resolverResult == null) {
				try {
					resolverResult = samlService.getClass().getMethod("resolveArtifacts", new Class[] {String[].class, boolean.class}).invoke(samlService, new Object[] {artifacts, new Boolean(secure)});
				}
				catch(InvocationTargetException x) {
					// Unwrap the reflective wrapper so the catch block below logs and converts the
					// resolver's own exception.
					throw x.getTargetException();
				}
				// If any assertion carries a DoNotCacheCondition, the result is not buffered and
				// every later request resolves its artifacts again.
				if (isCacheable(resolverResult)) {
					HttpSetterCallback scb = new HttpSetterCallback();
					// Uses the same type and attribute names as the getters tb[2] and tb[3], so a
					// later login() in the same session reads both values back.
					scb.setType((byte) 10);
					scb.setName(SESSION_ATTRIBUTE_NAME);
					scb.setValue(resolverResult);
					HttpSetterCallback acb = new HttpSetterCallback();
					acb.setType((byte) 10);
					acb.setName(SESSION_ARTIFACTS_ATTRIBUTE_NAME);
					acb.setValue(artifacts);
					_callbackHandler.handle(new Callback[] {scb, acb});
					LOCATION.debugT("login()", "Resolved artifacts and storing them as session attribute \"{0}\"", new Object[] {SESSION_ATTRIBUTE_NAME});
				}
			}
			else {
				LOCATION.debugT("login()", "Found resolver result in session attribute \"{0}\"from previous call", new Object[] {SESSION_ATTRIBUTE_NAME});
			}
			// The resolver result is read through its public fields "assertions" and "partnerKey",
			// so a buffered object must still expose both.
			Assertion[] assertions = (Assertion[]) resolverResult.getClass().getField("assertions").get(resolverResult);
			String partnerKey = (String) resolverResult.getClass().getField("partnerKey").get(resolverResult);
			// Exactly one assertion is required, so both zero and several assertions fail the
			// login.
			if (assertions.length != 1) {
				throw new SAMLLoginModuleException(SAMLLoginModuleMessage.ID0002_TOO_MANY_ASSERTIONS.create(new Integer(assertions.length), mode), null);
			}
			Assertion assertion = assertions[0];
			Conditions conditions = assertion.getConditions();
			// Only DoNotCache and AudienceRestriction conditions are tolerated. Any other
			// condition type rejects the whole assertion.
			for (Iterator i = conditions.getConditionIterator(); i.hasNext();) {
				Condition c = (Condition) i.next();
				if (! (c instanceof DoNotCacheCondition || c instanceof AudienceRestrictionCondition)) {
					throw new SAMLLoginModuleException(SAMLLoginModuleMessage.ID0003_CONDITION_ELEMENT.create(c.getClass().getName(), mode), null);
				}
			}
			Iterator authenticationStatementIterator = assertion.getAuthenticationStatementIterator();
			AuthenticationStatement as = null;
			// A second authentication statement fails the login, so at most one is kept.
			while (authenticationStatementIterator.hasNext()) {
				if (as != null) {
					throw new SAMLLoginModuleException(SAMLLoginModuleMessage.ID0004_ASSERTION_NUMBER_AUTH.create(mode), null);
				}
				as = (AuthenticationStatement) authenticationStatementIterator.next();
			}
			NameIdentifier ni = ((SubjectStatement) as).getSubject().getNameIdentifier();
			if (ni == null) {
				throw new SAMLLoginModuleException(SAMLLoginModuleMessage.ID0005_NO_NAMEIDENTIFIER.create(mode), null);
			}
			String authenticationMethodUri = as.getAuthenticationMethod().toString();
			SAMLAuthenticationData authData = new SAMLAuthenticationData(
				as.getAuthenticationInstant(),
				authenticationMethodUri,
				assertion.getIssuer(),
				ni.getValue(),
				ni.getFormat() == null ? null : ni.getFormat().toString(),
				ni.getNameQualifier(),
				partnerKey
			);
			// In this mode the module only hands its data on. Returning false with _doCommit
			// cleared means commit() adds no principal, and the next module picks up KEY_AUTH_DATA
			// from the shared state.
			if (OPTION_MODE_AUTHENTICATION_STATEMENT.equals(mode)) {
			// =======================================================================================================
			// Mode = AuthenticationStatement. Store received information in shared state and exit
			// =======================================================================================================
				LOCATION.debugT(
					"login()",
					"Mode set to \"{0}\": Storing authData package \"{1}\" in shared state and exiting",
					new Object[] {mode, authData}
				);
				_sharedState.put(KEY_AUTH_DATA, authData);
				_doCommit = false;
				return false;
			}
			// ========================================================================================================
			// Mode = Standalone. We have all information required to assign a principal
			// ========================================================================================================
			String acceptedAuthenticationMethods = (String) _options.get(OPTION_AUTHENTICATION_METHODS);
			LOCATION.debugT("login()", "Option \"{0}\" has value \"{1}\"", new Object[] {OPTION_AUTHENTICATION_METHODS, acceptedAuthenticationMethods});
			// In Standalone mode a missing or blank option rejects every login.
			if (acceptedAuthenticationMethods == null || "".equals(acceptedAuthenticationMethods.trim())) {
				throw new SAMLLoginModuleException(SAMLLoginModuleMessage.ID0006_NO_AUTH_METHODS.create(OPTION_AUTHENTICATION_METHODS, mode), null);
			}
			// "*" must match exactly; " * " is treated as a literal method name. Otherwise each
			// comma-separated entry is trimmed and compared case-sensitively with the untrimmed
			// method URI. For example, "urn:a, urn:b" accepts exactly "urn:a" and "urn:b".
			if (! "*".equals(acceptedAuthenticationMethods)) {
				StringTokenizer st = new StringTokenizer(acceptedAuthenticationMethods, ",", false);
				boolean ok = false;
				while (st.hasMoreTokens()) {
					String accepted = st.nextToken();
					if (authenticationMethodUri.equals(accepted.trim())) {
						ok = true;
						break;
					}
				}
				if (!ok) {
					throw new SAMLLoginModuleException(SAMLLoginModuleMessage.ID0007_AUTH_METHOD_NOT_ACCEPTED.create(authenticationMethodUri, OPTION_AUTHENTICATION_METHODS, acceptedAuthenticationMethods), null);
				}
			}
			// At this point, we are authenticated. Let's create the principal.
			_preparedPrincipal = new SAMLPrincipal(authData.getNameIdentifier(), authData);
			String userName = _preparedPrincipal.getName();
			LOCATION.debugT(
				"login()", 
				"Prepared principal object \"{0}\" with name \"{1}\" for commit phase", 
				new Object[] {_preparedPrincipal, userName}
			);
			 
			LOCATION.debugT(
				"login()", 
				new StringBuffer().append("Performing refreshUserInfo(").append(userName).append(")").toString()
			);
			// If this call throws, the catch block below turns it into a login failure before
			// _doCommit is set.
			refreshUserInfo(userName); 

			// This standard shared-state key lets later modules see the authenticated user name.
			_sharedState.put("javax.security.auth.login.name", userName);
			_doCommit = true;
			return true;

		} // of try {...
		catch(Throwable e) {
			SAMLLoginModuleException wrapper = new SAMLLoginModuleException(e);
			String errorText = ((IDException)wrapper).logIDException(
					Severity.ERROR,
					CATEGORY,
					LOCATION,
					"login()"
				);
			LoginException e0 = null;
			if (e instanceof LoginException) {
				e0 = (LoginException) e;
			} else {
				try {
					throwUserLoginException(wrapper);
				} catch(Exception e1) {
					errorText = new StringBuffer()
						.append(e1.getMessage())
						.append(" (")
						.append(errorText)
						.append(")").toString();
				}
				e0 = new LoginException(errorText);
			}
			LogUtil.exitMethodWithException(LOCATION, "login()", e0);
			throw e0;
		} // of catch(...
		finally {
			LOCATION.exiting();
		}
	}


	/**
	 * This method finishes authentication by adding the candidate Principal
	 * object held in <code>_preparedPrincipal</code> to the Subject.
	 * <p>
	 * <p>
	 * @return true if the authentication succeeded, otherwise false
	 * @throws javax.security.auth.login.LoginException if the commit fails
	 *
	 * @see javax.security.auth.spi.LoginModule#commit()
	 */
	public boolean commit() throws LoginException {
		LOCATION.entering("commit()");
		try {
			// Set only after a successful Standalone login.
			if (_doCommit) {
				_subject.getPrincipals().add(_preparedPrincipal);
				_sharedState.put("javax.security.auth.login.principal", _preparedPrincipal);
				LOCATION.debugT("commit()", "Added principal object {0} to subject", new Object[] {_preparedPrincipal});
				return true;
			} else {
				_preparedPrincipal = null;
				return false;
			}
		} catch(RuntimeException e) {
			// Remove both shared-state keys so later modules do not see a user that was never
			// added to the Subject.
			_sharedState.remove("javax.security.auth.login.name");
			_sharedState.remove("javax.security.auth.login.principal");
			LogUtil.exitMethodWithException(LOCATION, "commit()", e);
			throw e;
		} finally {
			LOCATION.exiting();
		}
	}


	/**
	 * Abort authentication
	 * <p>
	 * This method is called if the overall login failed. Thus, it is called
	 * if commit() or any other LoginModule failed. Its job is to clean up
	 * if this LoginModule performed a successful login() call, but this
	 * method is not called because some other LoginModule failed later on.
	 * Technically, since login() and commit() are the only methods affecting
	 * the Subjects state,  this method does not have to do anything, but we
	 * will do something helpful: It will discard the principal prepared after
	 * a successful login().
	 * <p>
	 * <p>
	 * @return true if a principal had been prepared by login(), false otherwise
	 * @throws javax.security.auth.login.LoginException if the abort fails
	 *
	 * @see javax.security.auth.spi.LoginModule#abort()
	 */
	public boolean abort() throws LoginException {
		// Returns true only if login() had succeeded, so the framework knows this module had state
		// to discard.
		_preparedPrincipal = null;
		if (_doCommit) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Logout the user.
	 * <p>
	 * This method is called by the logout() method of the LoginContext class. It will
	 * remove this login module's principal from the Subject if it was added 
	 * during a login() - commit() sequence.
	 * <p>
	 *
	 * @throws javax.security.auth.login.LoginException if the logout fails
	 * @return true if logout was successful and the principal was removed, false otherwise
	 *
	 * @see javax.security.auth.spi.LoginModule#logout()
	 *
	 */
	public boolean logout() throws LoginException {
		final String METHOD = "logout()";
		// Nothing was added to the Subject, so there is nothing to remove.
		if (!_doCommit) {
			return false;
		}
		// A read-only Subject cannot be changed, so the principal stays and logout fails with a
		// LoginException.
		if (_subject.isReadOnly()) {
			SAMLLoginModuleException e = new SAMLLoginModuleException(SAMLLoginModuleMessage.ID0008_LOGOUT_FAILED.create(_preparedPrincipal.getName()), null);
			throw new LoginException(((IDException)e).logIDException(Severity.WARNING, CATEGORY, LOCATION, METHOD));
		}
		// Removes only the principal instance this module added; other principals of the Subject
		// stay.
		_subject.getPrincipals().remove(_preparedPrincipal);
		return true;
	}

	/**
	 * Returns false if any assertion has a DoNotCacheCondition. An assertion without conditions
	 * does not prevent caching.
	 */
	private static boolean isCacheable(Object resolverResult) throws Exception {
		Assertion[] assertions = (Assertion[]) resolverResult.getClass().getField("assertions").get(resolverResult);
		for (int k = 0; k < assertions.length; k++) {
			Conditions conditions = assertions[k].getConditions();
			if (conditions == null) {
				continue;
			}
			for (Iterator i = conditions.getConditionIterator(); i.hasNext();) {
				if (i.next() instanceof DoNotCacheCondition) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Implements SAMLAuthenticationDataCarrier so that code holding the Subject's principal can
	 * retrieve the SAML authentication data.
	 */
	private static class SAMLPrincipal extends com.sap.engine.lib.security.Principal implements SAMLAuthenticationDataCarrier {
		SAMLAuthenticationData _authData;
		public SAMLPrincipal(String name, SAMLAuthenticationData authData) {
			super(name);
			_authData = authData;
		}

		public SAMLAuthenticationData getSAMLAuthenticationData() {
			return _authData;
		}

		public String toString() {
			return new StringBuffer()
				.append(getClass().getName())
				.append("[")
				.append("Name: ").append(getName())
				.append(", Authentication data: ").append(getSAMLAuthenticationData())
				.append("]").toString();
		}
	}

}
