/*
 * Backs an ISSOSession with the single sign-on ticket cookie. setRequest reads the raw ticket
 * string from the request's cookies. getVerifiedTicket turns it into a verified Ticket only when
 * the user ID or authscheme is first asked for. Setting the user ID, through setAttribute or
 * setAttributes, builds a new ticket with the portal user, an optional R/3 user and an authscheme,
 * creates it in a privileged block and writes it URL-escaped as a browser-session cookie; removing
 * the user writes an empty cookie instead. The ticketString and ticket fields are the shared
 * state, other attributes live only in a Hashtable, and identity and equality come from an MD5
 * hash of the ticket string.
 */
package com.sap.security.core.session.imp;

import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.logon.IAuthScheme;
import com.sap.security.api.session.ISSOSession;
import com.sap.security.api.ticket.InfoUnit;
import com.sap.security.api.ticket.TicketException;
import com.sap.security.api.ticket.TicketVerifier;
import com.sap.security.core.InternalUMFactory;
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
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionContext;

/**
 * An ISSOSession that keeps the logged-on user in the single sign-on ticket
 * cookie (<code>MYSAPSSO2</code>). The user ID and the authscheme are read from
 * the ticket sent with the request; setting the user ID creates a new ticket
 * and writes it as cookie to the response.
 */
public class SSOSession
    implements
      ISSOSession
{
    /**
     * The name of the single sign-on cookie
     */
    public final static String SSOTICKET_ALIAS = "MYSAPSSO2";
    /**
     * Version of the delivered resource.
     */
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/session/imp/SSOSession.java#2 $"
            + " from $DateTime: 2007/10/31 16:23:11 $"
            + " ($Change: 23124 $)";
    /**
     * Request attribute holding the client certificate.
     */
    private static final String DEF_CERTIFICATE_ATTR = "javax.servlet.request.X509Certificate";
    /**
     * Bit flags for the origin argument of getSSOTicket, tested with (origin & flag) == flag, so
     * several sources can be combined in one byte.
     */
    private static final byte TICKET_FROM_COOKIES = 0x02;
    /**
     * The cast makes this -1, with all eight bits set, so the test in getSSOTicket succeeds for
     * every origin flag.
     */
    private static final byte TICKET_FROM_EVERYWHERE = (byte) 0xFFFFFFFF;
    private static final byte TICKET_FROM_REQUEST = 0x01;
    private static final byte TICKET_FROM_REQUEST_ATTRIBUTES = 0x04;
    /**
     * The trace.
     */
    private static Location trace = com.sap.tc.logging.Location
            .getLocation("com.sap.engine.services.security.authentication.loginmodule.ticket");
    /**
     * Attributes other than the ticket-backed user ID; a resolved j_authscheme is cached here, and
     * clones made by cloneThis share this same table.
     */
    private Hashtable attributes;
    /**
     * Set with constructor. Contains the creation time of this object.
     */
    private long creationTime;
    /**
     * Only stored and returned; nothing in this class acts on the value.
     */
    private int maxInactiveInterval;
    private HttpServletRequest req = null;
    private HttpServletResponse resp = null;
    private DefaultSAPSessionFactory sess_fac = null;
    /**
     * Whether the R/3 user in the ticket is accepted when the portal user is
     * missing.
     */
    private boolean mTryR3User = true;
    /**
     * Null until getVerifiedTicket verifies ticketString, after a failed verification, and after
     * the ticket string changes in setRequest.
     */
    private Ticket ticket = null;
    /**
     * Raw ticket as read and %XX-decoded from the cookie, or as created by setSSOCookie; set to an
     * empty string when the user is removed.
     */
    private String ticketString = null;
    /**
     * The cookie domain used for the single sign-on cookie
     */
    private String domain = null;

    /**
     * The constructor to use
     */
    public SSOSession(HttpServletRequest req,
            HttpServletResponse resp)
    {
        // setRequest reads the ticket string and the cookie domain from the request; with a null
        // request, as in cloneThis, ticketString stays null.
        setRequest(req);
        setResponse(resp);
        this.creationTime = System.currentTimeMillis();
        attributes = new Hashtable();
        // get option for R3 user
        mTryR3User = UMFactory.getProperties().getBoolean("login.try_r3_user", true);
        sess_fac = (DefaultSAPSessionFactory) DefaultSAPSessionFactory.getInstance(null);
    }

    // clone
    SSOSession cloneThis()
    {
        // Null request and response mean the constructor reads no cookies, so every ticket field
        // is copied in afterwards.
        SSOSession nsess = new SSOSession(null, null);
        nsess.creationTime = this.creationTime;
        // The same Hashtable reference is handed over, so attribute changes in either session are
        // seen by both.
        nsess.attributes = this.attributes;
        // Verifying here stores the Ticket in both this session and the clone, so the clone never
        // verifies the string again.
        nsess.ticket = this.getVerifiedTicket();
        nsess.ticketString = this.ticketString;
        return nsess;
    }

    /**
     * Returns the attribute. The user ID and the authscheme are taken from the
     * SSO ticket, <code>$MYSAPSSO$</code> returns the ticket string.
     */
    public Object getAttribute(String name)
    {
        String functionname = "getAttribute";
        Object rc = null;
        // For the user ID this map value is overwritten below, so a stored user ID is never
        // returned for that name.
        rc = attributes.get(name);
        if ("com.sap.security.user_id".equals(name))
        {
            ticket = getVerifiedTicket();
            if (this.ticket == null)
                return null;
            Date current = new Date();
            Calendar expDate = ticket.getExpirationDate();
            // A verified but expired ticket counts as no user. For example, with an expiry of
            // 10:00 and a current time of 10:01, compareTo is positive and null is returned.
            if (current.compareTo(expDate.getTime()) > 0)
            {
                return null;
            }
            rc = getUserIDFromTicket(ticket);
        }
        else if ("j_authscheme".equals(name))
        {
            // A value already in the map, whether cached or put by setAttribute or setAttributes,
            // wins; only a missing value is resolved from the ticket.
            if (rc == null)
            {
                ticket = getVerifiedTicket();
                if (this.ticket == null)
                    return null;
                String authSchemeName = getAuthschemeFromTicket(ticket);
                // The authscheme object is looked up by the name in the ticket, and its own name
                // is what gets returned and cached.
                IAuthScheme authScheme = InternalUMFactory.getAuthSchemeFactory()
                        .getAuthScheme(authSchemeName);
                if (authScheme == null)
                {
                    trace.warningT(functionname, "Authscheme in ticket " + authSchemeName
                            + " cannot be found!");
                }
                else
                    rc = authScheme.getName();
                // Hashtable rejects null values, and leaving the entry out also lets the next call
                // try to resolve it again.
                if (rc != null)
                    attributes.put(name, rc);
            }
        }
        else if ("$MYSAPSSO$".equals(name))
        {
            // Returns the string as read or created, whether or not it has been verified.
            return ticketString;
        }
        return rc;
    }

    /**
     * Calls <code>getAttribute(string)</code>
     * 
     * @deprecated
     * @see javax.servlet.http.HttpSession#getValue(java.lang.String)
     */
    public Object getValue(String str)
    {
        return getAttribute(str);
    }

    /**
     * Filled with the IUser class on the first setAttributes call; that Class object is the map
     * key that marks the user entry.
     */
    static Class iUserClass;

    public void setAttributes(Map atts)
    {
        String userID = null;
        String userIDR3 = null;
        String authschemeName = null;
        IUser user = null;

        // One pass over the map: the IUser entry is taken out as the user, every other entry is
        // copied into attributes, and the user ID and authscheme strings are also picked out.
        Iterator it = atts.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry) it.next();
            if (entry.getKey().equals(iUserClass == null
                ? iUserClass = classForName("com.sap.security.api.IUser")
                : iUserClass))
            {
                user = (IUser) entry.getValue();
            }
            else
            {
                attributes.put(entry.getKey(), entry.getValue());
            }
            if (entry.getKey().equals("com.sap.security.user_id"))
            {
                userID = (String) entry.getValue();
            }
            else if (entry.getKey().equals("j_authscheme"))
            {
                authschemeName = (String) entry.getValue();
            }
        }
        try
        {
            // The R/3 name is mapped from the IUser; if mapping fails, the failure is logged, the
            // name stays null and the ticket is built without an R/3 user.
            userIDR3 = UMFactory.getUserMapping().getR3UserName(user, null, null, false);
        }
        catch (UMException umex)
        {
            trace.traceThrowableT(Severity.WARNING, "setAttributes" , "", umex);
        }
        // A single ticket is built from all three values; a null or empty user ID clears the
        // cookie instead.
        setSSOCookie(userID, authschemeName, userIDR3);
    }

    /**
     * Make sure to set user new in ticket properly in case the user is set.
     */
    public void setAttribute(String name, Object value)
    {
        if ("com.sap.security.user_id".equals(name))
        {
            String userID = (String) value;
            // The current user is read from the existing ticket before it is replaced; this is
            // null when there is no ticket or it has expired.
            String oldUID = (String) getAttribute("com.sap.security.user_id");
            if (value != null && !value.equals(oldUID))
            {
                trace.warningT("setAttribute" ,
                        "trying to set user which is different from user that is already set. Old user: "
                                + oldUID + ", new User: " + userID);
            }
            trace
                    .warningT("setAttribute" ,
                            "trying to set user without authscheme or R3 user.");
            // The authscheme is read before setSSOCookie replaces the ticket, so the new ticket
            // carries the old session's authscheme, whether cached or read from the old ticket.
            // The new ticket has no R/3 user.
            setSSOCookie(userID, (String) getAttribute("j_authscheme"), null);
        }
        // Stored for every name, the user ID included, although getAttribute answers the user ID
        // from the ticket.
        attributes.put(name, value);
    }

    /**
     * Calls <code>setAttribute(String, Object)</code>
     * 
     * @deprecated
     * @see javax.servlet.http.HttpSession#putValue(java.lang.String,
     *      java.lang.Object)
     */
    public void putValue(String name, Object value)
    {
        setAttribute(name, value);
    }

    public void removeAttribute(String name)
    {
        if ("com.sap.security.user_id".equals(name))
        {
            // Clearing both fields drops the user from this session, and deleteCookie makes the
            // browser replace its cookie with an empty one.
            ticketString = "";
            ticket = null;
            deleteCookie();
        }
        attributes.remove(name);
    }

    /**
     * @deprecated
     * @see javax.servlet.http.HttpSession#removeValue(java.lang.String)
     */
    public void removeValue(String str)
    {
        removeAttribute(str);
    }

    public void invalidate()
    {
        // Removing the user ID clears the ticket and cookie; removing the authscheme keeps a
        // cached value from reaching a later user of this object.
        removeAttribute("com.sap.security.user_id");
        removeAttribute("j_authscheme");
        attributes.clear();
    }

    public boolean isNew()
    {
        return getId() == null;
    }

    public long getCreationTime()
    {
        return this.creationTime;
    }

    public long getLastAccessedTime()
    {
        // Access times are not tracked, so this is always 0.
        return 0;
    }

    public void setMaxInactiveInterval(int interval)
    {
        maxInactiveInterval = interval;
    }

    public int getMaxInactiveInterval()
    {
        return this.maxInactiveInterval;
    }

    public Enumeration getAttributeNames()
    {
        // Only the in-memory map is listed; the ticket's user ID appears only if it was also put
        // there.
        return attributes.keys();
    }

    private final static String getSSOTicket(HttpServletRequest req, byte origin)
    {
        Cookie[] cookies = req.getCookies();
        Cookie ticketCookie = null;
        String strTicket = null;
        StringBuffer bufTicket = null;
        // Sources are tried in order: request parameter, then cookie, then request attribute. A
        // later source is consulted only while nothing has been found.
        if ((origin & TICKET_FROM_REQUEST) == TICKET_FROM_REQUEST)
        {
            String s = req.getParameter(SSOTICKET_ALIAS);
            if (s != null) bufTicket = new StringBuffer(s);
        }
        if (cookies != null && bufTicket == null && (origin & TICKET_FROM_COOKIES) == TICKET_FROM_COOKIES)
        {

            // The loop does not stop at a match, so with several cookies of this name the last
            // non-empty one wins, while an empty one returns null at once.
            for (int i = 0; i < cookies.length; i++)
                if (cookies[i].getName().equals(SSOTICKET_ALIAS))
                {
                    String __value = cookies[i].getValue();
                    // empty value (set during logoff)? do not take it
                    if (null == __value || __value.trim().equals(""))
                    {
                        // Returning here also skips the request-attribute source.
                        return null;
                    }
                    else
                    {
                        bufTicket = new StringBuffer(__value);
                    }
                }
        }
        if (bufTicket == null && (origin & TICKET_FROM_REQUEST_ATTRIBUTES) == TICKET_FROM_REQUEST_ATTRIBUTES)
        {
            String str = (String) req.getAttribute(SSOTICKET_ALIAS);
            if (str != null)
            {
                bufTicket = new StringBuffer(str);
            }
        }
        // Strip leading blanks from cookie:
        if (bufTicket != null)
        {
            // Only leading spaces are removed; for example "  AB" becomes "AB". An all-blank value
            // becomes empty and yields null below.
            while (bufTicket.length() > 0 && 0x20 == bufTicket.charAt(0))
            {
                bufTicket.delete(0, 1);
            }
        }
        if (bufTicket != null && bufTicket.length() > 0)
        {
            // decode %XX escapes
            for (int i = 0; i < bufTicket.length(); i++)
            {
                if (bufTicket.charAt(i) == '%')
                {
                    // The two characters after '%' are read as hex; for "AB%2Bcd" at index 2,
                    // substring(3, 5) is "2B", which gives 43.
                    int c = Integer.parseInt(bufTicket.substring(i + 1, i + 3), 16);
                    // A single byte turned into a String with the platform default charset, so 43
                    // becomes "+".
                    String s = new String(new byte[]
                    {
                        (byte) c
                    });
                    // Three characters become one and the loop moves to the next index, so the
                    // decoded character is not examined again; "%25" yields a literal '%'.
                    bufTicket.replace(i, i + 3, s);
                }
            }
            strTicket = bufTicket.toString();
        }
        return strTicket;
    }

    private Ticket getVerifiedTicket()
    {
        // Verification runs only when nothing is cached and a string exists; the result is reused
        // until setRequest sees a different string or the user is removed.
        if (ticket == null && ticketString != null)
        {
            try
            {
                ticket = (Ticket) UMFactory.getInstance().getTicketVerifier();
                // Mode 0 is set here before the stored string is parsed and verified.
                ticket.setMode(0);
                ticket.setTicket(this.ticketString);
                ticket.verify();
            }
            catch (Exception te)
            {
                trace.traceThrowableT(Severity.ERROR, "getVerifiedBufferingTicket", "Ticket authentication failed.", te);
                // On failure the field stays null, so callers see no user and the next call tries
                // to verify again.
                ticket = null;
            }
        }
        return ticket;
    }

    /**
     * Supporting objects need to know the ticket.
     * 
     * @return The ticket string from the SSO cookie, or null.
     */
    public static String getSSOTicket(HttpServletRequest req)
    {
        // The public variant reads only the cookie, never the request parameter or attribute.
        return getSSOTicket(req, TICKET_FROM_COOKIES);
    }

    /**
     * Clears the SSO cookie sent with the request in the response.
     */
    private void deleteCookie()
    {
        // The request supplies the cookie objects to overwrite; with no request, nothing is
        // written.
        if (req != null)
        {
            Cookie[] cookies = req.getCookies();
            if (cookies != null)
            {
                for (int i = 0; i < cookies.length; i++)
                    if (cookies[i].getName().equals(SSOTICKET_ALIAS))
                    {
                        // The cookie becomes a browser-session cookie with an empty value, which
                        // getSSOTicket treats as no ticket.
                        cookies[i].setMaxAge(-1);
                        cookies[i].setValue("");
                        if (domain != null)
                            cookies[i].setDomain(domain);
                        // Path "/" matches the path setSSOCookie uses, so the browser replaces
                        // that cookie.
                        cookies[i].setPath("/");
                        resp.addCookie(cookies[i]);
                    }
            }
        }
    }

    /**
     * Creates an SSO ticket for the user and sets it as cookie in the response.
     * If no user is given, the cookie is cleared.
     * 
     * @param userID
     *            The user to be written into the ticket.
     */
    private void setSSOCookie(final String userID, final String authschemeName, String userIDR3)
    {
        try
        {
            if (userID == null || "".equals(userID))
            {
                // no user is given: release the cookie used for single sign on
                // by clearing its information.
                ticketString = "";
                ticket = null;
                trace.infoT("setSSOCookie", "Remove SSO cookie.");
                deleteCookie();
                return;
            }
            final Ticket t = (Ticket) UMFactory.getInstance().getTicketVerifier();
            t.setMode(1);
            // An R/3 user is set only when the mapping produced one.
            if (userIDR3 != null)
                t.setUser(userIDR3);
            // Info unit 32 holds the user ID prefixed with "portal:" and encoded as UTF-8.
            final InfoUnit iuUserID = new InfoUnit(32, InfoUnit
                    .jcharToUTF8("portal:" + userID.toString()));
            t.addInfoUnit(iuUserID);
            if(authschemeName != null)
            {
              // Info unit 136 holds the authscheme name, which getAuthschemeFromTicket reads back.
              InfoUnit iuAuthscheme = new InfoUnit(136,
                  InfoUnit.jcharToUTF8(authschemeName));
              t.addInfoUnit(iuAuthscheme);
            }
            try
            {
                // The privileged block makes creation depend on this code's permissions, not on
                // those of the callers on the stack.
                AccessController.doPrivileged(new PrivilegedExceptionAction()
                {
                    public Object run() throws TicketException, UnsupportedEncodingException, IOException
                    {
                        t.create();
                        return null;
                    }
                });
            }
            catch (PrivilegedActionException pae)
            {
                // The wrapped exception is rethrown as its own checked type so the outer catch
                // blocks log it; any other type becomes a RuntimeException that is not caught here
                // and leaves the method.
                Exception exc = pae.getException();
                // Quite cumbersome because exc is of type Exception:
                if (exc instanceof TicketException)
                    throw (TicketException) exc;
                else if (exc instanceof UnsupportedEncodingException)
                    throw (UnsupportedEncodingException) exc;
                else if (exc instanceof IOException)
                    throw (IOException) exc;
                else
                    throw new RuntimeException(exc.toString());
            }
            ticketString = t.getTicket();
            // The new string is wrapped without verification; because ticket is no longer null,
            // getVerifiedTicket returns this wrapper as it is.
            ticket = getThisTicketAsVerifiedTicket(ticketString);
            ticketString = ticket.getTicket();
            StringBuffer replaced_cookie = new StringBuffer(ticket.getTicket());
            // Percent-encodes '+', '/' and '=', the reverse of the decoding in getSSOTicket; for
            // example "a+b=" becomes "a%2Bb%3D". The '2', 'B' and similar characters written after
            // '%' are not special, so stepping over them is harmless.
            for (int i = 0; i < replaced_cookie.length(); i++)
            {
                if (replaced_cookie.charAt(i) == '+')
                    replaced_cookie.replace(i, i + 1, "%2B");
                else if (replaced_cookie.charAt(i) == '/')
                    replaced_cookie.replace(i, i + 1, "%2F");
                else if (replaced_cookie.charAt(i) == '=')
                    replaced_cookie.replace(i, i + 1, "%3D");
            }
            // The flag is appended to the cookie value itself; the property defaults to true.
            if (UMFactory.getProperties().getBoolean("ume.logon.httponlycookie",
                true))
            {
                // Mark the cookie as HttpOnly
                replaced_cookie.append("; HttpOnly" );
            }
            // Create a single-sign on ticket
            Cookie cookie = new Cookie(SSOTICKET_ALIAS, replaced_cookie.toString());
            // Use path "/" so the cookie is visible in the entire domain:
            cookie.setPath("/");
            // This local variable hides the field of the same name; the cookie domain comes from
            // the property, with the request's SSO domain as the default, while deleteCookie uses
            // the field set in setRequest.
            String domain = UMFactory.getProperties().get("ume.logon.security.cookie_domain",
                    SSOUtils.getSSOCookieDomain(req));
            if (domain != null)
            {
                cookie.setDomain(domain);
            }
            // Secure flag as configured:
            cookie.setSecure(UMFactory.getProperties().getBoolean("ume.logon.security.enforce_secure_cookie",
                false));
            // No MAX_AGE: the cookie is purged with the browser process
            cookie.setMaxAge(-1);
            // ticketString and ticket were already updated above; only after that is the cookie
            // added to the response.
            resp.addCookie(cookie);
        }
        catch (TicketException te)
        {
            // These failures are logged, not rethrown, and no cookie is added to the response.
            trace.traceThrowableT(Severity.ERROR, "setSSOCookie", "Ticket creation failed for the following reason: ", te);
        }
        catch (UnsupportedEncodingException uee)
        {
            trace.traceThrowableT(Severity.ERROR, "setSSOCookie", "Ticket creation failed for the following reason: ", uee);
        }
        catch (IOException ie)
        {
            trace.traceThrowableT(Severity.ERROR, "setSSOCookie", "Ticket creation failed for the following reason: ", ie);
        }
    }

    /**
     * Wraps the ticket string in a ticket that is not verified again.
     */
    private Ticket getThisTicketAsVerifiedTicket(String ticketString)
    {
        // If setTicket fails, the error is logged and the unparsed verifier is still returned.
        Ticket t = (Ticket) UMFactory.getInstance().getTicketVerifier();
        try
        {
            t.setTicket(ticketString);
        }
        catch (Exception e)
        {
            trace.traceThrowableT(Severity.ERROR, "getThisTicketAsVerifiedTicket",
                    "Ticket creation failed for the following reason: ", e);
        }
        ((TicketVerifier) t).setEnforceVerify(false);
        return t;
    }

    private String getUserIDFromTicket(Ticket t)
    {
        String function_name = "getUserIDFromTicket";
        String userID = null;
        if (ticket != null)
        {
            try
            {
                // The portal user is tried first; the R/3 user is used only when login.try_r3_user
                // allows it.
                userID = t.getUser("portal");
                if (userID == null && mTryR3User == true)
                {
                    // No portal user: accept R/3 user...
                    trace.infoT(function_name, "Portal user empty. Trying R/3 user.");
                    userID = t.getUser();
                }
                if (userID == null)
                {
                    trace.errorT(function_name, "Portal user in ticket is null.");
                    // Thrown so that a ticket with no user takes the same path as a read error: it
                    // is logged and null is returned.
                    throw new com.sap.security.api.UMException("Incorrect ticket received (without a user in it).");
                }
            }
            catch (Exception te)
            {
                trace.traceThrowableT(Severity.ERROR, function_name, "Ticket authentication failed.", te);
                userID = null;
            }
        }
        return userID;
    }

    /**
     * Extracts the authscheme from the ticket. If there is no authscheme in the
     * ticket, the configured default (normally "default") is returned.
     */
    private String getAuthschemeFromTicket(Ticket t)
    {
        String function_name = "getAuthschemeFromTicket";
        // This default, "default" unless configured, is returned when info unit 136 is missing or
        // reading it fails.
        String authscheme = UMFactory.getProperties().get("ume.logon.authscheme.empty",
                "default");
        // Use InfoUnits from ticket
        InfoUnit iu;
        try
        {
            iu = t.getInfoUnit(136);
            if (iu != null)
            {
                // get it as UTF-8 String:
                authscheme = iu.getString("UTF8");
            }
            else
            {
                trace
                        .warningT(
                                function_name,
                                "No Authscheme found in ticket. Using default for backward-compatability to EP5 tickets.");
            }
        }
        catch (Exception te)
        {
            trace.traceThrowableT(Severity.ERROR, "Ticket authentication failed.", te);
            trace.errorT(function_name, "Ticket authentication failed. Error " + te + "reported.");
        }
        return authscheme;
    }

    /**
     * Not supported.
     * 
     * @return null
     */
    public String[] getValueNames()
    {
        return null;
    }

    /**
     * Not supported.
     * 
     * @return null
     */
    public ServletContext getServletContext()
    {
        return null;
    }

    /**
     * Not supported.
     * 
     * @return null
     */
    public HttpSessionContext getSessionContext()
    {
        return null;
    }

    /**
     * Returns the MD5 hash of the ticket string.
     */
    public String getId()
    {
        // The ID follows the ticket string, so it changes whenever a new ticket is read or
        // created, and sessions with the same ticket share an ID.
        return Util.createMD5HashValue(ticketString);
    }

    public int hashCode()
    {
        // Hashing on the same ID as equals keeps the two consistent.
        return getId().hashCode();
    }

    /**
     * Two sessions are equal if their IDs (the hashes of their tickets) are
     * equal.
     */
    public boolean equals(Object other)
    {
        if (other != null && other instanceof SSOSession)
        {
            SSOSession otherSession = (SSOSession) other;
            return getId().equals(otherSession.getId());
        }
        return false;
    }

    void setResponse(HttpServletResponse _resp)
    {
        resp = _resp;
    }

    void setRequest(HttpServletRequest _req)
    {
        if (_req != null)
        {
            req = _req;
            // recalculate ticket string if not known yet or if new ticket is available:
            String newTicketString = getSSOTicket(req);
            // The ticket is reset only when the string differs, so repeated requests with the same
            // cookie keep the verified ticket.
            if (ticketString == null || !ticketString.equals(newTicketString))
            {
                ticketString = newTicketString;
                ticket = null;
            }
            // deleteCookie uses this domain when clearing the cookie.
            domain = SSOUtils.getSSOCookieDomain(req);
        }
    }

    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // The checked exception becomes an Error, so callers such as setAttributes need no
            // throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
