package com.sap.security.core.server.https;

import com.sap.tc.logging.Location;

import iaik.pkcs.PKCS7CertList;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs12.Attributes;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.protocol.https.HttpsURLConnection;
import iaik.security.provider.IAIK;
import iaik.security.ssl.SSLSocket;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.www.protocol.http.HttpManager;

/**
 * This class provides static helper methods to ease working with the
 * HttpsURLConnection class. Furthermore, some of the most often used extensions
 * IAIK offers can accessed here.
 *
 * @see iaik.protocol.https.HttpsURLConnection
 *
 */
public class Utils {

  static Class utilsClass;
  /**
   * The log location is keyed by this class's name. The class is resolved once and kept in
   * utilsClass.
   */
  private static final Location LOCATION = Location.getLocation((utilsClass==null)? (utilsClass=loadClass("com.sap.security.core.server.https.Utils")): utilsClass);

  /**
   * Create a socket which passes all traffic through an HTTP proxy to a target
   * HTTP or HTTPS server. This method uses <i>https.proxyHost</i> and
   * <i>https.proxyPort</i> as proxy settings.
   *
   * @param host
   *          The target server address.
   * @param port
   *          The target server port.
   * @return A socket which can be used to access the target host over the
   *         given proxy.
   * @exception IOException
   *              If the proxy connection failed in any way.
   */
  public static Socket getProxySocket(String host, int port) throws IOException {
       final String me = "getProxySocket(String host, int port )";
       LOCATION.entering(me, new Object[] { host, "" + port });
      String proxyHost = System.getProperty("https.proxyHost");
      int proxyPort;
      try {
        // A missing property also ends up here, because new Integer(null) throws
        // NumberFormatException. Either way the caller gets an IOException.
        proxyPort = (new Integer(System.getProperty("https.proxyPort"))).intValue();
      } catch (NumberFormatException ex) {

      LOCATION.debugT("incorrect proxyPort: " + System.getProperty("https.proxyPort"));
      throw new IOException("undefined proxy port: " + System.getProperty("https.proxyPort"));

      }
    LOCATION.debugT("proxyHost/proxyPort detected: " + proxyHost + ":" + proxyPort);
    LOCATION.exiting();
    return getProxySocket (host, port, proxyHost, proxyPort);
  }

  /**
   * Create a proxy socket using credentials. This method uses
   * <i>https.proxyHost</i> and <i>https.proxyPort</i> as proxy settings.
   */
  public static Socket getProxySocket(String host, int port, String proxyusr, String proxypwd ) throws IOException {
    final String me = "getProxySocket(String host, int port, String proxyusr, String proxypwd )";
    LOCATION.entering(me, new Object[] { host, "" + port, proxyusr, "---" });
    String proxyHost = System.getProperty("https.proxyHost");
    int proxyPort;
    try {
      // A missing or non-numeric https.proxyPort is reported as an IOException, not as a
      // NumberFormatException.
      proxyPort = (new Integer(System.getProperty("https.proxyPort"))).intValue();
    } catch (NumberFormatException ex) {

      LOCATION.debugT("incorrect proxyPort: " + System.getProperty("https.proxyPort"));
      throw new IOException("undefined proxy port: " + System.getProperty("https.proxyPort"));

    }
    LOCATION.debugT("proxyHost/proxyPort detected: " + proxyHost + ":" + proxyPort);
    LOCATION.exiting();
    return getProxySocket(host, port, proxyHost, proxyPort, proxyusr, proxypwd);
  }

  /**
   * Create a socket which passes all traffic through an HTTP proxy to a target
   * HTTP or HTTPS server.
   *
   * @param host
   *          The target server address.
   * @param port
   *          The target server port.
   * @param proxyServer
   *          The address of the proxy server.
   * @param proxyPort
   *          The port of the proxy server.
   * @return A socket which can be used to access the target host over the
   *         given proxy.
   * @exception IOException
   *              If the proxy connection failed in any way.
   */
  public static Socket getProxySocket(String host, int port, String proxyServer, int proxyPort) throws IOException {
    return getProxySocket (host, port, null, proxyServer, proxyPort, null, null);
  }

    /**
     * Create a socket which passes all traffic through an HTTP proxy to a target
     * HTTP or HTTPS server, using the given proxy credentials.
     *
     * @param host The target server address.
     * @param port The target server port.
     * @param proxyServer The address of the proxy server.
     * @param proxyPort The port of the proxy server.
     * @param proxyusr username for proxy authentication
     * @param proxypwd password for proxy authentication
     *
     * @return A socket which can be used to access the target host over the
     * given proxy.
     *
     * @exception IOException If the proxy connection failed in any way.
     */
    public static Socket getProxySocket(String host, int port, String proxyServer, int proxyPort, String proxyusr, String proxypwd )
     throws IOException {

   return getProxySocket(host, port, null, proxyServer, proxyPort, proxyusr, proxypwd);
 }


  /**
   * Create a socket which passes all traffic through an HTTP proxy to a target
   * HTTP or HTTPS server.
   *
   * @param host The target server address.
   * @param port The target server port.
   * @param authenticationMechanism the proxy authentication mechanism to use,
   * or null for a first attempt without authentication
   * @param proxyServer The address of the proxy server.
   * @param proxyPort The port of the proxy server.
   * @param proxyusr proxy user
   * @param proxypwd proxy user password
   *
   * @return A socket which can be used to access the target host over the
   * given proxy.
   *
   * @exception IOException If the proxy connection failed in any way.
   */
protected static Socket getProxySocket(String host, int port, String authenticationMechanism, String proxyServer, int proxyPort, String proxyusr, String proxypwd )
       throws IOException {

    final String me = "getProxySocket (..)";

    // hide sensitive data:
    String _proxypwd = proxypwd != null && proxypwd.length() >= 2? "...": "---";

    LOCATION.entering(me, new Object[] { host, new Integer (port), authenticationMechanism, proxyServer, new Integer (proxyPort), proxyusr, _proxypwd });

    /* open a socket to the proxy */
    LOCATION.debugT("opening socket to :"+proxyServer+":"+proxyPort);
    Socket proxySocket = new Socket(proxyServer, proxyPort);
    // The 30 second read timeout also covers the proxy's reply, and it stays set on the socket
    // handed back to the caller.
    proxySocket.setSoTimeout(30000);

    /* send the connect message with authentication, if necessary */
    PrintWriter writer = iaik.security.ssl.Utils.getASCIIWriter(proxySocket
        .getOutputStream());
    String msg = "CONNECT " + host + ":" + port + " HTTP/1.0";
    writer.println(msg);
    // A null mechanism means the first attempt, so no credentials are sent even if they are
    // available.
    if (authenticationMechanism != null) {
      String authMsg = null;
      if (authenticationMechanism.toUpperCase().startsWith("BASIC")) {
        // Explicit arguments take precedence. A null argument falls back to https.proxyUser or
        // https.proxyPassword. If either resulting value is still null, the request goes out
        // without a Proxy-Authorization header.
        String proxyUser = (proxyusr==null? (System.getProperty("https.proxyUser")):proxyusr);
        String proxyPassword = (proxypwd==null? (System.getProperty("https.proxyPassword")):proxypwd);
        if (proxyUser != null && proxyPassword != null) {
          // Encodes "user:password" in the platform default charset, e.g. "u:p" becomes "BASIC
          // dTpw".
          authMsg = "BASIC "
              + new String(Util.Base64Encode((proxyUser
                  + ":" + proxyPassword).getBytes()));
        }
      }
      if (authMsg != null) {
        msg = "Proxy-Authorization: " + authMsg;
        writer.println(msg);
      }
    }
    // The empty line ends the CONNECT request. The proxy does not answer until it sees this line.
    writer.println();
    writer.flush();

    /* read the response header */
    BufferedReader reader = iaik.security.ssl.Utils
        .getASCIIReader(proxySocket.getInputStream());
    String reqAuthMechanism = null;
    String requestLine = reader.readLine();
    // Reads headers up to the blank line so that, on success, the returned socket's input starts
    // right at the tunnelled data. If several Proxy-Authenticate headers arrive, the last one
    // wins.
    while (true) {
      String headerLine = reader.readLine();
      if (headerLine == null) {
        // end of file, e.g. wrong password
        break;
      } else if (headerLine.length() == 0) {
        // end of header reached
        break;
      } else {
        /* detect proxy authentication requirement */
        int i = headerLine.indexOf("Proxy-Authenticate:");
        if (headerLine.startsWith("Proxy-Authenticate: ")) {
          reqAuthMechanism = headerLine.substring("Proxy-Authenticate:"
              .length()).trim();
        }
      }
    }
    /*
     * now check whether a successful connect was the result and if proxy
     * authentication is required
     */
    if (requestLine != null && requestLine.startsWith("HTTP/1.")) {
      // The status code follows the protocol prefix: for "HTTP/1.1 407 Proxy Authentication
      // Required", dropping the first 8 characters and trimming leaves "407 ...".
      if (requestLine.substring("HTTP/1.x".length()).trim().startsWith("407")
          && reqAuthMechanism != null) {
        // A 407 only leads to a retry on the first attempt, and only if the proxy named a
        // mechanism. A 407 on the retry ends the process here, so there is at most one retry. A
        // 407 without Proxy-Authenticate falls through to the generic error below.
        if (authenticationMechanism != null) {
         // second try with auth mechanism failed.
         // Possibly the supplied user and password is wrong.
         LOCATION.debugT("Proxy authentication failed. Wrong user or password.");
         proxySocket.close();
         throw new IOException("Proxy authentication failed. Wrong user or password.");
        } else {
          /*
           * first attempt was made without authentication and the proxy
           * answered 407: try again with the requested auth mechanism
           */
          LOCATION.debugT("trying proxy connection again with authentication");
          proxySocket.close();
          // The retry opens a fresh socket and passes the proxy's mechanism string. Only a
          // mechanism starting with BASIC (any case) produces a Proxy-Authorization header. Any
          // other mechanism is retried without credentials and fails with the wrong-password
          // error.
          return getProxySocket(host, port, reqAuthMechanism, proxyServer, proxyPort, proxyusr, proxypwd );
        }
      } else if (requestLine.substring("HTTP/1.x ".length()).trim().startsWith(
          "2")) {
        // valid OK response
        LOCATION.exiting();
        return proxySocket;
      } else {
    	LOCATION.debugT("Proxy responded: " + requestLine);
        proxySocket.close();
        throw new IOException("Proxy responded: " + requestLine);
      }
    } else {
    	LOCATION.debugT("Invalid response from proxy: " + requestLine);
      proxySocket.close();
      throw new IOException("Invalid response from proxy: " + requestLine);
    }

  }

  /**
   * Returns the Java Standard keystore of the JRE.
   *
   * @return the JDK keystore, or null if any error occurred on load.
   */
  public static KeyStore getJavaDefaultKeystore() {
    final String me = "getJavaDefaultKeystore ()";
    LOCATION.entering(me, new Object[] {});
    // First tries the JDK layout, where java.home is the JDK root. Then it tries the JRE layout,
    // where java.home is the JRE itself.
    String filename = System.getProperty("java.home") + File.separator + "jre"
        + File.separator + "lib" + File.separator + "security" + File.separator
        + "cacerts";
    if (!(new File(filename).exists())) {
      // java.home already points to the JRE
      filename = System.getProperty("java.home") + File.separator + "lib"
          + File.separator + "security" + File.separator + "cacerts";
    }
    LOCATION.infoT("Default keystore: " + filename);
    KeyStore keystore = null;
    try {
      keystore = KeyStore.getInstance("JKS");
      keystore.load(new FileInputStream(filename), "changeit".toCharArray());
    } catch (Exception ex) {
      LOCATION.errorT("Exception on loading default keystore from <" + filename
          + "> :" + ex.toString());
    }
    LOCATION.exiting();
    return keystore;
  }

  /**
   * Method used to set the Basic Authentication on a given HttpURLConnection.
   * If you don't use Basic Authentication, you can use this method to
   * initialize any other authentication method via the set/getRequestProperty
   * method on a HttpURLConnection.
   *
   * Usage example:<BR>
   * HttpURLConnection con = (HttpURLConnection) url.openConnection ();<BR>
   * Utils.setBasicAuthenticationHeader (con, "myUser", "myPwd");
   *
   * @param con
   *          A HttpURLConnection to which the Authentication should be set
   *          on.
   * @param username
   *          The username of the account to authenticate
   * @param pwd
   *          The password of the account to authenticate
   */
  public static void setBasicAuthenticationHeader(HttpURLConnection con,
                                                  String username, String pwd) {
    // Encodes "username:pwd" in the platform default charset. A colon inside the username cannot
    // be told apart from the separator.
    String basicAuth = new String(Util.Base64Encode((username + ":" + pwd)
        .getBytes()));
    basicAuth = "Basic " + basicAuth;
    con.setRequestProperty("Authorization", basicAuth);
  }

  /**
   * Method used to set the (Basic) proxy Authentication on a given
   * HttpURLConnection. If you don't use Basic Authentication, you can use
   * this method to initialize any other authentication method via the
   * set/getRequestProperty method on a HttpURLConnection.
   *
   * Usage example:<BR>
   * HttpURLConnection con = (HttpURLConnection) url.openConnection ();<BR>
   * Utils.setProxyAuthentication (con, "proxyUser", "proxyPwd");
   *
   * @param con
   *          A HttpURLConnection to which the Authentication should be set
   *          on.
   * @param proxyuser
   *          The username of the account to authenticate
   * @param proxypwd
   *          The password of the account to authenticate
   */
  public static void setProxyAuthentication(HttpURLConnection con,
                                            String proxyuser, String proxypwd) {
    String authMsg = "Basic "
        + new String(Util.Base64Encode((proxyuser + ":" + proxypwd).getBytes()));
    // Sets the header name "Https-Proxy-Authorization", not the standard "Proxy-Authorization".
    con.setRequestProperty("Https-Proxy-Authorization", authMsg);
  }

  /**
   * Load the bytes from the stream into a byte array output stream.
   *
   * @param input
   *          the stream from which the bytes are read.
   * @return The bytes read from the stream.
   */
  private static ByteArrayOutputStream loadIntoByteAOS(InputStream input)
      throws IOException {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();

    byte[] buf = new byte[1024];
    int num = 0;
    // Reads until end of stream, holding the whole content in memory. The stream is left open.
    while ((num = input.read(buf)) != -1) {
      bout.write(buf, 0, num);
    }
    return bout;
  }

  private static ByteArrayOutputStream loadIntoByteAOS(HttpURLConnection con)
      throws IOException {
    return loadIntoByteAOS(con.getInputStream());
  }

  /**
   * Read all bytes from an HTTP connection.
   *
   * <br>
   *
   * @param con
   *          the connection from which the bytes are read.
   * @return The bytes read from the connection (without the header!).
   */
  public static byte[] loadAsBytes(HttpURLConnection con) throws IOException {
    return loadIntoByteAOS(con.getInputStream()).toByteArray();
  }

  /**
   * Read all bytes from an stream
   *
   * <br>
   *
   * @param input
   *          the input stream from which the bytes are read.
   * @return The bytes read from the stream
   */
  public static byte[] loadAsBytes(InputStream input) throws IOException {
    return loadIntoByteAOS(input).toByteArray();
  }

  /**
   * Get all HTTP headers from a given connection. <i>Note:</i> This is
   * effectively reading the HTTP headers from the already processed answer to
   * the HTTP request!<br>
   * Nevertheless, the InputStream from the HttpURLConnection is not affected
   * by this call.
   *
   * <br>
   *
   * @param con
   *          The connection from which the HTTP headers may be retrieved.
   * @return A Hashtable with pairs of (Key, Value), both String. The amount of
   *         headers available per key is determined by the HttpURLConnection
   *         class.
   */
  public static Hashtable getHttpHeaders(HttpURLConnection con) {
    Hashtable headers = new Hashtable();
    String headerkey, header;
    int n;
    // Starts at index 1 because index 0 of HttpURLConnection holds the status line, whose key is
    // null. Enumeration stops at the first missing value. Repeated header names keep only their
    // last value.
    for (n = 1;; n++) {
      headerkey = con.getHeaderFieldKey(n);
      header = con.getHeaderField(n);
      if (header == null) {
        return headers;
      }
      headers.put(headerkey, header);
    }
  }

  /**
   * Convert a headers than can be retrieved via getHttpHeaders(con) to a
   * string. The lines in the String are separated by either the newline or the
   * carriage return character depending on what the underlying OS is.
   *
   * @param headers
   *          A Hastable with the headers, grabbed from an URLConnection.
   * @return The newline-separated String containing the HTTP headers.
   */
  public static String headersToString(Hashtable headers) {
    StringBuffer sb = new StringBuffer();
    Enumeration keys;
    String key;
    for (keys = headers.keys(); keys.hasMoreElements();) {
      key = (String) keys.nextElement();
      // Hashtable enumeration order is unspecified, so lines do not keep the order in which they
      // were received.
      sb.append(key + ": " + headers.get(key)
          + System.getProperty("line.separator"));
    }
    return sb.toString();
  }

  /**
   * <b>Disables the validation of server certificates for https
   * connections.</b>
   *
   * <br>
   * Tells the HttpURLConnection class to accept any server certificate for
   * https communication.<br>
   * <br>
   * Use this feature carefully and <b>look for other alternatives first</b>!
   * It is upon your acceptance of the certificates to determine if the server
   * certificate chain is valid or not and if the owner must be trusted. This
   * option should only be used for testing purposes.
   *
   * @param con
   *          The connection for which the server certificates must be
   *          ignored.
   */
  public static void setIgnoreServerCertificate(HttpURLConnection con) {
    final String me = "setIgnoreServerCertificate ( HttpURLConnection con )";
    LOCATION.entering(me, new Object[] { con });
    // Widening to Object first lets the instanceof check and cast compile regardless of how the
    // two types are declared. Connections of other types are left unchanged.
    if (!(((Object) con) instanceof HttpsURLConnection)) {
      LOCATION.debugT(con + " is not an instance of "
          + "iaik.protocol.https.HttpsURLConnection");
      LOCATION.exiting();
      return;
    }
    HttpsURLConnection httpscon = (HttpsURLConnection) (Object) con;
    // Removing the chain verifier from the connection's context stops the server certificate chain
    // from being checked.
    httpscon.getSSLContext().setChainVerifier(null);
    LOCATION.exiting();
  }

  /**
   * Lets the given SSL socket accept all certificates that are returned by
   * the peer during the SSL handshake.
   *
   * <b>Important security note:</b> Do only use this method when having to
   * deal with test-environment certificates.
   *
   * @param socket
   *          The SSL socket (iaik.security.ssl.SSLSocket) on to which all
   *          certificates should be accepted.
   */
  public static void setIgnoreServerCertificate(Socket socket) {
    final String me = "setIgnoreServerCertificate ( Socket socket )";
    LOCATION.entering(me, new Object[] { socket });
    // Plain sockets are returned untouched. Only the IAIK SSLSocket has a context with a chain
    // verifier.
    if (!(socket instanceof SSLSocket)) {
      LOCATION.debugT(socket + " is not an instance of "
          + "iaik.security.ssl.Socket");
      LOCATION.exiting();
      return;
    }
    SSLSocket iaiksocket = (SSLSocket) socket;
    iaiksocket.getContext().setChainVerifier(null);
    LOCATION.exiting();
  }

  /**
   * Set a HostnameVerifier on a given Connection.
   *
   * @param con
   *          the connection whose server certificate should be checked
   *          against the hostname
   * @param verifier
   *          a hostname verifier
   */
  public static void setHostnameVerifier(HttpURLConnection con,
                                         HostnameVerifier verifier) {
    final String me = "setHostnameVerifier ( HttpURLConnection con, "
        + "HostnameVerifier verifier )";
    LOCATION.entering(me, new Object[] { con, verifier });
    if (!(((Object) con) instanceof HttpsURLConnection)) {
      LOCATION.debugT(con + " is not an instance of "
          + "iaik.protocol.https.HttpsURLConnection");
      LOCATION.exiting();
      return;
    }
    HttpsURLConnection httpscon = (HttpsURLConnection) (Object) con;
    ((V3ChainVerifier) httpscon.getSSLContext()
        .getChainVerifier()).setHostnameVerifier(verifier);
    LOCATION.exiting();
  }

  /**
   * Set a Stream for the SSLSocket to debug all incoming and outgoing records
   * of the SSL transfer.
   *
   * <br>
   *
   * @param con
   *          the connection whose SSL records should be debugged.
   * @param os
   *          the output stream where the SSL data should be written to.
   */
  public static void setSSLDebugStream(HttpURLConnection con, OutputStream os) {
    final String me = "setDebugOutputStream  ( HttpURLConnection con, "
        + "OutputStream os )";
    LOCATION.entering(me, new Object[] { con });
    if (!(((Object) con) instanceof HttpsURLConnection)) {
      LOCATION.debugT(con + " is not an instance of "
          + "iaik.protocol.https.HttpsURLConnection");
      LOCATION.exiting();
      return;
    }
    HttpsURLConnection httpscon = (HttpsURLConnection) (Object) con;
    // Records are written through a LoggingOutputStream that wraps os, not directly to os.
    httpscon.getSSLContext().setDebugStream(new LoggingOutputStream(os));
    LOCATION.exiting();
  }

  /**
   * Checks if the host is in the list of nonProxyHosts.
   *
   * @param host
   *          the host to check
   * @return true if no https proxy is configured or the host is in the
   *         https.nonProxyHosts list, false otherwise.
   */
  public static boolean isNonProxyHost(String host) {
    final String me = "isNonProxyHost(String host) ";
    LOCATION.entering(me, new Object[] { host });

    String proxyhost = System.getProperty("https.proxyHost");
    // With no proxy configured, every host counts as a non-proxy host.
    if (proxyhost == null || "".equals(proxyhost)) {
      return true; // no entry made
    }
    boolean isNonProxyHost = false;

    String nonProxyHosts = System.getProperty("https.nonProxyHosts");
    // A null host or an unset https.nonProxyHosts always means the proxy is used.
    if (host != null && nonProxyHosts != null) {
      host = host.toLowerCase();
      nonProxyHosts = nonProxyHosts.toLowerCase();
      // Entries are separated by spaces or '|' and compared case-insensitively. A leading "*"
      // means suffix match, so "*.local" matches "db.local". Note that "*local" would also match
      // "nolocal".
      StringTokenizer tokenizer = new StringTokenizer(nonProxyHosts, " |",
          false);

      while (tokenizer.hasMoreTokens()) {
        String hostMatchString = tokenizer.nextToken();
        if (hostMatchString.startsWith("*")) {
          // host matching at end of string
          String hostEndString = hostMatchString.substring(1);
          if (host.endsWith(hostEndString)) {
            isNonProxyHost = true;
            break;
          }
        } else { // end if...
          if (host.equals(hostMatchString)) {
            isNonProxyHost = true;
            break;
          }
        } // end if...
      }
    } else {
      isNonProxyHost = false;
    }

    LOCATION.infoT("isNonProxyHost returns: " + isNonProxyHost);
    LOCATION.exiting();
    return isNonProxyHost;
  }

  /**
   * Converts a PKCS#7 stream to a KeyStore.
   *
   * @param is the input stream
   * @param password the key password
   * @return the converted KeyStore
   * @exception KeyStoreException if an error occurs
   */
  public static KeyStore convertPKCS7ToKeyStore(InputStream is, char[] password) throws KeyStoreException, CertificateException {

    final String me = "convertPKCS7toKeyStore (InputStream is, char[] password) ";
    LOCATION.entering(me);
    PKCS7CertList pkcs7 = null;
    X509Certificate[] certs = null;
    try {
      pkcs7 = new PKCS7CertList(is);
      certs = pkcs7.getCertificateList();
    } catch (PKCSParsingException e) {

      LOCATION.debugT(e.toString());
      throw new KeyStoreException(e.getMessage());

    } catch (IOException e) {

      LOCATION.debugT(e.toString());
      throw new KeyStoreException(e.getMessage());

    }

    KeyStore ks = null;
    ks = KeyStore.getInstance("KeyStore");
    // A keystore must be loaded before entries can be set. Loading with (null, null) creates an
    // empty one.
    try { ks.load(null, null); } catch (Exception e) {

      LOCATION.debugT(e.toString());
      throw new KeyStoreException(e.getMessage());
    }

    // now add every found cert
    for(int i=0; i<certs.length; i++) {
      // Aliases are subject DNs. A later certificate with the same subject replaces the earlier
      // entry.
      String principal = certs[i].getSubjectDN().getName();
      ks.setCertificateEntry(principal, certs[i]);
    }
    return ks;

  }



  /**
   * Converts a certificate stream to a KeyStore.
   *
   * @param is the input stream
   * @param password the key password
   * @return the converted KeyStore
   * @exception KeyStoreException if an error occurs
   */
  public static KeyStore convertCertificateToKeyStore (InputStream is, char[] password) throws KeyStoreException, CertificateException {

    final String me = "convertCertificateToKeyStore (InputStream is, char[] password) ";
    LOCATION.entering(me);
    KeyStore ks = null;
    CertificateFactory cf = null;
    try {
      cf = CertificateFactory.getInstance("X.509");
      ks = KeyStore.getInstance("KeyStore");
    } catch (Exception e) {

      LOCATION.debugT(e.toString());
      throw new KeyStoreException(e.getMessage());
    }

    try { ks.load(null, null); } catch (Exception e) {

      LOCATION.debugT(e.toString());
      throw new KeyStoreException(e.getMessage());

    }

    // generateCertificate reads a single certificate from the stream, so only the first one
    // becomes an entry. The cast requires the X.509 factory to produce IAIK certificates.
    X509Certificate cert = (X509Certificate)cf.generateCertificate(is);
    String principal = cert.getSubjectDN().getName();
    ks.setCertificateEntry(principal, cert);
    LOCATION.exiting();
    return ks;

  }



  /**
   * Converts a PKCS#12 stream to an IAIK KeyStore.
   *
   * @param certStream the input stream
   * @param password the key password
   * @return the converted KeyStore
   * @exception KeyStoreException if an error occurs
   */
  public static KeyStore convertPKCS12ToKeyStore (InputStream certStream, char[] password) throws KeyStoreException, CertificateException {

    final String me = "convertPKCS12ToKeyStore (InputStream is, char[] password) ";
    LOCATION.entering(me);

    Map localKeyIDs = new HashMap();
    PKCS12 pkcs12 = null;

    try {

    pkcs12 = new PKCS12 (certStream);
    // Decryption must happen before the certificate and key bags are read.
    pkcs12.decrypt (password);

    } catch (Exception e) {

      LOCATION.debugT(e.toString());
      throw new CertificateException("Unable to import from PKCS12 stream: " + e.getMessage());

    }

    KeyStore ks = null;
    try {

      // Asks explicitly for the IAIK provider. If IAIK is not registered, this fails with a
      // KeyStoreException.
      ks = KeyStore.getInstance ("IAIKKeyStore", "IAIK");

    } catch (NoSuchProviderException e) {

      LOCATION.debugT(e.toString());
      throw new KeyStoreException("Unable to create keystore: " + e.getMessage());

    }

    try { ks.load(null, null); } catch (Exception e) {

      LOCATION.debugT(e.toString());
      throw new KeyStoreException("Unable to create keystore: " + e.getMessage());

    }

    CertificateBag[] certs = pkcs12.getCertificateBags();
    for (int i = 0; i < certs.length; i++) {
      X509Certificate cert = certs[i].getCertificate();
      byte[] id = ((Attributes)certs[i]).getLocalKeyID();
      if (id != null) {
        // Local key IDs are converted to Strings using the default charset. getCertificateChain
        // converts them the same way, so the two keys match.
        localKeyIDs.put(new String(id), getPrincipal(cert));
      }
      ks.setCertificateEntry(getPrincipal(cert), cert);
    }

    KeyBag[] keys = pkcs12.getKeyBags();
    for (int i = 0; i < keys.length; i++) {
      // Certificates were all stored in the loop above, so the chain lookup can resolve issuers
      // from ks. The key is stored under the subject of the first chain element, which replaces
      // the plain certificate entry stored under that alias.
      X509Certificate[] chain = getCertificateChain(ks, keys[i], localKeyIDs);
      String principal = getPrincipal(chain[0]);
      ks.setKeyEntry(principal, keys[i].getPrivateKey(), password,
            chain);
    }

    LOCATION.exiting();
    return ks;

  }


  /**
   * Returns the certificate's principal.
   *
   * @param cert the certificate
   * @return the subject name of the certificate
   */
  private static String getPrincipal(X509Certificate cert) {
    return cert.getSubjectDN().getName();
  }



  /**
   * Tries to find out the certificate chain this key belongs to.
   *
   * @param ks the keystore holding the certificates
   * @param key the key bag
   * @param localKeyIDs mapping of local key IDs to certificate subjects
   * @return the certificate chain this key belongs to
   */
  private static X509Certificate[] getCertificateChain(KeyStore ks,
                            KeyBag key, Map localKeyIDs)
                            throws KeyStoreException {

    final String me = "getCertificateChain (private) ";
    LOCATION.entering(me);

    List certs = new ArrayList();
    // The key bag's local key ID must match a certificate bag's ID. That matching certificate
    // becomes the first chain element.
    String subject = (String) localKeyIDs.get(new String(((Attributes)key).getLocalKeyID()));
    X509Certificate cert = (X509Certificate) ks.getCertificate(subject);
    // A key whose certificate cannot be found aborts the whole PKCS#12 conversion.
    if (cert == null) {
     LOCATION.debugT("Private key must have a certificate chain [missing certificate for " + subject + "]");

      throw new KeyStoreException("Private key must have a certificate chain" +
                    " [missing certificate for " + subject + "]");

    }

    // Walks from the key's certificate towards the root. The walk stops at a self-signed
    // certificate (subject equals issuer) or when the issuer is not in ks. For a leaf issued by a
    // self-signed CA, both are present and the result is [leaf, CA]. If the CA is absent, the
    // result is [leaf].
    for (String issuer = cert.getIssuerDN().getName();
         !subject.equals(issuer);
         issuer = cert.getIssuerDN().getName()) {

      certs.add(cert);
      subject = issuer;
      cert = (X509Certificate) ks.getCertificate(subject);
      if (cert == null) {
        break;
      }

    }

    if (cert != null) {
      certs.add(cert);
    }
    LOCATION.exiting();
    return (X509Certificate[])certs.toArray(new X509Certificate[certs.size()]);
  }


  /**
   * finds client aliases.
   */
  public static List getClientAliases (KeyStore keystore) throws KeyStoreException {
    List list = new ArrayList();
    for (Enumeration aliases = keystore.aliases(); aliases.hasMoreElements();) {
      String alias = (String) aliases.nextElement();
      // Only key entries count as client aliases. Certificate-only entries are skipped.
      if (keystore.isKeyEntry(alias)) {
        list.add(alias);
      }
    }
    return list;
  }

  /**
   * Checks whether the keystore contains any client aliases.
   */
  public static boolean hasClientCertificates (KeyStore keystore) throws KeyStoreException {
    return getClientAliases(keystore).size() > 0;
  }

  /**
   * Adds the IAIK as a global security provider.
   */
  public static void addIAIKasJDK14Provider () {
    final String me = "addIAIKasJDK14Provider () ";
    LOCATION.entering(me);
    IAIK.addAsJDK14Provider();
    LOCATION.exiting();
  }

  /**
   * Resets the proxy settings by clearing the HTTP manager cache.
   */
  public static void resetProxySettings () {
    final String me = "resetProxySettings () ";
    LOCATION.entering(me);
    HttpManager.clearCache();
    LOCATION.exiting();
  }
  
  static Class loadClass(String className) {
      try {
          return Class.forName(className);
      } catch (ClassNotFoundException e) {
          // Converts the checked ClassNotFoundException into an error, so the static initializer
          // above needs no try block.
          throw new NoClassDefFoundError(e.getMessage());
      }
  }


}
