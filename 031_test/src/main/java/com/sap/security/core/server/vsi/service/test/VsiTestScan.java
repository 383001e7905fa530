/*
 * Servlet that checks whether the current virus scan provider detects the EICAR test pattern, and
 * reports the result as an HTML page. GET looks up the scan service by its JNDI name, gets an
 * instance from it, scans Virus.EICAR and maps each outcome to a message. The one good outcome is
 * a thrown VirusInfectionException that holds exactly one infection. A normal return of true or
 * false, and any other exception, is reported as a problem. The footer is written and the writer
 * closed on every path. POST only forwards to Provider.jsp.
 */
package com.sap.security.core.server.vsi.service.test;

import com.sap.security.core.server.vsi.api.Infection;
import com.sap.security.core.server.vsi.api.Instance;
import com.sap.security.core.server.vsi.api.ScanError;
import com.sap.security.core.server.vsi.api.VSIService;
import com.sap.security.core.server.vsi.api.Virus;
import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.api.exception.VirusInfectionException;
import com.sap.security.core.server.vsi.api.exception.VirusScanException;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.PrintWriter;

import javax.naming.Context;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VsiTestScan extends HttpServlet {

    private static final Location LOCATION = Location.getLocation(VsiTestScan.class);

    public VsiTestScan() {
        super();
    }

    public void doGet(HttpServletRequest request,
            HttpServletResponse response)
            throws IOException {
        // Method name passed to the entry trace below.
        final String METHOD = "doGet()";
        PrintWriter writer = response.getWriter();
        response.setContentType("text/html");
        writer.println("<head>");
        writer.println("<LINK href=\"/vscantest/style.css\" rel=\"stylesheet\" type=\"text/css\">");
        writer.println("</head>");
        writer.println("<body bgcolor=\"#FFFFFF\">");
        writer.println("<h1>'Virus Scan Interface' test scan:</h1>");

        try {
            // Records entry to doGet, with the raw query string as its only argument.
            LOCATION.entering(METHOD, new Object[] {request.getQueryString()});
            Context ctx = new javax.naming.InitialContext();
            // A failed lookup or a failed cast throws out to the outer catch, which prints the
            // generic message.
            VSIService vsiService = (VSIService) ctx.lookup("tc~sec~vsi~service");

            if (vsiService != null) {
                Instance myInstance = null;
                try {
                    myInstance = vsiService.getInstanceByProvider();
                    // With the test pattern, neither return value counts as success, since a
                    // working engine reports detection by throwing VirusInfectionException. A
                    // return of false prints the scan-error message and true prints the not-found
                    // message.
                    if (false == myInstance.scanBytes(Virus.EICAR)) {
                        writer.println("<h3><font color=\"#FF0000\">An unexpected " + "scan error has occurred"
                                + "</font></h3>");
                    } else {
                        writer.println("<h3><font color=\"#FF0000\">The current provider " +
                                "has not found the EICAR-Test-Virus</font></h3>");
                    }

                } catch (VirusInfectionException vie) {
                    Infection[] myInfections = vie.getInfections();

                    // The count is printed first, whatever it is.
                    writer.println("<p>Found: " + myInfections.length + " infection(s).</p> ");

                    // Exactly one infection is expected for the single test pattern. For example,
                    // 1 prints the engine's virus name, while 0 or 2 both get the
                    // unexpected-situation message.
                    if (myInfections.length == 1) {
                        writer.println("<h3><font color=\"#FF0000\">The scan engine has found the infection " +
                                myInfections[0].getVirusName() + "." + "</font></h3>");
                    } else {
                        writer.println("<h3><font color=\"#FF0000\">An unexpected " +
                                "situation has occurred" +
                                "</font></h3>");
                    }

                } catch (VirusScanException vse) {
                    // Only the number of scan errors is shown, not their details.
                    ScanError[] myScanErrors = vse.getScanErrors();
                    writer.println("<h3><font color=\"#FF0000\">" + myScanErrors.length + " unexpected scan error(s) occurred: " +
                            "</font></h3>");
                } catch (VSIServiceException e) {
                    // Placed after the two more specific catches, so any other VSIServiceException
                    // gets the generic message.
                    writer.println("<h3><font color=\"#FF0000\">An unexpected " +
                            "situation has occurred" +
                            "</font></h3>");
                } finally {
                    // Runs on every path out of the inner try, so the instance is handed back to
                    // the service whatever the scan outcome.
                    vsiService.releaseInstance(myInstance);
                }

            } else {
                writer.println("<h3><font color=\"#FF0000\">The 'Virus Scan Provider' " +
                        "service is not started!!!</font></h3>");
            }

        } catch (Exception e) {
            //catching exception to avoid throwing to app-server
            writer.println("<h3><font color=\"#FF0000\">An unexpected " +
                    "situation has occurred" +
                    "</font></h3>");
        } finally {
            // Sits in the outer finally, so every response ends with the footer and a closed body,
            // even after an exception.
            writer.println("<p><a href=http://www.vendor.example>(c) Example Vendor, 2004</a></p>");
            writer.println("</body>");
            writer.close();
        }

    }

    protected void doPost(HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException {

        request.getInputStream();

        // Every POST forwards to Provider.jsp with the error attribute set to no, and reads no
        // request parameters.
        RequestDispatcher rd = request.getRequestDispatcher("Provider.jsp");
        request.setAttribute("error", "no");
        rd.forward(request, response);
    }
}
