/*
 * Defines the single message used by AssertionTicketRetriever and the helpers that write it out.
 * The ID0001 log helper fixes warning severity, the security category with subcategory
 * "destinations" and type "log". It then hands off to logAndTrace, which routes the message to the
 * log, the trace or both, depending on the type.
 */
package com.sap.security.core.server.destinations.service;

import com.sap.security.core.server.util0.IDMessage;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogRecord;
import com.sap.tc.logging.Severity;

/**
 * This class gives access to the messages used by AssertionTicketRetriever
 */
public class AssertionTicketRetrieverMessage extends IDMessage
{
  public static final String
      BUNDLE = AssertionTicketRetrieverMessage.class.getName();
  public static final String
      PREFIX_IN_BUNDLE = "_policy",
      PREFIX_IN_OUTPUT = "_policy";

  /**
   * A one-argument message; {0} receives the exception text that the retriever passes in.
   */
  public static final Msg1 ID0001_OBTAIN_ASSERTION_TICKET =
      new Msg1(
          "0001",
          "Assertion ticket could not be retrieved. Error was {0}. (See note 1161197 for additional information)",
          AssertionTicketRetrieverMessage.class);

  public static final void ID0001_OBTAIN_ASSERTION_TICKET_log(IDMessage msg, Location location, String sublocation, Exception ex)
  {
    int severity = Severity.WARNING;
    String subcategory = "destinations";
    String type = "log";
    Category category = null;
    category = Category.getCategory(Category.SYS_SECURITY, subcategory);

    logAndTrace(msg, location, sublocation, ex, category, severity, type);
  }

  public static final void logAndTrace(IDMessage msg, Location location, String sublocation, Exception ex, Category category, int severity, String type)
  {
    boolean logMsg = true;
    boolean traceMsg = true;
    LogRecord traceRecord = null;
    // Type "log" sends the message only to the log, "trace" only to the trace, and any other value
    // to both; ID0001 uses "log", so its trace branch is skipped.
    if ("log".equals(type)) traceMsg = false;
    if ("trace".equals(type)) logMsg = false;
    if (traceMsg)
    {
      if (location != null && msg != null)
      {
        // With an exception, the throwable trace is written at the given severity; otherwise the
        // method for that severity is picked, and a severity outside the six checked writes no
        // trace record.
        if (ex != null)
        {
          traceRecord = location.traceThrowableT (severity, msg.formatNonLocalized(), ex);
        }
        else
        {
          if (severity == Severity.DEBUG) traceRecord = location.debugT(msg.formatNonLocalized());
          if (severity == Severity.PATH) traceRecord = location.pathT(msg.formatNonLocalized());
          if (severity == Severity.INFO) traceRecord = location.infoT (msg.formatNonLocalized());
          if (severity == Severity.WARNING) traceRecord = location.warningT (msg.formatNonLocalized());
          if (severity == Severity.ERROR) traceRecord = location.errorT (msg.formatNonLocalized());
          if (severity == Severity.FATAL) traceRecord = location.fatalT (msg.formatNonLocalized());
        }
      }
    }
    if (logMsg)
    {
      // Unlike the trace branch, msg is used here without a null check, so callers must pass a
      // message.
      msg.log(severity, category, location, sublocation);
    }
  }



  /**
   * Passes this class name as the bundle name, plus both prefixes, to IDMessage.
   */
  public AssertionTicketRetrieverMessage(BaseMsg baseMsg, Object[] args)
  {
    super(baseMsg, args, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT);
  }
}
