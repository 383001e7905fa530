package com.sap.security.util;

import com.sap.mw.jco.JCO;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Provides functionality to handle specialities during debugging.
 */
public class LogUtil
{

	//
	//  Fields
	//

	public static final String VERSION = "$Id: //shared_tc/com.sap.security.core.server/701_SP_COR/src/_compat/java/_core/com/sap/security/util/LogUtil.java#1 $ from $DateTime: 2007/10/02 13:27:09 $ ($Change: 23062 $)";
	/**
	 * Constants (publically available)
	 */
	/* Prefix of the remote function call dump */
	public static final String RFC_DUMP_HEADER   = "-----BEGIN REMOTE FUNCTION CALL-----";
	public static final String RFC_DUMP_FOOTER   = "-----END REMOTE FUNCTION CALL-----";
	public static final String JRE_CALLSTACK_HEADER = "-----BEGIN JRE CALLSTACK-----";
	public static final String JRE_CALLSTACK_FOOTER ="-----END JRE CALLSTACK-----";

    private static final String CRLF = System.getProperty("line.separator");

    /** The location specified during instantiation */
	private Location m_location;



	//
	//  Methods (object construction)
	//

	/**
	 * Create a new LogUtil object which can be used to log messages.
	 *
	 * @param      loc The Location for this object.
	 * @param      cat The Category for this object (not used).
	 */
	public LogUtil(Location loc, Category cat)
	{
		if(loc == null)
			throw new NullPointerException("Location is null");

        m_location = loc;
	}



	//
	//  Methods (general)
	//

	/**
	 * Dump a remote function call if debugging is set.
	 */
	public void logFunction(JCO.Function function, String subLoc)
	{
		// Nothing is built or written unless debug tracing is on, so the dump costs nothing in
		// normal operation; a null function is skipped silently.
		if(null == function || !m_location.beDebug())
			return;

		try
		{
			StringWriter sw = new StringWriter();
			// Header and footer go straight into the writer's own buffer, so they frame exactly
			// what writeHTML appends in between.
			StringBuffer sb = sw.getBuffer();
			sb.append(CRLF).append(RFC_DUMP_HEADER).append(CRLF);
			function.writeHTML(sw);
			sb.append(CRLF).append(RFC_DUMP_FOOTER);

			// Log to debug
			m_location.debugT(subLoc, sb.toString());
		}
		catch(IOException ioe)
        {
            // Only an IOException from writeHTML lands here; it is logged as a warning and never
            // reaches the caller.
            StringBuffer sb = new StringBuffer();
            sb.append("Logging of remote call to function ");
            sb.append(function.getName()).append(" failed.");
            sb.append(CRLF).append(ioe);

            m_location.warningT(subLoc, sb.toString());
        }
	}

	/**
	 * Returns the same Throwable so a caller can write "throw log.logException(e, m)" in one
	 * statement.
	 */
	public Throwable logException(Throwable t, String subLoc)
	{
        m_location.throwing(subLoc, t);
		logCatch(t, subLoc, null);
		return t;
	}


	/**
	 * Log a caught exception
	 */
	public void logCatch(Throwable t, String subLoc, String ctxMsg)
	{
		// With path tracing on, the full stack trace is logged between the callstack markers;
		// otherwise only the message goes out at error level, prefixed by ctxMsg when given.
		if(m_location.bePath())
        {
            StringWriter sw = new StringWriter();
            StringBuffer sb = sw.getBuffer();
            if(null != ctxMsg)
                sb.append(ctxMsg);
            sb.append(CRLF).append(JRE_CALLSTACK_HEADER).append(CRLF);
            // printStackTrace writes into sw, and thus into sb, between the header and footer
            // already appended.
            t.printStackTrace(new PrintWriter(sw));
            sb.append(CRLF).append(JRE_CALLSTACK_FOOTER);
            m_location.pathT(subLoc, sb.toString());
        }
		else
			m_location.errorT(subLoc, (null != ctxMsg ? ctxMsg + ": " + String.valueOf(t) : String.valueOf(t)));
	} 
}
