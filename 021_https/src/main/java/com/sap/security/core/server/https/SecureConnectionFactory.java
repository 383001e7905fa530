/*
 * Builds outgoing TLS client connections, both URL connections and SSL sockets, from key material
 * held by the factory. The constructors store either KeyStore objects (given directly or looked up
 * by view name through a JNDI "keystore" object) or certificate and KeyAndCert arrays, and setters
 * then adjust debug output, server checking, hostname checking, proxy use and the Connection
 * header. Every createURLConnection and createSocket call goes through getSSLClientContext. Unless
 * a default context was set, that method builds a new SSLClientContext from the stored state each
 * time, adding client credentials (optionally filtered by key aliases) and a chain verifier filled
 * with trusted certificates. The sessionManager field is shared between the contexts it builds.
 */
package com.sap.security.core.server.https;

import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import iaik.protocol.https.HttpsURLConnection;
import iaik.security.ssl.ChainVerifier;
import iaik.security.ssl.DefaultSessionManager;
import iaik.security.ssl.KeyAndCert;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLContext;
import iaik.security.ssl.SSLSocket;
import iaik.security.ssl.SessionManager;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.naming.InitialContext;

/**
 * Used as a SocketFactory; when both a KeyStore and the matching array form are set,
 * getSSLClientContext reads the KeyStore and ignores the array.
 */
public class SecureConnectionFactory implements SocketFactory {

	/**
	 * When non-null, getSSLClientContext returns this context unchanged, so stored keys, trust
	 * material, alias filters and verifier settings are all bypassed.
	 */
	private SSLClientContext defaultSSLContext = null;

	/**
	 * Shared by every context built with null aliases, so their sessions share one cache; a call
	 * with aliases replaces it with a fresh manager that later calls then reuse.
	 */
	private SessionManager sessionManager = new DefaultSessionManager();
	private KeyStore keystore = null;
	private KeyStore truststore = null;
	/**
	 * Cast to char[] when private keys are read, so it must be a char[] or null; null passes a
	 * null password to getKey.
	 */
	private Object keystoreCreds;
	private Object truststoreCreds;
	private String keystorepass = null; 
	/**
	 * A non-null stream turns on IAIK debug output for every context built afterwards.
	 */
	private OutputStream iaikDebugStream = null;
	/**
	 * When true, contexts get a null chain verifier, so server certificates are not checked
	 * against trust material and no hostname verifier is applied.
	 */
	private boolean ignoreServerCertifiate = false;
	/**
	 * Applied only while server checking is on; setting null leaves the chain verifier without a
	 * hostname verifier.
	 */
	private HostnameVerifier hnverifier = DefaultHostnameVerifier.getStrictInstance();

	/**
	 * Read only by createSocket(String, int, String[]); the InetAddress and local-address
	 * overloads always connect directly.
	 */
	private boolean useProxyForSockets = true;

	static {
		// Set only when absent, so a user agent already configured for the JVM is kept.
		if (System.getProperty("org.w3c.www.protocol.http.userAgent") == null) {
			System.setProperty(
				"org.w3c.www.protocol.http.userAgent",
				"SAP J2EE Engine/6.30");
		}
	}

	/**
	 * The same KeyStore serves as both trust and key source, with null credentials for both.
	 */
	public SecureConnectionFactory(KeyStore keystore) {
		this(keystore, (Object) null, keystore, (Object) null);
	}

	public SecureConnectionFactory(KeyStore truststore, KeyStore keystore) {
		this(truststore, (Object) null, keystore, (Object) null);
	}

	public SecureConnectionFactory(KeyStore truststore,
						Object truststoreCreds,
						KeyStore keystore,
						Object keystoreCreds) {
		initFactory(truststore, truststoreCreds, keystore, keystoreCreds);
	}

	/**
	 * Leaves every store and array null; no trust or client material until something else
	 * initializes it.
	 */
	private SecureConnectionFactory() {}

	/**
	 * Each store is found by calling getKeystore(String) reflectively on the JNDI "keystore"
	 * object; any failure is logged and leaves that store null, so the factory is still built,
	 * only without that material.
	 */
	public SecureConnectionFactory(String trustview, String keyview) {
		final String me ="SecureConnectionFactory( String trustview, String keyview )";
		LOCATION.entering(me,new Object[]{trustview,keyview});
		// keystore view names need to be "closed" for PrivilegedAction...
		final String _keyview = keyview ;
		final String _trustview = trustview ;
		KeyStore keystore = null;
		KeyStore truststore = null;
		final Object km_obj;
		final Method method;
		InitialContext ctx = null;



		// The context class loader is switched to this class's loader for the JNDI lookup and
		// restored in finally, even when the lookup throws.
		ClassLoader old_cl = Thread.currentThread().getContextClassLoader();
		LOCATION.infoT("Old ContextClassLoader stored (" + old_cl + ")");
		try {
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			LOCATION.infoT("New ClassLoader set for currentThread (" + getClass().getClassLoader() + ")" );
			ctx = new InitialContext();
			km_obj = ctx.lookup("keystore");
			Class cl = km_obj.getClass();
			Class[] args = new Class[] { classForName("java.lang.String") };
			method = cl.getMethod("getKeystore", classForName("java.lang.String"));
			// A null or blank view name skips the lookup and leaves the keystore null.
			if (keyview != null && !"".equals(keyview.trim()) ) {
				// doPrivileged stops permission checks made by the keystore service at this frame,
				// so callers further up the stack need no permissions of their own.
				keystore=(KeyStore) AccessController.doPrivileged(new PrivilegedAction() {
					public Object run() {
						try {
							return method.invoke(km_obj, new String[] { _keyview });
						} catch (InvocationTargetException e) {
							// Unwraps the exception thrown inside getKeystore itself, so the log
							// shows the real cause rather than the reflection wrapper.
							Throwable target_ex = e.getTargetException();
							CATEGORY.logThrowableT(Severity.ERROR, LOCATION,
								"Access to the keystore view \"" + _keyview +
								"\" failed. Keystore doesn't exist or user not authorized !", target_ex);

						} catch (IllegalAccessException e) {
							CATEGORY.errorT(LOCATION,
								"Access to the keystore view \"" + _keyview +
								"\" failed with IllegalAccessException: " + e.toString() + "\n" );
						}
						// Any failure returns null, which leaves the local keystore null.
						return null;
					}
				});
			}
			if (trustview != null && !"".equals(trustview.trim()) ) {
				truststore=(KeyStore) AccessController.doPrivileged(new PrivilegedAction() {
					public Object run() {
						try {
							return method.invoke(km_obj, new String[] { _trustview });
						} catch (InvocationTargetException e) {
							Throwable target_ex = e.getTargetException();
							CATEGORY.logThrowableT(Severity.ERROR, LOCATION,
								"Access to the keystore view \"" + _trustview +
								"\" failed. Keystore doesn't exist or user not authorized !", target_ex);
						} catch (IllegalAccessException e) {
							CATEGORY.errorT(LOCATION,
								"Access to the keystore view \"" + _trustview +
								"\" failed with IllegalAccessException: " + e.toString() + "\n" );
						}
						return null;
					}
				});
			}


		} catch (Exception e) {
			CATEGORY.errorT( LOCATION, "Unexpected exception during Keystore access: "
					+ e.toString() );
		}
		finally {
			Thread.currentThread().setContextClassLoader(old_cl);
			LOCATION.infoT("Old ContextClassLoader restored" );
		}
		// Runs even when lookups failed, always with null credentials, so keys are read with a
		// null password.
		initFactory(truststore,
						null,
						keystore,
						null);


		LOCATION.exiting();
	}

	/**
	 * Trust comes from the "TrustedCAs" view, and no key view is given, so the default factory
	 * presents no client certificate.
	 */
	public static SecureConnectionFactory getDefault(){
		return new SecureConnectionFactory("TrustedCAs",null);
	}

	/**
	 * Stores references only and reads nothing, so entries added to these KeyStores later are seen
	 * by contexts built afterwards.
	 */
	protected void initFactory(KeyStore truststore,
				Object truststoreCreds,
				KeyStore keystore,
				Object keystoreCreds) {
		final String me = 	"initFactory ( KeyStore truststore, Object truststoreCreds, KeyStore keystore, Object keystoreCreds)";
		LOCATION.entering(me,new Object[] {truststore, truststoreCreds, keystore, keystoreCreds} );
		this.keystore = keystore;
		this.truststore = truststore;
		this.truststoreCreds = truststoreCreds;
		this.keystoreCreds = keystoreCreds;
		LOCATION.exiting();
	}

	/**
	 * Array form: used when no KeyStore is set for the matching role.
	 */
	public SecureConnectionFactory(Certificate[] trustedcerts,
						Object [] keyandcerts){
		initFactory(trustedcerts, keyandcerts);
	}

	private  X509Certificate[] _trustcerts = null;
	private  KeyAndCert[] _keyandcerts = null;
	/**
	 * Cached provider check; once true it is not repeated, while false it runs again on every
	 * context build.
	 */
	public boolean   _isIAIKavailable = false;

	protected void initFactory(Certificate[] trustedcerts,
						Object [] keyandcerts) {
		final String me="initFactory(Certificate[] trustedcerts,\tObject[] keyandcerts)";
		LOCATION.entering(me,new Object[] {trustedcerts, keyandcerts} );
		// Each certificate is re-encoded and parsed as an IAIK X509Certificate; one that fails
		// leaves a null slot. For example, three inputs with the second unparsable give [c0, null,
		// c2], and only two trusted certificates are added later.
		if ( trustedcerts != null ){
			_trustcerts = new X509Certificate[trustedcerts.length];
			for (int i=0; i< trustedcerts.length; i++){
				try{
					_trustcerts[i] = new X509Certificate(new ByteArrayInputStream(trustedcerts[i].getEncoded()));
				}
				catch(Exception e){
					LOCATION.debugT("incorrect certificate ignored "+trustedcerts[i]+"  "+e.toString());
				}
			}
		}
		if ( keyandcerts != null ){
			_keyandcerts = new KeyAndCert[keyandcerts.length];
			for (int i=0; i< keyandcerts.length; i++){
				// Entries that are not KeyAndCert keep a null slot and are skipped when
				// credentials are added.
				if (keyandcerts[i] instanceof KeyAndCert){
					PrivateKey prKey = ((KeyAndCert)keyandcerts[i]).getPrivateKey();
					java.security.cert.X509Certificate[]   certs = ((KeyAndCert)keyandcerts[i]).getCertificateChain();
					try{
						for (int j=0; j< certs.length; j++){
							// Each chain element is replaced by an IAIK certificate parsed from
							// its encoding; any failure drops the whole entry.
							certs[j] = new X509Certificate(new ByteArrayInputStream(certs[j].getEncoded()));
						}
						_keyandcerts[i] = new KeyAndCert(certs,prKey);
					}
					catch( Exception e){
						LOCATION.debugT("certificate transformation failed "+e.toString());
					}
				}
				else{
					LOCATION.debugT(keyandcerts[i].getClass()+" instead of KeyAndCert at index "+i);
				}
			}
		}
	}

	/**
	 * Anything that is not an SSLClientContext, including null, is ignored, so a default context
	 * once set cannot be cleared here.
	 */
	public void setDefaultSSLContext( Object context ){
		if( context instanceof SSLClientContext ){
			defaultSSLContext = (SSLClientContext)context;
		}
	}

	public void setSSLDebugStream(OutputStream out) {
		iaikDebugStream = out;
	}

	public void setIgnoreServerCertificate(boolean arg) {
		ignoreServerCertifiate = arg;
	}

	public void setHostnameVerifier(HostnameVerifier ver) {
		hnverifier = ver;
	}

	public void setUseProxyForSocketConnection(boolean arg) {
		useProxyForSockets  = arg; 
	}
	/**
	 * Reverses in place through a temporary copy, e.g. [root, inter, leaf] becomes [leaf, inter,
	 * root].
	 */
	private static void revertCertOrder(Object[] os){
   	int  i = 0;
		int  j = os.length;
		Object[] os2 = new Object[j];
		for (i = 0; i < j; i++) os2[j - i - 1] = os[i];
		for (i = 0; i < j; i++) os[i] = os2[i];
	}



	private SSLClientContext getSSLClientContext() throws KeyStoreException {
		return getSSLClientContext((String[])null);
	}

	/**
	 * Builds a new client context on each call; aliases restrict which keystore key entries become
	 * client credentials.
	 */
	private SSLClientContext getSSLClientContext( String[] keyaliases ) throws KeyStoreException {
		final String me = "getSSLClientContext(String [] keyaliases)";

		LOCATION.entering(me,(Object []) keyaliases );
		
		if ( this.defaultSSLContext != null ){
			return this.defaultSSLContext;
		}

		if( truststore == null && _trustcerts == null ){
			CATEGORY.warningT( LOCATION, "Attempting to create outgoing ssl connection without trusted certificates" );
		}

		if (!_isIAIKavailable){
		    _isIAIKavailable = isIAIKavailable();
		    if (!_isIAIKavailable){
			CATEGORY.warningT(LOCATION,"SAP Java Crypto Toolkit NOT installed !" );
		    }
		}

		// binarySearch below needs sorted input; this sorts the caller's array in place.
		if (keyaliases != null)
			java.util.Arrays.sort(keyaliases);



		// A new manager starts this context with no cached sessions and becomes the shared manager
		// for later calls.
		if (keyaliases != null)
			sessionManager = new DefaultSessionManager();

		// creating SSLContext
		final SSLClientContext clientContext = new SSLClientContext();
		((SSLContext)clientContext).setSessionManager(sessionManager);
		// adding client certifcate
		final String _keyaliases[] = keyaliases;
		// Keystore entries take precedence; _keyandcerts is used only when no keystore is set.
		if (this.keystore != null) {
			try {
				AccessController.doPrivileged( new PrivilegedExceptionAction(){
					public Object run() throws KeyStoreException {
						Enumeration allCerts = keystore.aliases();
						while ( allCerts.hasMoreElements() ) {
							String alias = (String) allCerts.nextElement();
							if( keystore.isKeyEntry(alias) ) {
								// With aliases {"b","a"} sorted to {"a","b"}, key entry "c" gives
								// a negative search result and is rejected, while "a" is accepted;
								// null aliases accept every key entry.
								if (_keyaliases != null && java.util.Arrays.binarySearch(_keyaliases, alias) < 0){
									LOCATION.infoT("Keyalias: " + alias + " rejected");
								}
								else{
									LOCATION.infoT("Keyalias: " + alias + " accepted");
									Certificate[] certs = null;
									PrivateKey key = null;
									try {
										certs = keystore.getCertificateChain(alias);
										Object _key = keystore.getKey(alias, (char[]) keystoreCreds);
										// Entries whose key is not a PrivateKey are skipped with
										// continue rather than failing the build.
										if (_key instanceof PrivateKey) {
											key = (PrivateKey) _key;
										}
										else{
											LOCATION.infoT("unsupported key (" + _key.getClass() + ")");
											LOCATION.infoT("Keyalias: " + alias + " ignored");
											continue;
										}
										X509Certificate[] x509Certs = new X509Certificate[certs.length];
										for(int i =0; i<certs.length; i++){
											x509Certs[i] = new X509Certificate(
												new ByteArrayInputStream(certs[i].getEncoded())
											);
										}
										// A comparison failure, such as an empty chain with no
										// index 0, skips only this alias; a one-element
										// self-signed chain is unchanged by reversal.
										try{
											// a chain that starts with a self-signed certificate is reversed
											if (x509Certs[0].getSubjectDN().toString().equals(x509Certs[0].getIssuerDN().toString()))
												revertCertOrder(x509Certs);
										}
										catch(Exception e){
											LOCATION.infoT("an error occured during reverting certificate chain order");
											LOCATION.infoT("Keyalias: " + alias + " ignored");
											continue;
										}
										LOCATION.infoT("add creds: "+x509Certs[0].getSubjectDN());
										clientContext.addClientCredentials(x509Certs, key);
									}catch ( GeneralSecurityException gkse ){
										// Security and I/O errors for any accepted alias abort the
										// whole build as KeyStoreException.
										throw new KeyStoreException(gkse.toString());
									}catch ( java.io.IOException ioex){
										throw new KeyStoreException(ioex.toString());
									}
								}
							}	
						}
						return null;
					}
				});
			} catch ( PrivilegedActionException ex ){
				// run declares only KeyStoreException as checked, so the unwrapped exception can
				// be rethrown with this cast.
				throw ( KeyStoreException ) ex.getException();
			}
		}
		else{
			if ( _keyandcerts != null){
				for (int i=0; i<_keyandcerts.length ; i++ ){
					if( _keyandcerts[i] != null){
						// Logs the subject of the first chain certificate, or a placeholder when
						// the chain is empty.
						LOCATION.infoT( "add creds: "+(_keyandcerts[i].getCertificateChain().length>0?_keyandcerts[i].getCertificateChain()[0].getSubjectDN().toString():"???"));
						clientContext.addClientCredentials(_keyandcerts[i]);
					}
				}
			}
		}
		// adding CA certificates
		if(!ignoreServerCertifiate) {
		    // A new verifier per context; the truststore is preferred over _trustcerts.
		    final ChainVerifier verifier = new V3ChainVerifier();
		    if ( this.truststore != null ){
			try {
				AccessController.doPrivileged( new PrivilegedExceptionAction(){
					public Object run() throws KeyStoreException {
                        Enumeration allCerts = truststore.aliases();
						while ( allCerts.hasMoreElements() ) {
							String alias = (String) allCerts.nextElement();
							// Only certificate entries become trusted; key entries in the
							// truststore are not added.
							if( truststore.isCertificateEntry(alias) ) {
								java.security.cert.X509Certificate cert = null;
								try {
									cert = new X509Certificate(
                            					new ByteArrayInputStream(
                            						((java.security.cert.X509Certificate) truststore.getCertificate(alias)).getEncoded()
                            					)
            								);
									LOCATION.infoT("add trusted: "+cert);
        							verifier.addTrustedCertificate(cert);
								}catch ( GeneralSecurityException gkse ){
									throw new KeyStoreException(gkse.toString());
								}catch ( java.io.IOException ioex){
									throw new KeyStoreException(ioex.toString());
								}
							}
						}
						return null;
					}
				});
			} catch ( PrivilegedActionException ex ){
				throw ( KeyStoreException ) ex.getException();
			}
		    }
		    else{			
			if( _trustcerts != null){
				for (int i=0; i<_trustcerts.length ; i++ ){
					if( _trustcerts[i] != null){
						LOCATION.infoT( "add trusted: "+_trustcerts[i].getSubjectDN() );
						verifier.addTrustedCertificate(_trustcerts[i]);
					}
				}
			}
		    }
		    // The hostname check is attached to the chain verifier, so it runs only while server
		    // checking is on.
		    if( hnverifier != null) ((V3ChainVerifier)verifier).setHostnameVerifier(hnverifier);
		    ((SSLContext)clientContext).setChainVerifier(verifier);
		}else {
		    ((SSLContext)clientContext).setChainVerifier(null);
		}

		// Output goes through LoggingOutputStream whenever its logging is active, even with no
		// stream set.
		if (LoggingOutputStream.loggingAktiv() || iaikDebugStream != null){
			((SSLContext)clientContext).setDebugStream(new LoggingOutputStream(iaikDebugStream));
		}
		((SSLContext)clientContext).setCacheTerminatedSessions( true );
		// Leaves cached terminated sessions in the session manager so later connections can resume
		// them.
		LOCATION.exiting();
		return clientContext;
	}

	/**
	 * No aliases, so every key entry is offered as a client credential.
	 */
	public HttpURLConnection createURLConnection(
		String protocol,
		String host,
		int port,
		String file)
		throws MalformedURLException, java.io.IOException, KeyStoreException {
		String[] keyaliases = null;
		return createURLConnection(protocol, host, port, file, keyaliases);
	}

	public HttpURLConnection createURLConnection(
		String protocol,
		String host,
		int port,
		String file,
		String keyalias)
		throws MalformedURLException, java.io.IOException, KeyStoreException {

		// Wraps a single alias so only that key entry is accepted.
		String [] keyaliases={keyalias};
		return createURLConnection(protocol, host, port, file, keyaliases);
	}

	public HttpURLConnection createURLConnection(
		String protocol,
		String host,
		int port,
		String file,
		String []keyaliases)
		throws MalformedURLException, java.io.IOException, KeyStoreException {
		final String me = "createURLConnection (String protocol, String host, int port, String file, String [] keyaliases)";
		LOCATION.entering(me, new Object[]{protocol, host,new Integer(port), file, keyaliases} );
		String myurl="";
		myurl+=protocol;
		if ( protocol!=null && !protocol.endsWith("://") )
			myurl+="://";
		myurl+=host;
		if ( port > 0 ) myurl+=":"+port;
		if ( host != null && file != null && !host.endsWith("/") && !file.startsWith("/") )
			myurl+="/";
		if ( file != null) myurl+=file;
		LOCATION.exiting();
		return createURLConnection( myurl, keyaliases );
 	}

	public HttpURLConnection createURLConnection(String url) throws MalformedURLException, java.io.IOException, KeyStoreException {

		String[] keyaliases = null;
		return createURLConnection(url, keyaliases);
	}

	public HttpURLConnection createURLConnection(String url,String keyalias) throws MalformedURLException, java.io.IOException, KeyStoreException {
		String[] keyaliases = {keyalias};
		return createURLConnection(url, keyaliases);

	}

	public HttpURLConnection createURLConnection(String url,String []keyaliases) throws MalformedURLException, java.io.IOException, KeyStoreException {

		final String me = "createURLConnection (String url, String [] keyaliases)";
		LOCATION.entering(me, new Object[]{url, keyaliases});
		int iIdx ;
		if ( url!=null && ( iIdx = url.indexOf("://") ) != -1 && url.length() > (iIdx+3) ) {
			String protocol = url.substring(0, iIdx);
			String _tmp = url.substring(iIdx+3);
			if (_tmp.indexOf("/") < 0)
				url+="/";
			HttpURLConnection urlConnection;
			// Protocol names match case-insensitively; https uses the IAIK handler and this
			// factory's context.
			if ( "https".equalsIgnoreCase(protocol) ) {
				URL _url = new URL(null, url, new iaik.protocol.https.Handler());
				urlConnection = (HttpURLConnection) _url.openConnection();
				((HttpsURLConnection) urlConnection).setSSLContext(getSSLClientContext(keyaliases));
			}
			else if ( "http".equalsIgnoreCase(protocol) ) {
				// The org.w3c handler is loaded reflectively; if it cannot be loaded or opened,
				// the URL is reported as unsupported.
				try{
					java.lang.Class clazz1 = Class.forName("org.w3c.www.protocol.http.Handler");
					URL _url = new URL(null, url, (java.net.URLStreamHandler) clazz1.newInstance());
					urlConnection = (HttpURLConnection) _url.openConnection();
				}
				catch(Exception e){
					LOCATION.errorT(e.toString());
					throw new MalformedURLException("The protocol " + protocol + " is not supported");
				}				
				// Also gives the plain HTTP connection an SSL context; any failure here, including
				// a KeyStoreException from building the context, is only logged, and the
				// connection is still returned.
				try{
					java.lang.Class clazz2 = java.lang.Class.forName("org.w3c.www.protocol.http.HttpURLConnection");
					java.lang.reflect.Method method = clazz2.getMethod("setSSLContext",new Class[]{classForName("iaik.security.ssl.SSLContext")});
					method.invoke(urlConnection,new Object[]{getSSLClientContext(keyaliases)});
					LOCATION.infoT( "SSLContext added to http connection" );
				}
				catch( Exception e){
					LOCATION.infoT( e.toString() );
					LOCATION.infoT("http->https redirects will be ignored");
				}
			}
			else {
				throw new MalformedURLException("The protocol " + protocol + " is not supported");
			}
			// Every connection gets the configured Connection header, "close" unless changed.
			urlConnection.setRequestProperty("Connection", myConnectionHeader);
			LOCATION.exiting();
			return urlConnection;
		}
		else {
			throw new MalformedURLException("URL " + url + " is not valid");
		}
	}

	/**
	 * Each socket overload builds a new context and reports KeyStoreException as IOException
	 * carrying the original message.
	 */
	public java.net.Socket createSocket(java.net.InetAddress inetAddr, int port)
		throws java.io.IOException {

		String [] aliases =null;
		return createSocket(inetAddr,port,aliases);

	}

	public java.net.Socket createSocket(java.net.InetAddress inetAddr, int port,String []aliases)
		throws java.io.IOException {
		try {
			SSLContext cont = getSSLClientContext(aliases);
			SSLSocket iaikSocket = new SSLSocket(inetAddr, port, cont);
			return iaikSocket;
		}
		catch(KeyStoreException ex){
			throw new IOException ("Unable to create SSLContext because of KeyStore Exception "+ex.getMessage());
		}
	}

	public java.net.Socket createSocket(
		String host,
		int port,
		java.net.InetAddress clientAddr,
		int cport)
		throws java.io.IOException {
		String [] aliases = null;
		return createSocket(host, port, clientAddr, cport, aliases);
	}

	public java.net.Socket createSocket(
		String host,
		int port,
		java.net.InetAddress clientAddr,
		int cport,
		String [] aliases)
		throws java.io.IOException {
		try {
			SSLContext cont = getSSLClientContext(aliases);
			SSLSocket iaikSocket = new SSLSocket(host, port, clientAddr, cport, cont);
			return iaikSocket;
		}
		catch(KeyStoreException ex){
			throw new IOException ("Unable to create SSLContext because of KeyStore Exception "+ex.getMessage());
		}
	}

	public java.net.Socket createSocket(String host, int port)
		throws java.io.IOException {
		String [] aliases = null;
		return createSocket(host,port, aliases);
	}

	public java.net.Socket createSocket(String host, int port, String [] aliases)
		throws java.io.IOException {
		try {
			// When proxying applies and the host is not a non-proxy host, SSL is layered over a
			// tunnel socket from Utils; otherwise the connection is direct.
			if ( useProxyForSockets && !Utils.isNonProxyHost( host ) ){
				java.net.Socket psocket = Utils.getProxySocket(host, port);
				return createSocket(host, port, psocket, aliases);
			}
			else{
				SSLContext cont = getSSLClientContext(aliases);
				SSLSocket iaikSocket = new SSLSocket(host, port, cont);
				return iaikSocket;
			}
		}
		catch(KeyStoreException ex){
			throw new IOException ("Unable to create SSLContext because of KeyStore Exception "+ex.getMessage());
		}
	}

	public java.net.Socket createSocket(
		java.net.InetAddress inetAddr,
		int port,
		java.net.InetAddress clientAddr,
		int cport)
		throws java.io.IOException {
		String [] aliases = null;
		return createSocket(inetAddr,port,clientAddr,cport,aliases);
	}

	public java.net.Socket createSocket(
		java.net.InetAddress inetAddr,
		int port,
		java.net.InetAddress clientAddr,
		int cport,
		String [] aliases)
		throws java.io.IOException {
		try {
			SSLContext cont = getSSLClientContext(aliases);
			SSLSocket iaikSocket = new SSLSocket(inetAddr, port, clientAddr, cport, cont);
			return iaikSocket;
		}
		catch(KeyStoreException ex){
			throw new IOException ("Unable to create SSLContext because of KeyStore Exception "+ex.getMessage());
		}
	}

	public java.net.Socket createSocket(String host, int port, java.net.Socket socket)
		throws java.io.IOException {
		String [] aliases = null;
		return createSocket(host,port,socket,aliases);
	}

	public java.net.Socket createSocket(String host, int port, java.net.Socket socket,String [] aliases)
		throws java.io.IOException {
		try{
			SSLContext cont = getSSLClientContext(aliases);
			SSLSocket iaikSocket = new SSLSocket(socket, cont, host, port);
			// The wrapped socket performs its handshake automatically, so callers need not start
			// it.
			iaikSocket.setAutoHandshake(true);
			return iaikSocket;
		}
		catch(KeyStoreException ex){
			throw new IOException ("Unable to create SSLContext because of KeyStore Exception "+ex.getMessage());
		}
	}

	/**
	 * Sent as the Connection request header on every URL connection.
	 */
	private String myConnectionHeader = "close";

	public void setConnectionHeader(String arg) {
		myConnectionHeader = arg;
	}

	public String getConnectionHeader() {
		return myConnectionHeader;
	}

	/**
	 * LOCATION carries trace output; CATEGORY carries security-category warnings and errors.
	 */
	private static final Location LOCATION =
		Location.getLocation(SecureConnectionFactory.class);
	private static final Category CATEGORY =
		Category.getCategory(Category.SYS_SECURITY,"SecureConnectionFactory");

	/**
	 * Probes for the IAIK provider by requesting an RSA cipher; any of the three exceptions means
	 * unavailable. The result only produces a warning, and the context is still built.
	 */
	private static boolean isIAIKavailable() {
		try {
			Cipher.getInstance("RSA", "IAIK");
			return true;
		} catch (javax.crypto.NoSuchPaddingException e) {
			;
		} catch (java.security.NoSuchProviderException e) {
			;
		} catch (java.security.NoSuchAlgorithmException e) {
			;
		}
		return false;
	}

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError so it can be used inside
	 * expressions without a try block.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage()); 
		} 
	} 

}
