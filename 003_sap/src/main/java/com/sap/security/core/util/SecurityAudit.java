package com.sap.security.core.util;

import com.sap.security.core.server.vsi.api.exception.VSIServiceMessage;
import com.sap.security.core.server.vsi.service.VSILoggingCategories;
import com.sap.security.core.server.vsi.service.VSIServiceFrame;
import com.sap.tc.logging.FileLog;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Log;
import com.sap.tc.logging.TraceFormatter;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to store a security record
 *
 */
public class SecurityAudit {

  // severity per event name
  private static Map eventSeverityMap = new HashMap();

  // security audit log
  private static FileLog _logFile = null;

  // effective severity of the security file. By default 300
  private static int effectiveSeverity = 300;

  public static final String EVENT_VIRUS_FOUND = "VIRUS_FOUND";
  public static final String EVENT_SCAN_FAILED = "SCAN_FAILED";
  public static final String EVENT_NOT_SCANNED = "NOT_SCANNED";

  private static Location loc = Location.getLocation(SecurityAudit.class);

  private static boolean initialized = false;
  static {
    // The level comes from a system property and defaults to 300. A value that does not parse also
    // falls back to 300. Only levels from 0 to 399 turn on the file log.
    String vsilevel =  System.getProperty("vsi.security.log.level", "" + 300); 
    if (vsilevel == null) {
    	vsilevel = "" + 300;
    }
    try {
      // Read the configured level
      effectiveSeverity = Integer.parseInt(vsilevel);
    } catch(Exception e) { 
      // Set to default severity on error
      effectiveSeverity = 300;
    }
    // If security level configured, activate logging
    if (effectiveSeverity > -1 && effectiveSeverity < 400) {
      if (System.getProperty("vsi.security.log.file") != null) {
          // The file log is set up only when vsi.security.log.file is given. It rotates over 10
          // files of 800000 bytes each, and %g in the name is the rotation index.
          _logFile = new FileLog(System.getProperty("vsi.security.log.file","security_%g.log"), 800000, 10, new TraceFormatter());
          // Set the severity on log channel
          VSILoggingCategories.VSI_VIRUS.setEffectiveSeverity(400);
          // Add the effective log file
          VSILoggingCategories.VSI_VIRUS.addLog(_logFile);
      }
    }
    // The severity map must be filled before initialized is set, because log() returns immediately
    // until then.
    createEventSeverityMap();
    initialized = true;
  }

  /**
   * This overwrites the severity set by the static block. Each call with a level below 400 creates
   * a new FileLog and adds it to the channel, so repeated calls add more logs. The method always
   * returns true.
   */
  public static boolean isLogged (String logfile, String vsilevel) {
	  try {
		  // Read the configured level
		  effectiveSeverity = Integer.parseInt(vsilevel);
	  } 
	  catch(Exception e) { 
	   // Set to default severity on error
		  effectiveSeverity = 300;
	  }

	  // If security level configured, activate logging
	  if (effectiveSeverity > -1 && effectiveSeverity < 400) {
   
		  _logFile = new FileLog(logfile, 800000, 10, new TraceFormatter());
          // Set the severity on log channel
          VSILoggingCategories.VSI_VIRUS.setEffectiveSeverity(400);
          // Add the effective log file
          VSILoggingCategories.VSI_VIRUS.addLog(_logFile);
	  }
	  return true;
  }

  /**
   * Writes a security record.
   * 
   * @param methodName Name of security relevant method
   * @param objectName Name of the affected object
   * @param details probably empty detail information
   */
  public static void log(String methodName, String objectName, Map details) {
    // if not initialized, return
    if (!initialized) return;
    // log to file if activated
    logToFile(methodName, objectName, details);
  }

  public static boolean isLogged(String eventName) {
    // An event is logged when its severity is at least the effective severity. With the default of
    // 300, the known events (300) are logged. An unknown event counts as 500, so it is logged
    // unless the effective severity is above 500.
    if (effectiveSeverity > getEventSeverity(eventName)) {
        return false;
    } else {
        return true;
    }
  }

  /**
   * Log record to file.
   * 
   * @param methodName Name of security relevant method
   * @param objectName Name of the affected object
   * @param details detail information
   */
  private static void logToFile(String methodName, String objectName, Map details) {
    // Nothing is written unless a file log was set up, either by the static block or by
    // isLogged(String, String).
    if (_logFile == null) return;
    Log pLog = VSIServiceFrame.getFileLog();
    // The details map must contain a "Detail" entry. A missing key only prints "null", but a null
    // map throws.
    VSIServiceMessage msg = VSIServiceMessage.ID0002_EXCEPTION.create("Objectname: " + objectName + " Reason: " + details.get("Detail"));

    // A missing service log counts as 0, which fails both checks below, so pLog is never
    // dereferenced when it is null.
    int choldSeverity = (pLog == null) ? 0 : pLog.getEffectiveSeverity();
    // The service log's severity is changed only around the write. It is restored to the saved
    // value afterwards, and both checks use the same condition so that the restore matches the
    // change.
    if (choldSeverity == -1 || choldSeverity > 400)
        pLog.setEffectiveSeverity(701);
    // The record is written at severity 400. This matches the effective severity set on VSI_VIRUS
    // when the file log was added.
    msg.log(400, VSILoggingCategories.VSI_VIRUS, loc, methodName);
    if (choldSeverity == -1 || choldSeverity > 400)
        pLog.setEffectiveSeverity(choldSeverity);    
  }

  /**
   * Get the log level for a given virus scanner event
   */
  private static int getEventSeverity(String eventname) {
    Integer eventSeverity;

    eventSeverity = (Integer) eventSeverityMap.get(eventname);
    if (eventSeverity == null) {
    	// Event names not in the map get severity 500, which is treated as ERROR.
    	return 500;  // Undefined severity will be treated as ERROR
    } else {
    	return eventSeverity.intValue();
    }
  }

  /**
   * Define which events has which severity.
   */
  private static void createEventSeverityMap() {
    // known events get severity 300; events not included in this list
    // are treated as ERROR
	eventSeverityMap.put(EVENT_VIRUS_FOUND, new Integer(300));
	// All known events share severity 300, so with the default effective severity every one of
	// them is logged.
	eventSeverityMap.put(EVENT_SCAN_FAILED, new Integer(300));
	eventSeverityMap.put(EVENT_NOT_SCANNED, new Integer(300));
  }
}
