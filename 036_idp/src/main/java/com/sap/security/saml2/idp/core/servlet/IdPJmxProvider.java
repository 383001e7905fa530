package com.sap.security.saml2.idp.core.servlet;

import com.sap.security.saml2.idp.core.monitoring.SAML2Monitor;
import com.sap.security.saml2.idp.wd.IdPJmxService_Impl;
import com.sap.security.saml2.idp.wd.SAP_ITSAM_IdPJmxServiceWrapper;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.IOException;
import java.net.URLEncoder;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.servlet.GenericServlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet redirects the requests for IdP administrator and end user UI
 * to the corresponding Web Dynpro URLs.
 */
public class IdPJmxProvider extends GenericServlet {

    private static final long serialVersionUID = 63544223300665285L;
    private static final Location LOC = Location.getLocation(IdPJmxProvider.class);

    /**
     * Receives the service request from the user. Redirects the request for the administration or end user UI
     * to the corresponding UI URL.
     *
     * @param req The Servlet request object.
     * @param resp The Servlet response object.
     * @throws IOException If an exception occurs that interferes with the servlet's normal operation.
     */
    public void service(ServletRequest req, ServletResponse resp) throws IOException {
        // Only HTTP requests are redirected; any other request type is logged and left without a
        // response.
        if (req instanceof HttpServletRequest && resp instanceof HttpServletResponse) {
            HttpServletRequest httpRequest = (HttpServletRequest) req;
            String servletPath = httpRequest.getServletPath();
            StringBuffer redirectURL = new StringBuffer();
            // query string which we want to add to the constructed redirect URL
            StringBuffer queryString = new StringBuffer();

            //we want to pass the parameter support, which indicates whether support mode is enabled or not
            String supportEnabled = req.getParameter("support");
            if (supportEnabled != null) {
                // The container has decoded the value already, so encoding it once makes it reach
                // the query string encoded exactly once.
                queryString.append("support=").append(URLEncoder.encode(supportEnabled,"UTF-8"));
            }

            // A known path with no matching prefix leaves the buffer empty, so the redirect goes
            // to the query string alone rather than to the no-path branch.
            if (servletPath != null) {
                if (servletPath.startsWith("/idpenduser")) {
                    redirectURL.append("/webdynpro/resources/sap.com/tc~sec~saml2~idp~enduser/EnduserApp");
                }
                else if (servletPath.startsWith("/idpadmin")) {
                    redirectURL.append("/webdynpro/resources/sap.com/tc~sec~saml2~idp~enduser/AdminApp");
                }
                else if (servletPath.startsWith("/enduser")) {
                    redirectURL.append("/webdynpro/resources/sap.com/tc~sec~saml2~idp~enduser/EnduserApp");
                }
            }
            else {
                redirectURL = null;
            }

            if (redirectURL == null) {
                LOC.infoT("No valid servlet path found, could not redirect");
            }
            else {
                // replace the initial URL with the redirect URL if available
                String nextRedirectURL = req.getParameter("redirectURL");
                if (nextRedirectURL != null) {
                    // pass the redirect URL on in encoded form
                    redirectURL.append("?redirectURL=");
                    // The container has decoded the value already; example: "a b" becomes "a+b",
                    // and "a%20b" becomes "a%2520b", so the next page reads the same value.
                    redirectURL.append(URLEncoder.encode(nextRedirectURL,"UTF-8"));
                    // The redirectURL parameter always opens the query with "?", so the support
                    // parameter is joined with "&".
                    if (queryString.length() > 0) {
                        // add the support parameter as well
                        redirectURL.append("&").append(queryString.toString());
                    }
                }
                else {
                    if (queryString.length() > 0) {
                        // add only the support parameter
                        redirectURL.append("?").append(queryString.toString());
                    }
                }

                ((HttpServletResponse) resp).sendRedirect(redirectURL.toString());
            }
        }
        else {
            if (LOC.beInfo()) {
                LOC.infoT("Servlet is accessed with unsupported request type " + ((Object) req).toString());
            }
        }
    }

    /**
    * Initializes the Servlet. Registers the Jmx Service and the monitoring resource MBean
    * at the MBean Server.
    *
    * @see javax.servlet.GenericServlet#init()
    */
    public void init() {

        try {
            // The "jmx" JNDI name must resolve to the platform MBean server; a lookup failure is
            // only logged, and the monitor is still registered.
            MBeanServer _mBeanServer = (MBeanServer) new InitialContext().lookup("jmx");

            if (_mBeanServer != null) {
                // This name must stay identical to the one in destroy(), or unregistering will
                // miss the bean.
                String objNameStr = ":cimclass=SAP_ITSAM_IdPJmxService"
                    + ",version=1.0"
                    + ",SAP_ITSAM_IdPJmxService.SystemCreationClassName=SAP_ITSAM_IdPJmxService"
                    + ",SAP_ITSAM_IdPJmxService.SystemName=SAP_ITSAM_IdPJmxService"
                    + ",SAP_ITSAM_IdPJmxService.CreationClassName=SAP_ITSAM_IdPJmxService"
                    + ",SAP_ITSAM_IdPJmxService.Name=SAP_ITSAM_IdPJmxService"
                    + ",type=SAP_ITSAM_IdPJmxService";

                ObjectName objName = new ObjectName(objNameStr);
                // An earlier registration, for example from a previous init without destroy, is
                // removed first so that registerMBean does not fail on a duplicate.
                if (_mBeanServer.isRegistered(objName)) {
                    _mBeanServer.unregisterMBean(objName);
                }

                _mBeanServer.registerMBean(new SAP_ITSAM_IdPJmxServiceWrapper(new IdPJmxService_Impl()), objName);
            }
        } catch (Exception e) {
            LOC.traceThrowableT(Severity.ERROR, "Could not register mbean of IDP ui", e);
        }

        // Registered outside the try block so the monitoring bean is set up even when JMX
        // registration fails.
        SAML2Monitor monitor = new SAML2Monitor();
        monitor.registerResourceMBean();
    }

    /**
     * "Unregister" JmxService
     */
    public void destroy() {

        try {
            MBeanServer _mBeanServer = (MBeanServer) new InitialContext().lookup("jmx");

            if (_mBeanServer != null) {
                String objNameStr = ":cimclass=SAP_ITSAM_IdPJmxService"
                    + ",version=1.0"
                    + ",SAP_ITSAM_IdPJmxService.SystemCreationClassName=SAP_ITSAM_IdPJmxService"
                    + ",SAP_ITSAM_IdPJmxService.SystemName=SAP_ITSAM_IdPJmxService"
                    + ",SAP_ITSAM_IdPJmxService.CreationClassName=SAP_ITSAM_IdPJmxService"
                    + ",SAP_ITSAM_IdPJmxService.Name=SAP_ITSAM_IdPJmxService"
                    + ",type=SAP_ITSAM_IdPJmxService";

                ObjectName objName = new ObjectName(objNameStr);
                if (_mBeanServer.isRegistered(objName)) {
                    _mBeanServer.unregisterMBean(objName);
                }
            }
        } catch (Exception e) {
            LOC.traceThrowableT(Severity.ERROR, "Could not register mbean of IDP UI", e);
        }

        SAML2Monitor monitor = new SAML2Monitor();
        monitor.unRegisterResourceMBean();
    }

}
