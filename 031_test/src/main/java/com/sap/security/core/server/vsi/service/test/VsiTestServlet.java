/*
 * Servlet that lists the virus scan providers known to the scan service as an HTML table. GET
 * looks up the service by JNDI name and reads the provider names. For each index it fetches the
 * provider and prints one row with its adapter's name, vendor name and info text. On failure the
 * page shows a generic message followed by the stack trace. The footer is always written and the
 * writer closed. POST forwards to Provider.jsp and passes on a requested provider name when the
 * form asks for detail.
 */
package com.sap.security.core.server.vsi.service.test;

import com.sap.security.core.server.util0.LogUtil;
import com.sap.security.core.server.vsi.api.Adapter;
import com.sap.security.core.server.vsi.api.Instance;
import com.sap.security.core.server.vsi.api.Provider;
import com.sap.security.core.server.vsi.api.VSIService;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.PrintWriter;

import javax.naming.Context;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class for Servlet: VsiTestServlet
 *
 */
public class VsiTestServlet extends HttpServlet {

    private static final Location LOCATION = Location.getLocation(VsiTestServlet.class);

    public VsiTestServlet() {
        super();
    }

    public void doGet(HttpServletRequest request,
            HttpServletResponse response)
            throws IOException {
        final String METHOD = "doGet()";

        PrintWriter writer = response.getWriter();
        VSIService vsiService = null;
        Instance _myInst = null;
        Provider vsiProvider = null;

        response.setContentType("text/html");
        writer.println("<head>");
        writer.println("<LINK href=\"/vscantest/style.css\" rel=\"stylesheet\" type=\"text/css\">");
        writer.println("</head>");
        writer.println("<body bgcolor=\"#FFFFFF\" class=\"indexpage\">");
        writer.println("<h1>'Virus Scan Interface' provider test site:</h1>");

        try {
            LOCATION.entering(METHOD, new Object[] {request.getQueryString()});
            Context ctx = new javax.naming.InitialContext();
            Object obj = ctx.lookup("tc~sec~vsi~service");

            // The cast comes before the null check. A null lookup result casts without error, and
            // the else branch then reports that the service is not started.
            vsiService = (VSIService) obj;
            if (obj != null) {

                // get stored providers
                String[] sProviders = vsiService.getProviders();
                writer.println("<b>VSIService loaded:</b><br>");
                // Only the length of the name array is used. The rows themselves come from
                // getProvider by position.
                writer.println("There are " + sProviders.length + " provider(s)!<br><br>");

                writer.println("<table border=\"1\" " +
                        "cellpadding=\"0\" cellspacing=\"0\" " +
                        "style=\"font-family: helvetica,sans-serif\">");
                writer.println("<th>Index</th>" +
                        "<th>Provider_Name</th>" +
                        "<th>Vendor_VSA_Name</th>" +
                        "<th>Vendor_InfoText</th>");

                // Indices run from 0 to length-1; for example, 2 providers give rows with Index 0
                // and 1.
                for (int _i = 0; _i < sProviders.length; _i++) {
                    vsiProvider = vsiService.getProvider(_i);

                    Adapter adapter = vsiProvider.getAdapter();
                    // An instance is taken and released within the same iteration, so none is held
                    // from one row to the next.
                    _myInst = vsiService.getInstance();
                    writer.println("<tr><td>" + _i +
                            "</td><td>" + adapter.getName() +
                            "</td><td>" + adapter.getVsaVendorName() +
                            "</td><td>" + adapter.getVendorInfoText() + "</td></tr>");

                    vsiService.releaseInstance(_myInst);

                }
                writer.println("</table>");
            } else {
                writer.println("<h3><font color=\"#FF0000\">The 'Virus Scan Provider' " +
                        "service is not started!!!</font></h3>");
            }

        } catch (Exception e) {
            writer.println("<h3><font color=\"#FF0000\">An unexpected " +
                    "situation has occurred" +
                    "</font></h3>");
            // Unlike the scan servlet, this page shows the failure detail: the stack trace text
            // passes through LogUtil.makeXMLcompatible and is wrapped in a pre block.
            writer.println("<pre>" +
                    LogUtil.makeXMLcompatible(LogUtil.getStackTrace(e)) +
                    "</pre>");
        } finally {
            // Sits in the finally block, so the footer and closing tag follow both the table and
            // the error output.
            writer.println("<p><a href=http://www.vendor.example>(c) Example Vendor, 2004</a></p>");
            writer.println("</body>");
            writer.close();
        }

    }

    protected void doPost(HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException {

        request.getInputStream();

        // The comparison is called on the literal, so a missing detail parameter simply gives
        // false. The match ignores case, so GETDETAIL also counts.
        if ("getdetail".equalsIgnoreCase(request.getParameter("detail"))) {
            String providername = request.getParameter("provider");
            // The provider name goes under the attribute key getdetail for the JSP to read. If the
            // provider parameter is absent, the value is null.
            request.setAttribute("getdetail", providername);
        }
        // Set on every POST, whether or not detail was requested.
        request.setAttribute("error", "no");
        RequestDispatcher rd = request.getRequestDispatcher("Provider.jsp");
        rd.forward(request, response);
    }
}
