/*
 * JAAS login module that authenticates a request only by the container's remote user name, with no
 * password check. The login context calls initialize, then login, then commit or abort, and later
 * logout. login looks up the account for the remote user and adds its assigned user to the
 * Subject; commit then adds a DefaultPrincipal wrapping that account. The succeeded and
 * commitSucceeded flags carry those outcomes into abort and logout, which remove whichever
 * principals were added.
 */
package com.sap.security.core.logon.imp;

import com.sap.security.api.AuthenticationFailedException;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.logon.WebCallback;
import com.sap.security.api.UserLockedException;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Login module that accepts only the remote user name of the request and
 * skips the password check.
 * 
 * The header name used in log messages defaults to "remote-user", can be
 * changed.
 */
public class RemoteUserLoginModule implements LoginModule {
    
    public final static String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/logon/imp/RemoteUserLoginModule.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";
    
    private static final Location trace = Location.getLocation("com.sap.engine.services.security.authentication.loginmodule.RemoteUserLoginModule");
    
    /**
     * Set in initialize from the "Header" option or the ume.logon.header property, default
     * "remote-user"; only used in the log message when no remote user is found.
     */
    private String headerName = null;
    
    private Subject subject;
    private CallbackHandler callbackHandler;
    private Map sharedState;
    private Map options;
    
    /**
     * Set by login and read by commit and abort; commitSucceeded lets abort tell a failed overall
     * login apart from a failure after this module's commit.
     */
    private boolean succeeded = false;
    private boolean commitSucceeded = false;
    
    // variables for login
    private String userID;
    private DefaultPrincipal userPrincipal;
    
    /**
     * Looked up in login and kept for commit, which wraps it in a DefaultPrincipal; user is the
     * principal that login adds to the Subject directly.
     */
    IUserAccount userAccount = null;
    IUser user = null;
    
    public boolean abort() throws LoginException {
        // Nothing to undo when login failed; returning false tells the login context to ignore
        // this module.
        if (!succeeded) {
            return false;
        } else if (succeeded == true && commitSucceeded == false) {
            // login succeeded but overall authentication failed
            subject.getPrincipals().remove(user);
            succeeded = false;
            userID = null;
            userPrincipal = null;
        } else {
            // overall authentication succeeded and commit succeeded,
            // but someone else's commit failed
            logout();
        }
        return true;
    }
    
    public boolean commit() throws LoginException {
        if (!succeeded) {
            return false;
        }
        userPrincipal = new DefaultPrincipal(userAccount);
        // Because DefaultPrincipal equality follows the account, one already present for the same
        // account is not added twice; a read-only Subject only gets a warning, and commit still
        // reports success.
        if (!subject.getPrincipals().contains(userPrincipal)) {
            if (!subject.isReadOnly()) {
                subject.getPrincipals().add(userPrincipal);
                trace.infoT("HeaderVariableLoginModule", "added DefaultPrincipal to Subject");
            } else {
                trace.warningT("HeaderVariableLoginModule", "Subject is read only, can't add Principal");
            }
        }
        userID = null;
        commitSucceeded = true;
        return true;
    }
    
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;
        // options must not be null; a "Header" option takes precedence over the configured
        // property.
        headerName = (String) options.get("Header");
        if (headerName == null) {
            headerName = UMFactory.getProperties().get("ume.logon.header", "remote-user");
        }
    }
    
    public boolean login() throws LoginException {
        if (callbackHandler == null) {
            throw new LoginException("Error: no CallbackHandler available to garner authentication " + "information from the user");
        }
        Callback[] callbacks = new Callback[1];
        callbacks[0] = new WebCallback();
        
        try {
            callbackHandler.handle(callbacks);
            // The user ID is the request's remote user as set by the container; the handler must
            // fill WebCallback with the request.
            userID = ((WebCallback)callbacks[0]).getRequest().getRemoteUser();
        } catch (IOException ioe) {
            trace.traceThrowableT(Severity.DEBUG, ioe.getMessage(), ioe);
            throw new LoginException(ioe.toString());
        } catch (UnsupportedCallbackException uce) {
            trace.traceThrowableT(Severity.DEBUG, uce.getMessage(), uce);
            throw new LoginException("Error: " + uce.getCallback().toString() + " not available to garner " + "authentication information " + "from the user");
        }
        // A null, empty or blank remote user fails without any lookup, e.g. "  " trims to "" and
        // ends in FailedLoginException.
        if (userID == null || userID.trim().equals("")) {
            trace.infoT("HeaderVariableLoginModule", "HTTP Header Variable " + headerName + " not filled");
            succeeded = false;
        } else {
            try {
                // Reset first so that any caught lookup error leaves succeeded false and reaches
                // the failure branch below.
                succeeded = false;
                userAccount = UMFactory.getUserAccountFactory().getUserAccountByLogonId(userID);
                user = userAccount.getAssignedUser();
                // The user enters the Subject already here, before commit; abort removes it again
                // if the overall login fails.
                subject.getPrincipals().add(user);
                succeeded = true;
                trace.infoT("DefaultLoginModule", "user entered userID: " + userID);
            } catch (AuthenticationFailedException afex) {
                trace.traceThrowableT(Severity.ERROR, "HeaderVariableLoginModule", "Authentication error: credentials could not be verified.", afex);
            } catch (UserLockedException ulex) {
                trace.traceThrowableT(Severity.ERROR, "HeaderVariableLoginModule", "Authentication error: user is locked.", ulex);
            } catch (UMException umex) {
                trace.traceThrowableT(Severity.ERROR, "HeaderVariableLoginModule", "Authentication error.", umex);
            }
        }
        if (succeeded == false) {
            trace.warningT("HeaderVariableLoginModule", "authentication failed");
            userID = null;
            throw new FailedLoginException("Password Incorrect");
        } else {
            return succeeded;
        }
    }
    
    public boolean logout() throws LoginException {
        // Removes both principals that login and commit may have added.
        subject.getPrincipals().remove(userPrincipal);
        subject.getPrincipals().remove(user);
        succeeded = false;
        succeeded = commitSucceeded;
        userID = null;
        userPrincipal = null;
        return true;
    }
}
