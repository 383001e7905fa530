/*
 * Checks credentials without logging on as the user: a service connection calls the remote
 * function SUSR_CHECK_LOGON_DATA with an authentication method code and the credentials, then
 * turns its export parameters into a LoginResult. The four public checks differ only in which
 * import parameters they fill before delegating to execSusrCheckLogonData. The connection comes
 * either from a JCo pool (pool manager and pool ID set) or from a fixed client given to the
 * constructor; pooled clients are returned after each call, the fixed client is kept. ABAP
 * exception keys are mapped to UserLockedException, CertificateException or
 * AuthenticationFailedException, other JCo errors to UMRuntimeException, each logged through
 * LogUtil.
 */
package com.sap.security.um.r3;

import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.security.usermanagement.AuthenticationFailedException;
import com.sap.security.usermanagement.UMRuntimeException;
import com.sap.security.usermanagement.UserLockedException;
import com.sap.security.util.LogUtil;
import com.sap.security.util.SAPBasis;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;

import java.security.cert.CertificateException;

//-----------------------------------------------------------------------------------------------------------
/**
 * <p>Implementation of the LoginChecks using a service user.</p>
 */

class ServiceUserLoginCheck
  implements LoginCheck
{
  //-----------------------------------------------------------------------------------------------------------
  private static final String EXEC_SUSR_CHECK_LOGON_DATA_SIGNATURE = "execSusrCheckLogonData(char,String,String,String,String,String,String)";

  /**
   * Values sent as AUTH_METHOD; the code chosen decides how AUTH_DATA is prepared and whether a
   * ticket is read back.
   */
  private static final char   AM_UIDPW  = 'P';
  private static final char   AM_CERT   = 'X';
  private static final char   AM_EXTID  = 'E';
  private static final char   AM_TICKET = 'T';

  /**
   * Possible PWDSTATE export values; only CHANGE_REQ_INIT and CHANGE_REQ_EXP mark the result as
   * needing a password change.
   */
  private static final int    CHANGE_NEVER     = -2;
  private static final int    CHANGE_NOT_TODAY = -1;
  private static final int    CHANGE_NOT_REQ   = 0;
  private static final int    CHANGE_REQ_INIT  = 1;
  private static final int    CHANGE_REQ_EXP   = 2;

  /**
   * The class is looked up once and cached in serviceUserLoginCheckClass; that field has no
   * initializer, so the value stored here is not overwritten when the later declaration is reached
   * during static initialization.
   */
  private static final Location LOCATION = Location.getLocation( (null == ServiceUserLoginCheck.serviceUserLoginCheckClass ?
                                                                  ServiceUserLoginCheck.serviceUserLoginCheckClass = classForName("com.sap.security.um.r3.ServiceUserLoginCheck"):
                                                                  ServiceUserLoginCheck.serviceUserLoginCheckClass) );

  private JCO.Client        m_client;
  private IRepository       m_repository;
  private JCO.PoolManager   m_poolManager;
  private String            m_poolID;
  private boolean           m_getTicket;
  private LogUtil           m_logUtil             = new LogUtil(LOCATION,null);


  //-----------------------------------------------------------------------------------------------------------
  /**
  * Creates a new ServiceUserLoginCheck
  *
  * @param configuration
  * @param getTicket  indicates the creation of logon tickets
  */
  ServiceUserLoginCheck(Configuration configuration, boolean getTicket) {
    // Pool mode: m_client stays null, so every call takes a client from the pool named by
    // m_poolID.
    m_poolManager = configuration.poolManager;
    m_poolID      = configuration.poolID;
    m_repository  = configuration.repository;
    m_getTicket   = getTicket;
  }
  //-----------------------------------------------------------------------------------------------------------
  /**
  * Creates a new ServiceUserLoginCheck based on existing JCO CLient and Repository.
  * The JCO Client is preloaded with the service user.
  *
  * @param client
  * @param repository
  * @param getTicket  indicates the creation of logon tickets
  */
  ServiceUserLoginCheck(JCO.Client client, IRepository repository, boolean getTicket) {
    // Fixed-client mode: m_poolManager stays null, so every call runs on this client and never
    // releases it.
    m_client      = client;
    m_repository  = repository;
    m_getTicket   = getTicket;
  }
  //-----------------------------------------------------------------------------------------------------------
  /**
  * Creates a new ServiceUserLoginCheck based on a new SAPBasis.
  *
  * @param sapBasis
  */
  public ServiceUserLoginCheck(SAPBasis sapBasis) {
    this.m_poolManager  = sapBasis.getPoolManager();
    this.m_poolID       = sapBasis.getPoolID();
    this.m_repository   = sapBasis.getRepository();
    this.m_getTicket    = sapBasis.createsTickets();
  }
  //-----------------------------------------------------------------------------------------------------------
  public LoginResult checkAliasPassword(String alias, String password, String language)
      throws AuthenticationFailedException, UserLockedException {

    // The alias goes into ALIASNAME with no USERID, and the backend reports the matching user
    // through the USER_ID export. If a CertificateException were thrown, the method would return
    // null.
    LoginResult lr = null;
    try {
      lr = execSusrCheckLogonData(AM_UIDPW, null, alias, password, null, null, language);
    }
    catch ( CertificateException e ) {
      // May not happen with AuthMethod == AM_UIDPW
    }
    return lr;
  }
  //-----------------------------------------------------------------------------------------------------------
  public LoginResult checkUserPassword( String user, String password, String language )
      throws AuthenticationFailedException, UserLockedException {

    LoginResult lr = null;
    try {
      lr = execSusrCheckLogonData(AM_UIDPW, user, null, password, null, null, language);
    }
    catch ( CertificateException e ) {
      // May not happen with AuthMethod == AM_UIDPW
    }
    return lr;
  }
  //-----------------------------------------------------------------------------------------------------------
  public LoginResult checkUserCertificate ( String user, String b64certificate, String language )
    throws AuthenticationFailedException, UserLockedException, CertificateException {
    // Unlike the other checks, a certificate encoding error reaches the caller as
    // CertificateException.
    return execSusrCheckLogonData(AM_CERT, user, null, null, b64certificate, null, language);
  }
//-----------------------------------------------------------------------------------------------------------
  public LoginResult checkTicket(String b64ticket)
    throws AuthenticationFailedException, UserLockedException {
    LoginResult lr = null;
    try {
      // The ticket is the AUTH_DATA; no language is sent, and no new ticket is read back for this
      // method.
      lr = execSusrCheckLogonData(AM_TICKET, null, null, null, b64ticket, null, null);
    }
    catch ( CertificateException e ) {
      // May not happen with AuthMethod == AM_TICKET
    }
    return lr;
  }
//-----------------------------------------------------------------------------------------------------------
  private LoginResult execSusrCheckLogonData(  char   authmethod,
                                               String userid,
                                               String aliasname,
                                               String password,
                                               String authdata,
                                               String extidtype,
                                               String language)
    throws AuthenticationFailedException, UserLockedException, CertificateException {

    // the password itself is never written to the trace
    if (LOCATION.bePath())
      LOCATION.entering(EXEC_SUSR_CHECK_LOGON_DATA_SIGNATURE,
                        new Object[] { String.valueOf(authmethod), aliasname,
                                       null == password ? null : "********",
                                       authdata, extidtype, language });

    JCO.Client client = null;
    JCO.Function checklogondata = null;
    // The function template is taken from m_repository on every call, so a repository must be set
    // by whichever constructor was used.
    checklogondata = m_repository.getFunctionTemplate("SUSR_CHECK_LOGON_DATA").getFunction();
    JCO.ParameterList imports = checklogondata.getImportParameterList();

    // User ID, password, alias and language are upper-cased character by character before sending,
    // so a password of "Secret1" is sent as "SECRET1"; each value is null-checked first because
    // charWiseUpperCase throws on null.
    imports.setValue(authmethod,"AUTH_METHOD");
    if (null != userid)
      imports.setValue(StandAloneUtil.charWiseUpperCase(userid.trim()),"USERID");

    if (null != password)
      imports.setValue(StandAloneUtil.charWiseUpperCase(password), "PASSWORD");

    if (null != aliasname)
      imports.setValue(StandAloneUtil.charWiseUpperCase(aliasname.trim()), "ALIASNAME");

    if (null != authdata) {
      // Only ticket and certificate data are reshaped; for any other method AUTH_DATA is sent as
      // given.
      if ( AM_TICKET == authmethod ) {
        // Remove line breaks and white space from the ticket,
        // then undo the character replacements.
        authdata = Util.undoReplaceChar(Util.stripLineBreaksAndWhiteSpace(authdata));
      }
      else if ( AM_CERT == authmethod ) {
        // Remove header, footer, line breaks and white space from the certificate.
        authdata = Util.stripLineBreaksAndWhiteSpace(Util.stripCertificateHeaderAndFooter(authdata));
      }
      imports.setValue(authdata, "AUTH_DATA");
    }

    if (null != extidtype)
      imports.setValue(extidtype,"EXTID_TYPE");

    if (null != language)
      imports.setValue(StandAloneUtil.charWiseUpperCase(language.trim()), "LANGUAGE");

    try {
      // The pool manager decides the mode: with one, a client is taken from the pool; without one,
      // the fixed client is used.
      if (null != this.m_poolManager) {
        client = this.m_poolManager.getClient(this.m_poolID);
      }
      else {
        client = this.m_client;
      }
      client.execute(checklogondata);
    }
    catch (JCO.AbapException ae) {
      // USER_LOCKED and USER_OUTSIDE_VALIDITY both become UserLockedException. This catch must
      // precede the JCO.Exception catch because AbapException is a JCO.Exception subclass.
      // logException returns the exception it is given, which is then cast and thrown.
      if ( "USER_LOCKED".equals(ae.getKey()) ||
           "USER_OUTSIDE_VALIDITY".equals(ae.getKey()) )
        throw (UserLockedException)m_logUtil.logException( new UserLockedException(ae.getKey()),
                                                           EXEC_SUSR_CHECK_LOGON_DATA_SIGNATURE );
      else if ( "X509_ENCODING_ERROR".equals(ae.getKey()) )
        throw (CertificateException)m_logUtil.logException( new CertificateException(ae.getKey()),
                                                            EXEC_SUSR_CHECK_LOGON_DATA_SIGNATURE );
      else
        throw (AuthenticationFailedException)m_logUtil.logException( new AuthenticationFailedException(ae.getKey()),
                                                                     EXEC_SUSR_CHECK_LOGON_DATA_SIGNATURE );
    }
    catch (JCO.Exception je) {
      // Any other JCo failure, such as a communication error, becomes a logged UMRuntimeException.
      throw (UMRuntimeException)m_logUtil.logException( new UMRuntimeException(je),
                                                        EXEC_SUSR_CHECK_LOGON_DATA_SIGNATURE );
    }
    finally
    {
      // Return the client to the pool
      if (null != client && null != this.m_poolManager)
        this.m_poolManager.releaseClient(client);
    }
    // Exports are read from the function object after the client has gone back to the pool; the
    // results are held in the function's own parameter lists.
    JCO.ParameterList exports = checklogondata.getExportParameterList();

    // Example: PWDSTATE 1 or 2 gives TRUE; -2, -1 or 0 gives FALSE.
    int pwdstate      = ((JCO.Record)exports).getInt("PWDSTATE");
    Boolean pwchangerequired = pwdstate == CHANGE_REQ_INIT || pwdstate == CHANGE_REQ_EXP ?
                               Boolean.TRUE : Boolean.FALSE;

    String ticket=null;
    // A ticket is demanded only when tickets are enabled and the logon was not itself a ticket
    // check; a null or empty TICKET then fails the whole check.
    if ( m_getTicket && AM_TICKET != authmethod ) {
      ticket = ((JCO.Record)exports).getString("TICKET");
      if ( null==ticket || ticket.equals("") ) {
        throw (RuntimeException)m_logUtil.logException( new RuntimeException("No SAP Logon Ticket received"),
                                                        EXEC_SUSR_CHECK_LOGON_DATA_SIGNATURE );
      }
    }

    // An empty USER_ID is turned into null so callers can test for a missing name with one null
    // check.
    String username = ((JCO.Record)exports).getString("USER_ID");
    if ("".equals(username)) username = null;

    return new LoginResult(username, ticket, pwchangerequired);
  }
  //-----------------------------------------------------------------------------------------------------------
  static Class classForName(String className)
  {
    try
    {
      // A missing class is rethrown as NoClassDefFoundError, so a failed lookup fails the static
      // initialization of LOCATION.
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  //-----------------------------------------------------------------------------------------------------------
  static Class serviceUserLoginCheckClass;
  //-----------------------------------------------------------------------------------------------------------
}
