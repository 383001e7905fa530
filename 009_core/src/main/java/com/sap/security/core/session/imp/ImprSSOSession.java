package com.sap.security.core.session.imp;

import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.session.ISSOSession;
import com.sap.security.api.ticket.InfoUnit;
import com.sap.security.api.ticket.TicketException;
import com.sap.security.api.umap.IUserMapping;
import com.sap.security.api.umap.NoLogonDataAvailableException;
import com.sap.security.core.ticket.imp.Ticket;
import com.sap.security.core.util.imp.SSOUtils;
import com.sap.security.core.util.imp.Util;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionContext;

/**
 * SSO session backed by the MYSAPSSO2 logon ticket. Reads the ticket from
 * the request and issues a new ticket cookie as soon as user id and
 * authentication scheme are set.
 */
public class ImprSSOSession implements ISSOSession {

    // Session data.
    HttpServletRequest _request;
    HttpServletResponse _response;

    String _userid;
    String _ticket_string;
    Ticket _ticket;  // Uses infomation unit accessor to get portal attributes
    Map _attrs;      // All other attrs are stored directly in map.
    String _authscheme;
    long _creationTime;
    long _lastAccessed;

    // Ticket cache
    TicketCache _cache;

    /**
     * The static version string.
     */
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/session/imp/ImprSSOSession.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

    private static Location _s_trace =
        Location.getLocation("com.sap.engine.services.security.authentication.loginmodule.ticket");

    /**
     * Constructor for implementation of SSO2 sessions using SAP ITicket
     *
     * @param req    HttpServletRequest
     * @param resp   HttpServletResponse
     */
    public ImprSSOSession(HttpServletRequest req, HttpServletResponse resp) {
        _request = req;
        _response = resp;

        _userid = null;
        _ticket_string = null;
        _ticket = null;
        _attrs = new HashMap();
        _authscheme = null;

        _creationTime = System.currentTimeMillis();
        _lastAccessed = _creationTime;

        _cache = TicketCache.getInstance();

        init();
    }

    // Called from constructor to load ticket from cookie; and verify its content
    private void init() {
        _ticket_string = SSOSession.getSSOTicket(_request);

        if (_ticket_string != null) {

            // A cache hit skips verification entirely, so only tickets that were verified earlier,
            // or that generateTicket issued, reach the cache.
            ICachedTicket ict = _cache.getTicket(_ticket_string);
            if (ict == null) {
                // Ticket not in cache; create new Ticket object.
                _ticket = (Ticket) UMFactory.getInstance().getTicketVerifier();

                // Now  validate the ticket content using the ticket object
                try {
                    _ticket.setTicket(_ticket_string);
                    _ticket.verify();
                    _userid = _ticket.getUser("portal");

                    // A ticket with no "portal" user can still be accepted if its R/3 user maps
                    // back to a logon id. If it cannot, the ticket is discarded and the session
                    // counts as new.
                    if (_userid == null) {
                        // _userid  is null - try to read reverse mapping.
                        if (!readReverseMapping()) {
                            // No inverse mapping available for this user
                            _ticket = null;
                            _ticket_string = null;
                            return;
                        }
                    }

                } catch (Exception e) {
                    // Error condition; ticket not in correct format or not authenticated.
                    // We ignore this error condition and continue with a  _ticket_string
                    // == null. Set all invalid values back to null
                    _s_trace.traceThrowableT(Severity.ERROR, "init", "Ticket decoding/verification failed.", e);
                    // Any failure while parsing, verifying or mapping leaves the session without a
                    // ticket instead of throwing from the constructor.
                    _ticket = null;
                    _ticket_string = null;
                    return;
                }

                // If we are here: we have a valid ticket to cache.
                ict = _cache.putTicket(_ticket);
                if (ict == null) {
                    // Caching failed.
                    _ticket_string = null;
                    return;
                }

            }

            // We have a cached ticket.
            if (_userid == null) {
                // A user found by the reverse mapping is kept; otherwise the user comes from the
                // cached ticket entry.
                _userid = ict.getUser();
            }

            // Get authscheme information unit; requires 136
            // If it does not, the value will remain null.
            InfoUnit iu = null;
            // Reads the auth scheme from the info unit with tag 136, the same tag generateTicket
            // writes it under. The loop runs at most once because of the unconditional break, so
            // it acts as an if. When the unit is missing, _authscheme stays null and _creationTime
            // keeps its construction time.
            while ((iu = ict.getInfoUnit(136)) != null) {
                // There is an IU, probably the right one
                try {
                    // The scheme and the ticket's creation time are set together. If the UTF8
                    // decoding fails, neither is taken and the exception is dropped.
                    _authscheme = iu.getString("UTF8");
                    _creationTime = ict.getCreationTime();
                } catch (UnsupportedEncodingException ex) {
                }
                break;
            }
        }
    }

    // Read reverse mapping from the R/3 user of the ticket to the logon id.
    private boolean readReverseMapping() {
        IUserMapping imap = UMFactory.getUserMapping();
        String msys = UMFactory.getProperties().get("ume.r3.mastersystem", "");
        String r3user = null;
        String user = null;
        try {
            // The ticket's own user is the R/3 user name. It is mapped back to an access id in the
            // master system given by "ume.r3.mastersystem", which defaults to "".
            r3user = _ticket.getUser();
            // compute access id
            user = imap.getInverseMappingData(msys, r3user, (byte) 1);
            // get logon id
            IUser iuser = UMFactory.getUserFactory().getUser(user);
            if (iuser == null) {
                throw new IllegalStateException("No iuser object for user " + user);
            }
            // Takes the logon id from the first user account only.
            user = iuser.getUserAccounts()[0].getLogonUid();
        } catch (NoLogonDataAvailableException e) {
            _s_trace.traceThrowableT(Severity.ERROR, "readReverseMapping", "Error during computation of inverse mapping. R3User is " + r3user + ", Ticket is: " + this._ticket_string.substring(0, 45), e);
        } catch (TicketException e) {
            _s_trace.traceThrowableT(Severity.ERROR, "readReverseMapping", "Error during computation of inverse mapping. R3User is " + r3user + ", Ticket is: " + this._ticket_string.substring(0, 45), e);
        } catch (UMException e) {
            _s_trace.traceThrowableT(Severity.ERROR, "readReverseMapping", "Error during computation of inverse mapping. R3User is " + r3user + ", Ticket is: " + this._ticket_string.substring(0, 45), e);
        }
        // The scheme is forced to "default" even when the mapping failed. In that case user is
        // still the value reached before the exception, possibly null, and a null user makes this
        // return false.
        _userid = user;
        _authscheme = "default";
        return _userid != null;
    }

    public void setAttributes(Map map) {
        Iterator it = map.keySet().iterator();
        Exception ee = null;

        while (it.hasNext()) {
            Object o = it.next();
            internalSetAttribute(o, map.get(o));
        }

        // Reserved keys are applied first and a ticket is generated once at most, after all
        // entries are set. Once user id and auth scheme are both present, every call issues a new
        // ticket cookie.
        if (isTicketGenerationReady()) {
            try {
                generateTicket();
            } catch (java.io.UnsupportedEncodingException e) {
                ee = e;
            } catch (java.io.IOException e) {
                ee = e;
            } catch (com.sap.security.api.ticket.TicketException e) {
                ee = e;
            }
            if (ee != null) {
                _s_trace.traceThrowableT(Severity.ERROR, "setAttribute", "Ticket creation failed...", ee);
                // Ticket failures surface unchecked, and the original cause is kept only in the
                // trace.
                throw new RuntimeException("Unexpected exception: Ticket creation failed");
            }
        }
    }

    // ISSOSession

    /**
     * Sets the specified value to a named attribute of the session. A special name "j_authscheme"
     * could be used for set the value of property j_authscheme.
     *
     * @param key java.lang.String
     * @param value java.lang.Object
     */
    public void setAttribute(String key, Object value) {
        // The value is stored before the readiness check, so setting the second of user id and
        // auth scheme triggers ticket creation. Later calls with any key issue the ticket again.
        internalSetAttribute(key, value);

        Exception ee = null;
        if (isTicketGenerationReady()) {
            try {
                generateTicket();
            } catch (java.io.UnsupportedEncodingException e) {
                ee = e;
            } catch (java.io.IOException e) {
                ee = e;
            } catch (com.sap.security.api.ticket.TicketException e) {
                ee = e;
            }
            if (ee != null) {
                _s_trace.traceThrowableT(Severity.ERROR, "setAttribute", "Ticket creation failed...", ee);
                throw new RuntimeException("Unexpected exception: Ticket creation failed");
            }
        }
    }

    public long getCreationTime() {
        return _creationTime;
    }

    public String getId() {

        try {
            if (_ticket != null) {
                // A session with a ticket is identified by the MD5 hash of the ticket string, so
                // every session built from the same ticket shares this id. Without a ticket, the
                // identity hash of this object is used.
                return Util.createMD5HashValue(_ticket.getTicket());
            }
        } catch (TicketException e) {
            _s_trace.traceThrowableT(Severity.WARNING, "getId()", "Unexpected exception occured.", e);
            return null;
        }

        return "" + System.identityHashCode(this);
    }

    public long getLastAccessedTime() {
        return _lastAccessed;
    }

    public void setMaxInactiveInterval(int interval) {
    }

    public int getMaxInactiveInterval() {
        // Non existent right now.
        return 0;
    }

    /**
     * Returns an attribute of the session. A special name "j_authscheme"
     * could be used for a get value of property j_authscheme.
     *
     * @param key java.lang.String
     * @return java.lang.Object
     */
    public Object getAttribute(String key) {
        // For compatibility: userid is attribute
        if ("com.sap.security.user_id".equals(key)) {
            return _userid;
        }

        // Get authscheme
        if ("j_authscheme".equals(key)) {
            return _authscheme;
        }

        if ("$MYSAPSSO$".equals(key)) {
            return _ticket_string;
        }

        return _attrs.get(key);
    }

    /**
     * Returns an enumerator of object that can be used to iterate through all attribute names
     * @return java.util.Enumeration
     */
    public Enumeration getAttributeNames() {

        // Enumerator. This works, as the keySet from a HashMap directly
        // back-references the MAP.
        final Iterator it = _attrs.keySet().iterator();
        // The user id and auth scheme are copied now and returned after all map keys. Values set
        // later are not reflected in the enumeration.
        final String user = _userid;
        final String authsc = _authscheme;


        // The enumeration yields the map keys first, then the user id value, then the auth scheme
        // value. It always ends with exactly two extra elements.
        return new Enumeration() {
            boolean _bHadUser = false; // when fake user was handed over
            // authscheme is necessary, userid still only may be fake
            boolean _bHadAuthscheme = false;

            public boolean hasMoreElements() {
                // nextElement should/may not return null, while we
                // have to skip fake userid and authscheme from the _attrs map
                // remember if they are returned or not.
                if (it.hasNext()) {
                    return true;
                }
                if (!_bHadUser) {
                    return true;
                }
                if (!_bHadAuthscheme) {
                    return true;
                }
                return false;
            }

            public Object nextElement() {
                if (it.hasNext()) {
                    return it.next();
                }
                if (!_bHadUser) {
                    _bHadUser = true;
                    return user;
                }
                if (!_bHadAuthscheme) {
                    _bHadAuthscheme = true;
                    return authsc;
                }
                // Should never be reached
                return null;
            }
        };
    }

    // Internal handler for setting a single attribute
    private void internalSetAttribute(Object key, Object value) {
        // The reserved keys go to fields and never into _attrs. The casts require String values.
        if ("com.sap.security.user_id".equals(key)) {
            // userid is compat
            _userid = (String) value;
        } else if ("j_authscheme".equals(key)) {
            _authscheme = (String) value;
        } else {
            _attrs.put(key, value);
        }
    }

    // Called during setAttribute-calls if enough data has been collected to generate
    // a usable ticket.
    private void generateTicket() throws java.io.UnsupportedEncodingException,
        java.io.IOException,
        com.sap.security.api.ticket.TicketException {
        // Use generator to create new ticket
        _ticket = (Ticket) UMFactory.getInstance().getTicketVerifier();
        // The verifier object is reused as a generator here. Its user and info units are filled in
        // before create() is called.
        _ticket.setMode(1);

        // Add users
        IUser user = (IUser) _attrs.get(IUser.class);
        String userR3 = null;
        try {
            // A failed R/3 lookup is only traced. The ticket is then created without an R/3 user,
            // carrying just the portal user id unit.
            userR3 = UMFactory.getUserMapping().getR3UserName(user, null, null, false);
        } catch (UMException e) {
            _s_trace.traceThrowableT(Severity.ERROR, "generateTicket", "Couldn't get R/3 user name", e);
        }
        if (userR3 != null) {
            _ticket.setUser(userR3);
        }

        // Create a userid information unit
        InfoUnit iuUserID = new InfoUnit(32, InfoUnit.jcharToUTF8("portal" + ":" + _userid));
        _ticket.addInfoUnit(iuUserID);
        //set tag 0x888 ( = 136) for authscheme
        if (_authscheme != null) {
            InfoUnit iuAuthscheme = new InfoUnit(136, InfoUnit.jcharToUTF8(_authscheme));
            _ticket.addInfoUnit(iuAuthscheme);
        }
        // Create the ticket in a privileged block.
        // This could create TicketException, UnsupportedEncodingException and IOException
        try {
            final Ticket _t = _ticket;
            // create() runs inside doPrivileged so that the permissions of the calling code do not
            // limit ticket creation. The checked exceptions are unwrapped below so callers see the
            // same types as a direct call would throw.
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws TicketException, UnsupportedEncodingException, IOException {
                    _t.create();
                    return null;
                }
            });
        } catch (PrivilegedActionException pae) {
            Exception exc = pae.getException();
            if (exc instanceof TicketException) {
                throw (TicketException) exc;
            } else if (exc instanceof UnsupportedEncodingException) {
                throw (UnsupportedEncodingException) exc;
            } else if (exc instanceof IOException) {
                throw (IOException) exc;
            } else {
                // Any other checked exception from run() is rethrown unchecked, keeping only its
                // text.
                throw new RuntimeException(exc.toString());
            }
        }

        _ticket_string = _ticket.getTicket();

        // Re-enter ticket into cache.
        _ticket.setTicket(_ticket_string);
        _cache.putTicket(_ticket);

        // Create and add response cookie...
        addCookieToResponse();
    }

    /*
     * Create and add response cookie "MYSAPSSO2" with the escaped ticket string,
     * MaxAge=-1 and Path = "/".
     */
    private void addCookieToResponse() {
        // The ticket string is Base64-like text, so '+', '/' and '=' are percent-escaped to keep
        // them out of the raw cookie value. Each replacement lengthens the buffer by two, and
        // because the inserted "%xx" contains none of these characters, the loop steps over it.
        // For example, "ab+c=" becomes "ab%2Bc%3D".
        StringBuffer replaced_cookie = new StringBuffer(_ticket_string);
        for (int i = 0; i < replaced_cookie.length(); i++) {
            if (replaced_cookie.charAt(i) == '+') {
                replaced_cookie.replace(i, i + 1, "%2B");
            } else if (replaced_cookie.charAt(i) == '/') {
                replaced_cookie.replace(i, i + 1, "%2F");
            } else if (replaced_cookie.charAt(i) == '=') {
                replaced_cookie.replace(i, i + 1, "%3D");
            }
        }

        if (UMFactory.getProperties().getBoolean("ume.logon.httponlycookie", true)) {
            // HttpOnly is appended to the value text itself, since this Cookie API has no setter
            // for it. The property defaults to true.
            replaced_cookie.append("; " + "HttpOnly");
        }

        // Set the cookie to the response
        Cookie cookie = new Cookie("MYSAPSSO2", replaced_cookie.toString());

        cookie.setPath("/");

        // Add cookie domain entry; if valid only
        String domain = UMFactory.getProperties().get("ume.logon.security.cookie_domain", SSOUtils.getSSOCookieDomain(_request));
        if (domain != null) {
            cookie.setDomain(domain);
        }

        cookie.setSecure(UMFactory.getProperties().getBoolean("ume.logon.security.enforce_secure_cookie", false));

        // Set lifetime
        cookie.setMaxAge(-1);

        // Add (or replace) cookie to the response.
        _response.addCookie(cookie);
    }

    // Ticket generation is ready as soon as we have a usable _userid and _authscheme.
    private boolean isTicketGenerationReady() {
        // Both user id and auth scheme are required. Clearing either one through removeAttribute
        // stops any further ticket generation.
        return _userid != null && _authscheme != null;
    }

    /**
     * Removes the attribute with the specified name from the session. A special name "j_authscheme"
     * could be used for remove the value of property j_authscheme.
     * @param key java.lang.String
     */
    public void removeAttribute(String key) {

        if ("com.sap.security.user_id".equals(key)) {
            _userid = null;
        } else if ("j_authscheme".equals(key)) {
            _authscheme = null;
        } else {
            _attrs.remove(key);
        }
    }

    /**
     * Invalidates the session.
     */
    public void invalidate() {
        // The cookie must be cleared before _request and _response are nulled below, because
        // removeCookie needs both.
        removeCookie();

        // _ticket_string == active Ticket...
        _cache.removeTicket(_ticket_string);

        // erase data, reset vars.
        _request = null;
        _response = null;
        _userid = null;
        _ticket_string = null;
        _ticket = null;
        _attrs.clear();
        _authscheme = null;
        _creationTime = System.currentTimeMillis();
        _lastAccessed = _creationTime;
    }

    private void removeCookie() {
        // Only when request is available...
        Cookie cookies[];
        Cookie ck;
        if (_request != null) {
            cookies = _request.getCookies();
            String domain = SSOUtils.getSSOCookieDomain(_request);
            if (cookies != null) {
                for (int i = 0; i < cookies.length; i++) {
                    ck = cookies[i];
                    if (ck.getName().equals("MYSAPSSO2")) {
                        // Remove this cookie
                        ck.setMaxAge(-1);
                        ck.setValue("");
                        if (domain != null) {
                            ck.setDomain(domain);
                        }
                        ck.setPath("/");

                        _response.addCookie(ck);
                    }
                }
            }
        }
    }

    /**
     * Returns boolean indicating if the session is new. A session is new if not yet an SSO2 cookie is present
     * @return boolean - indicates if session is new.
     */
    public boolean isNew() {
        // A session counts as new whenever there is no valid ticket string, whether the cookie was
        // absent, rejected or not cached.
        return _ticket_string == null;
    }

    public ServletContext getServletContext() {
        // ignore
        return null;
    }

    public HttpSessionContext getSessionContext() {
        // ignore
        return null;
    }

    public Object getValue(String name) {
        return getAttribute(name);
    }

    public String[] getValueNames() {
        // ignore
        return null;
    }

    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    public void removeValue(String name) {
        removeAttribute(name);
    }

}
