package com.sap.security.core.logon.imp;

import com.sap.security.api.AuthenticationFailedException;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.logon.WebCallback;
import com.sap.security.api.UserLockedException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/*
  Anonymous LoginModule

  Logs on a configured anonymous (guest) user when the anonymous user mode is enabled.
*/

public class AnonymousLoginModule implements LoginModule{

  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/logon/imp/AnonymousLoginModule.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)";

    // Trace writer
  private static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

  private CallbackHandler callbackHandler;
  private boolean commitSucceeded = false;
  private Map options;
  private Map sharedState;
  private Subject subject;
  private boolean succeeded = false;
  IUserAccount       userAccount = null;
  private String               userID;
  private DefaultPrincipal     userPrincipal;
  IUser              user = null;

  /**
   * Abort of login operation
   */
  public boolean abort() throws LoginException {
    // Returns false when login did not succeed, so the context ignores this module; otherwise
    // returns true after either clearing uncommitted state or undoing a committed login.
    if (!succeeded) {
      return false;
    } else
      if (succeeded && !commitSucceeded) {
        succeeded = false;
        userID = null;
        userPrincipal = null;
      }
    else {
      logout();
    }
    subject.getPrincipals().remove(user);
    return true;
  }

  /**
   * Commit the login operation and adding all principals to the subject object
   */
  public boolean commit() throws LoginException {
    if (!succeeded) {
      return false;
    }

    // check to make no work if not needed
    if(0 == UMFactory.getProperties().getNumber(AnonymousUser.ANONYMOUS_USER_MODE,0)){
      succeeded = true;
      return succeeded;
    }

    // The principal wraps the account found in login, so commit assumes login ran with a non-zero
    // mode and set userAccount.
    userPrincipal = new DefaultPrincipal(userAccount);

    // Add this Principal to the Subject
    if(!subject.getPrincipals().contains(userPrincipal)) {
      if ( !subject.isReadOnly() ) {
        subject.getPrincipals().add(userPrincipal);
        trace.infoT("AnonymousLoginModule", "added DefaultPrincipal to Subject");
      } else {
        trace.warningT("AnonymousLoginModule", "Subject is read only, can't add Prioncipal");
      }
    }

    // The logon id is no longer needed once the principal is built; commitSucceeded now tells
    // abort to run a full logout.
    userID = null;
    commitSucceeded = true;
    return true;
  }

  /**
   * Initialization of this module with all needed dependencies for the login operation.
   */
  public void initialize(Subject subject, CallbackHandler callbackHandler,
      Map sharedState, Map options) {
    this.subject = subject;
    this.callbackHandler = callbackHandler;
    this.sharedState = sharedState;
    this.options = options;
  }


  public boolean login() throws LoginException {

    // Mode 0 (also the default when the property is absent) disables this module; any other number
    // lets login proceed.
    if(0 == UMFactory.getProperties().getNumber(AnonymousUser.ANONYMOUS_USER_MODE,0)){
      // switch completely off
      trace.warningT("AnonymousLoginModule", "named anonymous user is disabled. Login for this module fails.");
      succeeded = false;
      return succeeded;
    }

    // Without a handler, or when the callback fails or is unsupported, userID stays null and the
    // default guest id is used below.
    if (callbackHandler != null) {
      Callback callbacks[] = new Callback[1];
      callbacks[0] = new WebCallback();

      try {
        // Request from container providing corresponding callback object
        callbackHandler.handle(callbacks);
        // Retrieving user name
        userID = ((WebCallback)callbacks[0]).getUser();
      } catch (IOException ioe) {
        trace.infoT("AnonymousLoginModule", "Error handling callbacks.", ioe);
        userID = null;
      } catch (UnsupportedCallbackException uce){
        trace.infoT("AnonymousLoginModule", "Error handling callbacks.", uce);
        userID = null;
      }
    }

    AnonymousUser anonymousUser;
    try {
      anonymousUser = AnonymousUser.getInstance();
      // if no name passed, take the default name
      if (userID == null || userID.trim().equals(""))
        userID = anonymousUser.getDefaultUserId();
    } catch (UMException umex) {
      trace.errorT("AnonymousLoginModule", "Authentication error.", umex);
      userID = null;
      throw new FailedLoginException("USER_AUTH_FAILED");
    }

    // Only ids in the configured guest list are accepted, and only while mode is exactly 1 in
    // AnonymousUser; any other id ends in FailedLoginException.
    if (anonymousUser.isAnonymousUser(userID)) {
      try {
        succeeded = false;
        userAccount = UMFactory.getUserAccountFactory().getUserAccountByLogonId(userID);
        user = userAccount.getAssignedUser();
        // The user itself goes into the subject already during login, before commit; abort
        // removes it again, while logout removes only the commit principal.
        subject.getPrincipals().add(user);
        succeeded = true;
      }
      catch(AuthenticationFailedException afex) {
        trace.errorT("AnonymousLoginModule", "Authentication error: credentials could not be verified.", afex);
      }
      catch(UserLockedException ulex) {
        trace.errorT("AnonymousLoginModule", "Authentication error: user is locked.", ulex);
      }
      catch(UMException umex) {
        trace.errorT("AnonymousLoginModule", "Authentication error.", umex);
      }
    } else {
      trace.errorT("login", "Can't treat " + userID + " as GuestUser!");
    }

    // Every failure path, including lookup exceptions caught above, ends here with the id cleared
    // and a login exception.
    if (!succeeded) {
      userID = null;
      throw new FailedLoginException("USER_AUTH_FAILED");
    }
    return succeeded;
  }

  /**
   * Removes the principal added by commit and resets the login state.
   */
  public boolean logout() throws LoginException {
  	
    // Removes only the principal added by commit; the user added during login remains in the
    // subject.
    subject.getPrincipals().remove(userPrincipal);
    succeeded = false;
    succeeded = commitSucceeded;
    userID = null;
    userPrincipal = null;
    return true;
  }
}
