// Stand-in for the application server engine's web container: the login of a web app's protected
// resources through a login stack. The stack is the web.xml <login-config><realm-name> (a policy
// configuration of the security service, else an entry of the JAAS configuration); its modules
// get the request through the WebCallbackHandler. The first principal the stack commits is the
// request's user, kept for the HTTP session; the committed principals become the client context's
// login session. A role is the user's when the policy configuration
// named like the stack grants it to the user or one of his groups; a stack without such a policy
// configuration grants every role of the web app to the users it logs in. When a SAML 2 login
// module asks the user (federation, IdP selection), the logon application's page saml2.jsp answers.
package com.sap.engine.boot;

import com.sap.engine.interfaces.security.SecurityContext;
import com.sap.engine.interfaces.security.SecurityContextObject;
import com.sap.engine.interfaces.security.SecurityRole;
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
import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.UserIdentity;

class StackAuthenticator implements Authenticator {

  private static final String SESSION_KEY = StackAuthenticator.class.getName();

  private final Kernel kernel;

  private String stack;

  StackAuthenticator(Kernel kernel) {
    this.kernel = kernel;
  }

  public void setConfiguration(AuthConfiguration configuration) {
    stack = configuration.getRealmName();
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
      UserContext.loggedIn(subject, stack);
      Authentication authentication = new UserAuthentication(getAuthMethod(), new StackUser(subject, user, stack));
      request.getSession(true).setAttribute(SESSION_KEY, authentication);
      return authentication;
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
        response.setHeader("WWW-Authenticate", "Basic realm=\"" + stack + "\"");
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
      SecurityContext security;
      try {
        security = (SecurityContext) new InitialContext().lookup("security");
      } catch (Exception e) {
        return true;
      }
      SecurityContext policyContext = security.getPolicyConfigurationContext(policy);
      if (policyContext == null) {
        return true;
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
