/*
 * Authenticates web requests through JAAS login stacks chosen by authentication scheme, and maps
 * the resulting principal to a user-management user. getLoggedInUser reuses the request's
 * principal when there is one and otherwise runs a fresh login, taking the stack from the SSO
 * ticket's scheme or from the ume.login.context property. logon always runs the stack of the named
 * scheme, audits success or failure, and turns failures into short failure-code exceptions. Both
 * paths then set transient attributes on the user holding the ticket string and the scheme name,
 * taken from request cookies or from the subject's private credentials. logout resolves the stack
 * from the current scheme or the ticket, ends the security session and audits the logoff.
 */
package com.sap.security.core.logon.imp;

import com.sap.engine.lib.security.LoginExceptionDetails;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.logon.AuthSchemePrincipal;
import com.sap.security.api.logon.IAuthScheme;
import com.sap.security.api.ticket.InfoUnit;
import com.sap.security.api.ticket.TicketException;
import com.sap.security.api.ticket.TicketVerifier;
import com.sap.security.core.IEngineResourceHelper;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.session.imp.SSOSession;
import com.sap.security.core.ticket.imp.Ticket;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.SecurityAudit;
import com.sap.util.monitor.jarm.IMonitor;
import com.sap.util.monitor.jarm.TaskMonitor;

import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.resource.spi.security.GenericCredential;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SAPJ2EEAuthenticator extends JUMAuthenticator {
	
	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/logon/imp/SAPJ2EEAuthenticator.java#3 $ from $DateTime: 2004/03/26 16:25:58 $ ($Change: 15163 $)";
	/**
	 * Static, so every instance shares one trace keyed by the version string.
	 */
	private static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);
	
    // indexed by LoginExceptionDetails.getExceptionCause()
    final String[] LOGON_FAILURE_CODES = { 
        "USER_AUTH_FAILED",
        "PASSWORD_EXPIRED",
        "USER_IS_CURRENTLY_NOT_VALID",
        "USER_AUTH_FAILED",
        "CERT_AUTH_FAILED",
        "CERT_AUTH_FAILED",
        null,
        null,
        null,
        "USER_AUTH_FAILED"
	};	
	
	/**
	 * Returns null when login fails or any of the caught exceptions occurs. A request monitor
	 * wraps the whole call and is closed in finally, recording the user's unique name only when a
	 * user was resolved.
	 */
	public IUser getLoggedInUser(HttpServletRequest req, HttpServletResponse resp) {
		String METHOD = "getLoggedInUser";
        String MONITOR_STRING = "UME:SAPJ2EEAuthenticator:getLoggedInUser";
        IMonitor monitor = null;
		
		IUser user = null;
		Subject subject = null;
        // Read before the try because it decides between reusing the session and logging in again.
        Principal p = req.getUserPrincipal();
		try {
            monitor = TaskMonitor.getRequestMonitor(null,MONITOR_STRING);
            monitor.startComponent(MONITOR_STRING);
			if (p == null) {
				// The ticket's scheme picks the stack. If there is no ticket, or the ticket fails
				// verification (which returns null), the configured ume.login.context stack is
				// used instead.
				String lmStack =  getLoginModulStackFromTicket(req);
				if (lmStack == null) {
					lmStack = UMFactory.getProperties().get("ume.login.context");
				}
				SAPJ2EECallbackHandler cbh = (SAPJ2EECallbackHandler)getHandler(req,resp);
				if( trace.beDebug() ) trace.debugT(METHOD, "no user in session, relogin");
				// The callback handler is bound to this request and response. A failing login
				// throws LoginException, which is caught below as a null result.
				LoginContext context = new LoginContext(lmStack,cbh);
				context.login();
				// Reached only after a successful login; when login throws, the handler is not
				// reset here.
				cbh.reset();
				subject = context.getSubject();
				// Takes the first principal that is not an AuthSchemePrincipal.
				p = getPrincipalFromSubject(subject);
				user = getIUserFromPrincipal(p);
				
				//enrich for mysapsso2
				String authscheme = getAuthscheme(subject);
				if (authscheme == null)
						authscheme = "default";
				enrichUser(p,user,subject, authscheme);
			
			} else {
				if( trace.beDebug() ) trace.debugT(METHOD, "found user in session");
				user = getIUserFromPrincipal(p);
				
				//enrich for mysapsso2
				String authscheme = getAuthscheme(null);
				if (authscheme == null)
					authscheme = "default";
				// This overload reads the ticket from the request cookies rather than from subject
				// credentials.
				enrichUser(p,user,req, authscheme);
			}
			return user;
		}
		catch(javax.security.auth.login.LoginException le) {
			trace.warningT(METHOD,le);
			return null;
		}
		catch(javax.resource.spi.SecurityException se) {
			trace.warningT(METHOD,se);
			return null;
		}
		catch(UMException um) {
			trace.warningT(METHOD,um);
			return null;
		}
		catch (TicketException ticketException) {
			trace.warningT(METHOD, ticketException);
			return null;
		}
		finally {
            // Runs on every exit, including the null-returning catches, so each startComponent is
            // matched by endComponent and endRequest.
            if (monitor != null) {
                if (user != null) {
                    monitor.setUser(user.getUniqueName());
                }
                monitor.endComponent(MONITOR_STRING);
                monitor.endRequest(MONITOR_STRING);
            }
		}
	}
	/**
	 * Looks the user up by logon ID, using the principal's name. A null principal returns null
	 * without a lookup.
	 */
	private IUser getIUserFromPrincipal(Principal p) throws com.sap.security.api.UMException {
		if (p == null) return null;
		IUser user = UMFactory.getUserFactory().getUserByLogonID(p.getName());		
		return user;
	}
	/**
	 * Verifies the request's SSO ticket with enforced verification and returns the authentication
	 * template of the scheme it names. Returns null when there is no ticket or the ticket is
	 * rejected. Throws IllegalStateException when neither that scheme nor "default" is configured.
	 */
	private String getLoginModulStackFromTicket(HttpServletRequest req) {
		String ticket_string = SSOSession.getSSOTicket(req);
		if (ticket_string == null) return null;
		Ticket t = new Ticket();                                           
		t.setMode(Ticket.MODE_VERIFY);                                     
		((TicketVerifier)t).setEnforceVerify(true);                                  
		try {                                                              
			t.setTicket(ticket_string);                                    
			// When this info unit is present, it supplies the scheme name, decoded as UTF-8;
			// otherwise the name stays "default".
			InfoUnit iu = t.getInfoUnit(136);      
			String authscheme = "default";                                     
			if (iu != null) {                                                  
				authscheme = iu.getString("UTF8");                         
			}                                                                  
			// get the corresponding authscheme.
			IAuthScheme ias =
				InternalUMFactory.getAuthSchemeFactory().getAuthScheme(authscheme);
			// An unknown scheme name from the ticket falls back to the "default" scheme rather
			// than failing.
			if (ias == null) {
				//default authscheme!
				ias =
					InternalUMFactory.getAuthSchemeFactory().getAuthScheme("default");
			}
			if (ias == null) {
				trace.errorT("getLoginModulStackFromTicket","FATAL ERROR: No authscheme \"default\" configured");
				throw new IllegalStateException("No authscheme \"default\" present.");	
			}
			return ias.getAuthenticationTemplate();
		} catch (TicketException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			trace.warningT("getLoginModulStackFromTicket","couldn't get authscheme from ticket",e);
			IAuthScheme ias =
				InternalUMFactory.getAuthSchemeFactory().getAuthScheme("default");
			if (ias == null) {
				trace.errorT("getLoginModulStackFromTicket","FATAL ERROR: No authscheme \"default\" configured");
				throw new IllegalStateException("No authscheme \"default\" present.");	
			}
			return ias.getAuthenticationTemplate();
		}
	}
	
    /**
     * Logs in with the stack of the given scheme, where null means "default", and returns the
     * subject with the resolved user added to its principals. Security, UM and ticket errors are
     * rethrown as LoginException carrying their toString text. A LoginException from the stack is
     * audited as LOGIN.ERROR and then replaced via getLoginException.
     */
    public javax.security.auth.Subject logon(HttpServletRequest req, HttpServletResponse resp, String authscheme)
		throws javax.security.auth.login.LoginException {
		
		String METHOD = "logon";
        IMonitor monitor = null;
        String monitorString = "UME:SAPJ2EEAuthenticator:logon";
        String monitorLogon = "UME:SAPJ2EEAuthenticator:logon:context.login";
        String monitorGetPrincipal = "UME:SAPJ2EEAuthenticator:logon:getIUserFromPrincipal";
        String monitorEnrich = "UME:SAPJ2EEAuthenticator:logon:enrich";
        
		// HERE: no authscheme -> use default...
		IUser user = null;
		if (authscheme == null) 
				authscheme = "default";
				
		// audit
		Map secAuditDetails = new HashMap();
		// Collected before login so both LOGIN.OK and LOGIN.ERROR entries carry them. The remote
		// address is logged unless disabled; the host name is logged only when enabled.
		if (UMFactory.getProperties().getBoolean("ume.logon.security_policy.log_client_hostaddress", true)) {
			secAuditDetails.put("IP Address", ((ServletRequest)req).getRemoteAddr());
		}
		if (UMFactory.getProperties().getBoolean("ume.logon.security_policy.log_client_hostname", false)) {
			secAuditDetails.put("Host", ((ServletRequest)req).getRemoteHost());
		}
		
		Subject subject;
		try {
            monitor = TaskMonitor.getRequestMonitor(null,monitorString);
			Principal p = null;
            monitor.startComponent(monitorString);
			SAPJ2EECallbackHandler cbh = (SAPJ2EECallbackHandler)getHandler(req,resp);
            try {
                // Each sub-component timing closes in its own finally, so an exception in one step
                // still ends its measurement before the outer handlers run.
                monitor.startComponent(1,monitorLogon);
                // An unknown scheme throws IllegalStateException, which none of the catches below
                // handle, so it propagates without an audit entry.
                String lmStack = getLoginModulStackForAuthscheme(authscheme);
                LoginContext context = new LoginContext(lmStack,cbh);
                context.login();
                cbh.reset();
                subject = context.getSubject();
                p = getPrincipalFromSubject(subject);
            } finally {
                monitor.endComponent(1,monitorLogon);
            }
            try {
                monitor.startComponent(1,monitorGetPrincipal);
                user = getIUserFromPrincipal(p);            
            } finally {
                monitor.endComponent(1,monitorGetPrincipal);
            }
            try {
                monitor.startComponent(1,monitorEnrich);
                enrichUser(p,user, subject, authscheme);
                // Makes the IUser itself one of the returned subject's principals, next to those
                // the login stack added.
                subject.getPrincipals().add(user);
                SecurityAudit.log("LOGIN.OK", ((IPrincipal)user).getUniqueID(), secAuditDetails);
            } finally {
                monitor.endComponent(1,monitorEnrich);
            }
		}
		catch(javax.resource.spi.SecurityException se) {
			if( trace.beDebug() ) trace.debugT(METHOD,se);
			throw new LoginException (se.toString());
		}
		catch(UMException um) {
			if( trace.beDebug() ) trace.debugT(METHOD,um);
			throw new LoginException (um.toString());
		}
		catch (TicketException ticketException) {
			if( trace.beDebug() ) trace.debugT(METHOD,ticketException);
			throw new LoginException (ticketException.toString());
		}
		catch (LoginException loginException) {
			// The submitted j_user request parameter identifies the user here, since a failed
			// login leaves no principal to read.
			secAuditDetails.put("UserID", ((ServletRequest)req).getParameter("j_user"));
			secAuditDetails.put("Reason", loginException.getMessage());
			secAuditDetails.put("Login Method", authscheme);
			SecurityAudit.log("LOGIN.ERROR", null, secAuditDetails);
			LoginException le = getLoginException(loginException);
			// Resets the stack trace to this point, whether le is the mapped exception or the
			// original.
			le.fillInStackTrace();
			throw le;
		}
		finally {
            if (monitor != null) {
                if (user != null) {
                    monitor.setUser(user.getUniqueName());
                }
                monitor.endComponent(monitorString);
                monitor.endRequest(monitorString);
            }
		}
		// Reached only on success; every failure path above throws.
		return subject;
	}
	/**
	 * Maps a LoginExceptionDetails cause from 0 to 9 to the code at that index; for example, cause
	 * 1 gives PASSWORD_EXPIRED and 4 gives CERT_AUTH_FAILED. Any other cause value, any other
	 * exception type, or an error while mapping returns the original exception.
	 */
	private LoginException getLoginException(javax.security.auth.login.LoginException le) {
		try {
			if (le instanceof LoginExceptionDetails) {
					
				byte b = ((LoginExceptionDetails)le).getExceptionCause();
				if(b < 0 || b > 9)
				    return le;
				return new LoginException(LOGON_FAILURE_CODES[b]);
			}						
		} catch(Exception e) {
			trace.warningT("getLoginException","Problem in getLoginException",e);
		}
		return le;	
	}
	/**
	 * Iterates in the principal set's own order and returns the first entry that is not an
	 * AuthSchemePrincipal. Returns null for a null subject or when no such entry exists.
	 */
	private Principal getPrincipalFromSubject(Subject subject) {
		if (subject == null) return null;
		Iterator it = subject.getPrincipals().iterator();
		while(it.hasNext()) {
			Principal p = (Principal)it.next();
			if (p instanceof AuthSchemePrincipal) continue;
			return p;
		}
		return null;
	}
	
	//Enrichment from the request cookies, get MYSAPSSO2
	private void enrichUser(Principal p, IUser user,HttpServletRequest req, String authscheme) throws javax.resource.spi.SecurityException, TicketException {
		// Each cookie named MYSAPSSO2 overwrites the ticket attribute, so with duplicates the last
		// one in the array wins. The scheme attribute is set even when no ticket cookie matched,
		// but not when the request has no cookies at all.
		Cookie[] ca = req.getCookies();
		if (ca == null) return;
		for (int i = 0; i < ca.length; i++) {
			if (ca[i].getName().equals("MYSAPSSO2")) {
				// remove hex chars
				user.setTransientAttribute("com.sap.security.core.usermanagement", "MYSAPSSO2_STRING",replacePercentHex(ca[i].getValue()));
                // Each stored ticket string is paired with a null $MYSAPSSO$ attribute.
                user.setTransientAttribute("com.sap.security.core.usermanagement", "$MYSAPSSO$",null);
			}
		}
        user.setTransientAttribute("com.sap.security.core.usermanagement", "j_authscheme",authscheme);
		return;	
	}
	
	//Enrichment for jaas, get MYSAPSSO2 from subject (during login)
	private void enrichUser(Principal p, IUser user,javax.security.auth.Subject subject, String authscheme) throws javax.resource.spi.SecurityException, TicketException {
		// A null subject returns before the scheme attribute is set.
		if (subject == null) return;
		Set sCreds = subject.getPrivateCredentials();
		if (sCreds != null) {
			Iterator iCreds = sCreds.iterator();
			while(iCreds.hasNext()) {
				Object o = iCreds.next();
				if (o instanceof GenericCredential) {
	                GenericCredential gc = (GenericCredential)o;
	                String oid = gc.getMechType();
	                // Only a generic credential whose name equals the principal's name and whose
	                // mechanism type equals this identifier is used; the first match ends the
	                // loop.
	                if (p.getName().equals(gc.getName()) && "1.3.6.1.4.1.694.2.1.3".equals(oid)) {
	                    // The credential bytes are turned into a string using the platform default
	                    // charset.
	                    String s = new String(gc.getCredentialData());
	                    user.setTransientAttribute("com.sap.security.core.usermanagement", "MYSAPSSO2_STRING",s);
	                    user.setTransientAttribute("com.sap.security.core.usermanagement", "$MYSAPSSO$",null);
	                    break;
	                }
				}
			}
		}
		user.setTransientAttribute("com.sap.security.core.usermanagement", "j_authscheme",authscheme);
		return;	
	}
	/**
	 * Takes the stack from the current scheme, falling back to ume.login.context (default
	 * client_cert) when the scheme name is unknown. With no scheme at all the ticket decides;
	 * without a usable ticket the method returns without logging out or auditing.
	 */
	public void logout(HttpServletRequest req, HttpServletResponse resp) {
		String METHOD = "logout";
		String strAuthscheme = getAuthscheme(null);
		String auth_config = null;
		IEngineResourceHelper ierh = InternalUMFactory.getEngineResourceHelper();
		AuthSchemeFactory asf = InternalUMFactory.getAuthSchemeFactory();
		SAPJ2EECallbackHandler cbh = new SAPJ2EECallbackHandler(req,resp);
		if (strAuthscheme != null) {
			IAuthScheme authscheme = asf.getAuthScheme(strAuthscheme);
			if (authscheme == null) {
				auth_config = UMFactory.getProperties().get("ume.login.context","client_cert");
			} else { 
				auth_config = authscheme.getAuthenticationTemplate();
			}
		} else {
			auth_config = getLoginModulStackFromTicket(req);
			if (auth_config == null) {
				return;
			}
		}
		// Resolved before the session ends so the audit entry can carry the user's ID. When the
		// request has no principal, this may run a login.
		IUser user = getLoggedInUser(req,resp);
		ierh.logoutFromSecuritySession(auth_config,cbh);
		cbh.reset();
		//audit
		SecurityAudit.log("LOGOFF.OK",( user != null ? ((IPrincipal)user).getUniqueID() : null), null);
	}
	
	/**
	 * Throws for unknown names, with no fallback to "default" as the ticket path has.
	 */
	private String getLoginModulStackForAuthscheme(String authscheme) {
		IAuthScheme ias =
			InternalUMFactory.getAuthSchemeFactory().getAuthScheme(authscheme);
		if (ias == null) 
			throw new IllegalStateException("no authscheme with name " + authscheme + " known");
		return ias.getAuthenticationTemplate();
	}
	
	private CallbackHandler getHandler(HttpServletRequest req, HttpServletResponse resp) {
		return new SAPJ2EECallbackHandler(req,resp);
	}
	
	/**
	 * With an explicit subject, only that subject's AuthSchemePrincipal is consulted (bMustBe),
	 * giving null if there is none. With null, it uses the engine's current subject and, when that
	 * has no scheme principal, maps the session's authentication configuration back to a scheme
	 * name.
	 */
	private String getAuthscheme(Subject subject) {
		Principal p = null;
		boolean bMustBe = false;
		IEngineResourceHelper ierh = InternalUMFactory.getEngineResourceHelper();
		if (subject == null) {
			subject = ierh.getCurrentSubject();
			if (subject == null) return null;
		} else {
			bMustBe = true;
		}
        // Loads the principal class on first use and caches it in the static field. When several
        // scheme principals exist, only the name of the first in the set is returned.
        Set set = subject.getPrincipals(authSchemePrincipalClass != null? authSchemePrincipalClass : (authSchemePrincipalClass = loadClass("com.sap.security.api.logon.AuthSchemePrincipal")));
        if (set != null && set.size() > 0) {
            return ((Principal) set.iterator().next()).getName();
        }
		if (bMustBe) return null; // do not search further
		String auth_template = ierh.getAuthenticationConfiguration();
		if (auth_template == null) {
			trace.warningT("getAuthscheme","No authentication template attached to session/subject");
			return null;
		}
		IAuthScheme authscheme = InternalUMFactory.getAuthSchemeFactory().getAuthSchemeByAuthTemplate(auth_template);
		if (authscheme == null) return null;
		
		return authscheme.getName();	
	}
	/**
	 * Each %XX becomes one character, built from that byte in the default charset; for example,
	 * "a%2Bb" becomes "a+b". The loop then moves past the inserted character, so a decoded '%'
	 * from "%25" is not read again. Null or empty input returns null.
	 */
	private static String replacePercentHex(String value) {
		// decodes each %XX escape into a single byte
		if (value == null || value.length() == 0) return null;
		StringBuffer bufTicket = new StringBuffer(value);
		for (int i = 0; i < bufTicket.length(); i++) {                 
			if (bufTicket.charAt(i) == '%') {                          
				int c = Integer.parseInt(bufTicket.substring(i+1, i+3), 16);
				String s = new String(new byte[] { (byte)c });       
				bufTicket.replace(i, i+3, s);                          
			}                                                              
		}                                                              
		return bufTicket.toString();                                   
	}

    /**
     * Filled lazily by getAuthscheme; stays null until the first scheme lookup.
     */
    private static Class authSchemePrincipalClass;

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked error, so callers need
     * no checked-exception handling.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
