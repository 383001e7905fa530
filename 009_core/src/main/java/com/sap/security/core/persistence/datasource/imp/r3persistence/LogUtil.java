/*
 * Writes method entry, exit, exception and severity-based log records in two parallel sets of
 * overloads, one writing to an IUMTrace and one writing to a Location. The short logEntering and
 * logExiting overloads check bePath and delegate to the longest form. That form uses bePath and
 * beDebug to decide how much to write. Parameters and return values are written in full only at
 * debug level, rendered by getObjectArrayString and getObjectString. The string "<void>" passed as
 * a return value marks a method with no result.
 */
package com.sap.security.core.persistence.datasource.imp.r3persistence;

import com.sap.security.core.util.IUMTrace;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;

/**
 * Utility class for logging
 *
 *
 */
public class LogUtil
    {
        /**
         * Helper method for logging a <code>Throwable</code>. This methods logs the
         * <code>Throwable</code> together with a stack trace to the trace facility
         */
        public static void exitMethodWithException (IUMTrace umTrace, String methodName, Throwable cause)
        {
            // get the stack trace
            String stackTrace = getStackTrace( cause );
            // The whole stack trace, including any causes printStackTrace prints, goes into the
            // single exiting record as text.
            umTrace.exiting (methodName, "Throwing: " + stackTrace);
        }

        public static String getStackTrace( Throwable cause )
        {
            // get the stack trace from cause
            StringWriter sWriter = new StringWriter();
            PrintWriter writer = new PrintWriter ( sWriter );
            // PrintWriter(Writer) adds no buffer of its own, so the StringWriter already holds the
            // full trace when it is read without a flush.
            cause.printStackTrace( writer );
            return sWriter.toString();
        }

        /**
         * Traces the entry of a method. The parameters are only
         * written to the trace in DEBUG level.
         *
         * @param trace      the trace to write to
         * @param method     the name of the entered method
         * @param parameters the method parameters, may be null
         */
        public static void logEntering (IUMTrace trace, String method, Object[] parameters)
        {
            // These one-element arrays are passed to entering in place of the real parameters, so
            // the entry record tells the reader where the values can be found.
            final Object[] PARAMS_FOLLOW = new Object[] {"<Method parameters following>"};
            final Object[] PARAMS_DEBUG  = new Object[] {"<Method parameters shown in DEBUG level>"};

            // Nothing is written unless path tracing is on. Null parameters give a bare entering
            // record. At debug level, entering gets PARAMS_FOLLOW and is followed by a debugT
            // record listing each parameter. Otherwise PARAMS_DEBUG tells the reader to raise the
            // level to see them.
            if (trace.bePath()) {
                if (parameters == null) {
                    // No inputParameters -> Run normal
                    trace.entering(method);
                } else if (trace.beDebug()) {
                    // Debug traces should be logged on entering and exiting
                    trace.entering(method, PARAMS_FOLLOW);
                    trace.debugT(method, "[PARAMETERS]\n" + getObjectArrayString(parameters) + "[/PARAMETERS]");
                } else {
                    trace.entering(method, PARAMS_DEBUG);
                }
            }
        }

        public static void logEntering (IUMTrace trace, String method)
        {
            if (trace.bePath()) {
                logEntering(trace, method, null);
            }
        }

        public static void logExiting (IUMTrace trace, String method) {
            if (trace.bePath()) {
                // The cast selects the Object[] overload, which supplies "<void>" as the return
                // value, so the exit is recorded as returning nothing.
                logExiting(trace, method, (Object[])null);
            }
        }

        public static void logExiting (IUMTrace trace, String method, Object returnValue) {
            if (trace.bePath()) {
                logExiting(trace, method, returnValue, (Object[])null);
            }
        }

        public static void logExiting (IUMTrace trace, String method, Object[] parameters) {
            // There is no bePath check here because the four-argument form performs it.
            logExiting(trace, method, "<void>", parameters);
        }

        public static void logExiting (IUMTrace trace, String method, Object returnValue, Object[] parameters) {
            if (trace.bePath()) {
                // Below debug level, neither the parameters nor the return value itself are
                // written. In both branches of this IUMTrace form, the return line goes through
                // debugT.
                if (trace.beDebug()) {
                    // Debug traces should be logged on entering and exiting
                    if (parameters != null) {
                        trace.debugT(method, "[PARAMETERS AT END OF METHOD]\n" + getObjectArrayString(parameters) + "[/PARAMETERS AT END OF METHOD]");
                    }
                    // Any return value equal to the string "<void>" is shown as void, while a null
                    // return value is rendered by getObjectString as "<null>".
                    if ("<void>".equals(returnValue)) {
                        trace.debugT(method, "[RETURNING] <void>");
                    } else {
                        trace.debugT(method, "[RETURNING] " + getObjectString(returnValue) );
                    }
                } else {
                    if ("<void>".equals(returnValue)){
                        trace.debugT(method, "[RETURNING] <void>");
                    } else {
                        trace.debugT(method, "[RETURNING] <Return value shown in DEBUG trace>");
                    }
                }
                // The exiting record is written last, so the debug records appear between the
                // method's entry and its exit.
                trace.exiting(method);
            }
        }

        /**
         * Location forms of the methods above, for the callers that trace to a Location.
         */
        public static void exitMethodWithException (Location loc, String method, Throwable t)
        {
            // The Throwable object itself goes to throwing instead of a rendered stack-trace
            // string.
            loc.throwing(method, t);
        }

        public static void logEntering (Location loc, String method, Object[] param)
        {
            final Object[] PARAMS_FOLLOW = {"<Method parameters following>"};
            final Object[] PARAMS_DEBUG = {"<Method parameters shown in DEBUG level>"};

            if (loc.bePath()) {
                if (param == null) loc.entering(method);
                else if (loc.beDebug()) {
                    loc.entering(method, PARAMS_FOLLOW);
                    loc.debugT(method, "[PARAMETERS]\n" + getObjectArrayString(param) + "[/PARAMETERS]");
                } else loc.entering(method, PARAMS_DEBUG);
            }
        }

        public static void logEntering (Location loc, String method)
        {
            if (loc.bePath()) logEntering(loc, method, null);
        }

        public static void logExiting (Location loc, String method)
        {
            if (loc.bePath()) logExiting(loc, method, (Object[]) null);
        }

        public static void logExiting (Location loc, String method, Object retValue)
        {
            if (loc.bePath()) logExiting(loc, method, retValue, (Object[]) null);
        }

        public static void logExiting (Location loc, String method, Object[] param)
        {
            logExiting(loc, method, "<void>", param);
        }

        public static void logExiting (Location loc, String method, Object retValue, Object[] param)
        {
            if (loc.bePath()) {
                if (loc.beDebug()) {
                    if (param != null) {
                        loc.debugT(method, "[PARAMETERS AT END OF METHOD]\n"
                                + getObjectArrayString(param) + "[/PARAMETERS AT END OF METHOD]");
                    }
                    // In the Location form the return line is written with pathT, so it shows at
                    // path level rather than only at debug level.
                    if ("<void>".equals(retValue)) loc.pathT(method, "[RETURNING] <void>");
                    else loc.pathT(method, "[RETURNING] " + getObjectString(retValue));
                } else if ("<void>".equals(retValue)) loc.pathT(method, "[RETURNING] <void>");
                else loc.pathT(method, "[RETURNING] <Return value shown in DEBUG trace>");
                loc.exiting();
            }
        }

        /**
         * Renders one value followed by a newline. For example, new String[]{"a","b"} gives "Array
         * of \"String\" with 2 elements", then "[0]", "a", "[1]", "b" on separate lines. Because
         * lastIndexOf returns -1 when a name has no dot, adding 1 keeps whole names such as "int".
         */
        private static String getObjectString(Object object) {
            if (object == null) {
                return "<null>\n";
            }

            StringBuffer sb = new StringBuffer();
            Class oClass = object.getClass();
            String className;

            if (oClass.isArray()) {
                className = oClass.getComponentType().getName();
                className = className.substring(className.lastIndexOf('.') + 1);
                sb.append("Array of \""+className+"\" with " + Array.getLength(object) +" elements\n");
                // Array.get boxes primitive elements, and each element is printed with its own
                // toString, so nested arrays are not expanded.
                for (int i = 0; i < Array.getLength(object); i++){
                    sb.append("["+i+"]\n"+Array.get(object, i)+"\n");
                }
            } else {
                className = oClass.getName();
                className = className.substring(className.lastIndexOf('.') + 1);
                sb.append("Class \""+className+"\"\n"+object+"\n");
            }

            return sb.toString();
        }

        /**
         * Each entry gets a "Parameter i: " prefix and is rendered by getObjectString. An empty
         * array gives an empty string.
         */
        private static String getObjectArrayString(Object[] parameters) {
            if (parameters == null) {
                return "<null>\n";
            }

            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < parameters.length; i++)
            {
                sb.append("Parameter "+i+": ");
                sb.append(getObjectString(parameters[i]));
            }
            return sb.toString();
        }

        /**
         * Maps 0 to fatal, 1 to error, 2 to warning and 3 to 5 to info. Any other value, including
         * a negative one, is logged as an error.
         */
        public static void logToUMTrace(IUMTrace trace, int severity, String key, Object[] parameters)
        {
            switch (severity) {
                case 0:
                    trace.logFatalT(key, parameters);
                    break;

                case 1:
                    trace.logErrorT(key, parameters);
                    break;

                case 2:
                    trace.logWarningT(key, parameters);
                    break;

                case 3:
                case 4:
                case 5:
                    trace.logInfoT(key, parameters);
                    break;

                default:
                    trace.logErrorT(key, parameters);
                    break;
            }
        }

        /**
         * The mapping here covers only 0 to 3. The values 4 and 5, which logToUMTrace logs as
         * info, fall to ERROR like every other value.
         */
        public static void logThrowable(int severity, IUMTrace trace, String method, String message, Object[] params, Throwable t)
        {
            // map the severity to the severity values of the logging API
            int severityAPI;
            switch (severity) {
                case 0:
                    severityAPI = Severity.FATAL;
                    break;

                case 1:
                    severityAPI = Severity.ERROR;
                    break;

                case 2:
                    severityAPI = Severity.WARNING;
                    break;

				case 3:
					severityAPI = Severity.INFO;
					break;

                default:
                    severityAPI = Severity.ERROR;
                    break;
            }

			// The category is looked up again on every call rather than kept in a field.
			Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "Usermanagement");

			// The class is resolved on the first call and kept in r3PersistenceBaseClass. Two
			// threads racing here would each resolve it and store the same Class.
			Location LOCATION = Location.getLocation(
				(r3PersistenceBaseClass == null) ? r3PersistenceBaseClass = classForName("com.sap.security.core.persistence.datasource.imp.R3PersistenceBase") : r3PersistenceBaseClass);

			CATEGORY.logThrowable(severityAPI, LOCATION, method, message, params, message, t);
        }

		/**
		 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError carrying
		 * the same message, so the lookup can sit inside an expression without a throws clause.
		 */
		static Class classForName(String className) {
				try {
					return Class.forName(className);
				} catch (ClassNotFoundException cnfe) {
					throw new NoClassDefFoundError(cnfe.getMessage());
				}
		}

		/**
		 * Null until logThrowable first resolves it.
		 */
		static Class r3PersistenceBaseClass;

    }
