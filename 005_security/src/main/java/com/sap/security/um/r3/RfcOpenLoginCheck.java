/*
 * Authenticates a user by opening a real JCo RFC connection with the caller's credentials and
 * treating a successful connect as a successful logon. Each constructor builds a base set of logon
 * properties through filterProperties, which drops every credential key, so each check copies that
 * base and adds only its own user, password, certificate or ticket. Every check follows the same
 * path: create a client, connect, optionally read back an SSO ticket or the user name, then
 * disconnect in a finally block. JCo failures go through handleException, and the repository used
 * for USER_NAME_GET may start out null and is then created on first use.
 */
package com.sap.security.um.r3;

import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.security.usermanagement.AuthenticationFailedException;
import com.sap.security.usermanagement.UMRuntimeException;
import com.sap.security.usermanagement.UserLockedException;
import com.sap.security.util.SAPBasis;

import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

//-----------------------------------------------------------------------------------------------------------
/**
 * <p>Implementation of LoginCheck using a traditional RFC login.</p>
 */

class RfcOpenLoginCheck
    implements LoginCheck
{
  //-----------------------------------------------------------------------------------------------------------
  private IRepository   m_repository;
  private Properties    m_logonproperties;
  private boolean       m_getTicket;


  //-----------------------------------------------------------------------------------------------------------
  RfcOpenLoginCheck(Properties jcoLogonProperties, boolean getTicket) {
    // Only this constructor and the Configuration one take the properties from the caller; here
    // m_repository stays null until execUserNameGet first needs it.
    m_logonproperties = filterProperties(jcoLogonProperties);
    m_getTicket       = getTicket;
  }
  //-----------------------------------------------------------------------------------------------------------
  RfcOpenLoginCheck ( Configuration configuration, boolean getTicket ) {
    m_logonproperties = filterProperties(configuration.logonProperties);
    m_repository      = configuration.repository;
    m_getTicket       = getTicket;
  }
  //-----------------------------------------------------------------------------------------------------------
  public RfcOpenLoginCheck(SAPBasis sapBasis) {
    // this is a very special case: simply determine a new client to use
    // to get hold of the logonproperties
    JCO.Client client = null;
    // The client is borrowed only to read its connection properties and is released in finally
    // even if reading them fails.
    try {
      client = sapBasis.getClient();
      m_logonproperties = filterProperties(((JCO.Connection)client).getProperties());
    }
    finally {
      if (null != client)
        sapBasis.releaseClient(client);
    }
    m_getTicket = sapBasis.createsTickets();
    m_repository = sapBasis.getRepository();
  }
  //-----------------------------------------------------------------------------------------------------------
  public LoginResult checkAliasPassword(String alias, String password, String language)
      throws AuthenticationFailedException, UserLockedException {
    throw new UnsupportedOperationException();
  }
  //-----------------------------------------------------------------------------------------------------------
  public LoginResult checkUserPassword(String user, String password, String language)
    throws AuthenticationFailedException {
    String  ticket = null;

    // A fresh copy per call keeps the shared base properties free of any one caller's credentials.
    Properties logonp = new Properties();
    logonp.putAll(m_logonproperties);
    logonp.setProperty("jco.client.user", user);
    logonp.setProperty("jco.client.passwd", password);

    // Setting getsso2 to "1" asks the backend to issue a logon ticket during connect, which is
    // read back from the client attributes below.
    if ( m_getTicket )
      logonp.setProperty("jco.client.getsso2", "1");
    if ( null != language )
      logonp.setProperty("jco.client.lang", language);

    JCO.Client client = JCO.createClient ( logonp );
    try {
      client.connect();
      if ( m_getTicket ) {
        ticket = client.getAttributes().getSSOTicket();
        // A missing ticket counts as a failure when tickets were requested; the finally block
        // still disconnects.
        if ( null == ticket )
          throw new UMRuntimeException("No SAP Logon Ticket received");
      }
    }
    catch (JCO.Exception je) {
      // handleException always throws, so the return below is reached only after a successful
      // connect.
      handleException(je);
    }
    finally {
      if ( null != client )
        client.disconnect();
    }
    // The user name in the result is the one the caller supplied, not one read from the backend.
    return new LoginResult(user, ticket);
  }
  //-----------------------------------------------------------------------------------------------------------
  public LoginResult checkUserCertificate ( String user, String b64certificate, String language )
          throws AuthenticationFailedException {

    String  ticket = null;

    Properties logonp = new Properties();
    logonp.putAll(m_logonproperties);

                // the user name is only passed if it is known;
                // otherwise it is determined after the logon
    if ( user != null )
      logonp.setProperty("jco.client.user", user);

    // The certificate is passed through Util.stripUnwantedChars before it is sent as the x509cert
    // logon property.
    logonp.setProperty ( "jco.client.x509cert", Util.stripUnwantedChars(b64certificate) );

    if ( m_getTicket )
      logonp.setProperty("jco.client.getsso2", "1");
    if ( null != language )
      logonp.setProperty("jco.client.lang", language);

    JCO.Client client = JCO.createClient ( logonp );
    try {
      client.connect();
      if ( m_getTicket ) {
        ticket = client.getAttributes().getSSOTicket();
        if ( null == ticket )
          throw new UMRuntimeException("No SAP Logon Ticket received");
      }

      // With no user name given, the backend has identified the user from the certificate, so
      // USER_NAME_GET is run on the same connection; it must happen before the finally block
      // disconnects.
      if ( null == user )
        user = execUserNameGet(client);
    }
    catch (JCO.Exception je) {
      handleException(je);
    }
    finally {
      if ( null != client )
        client.disconnect();
    }
    return new LoginResult( user, ticket);
  }
  //-----------------------------------------------------------------------------------------------------------
  public LoginResult checkTicket(String b64ticket)
          throws AuthenticationFailedException {

    String  user = null;
    Properties logonp = new Properties();
    logonp.putAll(m_logonproperties);

    // The ticket goes through Util.stripUnwantedChars and then Util.undoReplaceChar, in that
    // order, before it is used as the mysapsso2 logon property.
    b64ticket = Util.stripUnwantedChars ( b64ticket );
    b64ticket = Util.undoReplaceChar ( b64ticket );
    logonp.setProperty("jco.client.mysapsso2", b64ticket);

    JCO.Client client = JCO.createClient ( logonp );
    try {
      client.connect();
      // A ticket logon carries no user name of its own, so the name is asked from the backend
      // after connecting.
      user = execUserNameGet(client);
    }
    catch (JCO.Exception je) {
      handleException(je);
    }
    finally {
      if ( null != client )
        client.disconnect();
    }
    // No new ticket is requested for a ticket logon, so the result carries a null ticket.
    return new LoginResult(user, null);
  }
  //-----------------------------------------------------------------------------------------------------------
  protected void handleException ( JCO.Exception je )
          throws AuthenticationFailedException {
    // logon failures are reported as failed authentication, everything else as runtime error
    if ( je.getGroup() == JCO.Exception.JCO_ERROR_LOGON_FAILURE )
      throw new AuthenticationFailedException(je.getMessage());
    else
      throw new UMRuntimeException(je, je.getMessage());
  }
  //-----------------------------------------------------------------------------------------------------------
  private Properties filterProperties ( Properties src ) {

    // Keys are lower-cased and trimmed and kept under that form; any key whose normalized form
    // ends with one of the listed suffixes is dropped. Example: " JCO.CLIENT.PASSWD" becomes
    // "jco.client.passwd" and is removed, while "JCO.CLIENT.ASHOST" is kept as
    // "jco.client.ashost".
    Iterator iter = src.keySet().iterator();
    Properties dest = new Properties();
    while (iter.hasNext()) {
      String originalKey = (String)iter.next();
      String key = originalKey.toLowerCase().trim();
      if (   false == key.endsWith("user")
          && false == key.endsWith("passwd")
          && false == key.endsWith("mysapsso2")
          && false == key.endsWith("x509cert")
          && false == key.endsWith("extiddata")
          && false == key.endsWith("extidtype")
          && false == key.endsWith("getsso2") )
        dest.setProperty(key, src.getProperty(originalKey));
    }
    return dest;
  }
  //-----------------------------------------------------------------------------------------------------------
  private String execUserNameGet(JCO.Client client) {

    // The repository built here is stored in m_repository, so later calls on this instance reuse
    // it instead of creating another.
    if ( null == m_repository )
      m_repository = JCO.createRepository ( "RfcOpenLoginCheck["+ new Date() +"]", client );

    JCO.Function userNameGet = m_repository.getFunctionTemplate("USER_NAME_GET").getFunction();
    try {
      client.execute(userNameGet);
    }
    catch (JCO.Exception je) {
      throw new UMRuntimeException (je,"while trying to execute USER_NAME_GET");
    }
    // The exported name is trimmed before it is returned.
    return ((JCO.Record)userNameGet.getExportParameterList()).getString("USER_NAME").trim();
  }
  //-----------------------------------------------------------------------------------------------------------
}
