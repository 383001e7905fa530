// Stand-in for the application server engine's login module CreateTicketLoginModule: the last
// module of a stack that issues a logon ticket for the user an earlier module of the stack logged
// in (shared state "javax.security.auth.login.name"). The ticket is made by the user management's
// ticket classes (signed with its ticket keystore, user and "portal:USER" info unit), put into the
// subject as SAPLogonTicketCredential, and sent to the browser as cookie MYSAPSSO2 ('+', '/' and
// '=' URL-encoded; path "/": all web apps of the server) through the callback handler. Its own
// login is ignored; its logout takes the tickets out of the subject and clears the cookie.
package com.sap.security.core.server.jaas;

import com.sap.engine.interfaces.security.auth.AbstractLoginModule;
import com.sap.engine.lib.security.http.HttpCallback;
import com.sap.engine.lib.security.http.HttpSetterCallback;
import com.sap.security.api.UMFactory;
import com.sap.security.api.ticket.InfoUnit;
import com.sap.security.core.ticket.imp.Ticket;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

public class CreateTicketLoginModule extends AbstractLoginModule {

  private Subject subject;

  private CallbackHandler callbackHandler;

  private Map sharedState;

  private SAPLogonTicketCredential credential;

  public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
    super.initialize(subject, callbackHandler, sharedState, options);
    this.subject = subject;
    this.callbackHandler = callbackHandler;
    this.sharedState = sharedState;
  }

  public boolean login() {
    return false;
  }

  /**
   * Runs when the stack succeeded: the ticket of the user it logged in (none when no module named
   * one).
   */
  public boolean commit() throws LoginException {
    String user = (String) sharedState.get("javax.security.auth.login.name");
    if (user == null) {
      return false;
    }
    String ticket;
    try {
      Ticket t = (Ticket) UMFactory.getInstance().getTicketVerifier();
      t.setMode(Ticket.MODE_CREATE);
      t.setUser(user);
      t.addInfoUnit(new InfoUnit(32, InfoUnit.jcharToUTF8("portal:" + user)));
      t.create();
      ticket = t.getTicket();
    } catch (Exception e) {
      throwUserLoginException(e);
      return false;
    }
    credential = new SAPLogonTicketCredential(ticket, user);
    subject.getPrivateCredentials().add(credential);
    sendCookie(SAPLogonTicketHelper.replaceSpecialChar(ticket));
    return true;
  }

  public boolean abort() {
    if (credential != null) {
      subject.getPrivateCredentials().remove(credential);
      credential = null;
    }
    return true;
  }

  /**
   * Takes the logon tickets out of the subject and clears the browser's cookie.
   */
  public boolean logout() throws LoginException {
    credential = null;
    if (subject.getPrivateCredentials().removeIf(c -> c instanceof SAPLogonTicketCredential)) {
      sendCookie("");
    }
    return true;
  }

  /**
   * Sets the cookie MYSAPSSO2 of path "/" through the callback handler (not without an HTTP
   * request).
   */
  private void sendCookie(String value) throws LoginException {
    if (callbackHandler == null) {
      return;
    }
    HttpSetterCallback cookie = new HttpSetterCallback();
    cookie.setType(HttpCallback.LOGON_TICKET);
    cookie.setName("MYSAPSSO2");
    cookie.setValue(value + "; path=/");
    try {
      callbackHandler.handle(new Callback[] {cookie});
    } catch (UnsupportedCallbackException e) {
      // no HTTP request: the ticket stays in the subject only
    } catch (Exception e) {
      throwUserLoginException(e);
    }
  }
}
