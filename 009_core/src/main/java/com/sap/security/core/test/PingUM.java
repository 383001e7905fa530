/*
 * Answers a monitoring HTTP request with a fixed XML status report for the user management
 * scenario. doGet writes the XML declaration and a scenario element whose name, type, instance and
 * version are constants. It then hands the single component element to outComp, passing the
 * scheme, host and port that getHost takes from the request URL, and doPost simply reuses doGet.
 * Each line written to the response is first written to the shared static trace. The component is
 * always passed a true status, so the report says OKAY whenever the servlet answers at all.
 */
package com.sap.security.core.test;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  This servlet is used by the monitoring application to
 *  test the availability of the user management service.
 *	
 */

public class PingUM extends HttpServlet {

	/**
	 * Fixed serialization version, since HttpServlet is Serializable; keeping it constant keeps
	 * serialized instances compatible when the class is rebuilt.
	 */
	static final long serialVersionUID = -6321020762230035360L;

	private final String XML_HEADING = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	private final String USER_MANAGEMENT = "User_Management";
	private final String UM_SCENARIO	 = "User_Management_SCEN";

	private final String SCENARIO_TAG			= "<scenario>";
	private final String SCENARIO_END_TAG		= "</scenario>";
	private final String SCENARIO_NAME_TAG		= "<scenname>";
	private final String SCENARIO_NAME_END_TAG	= "</scenname>";
	private final String SCENARIO_TYPE_TAG		= "<scentype>";
	private final String SCENARIO_TYPE_END_TAG	= "</scentype>";
	private final String SCENARIO_INST_TAG		= "<sceninst>";
	private final String SCENARIO_INST_END_TAG	= "</sceninst>";
	private final String SCENARIO_VERSION_TAG	= "<scenversion>";
	private final String SCENARIO_VERSION_END_TAG= "</scenversion>";

	private final String COMP_TAG	= "<component>";
	private final String COMP_END_TAG	= "</component>";
	private final String COMP_NAME_TAG	= "<compname>";
	private final String COMP_NAME_END_TAG	= "</compname>";
	private final String COMP_DESCR_TAG	= "<compdesc>";
	private final String COMP_DESCR_END_TAG	= "</compdesc>";
	private final String COMP_HOST_TAG	= "<comphost>";
	private final String COMP_HOST_END_TAG	= "</comphost>";	
	private final String COMP_INST_TAG	= "<compinst>";
	private final String COMP_INST_END_TAG	= "</compinst>";

	private final String MESSAGE_TAG	= "<message>";
	private final String MESSAGE_END_TAG= "</message>";
	private final String MESSAGE_ALERT_TAG	= "<messalert>";
	private final String MESSAGE_ALERT_END_TAG	= "</messalert>";
	private final String MESSAGE_SEVERITY_TAG	= "<messseverity>";
	private final String MESSAGE_SEVERITY_END_TAG	= "</messseverity>";
	private final String MESSAGE_TEXT_TAG	= "<messtext>";
	private final String MESSAGE_TEXT_END_TAG	= "</messtext>";


	/**
	 * Alert values that outComp writes into messalert: OKAY for a true status and ERROR otherwise.
	 */
	private final String OKAY	="OKAY";
	private final String ERROR	="ERROR";
	/**
	 * Written as the compinst value of every component, and returned by getHost when the request
	 * URL contains no "//".
	 */
	private final String UNKNOWN="UNKNOWN";

	/**
	 * Passed to InternalUMFactory.getTrace to obtain the trace that every method of this class
	 * writes to.
	 */
	public static final String VERSIONSTRING =
			"$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/test/PingUM.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";

	private static IUMTrace trace = null;

	static {
		// Runs once when the class loads, before any request is served, so the methods use trace
		// without a null check.
		trace = InternalUMFactory.getTrace( VERSIONSTRING );
	}

	private static final String CONTENT_TYPE = "text/html";

	/**
	 * Handle get operation.
	 * Outputs the XML formatted status of the user management
	 * component, which is always reported as up.
	 */
	public void doGet (HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		final String methodName = "doGet(req,res)";
		trace.entering( methodName );

		// Set before getWriter is called, because the servlet API fixes the writer's character
		// encoding when the writer is obtained.
		res.setContentType(CONTENT_TYPE);
		PrintWriter out = res.getWriter();

		trace.debugT( methodName, XML_HEADING );
		out.println( XML_HEADING );

		trace.debugT( methodName, SCENARIO_TAG );
		out.println( SCENARIO_TAG );
		// The scenario fields are constants, so the component host is the only value that differs
		// between requests.
		outElement( req, out, SCENARIO_NAME_TAG, UM_SCENARIO, SCENARIO_NAME_END_TAG );

		outElement( req, out, SCENARIO_TYPE_TAG, "Usermanagement", SCENARIO_TYPE_END_TAG );
		outElement( req, out, SCENARIO_INST_TAG, "001", SCENARIO_INST_END_TAG);
		outElement( req, out, SCENARIO_VERSION_TAG, "001", SCENARIO_VERSION_END_TAG);		

		//component
		outComp( out, USER_MANAGEMENT,
				 "User_Management",
					true,
					"000",
					getHost(req) );


		// Closes the scenario only after outComp has written the complete component element,
		// keeping the nesting shown in the sample below.
		out.println( SCENARIO_END_TAG );

		trace.infoT( methodName, out.toString() );
		trace.exiting( methodName );
	}

	/**
	 * Handle post operation.
	 * Calls doGet, to perform actual work.
	 */
	public void doPost (HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
		doGet(req, res);
	}


	/**
	 *  Returns the requested Host as a string:
	 *  scheme://host:port
	 *  a default value of UNKNOWN is returned in case of an invalid call to
	 * this method
	 *
	 */
	private String getHost(HttpServletRequest req)
	{
		final String methodName = "getHost(req)";

		// getRequestURL rebuilds the scheme, host, port and path of the request but leaves out the
		// query string.
		StringBuffer reqUtilURL = req.getRequestURL();
		String callingURL = reqUtilURL.toString();

		trace.debugT( methodName, callingURL );

		int index = callingURL.indexOf( "//" );
		int endindex = callingURL.indexOf( "/", index+2 );

		String protocol = null;
		String domainport = null;
		String invokedURL = UNKNOWN;

		if( index >= 0 ) {
			protocol = callingURL.substring( 0, index );
			domainport = callingURL.substring( index, endindex );

			trace.debugT( methodName, "protocol: " + protocol );
			trace.debugT( methodName, "domainport: " + domainport );

			invokedURL = protocol + domainport;
		}

		// domainport is still null here when no "//" was found, and it is then traced as
		// "domainport: null".
		trace.exiting( methodName, new Object[] { "domainport: " + domainport } );

		return invokedURL;
	}



	// The following are the file forms for the entire message

	// An example is:
	//	<?xml version="1.0" encoding="UTF-8"?>
	//	<scenario>
	//		<scenname>User_Management_SCEN</scenname>
	//		<scentype>Usermanagement</scentype>
	//		<sceninst>001</sceninst>
	//		<scenversion>001</scenversion>
	//		<component>
	//			<compname>USER_MANAGEMENT</compname>
	//			<compdesc>User_Management</compdesc>
	//			<comphost>http://host.example:50000</comphost>
	//			<compinst>UNKNOWN</compinst>
	//			<message>
	//				<messalert>OKAY</messalert>
	//				<messseverity>000</messseverity>
	//				<messtext>User_Management is up</messtext>
	//			</message>
	//		</component>
	//	</scenario>

	private void outElement( HttpServletRequest req, PrintWriter out, String startTag, String value, String endTag )
	{
		final String methodName = "outElement(req,res,PrintWriter,String,String,String)";

		trace.debugT( methodName, startTag + value + endTag );

		// Writes the whole element on one line, with the value placed between the tags exactly as
		// given.
		out.println( startTag + value + endTag );
	}


	/**
	 * Writes one component element: name, description, host, an UNKNOWN instance, and a message
	 * whose alert, severity and text depend on status. Each output line is traced before it is
	 * written.
	 */
	private void outComp( PrintWriter out, String cname, String cdesc, boolean status, String err, String host )
	{
		final String methodName = "outComp(PrintWriter,String,String,boolean,String,String)";

		trace.debugT( methodName, COMP_TAG );
		out.println( COMP_TAG );

		trace.debugT( methodName, new StringBuffer(COMP_NAME_TAG).append(cname).append(COMP_NAME_END_TAG).toString() );
		out.println( COMP_NAME_TAG + cname + COMP_NAME_END_TAG );

		trace.debugT( methodName, new StringBuffer(COMP_DESCR_TAG).append(cdesc).append(COMP_DESCR_END_TAG).toString() );
		out.println( COMP_DESCR_TAG + cdesc + COMP_DESCR_END_TAG );

		trace.debugT( methodName, new StringBuffer(COMP_HOST_TAG).append(host).append(COMP_HOST_END_TAG).toString() );
		out.println( COMP_HOST_TAG + host + COMP_HOST_END_TAG );

		trace.debugT( methodName, COMP_INST_TAG + UNKNOWN + COMP_INST_END_TAG );
		out.println( COMP_INST_TAG + UNKNOWN + COMP_INST_END_TAG );

		trace.debugT( methodName, MESSAGE_TAG );
		out.println( MESSAGE_TAG );
		        trace.debugT( methodName, MESSAGE_ALERT_TAG );
				// print rather than println keeps the alert value and its end tag on the same line
				// as messalert.
				out.print( MESSAGE_ALERT_TAG );

				// doGet passes true, so the report it sends is OKAY with severity 000 and the text
				// "<description> is up". A false status would give ERROR with severity 255 and the
				// text "error occurred".
				if (status) {
					trace.debugT( methodName, OKAY + MESSAGE_ALERT_END_TAG );
					out.println( OKAY + MESSAGE_ALERT_END_TAG );

					trace.debugT( methodName, MESSAGE_SEVERITY_TAG + "000" + MESSAGE_SEVERITY_END_TAG );
					out.println( MESSAGE_SEVERITY_TAG + "000" + MESSAGE_SEVERITY_END_TAG );

					trace.debugT( methodName, MESSAGE_TEXT_TAG + cdesc + " okay" + MESSAGE_TEXT_END_TAG );
					out.println( MESSAGE_TEXT_TAG + cdesc + " is up" + MESSAGE_TEXT_END_TAG );
				} else {
					trace.debugT( methodName, ERROR + MESSAGE_ALERT_END_TAG );
					out.println( ERROR + MESSAGE_ALERT_END_TAG );

					trace.debugT( methodName, MESSAGE_SEVERITY_TAG + "255" + MESSAGE_SEVERITY_END_TAG );
					out.println( MESSAGE_SEVERITY_TAG + "255" + MESSAGE_SEVERITY_END_TAG );

					trace.debugT( methodName, MESSAGE_TEXT_TAG + "error occurred" + MESSAGE_TEXT_END_TAG );
					out.println( MESSAGE_TEXT_TAG + "error occurred" + MESSAGE_TEXT_END_TAG );
				}


		// The message and then the component are closed in reverse order of opening, so the XML
		// stays properly nested.
		trace.debugT( methodName, MESSAGE_END_TAG );
		out.println( MESSAGE_END_TAG );

		trace.debugT( methodName, COMP_END_TAG );
		out.println( COMP_END_TAG );
	}
}
