/*
 * Connects the user, account and lookup interfaces to an ABAP backend by calling remote function
 * modules through JCo. Each public operation borrows a client from the SAPBasis connection and
 * runs one or more function modules. It turns their RETURN rows or ABAP exception keys into
 * user-management exceptions and releases the client in a finally block. Reads fill a map of field
 * values (the databag) that R3User and its implicit account take in through update. Writes copy
 * only modified fields into import structures, then commit or roll back. processOptions, run from
 * a constructor or initialize, sets the handlers most methods depend on, and checkInitialized
 * guards most entry points.
 */
package com.sap.security.um.r3;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.IMetaData;
import com.sap.mw.jco.JCO;
import com.sap.security.Security;
import com.sap.security.core.ticket.imp.SimpleTicket;
import com.sap.security.um.ILookup;
import com.sap.security.usermanagement.AuthenticationFailedException;
import com.sap.security.usermanagement.FeatureNotAvailableException;
import com.sap.security.usermanagement.ISearchResult;
import com.sap.security.usermanagement.IUser;
import com.sap.security.usermanagement.IUserAccount;
import com.sap.security.usermanagement.IUserAccountFactory;
import com.sap.security.usermanagement.IUserFactory;
import com.sap.security.usermanagement.IUserMaint;
import com.sap.security.usermanagement.InvalidIDException;
import com.sap.security.usermanagement.NoSuchUserException;
import com.sap.security.usermanagement.UMException;
import com.sap.security.usermanagement.UMNestedException;
import com.sap.security.usermanagement.UMRuntimeException;
import com.sap.security.usermanagement.UserAccountSearchFilter;
import com.sap.security.usermanagement.UserAlreadyExistsException;
import com.sap.security.usermanagement.UserLockedException;
import com.sap.security.usermanagement.UserSearchFilter;
import com.sap.security.util.SAPBasis;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * One instance plays the user factory, account factory and lookup roles at once. A user fetched
 * through getUser and an account fetched through getUserAccount are built by the same private
 * getUser path and share the same R3User shape.
 */
public class R3UserFactory implements IUserFactory, IUserAccountFactory, ILookup, AbapExceptionKeys {

    /**
     * IDs are compared against this after trimming and upper-casing. For example, a 13-character
     * ID is rejected by newUser with InvalidIDException and by deleteUser with
     * NoSuchUserException, without any backend call.
     */
    private static final int R3_UNAME_MAXLEN = 12;
    /**
     * Length of the random initial password that createUserWithAccount generates when a productive
     * password is given but no initial one.
     */
    private static final int R3_PW_MAXLEN = 8;

    /**
     * Compared with the NUMBER field of an error row in handleBapiRet2Table and
     * handleBapiRet2Struct. This number yields NoSuchUserException, the next one
     * UserAlreadyExistsException, and any other error number a plain UMException.
     */
    private static final String NO_SUCH_USER_MSGNO = "124";
    private static final String USER_EXISTS_MSGNO = "224";
    /**
     * execBapiUserExistenceCheck returns true only when RETURN has TYPE "I" and exactly this
     * NUMBER. Every other combination, error returns included, is read as false.
     */
    private static final String EXISTENCE_CONFIRMED_MSGNO = "088";

    /**
     * Flag values for the getTables argument of execBapiUserGetDetail. Each is a distinct power of
     * two, so several can be combined with | and tested with &. Only BUGD_ACTIVITYGROUPS is tested
     * by the shown code.
     */
    private static final int BUGD_NONE = 0;
    private static final int BUGD_ACTIVITYGROUPS = 1;
    private static final int BUGC_ADDCOMREM = 2;
    private static final int BUGD_ADDFAX = 4;
    private static final int BUGD_ADDPAG = 8;
    private static final int BUGD_ADDPRT = 16;
    private static final int BUGD_ADDRFC = 32;
    private static final int BUGD_ADDRML = 64;
    private static final int BUGD_ADDSMTP = 128;
    private static final int BUGD_ADDSSF = 256;
    private static final int BUGD_ADDTEL = 512;
    private static final int BUGD_ADDTLX = 1024;
    private static final int BUGD_ADDTTX = 2048;
    private static final int BUGD_ADDURI = 4096;
    private static final int BUGD_ADDX400 = 8192;
    private static final int BUGD_GROUPS = 16384;
    private static final int BUGD_PARAMETER = 32768;
    private static final int BUGD_PARAMETER1 = 65536;
    private static final int BUGD_PROFILES = 131072;

    /**
     * Written to the trace in place of passwords, tickets and credential maps, so their contents
     * are not logged.
     */
    private static final String NOT_SHOWN = "NOT SHOWN";

    public static final String VERSION = "$Id: //shared_tc/com.sap.security.core.server/701_SP_COR/src/_compat/java/_core/com/sap/security/um/r3/R3UserFactory.java#1 $ from $DateTime: 2007/10/02 13:27:09 $ ($Change: 23062 $)";
    private static final String EOL = System.getProperty("line.separator");
    /**
     * Both prefixes start with the platform line separator, so each traced parameter or return
     * value starts on its own line in the debug output.
     */
    private static final String METHOD_PARAM = EOL + "[PARAM] ";
    private static final String RETURN_VAL = EOL + "[RETURNING] ";
    private static final String ENTERING = "Entering method";
    private static final String EXITING = "Exiting method";
    /**
     * Shared by all instances; nearly every method traces ENTERING and EXITING here at path level
     * and its arguments at debug level.
     */
    private static final Location LOCATION = Location.getLocation(R3UserFactory.class);

    static {
        // Runs once when the class is loaded and records the VERSION string at debug level.
        LOCATION.debugT("<clinit>", VERSION);
    }

    /**
     * Receives info and warning messages for administrators, such as created, deleted or locked
     * accounts. processOptions replaces it when the logcategory option is non-empty.
     */
    private Category m_category = Category.getCategory("/Security/UserManagement");
    /**
     * Source of JCo clients and of the function repository. Each operation takes a client here and
     * returns it through releaseClient in finally, also when getClient was never reached and the
     * client is still null.
     */
    private SAPBasis m_sapBasis;
    /**
     * Chosen in getLoginHandler according to which function modules the backend offers.
     * getAuthenticatedUserAccount uses it for every ticket, password, alias and certificate check.
     */
    private LoginCheck m_loginHandler;
    /**
     * Chosen in getSearchHandler; searchUsers and getUniqueIDs delegate to it.
     */
    private ISearch m_searchHandler;
    /**
     * Built in processOptions from a properties map. It converts backend TZONE values to Java time
     * zones when reading and converts back when writing.
     */
    private TimeZoneStrategy m_timeZoneHandler;
    /**
     * Set only as the last step of a constructor or initialize. If processOptions throws, it stays
     * false and checkInitialized keeps rejecting calls.
     */
    private boolean m_initialized;
    /**
     * Result of the FSUSR_GET_TIMESTAMP probe. When false, every place that would set
     * m_lastmodified stores R3User.DATE_NOT_SUPPORTED instead of a date.
     */
    private boolean m_timeStampSupported;
    /**
     * Upper-cased and checked for existence at startup; written to REF_USER on user creation. It
     * is null when the referenceuser option is missing or empty.
     */
    private String m_referenceUser;
    /**
     * Returned by toString. It is built up line by line during initialization and stays null until
     * initialization succeeds.
     */
    private String m_description;
    /**
     * Passed to every R3User this factory constructs; only setKey assigns it.
     */
    private String m_key;

    /**
     * Leaves the factory uninitialized. initialize(Properties) must be called before any method
     * that calls checkInitialized, or that method fails with UMException.
     */
    public R3UserFactory() {
        String method = "R3UserFactory";
        LOCATION.pathT(method, ENTERING);
        LOCATION.pathT(method, EXITING);
    }

    /**
     * Initializes through the two-argument constructor first, so registration happens only if that
     * succeeds. It then registers this instance under key as both user factory and account
     * factory. m_key is not assigned here.
     */
    public R3UserFactory(SAPBasis sapBasis, Properties pOptions, String key) throws UMException {
        this(sapBasis, pOptions);
        Security.register(key, (IUserFactory) this);
        Security.register(key, (IUserAccountFactory) this);
    }

    /**
     * Unlike initialize, this takes the SAPBasis object itself, and pOptions may be null, which
     * processOptions treats as all defaults. Any exception, including the one for a null sapBasis,
     * goes through handleUMExceptionMethod. Callers therefore see only UMException.
     */
    public R3UserFactory(SAPBasis sapBasis, Properties pOptions) throws UMException {
        String method = "R3UserFactory";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "sapBasis = " + sapBasis + METHOD_PARAM + "pOptions = " + pOptions);

        try {
            if (sapBasis == null) {
                throw new UMException("sapBasis is null");
            }
            m_sapBasis = sapBasis;

            // The description starts with the class name; processOptions appends one line per
            // chosen setting.
            StringBuffer description = new StringBuffer();
            description.append(getClass().getName() + ":");

            description.append("\n   SAP Basis: " + sapBasis);
            // processOptions can contact the backend (function lookups, a test call, a reference
            // user check) and can throw. In that case m_initialized below is never set.
            processOptions(sapBasis, pOptions, description);
            m_description = description.toString();

            m_initialized = true;
        } catch (Exception e) {
            handleUMExceptionMethod(method, e);
        }
        LOCATION.pathT(method, EXITING);
    }

    /**
     * Builds an unsaved new user through newUser(logonUid) and returns its implicit account.
     * Nothing is written to the backend until that account or its user is committed. Failures from
     * newUser reach the caller as UMException, either rethrown or nested.
     */
    public IUserAccount getNewUserAccount(String logonUid) throws UMException {
        String method = "getNewUserAccount";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "logonUid = " + logonUid);
        IUserAccount account = null;
        try {
            account = ((R3User) newUser(logonUid)).getImplicitUserAccount();
        } catch (Exception e) {
            handleUMExceptionMethod(method, e);
        }
        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, RETURN_VAL + "IUserAccount " + account);
        return account;
    }

    /**
     * Loads the user through the public getUser(String), which takes and releases its own client.
     * Its NoSuchUserException or UMRuntimeException is caught here and leaves as UMException,
     * rethrown as is or nested.
     */
    public IUserAccount getUserAccount(String logonUid) throws UMException {
        String method = "getUserAccount";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "logonUid = " + logonUid);
        IUserAccount account = null;
        try {
            account = ((R3User) getUser(logonUid)).getImplicitUserAccount();
        } catch (Exception e) {
            handleUMExceptionMethod(method, e);
        }
        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, "IUserAccount " + account);
        return account;
    }

    /**
     * Maps the certificate to a logon name with SUSR_USER_FROM_CERTIFICATE_RFC, then loads that
     * user on the same client. CertificateException from the mapping passes through unchanged.
     */
    public IUserAccount getUserAccount(X509Certificate certificate) throws CertificateException, UMException {
        String method = "getUserAccount";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "certificate = " + certificate);
        JCO.Client client = null;
        String logonuid = null;

        IUserAccount account = null;
        try {
            checkInitialized();
            client = m_sapBasis.getClient();
            logonuid = execSusrUserFromCertificateRfc(client, certificate);
            // The mapping returns null for the NO_USER_ASSIGNED key, so a certificate without a
            // user gives a null account rather than an exception.
            if (logonuid != null) {
                account = getUser(client, logonuid, null).getImplicitUserAccount();
            }
        } catch (Exception e) {
            handleCertificateExceptionUMExceptionMethod(method, e);
        } finally {
            m_sapBasis.releaseClient(client);
        }
        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, RETURN_VAL + "IUserAccout " + account);
        return account;
    }

    /**
     * Resolves a logon name from the credential map without checking any password. An explicit
     * SAPUser entry comes first, then the user named in a logon ticket, then a certificate given
     * as X509Certificate or Base64 String. Unlike getAuthenticatedUserAccount, the ticket is used
     * even when the backend does not accept tickets.
     */
    public IUserAccount getUserAccount(Map credentials) throws UMException, CertificateException {
        String method = "getUserAccount";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "credentials = " + NOT_SHOWN);

        IUserAccount account = null;
        JCO.Client client = null;
        try {
            checkInitialized();
            // A non-String value under this key makes the cast throw ClassCastException.
            // handleCertificateExceptionUMExceptionMethod then wraps it in a nested UMException.
            String logonuid = (String) credentials.get("com.sap.security.SAPUser");
            Object ocertificate = credentials.get("javax.servlet.http.X509Certificate");
            Object oticket = credentials.get("com.sap.security.SAPLogonTicket");
            String b64ticket = null;

            // Taken before the credential checks because the certificate mapping needs it. The
            // finally block returns it even when a check throws.
            client = m_sapBasis.getClient();

            if (oticket != null) {
                if (!(oticket instanceof String)) {
                    throw new UMException("Credential \"com.sap.security.SAPLogonTicket\": expected java.lang.String, actual " + oticket.getClass().getName());
                }
                b64ticket = (String) oticket;
            }

            // A name made only of blanks counts as absent; for example "   " falls through to the
            // ticket and then the certificate.
            if ((logonuid == null) || logonuid.trim().equals("")) {
                if (b64ticket != null) {
                    // Only the user name is read from the ticket here, no verification
                    SimpleTicket ticket = new SimpleTicket();
                    ticket.setEnforceVerify(false);
                    ticket.setTicket(b64ticket);
                    logonuid = ticket.getUser();
                } else if (ocertificate == null) {
                    throw new UMException("No supported credentials found in credentials map");
                } else if (ocertificate instanceof X509Certificate) {
                    logonuid = execSusrUserFromCertificateRfc(client, (X509Certificate) ocertificate);
                } else if (ocertificate instanceof String) {
                    logonuid = execSusrUserFromCertificateRfc(client, (String) ocertificate);
                } else {
                    throw new UMException("Credential \"javax.servlet.http.X509Certificate\": expected java.lang.String or java.security.cert.X509Certificate, actual " + ocertificate.getClass().getName());
                }
            }
            // logonuid is null here when the certificate mapping found no user. The method then
            // returns null without loading anything.
            if (logonuid != null) {
                // The ticket is forwarded, so the returned user's databag holds it under
                // SAPLogonTicket. It is null when the name came from the map or a certificate
                // without a ticket.
                account = getUser(client, logonuid, b64ticket).getImplicitUserAccount();
            }
        } catch (Exception e) {
            handleCertificateExceptionUMExceptionMethod(method, e);
        } finally {
            m_sapBasis.releaseClient(client);
        }
        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, "IUserAccount " + account);
        return account;
    }

    /**
     * Authenticates through m_loginHandler and then loads the user named in the login result.
     * Exactly one method is tried, in this order: ticket (only if the backend accepts tickets),
     * name and password, alias and password, certificate. A ticket issued by the login is written
     * back into credentials, so the map must accept put.
     */
    public IUserAccount getAuthenticatedUserAccount(Map credentials) throws UMException, AuthenticationFailedException, UserLockedException, CertificateException {
        String method = "getAuthenticatedUserAccount";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "credentials = " + NOT_SHOWN);

        JCO.Client client = null;
        IUserAccount account = null;
        try {
            checkInitialized();
            Object oticket = credentials.get("com.sap.security.SAPLogonTicket");
            Object ocertificate = credentials.get("javax.servlet.http.X509Certificate");
            String logonuid = (String) credentials.get("com.sap.security.SAPUser");
            String aliasuser = (String) credentials.get("com.sap.security.SAPAliasUser");
            String password = (String) credentials.get("com.sap.security.SAPPassword");
            String language = (String) credentials.get("com.sap.security.SAPLanguage");
            LoginResult loginresult = null;
            String b64ticket = null;

            // A ticket of any type other than String is rejected before any login attempt.
            if (oticket != null) {
                if (!(oticket instanceof String)) {
                    throw new UMException("Credential \"com.sap.security.SAPLogonTicket\": expected java.lang.String, actual " + oticket.getClass().getName());
                }
                b64ticket = (String) oticket;
            }

            // A ticket is skipped when acceptsTickets is false. A password or certificate in the
            // same map is then used instead, and with neither the call fails with "No supported
            // credentials found".
            if (m_sapBasis.acceptsTickets() && (b64ticket != null)) {
                // SSO authentication
                loginresult = m_loginHandler.checkTicket(b64ticket);
            } else if ((logonuid != null) && (password != null)) {
                // user name / password authentication
                loginresult = m_loginHandler.checkUserPassword(logonuid, password, language);
            } else if ((aliasuser != null) && (password != null)) {
                // alias / password authentication
                loginresult = m_loginHandler.checkAliasPassword(aliasuser, password, language);
            } else if (ocertificate != null) {
                // certificate authentication
                String b64certificate = null;
                if (ocertificate instanceof String) {
                    b64certificate = (String) ocertificate;
                } else if (ocertificate instanceof X509Certificate) {
                    // An X509Certificate object is converted to Base64, so the login handler
                    // receives text for both accepted credential types.
                    b64certificate = Util.certificateToBase64((X509Certificate) ocertificate);
                } else {
                    throw new UMException("Credential \"javax.servlet.http.X509Certificate\" expected java.lang.String or java.security.cert.X509Certificate, actual " + ocertificate.getClass().getName());
                }
                // logonuid is passed as found in the map and may be null for a pure certificate
                // login.
                loginresult = m_loginHandler.checkUserCertificate(logonuid, b64certificate, language);
            } else {
                throw new UMException("No supported credentials found");
            }

            // An incoming ticket is kept unchanged; only a newly issued one is added. For example,
            // a password login whose result carries a ticket stores it under
            // com.sap.security.SAPLogonTicket for later calls.
            if ((b64ticket == null) && (loginresult.getTicket() != null)) {
                b64ticket = loginresult.getTicket();
                credentials.put("com.sap.security.SAPLogonTicket", b64ticket);
            }

            // The pooled client is taken only after the login check has succeeded, so a failed
            // login never borrows one.
            client = m_sapBasis.getClient();
            // The name comes from the login result, not from the map, so an alias or certificate
            // login loads the user the backend resolved.
            account = getUser(client, loginresult.getUserName(), b64ticket).getImplicitUserAccount();
        } catch (Exception e) {
            handleCertificateExceptionUMExceptionMethod(method, e);
        } finally {
            m_sapBasis.releaseClient(client);
        }
        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, "IUserAccount " + account);
        return account;
    }

    /**
     * Account search is not offered. The FeatureNotAvailableException thrown here is rethrown as
     * is if it is a RuntimeException, else wrapped in UMRuntimeException, so the trailing return
     * is not reached.
     */
    public ISearchResult search(final UserAccountSearchFilter uasf, int maxcount) {
        String method = "search";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "uasf = " + uasf + METHOD_PARAM + "maxcount = " + maxcount);
        ISearchResult result = null;
        try {
            throw new FeatureNotAvailableException("search() is not available in this implementation");
        } catch (Exception e) {
            handleNoExceptionMethod(method, e);
        }
        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, RETURN_VAL + "ISearchResult " + result);
        return result;
    }

    /**
     * Looks up the backend by the sapbasis property, then runs the same processOptions as the
     * constructor. Once initialized, later calls skip everything, so options cannot be changed by
     * calling this again.
     */
    public void initialize(Properties pUserFactory) throws UMException {
        String method = "initialize(Properties)";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "pUserFactory = " + pUserFactory);

        try {
            if (!m_initialized) {
                StringBuffer description = new StringBuffer();
                description.append(getClass().getName() + ":\n");

                String confVal = pUserFactory.getProperty("sapbasis");
                m_sapBasis = SAPBasis.getSAPBasis(confVal);
                if (m_sapBasis == null) {
                    // A null from getSAPBasis means no system is known under that name. The
                    // message sends the reader to the SAPBasis trace location for the reason.
                    throw new UMException("SAP Basis system \"" + confVal + "\" not found, " + "check trace location " + SAPBasis.class.getName() + " " + "for errors during initialization");
                }

                description.append("\n   SAP Basis: " + m_sapBasis);
                processOptions(m_sapBasis, pUserFactory, description);
                m_description = description.toString();

                m_initialized = true;
            }
        } catch (Exception e) {
            handleUMExceptionMethod(method, e);
        }
        LOCATION.pathT(method, EXITING);
    }

    /**
     * Loads one user on a pooled client. A missing user is reported as NoSuchUserException; any
     * other failure, including an uninitialized factory, becomes UMRuntimeException.
     */
    public IUser getUser(String uniqueID) throws NoSuchUserException {
        String method = "getUser";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "uniqueID = " + uniqueID);
        JCO.Client client = null;

        IUser user = null;
        try {
            checkInitialized();
            client = m_sapBasis.getClient();
            user = getUser(client, uniqueID, null);
        } catch (Exception e) {
            handleNoSuchUserExceptionMethod(method, e);
        } finally {
            m_sapBasis.releaseClient(client);
        }
        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, RETURN_VAL + "IUser " + user);
        return user;
    }

    /**
     * Searches with the wildcard unique ID "*" and keeps only each hit's unique ID in a new
     * SearchResult. Any failure, including one from the search handler, leaves as a
     * RuntimeException through handleNoExceptionMethod.
     */
    public ISearchResult getUniqueIDs() {
        String method = "getUniqueIDs";
        LOCATION.pathT(method, ENTERING);
        ISearchResult result = null;
        try {
            UserSearchFilter filter = new UserSearchFilter();
            filter.setUniqueID("*");
            result = searchUsers(filter);
            // The list is sized from result.size() before iterating, because hasNext and next
            // consume the result.
            List usernames = new ArrayList(result.size());
            while (result.hasNext()) {
                usernames.add(((IUser) result.next()).getUniqueID());
            }
            result = new SearchResult(usernames);
        } catch (Exception e) {
            handleNoExceptionMethod(method, e);
        }
        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, RETURN_VAL + "ISearchResult " + result);
        return result;
    }

    /**
     * Loads the IDs in order on one shared client; each getUser makes three backend calls, so 5
     * IDs mean 15 calls. The first failing ID aborts the whole call, and no partly filled array is
     * returned.
     */
    public IUser[] getUsers(String[] uniqueIDs) throws NoSuchUserException {
        String method = "getUsers";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "uniqueIDs = " + a2s(uniqueIDs));
        JCO.Client client = null;
        IUser[] users = null;
        try {
            checkInitialized();
            client = m_sapBasis.getClient();
            users = new IUser[uniqueIDs.length];
            for (int i = 0; i < uniqueIDs.length; i++) {
                users[i] = getUser(client, uniqueIDs[i], null);
            }
        } catch (Exception e) {
            handleNoSuchUserExceptionMethod(method, e);
        } finally {
            m_sapBasis.releaseClient(client);
        }
        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, RETURN_VAL + "IUser[] " + a2s(users));
        return users;
    }

    public IUserMaint newUser(String uniqueID) throws InvalidIDException, UserAlreadyExistsException {
        String method = "newUser";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "uniqueID = " + uniqueID);
        IUserMaint user = newUser(uniqueID, null);
        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, RETURN_VAL + "IUserMaint " + user);
        return user;
    }

    /**
     * Checks the ID and confirms on the backend that it is still free, then returns an unsaved
     * R3User flagged as new. From copyFrom only the personal fields listed below are copied.
     * Account data such as validity dates or lock state is not copied.
     */
    public IUserMaint newUser(String uniqueID, IUser copyFrom) throws InvalidIDException, UserAlreadyExistsException {
        String method = "newUser";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "uniqueID = " + uniqueID + METHOD_PARAM + "copyFrom = " + copyFrom);
        IUserMaint user = null;
        JCO.Client client = null;
        try {
            checkInitialized();

            // Check for valid UniqueID
            uniqueID = StandAloneUtil.charWiseUpperCase(uniqueID.trim());
            // The check runs on the trimmed, upper-cased ID; for example " jdoe " becomes "JDOE"
            // with 4 characters and passes.
            if (uniqueID.length() > R3_UNAME_MAXLEN) {
                throw new InvalidIDException("The user name " + uniqueID + " is invalid " + "(max. " + R3_UNAME_MAXLEN + " chars)");
            }
            // Check if user already exists
            client = m_sapBasis.getClient();
            // Only a confirmed existing user blocks creation here. Any other return of the
            // existence check lets the new user through.
            if (execBapiUserExistenceCheck(client, uniqueID)) {
                throw new UserAlreadyExistsException("User " + uniqueID + " already exists");
            }

            // Prepare user
            Map databag = new HashMap();
            // m_newuser makes commitUser and commitAccount take the createUserWithAccount path
            // instead of BAPI_USER_CHANGE.
            databag.put("m_newuser", Boolean.TRUE);
            databag.put("m_uniqueid", uniqueID);
            // Without time-stamp support the marker value is set at once, so a new user reports it
            // even before its first commit.
            if (!m_timeStampSupported) {
                databag.put("m_lastmodified", R3User.DATE_NOT_SUPPORTED);
            }
            if (copyFrom != null) {
                databag.put("m_companyid", copyFrom.getCompanyId());
                databag.put("m_title", copyFrom.getTitle());
                databag.put("m_salutation", copyFrom.getSalutation());
                databag.put("m_firstname", copyFrom.getFirstName());
                databag.put("m_lastname", copyFrom.getLastName());
                databag.put("m_department", copyFrom.getDepartment());
                databag.put("m_jobtitle", copyFrom.getJobTitle());
                databag.put("m_telephone", copyFrom.getTelephone());
                databag.put("m_fax", copyFrom.getFax());
                databag.put("m_email", copyFrom.getEmail());
                databag.put("m_locale", copyFrom.getLocale());
                databag.put("m_timezone", copyFrom.getTimeZone());
            }

            // The fresh object takes in the databag through update; prepare then returns the
            // editable user handed to the caller.
            R3User r3user = new R3User(this, m_key);
            r3user.update(databag);
            user = r3user.prepare();
        } catch (Exception e) {
            // Only the two checked exceptions in the signature are rethrown unchanged. Everything
            // else, a UMException from an uninitialized factory included, leaves as unchecked
            // UMRuntimeException.
            LOCATION.errorT(method, "Caught Exception: " + t2s(e));
            if (e instanceof InvalidIDException) {
                LOCATION.errorT(method, "Rethrowing original InvalidIDException");
                throw (InvalidIDException) e;
            } else if (e instanceof UserAlreadyExistsException) {
                LOCATION.errorT(method, "Rethrowing original UserAlreadyExistsException");
                throw (UserAlreadyExistsException) e;
            } else {
                final RuntimeException re = new UMRuntimeException(e);
                LOCATION.errorT(method, "Throwing new UMRuntimeException: " + t2s(re));
                throw re;
            }
        } finally {
            m_sapBasis.releaseClient(client);
        }
        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, RETURN_VAL + "IUserMaint " + user);
        return user;
    }

    /**
     * Deletes the user and commits in one backend unit; on any failure a rollback is attempted
     * before the exception is mapped. An ID longer than the limit is reported as not existing
     * without contacting the backend.
     */
    public void deleteUser(String uniqueID) throws NoSuchUserException {
        String method = "deleteUser";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "uniqueID = " + uniqueID);
        JCO.Client client = null;
        try {
            checkInitialized();
            uniqueID = StandAloneUtil.charWiseUpperCase(uniqueID.trim());
            if (uniqueID.length() > R3_UNAME_MAXLEN) {
                throw new NoSuchUserException("User " + uniqueID + "does not exist");
            }
            client = m_sapBasis.getClient();
            execBapiUserDelete(client, uniqueID);
            execBapiTransactionCommit(client);
            final String msg = "User/account " + uniqueID + " deleted";
            LOCATION.infoT(m_category, method, msg);
        } catch (Exception e) {
            // client can still be null here, for example when checkInitialized or the length check
            // threw; execBapiTransactionRollback then skips the call.
            execBapiTransactionRollback(client);
            handleNoSuchUserExceptionMethod(method, e);
        } finally {
            m_sapBasis.releaseClient(client);
        }
        LOCATION.pathT(method, EXITING);
    }

    /**
     * Calls commit on each user in array order. The first failure stops the loop and is reported
     * as UMException, rethrown or nested.
     */
    public void commitUsers(IUserMaint[] users) throws UMException {
        String method = "commitUsers";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "users = " + a2s(users));
        try {
            // Not transactional: users committed before a failure stay committed
            for (int i = 0; i < users.length; i++) {
                users[i].commit();
            }
        } catch (Exception e) {
            handleUMExceptionMethod(method, e);
        }
        LOCATION.pathT(method, EXITING);
    }

    /**
     * Calls rollback on each user in array order. The first exception stops the loop, so the users
     * after it are not rolled back.
     */
    public void rollbackUsers(IUserMaint[] users) {
        String method = "rollbackUsers";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, "users = " + a2s(users));
        try {
            for (int i = 0; i < users.length; i++) {
                users[i].rollback();
            }
        } catch (Exception e) {
            handleNoExceptionMethod(method, e);
        }
        LOCATION.pathT(method, EXITING);
    }

    /**
     * Delegates to the handler chosen at initialization: BapiHVGetSearch if SUSR_BAPI_F4_AUTHORITY
     * exists, otherwise NoUserSearch. There is no checkInitialized call here; the handler comes
     * from processOptions.
     */
    public ISearchResult searchUsers(UserSearchFilter filter) {
        String method = "searchUsers";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "filter = " + filter);
        ISearchResult result = null;
        try {
            result = m_searchHandler.searchUsers(filter);
        } catch (Exception e) {
            handleNoExceptionMethod(method, e);
        }
        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, RETURN_VAL + "ISearchResult " + result);
        return result;
    }

    /**
     * Creating a user without an ID is not offered. The exception leaves as a RuntimeException
     * through handleNoExceptionMethod, so user stays null and the return is not reached.
     */
    public IUserMaint newUser() {
        String method = " newUser";
        LOCATION.pathT(method, ENTERING);
        IUserMaint user = null;
        try {
            throw new FeatureNotAvailableException("newUser() is not available in this implementation");
        } catch (Exception e) {
            handleNoExceptionMethod(method, e);
        }
        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, RETURN_VAL + "IUserMaint " + user);
        return user;
    }

    /**
     * Copy-based creation without an ID is not offered either; use newUser(String, IUser) instead.
     */
    public IUserMaint newUser(IUser copyFrom) {
        String method = "newUser";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "copyFrom = " + copyFrom);
        IUserMaint user = null;
        try {
            throw new FeatureNotAvailableException("newUser(" + IUser.class.getName() + ") is not available in this implementation");
        } catch (Exception e) {
            handleNoExceptionMethod(method, e);
        }
        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, RETURN_VAL + "IUserMaint " + user);
        return user;
    }

    /**
     * Only R3User objects constructed after this call are given the new key.
     */
    public void setKey(String key) {
        String method = "setKey";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "key = " + key);
        m_key = key;
        LOCATION.pathT(method, EXITING);
    }

    public String getKey() {
        String method = "getKey";
        LOCATION.pathT(method, ENTERING);
        final String key = m_key;
        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, RETURN_VAL + "String " + key);
        return key;
    }

    public boolean isInitialized() {
        String method = "isInitialized";
        LOCATION.pathT(method, ENTERING);
        final boolean result = m_initialized;
        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, RETURN_VAL + "boolean " + result);
        return result;
    }

    /**
     * After initialization this returns the multi-line text built in processOptions: class name,
     * backend, log category, login handler, time zone map source, time-stamp support, search
     * handler and reference user.
     */
    public String toString() {
        if (m_description != null) {
            return m_description;
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append(getClass().getName() + ": not initialized");
            return sb.toString();
        }
    }

    //-------------------------------------------------------------------------
    // Methods below not part of IUserFactory interface
    //-------------------------------------------------------------------------

    protected final SAPBasis getSAPBasis() {
        String method = "getSAPBasis";
        LOCATION.pathT(method, ENTERING);
        // Lets subclasses and helpers reach the backend connection; the method is final, so
        // subclasses cannot substitute another one.
        final SAPBasis sapBasis = m_sapBasis;
        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, "SAPBasis " + sapBasis);
        return sapBasis;
    }

    /**
     * Saves one user. A new user goes through createUserWithAccount; an existing one through
     * BAPI_USER_CHANGE plus a commit. After a successful save, the user's current values and a new
     * last-modified value are fed back through update, so the object matches what was written.
     */
    void commitUser(R3User r3user) throws UMException {
        String method = "commitUser";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "r3user = " + r3user);

        try {
            checkInitialized();
            if (r3user.isNewUser()) {
                createUserWithAccount(r3user);
            } else {
                JCO.Client client = null;
                try {
                    client = m_sapBasis.getClient();

                    execBapiUserChange(client, r3user);
                    execBapiTransactionCommit(client);

                    final String msg = "User data of " + r3user.getUniqueID() + " saved successfully";
                    LOCATION.infoT(m_category, method, msg);
                } catch (Exception e) {
                    // Rolls back the backend unit before rethrowing, so a partial change from
                    // BAPI_USER_CHANGE is not left pending on the connection returned to the pool.
                    execBapiTransactionRollback(client);
                    throw e;
                } finally {
                    m_sapBasis.releaseClient(client);
                }
                // Reached only after the change was committed and the client released; a failure
                // above skips this refresh.
                Map databag = new HashMap();

                if (!m_timeStampSupported) {
                    databag.put("m_lastmodified", R3User.DATE_NOT_SUPPORTED);
                } else {
                    databag.put("m_lastmodified", new Date());
                }
                databag.put("m_companyid", r3user.getCompanyId());
                databag.put("m_title", r3user.getTitle());
                databag.put("m_salutation", r3user.getSalutation());
                databag.put("m_firstname", r3user.getFirstName());
                databag.put("m_lastname", r3user.getLastName());
                databag.put("m_department", r3user.getDepartment());
                databag.put("m_jobtitle", r3user.getJobTitle());
                databag.put("m_telephone", r3user.getTelephone());
                databag.put("m_fax", r3user.getFax());
                databag.put("m_email", r3user.getEmail());
                databag.put("m_locale", r3user.getLocale());
                databag.put("m_timezone", r3user.getTimeZone());

                r3user.update(databag);
            }
        } catch (Exception e) {
            handleUMExceptionMethod(method, e);
        }
        LOCATION.pathT(method, EXITING);
    }

    /**
     * For an existing account, sends validity dates, an optional password change and an optional
     * lock change in one backend unit, then commits. The resulting state is fed back into both the
     * account and its user. A new account is created together with its user instead.
     */
    void commitAccount(R3UserAccount account) throws UMException {
        String method = "commitAccount";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "account = " + account);

        try {
            checkInitialized();
            if (account.getImplicitUser().isNewUser()) {
                createUserWithAccount(account.getImplicitUser());
            } else {
                JCO.Client client = null;
                // Both passwords are read before the call, because the finally block below clears
                // them from the account.
                String oldpw = account.getOldPassword();
                String productivepw = account.getProductivePassword();
                Map databag = new HashMap();
                try {
                    client = m_sapBasis.getClient();

                    execBapiUserChange(client, account);

                    // A password change needs both the old and the new value. Supplying only one
                    // aborts the commit with UMException before the lock step, and the catch block
                    // rolls back the BAPI_USER_CHANGE already sent.
                    if ((oldpw != null) && (productivepw != null)) {
                        execSusrUserChangePasswordRfc(client, account.getLogonUid(), oldpw, productivepw);
                        final String msg = "Password of account " + account.getLogonUid() + " changed successfully";
                        LOCATION.infoT(m_category, method, msg);
                        // Kept in the local databag and applied by the update calls below only
                        // after the whole unit committed.
                        databag.put("m_pwchangerequired", Boolean.FALSE);
                    } else if ((oldpw == null) && (productivepw != null)) {
                        throw new UMException("Current password not supplied for password change");
                    } else if ((oldpw != null) && (productivepw == null)) {
                        throw new UMException("New password not supplied for password change");
                    }

                    // The lock call runs only when the lock flag itself was modified, so
                    // committing an unrelated change leaves the lock state alone.
                    if (account.isModified("m_locked")) {
                        if (account.isLocked()) {
                            execBapiUserLock(client, account.getLogonUid());
                            final String msg = "Account " + account.getLogonUid() + " locked successfully";
                            LOCATION.infoT(m_category, method, msg);
                        } else {
                            execBapiUserUnlock(client, account.getLogonUid());
                            final String msg = "Account " + account.getLogonUid() + " unlocked successfully";
                            LOCATION.infoT(m_category, method, msg);
                        }
                    }

                    // One commit covers the change, password and lock calls above. A failure in
                    // any of them reaches the rollback instead.
                    execBapiTransactionCommit(client);
                } catch (Exception e) {
                    execBapiTransactionRollback(client);
                    throw e;
                } finally {
                    // Runs on success and on failure, so after a failed commit the caller must set
                    // the passwords again before retrying.
                    account.clearPasswords();
                    m_sapBasis.releaseClient(client);
                }

                if (!m_timeStampSupported) {
                    databag.put("m_lastmodified", R3User.DATE_NOT_SUPPORTED);
                } else {
                    databag.put("m_lastmodified", new Date());
                }
                databag.put("m_validfrom", account.getValidFromDate());
                databag.put("m_validto", account.getValidToDate());
                databag.put("m_locked", account.isLocked() ? Boolean.TRUE : Boolean.FALSE);
                account.update(databag);
                account.getImplicitUser().update(databag);
            }
        } catch (Exception e) {
            handleUMExceptionMethod(method, e);
        }
        LOCATION.pathT(method, EXITING);
    }

    /**
     * Returns true when SUSR_LOGIN_CHECK_RFC accepts the password without an exception, and also
     * when it reports only PASSWORD_EXPIRED. Any failure that is not mapped to false leaves as an
     * unchecked exception through handleNoExceptionMethod.
     */
    boolean checkPassword(String logonUid, String password) {
        String method = "checkPassword";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "logonUid = " + logonUid + METHOD_PARAM + "password = " + NOT_SHOWN);
        JCO.Client client = null;
        boolean retval = false;
        try {
            checkInitialized();
            try {
                client = m_sapBasis.getClient();
                execSusrLoginCheckRfc(client, logonUid, password);
                retval = true;
            } catch (JCO.AbapException ae) {
                // These four keys count as a failed check and are logged as a warning. Keys not
                // listed here are rethrown and leave through handleNoExceptionMethod.
                if ("NO_CHECK_FOR_THIS_USER".equals(ae.getKey()) ||
                		"USER_LOCKED".equals(ae.getKey()) ||
                		"USER_NOT_ACTIVE".equals(ae.getKey()) ||
                		"WRONG_PASSWORD".equals(ae.getKey())) {
                    retval = false;
                    final String msg = "Password check for account " + logonUid + " failed";
                    LOCATION.warningT(m_category, method, msg);
                } else if ("PASSWORD_EXPIRED".equals(ae.getKey())) {
                    retval = true;
                } else {
                    throw ae;
                }
            } finally {
                m_sapBasis.releaseClient(client);
            }
        } catch (Exception e) {
            handleNoExceptionMethod(method, e);
        }
        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, RETURN_VAL + "boolean " + retval);
        return retval;
    }

    //=========================================================================

    private void execBapiUserGetDetail(JCO.Client client, String uniqueID, Map databag, int getTables) throws Exception {
        String method = "execBapiUserGetDetail";
        String rfcFunc = "BAPI_USER_GET_DETAIL";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "client = " + client + METHOD_PARAM + "uniqueID = " + uniqueID + METHOD_PARAM + "databag = " + NOT_SHOWN + METHOD_PARAM + "getTables = " + getTables);
        // getFunction yields a new function object for each call, so parameters set on an earlier
        // call do not carry over.
        JCO.Function getdetail = m_sapBasis.getRepository().getFunctionTemplate(rfcFunc).getFunction();
        ((JCO.Record) getdetail.getImportParameterList()).setValue(uniqueID, "USERNAME");

        // Every table parameter is switched off first and only RETURN, plus ACTIVITYGROUPS when
        // requested, is switched back on. This way the call fills only the tables read below.
        JCO.ParameterList tables = getdetail.getTableParameterList();
        int fieldCnt = ((JCO.MetaData) tables).getFieldCount();
        for (int i = 0; i < fieldCnt; i++) {
            tables.setActive(false, i);
        }
        // getUser passes BUGD_ACTIVITYGROUPS (1): 1 & 1 is nonzero, so the role table is
        // requested. With BUGD_NONE (0) it stays inactive and EXTERNAL_ROLES is left out of the
        // databag.
        tables.setActive((getTables & BUGD_ACTIVITYGROUPS) != 0, "ACTIVITYGROUPS");
        tables.setActive(true, "RETURN");

        client.execute(getdetail);

        JCO.Structure expAddress = ((JCO.Record) getdetail.getExportParameterList()).getStructure("ADDRESS");
        JCO.Structure expCompany = ((JCO.Record) getdetail.getExportParameterList()).getStructure("COMPANY");
        JCO.Structure expLogonData = ((JCO.Record) getdetail.getExportParameterList()).getStructure("LOGONDATA");
        JCO.Table tabReturn = ((JCO.Record) tables).getTable("RETURN");
        // Return rows are checked before any export value is read, so a missing user raises
        // NoSuchUserException instead of filling the databag with empty fields.
        handleBapiRet2Table(method, rfcFunc, tabReturn);

        databag.put("m_companyid", ((JCO.Record) expCompany).getString("COMPANY"));
        databag.put("m_title", ((JCO.Record) expAddress).getString("TITLE_ACA1"));
        databag.put("m_salutation", ((JCO.Record) expAddress).getString("TITLE_P"));
        databag.put("m_firstname", ((JCO.Record) expAddress).getString("FIRSTNAME"));
        databag.put("m_lastname", ((JCO.Record) expAddress).getString("LASTNAME"));
        databag.put("m_department", ((JCO.Record) expAddress).getString("DEPARTMENT"));
        databag.put("m_jobtitle", ((JCO.Record) expAddress).getString("FUNCTION"));
        // Number and extension are joined with "-", for example "5551234" and "12" give
        // "5551234-12", and "5551234" with an empty extension gives "5551234-". When both parts
        // are blank, the result is "-", which becomes "" below.
        final String telephone = ((JCO.Record) expAddress).getString("TEL1_NUMBR") + "-" + ((JCO.Record) expAddress).getString("TEL1_EXT");
        if (telephone.trim().equals("-")) {
            databag.put("m_telephone", "");
        } else {
            databag.put("m_telephone", telephone);
        }
        final String fax = ((JCO.Record) expAddress).getString("FAX_NUMBER") + "-" + ((JCO.Record) expAddress).getString("FAX_EXTENS");
        if (fax.trim().equals("-")) {
            databag.put("m_fax", "");
        } else {
            databag.put("m_fax", fax);
        }
        databag.put("m_email", ((JCO.Record) expAddress).getString("E_MAIL"));

        // The language is lower-cased and paired with NAMCOUNTRY; for example "EN" and "US" give
        // Locale("en", "US"). fillBapiAddress upper-cases the language again when writing.
        final String localelanguage = ((JCO.Record) expAddress).getString("LANGUP_ISO").toLowerCase();
        final String localecountry = ((JCO.Record) expAddress).getString("NAMCOUNTRY");
        Locale locale = null;
        // A locale is made if either part is present; for example language "" with country "DE"
        // gives Locale("", "DE"). Only when both are empty does m_locale become null.
        if (!(("").equals(localelanguage) && ("").equals(localecountry))) {
            locale = new Locale(localelanguage, localecountry);
        }
        databag.put("m_locale", locale);
        // TZONE goes through the mapping loaded in processOptions. The matching write path is
        // getSAPTimeZone in fillBapiLogonData.
        databag.put("m_timezone", m_timeZoneHandler.getJavaTimeZone(((JCO.Record) expLogonData).getString("TZONE")));
        databag.put("m_validfrom", ((JCO.Record) expLogonData).getDate("GLTGV"));
        databag.put("m_validto", ((JCO.Record) expLogonData).getDate("GLTGB"));

        // Role names are read row by row from AGR_NAME. An empty table yields a zero-length array,
        // so EXTERNAL_ROLES is present but empty rather than missing.
        if ((getTables & BUGD_ACTIVITYGROUPS) != 0) {
            JCO.Table roleTable = ((JCO.Record) tables).getTable("ACTIVITYGROUPS");
            final int roleCount = roleTable.getNumRows();
            final String[] roleNames = new String[roleCount];
            for (int i = 0; i < roleCount; i++) {
                roleTable.setRow(i);
                roleNames[i] = ((JCO.Record) roleTable).getString("AGR_NAME");
            }
            databag.put("EXTERNAL_ROLES", roleNames);
        }
        LOCATION.pathT(method, EXITING);
    }

    /**
     * Sends only what the user marks as modified: address and time zone through the fill helpers,
     * company directly. Each value is paired with its flag in the matching X structure, which is
     * why the X structures are passed here and not on create.
     */
    private void execBapiUserChange(JCO.Client client, R3User r3user) throws Exception {
        String method = "execBapiUserChange";
        String rfcFunc = "BAPI_USER_CHANGE";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "client = " + client + METHOD_PARAM + "r3user = " + r3user);
        JCO.Function changeuser = m_sapBasis.getRepository().getFunctionTemplate(rfcFunc).getFunction();

        JCO.ParameterList imports = changeuser.getImportParameterList();
        ((JCO.Record) imports).setValue(r3user.getUniqueID(), "USERNAME");
        fillBapiLogonData(((JCO.Record) imports).getStructure("LOGONDATA"), ((JCO.Record) imports).getStructure("LOGONDATAX"), r3user);
        fillBapiAddress(((JCO.Record) imports).getStructure("ADDRESS"), ((JCO.Record) imports).getStructure("ADDRESSX"), r3user);
        // COMPANYX and COMPANY are set together; when the company is unmodified, neither is
        // touched.
        if (r3user.isModified("m_companyid")) {
            ((JCO.Record) ((JCO.Record) imports).getStructure("COMPANYX")).setValue("X", "COMPANY");
            ((JCO.Record) ((JCO.Record) imports).getStructure("COMPANY")).setValue(r3user.getCompanyId(), "COMPANY");
        }

        client.execute(changeuser);
        JCO.Table tabReturn = changeuser.getTableParameterList().getTable("RETURN");
        handleBapiRet2Table(method, rfcFunc, tabReturn);
        LOCATION.pathT(method, EXITING);
    }

    /**
     * Sends modified validity dates and, when an initial password is set, a password reset with
     * its PASSWORDX flag. The password is upper-cased first, so "secret" is sent as "SECRET".
     */
    private void execBapiUserChange(JCO.Client client, R3UserAccount account) throws Exception {
        String method = "execBapiUserChange";
        String rfcFunc = "BAPI_USER_CHANGE";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "client = " + client + METHOD_PARAM + "account = " + account);
        JCO.Function changeuser = m_sapBasis.getRepository().getFunctionTemplate(rfcFunc).getFunction();

        JCO.ParameterList imports = changeuser.getImportParameterList();
        ((JCO.Record) imports).setValue(account.getLogonUid(), "USERNAME");
        fillBapiLogonData(((JCO.Record) imports).getStructure("LOGONDATA"), ((JCO.Record) imports).getStructure("LOGONDATAX"), account);
        final String initialpw = account.getInitialPassword();
        if (initialpw != null) {
            ((JCO.Record) ((JCO.Record) imports).getStructure("PASSWORD")).setValue(StandAloneUtil.charWiseUpperCase(initialpw), "BAPIPWD");
            ((JCO.Record) ((JCO.Record) imports).getStructure("PASSWORDX")).setValue("X", "BAPIPWD");
            final String msg = "Password of account " + account.getLogonUid() + " reset";
            LOCATION.infoT(m_category, method, msg);
        }

        client.execute(changeuser);
        JCO.Table tabReturn = changeuser.getTableParameterList().getTable("RETURN");
        handleBapiRet2Table(method, rfcFunc, tabReturn);
        LOCATION.pathT(method, EXITING);
    }

    /**
     * Builds the create request. A given initial password is upper-cased into PASSWORD; without
     * one, CODVN in LOGONDATA is set to "X" instead. Null X structures make the fill helpers set
     * values without change flags, since a create has none.
     */
    private void execBapiUserCreate1(JCO.Client client, R3User r3user, String initialpw) throws Exception {
        String method = "execBapiUserCreate1";
        String rfcFunc = "BAPI_USER_CREATE1";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "client = " + client + METHOD_PARAM + "r3user = " + r3user + METHOD_PARAM + "initialpw = " + NOT_SHOWN);
        JCO.Function createuser = m_sapBasis.getRepository().getFunctionTemplate(rfcFunc).getFunction();

        JCO.ParameterList imports = createuser.getImportParameterList();

        JCO.Structure logondata = ((JCO.Record) imports).getStructure("LOGONDATA");

        ((JCO.Record) imports).setValue(r3user.getUniqueID(), "USERNAME");
        if (initialpw != null) {
            ((JCO.Record) ((JCO.Record) imports).getStructure("PASSWORD")).setValue(StandAloneUtil.charWiseUpperCase(initialpw), "BAPIPWD");
        } else {
            ((JCO.Record) logondata).setValue("X", "CODVN");
        }
        fillBapiAddress(((JCO.Record) imports).getStructure("ADDRESS"), null, r3user);
        // LOGONDATA is filled twice on the same structure: first the time zone from the user, then
        // the validity dates from its implicit account. The two calls write different fields.
        fillBapiLogonData(logondata, null, r3user);
        fillBapiLogonData(logondata, null, r3user.getImplicitUserAccount());
        // The configured reference user, if any, is given to every created user.
        if (m_referenceUser != null) {
            ((JCO.Record) ((JCO.Record) imports).getStructure("REF_USER")).setValue(m_referenceUser, "REF_USER");
        }
        if (r3user.isModified("m_companyid")) {
            ((JCO.Record) ((JCO.Record) imports).getStructure("COMPANY")).setValue(r3user.getCompanyId(), "COMPANY");
        }

        client.execute(createuser);
        JCO.Table tabReturn = createuser.getTableParameterList().getTable("RETURN");
        handleBapiRet2Table(method, rfcFunc, tabReturn);
        LOCATION.pathT(method, EXITING);
    }

    /**
     * Both passwords are upper-cased before sending. CHANGE_NOT_ALLOWED and PASSWORD_NOT_ALLOWED
     * become a UMException whose message is the key; other keys propagate unchanged.
     */
    private void execSusrUserChangePasswordRfc(JCO.Client client, String uniqueID, String oldPassword, String newPassword) throws Exception {
        String method = "execSusrUserChangePasswordRfc";
        String rfcFunc = "SUSR_USER_CHANGE_PASSWORD_RFC";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "client = " + client + METHOD_PARAM + "uniqueID = " + uniqueID + METHOD_PARAM + "oldPassword = " + NOT_SHOWN + METHOD_PARAM + "newPassword = " + NOT_SHOWN);
        try {
            JCO.Function changepassword = m_sapBasis.getRepository().getFunctionTemplate(rfcFunc).getFunction();

            JCO.ParameterList imports = changepassword.getImportParameterList();
            ((JCO.Record) imports).setValue(uniqueID, "BNAME");
            ((JCO.Record) imports).setValue(StandAloneUtil.charWiseUpperCase(oldPassword), "PASSWORD");
            ((JCO.Record) imports).setValue(StandAloneUtil.charWiseUpperCase(newPassword), "NEW_PASSWORD");

            client.execute(changepassword);
        } catch (JCO.AbapException ae) {
            if ("CHANGE_NOT_ALLOWED".equals(ae.getKey()) ||
                	"PASSWORD_NOT_ALLOWED".equals(ae.getKey())) {
                throw new UMException(ae.getKey());
            } else {
                throw ae;
            }
        }
        LOCATION.pathT(method, EXITING);
    }

    /**
     * Reads the user's last change time. Without time-stamp support it stores the marker value and
     * makes no backend call.
     */
    private void execFsusrGetTimeStamp(JCO.Client client, String uniqueID, Map databag) throws Exception {
        String method = "execFsusrGetTimeStamp";
        String rfcFunc = "FSUSR_GET_TIMESTAMP";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "client = " + client + METHOD_PARAM + "uniqueID = " + uniqueID + METHOD_PARAM + "databag = " + NOT_SHOWN);
        if (!m_timeStampSupported) {
            databag.put("m_lastmodified", R3User.DATE_NOT_SUPPORTED);
            LOCATION.infoT(method, "RFC Function module " + rfcFunc + " not available at " + m_sapBasis);
        } else {
            try {
                JCO.Function gettimestamp = m_sapBasis.getRepository().getFunctionTemplate(rfcFunc).getFunction();

                JCO.ParameterList imports = gettimestamp.getImportParameterList();
                ((JCO.Record) imports).setValue(uniqueID, "USERNAME");

                client.execute(gettimestamp);

                JCO.ParameterList exports = gettimestamp.getExportParameterList();

                // MODDATE and MODTIME arrive as two Date values. The calendar of the first keeps
                // its day and takes hour, minute and second from the second; for example a time of
                // 14:05:30 is copied onto that day in the default time zone.
                Date moddate = ((JCO.Record) exports).getDate("MODDATE");
                Date modtime = ((JCO.Record) exports).getDate("MODTIME");
                if ((moddate != null) && (modtime != null)) {
                    Calendar moddatecal = Calendar.getInstance();
                    Calendar modtimecal = Calendar.getInstance();
                    moddatecal.setTime(moddate);
                    modtimecal.setTime(modtime);
                    moddatecal.set(Calendar.HOUR_OF_DAY, modtimecal.get(Calendar.HOUR_OF_DAY));
                    moddatecal.set(Calendar.MINUTE, modtimecal.get(Calendar.MINUTE));
                    moddatecal.set(Calendar.SECOND, modtimecal.get(Calendar.SECOND));
                    Date lastmodified = moddatecal.getTime();
                    databag.put("m_lastmodified", lastmodified);
                } else {
                    // A half-filled stamp gives a null last-modified value and a warning, not an
                    // error, so the user still loads.
                    databag.put("m_lastmodified", null);
                    final String msg = "User time stamp not fully maintained: BNAME=" + uniqueID + ", MODDATE=" + moddate + ", MODTIME=" + modtime;
                    LOCATION.warningT(m_category, method, msg);
                }
            } catch (JCO.AbapException ae) {
                // USERNAME_ERROR is read as an unknown user. isTimeStampSupported relies on the
                // same key when it probes with a dummy name.
                if ("USERNAME_ERROR".equals(ae.getKey())) {
                    throw new NoSuchUserException("User " + uniqueID + " does not exist");
                } else {
                    throw ae;
                }
            }
        }
        LOCATION.pathT(method, EXITING);
    }

    /**
     * Locks the account and checks RETURN; the caller commits.
     */
    private void execBapiUserLock(JCO.Client client, String uniqueID) throws Exception {
        String method = "execBapiUserLock";
        String rfcFunc = "BAPI_USER_LOCK";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "client = " + client + METHOD_PARAM + "uniqueID = " + uniqueID);
        JCO.Function lockuser = m_sapBasis.getRepository().getFunctionTemplate(rfcFunc).getFunction();
        ((JCO.Record) lockuser.getImportParameterList()).setValue(uniqueID, "USERNAME");
        client.execute(lockuser);
        JCO.Table tabReturn = lockuser.getTableParameterList().getTable("RETURN");
        handleBapiRet2Table(method, rfcFunc, tabReturn);
        LOCATION.pathT(method, EXITING);
    }

    /**
     * Unlocks the account and checks RETURN; the caller commits.
     */
    private void execBapiUserUnlock(JCO.Client client, String uniqueID) throws Exception {
        String method = "execBapiUserUnlock";
        String rfcFunc = "BAPI_USER_UNLOCK";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "client = " + client + METHOD_PARAM + "uniqueID = " + uniqueID);
        JCO.Function unlockuser = m_sapBasis.getRepository().getFunctionTemplate(rfcFunc).getFunction();
        ((JCO.Record) unlockuser.getImportParameterList()).setValue(uniqueID, "USERNAME");
        client.execute(unlockuser);
        JCO.Table tabReturn = unlockuser.getTableParameterList().getTable("RETURN");
        handleBapiRet2Table(method, rfcFunc, tabReturn);
        LOCATION.pathT(method, EXITING);
    }

    /**
     * WAIT "X" makes the commit wait for the backend update to finish, so a read right after sees
     * the change. An error in the RETURN structure is raised through handleBapiRet2Struct.
     */
    private void execBapiTransactionCommit(JCO.Client client) throws Exception {
        String method = "execBapiTransactionCommit";
        String rfcFunc = "BAPI_TRANSACTION_COMMIT";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "client = " + client);
        JCO.Function commit = m_sapBasis.getRepository().getFunctionTemplate(rfcFunc).getFunction();
        ((JCO.Record) commit.getImportParameterList()).setValue("X", "WAIT");
        client.execute(commit);
        final JCO.Structure structReturn = ((JCO.Record) commit.getExportParameterList()).getStructure("RETURN");
        handleBapiRet2Struct(method, rfcFunc, structReturn);
        LOCATION.pathT(method, EXITING);
    }

    /**
     * Catches and logs its own failures and does nothing for a null client or connection. It can
     * therefore run inside catch blocks without replacing the exception being handled.
     */
    private void execBapiTransactionRollback(JCO.Client client) {
        String method = "execBapiTransactionRollback";
        String rfcFunc = "BAPI_TRANSACTION_ROLLBACK";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "client = " + client);

        final SAPBasis sapBasis = m_sapBasis;
        LOCATION.debugT(method, "sapBasis = " + sapBasis);

        if ((client != null) && (sapBasis != null)) {
            try {
                JCO.Function rollback = sapBasis.getRepository().getFunctionTemplate(rfcFunc).getFunction();
                client.execute(rollback);
                final JCO.Structure structReturn = ((JCO.Record) rollback.getExportParameterList()).getStructure("RETURN");
                handleBapiRet2Struct(method, rfcFunc, structReturn);
            } catch (Exception e) {
                LOCATION.errorT(method, "Caught Exception: " + t2s(e));
            }
        }
        LOCATION.pathT(method, EXITING);
    }

    /**
     * Deletes the user and checks RETURN; a missing user arrives as NoSuchUserException through
     * the message-number mapping, and the caller commits.
     */
    private void execBapiUserDelete(JCO.Client client, String uniqueID) throws Exception {
        String method = "execBapiUserDelete";
        String rfcFunc = "BAPI_USER_DELETE";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "client = " + client + METHOD_PARAM + "uniqueID = " + uniqueID);
        JCO.Function deleteuser = m_sapBasis.getRepository().getFunctionTemplate(rfcFunc).getFunction();
        ((JCO.Record) deleteuser.getImportParameterList()).setValue(uniqueID, "USERNAME");
        client.execute(deleteuser);
        JCO.Table tabReturn = deleteuser.getTableParameterList().getTable("RETURN");
        handleBapiRet2Table(method, rfcFunc, tabReturn);
        LOCATION.pathT(method, EXITING);
    }

    /**
     * Returns true only for the confirmation described at EXISTENCE_CONFIRMED_MSGNO. RETURN is not
     * passed to an error handler here, so an error return yields false instead of an exception.
     */
    private boolean execBapiUserExistenceCheck(JCO.Client client, String uniqueID) throws Exception {
        String method = "execBapiUserExistenceCheck";
        String rfcFunc = "BAPI_USER_EXISTENCE_CHECK";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "client = " + client + METHOD_PARAM + "uniqueID = " + uniqueID);
        boolean retval = false;
        JCO.Function existencecheck = m_sapBasis.getRepository().getFunctionTemplate(rfcFunc).getFunction();
        ((JCO.Record) existencecheck.getImportParameterList()).setValue(uniqueID, "USERNAME");

        client.execute(existencecheck);

        JCO.Structure structReturn = ((JCO.Record) existencecheck.getExportParameterList()).getStructure("RETURN");
        if (((JCO.Record) structReturn).getString("TYPE").equals("I") && ((JCO.Record) structReturn).getString("NUMBER").equals(EXISTENCE_CONFIRMED_MSGNO)) {
            retval = true;
        }
        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, RETURN_VAL + "boolean " + retval);
        return retval;
    }

    /**
     * Converts the certificate to Base64 text and delegates to the String overload, which owns the
     * exception mapping.
     */
    private String execSusrUserFromCertificateRfc(JCO.Client client, X509Certificate certificate) throws Exception {
        String method = "execSusrUserFromCertificateRfc";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "client = " + client + METHOD_PARAM + "certificate = " + certificate);
        String b64certificate = null;

        b64certificate = Util.certificateToBase64(certificate);
        String uniqueID = execSusrUserFromCertificateRfc(client, b64certificate);

        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, RETURN_VAL + "String " + uniqueID);

        return uniqueID;
    }

    /**
     * Maps the certificate to a user name.
     * The certificate is sent in the EXTID_DATA table, split into lines either
     * as strings or as bytes, depending on the line type of that table.
     */
    private String execSusrUserFromCertificateRfc(JCO.Client client, String b64certificate) throws Exception {
        String method = "execSusrUserFromCertificateRfc";
        String rfcFunc = "SUSR_USER_FROM_CERTIFICATE_RFC";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "client = " + client + METHOD_PARAM + "b64certificate = " + b64certificate);
        String logonuid = null;

        try {
            // import parameter
            JCO.Function userfromcert = m_sapBasis.getRepository().getFunctionTemplate(rfcFunc).getFunction();

            JCO.ParameterList imports = userfromcert.getImportParameterList();
            // Strip unwanted characters before the length is passed
            b64certificate = Util.stripUnwantedChars(b64certificate);
            ((JCO.Record) imports).setValue(b64certificate.length(), "EXTID_LENGTH");

            ((JCO.Record) imports).setValue("1" /*UME_EXTID_TYPE_CERT*/, "EXTID_TYPE");

            // table argument
            JCO.Table extiddata = ((JCO.Record) userfromcert.getTableParameterList()).getTable("EXTID_DATA");

            // The certificate is cut into rows of the LINE field length. With a length of 255 and
            // 600 characters, the rows hold 255, 255 and 90 characters, the last ending at
            // endIndex 600.
            int linelen = ((JCO.MetaData) extiddata).getLength("LINE");
            int beginIndex = 0;
            int linetype = ((JCO.MetaData) extiddata).getType("LINE");

            switch (linetype) {
            case 0: // character lines
                while (beginIndex < b64certificate.length()) {
                    extiddata.appendRow();
                    //substring is not range-save
                    int endIndex = beginIndex + linelen < b64certificate.length() ? beginIndex + linelen : b64certificate.length();
                    String utfline = b64certificate.substring(beginIndex, endIndex);
                    ((JCO.Record) extiddata).setValue(utfline, "LINE");
                    beginIndex += linelen;
                }
                break;
            case 4: // byte lines
                // Base64 text is ASCII, so each character becomes one byte and the byte count
                // equals EXTID_LENGTH.
                byte[] asciicertificate = b64certificate.getBytes();
                byte[] rawline = new byte[linelen];
                while (beginIndex < asciicertificate.length) {
                    extiddata.appendRow();
                    // numbytes is shorter than linelen only for the last row. Only that many bytes
                    // are copied into the reused rawline buffer before the whole buffer is set on
                    // the row.
                    int numbytes = asciicertificate.length - beginIndex < linelen ? asciicertificate.length - beginIndex : linelen;
                    System.arraycopy(asciicertificate, beginIndex, rawline, 0, numbytes);
                    ((JCO.Record) extiddata).setValue(rawline, "LINE");
                    beginIndex += linelen;
                }
                break;
            default:
                throw new UMException("Table EXTID_DATA has unexpected line type (" + ((JCO.MetaData) extiddata).getTypeAsString("LINE") + ")");
            }

            client.execute(userfromcert);
            // The name is trimmed and upper-cased, so the user lookup that follows receives it in
            // the same form getUser produces.
            logonuid = StandAloneUtil.charWiseUpperCase(((JCO.Record) userfromcert.getExportParameterList()).getString("BNAME").trim());
        } catch (JCO.AbapException ae) {
            // No assignment yields null; several assigned users and an inactive user end the call
            // with UMException and UserLockedException; a rejected certificate yields
            // CertificateException.
            if ("NO_USER_ASSIGNED".equals(ae.getKey())) {
                logonuid = null;
            } else if ("MULTIPLE_USERS_ASSIGNED".equals(ae.getKey())) {
                throw new UMException(ae.getKey());
            } else if ("USER_INACTIVE".equals(ae.getKey())) {
                throw new UserLockedException(ae.getKey());
            } else if ("CERTIFICATE_INVALID".equals(ae.getKey())) {
                throw new CertificateException(ae.getKey());
            } else {
                throw ae;
            }
        }
        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, RETURN_VAL + "String " + logonuid);
        return logonuid;
    }

    /**
     * Sets only the parameters that are non-null. getUser calls it with a null password and reads
     * the account state from the exception keys it gets back.
     */
    private void execSusrLoginCheckRfc(JCO.Client client, String uniqueID, String password) throws Exception {
        String method = "execSusrLoginCheckRfc";
        String rfcFunc = "SUSR_LOGIN_CHECK_RFC";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "client = " + client + METHOD_PARAM + "uniqueID = " + uniqueID + METHOD_PARAM + "password = " + NOT_SHOWN);

        JCO.Function checklogin = m_sapBasis.getRepository().getFunctionTemplate(rfcFunc).getFunction();
        if (uniqueID != null) {
            ((JCO.Record) checklogin.getImportParameterList()).setValue(uniqueID, "BNAME");
        }
        if (password != null) {
            ((JCO.Record) checklogin.getImportParameterList()).setValue(StandAloneUtil.charWiseUpperCase(password), "PASSWORD");
        }

        client.execute(checklogin);
        LOCATION.pathT(method, EXITING);
    }

    /**
     * Creates the user in two committed steps: BAPI_USER_CREATE1 with the initial password, then
     * an optional switch to the productive password and an optional lock. If anything fails after
     * the first commit, the user is deleted again. Cleanup errors are only logged, and the
     * original exception is rethrown.
     */
    private void createUserWithAccount(R3User r3user) throws Exception {
        String method = "createUserWithAccount";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "r3user = " + r3user);
        JCO.Client client = null;
        boolean usercreated = false;
        R3UserAccount account = r3user.getImplicitUserAccount();
        IUserAccount extaccount = r3user.getUserAccount();
        // An account attached separately from the implicit one is prepared, saved and committed on
        // its own before the backend user is created.
        if ((extaccount != null) && (extaccount != account)) {
            extaccount.prepare();
            extaccount.save();
            extaccount.commit();
        }
        String initialpw = account.getInitialPassword();
        String productivepw = account.getProductivePassword();
        // If only a productive password is given, for example an empty initial password and a
        // non-empty productive one, a random 8-character initial password is generated.
        // SUSR_USER_CHANGE_PASSWORD_RFC then has an old value to replace.
        if ((initialpw == null) || "".equals(initialpw)) {
            if ((productivepw != null) && !"".equals(productivepw)) {
                initialpw = Util.getRandomPassword(R3_PW_MAXLEN);
            }
        }
        // An empty last name is replaced by the user ID before the create call.
        if ("".equals(r3user.getLastName())) {
            r3user.setLastName(r3user.getUniqueID());
        }
        Map databag = new HashMap();

        try {
            client = m_sapBasis.getClient();
            execBapiUserCreate1(client, r3user, initialpw);
            execBapiTransactionCommit(client);
            // Set only after the first commit, so the delete-on-failure branch runs only for a
            // user that exists on the backend.
            usercreated = true;

            if (productivepw != null) {
                // The initial password, given or generated, serves as the old password when
                // switching to the productive one.
                execSusrUserChangePasswordRfc(client, r3user.getUniqueID(), initialpw, productivepw);
                databag.put("m_pwchangerequired", Boolean.FALSE);
            }
            if (account.isLocked()) {
                execBapiUserLock(client, r3user.getUniqueID());
            }
            execBapiTransactionCommit(client);
            // Passwords are cleared only on success; after a failure the account still holds them
            // for a retry.
            account.clearPasswords();
            final String msg = "User/account " + r3user.getUniqueID() + " created";
            LOCATION.infoT(m_category, method, msg);
        } catch (Exception e1) {
            if (usercreated) {
                try {
                    execBapiTransactionRollback(client);
                    execBapiUserDelete(client, r3user.getUniqueID());
                    execBapiTransactionCommit(client);
                } catch (Exception e2) {
                    LOCATION.errorT(method, "Caught Exception: " + t2s(e2));
                }
            }
            throw e1;
        } finally {
            m_sapBasis.releaseClient(client);
        }

        if (!m_timeStampSupported) {
            databag.put("m_lastmodified", R3User.DATE_NOT_SUPPORTED);
        } else {
            databag.put("m_lastmodified", new Date());
        }
        databag.put("m_newuser", Boolean.FALSE);
        databag.put("m_companyid", r3user.getCompanyId());
        databag.put("m_title", r3user.getTitle());
        databag.put("m_salutation", r3user.getSalutation());
        databag.put("m_firstname", r3user.getFirstName());
        databag.put("m_lastname", r3user.getLastName());
        databag.put("m_department", r3user.getDepartment());
        databag.put("m_jobtitle", r3user.getJobTitle());
        databag.put("m_telephone", r3user.getTelephone());
        databag.put("m_fax", r3user.getFax());
        databag.put("m_email", r3user.getEmail());
        databag.put("m_locale", r3user.getLocale());
        databag.put("m_timezone", r3user.getTimeZone());
        databag.put("m_validfrom", account.getValidFromDate());
        databag.put("m_validto", account.getValidToDate());
        // m_newuser false in this databag moves the user onto the change path for every later
        // commit.
        databag.put("m_locked", new Boolean(account.isLocked()));
        // The user object is rolled back and then refreshed from the databag, so its state
        // reflects the values just created.
        r3user.rollback();
        r3user.update(databag);
        account.update(databag);
        LOCATION.pathT(method, EXITING);
    }

    //=========================================================================

    private void fillBapiAddress(JCO.Structure bapiaddr3, JCO.Structure bapiaddr3x, R3User r3user) throws Exception {
        String method = "fillBapiAddress";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "bapiaddr3 = " + bapiaddr3 + METHOD_PARAM + "bapiaddr3x = " + bapiaddr3x + METHOD_PARAM + "r3user = " + r3user);
        // Copies each modified field into the address structure. When an X structure is given
        // (change), the same field is flagged there; with null (create), only values are set.
        if (r3user.isModified("m_salutation")) {
            if (bapiaddr3x != null) {
                ((JCO.Record) bapiaddr3x).setValue("X", "TITLE_P");
            }
            ((JCO.Record) bapiaddr3).setValue(r3user.getSalutation(), "TITLE_P");
        }
        if (r3user.isModified("m_title")) {
            if (bapiaddr3x != null) {
                ((JCO.Record) bapiaddr3x).setValue("X", "TITLE_ACA1");
            }
            ((JCO.Record) bapiaddr3).setValue(r3user.getTitle(), "TITLE_ACA1");
        }
        if (r3user.isModified("m_jobtitle")) {
            if (bapiaddr3x != null) {
                ((JCO.Record) bapiaddr3x).setValue("X", "FUNCTION");
            }
            ((JCO.Record) bapiaddr3).setValue(r3user.getJobTitle(), "FUNCTION");
        }
        if (r3user.isModified("m_department")) {
            if (bapiaddr3x != null) {
                ((JCO.Record) bapiaddr3x).setValue("X", "DEPARTMENT");
            }
            ((JCO.Record) bapiaddr3).setValue(r3user.getDepartment(), "DEPARTMENT");
        }
        if (r3user.isModified("m_firstname")) {
            if (bapiaddr3x != null) {
                ((JCO.Record) bapiaddr3x).setValue("X", "FIRSTNAME");
            }
            ((JCO.Record) bapiaddr3).setValue(r3user.getFirstName(), "FIRSTNAME");
        }
        if (r3user.isModified("m_lastname")) {
            if (bapiaddr3x != null) {
                ((JCO.Record) bapiaddr3x).setValue("X", "LASTNAME");
            }
            ((JCO.Record) bapiaddr3).setValue(r3user.getLastName(), "LASTNAME");
        }
        if (r3user.isModified("m_telephone")) {
            // The two parts from Util.splitPhoneNumber go to the number and extension fields;
            // execBapiUserGetDetail joins them again with "-".
            final String[] numberextension = Util.splitPhoneNumber(r3user.getTelephone());
            if (bapiaddr3x != null) {
                ((JCO.Record) bapiaddr3x).setValue("X", "TEL1_NUMBR");
                ((JCO.Record) bapiaddr3x).setValue("X", "TEL1_EXT");
            }
            ((JCO.Record) bapiaddr3).setValue(numberextension[0], "TEL1_NUMBR");
            ((JCO.Record) bapiaddr3).setValue(numberextension[1], "TEL1_EXT");
        }
        if (r3user.isModified("m_fax")) {
            final String[] numberextension = Util.splitPhoneNumber(r3user.getFax());
            if (bapiaddr3x != null) {
                ((JCO.Record) bapiaddr3x).setValue("X", "FAX_NUMBER");
                ((JCO.Record) bapiaddr3x).setValue("X", "FAX_EXTENS");
            }
            ((JCO.Record) bapiaddr3).setValue(numberextension[0], "FAX_NUMBER");
            ((JCO.Record) bapiaddr3).setValue(numberextension[1], "FAX_EXTENS");
        }
        if (r3user.isModified("m_email")) {
            if (bapiaddr3x != null) {
                ((JCO.Record) bapiaddr3x).setValue("X", "E_MAIL");
            }
            ((JCO.Record) bapiaddr3).setValue(r3user.getEmail(), "E_MAIL");
        }
        if (r3user.isModified("m_locale")) {
            if (bapiaddr3x != null) {
                ((JCO.Record) bapiaddr3x).setValue("X", "NAMCOUNTRY");
                ((JCO.Record) bapiaddr3x).setValue("X", "LANGUP_ISO");
                ((JCO.Record) bapiaddr3x).setValue("X", "LANGU_P");
            }
            // The language is upper-cased and the country passed as is; for example Locale("de",
            // "CH") sends LANGUP_ISO "DE" and NAMCOUNTRY "CH".
            Locale locale = r3user.getLocale();
            String isoCountry = null;
            String isoLanguage = null;
            if (locale != null) {
                isoCountry = locale.getCountry();
                isoLanguage = StandAloneUtil.charWiseUpperCase(locale.getLanguage());
            } else {
                // Empty strings clear the country and language values
                isoCountry = "";
                isoLanguage = "";
            }
            ((JCO.Record) bapiaddr3).setValue(isoCountry, "NAMCOUNTRY");
            ((JCO.Record) bapiaddr3).setValue(isoLanguage, "LANGUP_ISO");
        }
        LOCATION.pathT(method, EXITING);
    }

    private void fillBapiLogonData(JCO.Structure bapilogond, JCO.Structure bapilogonx, R3User r3user) throws Exception {
        String method = "fillBapiLogonData";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "bapilogond = " + bapilogond + METHOD_PARAM + "bapilogonx = " + bapilogonx + METHOD_PARAM + "r3user = " + r3user);
        // Only the time zone is taken from the user; it is converted to the backend value through
        // the mapping loaded in processOptions.
        if (r3user.isModified("m_timezone")) {
            ((JCO.Record) bapilogond).setValue(m_timeZoneHandler.getSAPTimeZone(r3user.getTimeZone()), "TZONE");
            if (bapilogonx != null) {
                ((JCO.Record) bapilogonx).setValue("X", "TZONE");
            }
        }
        LOCATION.pathT(method, EXITING);
    }

    private void fillBapiLogonData(JCO.Structure bapilogond, JCO.Structure bapilogonx, R3UserAccount account) throws Exception {
        String method = "fillBapiLogonData";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "bapilogond = " + bapilogond + METHOD_PARAM + "bapilogonx = " + bapilogonx + METHOD_PARAM + "account = " + account);
        // A validity date modified to null flags the field without writing a value, so the
        // structure keeps its initial value for GLTGV or GLTGB.
        if (account.isModified("m_validfrom")) {
            if (account.getValidFromDate() != null) {
                ((JCO.Record) bapilogond).setValue(account.getValidFromDate(), "GLTGV");
                final String msg = "Valid From date of account " + account.getLogonUid() + " changed";
                LOCATION.infoT(m_category, method, msg);
            }
            if (bapilogonx != null) {
                ((JCO.Record) bapilogonx).setValue("X", "GLTGV");
            }
        }
        if (account.isModified("m_validto")) {
            if (account.getValidToDate() != null) {
                ((JCO.Record) bapilogond).setValue(account.getValidToDate(), "GLTGB");
                final String msg = "Valid To date of account " + account.getLogonUid() + " changed";
                LOCATION.infoT(m_category, method, msg);
            }
            if (bapilogonx != null) {
                ((JCO.Record) bapilogonx).setValue("X", "GLTGB");
            }
        }
        LOCATION.pathT(method, EXITING);
    }

    /**
     * Reads three optional settings: logcategory, timezonemap (a file path, else the bundled
     * resource) and referenceuser, which must exist on the backend. It also probes the backend for
     * the login, search and time-stamp strategies and appends one description line per setting.
     */
    private void processOptions(SAPBasis sapBasis, Properties pOptions, StringBuffer description) throws Exception {
        String method = "processOptions";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "sapBasis = " + sapBasis + METHOD_PARAM + "pOptions = " + pOptions + METHOD_PARAM + "description = " + description);

        // A null pOptions from the constructor is treated like empty options at each of the three
        // lookups.
        String confVal = pOptions != null ? pOptions.getProperty("logcategory") : null;
        if ((confVal != null) && !"".equals(confVal)) {
            m_category = Category.getCategory(confVal);
        }
        description.append("\n   Log Category: ");
        description.append(((LogController) m_category).getName());

        m_loginHandler = getLoginHandler(sapBasis);
        description.append("\n   Login Handler: " + m_loginHandler);

        confVal = pOptions != null ? pOptions.getProperty("timezonemap") : null;
        InputStream is = null;
        Properties pTimeZones = new Properties();
        if ((confVal != null) && !"".equals(confVal)) {
            is = new BufferedInputStream(new FileInputStream(confVal));
            description.append("\n   Time Zone Map: " + confVal);
        } else {
            is = getClass().getResourceAsStream("/properties/timezone.properties");
            description.append("\n   Time Zone Map: built-in");
        }
        pTimeZones.load(is);
        is.close();
        // The loaded properties are the only source of time zone translations for both reading and
        // writing users.
        m_timeZoneHandler = new MappingTimeZoneStrategy(pTimeZones);

        m_timeStampSupported = isTimeStampSupported(sapBasis);
        description.append("\n   Time Stamp Support: " + m_timeStampSupported);

        m_searchHandler = getSearchHandler(sapBasis);
        description.append("\n   Search Handler: " + m_searchHandler);

        confVal = pOptions != null ? pOptions.getProperty("referenceuser") : null;
        if ((confVal != null) && !"".equals(confVal)) {
            confVal = StandAloneUtil.charWiseUpperCase(confVal);
            // The reference user is checked once at startup. If it does not exist, initialization
            // fails and the factory stays uninitialized.
            checkReferenceUser(sapBasis, confVal);
            m_referenceUser = confVal;
        } else {
            m_referenceUser = null;
        }
        description.append("\n   Reference User: " + m_referenceUser + "\n");
        LOCATION.pathT(method, EXITING);
    }

    /**
     * Loads detail, time stamp and password state in three calls on the caller's client and builds
     * an R3User and its implicit account from one shared databag. The ID is trimmed and
     * upper-cased first, so " jdoe" is read as "JDOE".
     */
    private R3User getUser(JCO.Client client, String uniqueID, String ticket) throws Exception {
        String method = "getUser";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "client = " + client + METHOD_PARAM + "uniqueID = " + uniqueID + METHOD_PARAM + "ticket = " + NOT_SHOWN);
        uniqueID = StandAloneUtil.charWiseUpperCase(uniqueID.trim());
        Map databag = new HashMap();
        databag.put("m_uniqueid", uniqueID);
        if (ticket != null) {
            databag.put("SAPLogonTicket", ticket);
        }
        execBapiUserGetDetail(client, uniqueID, databag, BUGD_ACTIVITYGROUPS);
        execFsusrGetTimeStamp(client, uniqueID, databag);
        // Only exception keys report state here. A call that returns normally leaves
        // m_pwchangerequired and m_locked out of the databag.
        try {
            execSusrLoginCheckRfc(client, uniqueID, null);
        } catch (JCO.AbapException ae) {
            if ("PASSWORD_EXPIRED".equals(ae.getKey())) {
                databag.put("m_pwchangerequired", Boolean.TRUE);
            } else if ("USER_LOCKED".equals(ae.getKey())) {
                databag.put("m_locked", Boolean.TRUE);
            } else if ("NO_CHECK_FOR_THIS_USER".equals(ae.getKey())) {
                // NO_CHECK_FOR_THIS_USER leaves the password state unknown but still returns the
                // user.
                LOCATION.debugT(method, "Password status of account " + uniqueID + " cannot be retrieved from ABAP: " + t2s(ae));
            } else {
                throw ae;
            }
        }
        R3User r3user = new R3User(this, m_key);
        r3user.update(databag);
        // Both objects take in the same databag, so user and account agree on shared keys such as
        // m_lastmodified and m_locked.
        r3user.getImplicitUserAccount().update(databag);
        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, RETURN_VAL + "R3User " + r3user);
        return r3user;
    }

    private void checkInitialized() throws Exception {
        String method = "checkInitialized";
        LOCATION.pathT(method, ENTERING);
        if (!m_initialized) {
            throw new UMException("This factory instance is not intialized. Call initialize(java.util.Properties) first.");
        }
        LOCATION.pathT(method, EXITING);
    }

    /**
     * Support is decided by whether the function interface can be found. A JCO.Exception during
     * the lookup counts as unsupported; other exception types propagate and abort initialization.
     */
    private ISearch getSearchHandler(SAPBasis sapBasis) throws Exception {
        String method = "getSearchHandler";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "sapBasis = " + sapBasis);
        boolean searchSupported = false;
        ISearch search = null;
        try {
            searchSupported = sapBasis.getRepository().getFunctionInterface("SUSR_BAPI_F4_AUTHORITY") != null;
        } catch (JCO.Exception e) {
            LOCATION.debugT(method, "Getting the function interface of SUSR_BAPI_F4_AUTHORITY " + "resulted in an exception: " + t2s(e));
        }
        if (searchSupported) {
            search = new BapiHVGetSearch(this, sapBasis);
            final String msg = "Searching for user and account data: ENABLED";
            LOCATION.infoT(m_category, method, msg);
        } else {
            search = new NoUserSearch();
            final String msg = "Searching for user and account data: DISABLED";
            LOCATION.warningT(m_category, method, msg);
        }
        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, RETURN_VAL + "ISearch " + search);
        return search;
    }

    /**
     * Prefers ServiceUserLoginCheck when SUSR_CHECK_LOGON_DATA exists. Any exception in the try
     * block, including the one raised for a null interface, selects RfcOpenLoginCheck.
     */
    private LoginCheck getLoginHandler(SAPBasis sapBasis) throws Exception {
        String method = "getLoginHandler";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "sapBasis = " + sapBasis);
        LoginCheck loginHandler = null;

        try {
            IMetaData functionInterface = sapBasis.getRepository().getFunctionInterface("SUSR_CHECK_LOGON_DATA");
            if (functionInterface == null) {
                // A null interface is turned into an exception so that a missing module and a
                // failed lookup both reach the same fallback branch.
                throw new Exception();
            }
            loginHandler = new ServiceUserLoginCheck(sapBasis);
            final String msg = "Login check: via function module";
            LOCATION.infoT(m_category, method, msg);
        } catch (Exception e) {
            LOCATION.debugT(method, "Getting the function interface of SUSR_CHECK_LOGON_DATA " + "resulted in an exception: " + t2s(e));
            final String msg = "Login check: via RfcOpenEx";
            loginHandler = new RfcOpenLoginCheck(sapBasis);
            LOCATION.infoT(m_category, method, msg);
        }
        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, "LoginCheck " + loginHandler);
        return loginHandler;
    }

    /**
     * Probes by calling FSUSR_GET_TIMESTAMP with the name "DUMMY". A normal return or a
     * USERNAME_ERROR key both count as supported; a missing template or any other JCO.Exception
     * counts as unsupported.
     */
    private boolean isTimeStampSupported(SAPBasis sapBasis) throws Exception {
        String method = "isTimeStampSupported";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "sapBasis = " + sapBasis);
        JCO.Client client = null;
        boolean timeStampSupported = false;
        try {
            IFunctionTemplate template = sapBasis.getRepository().getFunctionTemplate("FSUSR_GET_TIMESTAMP");
            if (template != null) {
                JCO.Function function = template.getFunction();
                ((JCO.Record) function.getImportParameterList()).setValue("DUMMY", "USERNAME");
                // The client comes from the pool manager by pool ID rather than getClient, and is
                // released through sapBasis in finally.
                client = sapBasis.getPoolManager().getClient(sapBasis.getPoolID());
                client.execute(function);

                timeStampSupported = true;
            }
        } catch (JCO.Exception e) {
            LOCATION.debugT(method, "Test execution of function module FSUSR_GET_TIMESTAMP " + "resulted in an exception: " + t2s(e));
            if ("USERNAME_ERROR".equals(e.getKey())) {
                timeStampSupported = true;
            }
        } finally {
            sapBasis.releaseClient(client);
        }
        String msg = null;
        if (timeStampSupported) {
            msg = "User time stamps: ENABLED";
        } else {
            msg = "User time stamps: DISABLED";
        }
        LOCATION.infoT(m_category, method, msg);
        LOCATION.pathT(method, EXITING);
        LOCATION.debugT(method, RETURN_VAL + "boolean " + timeStampSupported);
        return timeStampSupported;
    }

    /**
     * Fails initialization with UMException when the configured reference user is not confirmed to
     * exist; the client is released either way.
     */
    private void checkReferenceUser(SAPBasis sapBasis, String uniqueID) throws Exception {
        String method = "checkReferenceUser";
        LOCATION.pathT(method, ENTERING);
        LOCATION.debugT(method, METHOD_PARAM + "sapBasis = " + sapBasis + METHOD_PARAM + "uniqueID = " + uniqueID);
        JCO.Client client = null;
        try {
            client = sapBasis.getClient();
            if (!execBapiUserExistenceCheck(client, uniqueID)) {
                throw new UMException("Reference user " + uniqueID + " does not exist");
            }
        } finally {
            sapBasis.releaseClient(client);
        }
        LOCATION.pathT(method, EXITING);
    }

    /**
     * Scans rows in order and throws on the first E or A row, logging the whole table at error
     * level first. Warnings are logged once after the loop, and only if no error was thrown; for
     * example, rows W then E throw on E and skip the warning log.
     */
    private void handleBapiRet2Table(String callingMethod, String rfcFunc, JCO.Table tabBapiRet2) throws Exception {
        String msgType;
        String msgNum;
        String msg;
        boolean warningOccured = false;
        for (int i = 0; i < tabBapiRet2.getNumRows(); i++) {
            tabBapiRet2.setRow(i);
            msgType = tabBapiRet2.getString("TYPE");
            if (("E").equals(msgType) || ("A").equals(msgType)) {
                LOCATION.errorT(callingMethod, "Errors during execution of " + rfcFunc + " in system " + m_sapBasis + EOL + table2s(tabBapiRet2));
                msgNum = tabBapiRet2.getString("NUMBER");
                msg = tabBapiRet2.getString("MESSAGE");
                if (NO_SUCH_USER_MSGNO.equals(msgNum)) {
                    throw new NoSuchUserException(msg);
                } else if (USER_EXISTS_MSGNO.equals(msgNum)) {
                    throw new UserAlreadyExistsException(msg);
                } else {
                    throw new UMException(msg);
                }
            } else if ("W".equals(msgType)) {
                warningOccured = true;
            }
        }
        if (warningOccured) {
            LOCATION.warningT(callingMethod, "Warnings during execution of " + rfcFunc + " in system " + m_sapBasis + EOL + table2s(tabBapiRet2));
        }
    }

    /**
     * Same rules as handleBapiRet2Table for a single return structure: E or A throws by message
     * number, W only logs.
     */
    private void handleBapiRet2Struct(String callingMethod, String rfcFunc, JCO.Structure structBapiRet2) throws Exception {
        String msgType;
        String msgNum;
        String msg;
        msgType = structBapiRet2.getString("TYPE");
        if (("E").equals(msgType) || ("A").equals(msgType)) {
            LOCATION.errorT(callingMethod, "Errors during execution of " + rfcFunc + " in system " + m_sapBasis + EOL + record2s(structBapiRet2));
            msgNum = structBapiRet2.getString("NUMBER");
            msg = structBapiRet2.getString("MESSAGE");
            if (NO_SUCH_USER_MSGNO.equals(msgNum)) {
                throw new NoSuchUserException(msg);
            } else if (USER_EXISTS_MSGNO.equals(msgNum)) {
                throw new UserAlreadyExistsException(msg);
            } else {
                throw new UMException(msg);
            }
        } else if ("W".equals(msgType)) {
            LOCATION.warningT(callingMethod, "Warnings during execution of " + rfcFunc + " in system " + m_sapBasis + EOL + record2s(structBapiRet2));
        }
    }

    /**
     * Like handleBapiRet2Struct, but every error becomes a plain UMException carrying MESSAGE; the
     * message number is not inspected.
     */
    private void handleBapiReturnStruct(String callingMethod, String rfcFunc, JCO.Structure structBapiReturn) throws Exception {
        String msgType;
        msgType = structBapiReturn.getString("TYPE");
        if (("E").equals(msgType) || ("A").equals(msgType)) {
            LOCATION.errorT(callingMethod, "Errors during execution of " + rfcFunc + " in system " + m_sapBasis + EOL + record2s(structBapiReturn));
            throw new UMException(structBapiReturn.getString("MESSAGE"));
        } else if ("W".equals(msgType)) {
            LOCATION.warningT(callingMethod, "Warnings during execution of " + rfcFunc + " in system " + m_sapBasis + EOL + record2s(structBapiReturn));
        }
    }

    /**
     * Keeps a UMException as is and nests anything else in UMNestedException, so callers declaring
     * UMException see only that type.
     */
    private void handleUMExceptionMethod(String callingMethod, Exception e) throws UMException {
        LOCATION.errorT(callingMethod, "Caught Exception: " + t2s(e));
        if (e instanceof UMException) {
            LOCATION.errorT(callingMethod, "Rethrowing original UMException");
            throw (UMException) e;
        } else {
            final UMException ume = new UMNestedException(e);
            LOCATION.errorT(callingMethod, "Throwing new nested UMException: " + t2s(ume));
            throw ume;
        }
    }

    /**
     * Lets CertificateException and UMException through unchanged and nests anything else in
     * UMNestedException.
     */
    private void handleCertificateExceptionUMExceptionMethod(String callingMethod, Exception e) throws CertificateException, UMException {
        LOCATION.errorT(callingMethod, "Caught Exception: " + t2s(e));
        if (e instanceof CertificateException) {
            LOCATION.errorT(callingMethod, "Rethrowing original CertificateException");
            throw (CertificateException) e;
        } else if (e instanceof UMException) {
            LOCATION.errorT(callingMethod, "Rethrowing original UMException");
            throw (UMException) e;
        } else {
            final UMException ume = new UMNestedException(e);
            LOCATION.errorT(callingMethod, "Throwing new nested UMException: " + t2s(ume));
            throw ume;
        }
    }

    /**
     * Lets NoSuchUserException through and converts everything else to UMRuntimeException, so
     * methods declaring only NoSuchUserException throw no other checked exception.
     */
    private void handleNoSuchUserExceptionMethod(String callingMethod, Exception e) throws NoSuchUserException, RuntimeException {
        LOCATION.errorT(callingMethod, "Caught Exception: " + t2s(e));
        if (e instanceof NoSuchUserException) {
            LOCATION.errorT(callingMethod, "Rethrowing original NoSuchUserException");
            throw (NoSuchUserException) e;
        } else {
            final RuntimeException re = new UMRuntimeException(e);
            LOCATION.errorT(callingMethod, "Throwing new UMRuntimeException: " + t2s(re));
            throw re;
        }
    }

    /**
     * RuntimeExceptions pass unchanged; checked ones are wrapped in UMRuntimeException, so methods
     * without a throws clause can report any failure.
     */
    private void handleNoExceptionMethod(String callingMethod, Exception e) throws RuntimeException {
        LOCATION.errorT(callingMethod, "Caught Exception: " + t2s(e));
        if (e instanceof RuntimeException) {
            LOCATION.errorT(callingMethod, "Rethrowing original RuntimeException");
            throw (RuntimeException) e;
        } else {
            final RuntimeException re = new UMRuntimeException(e);
            LOCATION.errorT(callingMethod, "Throwing new UMRuntimeException: " + t2s(re));
            throw re;
        }
    }

    //=========================================================================
    // Auxiliary methods for string representation
    //=========================================================================

    private static String table2s(JCO.Table table) {
        StringBuffer sb = new StringBuffer();
        // The current row is saved and restored so that logging from inside the row loop of
        // handleBapiRet2Table leaves the cursor where the caller had it.
        int rowIn = table.getRow();
        sb.append("Table: ");
        sb.append(((JCO.MetaData) table).getName());
        sb.append(EOL);
        for (int i = 0; i < table.getNumRows(); i++) {
            table.setRow(i);
            sb.append(i).append(':');
            sb.append(record2s(table));
            sb.append(EOL);
        }
        table.setRow(rowIn);
        return sb.toString();
    }

    private static String record2s(JCO.Record record) {
        StringBuffer sb = new StringBuffer();
        JCO.FieldIterator iter = record.fields();
        // Fields A=1 and B=x print as "[A=1, B=x]". The trailing ", " is removed only when at
        // least one field exists, so an empty record prints "[]".
        boolean enumNotEmpty = iter.hasMoreElements();
        sb.append('[');
        while (iter.hasMoreElements()) {
            JCO.Field field = iter.nextField();
            sb.append(field.getName());
            sb.append('=');
            sb.append(field.getValue());
            sb.append(", ");
        }
        if (enumNotEmpty) {
            sb.delete(sb.length() - 2, sb.length());
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Returns the full stack trace as text so it can be written to the trace in one call.
     */
    private static String t2s(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private static String a2s(Object[] objects) {
        if (null == objects) {
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        // The array itself is appended with its default toString before one indented line per
        // element, for example "  [0] JDOE".
        sb.append(objects).append(EOL);
        sb.append('{').append(EOL);
        for (int i = 0; i < objects.length; i++) {
            sb.append("  [").append(i).append("] ").append(objects[i]).append(EOL);
        }
        sb.append('}').append(EOL);
        return sb.toString();
    }
}
