/*
 * Defines message 0100, reported when a destination cannot be found, along with helpers that write
 * such messages to trace and log. ID0100_ERROR_CONFIGURATION_MANAGER_log fixes a warning severity,
 * a destinations subcategory under the security category and the "log+trace" format. It then hands
 * off to logAndTrace, which uses the format string to decide whether to write a trace record, a
 * log entry, or both.
 */
package com.sap.security.core.server.destinations.io;

import com.sap.security.core.server.util0.IDMessage;

public class ConfigurationManagerStorageMessage extends IDMessage {

	/**
	 * The bundle is looked up by this class's fully qualified name, and the same prefix is used
	 * both inside the bundle and in formatted output.
	 */
	public static final String BUNDLE = ConfigurationManagerStorageMessage.class.getName();
	public static final String PREFIX_IN_BUNDLE = "_policy";
	public static final String PREFIX_IN_OUTPUT = "_policy";

  /**
   * The {0} and {1} placeholders are filled from the two arguments to create; get passes the
   * destination name and the storage context.
   */
  public static final Msg2 ID0100_ERROR_CONFIGURATION_MANAGER = 
    new Msg2(
    "0100", "No such destination {0} of type {1} exists  (See note 1161197 for additional information)", ConfigurationManagerStorageMessage.class);

	/** Used to log(0100) the message. */
	  public static final void ID0100_ERROR_CONFIGURATION_MANAGER_log(IDMessage loc, com.sap.tc.logging.Location logLocation, String className, Exception e){
		int severity = com.sap.tc.logging.Severity.WARNING;
		String subcategory = "destinations";
		String logFormat = "log+trace";
		com.sap.tc.logging.Category logCategory = com.sap.tc.logging.Category.getCategory(com.sap.tc.logging.Category.SYS_SECURITY, subcategory);
		logAndTrace(loc, logLocation, className, e, logCategory, severity, logFormat);
	  }

	public ConfigurationManagerStorageMessage(BaseMsg id, Object[] obj) {
		super(id, obj, BUNDLE, PREFIX_IN_OUTPUT, PREFIX_IN_BUNDLE);
	}
	
	static final public void logAndTrace(
			IDMessage loc,
			com.sap.tc.logging.Location logLocation,
			String className,
			Exception e,
			com.sap.tc.logging.Category logCategory,
			int severity,
			String logFormat) {
			boolean isLog = true;
			boolean isTrace = true;
			com.sap.tc.logging.LogRecord logRecord = null;
			// Any other format, such as "log+trace", leaves both flags set.
			if ("log".equals(logFormat))
				isTrace = false;
			if ("trace".equals(logFormat))
			isLog = false;
			// Tracing needs both a location and a message. With an exception, the severity is
			// passed straight through. Without one, a matching method is picked per known
			// severity, and an unrecognised severity writes no trace.
			if (isTrace && (logLocation != null) && (loc != null)) {
				if (e != null) {
					logRecord =
						logLocation.traceThrowableT(
							severity,
							loc.formatNonLocalized(),
							e);
				} else {
					if (severity == com.sap.tc.logging.Severity.DEBUG)
						logRecord = logLocation.debugT(loc.formatNonLocalized());
					if (severity == com.sap.tc.logging.Severity.PATH)
						logRecord = logLocation.pathT(loc.formatNonLocalized());
					if (severity == com.sap.tc.logging.Severity.INFO)
						logRecord = logLocation.infoT(loc.formatNonLocalized());
					if (severity == com.sap.tc.logging.Severity.WARNING)
						logRecord = logLocation.warningT(loc.formatNonLocalized());
					if (severity == com.sap.tc.logging.Severity.ERROR)
						logRecord = logLocation.errorT(loc.formatNonLocalized());
					if (severity == com.sap.tc.logging.Severity.FATAL)
						logRecord = logLocation.fatalT(loc.formatNonLocalized());
                    
				}
			}

			if (isLog) {
				// Runs independently of the trace branch, so "log+trace" produces both a trace
				// record and a log entry.
				loc.log(severity, logCategory, logLocation, className);
			}

	}

}
