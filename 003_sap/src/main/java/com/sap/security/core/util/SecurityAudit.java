package com.sap.security.core.util;

import com.sap.security.core.server.vsi.api.exception.VSIServiceMessage;
import com.sap.security.core.server.vsi.service.VSILoggingCategories;
import com.sap.security.core.server.vsi.service.VSIServiceFrame;
import com.sap.tc.logging.FileLog;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Log;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.TraceFormatter;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.imp.SystemUser;
import com.sap.security.core.util.imp.UMParameters;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.LogController;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Class to store a security record: the virus scan events (VIRUS_FOUND, SCAN_FAILED,
 * NOT_SCANNED) go to the virus scan interface's security log; every other event is a user
 * management event, written to the audit category /System/Security/Audit (see
 * {@link UserManagementAudit}, set up on its first use).
 * <p>
 * The property <code>ume.secaudit.get_object_name</code> indicates whether the display name of a object should be fetched for logging. Possible values are:<br/>
 *	"true"  The display name of a object is fetched for logging.
 *	"false" Default: The display name of a object is NOT fetched for logging. 
 *<p>
 * The property <code>ume.secaudit.log_actor</code> indicates whether the
 * authenticating principal should be resolved for logging.
 * Possible values are:<br>
 * <i>true</i> [default] The authenticating principal is logged.<br>
 * <i>false</i>		     The authenticating principal is NOT logged. <i>&lt;anonymous&gt;</i> is shown instead.
 * </p>
 */
public class SecurityAudit {

  // severity per event name
  private static Map eventSeverityMap = new HashMap();

  // security audit log
  private static FileLog _logFile = null;

  // effective severity of the security file. By default 300
  private static int effectiveSeverity = Severity.INFO;

  public static final String EVENT_VIRUS_FOUND = "VIRUS_FOUND";
  public static final String EVENT_SCAN_FAILED = "SCAN_FAILED";
  public static final String EVENT_NOT_SCANNED = "NOT_SCANNED";

  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/util/SecurityAudit.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)";
  /** Event when a new user was created. */
  public static final String EVENT_USER_CREATE= "USER.CREATE";
  /** Event when a new user was created. [for old attribute values] */
  public static final String EVENT_USER_CREATE_DETAILS= "USER.CREATE_DETAILS";
  /** Event when a new user account was created. */
  public static final String EVENT_USERACCOUNT_CREATE= "USERACCOUNT.CREATE";
  /** Event when a new group was created. */
  public static final String EVENT_GROUP_CREATE= "GROUP.CREATE";
  /** Event when a new role was created. */
  public static final String EVENT_ROLE_CREATE= "ROLE.CREATE";
  /** Event when a user was modified. */
  public static final String EVENT_USER_MODIFY= "USER.MODIFY";
  /** Event when a user was modified. [for old attribute values] */
  public static final String EVENT_USER_MODIFY_DETAILS= "USER.MODIFY_DETAILS";
  /** Event when a user account was modified. */
  public static final String EVENT_USERACCOUNT_MODIFY= "USERACCOUNT.MODIFY";
  /** Event when a group was modified. */
  public static final String EVENT_GROUP_MODIFY= "GROUP.MODIFY";
  /** Event when a role was modified. */
  public static final String EVENT_ROLE_MODIFY= "ROLE.MODIFY";
  /** Event when a user was deleted. */
  public static final String EVENT_USER_DELETE= "USER.DELETE";
  /** Event when a user account was deleted. */
  public static final String EVENT_USERACCOUNT_DELETE= "USERACCOUNT.DELETE";
  /** Event when a group was deleted. */
  public static final String EVENT_GROUP_DELETE= "GROUP.DELETE";
  /** Event when a role was deleted. */
  public static final String EVENT_ROLE_DELETE= "ROLE.DELETE";
  /** Event when a user mapping was created. */
  public static final String EVENT_USERMAPPING_CREATE= "USERMAPPING.CREATE";
  /** Event when a user mapping was modified. */
  public static final String EVENT_USERMAPPING_MODIFY= "USERMAPPING.MODIFY";
  /** Event when a user mapping was deleted, */
  public static final String EVENT_USERMAPPING_DELETE= "USERMAPPING.DELETE";
  /**Event when an old user mapping entry is accessed at login  */
  public static final String EVENT_USERMAPPING_USE="USERMAPPING.USE";
  /** Event when a successful login is performed. */
  public static final String EVENT_LOGIN_OK= "LOGIN.OK"; 
  /** Event when a login fails. */
  public static final String EVENT_LOGIN_ERROR = "LOGIN.ERROR";
  /** Event when a user logs off. */
  public static final String EVENT_LOGOFF      = "LOGOFF.OK";
  /** Event when a Performer creates an ACL entry. */
  public static final String EVENT_ACL_CREATE= "ACL.CREATE"; // detail: [name of the resource]
  /** Event when a Performer modifys an ACL entry. */
  public static final String EVENT_ACL_MODIFY= "ACL.MODIFY";	// detail: [name of the resource]
  /** Event when a Performer deletes an ACL entry. */
  public static final String EVENT_ACL_DELETE= "ACL.DELETE";	// detail: [name of the resource]
  /** Event when an access control is performed successfully. */
  public static final String EVENT_ACCESS_OK    = "ACCESS.OK";
  /** Event when a false access control is performed. */
  public static final String EVENT_ACCESS_ERROR = "ACCESS.ERROR";
  /** Event when a customizing is performed. */
  public static final String EVENT_CUSTOMIZE= "CUSTOMIZE";
  /** Event when an IPrincipal/IPrincipalSet is created. */
  public static final String EVENT_PRINCIPAL_CREATE= "PRINCIPAL.CREATE"; // detail: [attribute of the principal]
  /** Event when an IPrincipal/IPrincipalSet is modified. */
  public static final String EVENT_PRINCIPAL_MODIFY= "PRINCIPAL.MODIFY"; // detail: [attribute of the principal]
  /** Event when an IPrincipal/IPrincipalSet is deleted. */
  public static final String EVENT_PRINCIPAL_DELETE= "PRINCIPAL.DELETE";

  private static Location loc = Location.getLocation(SecurityAudit.class);

  private static boolean initialized = false;
  static {
    // The level comes from a system property and defaults to 300. A value that does not parse also
    // falls back to 300. Only levels from 0 to 399 turn on the file log.
    String vsilevel =  System.getProperty("vsi.security.log.level", "" + Severity.INFO); 
    if (vsilevel == null) {
    	vsilevel = "" + Severity.INFO;
    }
    try {
      // Read the configured level
      effectiveSeverity = Integer.parseInt(vsilevel);
    } catch(Exception e) { 
      // Set to default severity on error
      effectiveSeverity = Severity.INFO;
    }
    // If security level configured, activate logging
    if (effectiveSeverity > -1 && effectiveSeverity < Severity.WARNING) {
      if (System.getProperty("vsi.security.log.file") != null) {
          // The file log is set up only when vsi.security.log.file is given. It rotates over 10
          // files of 800000 bytes each, and %g in the name is the rotation index.
          _logFile = new FileLog(System.getProperty("vsi.security.log.file","security_%g.log"), 800000, 10, new TraceFormatter());
          // Set the severity on log channel
          VSILoggingCategories.VSI_VIRUS.setEffectiveSeverity(Severity.WARNING);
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
  public static boolean activateLogFile (String logfile, String vsilevel) {
	  try {
		  // Read the configured level
		  effectiveSeverity = Integer.parseInt(vsilevel);
	  } 
	  catch(Exception e) { 
	   // Set to default severity on error
		  effectiveSeverity = Severity.INFO;
	  }

	  // If security level configured, activate logging
	  if (effectiveSeverity > -1 && effectiveSeverity < Severity.WARNING) {
   
		  _logFile = new FileLog(logfile, 800000, 10, new TraceFormatter());
          // Set the severity on log channel
          VSILoggingCategories.VSI_VIRUS.setEffectiveSeverity(Severity.WARNING);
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
    // user management events
    if (!eventSeverityMap.containsKey(methodName)) {
      UserManagementAudit.log(methodName, objectName, details);
      return;
    }
    // if not initialized, return
    if (!initialized) return;
    // log to file if activated
    logToFile(methodName, objectName, details);
  }

  public static boolean isLogged(String eventName) {
    if (!eventSeverityMap.containsKey(eventName)) {
      return UserManagementAudit.isLogged(eventName);
    }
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
    // activateLogFile(String, String).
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
    if (choldSeverity == -1 || choldSeverity > Severity.WARNING)
        pLog.setEffectiveSeverity(Severity.NONE);
    // The record is written at severity 400. This matches the effective severity set on VSI_VIRUS
    // when the file log was added.
    msg.log(Severity.WARNING, VSILoggingCategories.VSI_VIRUS, loc, methodName);
    if (choldSeverity == -1 || choldSeverity > Severity.WARNING)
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
    	return Severity.ERROR;  // Undefined severity will be treated as ERROR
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
	eventSeverityMap.put(EVENT_VIRUS_FOUND, new Integer(Severity.INFO));
	// All known events share severity 300, so with the default effective severity every one of
	// them is logged.
	eventSeverityMap.put(EVENT_SCAN_FAILED, new Integer(Severity.INFO));
	eventSeverityMap.put(EVENT_NOT_SCANNED, new Integer(Severity.INFO));
  }

  /**
   * Writes a user management event on an object with its display name (see
   * {@link UserManagementAudit#log(String, String, String, Map)}).
   */
  public static void log(String event, String objectID, String objectName, Map detailMap) {
    UserManagementAudit.log(event, objectID, objectName, detailMap);
  }

  /**
   * Indicates whether a user management event on the given object would be written.
   */
  public static boolean isLogged(String event, String objectID) {
    return UserManagementAudit.isLogged(event, objectID);
  }

  /**
   * Registers the name written for an object whose name is not fetched.
   */
  public static void setObjectName(String objectID, String objectName) {
    UserManagementAudit.setObjectName(objectID, objectName);
  }

  /**
   * Indicates whether old attribute values are shown in MODIFY entries.
   */
  public static boolean logOldAttributeValues() {
    return UserManagementAudit.logOldAttributeValues();
  }

  /**
   * Executed by the refresh task.
   */
  protected static void updateEffectiveSeverity() {
    UserManagementAudit.updateEffectiveSeverity();
  }

	/**
	 * Utility class to perform security audits of user management.
	 * <p>
	 * Security audit logging allows IT administrators and security officers
	 * to trace the activities performed by the users. This class follows this
	 * goal by providing convenience methods which write a standard log statement
	 * to a log file.
	 * </p>
	 **/
	private static final class UserManagementAudit {

		private static final IUMTrace trace= InternalUMFactory.getTrace(VERSIONSTRING);

		private static final IUMParameters properties= UMFactory.getProperties();
	
		// Defines
		private static final String CHANGELIST_TOKEN= "$Change: ";
		private static final String CHANGELIST_PREFIX= ": ";
		private static final String CHANGELIST_POSTFIX= " $";
		private static final String VERSION_PREFIX= "#";
		private static final String VERSION_POSTFIX= " $";			
		
		/**
		 * The category to write to.
		 **/
		private static final String AUDIT_CATEGORY= "/System/Security/Audit";
		private static final String LOGIN_CATEGORY= "/System/Security/Login"; // category for the login related messages
	
		// Possible contents of the first column to be written to a log file.
		/** Notation for a IUser object. */
		private static final String PRINCIPAL_USER= "USER";
		/** Notation for a IUserAccount object. */
	  	private static final String PRINCIPAL_UACC= "USERACCOUNT";
	  	/** Notation for a IGroup object. */
	  	private static final String PRINCIPAL_GROUP= "GROUP";
	  	/** Notation for a IRole object. */
	  	private static final String PRINCIPAL_ROLE= "ROLE";
	  	/** Notation for general IPrincipal/IPrincipalSet events. */
		private static final String PRINCIPAL_COMMON= "PRINCIPAL";
		/** Used for other events. */
		private static final String PRINCIPAL_NONE= "NONE";
	
		// Define event types
	

	
	
	

	
	
		
		
	
		// Auditor system user
		private static final String SYSTEM_USER_NAME= SystemUser.getInstance().getUniqueName();
	
		// Attributes
		private static final boolean getObjectName = properties.getBoolean("ume.secaudit.get_object_name", false);	
	
		private static final boolean logActor = properties.getBoolean("ume.secaudit.log_actor", true);
		private static Set secretAttributesSet= new HashSet();
		private static Map principalNameMap= new HashMap(); // [principal type name, ume type (as String)]
		private static Map principalDetailsMap= new HashMap(); // [ume event, array of attribute names (as String[])]
		private static Map eventSeverityMap= new HashMap(); // [ume event, severity level (as Integer)]
		private static Map objectNames= Collections.synchronizedMap(new HashMap()); // [object ID, name registered with setObjectName]
		private static com.sap.tc.logging.Category cat;
		private static com.sap.tc.logging.Location loc;					  
		/**
		 * This stays false when internal trace is on. Every log call then returns at once and writes
		 * nothing.
		 */
		private static boolean initialized= false; // indicates successful initialization
	
		/**
		 * This is cached so that each log call avoids asking the controller. It is refreshed only by
		 * the timer, so a changed severity takes effect up to one refresh period later.
		 */
		private static int effectiveSeverity; // holds the effective severity of our log controller
		private static java.util.Timer refreshTimer;	// Refresh timer for log severity updates
	
		// Static initializer
		static {
			// The order matters. The maps and the secret set must be filled before the two log calls
			// at the end, or those calls would find no severities and no detail rules and would mask
			// nothing.
			initialize();
			createPrincipalNameMap();
			createEventSeverityMap();
			createPrincipalDetailsMap();		
			createSecretAttributesSet();
			// The property is read in minutes. For example, the default 5 gives 5 * 60000 = 300000 ms
			// between severity refreshes, and also before the first one.
			int refreshTime= properties.getNumber("ume.trace.reload_time", 5) * 60000;
			// This is a daemon timer, so it never keeps the JVM alive on its own.
			refreshTimer= new java.util.Timer(true);
			refreshTimer.schedule(new RefreshTask(), refreshTime, refreshTime);
			// These startup entries use EVENT_CUSTOMIZE with a null object ID, so the object type is
			// NONE. They are written only if severity 500 passes the effective severity.
			log(EVENT_CUSTOMIZE, "SecurityAudit", getVersion());
			// Under EVENT_CUSTOMIZE, keys that UMParameters reports as secure are masked in
			// analyseDetails, so property values can be logged here.
			log(EVENT_CUSTOMIZE, "Properties", properties.getProperties());
		}
	
		/**
		 * Initialize log location and category.
		 **/
		private static void initialize() {
		
			final String methodName= "initialize()";
					
			// Category, location and severity are set only in this branch. If it is skipped, cat stays
			// null and only the initialized flag prevents its use.
			if ( !properties.getBoolean("ume.trace.internal_trace", false) ) {
				loc= Location.getLocation("com.sap.security");
				cat= Category.getCategory(AUDIT_CATEGORY);
				// The category is cast to LogController to read the severity that actually applies to
				// this category.
				effectiveSeverity= ((LogController)cat).getEffectiveSeverity();
				initialized= true;
				if (trace.beInfo()) trace.infoT(methodName, "SecurityAudit was successfully initialized");
			}
			else
				trace.warningT(methodName, "Internal trace is activated; no log messages will be written!");		
		}

		/**
		 * Indicates whether upon the writing of a MODIFY message old
		 * attribute values (together with the new ones) should be shown.
		 *
		 * @return Returns <code>true</code> if old attribute values should be shown;<br>
		 *         <code>false</code> otherwise.
		 */		
		public static boolean logOldAttributeValues() {
			// only when the effective severity lets everything through
			return effectiveSeverity == Severity.ALL;
		}
	
		/**
		 * Executed by the refresh task.
		 **/
		protected static void updateEffectiveSeverity() {
		
			trace.infoT("updateEffectiveSeverity()", "Refreshing the logging severity");
			// cat is null when initialize() skipped setup, and then the refresh leaves the severity as
			// it is.
			if (cat != null)
				effectiveSeverity= ((LogController)cat).getEffectiveSeverity();
		}
	
		/**
		 * Writes event to a log file. Severity level is worked out using the event type specified.
		 * <p><i>detailMap</i> can be <code>null</code> if no additional information is of
		 * interest.</p>
		 * <p> If the 'ume.secaudit.get_object_name' property is set to true then the object name is fetched
		 * and written to the log just after the object id.</p>
		 *
		 * @param event Describes what was done.	 		 
		 * @param objectID Object which was the target of this event. <code>null</code> is allowed!
		 * @param detailMap Map containing additional information ([Detail: String/String]).
		 */
		public static void log(String event, String objectID, Map detailMap) {
	
			final String methodName= "log(String, String, Map)";
			String objectName= null;
		
			// Display-name lookup is done only when the property asks for it, because each call costs
			// a factory read.
			if (getObjectName) { 				
				String objectType= getObjectType(event, objectID);			
				IPrincipal iPrincipal= null;
	 			 try {
					// Only the four concrete types are fetched. PRINCIPAL (common) and NONE leave
					// objectName null.
					if (objectType != null && !PRINCIPAL_NONE.equals(objectType)) {
						if(PRINCIPAL_USER.equals(objectType))
								iPrincipal= UMFactory.getUserFactory().getUser(objectID);
						else if (PRINCIPAL_UACC.equals(objectType))
								iPrincipal= UMFactory.getUserAccountFactory().getUserAccount(objectID);
						else if (PRINCIPAL_GROUP.equals(objectType))
								iPrincipal= UMFactory.getGroupFactory().getGroup(objectID);
						else if (PRINCIPAL_ROLE.equals(objectType))
								iPrincipal= UMFactory.getRoleFactory().getRole(objectID);
						if (iPrincipal != null)
							objectName= iPrincipal.getDisplayName();
					}
				} 
	 	 		catch (UMException exc) {
					// A failed lookup does not stop logging; the entry is still written, only without
					// a display name.
					trace.warningT(methodName, "Couldn't get IPrincipal for ID: "+objectID, exc);				  
	 			}
			}

			// a name registered with setObjectName stands in for a name not fetched
			if (objectName == null && objectID != null)
				objectName= (String)objectNames.get(objectID);

			log(event, objectID, objectName, detailMap);			
		}

		/**
		 * Indicates whether an event would be written, with the effective severity of the audit
		 * category.
		 */
		public static boolean isLogged(String event) {
			return initialized && event != null && getEventSeverity(event) >= effectiveSeverity;
		}

		/**
		 * Indicates whether an event on the given object would be written: a PRINCIPAL event is taken
		 * under the object's type, as log does, and USER.CREATE/USER.MODIFY also count through their
		 * _DETAILS line.
		 */
		public static boolean isLogged(String event, String objectID) {
			if (!initialized || event == null)
				return false;
			String objectType= getObjectType(event, objectID);
			if ((event.startsWith(PRINCIPAL_COMMON)) && !objectType.equals(PRINCIPAL_NONE))
				event= objectType + event.substring(PRINCIPAL_COMMON.length());
			if (isLogged(event))
				return true;
			return !logOldAttributeValues() && (event.equals(EVENT_USER_CREATE) || event.equals(EVENT_USER_MODIFY))
				&& isLogged(event + "_DETAILS");
		}

		/**
		 * Registers the name written for an object whose name is not fetched.
		 */
		public static void setObjectName(String objectID, String objectName) {
			if (objectID != null && objectName != null)
				objectNames.put(objectID, objectName);
		}

		/**
		 * Writes event to a log file. Severity level is worked out using the event type specified.
		 * <p><i>detailMap</i> can be <code>null</code> if no additional information is of
		 * interest.</p>
		 *
		 * @param event Describes what was done.
		 * @param objectID Object which was the target of this event. <code>null</code> is allowed!
		 * @param objectName Display name of the object the event performed on.
		 * @param detailMap Map containing additional information ([Detail: String/String]).
		 */
		public static void log(String event, String objectID, String objectName,  Map detailMap) {
							
			if (!initialized)
				return;
			
			if (event == null) {
				trace.warningT("log(...)", "No event type was specified!");
				return;
			}						
			if (objectID == null && trace.beInfo())
				trace.infoT("log(...)", "ObjectID handed over is 'null'!");
			
			// getObjectType never returns null, so the equals call below cannot fail on a null type.
			String objectType= getObjectType(event, objectID);		
		
			// Replace the PRINCIPAL prefix of principal events with the object type
			if ((event.startsWith(PRINCIPAL_COMMON)) && !objectType.equals(PRINCIPAL_NONE)) {
				// For example, "PRINCIPAL.MODIFY" on a user ID becomes "USER.MODIFY". Severity and the
				// detail filter are then looked up under the new name.
				event= objectType + event.substring(PRINCIPAL_COMMON.length());
			}
													
			logToFile(event, objectType, objectID, objectName, detailMap);
		
			// When severity is above 0, old values are left out of the main line. A second
			// USER.*_DETAILS line at severity 300 is then written, and analyseDetails gives it no
			// filter, so it carries every attribute.
			if (!logOldAttributeValues() && (event.equals(EVENT_USER_CREATE) || event.equals(EVENT_USER_MODIFY)))
				logToFile(event + "_DETAILS", objectType, objectID, objectName, detailMap);
		}	
	
		/**
		 * Returns the logon ID of the current user by getting it from the user thread attribute.
		 * If no user is logged in than the <code>SYSTEM USER</code> will be used.
		 **/
		private static String getActor() {
		
			// With log_actor set to false, the real user is never resolved.
			if (!logActor)
				return "<anonymous>";
		
			// Check for user name by getting it from the thread attribute
			String logonId= InternalUMFactory.getUserThreadAttribute();
			if (logonId != null)
				return logonId;
			else {
				if (trace.beInfo()) trace.infoT("getActor()", "No user logged in -> using system user");
				// Calls with no user on the thread are credited to the system user.
				return SYSTEM_USER_NAME;
			}
		}
	
		/**
		 * Writes event to a log file.
		 *
		 * @param event Describes what was done.	 		 
		 * @param objectType Object which was the target of this event.
		 * @param objectID ID of the object regarding this ID type.
		 * @param objectName Display name of regarded object.
		 * @param detailMap Map containing additional information ([Detail: String/String]).
		 *
		 */	
		private static void logToFile(String event, String objectType, String objectID, String objectName, Map detailMap) {
		
			int eventSeverity = getEventSeverity(event);
		
			// Events below the cached effective severity are dropped before any details are built.
			if (eventSeverity < effectiveSeverity)
				return;
		
			// null means the header is written with no details column. "" means the whole entry is
			// suppressed.
			String detailsString = analyseDetails(event, detailMap);
			// write details only if we have really some to write
			if (!"".equals(detailsString)) {
			
				final String SEPARATOR= "\t| ";
				StringBuffer logOutput = new StringBuffer(150);
			
				logOutput.append(getActor());
				logOutput.append(SEPARATOR);
				logOutput.append(event);
				logOutput.append(SEPARATOR);
				logOutput.append(objectType);
				logOutput.append(" = ");
				logOutput.append(objectID);
				logOutput.append(SEPARATOR);
			
				// The name column may be empty, but the separator before it is always written, so the
				// columns stay aligned.
				if(objectName != null)
					logOutput.append(objectName);
			
				if(detailsString != null)
					logOutput.append(SEPARATOR).append(detailsString);
					
				cat.logT(eventSeverity, loc, "logToFile", logOutput.toString());
			}
		}
	
		/**
		 * Creates a string with the concatenated details from the given detail map. The details
		 * which will be written are filtered according to the definition map <code>principalDetailsMap</code>.
		 * During this filter process passwords are detected.
		 *
		 * @param event Event which was occured.
		 * @param details Map with the details
		 *
		 * @return String that represents events details which will be written in logToFile()
		 */
		private static String analyseDetails(String event, Map details) {
		
			String[] principalDetails= null;
			// get details to be logged for event type
			if (!logOldAttributeValues())
			  	principalDetails= (String[])principalDetailsMap.get(event);
		
			// if no details are given return null or "" depending on principal details
			if (details == null) {
				// An event that expects filtered details but received none is suppressed entirely.
				if (principalDetails != null && principalDetails.length != 0)
				  	return "";
			  	else
			  		return null;  	
			}

		  	// an empty details definition means that no details are logged for the event
		  	if (principalDetails != null && principalDetails.length == 0)
		  	  	return null;
				
			StringBuffer tempSB = new StringBuffer();
			boolean passwordDetected= false, attributesToLog= false;
			boolean customizeEvent= EVENT_CUSTOMIZE.equals(event);
		
			Iterator entries = details.entrySet().iterator();
			Map.Entry mapEntry;
			Object key, value;
			while (entries.hasNext()) {
			
				mapEntry = (Map.Entry) entries.next();
				key = mapEntry.getKey();
				value= mapEntry.getValue();
			
				// A String[] key marks a principal attribute. Elements 0 and 2 are read, so such keys
				// need at least three elements.
				if (key instanceof String[]) {
					// for principal attribute logging
					String[] keyArray = (String[]) key;			
					// only details which are part of the details definition will be written
					if (principalDetails != null) {
						boolean found= false;
						for (int i= 0; i < principalDetails.length; i++) {
							// Filtering matches on element 2 only, and matching is case-sensitive.
							if (principalDetails[i].equals(keyArray[2])) {
								found= true;
								attributesToLog= true;
								break;
							}
						}
						if (!found)
							continue;
					}						
					tempSB.append(keyArray[0]);
					tempSB.append(CHANGELIST_PREFIX);
					tempSB.append(keyArray[2]);
					// The flag is set per entry and cleared after masking, so one secret value never
					// masks the entries that follow it.
					passwordDetected = isSecretAttribute(keyArray[2]);				
				} 
				else {
					// for non principal attribute logging
					tempSB.append(key);
					// as hint for secure customize properties
					if (customizeEvent)
						passwordDetected= UMParameters.isSecureProperty((String)key);
				}
				tempSB.append("=[");
				if (passwordDetected) {
					tempSB.append("******");
					passwordDetected= false;
				}
				else {
					// A Vector[] value holds old values at index 0 and new values at index 1. Null
					// elements print as empty items.
					if (value instanceof Vector[]) {
						// 0 Index: old value
						// 1 Index: new value
						Vector oldValueVector = ((Vector[])value)[0];
						Vector newValueVector = ((Vector[])value)[1];
	
						// Old values are shown only when severity is 0. For example, {a} -> {b}.
						if (logOldAttributeValues()) {
							// A null old vector still writes "} -> {", so the output reads "} -> {b}".
							if (oldValueVector != null) {
								tempSB.append("{");
								int size = oldValueVector.size();
								for (int i=0; i<size; i++) {
									if (i!=0)
										tempSB.append(", ");
									Object oldValue = oldValueVector.get(i);
									if (oldValue != null)
										tempSB.append(oldValue);
								}
							}
							tempSB.append("} -> {");
						}
					
						if (newValueVector != null) {
							int size = newValueVector.size();
							for (int i=0; i<size; i++) {
								if (i!=0)
									tempSB.append(", ");
								Object newValue = newValueVector.get(i);
								if (newValue != null)
									tempSB.append(newValue);
							}
						}
						if (logOldAttributeValues()) {
							tempSB.append("}");
						}
					
					} else {
						// Other values are appended through String.valueOf, so null prints as "null".
						tempSB.append(value);
					}
				}
				tempSB.append("], ");
			}
		
			// This removes the trailing ", " that is added after every entry.
			if (tempSB.length() >= 2)
				tempSB.setLength(tempSB.length() - 2);
	    
			// If a filter exists but no attribute matched it, "" is returned and the whole entry is
			// suppressed.
			if (principalDetails != null && !attributesToLog)
				return "";
			
			// An empty details map gives null, so only the header is written.
			return tempSB.length() > 0 ? tempSB.toString() : null;
		}
	
		/**
		 * Worked out type of the object to be used in the log statement.
		 *
		 * @return The object type of the principal, or <code>NONE</code> if it can't be determined or the event doesn't concern a principal.
		 */	
		private static String getObjectType(String event, String objectID) {
		
			// Without an ID there is nothing to resolve, and the factory is never called.
			if (objectID == null)
				return PRINCIPAL_NONE;
			
			// The type is resolved only for principal-related event prefixes. Note that "USERMAPPING"
			// already matches the USER prefix.
			if (event.startsWith(PRINCIPAL_USER) || event.startsWith(PRINCIPAL_UACC) || event.startsWith(PRINCIPAL_GROUP) || event.startsWith(PRINCIPAL_ROLE) ||
			    event.startsWith(PRINCIPAL_COMMON) || event.startsWith("USERMAPPING") ||
				event.startsWith("LOGIN") || event.startsWith("LOGOFF") ) {
							
				try {  			
					// Unknown principal types map to NONE through the name map below.
					String principalType= UMFactory.getPrincipalFactory().getPrincipalType(objectID);
					String name= (String)principalNameMap.get(principalType);
					if (name == null)
						return PRINCIPAL_NONE;
				  	else					
						return name;  			
				}
				catch (UMException exc) {
					// A lookup failure is treated like an unknown type, and logging goes on with NONE.
					if (trace.beInfo()) trace.infoT("getObjectType(String)", "Couldn't get principal type of ID: "+objectID, exc);
					return PRINCIPAL_NONE;
				}
			}
			else
				return PRINCIPAL_NONE;	
		}
	
		/**
		 * Returns the severity level of a specified event. Default level
		 * is 500.
		 *
		 * @return The severity level of the event or a default value if no severity level could be retrieved from the event.
		 */	
		private static int getEventSeverity(String event) {
		 
			 Integer eventSeverity= (Integer)eventSeverityMap.get(event);
			 if (eventSeverity == null) {
			 	trace.warningT("getSeverityFromEvent(String)", "Couldn't get severity from event; using default value!");
				// Events that are unmapped, including unmapped renamed PRINCIPAL events, are logged at
				// 500.
				return Severity.ERROR;
			 }
			 else
			 	return eventSeverity.intValue();
		}

		/**
		 * Determines whether an attribute may contain secret material.
		 *
		 * @param attributeName identifier name of the attribute.
		 *
		 * @return <code>true</code> if attribute may contain secret material;<br>
		 *         <code>false</code> otherwise.
		 */	
		private static boolean isSecretAttribute(String attributeName) {
		
			if (secretAttributesSet.contains(attributeName))
				return true;
			else
				return false;					
		}


		/**
		 * Initialize {@link #eventSeverityMap}.
		 **/
		private static void createEventSeverityMap() {

			// the severity level is the value of each entry
			eventSeverityMap.put(EVENT_USER_CREATE, new Integer(Severity.WARNING) );
			// The _DETAILS lines are set lower than the 400 of their base events, so they can be
			// hidden while the base lines still appear.
			eventSeverityMap.put(EVENT_USER_CREATE_DETAILS, new Integer(Severity.INFO));
			eventSeverityMap.put(EVENT_USERACCOUNT_CREATE, new Integer(Severity.ERROR) );
			eventSeverityMap.put(EVENT_GROUP_CREATE, new Integer(Severity.ERROR) );
			eventSeverityMap.put(EVENT_ROLE_CREATE, new Integer(Severity.ERROR) );
		
			eventSeverityMap.put(EVENT_USER_MODIFY, new Integer(Severity.WARNING) );
			eventSeverityMap.put(EVENT_USER_MODIFY_DETAILS, new Integer(Severity.INFO) );
			eventSeverityMap.put(EVENT_USERACCOUNT_MODIFY, new Integer(Severity.ERROR) );
			eventSeverityMap.put(EVENT_GROUP_MODIFY, new Integer(Severity.ERROR) );
			eventSeverityMap.put(EVENT_ROLE_MODIFY, new Integer(Severity.ERROR) );
		
			eventSeverityMap.put(EVENT_USER_DELETE, new Integer(Severity.WARNING) );
			eventSeverityMap.put(EVENT_USERACCOUNT_DELETE, new Integer(Severity.ERROR) );
			eventSeverityMap.put(EVENT_GROUP_DELETE, new Integer(Severity.ERROR) );
			eventSeverityMap.put(EVENT_ROLE_DELETE, new Integer(Severity.ERROR) );
		
			eventSeverityMap.put(EVENT_USERMAPPING_CREATE, new Integer(Severity.WARNING) );
			eventSeverityMap.put(EVENT_USERMAPPING_MODIFY, new Integer(Severity.WARNING) );
			eventSeverityMap.put(EVENT_USERMAPPING_DELETE, new Integer(Severity.WARNING) );
			eventSeverityMap.put(EVENT_USERMAPPING_USE, new Integer(Severity.WARNING) );
			eventSeverityMap.put(EVENT_LOGIN_OK, new Integer(Severity.WARNING) );
			eventSeverityMap.put(EVENT_LOGIN_ERROR, new Integer(Severity.ERROR) );
			eventSeverityMap.put(EVENT_LOGOFF, new Integer(Severity.WARNING) );
		
			eventSeverityMap.put(EVENT_ACL_CREATE, new Integer(Severity.ERROR) );
			eventSeverityMap.put(EVENT_ACL_MODIFY, new Integer(Severity.ERROR) );
			eventSeverityMap.put(EVENT_ACL_DELETE, new Integer(Severity.ERROR) );
		
			eventSeverityMap.put(EVENT_ACCESS_OK, new Integer(Severity.INFO));
			eventSeverityMap.put(EVENT_ACCESS_ERROR, new Integer(Severity.FATAL) );
		
			eventSeverityMap.put(EVENT_CUSTOMIZE, new Integer(Severity.ERROR) );
		
			// These are reached only when the ID's type is NONE; otherwise the event is renamed first.
			eventSeverityMap.put(EVENT_PRINCIPAL_CREATE, new Integer(Severity.DEBUG) );
			eventSeverityMap.put(EVENT_PRINCIPAL_MODIFY, new Integer(Severity.DEBUG) );
			eventSeverityMap.put(EVENT_PRINCIPAL_DELETE, new Integer(Severity.DEBUG) );
		}
	
		/**
		 * Initialize {@link #principalNameMap}.
		 **/
		private static void createPrincipalNameMap() {

			principalNameMap.put("IUser", PRINCIPAL_USER); // stand for person
			principalNameMap.put("IUserAccount", PRINCIPAL_UACC); // stand for useraccount
			principalNameMap.put("IGroup", PRINCIPAL_GROUP); // stand for group
			principalNameMap.put("IRole", PRINCIPAL_ROLE); // stand for role
			// Common principals keep the PRINCIPAL prefix, so their events are not renamed.
			principalNameMap.put("IPrincipal", PRINCIPAL_COMMON); // stand for common object
			principalNameMap.put("IPrincipalSet", PRINCIPAL_COMMON); // stand for common object
		}
	
		/**
		 * Initialize {@link #principalDetailsMap}.
		 **/
		private static void createPrincipalDetailsMap() {
		
			// Names here must equal the event string after renaming, and element 2 of the attribute
			// key, exactly.
			principalDetailsMap.put("USER.CREATE", new String[] {"uniquename", "company"});
			principalDetailsMap.put("USERACCOUNT.CREATE", new String[] {"userid"});
			principalDetailsMap.put("GROUP.CREATE", new String[] {"uniquename", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE"});
			principalDetailsMap.put("ROLE.CREATE", new String[] {"uniquename", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", "actions"});
			principalDetailsMap.put("USER.MODIFY", new String[] {"company"});
			principalDetailsMap.put("USERACCOUNT.MODIFY", new String[] {"islocked", "lockreason", "passwordchangerequired", "lastpasswordchange", "certificatehash"});
			principalDetailsMap.put("GROUP.MODIFY", new String[] {"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE"});
			principalDetailsMap.put("ROLE.MODIFY", new String[] {"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", "actions"});
			// Empty arrays mean the event is logged without details.
			principalDetailsMap.put("USER.DELETE", new String[0]);
			principalDetailsMap.put("USERACCOUNT.DELETE", new String[] {"userid"});
			principalDetailsMap.put("GROUP.DELETE", new String[0]);
			principalDetailsMap.put("ROLE.DELETE", new String[0]);
		}
	
		/**
		 * Initialize {@link #secretAttributesSet}.
		 **/
		private static void createSecretAttributesSet() {
		
			// Update this list if you define any principal attribute that could contain 
			// secret material.
			secretAttributesSet.add("j_password");
			// Matching is exact and case-sensitive, so other spellings are not masked.
			secretAttributesSet.add("oldpassword");
		}	
	
		/**
		 * Extracts the version and the changelist from the HEADER.
		 *
		 * @return Map with the version and the changelist.
		 */
		private static Map getVersion() {

			Map versionMap= new HashMap();
		
			try {
				// get version
				versionMap.put("Version", VERSIONSTRING.substring(VERSIONSTRING.indexOf(VERSION_PREFIX, 0) + 1, VERSIONSTRING.indexOf(VERSION_POSTFIX, 1)));
		
				// get changelist
				int changelistPos= VERSIONSTRING.indexOf(CHANGELIST_TOKEN);
				if (changelistPos != -1)
					versionMap.put("Changelist", VERSIONSTRING.substring(VERSIONSTRING.indexOf(CHANGELIST_PREFIX, changelistPos) + 2, VERSIONSTRING.indexOf(CHANGELIST_POSTFIX, changelistPos + 1)) );
			}
			catch (Exception exception) {
				trace.warningT("parseVersionString(String)", "Couldn't get version of SecurityAudit class!", exception);
			}
			// The map may be empty or partly filled if parsing failed.
			return versionMap;
		}	
	}
}
