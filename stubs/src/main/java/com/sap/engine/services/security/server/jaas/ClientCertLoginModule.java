// Stand-in for the application server engine's security service: the login module of the
// "client_cert" stack. It asks the callback handler for the client's certificate chain (HTTP
// getter callback CERTIFICATE: the request's SSL client certificate, or the signer of a message)
// and logs in the user of the user management whose account holds its first certificate; an
// account that is locked or outside its validity is refused (refreshUserInfo, as by the password
// module). Without a certificate the module is ignored (false).
package com.sap.engine.services.security.server.jaas;

import com.sap.engine.lib.security.http.HttpCallback;
import com.sap.engine.lib.security.http.HttpGetterCallback;
import com.sap.security.api.UMFactory;
import com.sap.security.core.imp.UserAccountFactory;

import java.security.cert.X509Certificate;

import javax.security.auth.callback.Callback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

public class ClientCertLoginModule extends BasicPasswordLoginModule {

  public boolean login() throws LoginException {
    HttpGetterCallback certificates = new HttpGetterCallback();
    certificates.setType(HttpCallback.CERTIFICATE);
    try {
      callbackHandler.handle(new Callback[] {certificates});
    } catch (Exception e) {
      throwUserLoginException(e);
    }
    Object chain = certificates.getValue();
    if (!(chain instanceof X509Certificate[]) || ((X509Certificate[]) chain).length == 0) {
      return false;
    }
    String logonId;
    try {
      logonId = ((UserAccountFactory) UMFactory.getUserAccountFactory()).getUserAccount(((X509Certificate[]) chain)[0]).getLogonUid();
    } catch (Exception e) {
      FailedLoginException failed = new FailedLoginException("no user for the certificate " + ((X509Certificate[]) chain)[0].getSubjectX500Principal());
      failed.initCause(e);
      throw failed;
    }
    refreshUserInfo(logonId);
    user = logonId;
    sharedState.put("javax.security.auth.login.name", user);
    return true;
  }
}
