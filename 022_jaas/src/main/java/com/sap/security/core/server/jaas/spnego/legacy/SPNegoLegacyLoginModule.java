/*
 * Authenticates an HTTP request from the Negotiate token in its Authorization header and maps the
 * Kerberos client principal to a local user. login reads the header through the callback handler,
 * gets acceptor credentials from a JAAS entry, accepts the token with the GSS-API inside that
 * subject, then searches the user; commit adds the user and Kerberos principals to the subject.
 * The succeeded and challenge flags carry login's outcome to commit and abort.
 */
package com.sap.security.core.server.jaas.spnego.legacy;

import com.sap.engine.interfaces.security.auth.AbstractLoginModule;
import com.sap.engine.lib.security.Principal;
import com.sap.engine.lib.security.http.HttpGetterCallback;
import com.sap.engine.lib.security.http.HttpSetterCallback;
import com.sap.security.api.IUser;
import com.sap.security.core.server.jaas.spnego.cfg.SPNEGOConfiguration;
import com.sap.security.core.server.jaas.spnego.cfg.SPNEGOUserMapping;
import com.sap.security.core.server.jaas.spnego.util.SPNEGOUserMappingUtil;
import com.sap.security.core.server.jaas.spnego.util.Utils;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * SPNEGO logon of the older, option based configuration: the token of the
 * <code>Authorization: Negotiate</code> header is accepted by the Java GSS-API with the keys of
 * the service principal named by the option <code>com.sap.spnego.jgss.name</code> (obtained
 * through the JAAS entry <code>com.sun.security.jgss.accept</code>), and the client principal is
 * mapped to a user with the options <code>com.sap.spnego.uid.resolution.*</code>.
 */
public class SPNegoLegacyLoginModule extends AbstractLoginModule {

  private static final Location LOCATION = Location.getLocation(SPNegoLegacyLoginModule.class);

  private static final String OPTION_GSS_NAME = "com.sap.spnego.jgss.name";
  private static final String ACCEPTOR_LOGIN_ENTRY = "com.sun.security.jgss.accept";
  private static final String SPNEGO_OID = "1.3.6.1.5.5.2";
  private static final String NEGOTIATE = "Negotiate";
  private static final String DEFAULT_USER_MAPPING = "[logonid]";

  private Subject subject;
  private CallbackHandler callbackHandler;
  private Map sharedState;
  private Map options;

  /**
   * Set only at the end of a successful login; commit adds principals only when it is true, and
   * abort uses it to take them off again.
   */
  private boolean succeeded = false;
  /**
   * True when the request carried no Negotiate header, which is what makes abort send the
   * challenge.
   */
  private boolean challenge = false;
  private Principal principal;
  private KerberosPrincipal krbPrincipal;

  public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
    this.subject = subject;
    this.callbackHandler = callbackHandler;
    this.sharedState = sharedState;
    this.options = options;
  }

  public boolean login() throws LoginException {
    final String METHOD = "login()";
    String header = null;
    try {
      HttpGetterCallback getter = new HttpGetterCallback();
      getter.setType((byte) 1);
      getter.setName("Authorization");
      callbackHandler.handle(new Callback[] { getter });
      header = (String) getter.getValue();
    } catch (Exception e) {
      LOCATION.traceThrowableT(Severity.ERROR, METHOD, "Could not get authorization header from request.", e);
      throw new LoginException("Could not get authorization header from request. Reason: " + e.getMessage());
    }

    // The scheme must be followed by one blank; a header without a token, or with another scheme
    // such as Basic, is handled like no header and fails so that abort can challenge.
    if (header == null || !header.startsWith(NEGOTIATE + " ")) {
      challenge = true;
      throw new LoginException("Trigger SPNEGO authentication.");
    }

    try {
      final byte[] token = Utils.base64Decode(header.substring(NEGOTIATE.length() + 1));
      Subject acceptor = null;
      // A failed acceptor login is only traced, and the token is then accepted without the
      // acceptor subject.
      try {
        LoginContext lc = new LoginContext(ACCEPTOR_LOGIN_ENTRY);
        lc.login();
        acceptor = lc.getSubject();
      } catch (LoginException e) {
        LOCATION.traceThrowableT(Severity.WARNING, METHOD, "No acceptor credentials from JAAS entry " + ACCEPTOR_LOGIN_ENTRY, e);
      }
      PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
        public Object run() throws Exception {
          return accept(token);
        }
      };
      // The action runs inside the acceptor subject so the GSS-API can take the service
      // principal's keys from its credentials; its result is the client principal name.
      String kpn = (String) (acceptor != null ? Subject.doAs(acceptor, action) : action.run());

      int at = kpn.lastIndexOf('@');
      String cname = at < 0 ? kpn : kpn.substring(0, at);
      String crealm = at < 0 ? "" : kpn.substring(at + 1);
      SPNEGOUserMapping mapping = SPNEGOConfiguration.getOldUserMapping();
      // Without an old user mapping, or with one whose source is empty, the principal is looked up
      // as a logon ID.
      String filter = (mapping == null || mapping.getSource().length() == 0) ? DEFAULT_USER_MAPPING : mapping.buildUserMappingFilter();
      IUser user = SPNEGOUserMappingUtil.searchUser(cname, crealm, filter);
      if (user == null) {
        throw new LoginException("Kerberos principal [" + kpn + "] cannot be mapped to any local user");
      }
      // The logon ID of the user's first account becomes the principal name and is left in the
      // shared state for the modules that follow.
      String logonID = user.getUserAccounts()[0].getLogonUid();
      principal = new Principal(logonID);
      krbPrincipal = new KerberosPrincipal(kpn);
      sharedState.put("javax.security.auth.login.name", logonID);
      succeeded = true;
      return true;
    } catch (LoginException e) {
      throw e;
    } catch (Exception e) {
      LOCATION.traceThrowableT(Severity.ERROR, METHOD, "Could not validate SPNEGO token.", e);
      throw new LoginException("Could not validate SPNEGO token. Reason: " + e.getMessage());
    }
  }

  /**
   * Accepts the token with the service principal's credentials; returns the client principal.
   */
  private String accept(byte[] token) throws Exception {
    GSSManager manager = GSSManager.getInstance();
    Oid spnego = new Oid(SPNEGO_OID);
    String serviceName = (String) options.get(OPTION_GSS_NAME);
    // Without the option the name stays null, and the GSS-API then uses its default acceptor
    // credential.
    GSSName name = serviceName == null ? null : manager.createName(serviceName, GSSName.NT_USER_NAME);
    GSSCredential credential = manager.createCredential(name, GSSCredential.INDEFINITE_LIFETIME, spnego, GSSCredential.ACCEPT_ONLY);
    GSSContext context = manager.createContext(credential);
    try {
      byte[] response = context.acceptSecContext(token, 0, token.length);
      // An output token, if any, goes back to the client in WWW-Authenticate even when the context
      // is already established.
      if (response != null && response.length > 0) {
        setHeader("WWW-Authenticate", NEGOTIATE + " " + Base64.getEncoder().encodeToString(response));
      }
      // Only single round trip exchanges are supported; a context that still needs another token
      // fails the login.
      if (!context.isEstablished()) {
        throw new LoginException("SPNEGO context is not established after one round trip.");
      }
      return context.getSrcName().toString();
    } finally {
      // The context is released whether acceptance succeeds or throws.
      context.dispose();
    }
  }

  public boolean commit() throws LoginException {
    if (!succeeded) {
      return false;
    }
    subject.getPrincipals().add(principal);
    subject.getPrincipals().add(krbPrincipal);
    sharedState.put("javax.security.auth.login.principal", principal);
    return true;
  }

  public boolean abort() throws LoginException {
    if (succeeded) {
      subject.getPrincipals().remove(principal);
      subject.getPrincipals().remove(krbPrincipal);
      succeeded = false;
    } else if (challenge && sharedState.get("javax.security.auth.login.principal") == null) {
      setResponseCode("401");
      setHeader("WWW-Authenticate", NEGOTIATE);
    }
    return true;
  }

  public boolean logout() throws LoginException {
    subject.getPrincipals().remove(principal);
    subject.getPrincipals().remove(krbPrincipal);
    return true;
  }

  private void setResponseCode(String code) {
    HttpSetterCallback setter = new HttpSetterCallback();
    setter.setType((byte) 8);
    setter.setValue(code);
    handle(setter);
  }

  private void setHeader(String name, String value) {
    HttpSetterCallback setter = new HttpSetterCallback();
    setter.setType((byte) 14);
    setter.setName(name);
    setter.setValue(value);
    handle(setter);
  }

  /**
   * Failures to write the response are traced and swallowed, so abort and accept carry on without
   * them.
   */
  private void handle(Callback callback) {
    try {
      callbackHandler.handle(new Callback[] { callback });
    } catch (Exception e) {
      LOCATION.traceThrowableT(Severity.ERROR, "handle()", "Could not write to the HTTP response.", e);
    }
  }
}
