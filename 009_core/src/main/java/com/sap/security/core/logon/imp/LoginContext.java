package com.sap.security.core.logon.imp;

import com.sap.security.api.logon.IAuthScheme;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * LoginContext runs the JAAS login modules configured for an authentication scheme.
 *
 * Authentication succeeded:<br>
 * The <code>Subject</code> filled by the login modules is returned.
 *
 * Authentication failed:<br>
 * A <code>LoginException</code> is thrown, carrying the message of the failing
 * required or requisite module, or "USER_AUTH_FAILED" otherwise.
 *
 * @see javax.security.auth.spi.LoginModule
 */
public class LoginContext  {

 // Constants
 public static final String VERSIONSTRING =
        "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/logon/imp/LoginContext.java#2 $ from $DateTime: 2004/04/29 10:35:36 $ ($Change: 15711 $)";

     // the static trace interface
    private static IUMTrace trace =
        InternalUMFactory.getTrace(VERSIONSTRING);

    // the authscheme whose login modules are run
    IAuthScheme authscheme = null;

    /**
      * The module's failure does not affect the result
      */
    public final static AppConfigurationEntry.LoginModuleControlFlag OPTIONAL=AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
    /**
      * A successful login of the module ends the login process
      */
    public final static AppConfigurationEntry.LoginModuleControlFlag SUFFICIENT=AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
    /**
      * A failure of the module fails the login and ends the login process
      */
    public final static AppConfigurationEntry.LoginModuleControlFlag REQUISITE=AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;
    /**
      * A failure of the module fails the login, the remaining modules are still run
      */
    public final static AppConfigurationEntry.LoginModuleControlFlag REQUIRED=AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;


/**
     * Constructor
     */
    public LoginContext(IAuthScheme authscheme)
    {
        this.authscheme = authscheme;
    }


/**
     * Performs the authentication process.
     * @param req the HTTP request of the client
     * @param resp the HTTP response to the client
     * @return Subject who contains IPrincipal, tokens, etc. if authentication process succeeds
     * @exception javax.security.auth.login.LoginException if LoginModule fails.
     * 
     * @see javax.security.auth.spi.LoginModule#login()
     */
    public Subject personalizeRequest(HttpServletRequest req, HttpServletResponse resp) throws LoginException
    {
      String name;
      Class clazz;    
      // the HashMap objectnames and their objects
      Hashtable checker = new Hashtable(5);
      
      // One map is passed to every module, so state put there by one module is visible to the
      // modules run after it.
      HashMap sharedMap = new HashMap(10);
        
      
      // initially no failure or success
      Exception onthewayException = null;
      boolean bOverallAuthFailed = false;
      boolean bOneModuleSucceeded = false;
      
      
      WebLoginCallbackHandler callbackhandler = new WebLoginCallbackHandler(req, resp);
      
      // The Subject is writable so that modules can add principals and credentials in commit.
      Subject subject = new Subject(false, new HashSet(8), new HashSet(), new HashSet());
      
     
      // top level sequence of modules/loginmodules which are configured for the given AuthenticationScheme
      // is represented by the array
      AppConfigurationEntry[] ces = authscheme.getModules();
      // Modules run in configured order. An empty array lets no module succeed and ends in
      // "USER_AUTH_FAILED".
      for (int i = 0; i < ces.length; i ++)
        {
            // checks whether the same object was already loaded
            // otherwise it will create a new object
            name = ces[i].getLoginModuleName();
            // Instances are cached by class name for this call only. A module listed twice reuses
            // the same instance and is initialized again with the later entry's options.
            Object module =
                checker.get(ces[i].getLoginModuleName());
            if (module == null) {
              //initiate
              clazz = null;
              try
              {
                // Loads through the context class loader so module classes visible to the calling
                // application are found. The true argument runs static initializers.
                clazz = Class.forName(ces[i].getLoginModuleName(),true,
                      Thread.currentThread().getContextClassLoader());
                
                module = clazz.newInstance();
              }
              catch (ClassCastException ex)
              {
                  throw new LoginException(
                          "Logon failed, handler has wrong type");
              }
              catch (ClassNotFoundException cnfe)
              {
                  trace.errorT(
                          "personalizeRequest",
                          "Can't load LoginModule " + name,
                          cnfe);
                  throw new LoginException(
                          "Logon failed, missing handler");
              }
              catch (InstantiationException ie)
              {
                  throw new LoginException(
                          "Logon failed, instantiation failed");
              }
              catch (IllegalAccessException ie)
              {
                  throw new LoginException(
                          "Logon failed, access to class denied");
              }
                  // store in cache map if not exists
            checker.put(name, module);
            }// --> initialization done
            
            Map moduleOptionsMap = ces[i].getOptions();
            // Objects that are not LoginModules are skipped without failing, but they stay in
            // checker.
            if (module instanceof LoginModule) {
                LoginModule loginmodule = (LoginModule) module;
                loginmodule.initialize(subject, callbackhandler, sharedMap, moduleOptionsMap);
                
                try{
                    // Each module commits right after its own login, not after all modules.
                    // Failures of OPTIONAL modules or modules with other flags are ignored.
                    loginmodule.login();
                    loginmodule.commit();
                    // one loginmodule succeeded, overal auth scheme succeeds
                    bOneModuleSucceeded = true;
                    
                    // we can stop here, succeeded and sufficient
                    if (ces[i].getControlFlag() == SUFFICIENT) break; 
                    
                }
                catch (LoginException le) {
                    // a failing required module fails the login, a failing requisite module also stops it
                    if (ces[i].getControlFlag() == REQUIRED) {
                        // A REQUIRED failure lets the remaining modules run. A later success, even
                        // a SUFFICIENT one, cannot undo it, because the flag is checked after the
                        // loop.
                        bOverallAuthFailed = true;
                        onthewayException = le;
                    }
                    else if (ces[i].getControlFlag() == REQUISITE) {
                        bOverallAuthFailed = true;
                        onthewayException = le; 
                        break;
                    }    
                }    
            }    
        } // - next one, Loginmodule
    // ok, finished running all Loginmodules
    
    if (bOverallAuthFailed || bOneModuleSucceeded == false){
        // aborting all started LoginModules
        for (Enumeration enumeration = checker.elements(); enumeration.hasMoreElements(); )
        {  //cancel any initiated loginmodules
            // abort is called on every cached module, including ones that already committed.
            LoginModule lm =(LoginModule)enumeration.nextElement();
                  lm.abort();
        }    
      // Carries the message of the last REQUIRED or REQUISITE failure. "USER_AUTH_FAILED" is used
      // when none of those failed but no module succeeded.
      throw new LoginException(onthewayException != null ? onthewayException.getMessage() : "USER_AUTH_FAILED");
    }  
    
    //-----> SUCCESS
    return subject;
    
   }// -- login


    

    /**
     * Logout hook; does nothing.
     * @param user java.security.Subject 
     *
     * @see javax.security.auth.Subject
     */
    public void unpersonalizeRequest(Subject user){
    }

}// class
