// Stand-in for the application server engine's web container: the login of a web app's protected
// resources through a login stack. While the security service runs, each web app has its policy
// configuration (registered at its start with the roles of its web.xml), whose stack is the one
// named by the web.xml <login-config><realm-name> until its own is set; else the stack is the
// realm name's entry of the JAAS configuration. Its modules get the request through the
// WebCallbackHandler. The first principal the stack commits is the request's user, kept for the
// HTTP session; the committed principals become the client context's login session. A role is
// the user's when the web app's policy configuration grants it to the user or one of his groups;
// without the security service or that policy configuration nobody has it.
// A login session of the same stack made in another web app of the client is taken without a new
// login. A failed login is answered with a Basic challenge unless a login module set its own
// WWW-Authenticate; a successful one sends the client to the URL a login module asked to restore
// the original request with (RestoreOriginalHTTPMethodCallback). When a SAML 2 login
// module asks the user (federation, IdP selection), the logon application's page saml2.jsp answers.
package com.sap.engine.boot;

import com.sap.engine.interfaces.security.SecurityContext;
import com.sap.engine.interfaces.security.SecurityContextObject;
import com.sap.engine.interfaces.security.SecurityRole;
import com.sap.engine.interfaces.security.SecurityRoleContext;
import com.sap.engine.interfaces.security.SecuritySession;
import com.sap.engine.interfaces.security.auth.AbstractWebCallbackHandler;
import com.sap.engine.interfaces.security.auth.WebCallbackHandler;
import com.sap.engine.session.usr.UserContext;

import java.io.IOException;
import java.security.Principal;

import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.security.Authenticator;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.server.handler.ContextHandler;

class StackAuthenticator implements Authenticator {

  private static final String SESSION_KEY = StackAuthenticator.class.getName();

  private final Kernel kernel;

  private String stack;

  /** the web app's policy configuration */
  private final String policy;

  StackAuthenticator(Kernel kernel, String policy) {
    this.kernel = kernel;
    this.policy = policy;
  }

  public void setConfiguration(AuthConfiguration configuration) {
    stack = configuration.getRealmName();
    SecurityContext security = security();
    if (security != null) {
      security.registerPolicyConfiguration(policy, stack);
      if (configuration instanceof ConstraintSecurityHandler) {
        SecurityRoleContext roles = security.getPolicyConfigurationContext(policy).getAuthorizationContext().getSecurityRoleContext();
        for (String role : ((ConstraintSecurityHandler) configuration).getRoles()) {
          roles.addSecurityRole(role);
        }
      }
      stack = stack == null ? null : policy;
    }
  }

  /**
   * The login session's authentication configuration: the template of the web app's policy
   * configuration while it has one, else the stack.
   */
  private String authenticationConfiguration() {
    SecurityContext security = security();
    SecurityContext policyContext = security == null ? null : security.getPolicyConfigurationContext(stack);
    String template = policyContext == null ? null : policyContext.getAuthenticationContext().getTemplate();
    return template == null || template.length() == 0 ? stack : template;
  }

  /**
   * The security service's context, null when it does not run.
   */
  private static SecurityContext security() {
    try {
      return (SecurityContext) new InitialContext().lookup("security");
    } catch (Exception e) {
      return null;
    }
  }

  public String getAuthMethod() {
    return "BASIC";
  }

  public void prepareRequest(ServletRequest request) {
  }

  public Authentication validateRequest(ServletRequest req, ServletResponse res, boolean mandatory) throws ServerAuthException {
    HttpServletRequest request = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) res;
    HttpSession session = request.getSession(false);
    Object known = session == null ? null : session.getAttribute(SESSION_KEY);
    if (known instanceof Authentication) {
      return (Authentication) known;
    }
    if (!mandatory || stack == null) {
      return Authentication.NOT_CHECKED;
    }
    // a login session of this stack made in another web app of the client
    UserContext client = RequestSecurity.client(request);
    if (client != null && client.getPrincipal() != null && authenticationConfiguration().equals(client.getAuthenticationConfiguration())) {
      Authentication authentication = new UserAuthentication(getAuthMethod(), new StackUser(client.getSubject(), client.getPrincipal(), stack));
      request.getSession(true).setAttribute(SESSION_KEY, authentication);
      return authentication;
    }
    String salt = request.getParameter("saml2_salt");
    if (salt != null) {
      // an answer from the logon application's page: it carries the salt of this session
      request.setAttribute("com.sap.engine.security.authentication.salt_check",
          Boolean.valueOf(session != null && salt.equals(session.getAttribute("saml2_salt"))));
    }
    try {
      Subject subject = new Subject();
      LoginContext login = new LoginContext(stack, subject, new WebCallbackHandler(request, response));
      login.login();
      if (subject.getPrincipals().isEmpty()) {
        throw new LoginException("the login stack " + stack + " committed no principal");
      }
      Principal user = subject.getPrincipals().iterator().next();
      UserContext.loggedIn(subject, authenticationConfiguration());
      Authentication authentication = new UserAuthentication(getAuthMethod(), new StackUser(subject, user, stack));
      request.getSession(true).setAttribute(SESSION_KEY, authentication);
      if (request.getAttribute(WebCallbackHandler.RESTORE_URL) != null) {
        // a login module asked to send the client back to the URL it first asked for
        response.sendRedirect(String.valueOf(request.getAttribute(WebCallbackHandler.RESTORE_URL)));
        return Authentication.SEND_CONTINUE;
      }
      return authentication;
    } catch (IOException e) {
      throw new ServerAuthException(e);
    } catch (LoginException e) {
      if (response.isCommitted()) {
        // a login module answered the request itself (a redirect, say)
        return Authentication.SEND_CONTINUE;
      }
      if (request.getAttribute("federationRequired") != null || request.getAttribute("automaticAccountCreation") != null
          || request.getAttribute("sap.com/idp_discovery") != null) {
        // the SAML 2 login module asks the user (federation, IdP selection): the logon
        // application's page, with the salt the answer must carry (kept in this web app's session)
        try {
          String newSalt = java.util.UUID.randomUUID().toString();
          request.getSession(true).setAttribute("saml2_salt", newSalt);
          request.setAttribute("saml2_salt", newSalt);
          request.getServletContext().getContext(AbstractWebCallbackHandler.getLogonApplicationAlias())
              .getRequestDispatcher("/saml2.jsp").forward(request, response);
          return Authentication.SEND_CONTINUE;
        } catch (Exception forward) {
          throw new ServerAuthException(forward);
        }
      }
      try {
        // a login module may have asked for its own scheme (Negotiate, say)
        if (!response.containsHeader("WWW-Authenticate")) {
          response.setHeader("WWW-Authenticate", "Basic realm=\"" + stack + "\"");
        }
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
      } catch (IOException io) {
        throw new ServerAuthException(io);
      }
      return Authentication.SEND_FAILURE;
    }
  }

  public boolean secureResponse(ServletRequest request, ServletResponse response, boolean mandatory,
      Authentication.User user) {
    return true;
  }

  /**
   * The user a login stack logged in.
   */
  private class StackUser implements UserIdentity {

    private final Subject subject;

    private final Principal principal;

    private final String policy;

    StackUser(Subject subject, Principal principal, String policy) {
      this.subject = subject;
      this.principal = principal;
      this.policy = policy;
    }

    public Subject getSubject() {
      return subject;
    }

    public Principal getUserPrincipal() {
      return principal;
    }

    public boolean isUserInRole(String role, Scope scope) {
      // the roles are those of the web app serving the request (the login may be another's)
      ContextHandler.Context web = ContextHandler.getCurrentContext();
      SecurityHandler handler = web == null ? null : web.getContextHandler().getChildHandlerByClass(SecurityHandler.class);
      String roles = handler != null && handler.getAuthenticator() instanceof StackAuthenticator
          ? ((StackAuthenticator) handler.getAuthenticator()).policy : policy;
      SecurityContext security = security();
      SecurityContext policyContext = security == null ? null : security.getPolicyConfigurationContext(roles);
      if (policyContext == null) {
        return false;
      }
      SecurityRole securityRole = policyContext.getAuthorizationContext().getSecurityRoleContext().getSecurityRole(role);
      if (securityRole == null) {
        return false;
      }
      // the role check asks for the caller of the thread: the user, for the time of the check
      Kernel.ThreadContextImpl thread = (Kernel.ThreadContextImpl) kernel.getThreadContext();
      Object before = thread.getContextObject("security");
      thread.setContextObject("security", new SecurityContextObject() {
        public SecuritySession getSession() {
          return new SecuritySession() {
            public Principal getPrincipal() {
              return principal;
            }

            public Subject getSubject() {
              return subject;
            }

            public boolean isAnonymous() {
              return false;
            }
          };
        }
      });
      try {
        return securityRole.isCallerInRole();
      } finally {
        thread.setContextObject("security", before);
      }
    }
  }
}
