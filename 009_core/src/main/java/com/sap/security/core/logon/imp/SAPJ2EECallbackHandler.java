/*
 * Callback handler that answers a login module's HTTP getter and setter callbacks from the current
 * servlet request and response, and passes other callback types to WebLoginCallbackHandler.
 * Request cookies are read once into a name-keyed map at construction, so cookie getters see the
 * request as it arrived. A logon ticket given through a setter callback is only cached, and
 * written as a Set-Cookie header once an AuthStateCallback reports that authentication passed or
 * logout succeeded. reset drops the request and response, after which getter callbacks get null
 * and setter callbacks are ignored.
 */
package com.sap.security.core.logon.imp;

import com.sap.engine.interfaces.security.auth.AuthStateCallback;
import com.sap.engine.lib.security.http.HttpCallback;
import com.sap.engine.lib.security.http.HttpGetterCallback;
import com.sap.engine.lib.security.http.HttpSetterCallback;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.security.auth.callback.Callback;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class extends the WebLoginCallbackHandler in order to support the
 * authentication within the J2EE container (the logon cookie is cached and
 * set to the response once authentication has passed).
 * 
 */
public class SAPJ2EECallbackHandler extends WebLoginCallbackHandler {
    public final static String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/logon/imp/SAPJ2EECallbackHandler.java#5 $ from $DateTime: 2011/07/18 14:03:51 $ ($Change: 26142 $)";
    private static Location trace = Location.getLocation("com.sap.engine.services.security.authentication.callbackhandler");

    /**
     * The only key used in mysapsso2Cookie.
     */
    private static final String MYSAPSSO2_NAME="MYSAPSSO2";
    
    /**
     * Request cookies by name; with duplicate names the later cookie in getCookies order wins.
     */
    HashMap _cookies=new HashMap();
    /**
     * Holds at most one logon ticket, replaced by each LOGON_TICKET setter, until
     * handleAuthStateCb writes it to the response.
     */
    private Map mysapsso2Cookie=new HashMap();
    
    /**
     * Creates the handler for the given request and response and reads the
     * cookies of the request.
     */
    public SAPJ2EECallbackHandler(HttpServletRequest req,HttpServletResponse resp) {
        super(req,resp);
        // Cookies are read now, while req is set; reset nulls it later.
        parseCookies();
    }

    /**
     * Callbacks are handled one by one in array order; an exception from one leaves the rest of
     * the array unhandled.
     */
    public void handle(Callback[] callbacks) throws IOException {
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof HttpSetterCallback) {
                HttpSetterCallback hsc=(HttpSetterCallback) callbacks[i];
                handleSetterCb(hsc);
            } else if (callbacks[i] instanceof HttpGetterCallback) {
                HttpGetterCallback hgc=(HttpGetterCallback) callbacks[i];
                handleGetterCb(hgc);
            } else if(callbacks[i] instanceof AuthStateCallback) {
            	AuthStateCallback asc = (AuthStateCallback) callbacks[i];
            	handleAuthStateCb(asc);
            } else {
                // Other types go to the superclass handler, one callback at a time.
                super.handle(callbacks[i]);
            }
        }
        
    }
    
    private void parseCookies() {
        Cookie[] pils=req.getCookies();
        // getCookies returns null when the request carries no cookies, which leaves the map empty.
        if (pils == null) {
            return;
        }
        for (int i=0; i<pils.length; i++) {
            _cookies.put(pils[i].getName(), pils[i]);
        }
    }
    
    
    private void handleGetterCb(HttpGetterCallback hgc) throws IOException {
    	// After reset every getter callback gets null, whatever its type.
    	if(req == null) {
    		hgc.setValue(null);
    		return;
    	}
    	
        String name;
        switch (hgc.getType()) {
            case HttpCallback.HEADER:
                name=hgc.getName();
                
                // A host lookup is answered with the server name the container resolved rather
                // than the raw header text.
                if ("host".equalsIgnoreCase(name)) {
                	hgc.setValue(req.getServerName());
                } else {
                	hgc.setValue(req.getHeader(name));
                }
                
                break;
            case HttpCallback.COOKIE:
                name=hgc.getName();
                // Cookie values come from the map built in the constructor; an unknown name gives
                // null.
                if(_cookies.get(name) != null) {
                	Cookie cookie = (Cookie)_cookies.get(name);
                	hgc.setValue(cookie.getValue());
                }else{
                	hgc.setValue(null);
                }
                break;
                
            case HttpCallback.REQUEST_PARAMETER:
                // All values of the parameter as a String array, or null if the request lacks it.
                String[] names=req.getParameterValues(hgc.getName());
                hgc.setValue(names);
                break;
            case HttpCallback.CERTIFICATE:
                // The certificate attribute is passed on even when null; only a warning is traced.
                Object cert=req.getAttribute("javax.servlet.request.X509Certificate");
                if (cert == null) {
                    trace.warningT("handleGetterCb", "No certificate received");
                }
                hgc.setValue(cert);
                break;
            case HttpCallback.CLIENT_IP:
                hgc.setValue(req.getRemoteAddr());
                break;
                
            case HttpCallback.METHOD_TYPE:
                hgc.setValue(req.getMethod());
                break;
                
            case HttpCallback.IS_SECURE:
                hgc.setValue(Boolean.valueOf(req.isSecure()));
                break;
                
            case HttpCallback.BODY:
                // The servlet API allows only one of getInputStream and getReader per request; the
                // IllegalStateException is traced and rethrown to the caller of handle.
                try {
                	hgc.setValue(req.getInputStream());
                } catch(IllegalStateException e) {
                	trace.warningT("handleGetterCb", "The request imput stream cannot be retrieved " +
                			"because gerReader() method is already called.");
                	throw e;
                }
                break;
                
            case HttpCallback.SESSION_ATTRIBUTE:
                String attributeName = hgc.getName();
                if (attributeName != null) {
                    // getSession(true) creates a session if none exists, so even a read may start
                    // one.
                    Object attribute = req.getSession(true).getAttribute(attributeName);
                    hgc.setValue(attribute);
                } else {
                	hgc.setValue(null);
                }
                break;
                
            case HttpCallback.SESSION_ATTRIBUTE_NAMES:
            	Vector v = new Vector(15);
                Enumeration e = req.getSession(true).getAttributeNames();
                // Names are copied into a String array; a null enumeration gives an empty array.
                while (e != null && e.hasMoreElements()) {
                    v.add(e.nextElement());
                }
                hgc.setValue(v.toArray(new String[0]));
                break;
                
            case HttpCallback.REQUEST_ATTRIBUTE:
                attributeName = hgc.getName();
                if (attributeName != null) {
                    Object attribute = ((ServletRequest)req).getAttribute(attributeName);
                    hgc.setValue(attribute);
                } else {
                	hgc.setValue(null);
                }
                break;
                
            case HttpCallback.BODY_READER:
                try {                	
                    hgc.setValue(req.getReader());
                } catch(IllegalStateException e1) {
                	trace.warningT("handleGetterCb", 
                		"The request buffered reader cannot be retrieved " +
                		"because getInputStream() method is already called.");
                	throw e1;
                }
                break;
                
			// LOGON_TICKET is set-only; asking for it traces an error and leaves the callback's
			// value unchanged.
			case HttpCallback.LOGON_TICKET:
				trace.traceThrowableT(Severity.ERROR, "Logon ticket cannot be obtained using callback type LOGON_TICKET. "+
						"This type is used for setting logon tickets only.",
						new Exception());
				break;
                
            default:
                // Unknown types fail at once with IllegalArgumentException.
                throw new IllegalArgumentException("hgc.getType()==" + hgc.getType() + " not yet supported");
        }
    }
    
    private void handleSetterCb(HttpSetterCallback hsc) throws IOException {
    	// After reset setter callbacks are ignored without error.
    	if(resp == null) {
    		return;
    	}

    	String headerName;
    	String headerValue;
    	String attrName;
    	Object attrValue;
        switch (hsc.getType()) {
            case HttpCallback.HEADER:
            	headerName = hsc.getName();
            	headerValue = (String)hsc.getValue();
                resp.addHeader(headerName, headerValue);
                break;
            case HttpCallback.COOKIE:
            	Cookie cookie = new Cookie((hsc.getName()), (String)hsc.getValue());
                // Path "/" makes the cookie apply to every path on the server.
                cookie.setPath("/");
                resp.addCookie(cookie);
                break;
            case HttpCallback.RESPONSE_CODE:
                // The status must be given as a decimal String, e.g. "401"; anything else throws
                // NumberFormatException.
                resp.setStatus(Integer.parseInt(((String)hsc.getValue())));
                break;
            case HttpCallback.SESSION_ATTRIBUTE:
                attrName = hsc.getName();
                attrValue = hsc.getValue();
                req.getSession(true).setAttribute(attrName, attrValue);
                break;
            case HttpCallback.REMOVE_SESSION_ATTRIBUTE:
                attrName = hsc.getName();
                req.getSession(true).removeAttribute(attrName);
                break;
            case HttpCallback.REQUEST_ATTRIBUTE:
                attrName = hsc.getName();
                attrValue = hsc.getValue();
                ((ServletRequest)req).setAttribute(attrName, attrValue);
                break;
            case HttpCallback.SET_HEADER:
            	headerName = hsc.getName();
                headerValue = (String)hsc.getValue();
                resp.setHeader(headerName, headerValue);
                break;
            case HttpCallback.REMOVE_HEADER:
            	// Only traced; no header is changed.
            	trace.infoT("handleSetterCb", 
            		"Removing header from the request is not supported because " +
            		"we can't access the request that way.");
            	break;
			case HttpCallback.LOGON_TICKET:
	            // The ticket is only cached here and reaches the response in handleAuthStateCb, so
	            // it is not written unless a passed or logout-successful state follows.
	            mysapsso2Cookie.put(MYSAPSSO2_NAME, hsc.getValue());
	            trace.debugT("MYSAPSSO2 cookie added to the cache.");
	            break;
            default:
                throw new IllegalArgumentException("hsc.getType()==" + hsc.getType() + " not yet supported");
        }
    }
    
    public void reset(){
        // Drops both references so later callbacks no longer touch this request or response.
        req=null;
        resp=null;
    }

    private void handleAuthStateCb(AuthStateCallback asc) {
		// Only PASSED and LOGOUT_SUCCESSFUL write the cached ticket, e.g. a cached value "abc"
		// becomes the header "MYSAPSSO2=abc;path=/"; any other state only traces a warning.
		if (asc == AuthStateCallback.PASSED || asc == AuthStateCallback.LOGOUT_SUCCESSFUL) {
			if(mysapsso2Cookie.containsKey(MYSAPSSO2_NAME)) {
				StringBuffer sb = new StringBuffer("MYSAPSSO2=");
				String cookieValue = (String)mysapsso2Cookie.get(MYSAPSSO2_NAME);
				sb.append(cookieValue);
				sb.append(";path=/");
				// The map is not cleared, so each further passed or logout-successful state adds
				// the same header again.
				resp.addHeader("Set-Cookie", sb.toString());
				trace.debugT("MYSAPSSO2 cookie added to the response.");
			}
		} else {
			trace.warningT("Unsupported type of callback: " + asc);
		}
		
	}

}
