/*
 * Checks a user account in a backend system over JCo remote function calls and, when asked,
 * creates it. It then ends the process with one of the RC_ exit codes. main first has parseArgs
 * fill the static fields. It then opens an execution client and a second client that backs the
 * function repository, and dispatches on the action to checkUser, passwordFormalCheck, createUser
 * and deleteUser. All of these share the static _client, _repository and argument fields, so
 * parseArgs must run before any backend call. After each change the code commits and calls
 * resetJCOClient, which replaces _client with a fresh connection. Backend errors become typed
 * exceptions, and main's catch blocks turn them into exit codes.
 */
package com.sap.security.tools;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.tc.logging.ConsoleLog;
import com.sap.tc.logging.FileLog;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Log;
import com.sap.tc.logging.LogController;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.TraceFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * All state lives in static fields that main sets up for a single run, so the class is used only
 * through main.
 */
public class UserCheck
{
    /**
     * Logged once at debug level when main starts.
     */
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sap.security.core.server/701_SP_COR/src/_compat/java/_core/com/sap/security/tools/UserCheck.java#1 $ from $DateTime: 2007/10/02 13:27:09 $ ($Change: 23062 $)";
    /**
     * Logging location used by every method; the static block below attaches its console and file
     * destinations.
     */
    private static final Location LOCATION = Location.getLocation(UserCheck.class);

    // Return codes
    public static final int RC_UNSPECIFIED_ERROR = -2;
    /**
     * RC_INVALID_ARGS is returned for any IllegalArgumentException, as thrown by parseArgs,
     * checkUser, createUser, deleteUser and main's branch for an unknown action.
     */
    public static final int RC_INVALID_ARGS = -1;
    public static final int RC_OK = 0;
    public static final int RC_NO_SUCH_USER = 1;
    public static final int RC_WRONG_PASSWORD = 2;
    public static final int RC_ROLE_NOT_ASSIGNED = 3;
    /**
     * Returned only for a JCO.Exception that reaches main directly; errors read from BAPI return
     * tables arrive as DetailException and end as RC_UNSPECIFIED_ERROR instead.
     */
    public static final int RC_RFC_ERROR = 4;
    /**
     * Returned when the backend's formal check rejects the password of a user that does not exist
     * yet.
     */
    public static final int RC_PASSWORD_FORMAL_CHECK = 5;

    // Action
    private static final String ACTION_HELP = "help";
    /**
     * Values accepted by -a; checkOnly is the default held in _action.
     */
    private static final String ACTION_CHECK_ONLY = "checkOnly";
    /**
     * checkBeforeCreate accepts a missing user after a formal password check, and checkCreate goes
     * on to create that missing user.
     */
    private static final String ACTION_CHECK_BEFORE_CREATE = "checkBeforeCreate";
    private static final String ACTION_CHECK_CREATE = "checkCreate";

    // User types
    private static final String USER_TYPE_DIALOG = "dialog";
    /**
     * Names accepted by -user_type; parseArgs maps each one to the one-letter code that createUser
     * sends as LOGONDATA.USTYP.
     */
    private static final String USER_TYPE_COMM = "communication";
    private static final String USER_TYPE_SYSTEM = "system";
    private static final String USER_TYPE_SERVICE = "service";
    private static final String USER_TYPE_REFERENCE = "reference";

    // Members
    private static String _action = ACTION_CHECK_ONLY;
    /**
     * Uppercased by parseArgs and limited to 12 characters.
     */
    private static String _user = null;
    /**
     * One-letter user type code: parseArgs maps dialog to A, communication to C, reference to L,
     * service to S and system to B.
     */
    private static String _userType = "A"; // dialog
    /**
     * Uppercased by parseArgs; when set, createUser fills REF_USER.REF_USER with it.
     */
    private static String _referenceUser = null;
    /**
     * null means checkUser skips the logon test and createUser creates the user without a
     * password.
     */
    private static String _password = null;
    /**
     * null means roles are neither checked nor assigned; parseArgs trims and uppercases each
     * entry.
     */
    private static String[] _roles = null;
    /**
     * Set by -locked; createUser then calls BAPI_USER_LOCK after the user has been created.
     */
    private static boolean _locked = false;
    /**
     * main deletes this file at start, and handleException rewrites it with the text of the
     * exception that ended the run.
     */
    private static String _messageFile = null;
    /**
     * Loaded by parseArgs into _connectProps before the -c overrides are applied on top.
     */
    private static String _jcoPropertiesFile = null;
    /**
     * Template of PRGN_GEN_PROFILES_FOR_ROLES, or null when the backend lacks the function or its
     * IV_USERCOMPARE or IT_ROLES parameter; checkUser and createUser both branch on it.
     */
    private static IFunctionTemplate _generateRolesFunc = null;

    // Execution environment
    private static JCO.Client _client = null;
    /**
     * _client above is the execution connection that resetJCOClient replaces after each committed
     * change; this second connection only backs _repository, so those resets do not touch the
     * repository.
     */
    private static JCO.Client _repositoryClient = null;
    /**
     * _sid, _mandt and _commUser are read from the first connection's attributes in main and
     * appear in logs and in every DetailException text.
     */
    private static String _sid = null;
    private static String _mandt = null;
    private static String _commUser = null;

    /**
     * Source of function metadata for every call; main sets it after connecting and clears it in
     * finally.
     */
    private static IRepository _repository;
    /**
     * Used for every client created, including the reconnects in resetJCOClient and the defaults
     * of the test connection in checkUser.
     */
    private static Properties _connectProps = new Properties();

    /**
     * Runs before main: output at INFO and above goes to the console, and everything goes to
     * dev_usercheck.trc at a relative path.
     */
    static
    {
        ((LogController)LOCATION).setEffectiveSeverity(Severity.ALL);

        Log logStd = new ConsoleLog(new TraceFormatter("%24d %s: %m"));
        logStd.setEffectiveSeverity(Severity.INFO);
        ((LogController)LOCATION).addLog(logStd);

        Log log = new FileLog("dev_usercheck.trc", new TraceFormatter("%24d %-13l %s: %m"));
        log.setEffectiveSeverity(Severity.ALL);
        ((LogController)LOCATION).addLog(log);
    }

    /**
     * Runs one action and ends the JVM through System.exit in finally, so the exit code is the
     * only result. The catch blocks map each exception type to an RC_ code; for example, a
     * UserDoesNotExistException under checkOnly exits with 1.
     */
    public static void main(String[] args) throws Exception
    {
        final String METHOD = "main()";

        // Stays RC_OK unless a catch block replaces it.
        int result = RC_OK;

        try
        {
            LOCATION.entering(METHOD);

            LOCATION.debugT(METHOD, "Version: {0}", new Object[] {VERSIONSTRING});

            // Must come before the help check and the connects, because it fills _action and
            // _connectProps.
            parseArgs(args);

            LOCATION.infoT(METHOD, "User management tool ({0}) called for action \"{1}\"", new Object[] {com.sap.security.tools.UserCheck.class.getName(), _action});

            // Show help text (only)
            if (ACTION_HELP.equals(_action))
            {
                // Help returns before any connection is made; finally still runs and exits with 0.
                showUsage();
                result = RC_OK;
                return;
            }

            // Start working
            // Clear message file
            if (_messageFile != null)
            {
                // Removes the message of an earlier run so the file only reflects this run.
                new File(_messageFile).delete();
            }

            // Initialize the JCO client
            _client = JCO.createClient(_connectProps);
            // The execution connection; its attributes supply the system ID, client and logon user
            // used in logs and in DetailException text.
            _client.connect();
            JCO.Attributes att = _client.getAttributes();
            _sid = att.getSystemID();
            _mandt = att.getClient();
            _commUser = att.getUser();
            LOCATION.infoT(METHOD, "Connected to backend system {0} client {1} as user {2}", new Object[] {_sid, _mandt, _commUser});

            // Open repository
            _repositoryClient = JCO.createClient(_connectProps);
            // A second connection built from the same properties backs the repository.
            _repositoryClient.connect();
            _repository = JCO.createRepository("Repository", _repositoryClient);
            // A null result is treated as the function being absent, both here and in the check
            // below.
            _generateRolesFunc = _repository.getFunctionTemplate("PRGN_GEN_PROFILES_FOR_ROLES");

            // Check on availability of parameter
            if (_generateRolesFunc != null)
            {
                // A template missing either parameter is discarded, so later code can use both
                // parameters whenever _generateRolesFunc is non-null.
                if (          (!_generateRolesFunc.getImportParameterList().hasField("IV_USERCOMPARE"))
                        || (!_generateRolesFunc.getTableParameterList().hasField("IT_ROLES"))
                   )
                {
                    LOCATION.debugT(METHOD, "Function PRGN_GEN_PROFILES_FOR_ROLES exists, but has wrong interface. Will treat it as non-existent.");
                    _generateRolesFunc = null;
                }
            }

            // Perform action depending on mode
            LOCATION.infoT(METHOD, "Called for user {0}", new Object[] {_user});

            // Exactly one branch runs, and any other action value ends as RC_INVALID_ARGS.
            if (ACTION_CHECK_ONLY.equals(_action))
            {
                // checkUser throws at the first failed check, so reaching the next line means
                // every requested check passed.
                checkUser(_user, _password, _roles, false);
                LOCATION.infoT(METHOD, "User {0} exists, password and roles are OK (if given)", new Object[] {_user});
            }
            else
            if (ACTION_CHECK_BEFORE_CREATE.equals(_action))
            {
                // A missing user is not an error for this action; other check failures still
                // propagate to main.
                try
                {
                    checkUser(_user, _password, _roles, false);
                    LOCATION.infoT(METHOD, "User {0} exists, password and roles are OK (if given)", new Object[] {_user});
                }
                catch (UserDoesNotExistException ex)
                {
                    // User does not exist, this is OK.
                    LOCATION.infoT(METHOD, "User {0} does not exist yet", new Object[] {_user});

                    // See whether the password would be rejected. This test is formally not
                    // in the contract of checkUser() so that it cannot do this kind of check.
                    if (_password != null)
                    {
                        // Runs only when the user is absent, because for an existing user
                        // checkUser has already tested the password by logging on.
                        passwordFormalCheck(_password);
                    }
                }
            }
            else
            if (ACTION_CHECK_CREATE.equals(_action))
            {
                // Same check as above, but here a missing user leads on to its creation.
                try
                {
                    checkUser(_user, _password, _roles, false);
                    LOCATION.infoT(METHOD, "User {0} exists, password and roles are OK (if given)", new Object[] {_user});
                }
                catch (UserDoesNotExistException ex)
                {
                    // User does not exist, this is OK.

                    // See whether the password would be rejected. This test is formally not
                    // in the contract of checkUser() so that it cannot do this kind of check.
                    if (_password != null)
                    {
                        // The formal check runs before createUser, so a rejected password stops
                        // the run before anything is created.
                        passwordFormalCheck(_password);
                    }

                    try
                    {
                        // createUser ends by calling checkUser again, so a failed verification
                        // also lands in the catch below.
                        createUser(_user, _password, _roles, _locked);
                    }
                    catch (Exception excInCreate)
                    {
                        // First of all, try to delete the user. The logic might have created a user
                        // and then failed later on. Try to get rid of this user again.
                        LOCATION.warningT(METHOD, "Error during creation of user {0}. Will remove user again to ensure clean exit state", new Object[] {_user});

                        // deleteUser swallows its own backend errors, so the exception from
                        // createUser is the one that reaches main.
                        deleteUser(_user);

                        // Rethrow
                        throw excInCreate;
                    }
                }
            }
            else
            {
                // Unknown -a value; main maps it to RC_INVALID_ARGS.
                throw new IllegalArgumentException("Action \"" + _action + "\" not supported");
            }

            LOCATION.infoT(METHOD, "Operation executed successfully");
        }
        catch (IllegalArgumentException ex)
        {
            // Catches are tried top to bottom. UserDoesNotExistException and
            // PasswordFormalCheckException are DetailException subclasses with their own codes,
            // while a plain DetailException falls through to Throwable and RC_UNSPECIFIED_ERROR.
            handleException(ex);

            result = RC_INVALID_ARGS;
        }
        catch (UserDoesNotExistException ex)
        {
            handleException(ex);

            result = RC_NO_SUCH_USER;
        }
        catch (UserLogonException ex)
        {
            handleException(ex);

            result = RC_WRONG_PASSWORD;
        }
        catch (MissingRoleException ex)
        {
            handleException(ex);

            result = RC_ROLE_NOT_ASSIGNED;
        }
        catch (PasswordFormalCheckException ex)
        {
            handleException(ex);

            result = RC_PASSWORD_FORMAL_CHECK;
        }
        catch (JCO.Exception ex)
        {
            // Only a JCO.Exception thrown directly by a call ends up here.
            handleException(ex);

            result = RC_RFC_ERROR;
        }
        catch (Throwable ex)
        {
            // Also catches runtime errors, for example the ArrayIndexOutOfBoundsException from a
            // flag given last without its value, which ends as RC_UNSPECIFIED_ERROR.
            handleException(ex);

            result = RC_UNSPECIFIED_ERROR;
        }
        finally
        {
            // The catch blocks have already run, so handleException could still use _client when a
            // DetailException built its message from the backend.
            if (_client != null)
            {
                _client.disconnect();
                JCO.releaseClient(_client);
                _client = null;
            }

            // Clears _repository together with its backing connection, so nothing can use a
            // released client afterwards.
            if (_repositoryClient != null)
            {
                _repositoryClient.disconnect();
                JCO.releaseClient(_repositoryClient);
                _repositoryClient = null;
                _repository = null;
            }

            LOCATION.infoT(METHOD, "Leaving with return code " + result);
            LOCATION.exiting(METHOD, new Integer(result));

            // The JVM ends here with result as its status on each path through main, including the
            // help path.
            System.exit(result);
        }
    }

    // Parses the arguments
    // --------------------------------------------------------------------
    private static void parseArgs(String[] args)
        throws IllegalArgumentException
    {
        final String METHOD = "parseArgs()";

        LOCATION.entering(METHOD);

        // -c pairs are collected apart, so they override the properties file whichever order -c
        // and -jcoPropertiesFile take on the command line.
        Properties singleConnectProperties = new Properties();

        // Arguments are processed left to right and a later flag overwrites an earlier one; for
        // example, -sapjsf -a checkOnly ends with action checkOnly. A value flag that is the last
        // argument makes args[i] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; i++)
        {
            String arg = args[i];

            if ("-a".equals(arg))
            {
                i++;
                _action = args[i];
            }
            else
            if ("-u".equals(arg))
            {
                i++;
                String user = args[i];

                // The length is measured after uppercasing; a 13-character name such as
                // ABCDEFGHIJKLM fails the check below.
                _user = convertToUpperCaseIfNeeded(user);

                if (_user.length() > 12)
                {
                    throw new IllegalArgumentException("User name " + _user + " is longer than the maximum length of users " +
                                                       "for ABAP systems (12 characters)");
                }
            }
            else
            if ("-p".equals(arg))
            {
                i++;
                _password = args[i];
            }
            else
            if ("-h".equals(arg))
            {
                // -h takes no value and only sets the action, so other flags are still parsed and
                // validated.
                _action = ACTION_HELP;
            }
            else
            if ("-jcoPropertiesFile".equals(arg))
            {
                i++;
                _jcoPropertiesFile = args[i];
            }
            else
            if ("-user_type".equals(arg))
            {
                i++;
                String userType = args[i];

                // Only the five names below are accepted, compared case-sensitively; any other
                // value aborts parsing.
                if (USER_TYPE_COMM.equals(userType))
                {
                    _userType = "C";
                }
                else
                if (USER_TYPE_DIALOG.equals(userType))
                {
                    _userType = "A";
                }
                else
                if (USER_TYPE_REFERENCE.equals(userType))
                {
                    _userType = "L";
                }
                else
                if (USER_TYPE_SERVICE.equals(userType))
                {
                    _userType = "S";
                }
                else
                if (USER_TYPE_SYSTEM.equals(userType))
                {
                    _userType = "B";
                }
                else
                {
                    throw new IllegalArgumentException("User type " + userType + " is not supported");
                }
            }
            else
            if ("-reference_user".equals(arg))
            {
                i++;
                String referenceUser = args[i];

                _referenceUser = convertToUpperCaseIfNeeded(referenceUser);
            }
            else
            if ("-sapjsf".equals(arg))
            {
                // Presets user, type, role and action in one go; flags after it can still override
                // any of them.
                _user = "SAPJSF";
                _userType = "B"; // system
                _roles = new String[] { "SAP_BC_JSF_COMMUNICATION_RO" };
                _action = ACTION_CHECK_CREATE;
            }
            else
            if ("-locked".equals(arg))
            {
                // Flag without a value.
                _locked = true;
            }
            else
            if ("-r".equals(arg))
            {
                i++;
                String rolesString = args[i];
                // Splits on commas, so "sap_a, sap_b" becomes {SAP_A, SAP_B} after trimming and
                // uppercasing. StringTokenizer skips empty tokens, so "A,,B" yields two roles.
                StringTokenizer st = new StringTokenizer(rolesString, ",");
                ArrayList al = new ArrayList();
                while (st.hasMoreTokens())
                {
                    al.add(convertToUpperCaseIfNeeded(st.nextToken().trim()));
                }

                _roles = (String[])al.toArray(new String[0]);
            }
            else
            if ("-v".equals(arg))
            {
                // ignore (verbose)
            }
            else
            if ("-c".equals(arg))
            {
                i++;
                String keyVal = args[i];
                // Splits at the first '=', so the value may itself contain '='. For example,
                // ashost=h1 becomes key jco.client.ashost with value h1, while jco.server.x=1
                // keeps its key.
                int splitPos = keyVal.indexOf("=");
                if (splitPos == -1)
                {
                    throw new IllegalArgumentException("Argument " + keyVal + " has no KEY=VALUE pattern");
                }

                String key = keyVal.substring(0, splitPos);
                String value = keyVal.substring(splitPos + 1);

                // Check whether the key has the jco.client prefix
                if (!key.startsWith("jco."))
                {
                    key = "jco.client." + key;
                }

                singleConnectProperties.put(key, value);
            }
            else
            if ("-message_file".equals(arg))
            {
                i++;
                _messageFile = args[i];
            }
            else
            {
                throw new IllegalArgumentException("Command line parameter \"" + arg + "\" not supported");
            }
        }

        // Check on JCo properties file.
        if (_jcoPropertiesFile != null)
        {
            try
            {
                // Any load failure, including a missing file, becomes IllegalArgumentException and
                // thus RC_INVALID_ARGS.
                _connectProps.load(new FileInputStream(_jcoPropertiesFile));
                LOCATION.infoT(METHOD, "Loaded JCo connect properties from file \"" + _jcoPropertiesFile + "\"");
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException("JCo properties file \"" + _jcoPropertiesFile + "\" cannot be loaded: " + e.getMessage());
            }
        }

        // Now override those properties by any from single properties, if any.
        _connectProps.putAll(singleConnectProperties);

        // Logged through dumpProps so the logon password is masked.
        LOCATION.debugT(METHOD, "Using the following set of connect properties: {0}", new Object[] { dumpProps(_connectProps) });
        LOCATION.exiting(METHOD);
    }

    /**
     * Works on a copy, so masking jco.client.passwd leaves _connectProps unchanged; all other keys
     * are logged as given.
     */
    private static String dumpProps (Properties p)
    {
        Properties pLimited = new Properties();
        pLimited.putAll(p);

        if (pLimited.containsKey("jco.client.passwd"))
        {
            pLimited.put("jco.client.passwd", "********");
        }

        return pLimited.toString();
    }

    // Handles an exception
    // --------------------------------------------------------------------
    private static void handleException(Throwable t)
    {
        final String METHOD = "handleException()";

        // Logs the full stack trace at ERROR, then writes only the message text to the message
        // file.
        LOCATION.traceThrowableT(Severity.ERROR, METHOD, "Exception during execution of the operation", t);

        // Message file?
        if (_messageFile != null)
        {
            try
            {
                // FileWriter truncates an existing file, so the file holds the text of the last
                // handled exception only.
                FileWriter fw = new FileWriter(_messageFile);
                // For a DetailException, getMessage may call the backend to read the long text.
                fw.write((t.getMessage() != null) ? t.getMessage() : t.toString());
                fw.write("\n");
                fw.close();

                LOCATION.debugT(METHOD, "Created file with error text at location \"{0}\"", new Object[]{_messageFile});
            }
            catch (IOException ioExc)
            {
                // A failed write is only logged, so main still sets its return code.
                LOCATION.traceThrowableT(
                    Severity.WARNING,
                    METHOD,
                    "Exception during creation of message file at location \"{0}\"",
                    new Object[] { _messageFile },
                    ioExc
                );
            }
        }
    }

    // Shows the usage information
    // --------------------------------------------------------------------
    private static void showUsage()
        throws IOException
    {
        // Reads the help resource relative to UMConfiguratorLoad's package, one byte at a time
        // cast to a char, so multi-byte characters are not decoded. A missing resource gives a
        // null stream, and the read then throws.
        InputStream is = UMConfiguratorLoad.class.getResourceAsStream("UserCheck.help");
        StringBuffer out = new StringBuffer();
        int read;
        while ((read = is.read()) != -1)
        {
            out.append((char)read);
        }

        System.out.println(out.toString());
    }

    // Converts a string to upper case, because the objects are located in the ABAP
    // backend system.
    // --------------------------------------------------------------------
    private static String convertToUpperCaseIfNeeded(String in)
    {
        final String METHOD = "convertToUpperCaseIfNeeded()";

        // null passes through, so callers may convert optional values.
        if (in == null)
        {
            return null;
        }

        // Uppercases char by char. For example, "sapjsf" becomes "SAPJSF" and triggers the warning
        // below, while "SAPJSF" comes back unchanged without a warning.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < in.length(); i++)
        {
            sb.append(Character.toUpperCase(in.charAt(i)));
        }

        String out = sb.toString();
        if (!out.equals(in))
        {
            LOCATION.warningT(
                METHOD,
                "Command line value \"{0}\" converted to upper case value \"{1}\" because this object is located in the ABAP backend system",
                new Object[] {in, out}
            );
        }

        return out;
    }

    // Checks whether a user exists in the backend
    // --------------------------------------------------------------------
    private static void checkUser(String user, String password, String[] roles, boolean noLog)
        throws IllegalArgumentException
               , UserLogonException
               , UserDoesNotExistException
               , MissingRoleException
               , Exception
    {
        final String METHOD = "checkUser()";

        LOCATION.entering(METHOD);

        // Each check throws on failure, in this order: existence, logon with password, password
        // state, each requested role, then a test logon for the JSF roles. noLog only silences the
        // existence message.
        if (user == null)
        {
            throw new IllegalArgumentException("Username not given");
        }

        // Check whether the user exists
        JCO.Function bapiExistence = _repository.getFunctionTemplate("BAPI_USER_EXISTENCE_CHECK").getFunction();
        ((JCO.Record)bapiExistence.getImportParameterList()).setValue(user, "USERNAME");
        // A missing user comes back as message 01 124 in RETURN, which handleBapiRet2Struct turns
        // into UserDoesNotExistException.
        _client.execute(bapiExistence);
        JCO.Structure retStruc = ((JCO.Record)bapiExistence.getExportParameterList()).getStructure("RETURN");
        handleBapiRet2Struct(METHOD, "BAPI_USER_EXISTENCE_CHECK", retStruc);
        if (!noLog)
        {
            LOCATION.infoT(METHOD, "User {0} exists", new Object[] {user});
        }

        // Check password? password == null means don't check for password
        if (password != null)
        {
            // Logs on as the user with method P; this is the only password test, and it runs only
            // when a password was given.
            JCO.Function checkLogon = _repository.getFunctionTemplate("SUSR_CHECK_LOGON_DATA").getFunction();
            JCO.ParameterList imp = checkLogon.getImportParameterList(); // shortcut
            ((JCO.Record)imp).setValue("P", "AUTH_METHOD");
            ((JCO.Record)imp).setValue(user, "USERID");
            ((JCO.Record)imp).setValue(password, "PASSWORD");

            // USE_NEW_EXCEPTION set? could be missing if the target system does
            // not have this feature at all
            if (((JCO.MetaData)imp).hasField("USE_NEW_EXCEPTION"))
            {
                ((JCO.Record)imp).setValue((byte)1, "USE_NEW_EXCEPTION");
            }

            // Check the logon data; each ABAP exception is mapped to a readable reason
            try
            {
                // Failures come back as ABAP exceptions whose key picks the text below; all of
                // them become UserLogonException and so RC_WRONG_PASSWORD.
                _client.execute(checkLogon);

                LOCATION.infoT(METHOD, "User can log on with the given password");
            }
            catch (JCO.AbapException abapExc)
            {
                String key = abapExc.getKey();
                String message;

                if ("USER_OR_PASSWORD_INCORRECT".equals(key))
                {
                    message = "Incorrect password for user account " + user;
                }
                else
                if ("USER_LOCKED".equals(key))
                {
                    message = "User account " + user + " is locked by the administrator";
                }
                else
                if ("USER_OUTSIDE_VALIDITY".equals(key))
                {
                    message = "User account " + user + " is outside of validity dates";
                }
                else
                if ("PASSWORD_ATTEMPTS_LIMITED".equals(key))
                {
                    message = "Password of user account " + user + " locked due to exceeded number of wrong logon attempts";
                }
                else
                if ("PASSWORD_LOGON_DISABLED".equals(key))
                {
                    message = "Password logon generally disabled in the backend system " + _sid;
                }
                else
                if ("USER_HAS_NO_PASSWORD".equals(key))
                {
                    message = "User account " + user + " has no password";
                }
                else
                if ("INITIALPASSWORD_EXPIRED".equals(key))
                {
                    message = "Initial password of user account " + user + " has expired";
                }
                else
                if ("PRODUCTIVE_PASSWORD_EXPIRED".equals(key))
                {
                    message = "Password of user account " + user + " has expired";
                }
                else
                {
                    // Unknown keys keep the library's text; the key is appended in every case,
                    // e.g. "... (USER_LOCKED)".
                    message = abapExc.getMessage();
                }

                throw new UserLogonException(message + " (" + key + ")");
            }

            // User can log on, now check the password state. Note that there are some applications
            // that cannot handle password change.
            int pwdState = ((JCO.Record)checkLogon.getExportParameterList()).getInt("PWDSTATE");
            LOCATION.debugT(METHOD, "Got password state {0}", new Object[] {new Integer(pwdState)});

            // Any positive state rejects the user even though the logon itself worked; 0 passes.
            // For example, state 1 gives "Password is initial and must be changed" and state 7
            // gives "Unknown (return code 7)".
            if (pwdState > 0)
            {
                String stateText;
                switch (pwdState)
                {
                    case 1:
                    {
                        stateText = "Password is initial and must be changed";
                        break;
                    }
                    case 2:
                    {
                        stateText = "Password is expired and must be changed";
                        break;
                    }
                    case 3:
                    {
                        stateText = "Password does not fulfil policy and must be changed";
                        break;
                    }
                    default:
                    {
                        stateText = "Unknown (return code " + pwdState + ")";
                        break;
                    }
                }

                throw new UserLogonException("Password of user account " + user + " has status \"" + stateText + "\". As some remote interfaces of the J2EE Engine " +
                                             "cannot handle password change requests, this user/password-combination is rejected.");
            }
        }

        // Check roles if passed
        boolean hasSAP_BC_JSF = false;
        // Runs only when roles were given.
        if (roles != null)
        {
            // Read the roles assigned to the user
            JCO.Function getRoles = _repository.getFunctionTemplate("PRGN_J2EE_USER_GET_ROLENAMES").getFunction();
            ((JCO.Record)getRoles.getImportParameterList()).setValue(user, "IF_UNAME");

            LOCATION.debugT(METHOD, "Reading roles of user {0}", new Object[] {user});

            JCO.Table retTab;

            // Errors in ET_RETURN abort the check before any role is compared.
            _client.execute(getRoles);

            // Check the return table for errors
            retTab = ((JCO.Record)getRoles.getTableParameterList()).getTable("ET_RETURN");
            handleBapiRet2Table(METHOD, "PRGN_J2EE_USER_GET_ROLENAMES", retTab);

            JCO.Table agrTab = ((JCO.Record)getRoles.getTableParameterList()).getTable("ET_AGR");

            // Check for presence of the roles.
            for (int i = 0; i < roles.length; i++)
            {
                String role = roles[i]; // shortcut for readability
                if (   ("SAP_BC_JSF_COMMUNICATION".equals(role))
                    || ("SAP_BC_JSF_COMMUNICATION_RO".equals(role))
                   )
                {
                    hasSAP_BC_JSF = true;
                }

                LOCATION.debugT(METHOD, "Checking presence of expected role {0}", new Object[] {role});

                boolean found = false;
                // Linear scan of ET_AGR for each requested role, comparing names exactly, which is
                // why parseArgs uppercases them. The first requested role that is not found throws
                // MissingRoleException.
                for (int j = 0; j < agrTab.getNumRows(); j++)
                {
                    agrTab.setRow(j);
                    String userRole = ((JCO.Record)agrTab).getString("AGR_NAME");
                    LOCATION.debugT(METHOD, "Found role {0}", new Object[] {userRole});

                    if (role.equals(userRole))
                    {
                        found = true;
                        break;
                    }
                }

                if (!found)
                {
                    throw new MissingRoleException("Role " + role + " is not assigned to user " + user);
                }

                LOCATION.infoT(METHOD, "Role {0} is assigned to the user (either directly or via reference user)", new Object[] {role});
            }

            // Generate the profiles for the roles and compare all assigned users, so that
            // changed roles become effective.
            if (_generateRolesFunc != null)
            {
                // Runs only after every role was found; a failure in generation is logged as a
                // warning, and the check still passes.
                LOCATION.infoT(METHOD,
                               "Performing profile generation for roles {0} and user comparison for all assigned users to " +
                               "guarantee that changed roles are effective",
                               new Object[] {Arrays.asList(_roles)});

                try
                {
                    JCO.Function generateRoles = _generateRolesFunc.getFunction();
                    ((JCO.Record)generateRoles.getImportParameterList()).setValue("X", "IV_USERCOMPARE");
                    JCO.Table roleTab = ((JCO.Record)generateRoles.getTableParameterList()).getTable("IT_ROLES");

                    // The role list comes from the static _roles, not from the roles parameter.
                    for (int i = 0; i < _roles.length; i++)
                    {
                        roleTab.appendRow();
                        ((JCO.Record)roleTab).setValue(_roles[i], "AGR_NAME");
                    }

                    _client.execute(generateRoles);

                    // Check the return table for errors
                    retTab = ((JCO.Record)generateRoles.getTableParameterList()).getTable("ET_RETURN");
                    handleBapiRet2Table(METHOD, "PRGN_GEN_PROFILES_FOR_ROLES", retTab);

                    // Commits the generation before the reset below drops the session.
                    commitWorkAndWait();
                }
                catch (Exception e)
                {
                    LOCATION.traceThrowableT(Severity.DEBUG, METHOD, e);

                    // Only a warning, the tool continues anyway.
                    LOCATION.warningT(METHOD,
                                      "An exception occurred during the attempt to generate the profiles for the roles and perform " +
                                      "user comparison to guarantee that the backend user master data are consistent. The tool will continue anyway, " +
                                      "because this situation can happen during normal installation scenarios as well and does therefore " +
                                      "not indicate a failure of the process. Exception text: \"{0}\".",
                                      new Object[] {e.getMessage()});
                }
                finally
                {
                    // Runs in finally, even when generation failed, and costs the 5-second wait of
                    // resetJCOClient.
                    resetJCOClient();
                }
            }
            else
            {
                // Function module does not exist.
                LOCATION.debugT(METHOD, "Bachend system does not offer function PRGN_GEN_PROFILES_FOR_ROLES so that the tool " +
                                        "cannot ensure that the profiles are generated and assigned to the user.");
            }
        }
        
        // Check for SAP_BC_JSF role and password?
        if (hasSAP_BC_JSF)
        {
            // The test logon uses the static _user and _password, not the user and password
            // parameters.
            if (_password != null)
            {
                LOCATION.infoT(METHOD, "One of the roles SAP_BC_JSF_COMMUNICATION or SAP_BC_JSF_COMMUNICATION_RO is now assigned. " +
                                "Performing test connection to backend system with user/password to validate that the role assignment " +
                                "worked correctly including profile generation and user comparison.");

                // Start a second connection as the user and call function PRGN_J2EE_USER_GET_ROLENAMES
                // to test the role assignment.
                JCO.Client testClient = null;
                try
                {
                    // _connectProps serves as defaults, so setProperty on this object leaves the
                    // shared properties unchanged.
                    Properties testProps = new Properties(_connectProps);
                    testProps.setProperty("jco.client.user", _user);
                    testProps.setProperty("jco.client.passwd", _password);

                    // Establish connection
                    testClient = JCO.createClient(testProps);
                    testClient.connect();

                    // Check the user
                    String testUser = testClient.getAttributes().getUser();
                    LOCATION.infoT(METHOD, "Test connection established as user {0}", new Object[] {testUser});

                    // Repository of the test connection
                    IRepository testRepository = JCO.createRepository("TestRepository", testClient);

                    // Get the function template
                    JCO.Function getRolenames = testRepository.getFunctionTemplate("PRGN_J2EE_USER_GET_ROLENAMES").getFunction();
                    ((JCO.Record)getRolenames.getImportParameterList()).setValue(_user, "IF_UNAME");

                    // Execute it. ET_RETURN is not checked, any exception counts as failure.
                    testClient.execute(getRolenames);

                    LOCATION.infoT(METHOD, "Test call to function PRGN_J2EE_USER_GET_ROLENAMES successfull");
                }
                catch (Exception e)
                {
                    LOCATION.traceThrowableT(Severity.DEBUG, METHOD, e);

                    // Any failure of the test connection, its logon or the call is reported as
                    // MissingRoleException, so main returns RC_ROLE_NOT_ASSIGNED.
                    throw new MissingRoleException("Role assignment validation using JCo call failed. This means that the role assignment has not resulted in " +
                                                   "a corresponding profile assignment. Check status of role and user in backend system with transactions " +
                                                   "PFCG and SU01. Error message: \"" + e.getMessage() + "\"");
                }
                finally
                {
                    // The test client is closed on every path.
                    if (testClient != null)
                    {
                        testClient.disconnect();
                        JCO.releaseClient(testClient);

                        testClient = null;
                    }
                }
            }
            else
            {
                LOCATION.debugT(METHOD, "One of the roles SAP_BC_JSF_COMMUNICATION or SAP_BC_JSF_COMMUNICATION_RO is now assigned, " +
                                "but as no password was given, the tool cannot check that the user under test ({0}) really can execute " +
                                "functions that are contained in one of these roles.",
                                new Object[] {_user});
            }
        }
        else
        {
            LOCATION.debugT(METHOD, "Tool cannot check that profile generation for the roles was done correctly because neither SAP_BC_JSF_COMMUNICATION_RO or " +
                            "SAP_BC_JSF_COMMUNICATION shall be assigned, and only for those roles the tool knows a way to test the profiles using a JCo " +
                            "function call.");
        }

        LOCATION.exiting(METHOD);
    }

    // Examines the return code of the passed table
    // --------------------------------------------------------------------
    private static void handleBapiRet2Table(String callingMethod, String rfcFunc, JCO.Table tabBapiRet2)
        throws UserDoesNotExistException
               , DetailException
               , Exception
    {
        // Scans every row before throwing, so each message reaches the debug log; the rules below
        // choose which exception, if any, is thrown.
        Exception firstException = null;
        StringBuffer message = new StringBuffer();

        for (int i = 0; i < tabBapiRet2.getNumRows(); i++)
        {
            tabBapiRet2.setRow(i);

            String type = ((JCO.Record)tabBapiRet2).getString("TYPE");
            String msgId = ((JCO.Record)tabBapiRet2).getString("ID");
            String msgNumber = ((JCO.Record)tabBapiRet2).getString("NUMBER");
            String msgv1 = ((JCO.Record)tabBapiRet2).getString("MESSAGE_V1");
            String msgv2 = ((JCO.Record)tabBapiRet2).getString("MESSAGE_V2");
            String msgv3 = ((JCO.Record)tabBapiRet2).getString("MESSAGE_V3");
            String msgv4 = ((JCO.Record)tabBapiRet2).getString("MESSAGE_V4");
            String text = ((JCO.Record)tabBapiRet2).getString("MESSAGE");

            // Skip warning message AM 319 in the log file.
            if (("AM".equals(msgId)) && ("319".equals(msgNumber)))
            {
                // Rows with message AM 319 are not logged in full and never raise an exception.
                LOCATION.debugT(callingMethod, "Warning message AM 319 skipped from log");
            }
            else
            {
                message.append(rfcFunc);
                message.append(": ID=").append(msgId);
                message.append(", NUMBER=").append(msgNumber);
                message.append(", TYPE=").append(type);
                message.append(", MESSAGE=");
                message.append(((JCO.Record)tabBapiRet2).getString("MESSAGE"));
                LOCATION.debugT(callingMethod, message.toString());

                // Message 01 124 replaces any earlier choice, so a missing user reports as
                // UserDoesNotExistException even when it follows an E row.
                if (("01".equals(msgId)) && ("124".equals(msgNumber)))
                {
                    UserDoesNotExistException exc = new UserDoesNotExistException(message.toString());
                    exc.setT100Metadata(msgId, msgNumber, msgv1, msgv2, msgv3, msgv4, text);
                    firstException = exc;
                }
                else
                if ((null == firstException) && ("EAX".indexOf(type) != -1))
                {
                    DetailException exc = new DetailException(message.toString());
                    exc.setT100Metadata(msgId, msgNumber, msgv1, msgv2, msgv3, msgv4, text);
                    firstException = exc;
                }

                // Clear StringBuffer
                message.delete(0, message.length());
            }
        }

        // Thrown after the loop; if no row qualified, the method returns normally.
        if (null != firstException)
        {
            throw firstException;
        }
    }

    // Examines the return code of the passed structure
    // --------------------------------------------------------------------
    private static void handleBapiRet2Struct(String callingMethod, String rfcFunc, JCO.Structure structBapiRet2)
        throws UserDoesNotExistException
               , Exception
    {
        String type = ((JCO.Record)structBapiRet2).getString("TYPE");
        String msgId = ((JCO.Record)structBapiRet2).getString("ID");
        String msgNumber = ((JCO.Record)structBapiRet2).getString("NUMBER");
        String msgv1 = ((JCO.Record)structBapiRet2).getString("MESSAGE_V1");
        String msgv2 = ((JCO.Record)structBapiRet2).getString("MESSAGE_V2");
        String msgv3 = ((JCO.Record)structBapiRet2).getString("MESSAGE_V3");
        String msgv4 = ((JCO.Record)structBapiRet2).getString("MESSAGE_V4");
        String text = ((JCO.Record)structBapiRet2).getString("MESSAGE");

        // Empty type or ID means that no message was returned
        if (("".equals(type)) || ("".equals(msgId)))
        {
            // An empty TYPE or ID means RETURN carries no message, so the call counts as
            // successful.
            return;
        }

        StringBuffer message = new StringBuffer();
        message.append(rfcFunc);
        message.append(": ID=").append(msgId);
        message.append(", NUMBER=").append(msgNumber);
        message.append(", TYPE=").append(type);
        message.append(", MESSAGE=");
        message.append(((JCO.Record)structBapiRet2).getString("MESSAGE"));
        LOCATION.debugT(callingMethod, message.toString());

        // Same mapping as handleBapiRet2Table, for a single record: 01 124 becomes
        // UserDoesNotExistException, TYPE E, A or X becomes DetailException, and anything else
        // returns.
        if (("01".equals(msgId)) && ("124".equals(msgNumber)))
        {
            UserDoesNotExistException exc = new UserDoesNotExistException(message.toString());
            exc.setT100Metadata(msgId, msgNumber, msgv1, msgv2, msgv3, msgv4, text);
            throw exc;
        }
        else
        if ("EAX".indexOf(type) != -1)
        {
            DetailException exc = new DetailException(message.toString());
            exc.setT100Metadata(msgId, msgNumber, msgv1, msgv2, msgv3, msgv4, text);
            throw exc;
        }
    }

    // Creates a new user in the system
    // --------------------------------------------------------------------
    private static void createUser(String user, String password, String[] roles, boolean locked)
        throws Exception
    {
        final String METHOD = "createUser()";

        LOCATION.entering(METHOD);

        // Steps run in a fixed order: default company address, role profiles, creation, optional
        // password change, optional lock, role assignment, then verification with checkUser. Each
        // change is committed and followed by resetJCOClient.
        if (user == null)
        {
            throw new IllegalArgumentException("Username not given");
        }

        // Each of the following calls to the backend system is followed by a
        // COMMIT WORK and a reset of the execution client, so that the enqueue
        // locks are released.

        LOCATION.infoT(METHOD, "Will create user {0}", new Object[] {user});

        // Make sure that a default company address exists in the backend system
        // before the user is created.
        JCO.Function prgnJ2eeCreate = _repository.getFunctionTemplate("PRGN_J2EE_CREATE_SERVICE_USER").getFunction();
        // Backends with IF_ONLY_DEF_ADDRESS create only the default address; on this path any
        // error is rethrown and aborts creation.
        if (((JCO.MetaData)prgnJ2eeCreate.getImportParameterList()).hasField("IF_ONLY_DEF_ADDRESS"))
        {
            try
            {
                LOCATION.debugT(METHOD, "Calling PRGN_J2EE_CREATE_SERVICE_USER with parameter IF_ONLY_DEF_ADDRESS to ensure that default company address exists");

                ((JCO.Record)prgnJ2eeCreate.getImportParameterList()).setValue("X", "IF_ONLY_DEF_ADDRESS");

                _client.execute(prgnJ2eeCreate);

                // Check the return table for errors
                JCO.Table retTab = ((JCO.Record)prgnJ2eeCreate.getTableParameterList()).getTable("ET_RETURN");
                handleBapiRet2Table(METHOD, "PRGN_J2EE_CREATE_SERVICE_USER", retTab);

                commitWorkAndWait();
            }
            catch (Exception e)
            {
                // Traces the exception end re-throws
                LOCATION.traceThrowableT(Severity.DEBUG, METHOD, "Exception during call to PRGN_J2EE_CREATE_SERVICE_USER ", e);
                // Rethrown to main, which then calls deleteUser for the target user.
                throw e;
            }
            finally
            {
                resetJCOClient();
            }
        }
        else
        {
            // Function module does not have this yet. So we must simulate a bit more.
            // First check whether the user SAPJSF exists - the user that would be created if
            // the function is called now. If this user already exists, then we don't want
            // to continue (we don't want to delete such a user)
            LOCATION.debugT(METHOD, "PRGN_J2EE_CREATE_SERVICE_USER does not have parameter IF_ONLY_DEF_ADDRESS. Must therefore check whether " +
                                    "SAPJSF already exists, then call the function and then delete the user SAPJSF, which is created by it " +
                                    "with fixed name. This is done always, even if SAPJSF should be created finally, because the real creation " +
                                    "uses another function module later on, to support also other user names as only SAPJSF and have a homogenous " +
                                    "code.");

            // Without IF_ONLY_DEF_ADDRESS the function creates user SAPJSF as a side effect. So it
            // is called only when SAPJSF is absent, and that user is deleted again afterwards; an
            // existing SAPJSF is taken as a sign that the address exists.
            boolean sapjsfExists;
            try
            {
                // Existence check only: password and roles are null, and noLog keeps the log
                // quiet. Errors other than a missing user propagate and abort creation.
                checkUser("SAPJSF", null, null, true);
                LOCATION.debugT(METHOD, "User SAPJSF exists. Will not call PRGN_J2EE_CREATE_SERVICE_USER for default address creation, because it obviously already exists.");

                sapjsfExists = true;
            }
            catch (UserDoesNotExistException e)
            {
                // There's no SAPJSF, because the exception has been thrown. This is OK, we can
                // safely continue.
                sapjsfExists = false;
            }

            if (!sapjsfExists)
            {
                try
                {
                    LOCATION.debugT(METHOD, "Calling PRGN_J2EE_CREATE_SERVICE_USER to ensure that default company address exists");

                    _client.execute(prgnJ2eeCreate);

                    // Check the return table for errors
                    JCO.Table retTab = ((JCO.Record)prgnJ2eeCreate.getTableParameterList()).getTable("ET_RETURN");
                    handleBapiRet2Table(METHOD, "PRGN_J2EE_CREATE_SERVICE_USER", retTab);

                    commitWorkAndWait();
                }
                catch (Exception e)
                {
                    // Only traced, since the address may have been created despite the error.
                    LOCATION.traceThrowableT(
                        Severity.DEBUG,
                        METHOD,
                        "Call to PRGN_J2EE_CREATE_SERVICE_USER resulted in an exception. " +
                        "Continuing anyway as the core task of this module might have been executed successfully " +
                        "even though (creation of default company address)",
                        e
                    );
                }
                finally
                {
                    // Make sure that the dialog enqueue locks that were acquired by this function
                    // are gone.
                    resetJCOClient();

                    try
                    {
                        // Delete the user that was created by the function.
                        LOCATION.debugT(METHOD, "Deleting user SAPJSF that was created from PRGN_J2EE_CREATE_SERVICE_USER because it did not exist before");

                        // Runs in finally, so SAPJSF is removed even when the call failed.
                        deleteUser("SAPJSF");
                    }
                    catch (Exception e)
                    {
                        // Issue a warning only. 
                        LOCATION.traceThrowableT(
                            Severity.WARNING,
                            METHOD,
                            "Exception during deletion of SAPJSF user that was created from PRGN_J2EE_CREATE_SERVICE_USER. Continuing anyway as this user is not the core task.",
                            e
                        );
                    }
                }
            }
        }

        // Make sure that the profiles for the roles are generated
        if (_roles != null)
        {
            // Determine function module depending on availability
            if (_generateRolesFunc != null)
            {
                // IT_ROLES gets one row per entry of the static _roles; any error is rethrown to
                // main, which then calls deleteUser for the target user.
                LOCATION.debugT(METHOD, "Using PRGN_GEN_PROFILES_FOR_ROLES for role generation");

                JCO.Function genProfiles = _generateRolesFunc.getFunction(); // shortcut for readability
                JCO.Table rolesTab = ((JCO.Record)genProfiles.getTableParameterList()).getTable("IT_ROLES");
                for (int i = 0; i < _roles.length; i++)
                {
                    rolesTab.appendRow();
                    ((JCO.Record)rolesTab).setValue(_roles[i], "AGR_NAME");
                }

                try
                {
                    LOCATION.debugT(METHOD, "Calling PRGN_GEN_PROFILES_FOR_ROLES for roles {0} to ensure that profiles are generated", new Object[] {Arrays.asList(_roles)});

                    _client.execute(genProfiles);

                    // Check the return table for errors
                    JCO.Table retTab = ((JCO.Record)genProfiles.getTableParameterList()).getTable("ET_RETURN");
                    handleBapiRet2Table(METHOD, "PRGN_GEN_PROFILES_FOR_ROLES", retTab);

                    commitWorkAndWait();
                }
                catch (Exception e)
                {
                    // Traces the exception end re-throws
                    LOCATION.traceThrowableT(Severity.DEBUG, METHOD, "Exception during call to PRGN_GEN_PROFILES_FOR_ROLES for roles {0}", new Object[] {Arrays.asList(_roles)}, e);
                    throw e;
                }
                finally
                {
                    // Make sure that the dialog enqueue locks that were acquired by this function
                    // are gone.
                    resetJCOClient();
                }
            }
            else
            {
                // Fallback per role: the function creates the target user with that role, and the
                // finally block deletes the user again while errors are only traced. Each role
                // costs two resets, one in finally and one inside deleteUser, so three roles mean
                // six reconnects and at least 30 seconds of waiting.
                LOCATION.debugT(METHOD, "Using PRGN_CREATE_SERVICE_USER for role generation because PRGN_GEN_PROFILES_FOR_ROLES not available");

                for (int i = 0; i < _roles.length; i++)
                {
                    String role = _roles[i];

                    JCO.Function cSU = _repository.getFunctionTemplate("PRGN_CREATE_SERVICE_USER").getFunction();
                    ((JCO.Record)cSU.getImportParameterList()).setValue(user, "IF_USERNAME");
                    ((JCO.Record)cSU.getImportParameterList()).setValue(role, "IF_AGR_NAME");

                    try
                    {
                        LOCATION.debugT(METHOD, "Calling PRGN_CREATE_SERVICE_USER for role {0} to ensure that profiles are generated", new Object[] {role});

                        _client.execute(cSU);

                        // Check the return table for errors
                        JCO.Table retTab = ((JCO.Record)cSU.getTableParameterList()).getTable("ET_RETURN");
                        handleBapiRet2Table(METHOD, "PRGN_CREATE_SERVICE_USER", retTab);

                        commitWorkAndWait();
                    }
                    catch (Exception e)
                    {
                        // Continue, as this might have been done successfully
                        LOCATION.traceThrowableT(Severity.DEBUG, METHOD, "Exception during call to PRGN_CREATE_SERVICE_USER for role {0}", new Object[] {role}, e);
                    }
                    finally
                    {
                        // Make sure that the dialog enqueue locks that were acquired by this function
                        // are gone.
                        resetJCOClient();

                        LOCATION.debugT(METHOD, "Deleting user {0} that was created from PRGN_CREATE_SERVICE_USER", new Object[] {user});
                        deleteUser(user);
                    }
                }
            }
        }

        // Create the user
        JCO.Function buc = _repository.getFunctionTemplate("BAPI_USER_CREATE1").getFunction();
        // Minimal user: the user name doubles as last name, plus the type and, if given, the
        // reference user.
        JCO.ParameterList imp = buc.getImportParameterList();
        ((JCO.Record)imp).setValue(user, "USERNAME");
        ((JCO.Record)((JCO.Record)imp).getStructure("ADDRESS")).setValue(user, "LASTNAME");
        ((JCO.Record)((JCO.Record)imp).getStructure("LOGONDATA")).setValue(_userType, "USTYP");
        if (_referenceUser != null)
        {
            ((JCO.Record)((JCO.Record)imp).getStructure("REF_USER")).setValue(_referenceUser, "REF_USER");
        }

        boolean doPasswordChange = false;
        String tempPwd = null;

        // A dialog user (A) on a backend without SELF_REGISTER first gets a generated temporary
        // password. A service (S) or system (B) user, or any user on a backend with SELF_REGISTER,
        // gets the given password directly.
        if (password != null)
        {
            // If the backend does not offer field SELF_REGISTER and the user is neither
            // of service nor of system type, set a temporary password and change it to
            // the given password after the user has been created.
            if ((!((JCO.MetaData)imp).hasField("SELF_REGISTER")) && (!"S".equals(_userType)) && (!"B".equals(_userType)))
            {
                tempPwd = generatePassword();
                ((JCO.Record)((JCO.Record)imp).getStructure("PASSWORD")).setValue(tempPwd, "BAPIPWD");
                doPasswordChange = true;
                LOCATION.infoT(METHOD, "Backend system does not support creation of users with productive password. Will try " +
			               "to create user with a temporary password and later on change to the desired password.");
            }
            else
            {
                // Set the desired password directly in productive state.
                if (((JCO.MetaData)imp).hasField("SELF_REGISTER"))
                {
                    ((JCO.Record)imp).setValue("X", "SELF_REGISTER");
                }
                ((JCO.Record)((JCO.Record)imp).getStructure("PASSWORD")).setValue(password, "BAPIPWD");
                LOCATION.debugT(METHOD, "Backend supports SELF_REGISTER feature, or user type does not " +
				        "require password change");
            }
        }
        else
        {
            // No password given
            ((JCO.Record)((JCO.Record)buc.getImportParameterList()).getStructure("LOGONDATA")).setValue("X", "CODVN");
        }

        // Errors in RETURN are thrown after all rows are read and end in main's catch, which
        // deletes the user again.
        _client.execute(buc);

        // Check the return table for errors
        JCO.Table retTab = ((JCO.Record)buc.getTableParameterList()).getTable("RETURN");
        handleBapiRet2Table(METHOD, "BAPI_USER_CREATE1", retTab);

        commitWorkAndWait();

        // Reset the client to release the enqueue locks
        resetJCOClient();

        LOCATION.infoT(METHOD, "Created user {0} of type {1} with reference user {2}", new Object[] {user, _userType, _referenceUser != null ? _referenceUser : "<none>"});

        // If a temporary password as generated, then set now a real password
        if (doPasswordChange)
        {
            // Use productive password. We have to set it with SUSR_USER_CHANGE_PASSWORD_RFC
            JCO.Function sucp = _repository.getFunctionTemplate("SUSR_USER_CHANGE_PASSWORD_RFC").getFunction();
            // Passes the temporary password as the old one, so this step has to follow the
            // creation above and use the same tempPwd.
            imp = sucp.getImportParameterList();
            ((JCO.Record)imp).setValue(user, "BNAME");
            ((JCO.Record)imp).setValue(tempPwd, "PASSWORD");
            ((JCO.Record)imp).setValue(password, "NEW_PASSWORD");
            _client.execute(sucp);
            // No return table is evaluated here.
            commitWorkAndWait();

            // Force reset, same reason as before
            resetJCOClient();

            LOCATION.infoT(METHOD, "Password of user {0} successfully change to productive state", new Object[] {user});
        }

        // Lock the user if requested
        if (locked)
        {
            // Only with -locked; the lock is committed and the client reset before roles are
            // assigned.
            JCO.Function bapiLock = _repository.getFunctionTemplate("BAPI_USER_LOCK").getFunction();
            ((JCO.Record)bapiLock.getImportParameterList()).setValue(user, "USERNAME");
            _client.execute(bapiLock);
            retTab = ((JCO.Record)bapiLock.getTableParameterList()).getTable("RETURN");
            handleBapiRet2Table(METHOD, "BAPI_USER_LOCK", retTab);

            commitWorkAndWait();

            // Force reset, same reason as before
            resetJCOClient();
            LOCATION.infoT(METHOD, "User {0} locked in backend as requested", new Object[] {user});
        }

        // Assign roles
        if (roles != null)
        {
            // All roles go into one ACTIVITYGROUPS table and one call, unlike the per-role
            // fallback above.
            JCO.Function groupsAssign = _repository.getFunctionTemplate("BAPI_USER_ACTGROUPS_ASSIGN").getFunction();
            ((JCO.Record)groupsAssign.getImportParameterList()).setValue(user, "USERNAME");
            JCO.Table agrs = ((JCO.Record)groupsAssign.getTableParameterList()).getTable("ACTIVITYGROUPS");
            for (int i = 0; i < roles.length; i++)
            {
                agrs.appendRow();
                ((JCO.Record)agrs).setValue(roles[i], "AGR_NAME");
            }

            _client.execute(groupsAssign);
            retTab = ((JCO.Record)groupsAssign.getTableParameterList()).getTable("RETURN");
            handleBapiRet2Table(METHOD, "BAPI_USER_ACTGROUPS_ASSIGN", retTab);

	        commitWorkAndWait();

            // Force reset, same reason as before
            resetJCOClient();
            LOCATION.infoT(METHOD, "Roles {0} assigned to user {1}", new Object[] {Arrays.asList(roles).toString(), user});
        }

        // Verify the result by checking the user again
        try
        {
            LOCATION.infoT(METHOD, "Verification of status for user {0}", new Object[] {user});
            // Checks existence, password, password state and roles against the backend again; any
            // failure is rethrown, so main removes the user.
            checkUser(user, password, roles, false);
            LOCATION.infoT(METHOD, "Verification of status for user {0} successfully executed", new Object[] {user});
        }
        catch (Exception e)
        {
            LOCATION.errorT(METHOD, "Verification of status for user {0} failed. Task not successfully executed. Details following.", new Object[] {user});
            throw e;
        }

        LOCATION.exiting(METHOD);
    }

    // Generate password
    // -----------------------------------------------------------------------
    private static String generatePassword()
    {
        final String METHOD = "generatePassword()";

        String result = null;
        // Built in default, used if the backend offers no password generator
        final String CON_TEMP_PASSWORD = "ER4-f/cT";

        LOCATION.entering(METHOD);
        try
        {
            // When the backend lacks the generator, the template is null and the
            // NullPointerException from getFunction is caught below like any other failure.
            JCO.Function generator = _repository.getFunctionTemplate("SUSR_GENERATE_PASSWORD").getFunction();
            _client.execute(generator);

            result = ((JCO.Record)generator.getExportParameterList()).getString("PASSWORD");
            // finally still runs before this value is returned.
            return result;
        }
        catch (Exception e)
        {
            LOCATION.traceThrowableT(
                Severity.INFO,
                METHOD,
                "Backend system does not offer generator for valid passwords (SUSR_GENERATE_PASSWORD). Will use built in default",
                e
            );

            // Falls back to the fixed built-in value.
            result = CON_TEMP_PASSWORD;
        }
        finally
        {
            LOCATION.exiting(METHOD, result);
        }

        return result;
    }

    // Deletes a user in the system
    // --------------------------------------------------------------------
    private static void deleteUser(String user)
    {
        final String METHOD = "deleteUser()";

        LOCATION.entering(METHOD, new Object[] {user});

        // A null name is thrown before the try, so it is the only failure a caller sees; backend
        // errors are traced and swallowed.
        if (user == null)
        {
            throw new IllegalArgumentException("Username not given");
        }

        try
        {
            JCO.Function deleteUser = _repository.getFunctionTemplate("BAPI_USER_DELETE").getFunction();
            ((JCO.Record)deleteUser.getImportParameterList()).setValue(user, "USERNAME");

            // Every call ends with resetJCOClient in finally, so each deletion takes at least 5
            // seconds.
            _client.execute(deleteUser);

            JCO.Table retTab = ((JCO.Record)deleteUser.getTableParameterList()).getTable("RETURN");
            handleBapiRet2Table(METHOD, "BAPI_USER_DELETE", retTab);

            commitWorkAndWait();
        }
        catch (Exception e)
        {
            // Traces the exception but implements the contract of this method
            LOCATION.traceThrowableT(Severity.DEBUG, METHOD, "Exception during deletion of user {0}. Continuing anyway", new Object[] {user}, e);
        }
        finally
        {
            // Make sure that the dialog enqueue locks that were acquired by this function
            // are gone.
            resetJCOClient();
        }

        LOCATION.exiting(METHOD);
    }

    // Tries to commit the work in the LUW.
    // ----------------------------------------------------------------------------------
    private static void commitWorkAndWait()
    {
        final String METHOD = "commitWorkAndWait()";

        LOCATION.entering(METHOD);

        try
        {
            // WAIT = X makes the commit wait for the update to finish before returning.
            JCO.Function commit = _repository.getFunctionTemplate("BAPI_TRANSACTION_COMMIT").getFunction();
            ((JCO.Record)commit.getImportParameterList()).setValue("X", "WAIT");

            _client.execute(commit);

            JCO.Structure retStruc = ((JCO.Record)commit.getExportParameterList()).getStructure("RETURN");
            handleBapiRet2Struct(METHOD, "BAPI_TRANSACTION_COMMIT", retStruc);
        }
        catch (Exception e)
        {
            // Commit failures, including errors in RETURN, are only logged, so callers carry on as
            // if the commit worked.
            LOCATION.traceThrowableT(
                Severity.WARNING,
                METHOD,
                "An exception occurred when calling BAPI_TRANSACTION_COMMIT. Note that user management changes are usually commited even without this module",
                e
            );
        }

        LOCATION.exiting(METHOD);
    }

    // Performs the formal password check in the backend to ensure that the password
    // is not rejected.
    // --------------------------------------------------------------------------------
    private static void passwordFormalCheck(String password)
        throws PasswordFormalCheckException
    {
        final String METHOD = "passwordFormalCheck()";

        try
        {
            LOCATION.entering(METHOD);

            // A missing function becomes an exception that the generic catch below turns into a
            // warning, so the check passes on such backends.
            IFunctionTemplate checkTemplate = _repository.getFunctionTemplate("PASSWORD_FORMAL_CHECK");
            if (checkTemplate == null)
            {
                // Function module not available in the backend
                throw new Exception("Backend system does not offer function module PASSWORD_FORMAL_CHECK");
            }

            JCO.Function check = checkTemplate.getFunction(); // shortcut for readability
            ((JCO.Record)((JCO.Record)check.getImportParameterList()).getStructure("PASSWORD")).setValue(password, "BAPIPWD");

            _client.execute(check);

            JCO.ParameterList exp = check.getExportParameterList(); // shortcut for readability
            int rc = ((JCO.Record)exp).getInt("RC");
            // RC 0 means accepted; any other value becomes PasswordFormalCheckException carrying
            // MSGID and MSGNO for DetailException.getMessage.
            if (rc != 0)
            {
                LOCATION.debugT(METHOD, "PASSWORD_FORMAL_CHECK returns {0}", new Object[] {new Integer(rc)});

                PasswordFormalCheckException exc = new PasswordFormalCheckException("PASSWORD_FORMAL_CHECK returns " + rc);

                String id = ((JCO.Record)exp).getString("MSGID");
                String number = ((JCO.Record)exp).getString("MSGNO");

                // Sets id and number first; when MSGTEXT exists, the call below replaces them
                // along with the variables and short text.
                exc.setT100Metadata(id, number, "", "", "", "", null);

                if (((JCO.MetaData)exp).hasField("MSGTEXT"))
                {
                    String msgv1 = ((JCO.Record)exp).getString("MSGV1");
                    String msgv2 = ((JCO.Record)exp).getString("MSGV2");
                    String msgv3 = ((JCO.Record)exp).getString("MSGV3");
                    String msgv4 = ((JCO.Record)exp).getString("MSGV4");
                    String text = ((JCO.Record)exp).getString("MSGTEXT");

                    exc.setT100Metadata(id, number, msgv1, msgv2, msgv3, msgv4, text);
                }

                throw exc;
            }

            LOCATION.infoT(METHOD, "Formal password check successful");
        }
        catch (PasswordFormalCheckException pwdExc)
        {
            // Rethrown explicitly, because the catch for Exception below would otherwise swallow
            // it.
            throw pwdExc;
        }
        catch (Exception exc)
        {
            // Support the situation when the version of the backend does not offer this function anyway
            LOCATION.traceThrowableT(
                Severity.WARNING,
                METHOD,
                "Attempt to perform formal password check (PASSWORD_FORMAL_CHECK) resulted in an exception. " +
                "Continuing anyway. Message: {0}.",
                new Object[] {exc.getMessage()},
                exc
            );
        }
        finally
        {
            LOCATION.exiting(METHOD);
        }
    }

    // Closes the recent JCO connection and opens a new one.
    // -----------------------------------------------------
    private static void resetJCOClient()
    {
        final String METHOD = "resetJCOClient()";

        // Disconnect and get a new connection, so that the dialog enqueue locks
        // of the previous connection are gone.
        _client.disconnect();
        // _client is null from here until the connect at the end; if createClient or connect
        // throws, the exception goes to the caller and _client stays null or unconnected.
        JCO.releaseClient(_client);
        _client = null;
        LOCATION.debugT(METHOD, "Disconnected JCO client to enforce removal of dialog enqueue locks");

        // Wait 5 seconds so that the update enqueue locks are gone as well.
        try
        {
            LOCATION.debugT(METHOD, "Waiting 5 seconds in the hope that all update enqueue locks are gone afterwards");
            // Fixed 5-second pause on every reset; an interrupt just ends the wait early.
            Thread.sleep(5000);
            LOCATION.debugT(METHOD, "Back from waiting");
        }
        catch (InterruptedException iexc)
        {
            // nop
        }

        // Reuses _connectProps, so the new connection logs on as the same communication user.
        _client = JCO.createClient(_connectProps);
        _client.connect();
    }

    // Exceptions
    // ------------------------------------------------------------------------
    private static class UserLogonException
        extends Exception
    {
        /**
         * Mapped by main to RC_WRONG_PASSWORD, also for locked users, expired validity and
         * rejected password states.
         */
        public UserLogonException(String message)
        {
            super(message);
        }
    }

    /**
     * A DetailException, so its message can carry backend long text; main maps it to
     * RC_NO_SUCH_USER, and the two create actions catch it as the expected case.
     */
    private static class UserDoesNotExistException
        extends DetailException
    {
        public UserDoesNotExistException(String s)
        {
            super(s);
        }
    }

    /**
     * Mapped by main to RC_ROLE_NOT_ASSIGNED, both for an unassigned role and for a failed test
     * logon.
     */
    private static class MissingRoleException
        extends Exception
    {
        public MissingRoleException(String s)
        {
            super(s);
        }
    }

    /**
     * Mapped by main to RC_PASSWORD_FORMAL_CHECK; its message key comes from
     * PASSWORD_FORMAL_CHECK's MSGID and MSGNO.
     */
    private static class PasswordFormalCheckException
        extends DetailException
    {
        public PasswordFormalCheckException(String s)
        {
            super(s);
        }
    }

    // Special exception that displays the passed in message text with a look up
    // to the backend system.
    private static class DetailException
        extends Exception
    {
        /**
         * _msgid stays null until setT100Metadata is called with a non-null id; until then
         * getMessage returns the constructor text.
         */
        private String _msgid;
        private String _msgno;
        private String _msgv1;
        private String _msgv2;
        private String _msgv3;
        private String _msgv4;
        /**
         * The short text returned with the message, used when the long text cannot be read.
         */
        private String _msgClear;
        /**
         * Caches the built text, so the backend is asked at most once per exception object.
         */
        private String _message;

        public DetailException(String message)
        {
            super(message);
        }

        /**
         * Ignores the call when msgid is null; a later call with a non-null id replaces all
         * earlier values.
         */
        public void setT100Metadata(String msgid, String msgno, String msgv1, String msgv2, String msgv3, String msgv4, String msgClear)
        {
            if (msgid != null)
            {
                _msgid = msgid;
                _msgno = msgno;
                _msgv1 = msgv1;
                _msgv2 = msgv2;
                _msgv3 = msgv3;
                _msgv4 = msgv4;
                _msgClear = msgClear;
            }
        }

        /**
         * Synchronized so concurrent callers share one lookup and its cached text. It uses the
         * static _client and _repository, so it can only reach the backend while main still holds
         * the connections.
         */
        public synchronized String getMessage()
        {
            final String METHOD = "getMessage()";

            // No detail message data available? Implement the superclass contract.
            if (_msgid == null)
            {
                return super.getMessage();
            }
            else
            if (_message != null)
            {
                return _message;
            }

            StringBuffer sb = new StringBuffer();

            // Read the message text from the backend system. If this fails, a default
            // text is used below.
            try
            {
                JCO.Function getDetail = _repository.getFunctionTemplate("BAPI_MESSAGE_GETDETAIL").getFunction();
                JCO.ParameterList imp = getDetail.getImportParameterList(); // shortcut
                ((JCO.Record)imp).setValue(_msgid, "ID");
                ((JCO.Record)imp).setValue(_msgno, "NUMBER");
                ((JCO.Record)imp).setValue((_msgv1 != null) ? _msgv1 : "", "MESSAGE_V1");
                ((JCO.Record)imp).setValue((_msgv2 != null) ? _msgv2 : "", "MESSAGE_V2");
                ((JCO.Record)imp).setValue((_msgv3 != null) ? _msgv3 : "", "MESSAGE_V3");
                ((JCO.Record)imp).setValue((_msgv4 != null) ? _msgv4 : "", "MESSAGE_V4");
                ((JCO.Record)imp).setValue("ASC", "TEXTFORMAT");
                ((JCO.Record)imp).setValue("E", "LANGUAGE");
                _client.execute(getDetail);
        
                // Check RETURN
                String rc = ((JCO.Record)((JCO.Record)getDetail.getExportParameterList()).getStructure("RETURN")).getString("NUMBER");
                // Return number 101 or 102 means no English text, and the call is repeated without
                // LANGUAGE.
                if (("101".equals(rc)) || ("102".equals(rc))) // no message data found in English
                {
                    LOCATION.warningT(METHOD,
                                      "BAPI_MESSAGE_GETDETAIL reports that in English language it cannot find message data in " +
                                      "backend system {0}. Trying without language to use default language of the communication " +
                                      "user {1}.",
                                      new Object[] {_sid , _commUser});
        
                    // Retry without language
                    getDetail = _repository.getFunctionTemplate("BAPI_MESSAGE_GETDETAIL").getFunction();
                    imp = getDetail.getImportParameterList(); // shortcut
                    ((JCO.Record)imp).setValue(_msgid, "ID");
                    ((JCO.Record)imp).setValue(_msgno, "NUMBER");
                    ((JCO.Record)imp).setValue((_msgv1 != null) ? _msgv1 : "", "MESSAGE_V1");
                    ((JCO.Record)imp).setValue((_msgv2 != null) ? _msgv2 : "", "MESSAGE_V2");
                    ((JCO.Record)imp).setValue((_msgv3 != null) ? _msgv3 : "", "MESSAGE_V3");
                    ((JCO.Record)imp).setValue((_msgv4 != null) ? _msgv4 : "", "MESSAGE_V4");
                    ((JCO.Record)imp).setValue("ASC", "TEXTFORMAT");
                    _client.execute(getDetail);
        
                    rc = ((JCO.Record)((JCO.Record)getDetail.getExportParameterList()).getStructure("RETURN")).getString("NUMBER");
                }
        
                // Numbers 000, 104 and 105 give the short message, a blank line and the TEXT
                // lines; any other number leaves sb empty, so the fallback below applies.
                if (("000".equals(rc)) || ("104".equals(rc)) || ("105".equals(rc)))
                {
                    // RC 104 and 105 are accepted as well
                    sb.append(((JCO.Record)getDetail.getExportParameterList()).getValue("MESSAGE"));
                    sb.append("\n\n");
        
                    JCO.Table textTab = ((JCO.Record)getDetail.getTableParameterList()).getTable("TEXT");
                    if (textTab.getNumRows() > 0)
                    {
                        for (int i = 0; i < textTab.getNumRows(); i++)
                        {
                            textTab.setRow(i);
                            sb.append(((JCO.Record)textTab).getValue("LINE"));
                            sb.append("\n");
                        }
        
                        sb.append("\n");
                    }
                }
            }
            catch (JCO.Exception jcoExc)
            {
                // Only JCO.Exception is caught; other errors propagate out of getMessage.
                LOCATION.traceThrowableT(Severity.DEBUG, METHOD,
                                         "Call to BAPI_MESSAGE_GETDETAIL failed. Using alternative.",
                                         jcoExc);
            }
        
            // Fallback order: the short text, then the constructor message, then a fixed
            // placeholder.
            if (sb.length() == 0)
            {
                // Message text could not be retrieved. Use cheap default.
                if (_msgClear != null)
                {
                    sb.append(_msgClear);
                }
                else
                {
                    String base = super.getMessage();
                    if ((base != null) && (base.length() > 0))
                    {
                        sb.append(base);
                    }
                    else
                    {
                        sb.append("No message text available");
                    }
                }
        
                sb.append("\n\n");   
            }
                    
            // Every result ends with a suffix such as "[System: ABC(100), Message: 01 124]", built
            // from the connection attributes and the message key.
            sb.append("[System: ").append(_sid).append("(").append(_mandt).append("), Message: ").append(_msgid).append(" ").append(_msgno).append("]\n");
            _message = sb.toString();
        
            return _message;                
        }
    }
}
