/*
 * Sends User Management trace and log output through com.sap.tc.logging, choosing a trace Location
 * from the class that calls init and logging to a security Category. The constructor reads UME
 * properties that add location prefixes and classes barred from their own location. init then
 * takes a version string: an "$Id: " string is parsed for class name and changelist, and any other
 * string is used as the class name. getUMLocation turns that name into a location. Every trace
 * method afterwards tags its method argument with class and changelist through adjustMessage and
 * forwards to loc; the log methods forward to cat.
 */
package com.sap.security.core.util.imp;

import com.sap.security.api.UMFactory;
import com.sap.security.core.util.IUMTrace;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;
import com.sap.tc.logging.Severity;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  The class tracing facility of Usermanagement
 *
 */

public class UMTrace_630 implements IUMTrace {

    //  Version
    private final static String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/util/imp/UMTrace_630.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";


    //  Token of the version string
    private final static String ID_TOKEN = "$Id: ";
    /**
     * Markers searched by parseVersionString; each field is the text after its PREFIX, searched
     * from the marker, up to its POSTFIX, so "$Change: 42 $" yields "42".
     */
    private final static String DATETIME_TOKEN = "$DateTime: ";
    private final static String CHANGELIST_TOKEN = "$Change: ";
    private final static String DATETIME_PREFIX = ": ";
    private final static String DATETIME_POSTFIX = " $";
    private final static String CHANGELIST_PREFIX = ": ";
    private final static String CHANGELIST_POSTFIX = " $";
    private final static String VERSION_PREFIX = "#";
    private final static String VERSION_POSTFIX = " $";
    private final static String LOCATION_PREFIX = ": ";
    private final static String LOCATION_POSTFIX = "#";
    /**
     * The class name runs from the first "com/" after "$Id: " up to ".java#", with slashes turned
     * into dots.
     */
    private final static String CLASSNAME_PREFIX = "com/";
    private final static String CLASSNAME_POSTFIX = ".java#";

    // Location used by the tracing facility
    private Location loc;

    //  Category
    private Category cat;

    // Location used by the tracing facility
    private final static String LOCATION_DEFAULT = "com.sap.security.core.imp";
    /**
     * Each constant is both the class-name prefix tested in getUMLocation and the name of the
     * location returned for it.
     */
    private final static String LOCATION_PERSISTENCE = "com.sap.security.core.persistence";
    private final static String LOCATION_ACL = "com.sap.security.core.acl";
    private final static String LOCATION_ROLE = "com.sap.security.core.role";
    private final static String LOCATION_SESSION = "com.sap.security.core.session";
    private final static String LOCATION_TICKET = "com.sap.security.core.ticket";
    private final static String LOCATION_UMAP = "com.sap.security.core.umap";
    private final static String LOCATION_UTIL = "com.sap.security.core.util";
    private final static String LOCATION_VAULT = "com.sap.security.core.vault";
    private final static String LOCATION_API = "com.sap.security.api";
    private final static String LOCATION_WEBAPP = "com.sap.security.core.admin";
    private final static String LOCATION_JMX = "com.sap.security.core.jmx";
    private final static String LOCATION_WD = "com.sap.security.core.wd";
    private final static String LOCATION_TOOLS = "com.sap.security.core.tools";
    private final static String LOCATION_LOGON = "com.sap.security.core.logon.imp";
    private final static String LOCATION_LOGON_WEBAPP = "com.sap.security.core.sapmimp";

    /**
     * Package prefixes paired with differently named locations, so classes in these packages trace
     * under com.sap.security names.
     */
    private final static String PACKAGE_WRAPPER_EP5 = "com.sapportals.portal.security.usermanagement";
    private final static String PACKAGE_WRAPPER_IXNOLOR = "com.ixnolor.usermanagement";
    private final static String LOCATION_WRAPPER_EP5 = "com.sap.security.wrapper.ep5";
    private final static String LOCATION_WRAPPER_IXNOLOR = "com.sap.security.wrapper.ixnolor";
    private final static String PACKAGE_EP6_SRV_USERMGMT = "com.sapportals.portal.prt.service.usermanagement";
    private final static String PACKAGE_EP6_SRV_UMAP = "com.sapportals.portal.prt.service.usermapping";
    private final static String PACKAGE_EP6_APP_USERMGMT = "com.sapportals.portal.prt.component.usermanagement";
    private final static String PACKAGE_EP6_APP_SECURITY = "com.sapportals.portal.prt.component.security";
    private final static String PACKAGE_EP6_LICENSING = "com.sapportals.portal.license";
    private final static String LOCATION_EP6_SRV_USERMGMT = "com.sap.security.portal.service.usermanagement";
    private final static String LOCATION_EP6_SRV_UMAP = "com.sap.security.portal.service.usermapping";
    private final static String LOCATION_EP6_APP_USERMGMT = "com.sap.security.portal.application.usermanagement";
    private final static String LOCATION_EP6_APP_SECURITY = "com.sap.security.portal.application.keystore";
    private final static String LOCATION_EP6_LICENSING = "com.sap.security.portal.service.license";

    /**
     * Receives classes matched by _notallowedtotrace instead of the location of their own package.
     */
    private final static String LOCATION_NOTRACING = "com.sap.security.core.developer";
    private final static String UME_CATEGORY = "Usermanagement";

    // Fields to avoid array copies in the critical debugT method
    private String _classname;
    /**
     * Used only to presize the buffer in adjustMessage.
     */
    private int _classnameLength;
    /**
     * Set only by parseVersionString, so it stays null for a plain class-name string and
     * adjustMessage then writes "[cl=null]".
     */
    private String _changelist;
    private int _changelistLength;

    // information from runtime string
    private String _datetime;
    private String _version;
    private String _location;

    // Vector for additional locations
    private Vector _additionalLocations = new Vector();

    // Vector with locations and classes that are
    // not traced to their own location.
    private Vector _notallowedtotrace;

    // Reads additional locations and the classes excluded from tracing
    // from the UME properties.
    public UMTrace_630() {
        // Comma-separated package prefixes with extra locations. Tokens are not trimmed, so spaces
        // after commas become part of the prefix.
        // Tools run before (or without) the UME start have no properties yet: no additions then.
        com.sap.security.api.util.IUMParameters props = UMFactory.getProperties();
        String addLoc = props == null ? null : props.get("ume.trace.additional_locations");
        if ( addLoc != null && addLoc.length() > 0 ) {
            // StringTokenizer drops empty pieces, so "a,,b" adds only "a" and "b".
            StringTokenizer tokenizer = new StringTokenizer(addLoc, ",", false);
            while ( tokenizer.hasMoreTokens() ) {
                _additionalLocations.add(tokenizer.nextToken());
            }
        }
        // Built-in entries; they are matched as prefixes, so any class whose name starts with one
        // of them goes to the no-tracing location.
        _notallowedtotrace = new Vector();
        _notallowedtotrace.add("com.sap.security.core.persistence.datasource.imp.DataSourceBaseImplementation");
        _notallowedtotrace.add("com.sap.security.core.persistence.datasource.imp.DSConfigurationModel");
        _notallowedtotrace.add("com.sap.security.core.persistence.datasource.imp.DSAttributeModel");
        _notallowedtotrace.add("com.sap.security.core.persistence.datasource.imp.DSNameSpaceModel");
        _notallowedtotrace.add("com.sap.security.core.persistence.datasource.imp.DSPrincipalModel");
        _notallowedtotrace.add("com.sap.security.core.persistence.datasource.imp.DSPrivatePropertyModel");
        // Extends the built-in list with the same untrimmed comma splitting as the additional
        // locations.
        String noTrace = props == null ? null : props.get("ume.trace.no_tracing_allowed");
        if ( noTrace != null && noTrace.length() > 0 ) {
            StringTokenizer tokenizer = new StringTokenizer(noTrace, ",", false);
            while ( tokenizer.hasMoreTokens() ) {
                _notallowedtotrace.add(tokenizer.nextToken());
            }
        }
    }

	/**
	 *	 Check if debug is enabled at the point of call of this method.
	 *   Only this sequence of operations is ensured to be correct.
	 *   ent = Location.<...>;
	 *	 if ( ent.beDebug() )  javaLog.debugT(ent,"bTes","fTes");
	 */
	public boolean beDebug () {
		// loc is assigned only by init, so this and the other be* checks need init to have run
		// first.
		return( ((LogController)loc).beDebug () );
	}

	/**
	 *	 Check if path is enabled at the point of call of this method.
	 *   Only this sequence of operations is ensured to be correct.
	 *   ent = Location.<...>;
	 *	 if ( ent.bePath() )  javaLog.pathT(ent,"bTes","fTes");
	 */
	public boolean bePath () {
		return ( ((LogController)loc).bePath() );
	}

	/**
	 *	 Check if information is enabled at the point of call of this method.
	 *   Only this sequence of operations is ensured to be correct.
	 *   ent = Location.<...>;
	 *	 if ( ent.beInfo() )  javaLog.infoT(ent,"bTes","fTes");
	 */
	public boolean beInfo () {
		return( ((LogController)loc).beInfo() );
	}

    /**
	 *	 Check if warning is enabled at the point of call of this method.
	 *   Only this sequence of operations is ensured to be correct.
	 *   ent = Location.<...>;
	 *	 if ( ent.beWarning() )  javaLog.warningT(ent,"bTes","fTes");
	 */
	public boolean beWarning () {
		return( ((LogController)loc).beWarning() );
	}

    /**
	 *	 Check if error is enabled at the point of call of this method.
	 *   Only this sequence of operations is ensured to be correct.
	 *   ent = Location.<...>;
	 *	 if ( ent.beError() )  javaLog.errorT(ent,"bTes","fTes");
	 */
	public boolean beError () {
		return( ((LogController)loc).beError() );
	}


	public void debugT(String method, String message) {
		method = adjustMessage(method);
		// The Location gets the tagged string, not the bare method name, as its method argument.
		loc.debugT(method, message);
	}

    public void debugT(String method, String message, Object args[]) {
        method = adjustMessage(method);
        loc.debugT(method, message, args);
    }

	public void debugT(String method, Throwable throwable) {
		method = adjustMessage(method);
		// The cast makes clear which overload gets the null message; only the throwable is traced,
		// at DEBUG severity.
		loc.traceThrowableT(Severity.DEBUG, method, (String) null, throwable);
	}

	public void debugT(String method, String message, Throwable throwable) {
		method = adjustMessage(method);
		// Message and throwable are traced together at the debug severity instead of through
		// debugT.
		loc.traceThrowableT(Severity.DEBUG, method, message, throwable);
	}

	public void entering(String method) {
		method = adjustMessage(method);
		// Marks entry into the method, using the tagged method string like the other trace calls.
		loc.entering(method);
	}

    public void entering(String method, Object args[]) {
        method = adjustMessage(method);
        // The arguments are handed to the Location together with the entry record.
        loc.entering(method,args);
    }

	public void exiting(String method, Object object) {
		method = adjustMessage(method);
		// The object is passed on as the method's return value in the exit record.
		loc.exiting(method, object);
	}

	public void exiting(String method) {
		method = adjustMessage(method);
		loc.exiting(method);
	}

	public void infoT(String method, String message) {
		method = adjustMessage(method);
		loc.infoT(method, message);
	}

    public void infoT(String method, String message, Object args[]) {
        method = adjustMessage(method);
        loc.infoT(method, message, args);
    }

	public void infoT(String method, Throwable throwable) {
		method = adjustMessage(method);
		// The same null-message pattern as debugT(String, Throwable), at INFO severity; the
		// warning, error and fatal variants below differ only in severity.
		loc.traceThrowableT(Severity.INFO, method, (String) null, throwable);
	}

	public void infoT(String method, String message, Throwable throwable) {
		method = adjustMessage(method);
		loc.traceThrowableT(Severity.INFO, method, message, throwable);
	}

	public void warningT(String method, String message) {
		method = adjustMessage(method);
		loc.warningT(method, message);
	}

    public void warningT(String method, String message, Object args[]) {
        method = adjustMessage(method);
        loc.warningT(method, message, args);
    }

	public void warningT(String method, Throwable throwable) {
		method = adjustMessage(method);
		loc.traceThrowableT(Severity.WARNING, method, (String) null, throwable);
	}

	public void warningT(String method, String message, Throwable throwable) {
		method = adjustMessage(method);
		loc.traceThrowableT(Severity.WARNING, method, message, throwable);
	}

	public void errorT(String method, String message) {
		method = adjustMessage(method);
		loc.errorT(method, message);
	}

    public void errorT(String method, String message, Object args[]) {
        method = adjustMessage(method);
        loc.errorT(method, message, args);
    }

	public void errorT(String method, Throwable throwable) {
		method = adjustMessage(method);
		loc.traceThrowableT(Severity.ERROR, method, (String) null, throwable);
	}

	public void errorT(String method, String message, Throwable throwable) {
		method = adjustMessage(method);
		loc.traceThrowableT(Severity.ERROR, method, message, throwable);
	}

	public void fatalT(String method, String message) {
		method = adjustMessage(method);
		loc.fatalT(method, message);
	}

    public void fatalT(String method, String message, Object args[]) {
        method = adjustMessage(method);
        loc.fatalT(method, message, args);
    }

	public void fatalT(String method, Throwable throwable) {
		method = adjustMessage(method);
		loc.traceThrowableT(Severity.FATAL, method, (String) null, throwable);
	}

	public void fatalT(String method, String message, Throwable throwable) {
		method = adjustMessage(method);
		loc.traceThrowableT(Severity.FATAL, method, message, throwable);
	}

    public void log(int severity, String method, String message) {
        // Trace levels outside the six known constants are logged at ERROR.
        int severityLevel = getSeverity(severity);
        String msgCode = message;
        String msgClear = message;
        // Unlike the trace methods, the method name is passed without adjustMessage tags, and the
        // message serves as both message code and clear text.
        cat.log(severityLevel, loc, method, msgCode, msgClear);
    }

	public void assertion(String method, boolean assertion, String message) {
		method = adjustMessage(method);
		// The method string is tagged before the condition and message reach the Location.
		loc.assertion(method, assertion, message);
	}

	public void init(String versionString, int traceLevel) {
		// traceLevel has no effect; this is the same as init(versionString).
		init(versionString);
	}

	public void init(String versionString) {
		String mn = "init(String versionString)";
		// getClassName also fills _changelist when the string carries a "$Change: " field, so the
		// changelist length below must be computed after this call.
		_classname = getClassName(versionString);
		// Only changes names still holding "com" before ".java": "src/com/x/Y.java" becomes
		// "com-x-Y". Parsed names already end before ".java" and pass through unchanged.
		_classname = adjustClassName(_classname);
		if ( _classname == null ) {
			_classnameLength = 0;
		} else {
			_classnameLength = _classname.length();
		}
		// _changelist is only overwritten when a "$Change: " field is found, so it keeps any value
		// from an earlier init on this object.
		if ( _changelist == null ) {
			_changelistLength = 0;
		} else {
			_changelistLength = _changelist.length();
		}
		// For example "com.sap.security.core.role.RoleImpl" maps to the location
		// "com.sap.security.core.role".
		String _umLocation = getUMLocation(_classname);

		try {
            loc = Location.getLocation(_umLocation);
            cat = Category.getCategory(Category.SYS_SECURITY, UME_CATEGORY);
		} catch ( Exception e ) {
			// On failure the default location is used and cat is left as it was, then the
			// exception is traced at debug severity.
			loc = Location.getLocation(LOCATION_DEFAULT);
			loc.traceThrowableT(Severity.DEBUG, mn, e);
		}
	}

	public void init(final String versionString, final String additionalName) {
		// additionalName has no effect; this is the same as init(versionString).
		init(versionString);
	}

	private String getUMLocation(String classname) {
		// Checked before any package prefix, so
		// "com.sap.security.core.persistence.datasource.imp.DSAttributeModel" goes to the
		// no-tracing location, not to persistence.
		for ( int i=0; i < _notallowedtotrace.size(); ++i ) {
			if ( classname.startsWith((String) _notallowedtotrace.elementAt(i)) ) {
				return LOCATION_NOTRACING;
			}
		}

		// Check if classname of caller starts with some prefix
		// and determine the location for the trace stuff.
		if ( classname.startsWith(LOCATION_DEFAULT) ) {
			return LOCATION_DEFAULT;
		}
		if ( classname.startsWith(LOCATION_ACL) ) {
			return LOCATION_ACL;
		}
		if ( classname.startsWith(LOCATION_API) ) {
			return LOCATION_API;
		}
		if ( classname.startsWith(LOCATION_PERSISTENCE) ) {
			return LOCATION_PERSISTENCE;
		}
		if ( classname.startsWith(LOCATION_ROLE) ) {
			return LOCATION_ROLE;
		}
		if ( classname.startsWith(LOCATION_SESSION) ) {
			return LOCATION_SESSION;
		}
		if ( classname.startsWith(LOCATION_TICKET) ) {
			return LOCATION_TICKET;
		}
		if ( classname.startsWith(LOCATION_UMAP) ) {
			return LOCATION_UMAP;
		}
		if ( classname.startsWith(LOCATION_UTIL) ) {
			return LOCATION_UTIL;
		}
		if ( classname.startsWith(LOCATION_VAULT) ) {
			return LOCATION_VAULT;
		}
		if ( classname.startsWith(LOCATION_WEBAPP) ) {
			return LOCATION_WEBAPP;
		}
		if ( classname.startsWith(LOCATION_JMX) ) {
			return LOCATION_JMX;
		}
		if ( classname.startsWith(LOCATION_WD) ) {
			return LOCATION_WD;
		}
		if ( classname.startsWith(LOCATION_TOOLS) ) {
			return LOCATION_TOOLS;
		}
		if ( classname.startsWith(LOCATION_LOGON) ) {
			return LOCATION_LOGON;
		}
		if ( classname.startsWith(LOCATION_LOGON_WEBAPP) ) {
			return LOCATION_LOGON_WEBAPP;
		}
		// This admin package shares the location of the logon web application.
		if ( classname.startsWith("com.sap.security.core.logonadmin") ) {
			return LOCATION_LOGON_WEBAPP;
		}
		// From here on the matched package and the returned location have different names.
		if ( classname.startsWith(PACKAGE_WRAPPER_EP5) ) {
			return LOCATION_WRAPPER_EP5;
		}
		if ( classname.startsWith(PACKAGE_WRAPPER_IXNOLOR) ) {
			return LOCATION_WRAPPER_IXNOLOR;
		}
		if ( classname.startsWith(PACKAGE_EP6_SRV_USERMGMT) ) {
			return LOCATION_EP6_SRV_USERMGMT;
		}
		if ( classname.startsWith(PACKAGE_EP6_SRV_UMAP) ) {
			return LOCATION_EP6_SRV_UMAP;
		}
		if ( classname.startsWith(PACKAGE_EP6_APP_USERMGMT) ) {
			return LOCATION_EP6_APP_USERMGMT;
		}
		if ( classname.startsWith(PACKAGE_EP6_APP_SECURITY) ) {
			return LOCATION_EP6_APP_SECURITY;
		}
		if ( classname.startsWith(PACKAGE_EP6_LICENSING) ) {
			return LOCATION_EP6_LICENSING;
		}
		// Configured prefixes are tried only after every built-in prefix, and the prefix itself
		// becomes the location name: with "org.example.um" configured, "org.example.um.X" traces
		// to "org.example.um".
		for ( int i=0; i < _additionalLocations.size(); ++i ) {
			if ( classname.startsWith((String) _additionalLocations.elementAt(i)) ) {
				return (String) _additionalLocations.elementAt(i);
			}
		}

		// Any name matching nothing above, including one left unchanged as a path, traces to the
		// default location.
		return LOCATION_DEFAULT;
	}

	private String getClassName(String versionString) {
		// Without an "$Id: " marker the whole string is taken as the class name; after a failed
		// parse, _classname keeps whatever it held before.
		int idPos = versionString.indexOf(ID_TOKEN);
		if ( idPos != -1 ) {
			parseVersionString(versionString, idPos);
		} else {
			_classname = versionString;
		}
		return _classname;
	}

	private void parseVersionString(String versionString, int idPos) {
		String mn = "parseVersionString(String versionString, int idPos)";
		try {
			// The date field is optional; the text between its prefix and the next " $" is kept
			// only when the marker is present.
			int datetimePos = versionString.indexOf(DATETIME_TOKEN);
			if ( datetimePos != -1 ) {
				_datetime = versionString.substring(versionString.indexOf(DATETIME_PREFIX, datetimePos)+DATETIME_PREFIX.length(), versionString.indexOf(DATETIME_POSTFIX, datetimePos+1));
			}
			int changelistPos = versionString.indexOf(CHANGELIST_TOKEN);
			if ( changelistPos != -1 ) {
				_changelist = versionString.substring(versionString.indexOf(CHANGELIST_PREFIX, changelistPos)+CHANGELIST_PREFIX.length(), versionString.indexOf(CHANGELIST_POSTFIX, changelistPos+1));
			}
			// For "$Id: //a/com/b/C.java#7 $" this gives version "7", location "//a/com/b/C.java"
			// and class name "com.b.C".
			_version = versionString.substring(versionString.indexOf(VERSION_PREFIX, idPos)+VERSION_PREFIX.length(), versionString.indexOf(VERSION_POSTFIX, idPos+1));
			_location = versionString.substring(versionString.indexOf(LOCATION_PREFIX, idPos)+LOCATION_PREFIX.length(), versionString.indexOf(LOCATION_POSTFIX, idPos+1));
			_classname = versionString.substring(versionString.indexOf(CLASSNAME_PREFIX, idPos), versionString.indexOf(CLASSNAME_POSTFIX, idPos)).replace('/', '.');
		} catch ( Exception exception ) {
			// A missing marker makes indexOf return -1 and substring throw; fields assigned before
			// the failure keep their new values and the rest keep their old ones.
			loc.traceThrowableT(Severity.ERROR, mn, exception);
		}
	}

	/**
	 *  Internal method to convert trace levels of IUMTrace to severity levels.
	 */
	private static final int getSeverity(int traceLevel) {
		// Maps the IUMTrace level constants one to one onto Severity values.
		switch (traceLevel) {
        case IUMTrace.FATAL:
            return Severity.FATAL;
        case IUMTrace.ERROR:
            return Severity.ERROR;
        case IUMTrace.WARNING:
            return Severity.WARNING;
        case IUMTrace.INFO:
            return Severity.INFO;
        case IUMTrace.PATH:
            return Severity.PATH;
        case IUMTrace.DEBUG:
            return Severity.DEBUG;
        default:
            // Any other level, including negative or unknown values, is treated as an error.
            return Severity.ERROR;
        }
	}

	private String adjustClassName(String className) {
		String _cName = className;
		String startToken = "com";
		String endToken = ".java";
		int index1 = className.indexOf(startToken);
		int index2 = className.indexOf(endToken);
		if ( (index1 != -1) && (index2 != -1) && (index1 < index2) ) {
			_cName = className.substring(index1, index2);
			_cName = _cName.replace('/', '-');
		}
		return _cName;
	}

	private String adjustMessage(String message) {
		// The extra 15 is the five characters each of the "[cf=]", "[md=]" and "[cl=]" tags, so
		// class "com.a.B", method "run()" and changelist "42" give
		// "[cf=com.a.B][md=run()][cl=42]".
		StringBuffer sb = new StringBuffer(_classnameLength+message.length()+_changelistLength+15);
		sb.append("[cf=").append(_classname).append("]");
		sb.append("[md=").append(message).append("]");
		sb.append("[cl=").append(_changelist).append("]");
		return sb.toString();
	}

	public void logInfoT(String label, Object args[]) {
		String msgCode = label;
		String msgClear = label;
		// No method name is passed, and the label is used both as message code and as clear text,
		// with args filled into the message.
		cat.log(Severity.INFO, loc, null, msgCode, args, msgClear);
	}

	public void logWarningT(String label, Object args[]) {
		String msgCode = label;
		String msgClear = label;
		// Same as logInfoT at WARNING severity.
		cat.log(Severity.WARNING, loc, null, msgCode, args, msgClear);
	}

	public void logErrorT(String label, Object args[]) {
		String msgCode = label;
		String msgClear = label;
		// Same as logInfoT at ERROR severity.
		cat.log(Severity.ERROR, loc, null, msgCode, args, msgClear);
	}

	public void logFatalT(String label, Object args[]) {
		String msgCode = label;
		String msgClear = label;
		// Same as logInfoT at FATAL severity.
		cat.log(Severity.FATAL, loc, null, msgCode, args, msgClear);
	}

}
