// Stand-in for the application server engine's login module EvaluateTicketLoginModule: the first
// module of a stack that logs on the user of the request's logon ticket (cookie MYSAPSSO2, '+',
// '/' and '=' URL-encoded). The ticket is verified by the user management's ticket classes against
// the certificates of the keystore view TicketKeystore (this server's ticket key and those of the
// systems it trusts), which also refuses an expired ticket; its user (the "portal" user, else the
// system's user) is the user of the user management with that logon ID, whose account must be
// neither locked nor outside its validity.
// The user and the ticket (SAPLogonTicketCredential) go into the subject. Without a ticket the
// module is ignored; a refused ticket fails it, and the stack goes on (to the password).
package com.sap.security.core.server.jaas;

import com.sap.engine.interfaces.keystore.KeystoreManager;
import com.sap.engine.lib.security.http.HttpCallback;
import com.sap.engine.lib.security.http.HttpGetterCallback;
import com.sap.engine.services.security.server.jaas.BasicPasswordLoginModule;
import com.sap.security.core.ticket.imp.Ticket;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.InitialContext;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

public class EvaluateTicketLoginModule extends BasicPasswordLoginModule {

  private String ticket;

  private SAPLogonTicketCredential credential;

  public boolean login() throws LoginException {
    HttpGetterCallback cookie = new HttpGetterCallback();
    cookie.setType(HttpCallback.COOKIE);
    cookie.setName("MYSAPSSO2");
    try {
      callbackHandler.handle(new Callback[] {cookie});
    } catch (UnsupportedCallbackException e) {
      // no HTTP request
      return false;
    } catch (Exception e) {
      throwUserLoginException(e);
    }
    String value = (String) cookie.getValue();
    if (value == null || value.trim().length() == 0) {
      return false;
    }
    String logonId;
    try {
      Ticket t = new Ticket();
      t.setTicket(value.trim().replace("%2B", "+").replace("%2F", "/").replace("%3D", "="));
      KeyStore view = ((KeystoreManager) new InitialContext().lookup("keystore")).getKeystore("TicketKeystore");
      List<X509Certificate> trusted = new ArrayList<>();
      for (String alias : Collections.list(view.aliases())) {
        trusted.add((X509Certificate) view.getCertificate(alias));
      }
      t.setCertificates(trusted.toArray(new X509Certificate[0]));
      t.verify();
      logonId = t.getUser("portal") != null ? t.getUser("portal") : t.getUser();
      ticket = t.getTicket();
    } catch (Exception e) {
      FailedLoginException refused = new FailedLoginException("logon ticket refused: " + e.getMessage());
      refused.initCause(e);
      throw refused;
    }
    refreshUserInfo(logonId);
    user = logonId;
    sharedState.put("javax.security.auth.login.name", user);
    return true;
  }

  public boolean commit() {
    if (!super.commit()) {
      return false;
    }
    credential = new SAPLogonTicketCredential(ticket, user);
    subject.getPrivateCredentials().add(credential);
    return true;
  }

  /**
   * Takes out what its commit put into the subject (CreateTicketLoginModule clears the cookie).
   */
  public boolean logout() {
    if (credential != null) {
      subject.getPrivateCredentials().remove(credential);
    }
    credential = null;
    return super.logout();
  }
}
