package com.sap.security.core.role.filter;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IUser;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.SecurityAudit;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The PermissionFilter is a filter which authenticates user sessions
 * and has some checking capabilities. If a Permission is set in the web.xml
 * of the corresponding Web Application the PermissionFilter checks whether
 * the current request user does have the specified permission. The Permission
 * is set with the init parameters permissionClass, permissionName and
 * permissionValue. If no init parameters are set only the user authentication is made.<br>
 */

public class PermissionFilter extends HttpServlet
                              implements Filter {

    static final long serialVersionUID = -8598835733597844099L;
    /**
     * the FilterConfig object
     */
    private transient FilterConfig filterConfig  = null;
    /**
     * permission object to be filtered
     */
    private Permission so;
    /**
     * permission class
     */
    private Class  soClass;
    /**
     * permission name string
     */
    private String soName;
    /**
     * permission value string
     */
    private String soValue;
    /**
     * status integer for class internal processing
     */
    private int status;
   /**
    * the arguments which initialize the permission object
    */
    private static final Class[] SO_ARGS = new Class[] { String.class, String.class };

    /**
     *  the release version
    */
    private static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/role/filter/PermissionFilter.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";

    private static final transient IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

    /**
     * if a permission object has been initialized -> authorisation requested
     */
    private static final int AUTHORISE              = 1;
    /**
     * if no init parameters are set -> normal authentication requested
     */
    private static final int AUTHENTICATE_ONLY      = 2;
    /**
     * if an error occurs during class execution
     */
    private static final int ERROR                  = 3;


    /**
     * Init method for the Filter<br>
     * Reads the init parameters of the filter and creates the permission object.
     *
     * @param  filterConfig configuration object (Interface) from the Web Application
     * @exception  javax.servlet.ServletException throws ServletException if an error occures
    */
    public void init (FilterConfig filterConfig)
        throws ServletException {
            final String METHODNAME = "init";
            trace.entering(METHODNAME);

            //Save config object for use from other methods
            this.filterConfig     = filterConfig;

            //get the parameter names
            trace.debugT(METHODNAME, "get init parameter enumeration from filter config object");
            Enumeration en        = filterConfig.getInitParameterNames();

            // Any init parameter at all switches on authorisation mode, and then all three
            // permission parameters are required.
            if (en.hasMoreElements()) {
                trace.debugT(METHODNAME, "get init parameters from filter config object");
                String permissionClass  = filterConfig.getInitParameter("permissionClass");
                String permissionName   = filterConfig.getInitParameter("permissionName");
                String permissionValue  = filterConfig.getInitParameter("permissionValue");

                try {

                    // Every missing parameter ends init with status ERROR rather than failing
                    // filter start-up, so each request later gets a 400.
                    if (permissionClass == null) {
                        trace.warningT(METHODNAME, "init parameter permissionClass not filled correctly in web.xml");
                        throw new ServletException();
                    }
                    if (permissionName == null) {
                        trace.warningT(METHODNAME, "init parameter permissionName not filled correctly in web.xml");
                        throw new ServletException();
                    }
                    if (permissionValue == null) {
                        trace.warningT(METHODNAME, "init parameter permissionValue not filled correctly in web.xml");
                        throw new ServletException();
                    }
                } catch (ServletException se) {
                    trace.errorT(METHODNAME, se.getMessage(), se);
                    status = ERROR;
                    return;
                }

                // get permission class from web.xml file
                try {
                    trace.debugT(METHODNAME, "get permission class");
                    // The class is loaded with the caller's class loader, not the web
                    // application's context loader.
                    soClass     = Class.forName(permissionClass);

                    // get permission name from web.xml file
                    trace.debugT(METHODNAME, "get permission name");
                    soName      = permissionName;

                    // get permission value from web.xml file
                    trace.debugT(METHODNAME, "get permission value");
                    soValue     = permissionValue;
                } catch (ClassNotFoundException e) {
                    trace.errorT(METHODNAME, e.getMessage(), e);
                    status      = ERROR;
                    return;
                }

                //instantiate permission object
                try {
                    trace.debugT(METHODNAME, "get permission object");

                    // As in PermissionData, the permission class needs a public (String, String)
                    // constructor.
                    Constructor c = soClass.getConstructor(SO_ARGS);
                    so = (Permission)c.newInstance(soName, soValue);

                    trace.debugT(METHODNAME, "Permission Created: " + so.toString());
                    // status is set to AUTHORISE only after the permission object was created, so
                    // so is non-null whenever status is AUTHORISE.
                    status = AUTHORISE;
                } catch (NoSuchMethodException nsme) {
                    trace.errorT(METHODNAME, nsme.getMessage(), nsme);
                    status = ERROR;
                } catch (InvocationTargetException ite) {
                    trace.errorT(METHODNAME, ite.getMessage(), ite);
                    status = ERROR;
                } catch (IllegalAccessException iae) {
                    trace.errorT(METHODNAME, iae.getMessage(), iae);
                    status = ERROR;
                } catch (InstantiationException ie) {
                    trace.errorT(METHODNAME, ie.getMessage(), ie);
                    status = ERROR;
                }
            }
            else {
                trace.debugT(METHODNAME, "no init parameters filled, perform no authentications check");
                status = AUTHENTICATE_ONLY;
            }

            trace.exiting(METHODNAME);
    }


    /**
     * Filter can start various request processing modes
     * and does the authentication
     * <br>
     *
     * @param request      incoming servlet request
     * @param response     outgoing servlet response
     * @param filterChain  the filter chain object set in the Web Application's Filter end
     * @exception  IOException         if an error happens
     *             ServletException    if an error happens
    */
    public void doFilter (ServletRequest request, ServletResponse response,
                          FilterChain filterChain)
                            throws IOException, ServletException {
        final String METHODNAME = "doFilter";
        trace.entering(METHODNAME);
        // The filter assumes HTTP requests; other request types cause a ClassCastException.
        HttpServletRequest httpRequest   = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;

        //If config has been destroyed
        if (filterConfig == null) {
            // After destroy, every request is answered with a 400; this writes the shared status
            // field.
            status = ERROR;
        }

        trace.debugT(METHODNAME, "force logged in user");
        // forceLoggedInUser may itself respond, for example by redirecting to logon; a null result
        // means the response is already handled, so the chain is not run.
        IUser currentUser = UMFactory.getAuthenticator().forceLoggedInUser(httpRequest, httpResponse);
        if (currentUser == null) {
            trace.debugT(METHODNAME, "user not logged in, redirect to logon page");
            return;
        }

        if (status == AUTHORISE) {
            trace.debugT(METHODNAME, "user logged in");

            try {
                trace.debugT(METHODNAME, "checking user permission");
                // Any exception from the check counts as denial, logs an audit entry when
                // ACCESS.ERROR is enabled, and sends a 401.
                currentUser.checkPermission(so);
            } catch (Exception e) {
                // access is not authorized. Send SC_UNAUTHORIZED reply
                if (SecurityAudit.isLogged("ACCESS.ERROR")) {
                    Map logParams = new HashMap();
                    logParams.put("permission", so);
                    SecurityAudit.log("ACCESS.ERROR",
                        ((IPrincipal)currentUser).getUniqueID(), logParams);
                }

                trace.errorT(METHODNAME, e);
                try {
                    trace.debugT(METHODNAME, "send error page 401");
                    httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED,
                        "Unauthorized access.");
                } catch (IOException ioe) {
                    trace.errorT(METHODNAME, ioe.getMessage(), ioe);
                }
                return;
            }
            try {
                trace.debugT(METHODNAME,"perform filter chain");
                // Errors from downstream are traced and written to the context log, not rethrown,
                // so the container sees a normal return.
                filterChain.doFilter(request, response);
            } catch (ServletException sx) {
                trace.errorT(METHODNAME, sx.getMessage(), sx);
                filterConfig.getServletContext().log(sx.getMessage());
            } catch (IOException iox) {
                trace.errorT(METHODNAME, iox.getMessage(), iox);
                filterConfig.getServletContext().log(iox.getMessage());
            }
        } else if (status == AUTHENTICATE_ONLY) {
            try {
                trace.debugT(METHODNAME, "perform filter chain");
                filterChain.doFilter(request, response);
            } catch (ServletException sx) {
                trace.errorT(METHODNAME, sx.getMessage(), sx);
                filterConfig.getServletContext().log(sx.getMessage());
            } catch (IOException iox) {
                trace.errorT(METHODNAME, iox.getMessage(), iox);
                filterConfig.getServletContext().log(iox.getMessage());
            }
        } else if (status == ERROR) {
            // configuration error. Send SC_BAD_REQUEST reply
            trace.debugT(METHODNAME, "an error occured in config");
            try {
                trace.debugT(METHODNAME, "send error page 400");
                httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "Error in config.");
            } catch (IOException ioe) {
                trace.errorT(METHODNAME, ioe.getMessage(), ioe);
            }
            return;
        }

        trace.exiting(METHODNAME);
    }


    public void destroy() {
        final String METHODNAME = "destroy";
        trace.entering(METHODNAME);
        filterConfig = null;
        trace.exiting(METHODNAME);
    }
}
